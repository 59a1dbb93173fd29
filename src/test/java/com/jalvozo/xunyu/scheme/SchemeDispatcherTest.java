package com.jalvozo.xunyu.scheme;

import static com.jalvozo.xunyu.flutter.Dart.assertPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.flutter.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SchemeDispatcherTest {
    private final SchemeDispatcher dispatcher = SchemeDispatcher.getInstance();

    @Test
    public void emptyAndForeignUrlsAreRefused() {
        // Cleared so log indices count from this test: index 0 is from the empty URL and index 2
        // from the foreign one.
        Dart.LOGS.clear();
        assertFalse(dispatcher.dispatch(""));
        assertFalse(dispatcher.dispatch(null));
        assertFalse(dispatcher.dispatch("https://a.example/x"));
        assertEquals("SchemeDispatcher: dispatch find unknown url:: https://a.example/x", Dart.LOGS.get(2));
        assertTrue(Dart.LOGS.get(0).endsWith("dispatch url is empty"));
        assertNull(Dart.next());
    }

    @Test
    public void flutterPageOpensWithItsParams() {
        assertTrue(dispatcher.dispatch("xunyuapp://open_flutter_page?page=DuerCommunityHome&a=1"));
        // Every query parameter except page reaches the Flutter page.
        assertPage("DuerCommunityHome", Dart.map("a", "1"));
    }

    @Test
    public void localPageRunsTheHandlerOfItsName() {
        assertTrue(dispatcher.dispatch("xunyuapp://open_local_page?page=ParentSettings&interface=i&k=v"));
        // page and interface are consumed; only k is passed on.
        assertPage("ParentSettings", Dart.map("k", "v"));
        // A page name with no handler is refused and opens nothing.
        assertFalse(dispatcher.dispatch("xunyuapp://open_local_page?page=Unregistered"));
        assertNull(Dart.next());

        String action = "{\"link\":\"xunyuapp://open_local_page?page=ParentSettings\"}";
        dispatcher.dispatchWithAction(action);
        // The full action JSON reaches the page under key_link_with_action.
        assertPage("ParentSettings", Dart.map("key_link_with_action", action));
    }

    @Test
    public void linkOpensTheWebPage() {
        assertTrue(dispatcher.dispatch(
                "xunyuapp://open_link?link=https://a.example/p&webviewType=xiaoduH5PageGlass&hiddenCloseFork=true"));
        // webviewType xiaoduH5PageGlass selects webview type 1, and hiddenCloseFork=true becomes a
        // boolean extra.
        assertTrue(Dart.assertWeb("https://a.example/p", 1).getBooleanExtra("hiddenCloseFork", false));

        // Here webviewType sits inside the link's own query, so it stays in the opened URL and
        // hiddenCloseFork is left unset.
        assertTrue(dispatcher.dispatch("xunyuapp://open_link?link=https://a.example/p?webviewType=xiaoduH5PageGlass"));
        assertFalse(Dart.assertWeb("https://a.example/p?webviewType=xiaoduH5PageGlass", 1).getBooleanExtra("hiddenCloseFork", true));

        // Without a link the URL still counts as handled but opens nothing.
        assertTrue(dispatcher.dispatch("xunyuapp://open_link?webviewType=xiaoduH5PageGlass"));
        assertNull(Dart.next());
    }

    @Test
    public void miniProgramWithoutWeChatAsksToInstallIt() {
        // With WeChat absent the dispatch still succeeds and shows the install hint toast.
        assertTrue(dispatcher.dispatch("xunyuapp://open_wxminiprogram?username=u&path=p"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_install_weixin_hint),
                ShadowToast.getTextOfLatestToast());
    }
}
