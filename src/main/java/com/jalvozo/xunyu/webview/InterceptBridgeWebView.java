/*
 * BridgeWebView that lets a caller veto URL loads and, when drag is enabled, tells its grandparent
 * whether to steal touches. Each constructor installs an InterceptWebViewClient. Its
 * shouldOverrideUrlLoading asks the UrlInterceptListener first and falls back to the
 * BridgeWebViewClient result. onOverScrolled records whether horizontal scrolling was clamped at
 * an edge, and onTouchEvent uses the drag flag to keep gestures in the WebView until the finger
 * lifts.
 */
package com.jalvozo.xunyu.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;

/**
 * 可拦截url的WebView，根据返回值判断是否继续加载页面
 */
public class InterceptBridgeWebView extends BridgeWebView {


    /**
     * 拦截监听器
     */
    private UrlInterceptListener interceptListener;

    public InterceptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewClient();
    }

    public InterceptBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebViewClient();
    }

    public InterceptBridgeWebView(Context context) {
        super(context);
        initWebViewClient();
    }

    /**
     * The last x-axis clamp state from onOverScrolled, recorded only while drag is enabled.
     */
    private boolean clampedX = false;
    private boolean dragEnabled = false;

    private void initWebViewClient() {
        // A later setWebViewClient call on this view would replace this client and drop the
        // listener check.
        setWebViewClient(new InterceptWebViewClient());
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (dragEnabled) {
            this.clampedX = clampedX;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragEnabled) {
            // On lift, the grandparent may intercept again; every other action asks it not to, so
            // the WebView keeps the gesture while dragging.
            if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        clampedX = false;
                        getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getParent().getParent().requestDisallowInterceptTouchEvent(!clampedX);
                        break;
                    default:
                        getParent().getParent().requestDisallowInterceptTouchEvent(false);
                }
            } else {
                // The view must have a grandparent here, or getParent().getParent() throws.
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }

        }
        return super.onTouchEvent(ev);
    }

    private class InterceptWebViewClient extends BridgeWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //若无自定义监听器或监听器返回不拦截，则继续执行
            if (interceptListener == null) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // A listener veto returns true, which stops the WebView from loading the URL;
            // otherwise the bridge client decides.
            return interceptListener.shouldIntercept(view, url) ? true :
                    super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * url拦截回调，返回true表示拦截
     */
    public interface UrlInterceptListener {
        /**
         * Called for each URL the client is asked about while a listener is set.
         */
        boolean shouldIntercept(WebView view, String url);
    }

    /**
     * 可滚动左右的webview
     *
     * @param isEnable
     */
    public void setEnableWebviewDrag(boolean isEnable) {
        // Only affects how later over-scroll and touch events are handled.
        this.dragEnabled = isEnable;
    }

    /**
     * 设置拦截监听器
     *
     * @param interceptListener
     */
    public void setInterceptListener(UrlInterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

}
