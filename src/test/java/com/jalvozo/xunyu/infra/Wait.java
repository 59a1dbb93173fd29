/*
 * Polls a condition every 20 ms for up to ten seconds, idling the paused main looper between polls
 * so callbacks posted to it run while other threads work.
 */
package com.jalvozo.xunyu.infra;

import static org.robolectric.Shadows.shadowOf;

import android.os.*;

/** Waits for other threads while the paused main looper runs. */
final class Wait {
    interface Check {
        boolean ok() throws Exception;
    }

    static void until(Check check) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!check.ok()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
