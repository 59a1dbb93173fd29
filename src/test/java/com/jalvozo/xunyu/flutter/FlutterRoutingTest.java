/*
 * Robolectric tests of the app's Flutter routing: URL dispatch in FlutterRouter, FlutterBoost's
 * delegate for Flutter and native routes, and the window and system UI of the
 * SplashFlutterActivity container. Each test drives the router or the delegate, then reads the
 * started activities through Dart's helpers, which consume intents in order. setUp points ARouter
 * at this test's Application so routes resolve against it.
 */
package com.jalvozo.xunyu.flutter;

import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_UNIQUE_ID;
import static com.jalvozo.xunyu.flutter.Dart.assertPage;
import static com.jalvozo.xunyu.flutter.Dart.map;
import static io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiOverlay.BOTTOM_OVERLAYS;
import static io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiOverlay.TOP_OVERLAYS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.os.Bundle;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.push.PushMsg;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Dart.routeHere();
    }

    @Test
    public void routerOpensAccountCenterPagesMainActivityAndLinks() {
        // openUrl returns true for the account centre URL even though no activity starts. The only
        // trace is a log line under the PassportSDK tag.
        assertTrue(FlutterRouter.openUrl(app, "xunyuapp://passCenter", null, 0));
        assertEquals("no account centre page in the stand-in", ShadowLog.getLogsForTag("PassportSDK").get(0).msg);
        assertNull(Dart.next());

        // An https URL, even one with a page parameter, starts nothing through dispatchUrl.
        FlutterRouter.dispatchUrl(app, "https://a.example/?page=P", null, 0);
        assertNull(Dart.next());
        // open_flutter_page passes the given params through, while open_local_page with null
        // params still sends an empty map, as the next assertion expects.
        FlutterRouter.dispatchUrl(app, "xunyuapp://open_flutter_page?page=P", map("k", "v"), 0);
        assertPage("P", map("k", "v"));
        FlutterRouter.dispatchUrl(app, "xunyuapp://open_local_page?page=DuerCommunityMine", null, 0);
        assertPage("DuerCommunityMine", map());

        Bundle push = new Bundle();
        push.putParcelable("msg", new PushMsg());
        // A bundle holding a "msg" parcelable goes out as pushBundle, and one holding "schemeUrl"
        // goes out as deepLinkBundle.
        FlutterRouter.openMainActivity(push);
        Intent intent = Dart.next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra("pushBundle"));
        Bundle deepLink = new Bundle();
        deepLink.putString("schemeUrl", "xunyuapp://x");
        FlutterRouter.openMainActivity(deepLink);
        assertEquals("xunyuapp://x", Dart.next().getBundleExtra("deepLinkBundle").getString("schemeUrl"));

        // A plain https link opens the web activity with type 1. An open_link URL is unwrapped to
        // its link parameter and opens with type 0.
        FlutterRouter.openLink("https://a.example/p");
        Dart.assertWeb("https://a.example/p", 1);
        FlutterRouter.openLink("xunyuapp://open_link?link=https://a.example/q");
        Dart.assertWeb("https://a.example/q", 0);
    }

    @Test
    public void flutterRouteCarriesItsIdParamsAndAnimations() {
        // The enter value left_right gives left_in and right_out on push; the exit value
        // top_bottom gives top_in and bottom_out when the page finishes.
        Map<String, Object> params = map("pageAnim", "left_right", "exitPageAnim", "top_bottom");
        FlutterBoost.instance().getDelegate().pushFlutterRoute(new FlutterBoostRouteOptions("P", params, "id1"));
        // Read as a start for result. The options bundle carries the animation resources under the
        // framework's animEnterRes and animExitRes keys.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(R.anim.flutter_page_left_in, started.options.getInt("android:activity.animEnterRes"));
        assertEquals(R.anim.flutter_page_right_out, started.options.getInt("android:activity.animExitRes"));
        assertEquals("id1", started.intent.getStringExtra(EXTRA_UNIQUE_ID));

        // Building the container from the started intent checks that the params travel through it.
        SplashFlutterActivity page = Robolectric.buildActivity(SplashFlutterActivity.class, started.intent).setup().get();
        assertEquals(params, page.getUrlParams());
        // finish applies the exit pair, which is read back as the pending transition ids.
        page.finish();
        ShadowActivity shadow = shadowOf(page);
        assertEquals(R.anim.flutter_page_top_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.flutter_page_bottom_out, shadow.getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void nativeRouteOpensWebNativeOrFlutterPage() {
        Robolectric.buildActivity(SplashFlutterActivity.class).setup();
        // Cleared after the container's setup, so the "not found" checks below see only the logs
        // of these three routes.
        Dart.LOGS.clear();
        FlutterBoost.instance().getDelegate().pushNativeRoute(new FlutterBoostRouteOptions("https://a.example/p", null, null));
        Dart.assertWeb("https://a.example/p", 1);
        FlutterBoost.instance().getDelegate().pushNativeRoute(new FlutterBoostRouteOptions(
                "xunyuapp://open_local_page?page=HiChatConversation", map("k", "v"), null));
        assertPage("HiChatConversation", map("k", "v"));
        // A known native page logs no "not found" line.
        assertFalse(Dart.LOGS.toString().contains("not found"));
        FlutterBoost.instance().getDelegate().pushNativeRoute(
                new FlutterBoostRouteOptions("xunyuapp://open_local_page?page=Unknown", null, null));
        // An unknown native page still opens as a Flutter page with null params, after it logs
        // that it was not found.
        assertTrue(Dart.LOGS.toString().contains("native page(xunyuapp://open_local_page?page=Unknown) not found"));
        assertPage("Unknown", null);
    }

    @Test
    public void containerIsClearOnWhiteAndKeepsItsOwnSystemUi() {
        SplashFlutterActivity page = Robolectric.buildActivity(SplashFlutterActivity.class).setup().get();
        View decor = page.getWindow().getDecorView();
        // The first child of the content view is the Flutter surface.
        View surface = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) surface.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) decor.getBackground()).getColor());
        // The surface is transparent over a white decor, and the status bar is transparent too.
        assertEquals(Color.TRANSPARENT, page.getWindow().getStatusBarColor());

        // The container's platform plugin uses SystemUiChannelHandler as its message handler, so
        // the calls below go straight to it.
        PlatformChannel.PlatformMessageHandler handler = page.platformPlugin.getPlatformChannel().getPlatformMessageHandler();
        assertTrue(handler instanceof SystemUiChannelHandler);
        handler.restoreSystemUiOverlays();
        // 0x2000 is View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; restoring the overlays keeps it set.
        assertEquals(0x2000, decor.getSystemUiVisibility() & 0x2000);
        // Each of these lists names the same overlay twice. TOP twice gives 1792, which is 0x100 |
        // 0x200 | 0x400 (the layout stable, layout hide navigation and layout fullscreen flags).
        // BOTTOM twice gives 1284, which is 0x100 | 0x400 | 0x4 (layout stable, layout fullscreen
        // and SYSTEM_UI_FLAG_FULLSCREEN).
        handler.showSystemOverlays(Arrays.asList(TOP_OVERLAYS, TOP_OVERLAYS));
        assertEquals(1792, decor.getSystemUiVisibility());
        handler.showSystemOverlays(Arrays.asList(BOTTOM_OVERLAYS, BOTTOM_OVERLAYS));
        assertEquals(1284, decor.getSystemUiVisibility());
        // A single TOP entry gives only SYSTEM_UI_FLAG_HIDE_NAVIGATION, without the layout flags
        // that the two-entry lists set.
        handler.showSystemOverlays(Arrays.asList(TOP_OVERLAYS));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
    }
}
