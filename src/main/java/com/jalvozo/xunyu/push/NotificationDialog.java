/*
 * Shows a full-screen dialog asking the user to turn on notifications. onCreate builds the views
 * and registers the dialog with the default EventBus. Each way of closing it (the OK button, the
 * cancel button or a PlaceholderEvent) dismisses it and unregisters it. Only OK goes on to open
 * the app's notification settings.
 */
package com.jalvozo.xunyu.push;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.event.PlaceholderEvent;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationDialog extends Dialog implements DialogInterface.OnCancelListener {
    public NotificationDialog(Context context) {
        this(context, R.style.push_notification_dialog_theme);
    }

    public NotificationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 关闭窗体挨着的半透明区域，使其和Activity显示的内容一样大
     */
    private void adjustWindow() {
        Window win = getWindow();
        if (win != null) {
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            View decorView = win.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
        }
    }

    protected void initViews() {
        setContentView(R.layout.push_notification_guide_dialog_fragment);
        setOnCancelListener(this);
        // Back is swallowed, so it neither cancels nor closes the dialog; the buttons and the
        // close event are the ways out.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any error from dismissing or unregistering is ignored, so the settings page
                // still opens afterwards.
                try {
                    dismiss();
                    EventBus.getDefault().unregister(NotificationDialog.this);
                } catch (Throwable t) {

                }

                PushManager.getInstance().openAppSettings(BaseApplication.appContext);
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                    EventBus.getDefault().unregister(NotificationDialog.this);
                } catch (Throwable t) {

                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(PlaceholderEvent event) {
        dismiss();
        EventBus.getDefault().unregister(this);
        // Removing the stored time makes PushManager.shouldShowPermissionDialog read the default
        // 0. The next showPermissionDialog call then shows the dialog again if notifications are
        // still off.
        PreferenceUtils.removePreference(BaseApplication.Companion.getAppContext(), "key_show_persmission_from_time");
    }

    @Override
    public void show() {
        super.show();
        // The window is resized after super.show(), once the dialog's window is in place.
        adjustWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Registered after the views are built; both buttons and onCloseEvent undo this
        // registration.
        EventBus.getDefault().register(this);
    }
}
