package com.jalvozo.xunyu.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.scheme.SchemeDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private static final String URL = WebPage.URL;

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openWebViewOpensAnotherPageWithItsExtras() throws Exception {
        WebPage.open(URL).call("openWebView", "{\"url\":\"https://app.example/b\",\"type\":1,\"id\":\"b\",\"hiddenCloseFork\":true}");
        Intent next = started();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://app.example/b", next.getStringExtra("web_url"));
        assertEquals(1, next.getIntExtra("webview_type", 0));
        assertEquals("b", next.getStringExtra("webview_open_id"));
        assertTrue(next.getBooleanExtra("hiddenCloseFork", false));
    }

    @Test
    public void closeWebViewClosesThisPageOrThePagesOpenedUnderTheId() throws Exception {
        WebPage page = WebPage.open(URL);
        WebPage opened = WebPage.open(URL, "webview_open_id", "b");
        page.call("closeWebView", "{\"id\":\"b\"}");
        assertTrue(opened.activity.isFinishing());
        assertFalse(page.activity.isFinishing());
        page.call("closeWebView", "{}");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void goBackHomeOpensMainOnTopWithTheTab() throws Exception {
        WebPage page = WebPage.open(URL);
        page.call("goBackHome", "{}");
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(home.getStringExtra("tab"));
        page.call("goBackHome", "{\"tab\":\"mine\"}");
        assertEquals("mine", started().getStringExtra("tab"));
    }

    @Test
    public void getUserInfoToastNotchAndVibrate() throws Exception {
        WebPage.signIn("B1");
        WebPage page = WebPage.open(URL);
        JSONObject info = new JSONObject(page.call("getUserInfo", "{}").getString("responseData"));
        assertEquals("B1", info.get("bduss"));
        assertEquals("1", info.get("isLogin"));
        assertEquals("1.0.0", info.get("appVersion"));
        page.call("nativeToast", "{\"toastMessage\":\"Hi\"}");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.call("getNotchScreenHeigth", "{}").get("responseData"));
        page.call("systemVibrate", "{}");
        assertEquals(1, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
    }

    @Test
    public void onlyPagesWithAHostOrTheErrorPageAreHeard() throws Exception {
        WebPage.open("about:blank").call("nativeToast", "{\"toastMessage\":\"No\"}");
        assertNull(ShadowToast.getTextOfLatestToast());
        WebPage.open("file:///android_asset/web/error.html").call("nativeToast", "{\"toastMessage\":\"Yes\"}");
        assertEquals("Yes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLocalPageAndOpenSchemeDispatch() throws Exception {
        WebPage page = WebPage.open(URL);
        String[] seen = new String[2];
        SchemeDispatcher.getInstance().registerHandler("feedback", (name, method, params) -> {
            seen[0] = method;
            seen[1] = params.get("from");
        });
        page.call("openLocalPageFromJS", "{\"page\":\"feedback\",\"interface\":\"open\",\"from\":\"web\"}");
        assertEquals("open", seen[0]);
        assertEquals("web", seen[1]);
        String link = "xunyuapp://open_link?link=https%3A%2F%2Fapp.example%2Fc";
        page.call("openScheme", "{\"link\":\"" + link + "\"}");
        Intent next = started();
        assertEquals("https://app.example/c", next.getStringExtra("web_url"));
        assertEquals(link, new JSONObject(next.getStringExtra("key_link_with_action")).get("link"));
    }

    @Test
    public void nativeShareOpensThePanelAndAnswersTheResult() throws Exception {
        WebPage page = WebPage.open(URL);
        String[] data = {"{\"content\":\"hi\"}", "{\"title\":\"t\",\"targetUrl\":\"https://app.example/t\"}",
                "{\"imagePath\":\"https://app.example/i.png\",\"platforms\":\"1,3\",\"showPreviewImage\":\"0\"}",
                "{\"imagePath\":\"bad.png\"}"};
        int[] types = {0, 2, 3, 1};
        int[] platforms = {3, 4, 2, 3};
        for (int i = 0; i < types.length; i++) {
            Thread.sleep(801); // a share within 800 ms of the last one is taken for a double tap
            assertNull(page.call("nativeShare", "{\"type\":" + types[i] + ",\"data\":" + data[i] + "}"));
            Dialog panel = ShadowDialog.getLatestDialog();
            assertTrue(panel.isShowing());
            RecyclerView grid = panel.findViewById(R.id.rv_share);
            assertEquals(platforms[i], grid.getAdapter().getItemCount());
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            if (i == 3) grid.getChildAt(0).performClick();
        }
        JSONObject result = new JSONObject(page.lastSent().getString("responseData"));
        assertEquals(1, result.get("code"));
        assertEquals("imageUrl is illegal !!bad.png", result.get("errorMsg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setHeaderLeftBtnReplacesTheBackIconAndBackCallsThePage() throws Exception {
        WebPage page = WebPage.open(URL);
        ImageView back = page.find(R.id.iv_setting_common_back);
        Drawable icon = back.getDrawable();
        page.call("setHeaderLeftBtn", "{\"leftLabelName\":\"Done\",\"leftLabelColor\":\"#000000\",\"leftBtnEvent\":{\"name\":\"onDone\"}}");
        assertNotSame(icon, back.getDrawable());
        back.performClick();
        assertEquals("onDone", page.lastSent().get("handlerName"));
        assertFalse(page.activity.isFinishing());
        page.call("setHeaderLeftBtn", "{\"leftImage\":\"https://app.example/b.png\",\"leftBtnEvent\":{\"name\":\"onB\"}}");
        page.activity.onBackPressed();
        assertEquals("onB", page.lastSent().get("handlerName"));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void imgToBase64AnswersTheImagesEncoded() throws Exception {
        WebPage page = WebPage.open(URL);
        File image = File.createTempFile("img", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        assertNull(page.call("imgToBase64", "[{\"url\":\"" + image + "\"}]"));
        for (int i = 0; i < 200 && page.lastSent().has("handlerName"); i++) {
            Thread.sleep(10);
            WebPage.idle();
        }
        JSONArray images = new JSONArray(page.lastSent().getString("responseData"));
        assertEquals("AQID", images.getJSONObject(0).get("base64"));
        assertFalse(page.call("imgToBase64", "[]").has("responseData"));
    }
}
