package com.jalvozo.xunyu.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.account.UserManager;
import com.jalvozo.xunyu.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String URL = WebPage.URL;

    public static class Home extends CommonWebActivity {
        @Override
        protected String getDefaultUrl() {
            return "https://app.example/home";
        }
    }

    private static String title(WebPage page) {
        return ((TextView) page.find(R.id.tv_setting_common_title)).getText().toString();
    }

    @Test
    public void opensTheUrlWithTheCookieTheAppUserAgentAndTheGivenTitle() {
        WebPage.signIn("B1");
        UserManager.getInstance().setUserName(null);
        String ua = new WebView(RuntimeEnvironment.getApplication()).getSettings().getUserAgentString()
                + " FromApp/xunyuApp xunyuapp/1.0.0 sdk/0.7.0";
        WebPage page = WebPage.open(URL, "webview_type", 0, "webview_title", "Mine");
        assertEquals(URL, page.shadow.getLastLoadedUrl());
        assertEquals(ua, page.view.getSettings().getUserAgentString());
        assertEquals(ua, UserManager.getInstance().getUserName());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("BDUSS=B1"));
        assertTrue(page.find(R.id.llTitleLayoutRoot) instanceof LinearLayout);
        assertEquals("Mine", title(page));
        assertEquals(ua, WebPage.open(URL).view.getSettings().getUserAgentString());
    }

    @Test
    public void typeOneHasItsTitleBarBelowTheStatusBar() {
        WebPage page = WebPage.open(URL, "webview_type", 1);
        assertTrue(page.find(R.id.llTitleLayoutRoot) instanceof FrameLayout);
        int statusBar = DisplayUtils.getStatusBarHeight(page.activity);
        assertTrue(statusBar > 0);
        assertEquals(statusBar, ((ViewGroup.MarginLayoutParams) page.find(R.id.rlTitleBar).getLayoutParams()).topMargin);
        page.shadow.getWebChromeClient().onReceivedTitle(page.view, "News");
        assertEquals(Color.WHITE, ((TextView) page.find(R.id.tv_setting_common_title)).getCurrentTextColor());
    }

    @Test
    public void thePageTitleShowsUnlessItIsAUrl() {
        WebPage page = WebPage.open(URL);
        WebChromeClient chrome = page.shadow.getWebChromeClient();
        chrome.onReceivedTitle(page.view, "News");
        assertEquals("News", title(page));
        chrome.onReceivedTitle(page.view, "https://app.example/x");
        assertEquals("News", title(page));
        chrome.onReceivedTitle(page.view, "m.baidu.com");
        assertEquals("", title(page));
    }

    @Test
    public void closeShowsOnceThePageCanGoBackAndBackGoesBackElseCloses() {
        WebPage page = WebPage.open(URL);
        View close = page.find(R.id.iv_setting_common_close);
        assertEquals(View.GONE, close.getVisibility());
        page.shadow.pushEntryToHistory(URL);
        page.shadow.pushEntryToHistory(URL + "/2");
        page.loaded(URL + "/2");
        assertEquals(View.VISIBLE, close.getVisibility());
        page.find(R.id.iv_setting_common_back).performClick();
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());

        WebPage hidden = WebPage.open(URL, "hiddenCloseFork", true);
        hidden.shadow.pushEntryToHistory(URL);
        hidden.shadow.pushEntryToHistory(URL + "/2");
        hidden.loaded(URL + "/2");
        assertEquals(View.GONE, hidden.find(R.id.iv_setting_common_close).getVisibility());
    }

    @Test
    public void backTypeOpensMainAndCloses() {
        WebPage page = WebPage.open(URL, "webview_back_type", true);
        page.activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void withoutAUrlTheDefaultOneLoads() {
        assertNull(new WebPage(WebPage.intent()).shadow.getLastLoadedUrl());
        assertEquals("https://app.example/home",
                new WebPage(Robolectric.buildActivity(Home.class).setup().get()).shadow.getLastLoadedUrl());
    }

    @Test
    public void toolbarTapsCallThePageBackWithTheStoredCallback() throws Exception {
        WebPage page = WebPage.open(URL);
        page.call("setHeaderRightBtn", "{\"rightLabelName\":\"Copy\",\"rightLabelColor\":\"#FF0000\",\"rightBtnEvent\":{\"name\":\"onCopy\"}}");
        TextView right = page.find(R.id.tv_setting_common_right_btn);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Copy", right.getText().toString());
        assertEquals(Color.RED, right.getCurrentTextColor());
        right.performClick();
        assertEquals("onCopy", page.lastSent().get("handlerName"));

        String share = "{\"showType\":0,\"pageType\":2}";
        page.call("setRightShareButton", share);
        ImageView icon = page.find(R.id.right_image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        icon.performClick();
        assertEquals(share, page.lastSent().get("handlerName"));
        page.call("setRightShareButton", "{\"showType\":0}");
        assertEquals(View.GONE, icon.getVisibility());
    }
}
