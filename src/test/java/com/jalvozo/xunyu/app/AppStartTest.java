/*
 * Checks what a cold start of the application sets up before any protocol agreement. The Flutter
 * data channel and the two routes are in place, while CrabSDK settings, the account manager's
 * configuration and its global callback stay empty. It then drives one screen through its
 * lifecycle and records the app-state events the lifecycle manager reports, in order.
 */
package com.jalvozo.xunyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.baidu.crabsdk.CrabSDK;
import com.baidu.sapi2.SapiAccountManager;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.LoginProtocolActivity;
import com.jalvozo.xunyu.flutter.FlutterChannelRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** One test alone: the app's start registers process-wide observers, which a second start in this JVM would add again. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void freshStartSetsUpAllButTheAgreementGatedSdks() {
        assertNotNull(FlutterChannelRegistry.Companion.getInstance().getChannel("com.baidu.FlutterDataChannel"));
        // No agreement flag is stored on a fresh start, so none of the gated set-up has run.
        assertTrue(CrabSDK.settings.isEmpty());
        assertNull(SapiAccountManager.getInstance().getConfignation());
        assertNull(SapiAccountManager.getGlobalCallback());

        // substring(5) drops the five characters of "/app/", so "/app/MainActivity" must start
        // com.jalvozo.xunyu.MainActivity.
        for (String path : new String[] {"/app/MainActivity", "/app/LoginProtocolActivity"}) {
            ARouter.getInstance().build(path).navigation();
            assertEquals("com.jalvozo.xunyu." + path.substring(5), Steps.nextName());
        }

        // Robolectric installs no content providers; a device starts the manifest's one that starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Collects the events in the order the listener receives them.
        List<String> states = new ArrayList<>();
        ActivityLifecycleManager.getInstance().addOnAppStateChangeListener(new ActivityLifecycleManager.AppStateChangeListener() {
            @Override
            public void onForeground() {
                states.add("foreground");
            }

            @Override
            public void onBackToLauncher() {
                states.add("back");
            }

            @Override
            public void onHomeToLauncher() {
                states.add("home");
            }
        });
        ActivityController<LoginProtocolActivity> screen = Robolectric.buildActivity(LoginProtocolActivity.class).setup();
        // The lifecycle manager tracks the screen just set up as its last activity.
        assertSame(screen.get(), ActivityLifecycleManager.getInstance().getLastActivity());
        // Stopping with the activity still on the stack is reported as "home".
        // ProcessLifecycleOwner delays its stop dispatch, so one second of idling lets it arrive.
        screen.pause().stop();
        Steps.idleFor();
        // After the restart reports "foreground" again, destroying the only activity empties the
        // stack, and the next stop is reported as "back".
        screen.restart().resume().pause().stop().destroy();
        Steps.idleFor();
        assertEquals("[foreground, home, foreground, back]", states.toString());
        assertEquals(0, ActivityLifecycleManager.getInstance().getActivityStackSize());
    }
}
