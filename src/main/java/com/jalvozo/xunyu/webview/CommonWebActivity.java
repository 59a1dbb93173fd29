/*
 * Hosts a BaseWebFragment under a title bar and turns intent extras into page settings: layout
 * type, title, close visibility, finish animation and back behavior. onCreate reads the extras,
 * picks a layout, binds the views, and wires page and chrome listeners into the fragment through
 * setListener before committing it. It also registers with EventBus and WebEventRegistry, and
 * onDestroy undoes both. The page drives the toolbar through the ToolbarConfig methods, which
 * store callback names in view tags; the back, right text and right image buttons later hand those
 * names back to the page. File chooser results return through onActivityResult and are delivered
 * to the saved filePathCallback.
 */
package com.jalvozo.xunyu.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.account.HardCoderHelper;
import com.jalvozo.xunyu.event.EmptyHolder;
import com.jalvozo.xunyu.event.FeatureCheck;
import com.jalvozo.xunyu.utils.DisplayUtils;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.TextBitmapUtils;
import com.jalvozo.xunyu.webview.core.helper.FileChooserHelper;
import com.jalvozo.xunyu.webview.core.helper.WebEventRegistry;
import com.jalvozo.xunyu.webview.host.ToolbarConfig;
import com.orhanobut.logger.Logger;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CommonWebActivity extends FragmentActivity implements ToolbarConfig {
    /**
     * Read from the webview_type extra. 1 picks the frameless layout in onCreate and the
     * status-bar margin in initView, while any nonzero value makes setStatusBarStyle draw a
     * transparent status bar.
     */
    protected int webviewType;
    protected BaseWebFragment webFragment;
    protected ImageView backButton;
    protected ImageView closeButton;
    protected View titleBar;
    protected FrameLayout contentContainer;
    protected TextView titleView;
    /**
     * Read from the audio_type extra, defaulting to 0, and only exposed through getAudioType.
     */
    protected int audioType;
    /**
     * Set in onCreate; the first onPageFinished logs the time elapsed since then when
     * HardCoderHelper is enabled.
     */
    private long startTime;

    /**
     * Set by onReceivedError and cleared by the next onPageFinished.
     */
    private boolean pageError = false;
    /**
     * Makes the load-time log run only for the first page that finishes.
     */
    private boolean pageFinished = false;
    /**
     * From webview_title_fixed; when true, titles reported by the page are ignored and the title
     * from the extras stays.
     */
    private boolean titleFixed;
    private String title;
    /**
     * From webview_back_type; makes the final back press open the main activity through ARouter
     * and then finish.
     */
    private boolean backGoesToMain = false;
    private TextView rightTextButton;
    private ImageView rightImageButton;
    /**
     * Pixels added to each side of the right container's hit area by expandTouchArea.
     */
    private static final int DRAG_CLICK_TOUCH_SLOP = 120;
    private FrameLayout rightContainer;

    /**
     * 结束本页时使用的动画资源，-1 表示不设置动画
     */
    private int finishAnim = -1;
    /**
     * From hiddenCloseFork; when true, the close button stays hidden after every page load.
     */
    private boolean hiddenClose = false;
    /**
     * Set when the page installs a custom left label or image, and cleared when a page starts or
     * fails. While true, a back press with no WebView history does not leave the activity.
     */
    public Boolean iconShown = false;
    /**
     * Only for the frameless layout: pushes the title bar below the status bar, because
     * setStatusBarStyle lets content draw behind a transparent bar. The cast needs the title bar's
     * parent to give it margin layout params.
     */
    private void initView() {
        if (webviewType == 1) {
            if (titleBar != null) {
                ((ViewGroup.MarginLayoutParams) titleBar.getLayoutParams()).topMargin = DisplayUtils.getStatusBarHeight(getApplicationContext());
            }
        }
    }

    /**
     * 构建默认的参数
     *
     * @param extras
     * @return
     */
    private Bundle withDefaultUrl(Bundle extras) {
        // Copies the extras so the intent's own bundle is untouched. It then fills web_url from
        // getDefaultUrl when the key is missing or empty; the base class returns null there.
        Bundle bundle = null;
        if (extras != null) {
            bundle = new Bundle(extras);
        } else {
            bundle = new Bundle();
        }
        if (TextUtils.isEmpty(bundle.getString("web_url"))) {
            bundle.putString("web_url", this.getDefaultUrl());
        }
        return bundle;
    }

    /**
     * Looks up the toolbar views of whichever layout onCreate set. titleView is used without a
     * null check, so both layouts must contain it; back and close are optional.
     */
    private void bindViews() {
        findViewById(R.id.llTitleLayoutRoot);

        contentContainer = findViewById(R.id.fl_content);

        titleBar = findViewById(R.id.rlTitleBar);

        backButton = findViewById(R.id.iv_setting_common_back);

        closeButton = findViewById(R.id.iv_setting_common_close);

        titleView = findViewById(R.id.tv_setting_common_title);
        titleView.setText("");
        if (backButton != null) {
            // Resets to the default back icon; setLeftLabel and setLeftImage may replace it later.
            backButton.setImageResource(R.mipmap.settings_toolbar_navigation_withbg);
            //点击返回
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through onBackPressed so a page callback and the WebView history are
                    // honored before leaving.
                    onBackPressed();
                }
            });
        }
        if (closeButton != null) {
            // Close finishes directly, skipping WebView history and any page back callback.
            closeButton.setOnClickListener(v -> finish());
        }
    }
    /**
     * Grows the right container's hit rectangle by DRAG_CLICK_TOUCH_SLOP on each side and installs
     * it as the parent's TouchDelegate. For example, a 40x40 container becomes 280x280. It runs
     * from a runnable posted in onCreate, because getHitRect only has real bounds after layout.
     */
    private void expandTouchArea() {
        View parent = (View) rightContainer.getParent();
        if (parent != null) {
            Rect bounds = new Rect();
            rightContainer.getHitRect(bounds);
            bounds.left -= DRAG_CLICK_TOUCH_SLOP;
            bounds.top -= DRAG_CLICK_TOUCH_SLOP;
            bounds.right += DRAG_CLICK_TOUCH_SLOP;
            bounds.bottom += DRAG_CLICK_TOUCH_SLOP;
            TouchDelegate touchDelegate = new TouchDelegate(bounds, rightContainer);
            parent.setTouchDelegate(touchDelegate);
        }
    }
    /**
     * Passes the callback name that setRightLabel stored in the text button's tag to the
     * fragment's setShareInfo; a missing or non-string tag passes null.
     */
    private void onRightTextClick(View view) {
        //取按钮上保存的回调名
        if (webFragment != null) {
            String callBackName = null;
            if (rightTextButton.getTag() != null && rightTextButton.getTag() instanceof String) {
                callBackName = (String) rightTextButton.getTag();
            }
            webFragment.setShareInfo(callBackName);
        }
    }

    /**
     * 分享
     *
     * @param view
     */
    private void onRightImageClick(View view) {
        // Same as the text button, except the tag holds the content string stored by
        // setRightImage.
        if (webFragment != null) {
            String callBackName = null;
            if (rightImageButton.getTag() != null && rightImageButton.getTag() instanceof String) {
                callBackName = (String) rightImageButton.getTag();
            }
            webFragment.setShareInfo(callBackName);
        }
    }

    /**
     * An empty tag makes the back button INVISIBLE, so it keeps its space, and clears the callback
     * name that onBackPressed would send to the page.
     */
    private void updateBackButton(String tag) {
        if (TextUtils.isEmpty(tag)) {
            backButton.setVisibility(View.INVISIBLE);
            backButton.setTag(null);
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setTag(tag);
        }
    }

    /**
     * On Lollipop and above, nonzero types clear the translucent flags and lay content out behind
     * a transparent status bar. Type 0 paints a white bar with dark icons.
     */
    private void setStatusBarStyle(int viewType) {
        if (viewType != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                int statusflags =
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                // The translucent status flag has to be cleared, or setStatusBarColor has no
                // visible effect.
                window.clearFlags(statusflags);
                int systemflags =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(systemflags);
                //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } else {
            Window window = getWindow();
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 设置title文字
     *
     * @param title
     */
    protected void setTitleText(String title) {
        // Null titles and any title containing http, such as a raw URL, are ignored, so the
        // previous title stays.
        if (title == null || title.contains("http")) {
            return;
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void setCloseVisible(boolean visible) {
        if (closeButton != null) {
            closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLeftLabel(String text, String textColor, String callback) {
        // Returns early once the activity is finishing or destroyed, so no bitmap or view work
        // runs on a dying page.
        if (backButton == null || isFinishing() || isDestroyed()) {
            return;
        }

        // Both the text and the callback are required; if either is missing, the back button is
        // hidden and its callback cleared.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(callback)) {
            updateBackButton(null);
            return;
        }
        updateBackButton(callback);
        // Renders the label into a bitmap at 15dp; on a display density of 3 that is 45 pixels.
        float density = getResources().getDisplayMetrics().density;
        float iconSize = 15 * density;
        int color = Color.BLACK;
        try {
            // A null or unparseable color throws here and leaves the text black.
            color = Color.parseColor(textColor);
        } catch (Exception e) {
        }
        backButton.setImageBitmap(TextBitmapUtils.createTextBitmap(text, color, iconSize, density));
        // Marks the back button as page-controlled, so onBackPressed will not close the activity
        // once WebView history runs out.
        iconShown = true;
    }

    /**
     * 获取音频播放类型
     *
     * @return
     */
    @Override
    public int getAudioType() {
        return audioType;
    }

    @Override
    public void setRightLabel(String text, String textColor, String callback) {
        // Non-empty text shows the text button and hides the image button, so only one right
        // button is visible. Empty text only hides the text button.
        if (rightTextButton != null) {
            if (!TextUtils.isEmpty(text)) {
                rightTextButton.setText(text);
                rightTextButton.setVisibility(View.VISIBLE);
                if (rightImageButton != null)
                    rightImageButton.setVisibility(View.GONE);
                try {
                    // A bad color keeps the previous text color, but the tag below is still set.
                    rightTextButton.setTextColor(Color.parseColor(textColor));
                } catch (Exception e) {
                }
                // onRightTextClick later hands this callback name to the page.
                rightTextButton.setTag(callback);
            } else {
                rightTextButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setLeftImage(String iconUrl, String callback) {
        if (backButton == null || isFinishing() || isDestroyed()) {
            return;
        }

        if (TextUtils.isEmpty(iconUrl) || TextUtils.isEmpty(callback)) {
            updateBackButton(null);
            return;
        }
        updateBackButton(callback);
        // Glide ties this load to the activity's lifecycle, which is why the finishing and
        // destroyed check above comes first.
        Glide.with(this).load(iconUrl).into(backButton);
        iconShown = true;
    }


    @Override
    public void setRightImage(String imageUrl, String content) {
        if (rightImageButton != null) {
            // A non-empty URL shows the image button and hides the text button.
            if (!TextUtils.isEmpty(imageUrl)) {
                rightImageButton.setVisibility(View.VISIBLE);
                if (rightTextButton != null)
                    rightTextButton.setVisibility(View.GONE);
                rightImageButton.setTag(null);
                // The shareBtnImg keyword loads the bundled share icon instead of a URL. The icon
                // shows only if content is JSON with a pageType: {"pageType":3} shows it, while a
                // missing pageType or invalid JSON leaves -1 and hides it.
                if (imageUrl.equals("shareBtnImg")) {
                    int pageType = -1;
                    try {
                        JSONObject data = new JSONObject(content);
                        pageType = data.optInt("pageType", -1);
                    } catch (Exception e) {
                        Logger.t("CommonWebActivity").d("parse share button callback error");
                    }
                    // Uses the application context, unlike setLeftImage, so this request is not
                    // tied to the activity's lifecycle.
                    Glide.with(BaseApplication.Companion.getAppContext()).load(R.mipmap.common_share_icon).into(rightImageButton);
                    rightImageButton.setVisibility(pageType == -1 ? View.GONE : View.VISIBLE);
                } else {
                    Glide.with(BaseApplication.Companion.getAppContext()).load(imageUrl).into(rightImageButton);
                }
                // The raw content string becomes the tag that onRightImageClick later passes to
                // setShareInfo.
                rightImageButton.setTag(content);
            } else {
                rightImageButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        // The exit animation only applies when set right after super.finish; -1 keeps the default
        // transition.
        super.finish();
        if (finishAnim != -1) {
            overridePendingTransition(finishAnim, R.anim.core_page_stay);
        }
    }

    protected void openFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        // Depends on fileChooserHelper, which onCreate creates; the result comes back through
        // onActivityResult.
        fileChooserHelper.openChooser(this, fileChooserParams);
    }

    protected FileChooserHelper fileChooserHelper;
    /**
     * The pending WebView upload callback. Each matching branch of onActivityResult answers it
     * once and then clears it, so a later result cannot reuse it.
     */
    protected ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 reads a URI from the result's data string, 2 uses the camera URI kept by
        // fileChooserHelper, and 5 uses the result's data URI. A cancel or a missing URI delivers
        // null, which the WebView treats as no file chosen.
        if (requestCode == 1 && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == 2 && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                Uri cameraUri = fileChooserHelper.getCameraUri();
                if (cameraUri != null) {
                    results = new Uri[]{cameraUri};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == 5 && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                Uri imageUri = data.getData();
                if (null != imageUri) {
                    results = new Uri[]{imageUri};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            // Other codes, and any code that arrives with no pending callback, get the default
            // handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        //返回按钮带有回调名时先通知网页
        if (backButton != null && webFragment != null && backButton.getTag() != null) {
            Object callBackName = backButton.getTag();
            if (callBackName instanceof String) {
                webFragment.callJs((String) callBackName, null, null);
            }
        }
        // Web history comes first. With no history and no page-controlled icon, the activity
        // leaves, either to the main activity or through the normal back. With the icon shown and
        // no history, only the page callback sees the press.
        if (webFragment != null && webFragment.getWebView() != null && webFragment.getWebView().canGoBack()) {
            webFragment.getWebView().goBack();
        } else if (!iconShown) {
            if (backGoesToMain) {
                ARouter.getInstance().build("/app/MainActivity").navigation();
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each extra has a default, so a missing key keeps that value; with no extras at
                // all, every field keeps its initial value.
                webviewType = extras.getInt("webview_type", getDefaultWebviewType());
                audioType = extras.getInt("audio_type", 0);
                title = extras.getString("webview_title", "");
                titleFixed = extras.getBoolean("webview_title_fixed", false);
                backGoesToMain = extras.getBoolean("webview_back_type", false);
                extras.getInt("type_page_source", 0);
                finishAnim = extras.getInt("common_web_finish_anim", -1);
                hiddenClose = extras.getBoolean("hiddenCloseFork", false);
            }
        }

        // requestFeature must be called before setContentView, which is why it runs ahead of the
        // layout choice.
        if (finishAnim != -1) {//if you want to use transition, should request below feature first.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Applied here only when a network is connected; onPageLoaded applies the style again
        // after each page finishes.
        if (SystemUtils.isNetworkConnected(this)) {
            setStatusBarStyle(webviewType);
        }
        if (webviewType == 1) {
            setContentView(R.layout.common_frame_layout);
        } else {
            setContentView(R.layout.common_title_layout);
        }
        //绑定所有的view
        bindViews();

        View activityLayout = LayoutInflater.from(this).inflate(R.layout.common_fragment_activity_layout, null);
        // Fills the content container so both title layouts share the same fragment area.
        contentContainer.addView(activityLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 右上角文字按钮 分享，复制...
        rightContainer = findViewById(R.id.fl_right_container);
        // Found after bindViews; setListener below needs these buttons to attach their click
        // handlers.
        rightTextButton = findViewById(R.id.tv_setting_common_right_btn);
        rightImageButton = findViewById(R.id.right_image);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.webFragment = new BaseWebFragment();
        // Must run after the fragment exists and after the right buttons are found, since it wires
        // both.
        setListener();
        // The copied extras, with web_url defaulted, become the fragment's arguments.
        webFragment.setArguments(withDefaultUrl(getIntent().getExtras()));
        transaction.replace(R.id.root_layout, this.webFragment);
        // commit is asynchronous, which is why getWebView is null-checked below.
        transaction.commit();
        //首次打开页面的时间
        startTime = System.currentTimeMillis();

        initView();
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title);
        }

        // Needed by openFileChooser and by request code 2 in onActivityResult.
        fileChooserHelper = new FileChooserHelper();

        //视图刷新
        if (webFragment.getWebView() != null) {
            webFragment.getWebView().sendMessage("refreshUI", null, null);
        }

        // Unregistered in onDestroy.
        WebEventRegistry.getInstance().register(this);
        if (rightContainer != null) {
            // Posted so the hit rectangle is taken after the first layout pass.
            rightContainer.post(() -> expandTouchArea());
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate and posts an EmptyHolder event for other
        // subscribers.
        super.onDestroy();
        WebEventRegistry.getInstance().unregister(this);
        EventBus.getDefault().post(new EmptyHolder());
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks the page to refresh its UI when the user comes back, matching the refreshUI message
        // sent in onCreate.
        if (webFragment.getWebView() != null) {
            webFragment.getWebView().sendMessage("refreshUI", null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebRefreshEvent(FeatureCheck refresh) {
        refresh.supports(2);
        throw null;
    }

    protected void setListener() {
        // Installs the page listener, the chrome listener and the right-button click handlers;
        // onCreate calls it after creating webFragment, which every line here relies on.
        webFragment.setWebViewClientListener(new BridgeWebView.PageListener() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // A new page drops any custom left icon from the previous page, so back behaves
                // normally until the page sets one again.
                iconShown = false;
            }


            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                pageError = true;
                iconShown = false;
            }

            @Override
            public BridgeWebView.LoadingWebStatus shouldOverrideUrl(final WebView view, final String url) {
                //默认都是不拦截的
                return BridgeWebView.LoadingWebStatus.STATUS_FALSE;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageFinished) {
                    pageFinished = true;
                    if (HardCoderHelper.isEnabled()) {
                        long costTime = System.currentTimeMillis() - startTime;
                        Logger.t("CommonWebActivity").d("onPageFinishedLis time:" + costTime);
                    }
                }

                if (pageError) {
                    pageError = false;
                }
                // The close button appears only when the WebView can go back, unless hiddenClose
                // keeps it hidden. For example, the first page shows no close button, but after
                // following a link it shows.
                setCloseVisible(hiddenClose ? false : view.canGoBack());
                // Subclass hook; the default reapplies the status bar style.
                onPageLoaded(view, url);
            }
        });
        webFragment.setWebChromeClientListener(new ChromeClientListener() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A fixed title from the extras is never overwritten by page titles.
                if (titleFixed) {
                    return;
                }
                // Titles containing the domain checked here become an empty string, which clears
                // the title view.
                if (title.contains("baidu.com")) {
                    title = "";
                }
                if (webviewType == 0) {
                    setTitleText(title);
                } else {
                    setTitleText(title);
                    // Non-default layouts draw the title in white.
                    titleView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier request is answered with null first, so
                // the WebView is not left waiting on it.
                if (CommonWebActivity.this.filePathCallback != null) {
                    CommonWebActivity.this.filePathCallback.onReceiveValue(null);
                }
                if (fileChooserParams == null) {
                    // Returning false without storing the callback leaves the request to the
                    // WebView's default handling.
                    return false;
                }
                CommonWebActivity.this.filePathCallback = filePathCallback;
                CommonWebActivity.this.openFileChooser(fileChooserParams);
                // True promises the WebView that filePathCallback will be answered, which
                // onActivityResult does.
                return true;
            }
        });

        // [右上角按钮：分享，复制...]
        if (rightTextButton != null) {
            rightTextButton.setOnClickListener(this::onRightTextClick);
        }
        if (rightImageButton != null) {
            rightImageButton.setOnClickListener(this::onRightImageClick);
        }
    }

    /**
     * 页面加载完毕的方法
     *
     * @param view
     */
    protected void onPageLoaded(WebView view, String url) {
        // Reapplies the status bar style after each load, including when onCreate skipped it for
        // lack of a network.
        setStatusBarStyle(webviewType);
    }

    /**
     * 返回需要默认加载的url
     *
     * @return
     */
    protected String getDefaultUrl() {
        // Null here, so withDefaultUrl stores null under web_url unless a subclass overrides this.
        return null;

    }

    /* subclasses may override this, default is normal title layout*/
    protected int getDefaultWebviewType() {
        // Fallback for a missing webview_type extra; 0 selects the titled layout with a white
        // status bar.
        return 0;
    }
}
