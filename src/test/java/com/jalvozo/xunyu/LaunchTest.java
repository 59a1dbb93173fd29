/*
 * Checks the first launch path on Robolectric: the splash screen must start the protocol screen,
 * and there the login button starts out disabled.
 */
package com.jalvozo.xunyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallLeadsToProtocolScreenWithLoginDisabled() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash activity must have started the next screen during setup; that recorded intent
        // then starts the protocol screen as the app would.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginProtocolActivity.class.getName(), next.getComponent().getClassName());
        LoginProtocolActivity protocol = Robolectric.buildActivity(LoginProtocolActivity.class, next).setup().get();
        assertFalse(((Button) protocol.findViewById(R.id.btLogin)).isEnabled());
    }
}
