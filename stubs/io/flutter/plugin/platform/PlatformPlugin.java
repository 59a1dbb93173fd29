// Stands in for the Flutter embedding's PlatformPlugin: carries out a page's system-chrome calls on its activity.
// Its own PlatformMessageHandler is installed on the PlatformChannel it is given; systemUiFlags holds the system-UI
// flags updateSystemUiOverlays applies to the window.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.List;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private final Activity activity;
    private final PlatformChannel platformChannel;
    private int systemUiFlags;

    private final PlatformChannel.PlatformMessageHandler messageHandler = new PlatformChannel.PlatformMessageHandler() {
        @Override
        public void playSystemSound(PlatformChannel.SoundType soundType) {
            decorView().playSoundEffect(SoundEffectConstants.CLICK);
        }

        @Override
        public void vibrateHapticFeedback(PlatformChannel.HapticFeedbackType feedbackType) {
            // Always the virtual-key effect; the real plugin maps each feedback type, STANDARD to
            // a long-press effect.
            decorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        @Override
        public void setPreferredOrientations(int androidOrientation) {
            activity.setRequestedOrientation(androidOrientation);
        }

        @Override
        public void setApplicationSwitcherDescription(PlatformChannel.AppSwitcherDescription description) {
            activity.setTaskDescription(
                    new ActivityManager.TaskDescription(description.label, null, description.color | 0xFF000000));
        }

        @Override
        public void showSystemOverlays(List<PlatformChannel.SystemUiOverlay> overlays) {
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (overlays.contains(PlatformChannel.SystemUiOverlay.TOP_OVERLAYS)) {
                flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (overlays.contains(PlatformChannel.SystemUiOverlay.BOTTOM_OVERLAYS)) {
                flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            systemUiFlags = flags;
            updateSystemUiOverlays();
        }

        @Override
        public void showSystemUiMode(PlatformChannel.SystemUiMode mode) {
            systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | (mode == PlatformChannel.SystemUiMode.IMMERSIVE ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0);
            updateSystemUiOverlays();
        }

        @Override
        public void setSystemUiChangeListener() {
            // No Dart side to tell of system-UI changes.
        }

        @Override
        public void restoreSystemUiOverlays() {
            updateSystemUiOverlays();
        }

        @Override
        public void setSystemUiOverlayStyle(PlatformChannel.SystemChromeStyle style) {
            if (style.statusBarColor != null) {
                activity.getWindow().setStatusBarColor(style.statusBarColor);
            }
        }

        @Override
        public void popSystemNavigator() {
            // Always finishes; the real plugin first offers the back press to the activity's back
            // dispatcher when it has one.
            activity.finish();
        }

        @Override
        public CharSequence getClipboardData(PlatformChannel.ClipboardContentFormat format) {
            ClipData clip = clipboard().getPrimaryClip();
            // Text only; the real plugin also coerces a URI item to text.
            return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        }

        @Override
        public void setClipboardData(String text) {
            clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
        }

        @Override
        public boolean clipboardHasStrings() {
            return getClipboardData(PlatformChannel.ClipboardContentFormat.PLAIN_TEXT) != null;
        }
    };

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        platformChannel.setPlatformMessageHandler(messageHandler);
    }

    public PlatformChannel.PlatformMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }

    public void updateSystemUiOverlays() {
        // Unlike the real plugin, this does not reapply the last system chrome style.
        decorView().setSystemUiVisibility(systemUiFlags);
    }

    private View decorView() {
        return activity.getWindow().getDecorView();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
