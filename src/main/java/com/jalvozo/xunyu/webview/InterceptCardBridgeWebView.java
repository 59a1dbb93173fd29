/*
 * BridgeWebView for pages inside a ViewPager. When drag is enabled, each touch event asks the
 * nearest ViewPager ancestor not to intercept, so horizontal swipes scroll the page instead of
 * switching pages.
 */
package com.jalvozo.xunyu.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

public class InterceptCardBridgeWebView extends BridgeWebView {
    public InterceptCardBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptCardBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptCardBridgeWebView(Context context) {
        super(context);
    }

    private boolean dragEnabled = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragEnabled) {
            ViewParent viewPager = getParent();
            // Walks up the parents until it finds a ViewPager or runs out of parents; if none is
            // found, nothing is disallowed.
            while (viewPager != null) {
                if (viewPager instanceof ViewPager) {
                    break;
                }
                viewPager = viewPager.getParent();
            }
            if (viewPager != null) {
                // Requested again on every event while enabled, not only on the first touch.
                viewPager.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 可滚动左右的webview
     *
     * @param isEnable
     */
    public void setEnableWebviewDrag(boolean isEnable) {
        // Only affects touch events that arrive after the call.
        this.dragEnabled = isEnable;
    }
}
