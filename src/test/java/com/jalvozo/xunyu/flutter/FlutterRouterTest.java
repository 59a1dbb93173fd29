package com.jalvozo.xunyu.flutter;

import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_UNIQUE_ID;
import static com.jalvozo.xunyu.flutter.Dart.assertPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.push.PushMsg;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FlutterRouterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Dart.routeHere();
    }

    private static void assertWeb(String url, int type) {
        Intent intent = Dart.next();
        assertEquals(CommonWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("web_url"));
        assertEquals(type, intent.getIntExtra("webview_type", -1));
    }

    @Test
    public void routerOpensAccountCenterPagesMainActivityAndLinks() {
        assertTrue(FlutterRouter.openUrl(app, "xunyuapp://passCenter", null, 0));
        assertEquals("no account centre page in the stand-in", ShadowLog.getLogsForTag("PassportSDK").get(0).msg);
        assertNull(Dart.next());

        FlutterRouter.dispatchUrl(app, "https://a.example/?page=P", null, 0);
        assertNull(Dart.next());
        FlutterRouter.dispatchUrl(app, "xunyuapp://open_flutter_page?page=P", Collections.singletonMap("k", "v"), 0);
        assertPage("P", Collections.singletonMap("k", "v"));
        FlutterRouter.dispatchUrl(app, "xunyuapp://open_local_page?page=DuerCommunityMine", null, 0);
        assertPage("DuerCommunityMine", Collections.emptyMap());

        Bundle push = new Bundle();
        push.putParcelable("msg", new PushMsg());
        FlutterRouter.openMainActivity(push);
        Intent intent = Dart.next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra("pushBundle"));
        Bundle deepLink = new Bundle();
        deepLink.putString("schemeUrl", "xunyuapp://x");
        FlutterRouter.openMainActivity(deepLink);
        assertEquals("xunyuapp://x", Dart.next().getBundleExtra("deepLinkBundle").getString("schemeUrl"));

        FlutterRouter.openLink("https://a.example/p");
        assertWeb("https://a.example/p", 1);
        FlutterRouter.openLink("xunyuapp://open_link?link=https://a.example/q");
        assertWeb("https://a.example/q", 0);
    }

    @Test
    public void flutterRouteCarriesItsIdParamsAndAnimations() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageAnim", "left_right");
        params.put("exitPageAnim", "top_bottom");
        FlutterBoost.instance().getDelegate().pushFlutterRoute(new FlutterBoostRouteOptions("P", params, "id1"));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(R.anim.flutter_page_left_in, started.options.getInt("android:activity.animEnterRes"));
        assertEquals(R.anim.flutter_page_right_out, started.options.getInt("android:activity.animExitRes"));
        assertEquals("id1", started.intent.getStringExtra(EXTRA_UNIQUE_ID));

        SplashFlutterActivity page = Robolectric.buildActivity(SplashFlutterActivity.class, started.intent).setup().get();
        assertEquals(params, page.getUrlParams());
        page.finish();
        ShadowActivity shadow = shadowOf(page);
        assertEquals(R.anim.flutter_page_top_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.flutter_page_bottom_out, shadow.getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void nativeRouteOpensWebNativeOrFlutterPage() {
        Robolectric.buildActivity(SplashFlutterActivity.class).setup();
        Dart.LOGS.clear();
        FlutterBoost.instance().getDelegate().pushNativeRoute(new FlutterBoostRouteOptions("https://a.example/p", null, null));
        assertWeb("https://a.example/p", 1);
        FlutterBoost.instance().getDelegate().pushNativeRoute(new FlutterBoostRouteOptions(
                "xunyuapp://open_local_page?page=HiChatConversation", new HashMap<>(Collections.singletonMap("k", "v")), null));
        assertPage("HiChatConversation", Collections.singletonMap("k", "v"));
        assertFalse(Dart.LOGS.toString().contains("not found"));
        FlutterBoost.instance().getDelegate().pushNativeRoute(
                new FlutterBoostRouteOptions("xunyuapp://open_local_page?page=Unknown", null, null));
        assertTrue(Dart.LOGS.toString().contains("native page(xunyuapp://open_local_page?page=Unknown) not found"));
        assertPage("Unknown", null);
    }
}
