package com.jalvozo.xunyu.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalvozo.xunyu.ActivityLifecycleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the push and update tests: waiting, the main looper and what the app started. */
public final class Harness {
    /** Waits (without running the main looper) until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Runs what is due on the main looper; true, so it can lead a waitFor condition. */
    public static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The next activity the app started, after the main looper ran; null if none. */
    public static Intent next() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities earlier tests left tracked and shows a plain one on top. */
    public static Activity top() {
        ActivityLifecycleManager.getInstance().clearStack();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
