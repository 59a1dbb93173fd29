/*
 * Checks how CommonWebActivity handles its own page, opened through WebPage. Covers the loaded url
 * with its cookie, user agent and title, and the two title bar layouts chosen by webview_type.
 * Also covers how back and close act with and without history, the back type that returns to
 * MainActivity, the default url when none is passed, and the right header buttons a page sets over
 * the bridge.
 */
package com.jalvozo.xunyu.webview;

import static com.jalvozo.xunyu.webview.WebPage.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.*;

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
    /**
     * Overrides the default url, to show it loads when the intent carries no web_url.
     */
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
    public void opensTheUrlWithCookieAgentAndTitle() {
        signIn("B1");
        // Clears the stored agent so the activity builds it from the WebView default.
        UserManager.getInstance().setUserAgent(null);
        // The expected agent: the WebView default plus the app's suffix.
        String ua = new WebView(RuntimeEnvironment.getApplication()).getSettings().getUserAgentString()
                + " FromApp/xunyuApp xunyuapp/1.0.0 sdk/0.7.0";
        WebPage page = open(URL, "webview_type", 0, "webview_title", "Mine");
        assertEquals(URL, page.shadow.getLastLoadedUrl());
        assertEquals(ua, page.view.getSettings().getUserAgentString());
        // The signed-in bduss is set as the BDUSS cookie for the page's url.
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("BDUSS=B1"));
        // Type 0 uses a LinearLayout title root.
        assertTrue(page.find(R.id.llTitleLayoutRoot) instanceof LinearLayout);
        assertEquals("Mine", title(page));
        // A second page gets the same agent, so the suffix is not appended twice.
        assertEquals(ua, open(URL).view.getSettings().getUserAgentString());
    }

    @Test
    public void typeOneHasTheTitleBarBelowTheStatusBarAndThePageTitleUnlessAUrl() {
        WebPage page = open(URL, "webview_type", 1);
        // Type 1 puts the title bar in a FrameLayout and moves it down by the status bar height.
        assertTrue(page.find(R.id.llTitleLayoutRoot) instanceof FrameLayout);
        int statusBar = DisplayUtils.getStatusBarHeight(page.activity);
        assertTrue(statusBar > 0);
        assertEquals(statusBar, ((ViewGroup.MarginLayoutParams) page.find(R.id.rlTitleBar).getLayoutParams()).topMargin);
        WebChromeClient chrome = page.shadow.getWebChromeClient();
        chrome.onReceivedTitle(page.view, "News");
        assertEquals("News", title(page));
        // A title that is a url leaves the current title, while the host-like title empties it.
        chrome.onReceivedTitle(page.view, "https://app.example/x");
        assertEquals("News", title(page));
        chrome.onReceivedTitle(page.view, "m.baidu.com");
        assertEquals("", title(page));
    }

    /**
     * Two history entries with the page finished on the second, so the view can go back.
     */
    private static WebPage wentOn(WebPage page) {
        page.shadow.pushEntryToHistory(URL);
        page.shadow.pushEntryToHistory(URL + "/2");
        return page.loaded(URL + "/2");
    }

    @Test
    public void closeShowsWhenThePageCanGoBackAndBackGoesBackElseCloses() {
        WebPage page = wentOn(open(URL));
        assertEquals(View.VISIBLE, page.find(R.id.iv_setting_common_close).getVisibility());
        page.find(R.id.iv_setting_common_back).performClick();
        // Back goes back one step in history and does not close.
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        // After that step no history is left, so the back press finishes the activity.
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
        // hiddenCloseFork hides close even when the page can go back.
        assertEquals(View.GONE, wentOn(open(URL, "hiddenCloseFork", true)).find(R.id.iv_setting_common_close).getVisibility());
    }

    @Test
    public void closeFinishesThePageThatCanGoBack() {
        WebPage page = wentOn(open(URL));
        page.find(R.id.iv_setting_common_close).performClick();
        assertTrue(page.activity.isFinishing());
        // Close finishes without stepping back in history.
        assertEquals(0, page.shadow.getGoBackInvocations());
    }

    @Test
    public void backTypeOpensMainAndCloses() {
        WebPage page = open(URL, "webview_back_type", true);
        // With webview_back_type the close button is hidden, and the back press starts
        // MainActivity before finishing.
        assertEquals(View.GONE, page.find(R.id.iv_setting_common_close).getVisibility());
        page.activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void withoutAUrlTheDefaultOneLoads() {
        // Without a url and with no default, nothing is loaded.
        assertNull(new WebPage(intent()).shadow.getLastLoadedUrl());
        assertEquals("https://app.example/home",
                new WebPage(Robolectric.buildActivity(Home.class).setup().get()).shadow.getLastLoadedUrl());
    }

    @Test
    public void toolbarTapsCallThePageBack() throws Exception {
        WebPage page = open(URL);
        page.call("setHeaderRightBtn", "{'rightLabelName':'Copy','rightLabelColor':'#FF0000','rightBtnEvent':{'name':'onCopy'}}");
        TextView right = page.find(R.id.tv_setting_common_right_btn);
        // A label makes the right text button visible with that text, and tapping it sends the
        // event name to the page.
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Copy", right.getText().toString());
        right.performClick();
        assertEquals("onCopy", page.sentTo());

        // A right image shows the image button and hides the text button.
        page.call("setHeaderRightBtn", "{'rightImage':'https://app.example/r.png','rightBtnEvent':{'name':'onR'}}");
        ImageView icon = page.find(R.id.right_image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        icon.performClick();
        assertEquals("onR", page.sentTo());

        String share = "{\"showType\":0,\"pageType\":2}";
        page.call("setRightShareButton", share);
        icon.performClick();
        // After setRightShareButton the image tap sends the share JSON itself as the handler name.
        assertEquals(share, page.sentTo());
        page.call("setRightShareButton", "{'showType':0}");
        // showType 0 without pageType hides the image button.
        assertEquals(View.GONE, icon.getVisibility());
    }
}
