/*
 * Robolectric tests of the Captain task library. They cover chains that run off the main thread
 * and post back to it, FairStrategy's CPU limit and the order of waiting missions, delayed and
 * repeating schedules, and abort. Missions write to seen, a synchronized list, and tests wait on
 * it with Wait.until. Semaphores and latches keep missions busy so that slot counts can be
 * observed.
 */
package com.jalvozo.xunyu.infra;

import static org.junit.Assert.*;

import android.os.*;

import com.baidu.android.captain.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CaptainTest {
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void chainRunsOffMainAndPostsToMain() throws Exception {
        // A plain Runnable runs on a thread without a Looper, so it records null.
        Captain.report().submit((Runnable) () -> seen.add(Looper.myLooper())).execute();
        // Values pass down the chain: "a", then "ab". post runs on the main looper, so it appends
        // true.
        Captain.report().submit((ParamRunnable<Object, String>) in -> "a").next((ParamRunnable<String, String>) in -> in + "b")
                .post((ParamRunnable<String, Object>) in -> seen.add(in + (Looper.myLooper() == Looper.getMainLooper()))).execute();
        Wait.until(() -> seen.size() == 2);
        assertTrue(seen.containsAll(Arrays.asList(null, "abtrue")));
    }

    @Test
    public void pastTheLimitMissionsWaitInOrder() throws Exception {
        int limit = Runtime.getRuntime().availableProcessors(); // FairStrategy's CPU limit
        Semaphore go = new Semaphore(0);
        for (int i = 0; i < limit + 3; i++) {
            int n = i;
            // Each mission blocks on go and holds its CPU slot until it gets a permit.
            Captain.report().submit(() -> { seen.add(n); go.acquireUninterruptibly(); }).onCPU().execute();
        }
        Wait.until(() -> seen.size() == limit);
        Thread.sleep(200);
        // After the pause, still only limit missions have run, so the three extra ones are
        // waiting.
        assertEquals(limit, seen.size());
        // executeNow runs even with every CPU slot held.
        Captain.report().submit(() -> seen.add("now")).onCPU().executeNow();
        Wait.until(() -> seen.contains("now"));
        for (int i = limit; i < limit + 3; i++) {
            // Each permit frees one slot, and the next waiting mission starts. Its number sits at
            // index i + 1 because "now" took one place: with limit 4, mission 4 is at index 5.
            go.release();
            int n = i;
            Wait.until(() -> seen.size() == n + 2);
            assertEquals(i, seen.get(i + 1));
        }
        // Enough permits for every mission that may still be blocked, so no thread stays stuck
        // after the test.
        go.release(limit + 3);

        // many short missions finishing together: never more than the limit at once, each runs once
        for (int round = 0; round < 4; round++) {
            AtomicInteger running = new AtomicInteger(), max = new AtomicInteger(), done = new AtomicInteger();
            for (int i = 0; i < 5000; i++) {
                Captain.report().submit(() -> {
                    // Records the highest number of missions running at the same moment.
                    max.accumulateAndGet(running.incrementAndGet(), Math::max);
                    running.decrementAndGet();
                    done.incrementAndGet();
                }).onIO().execute();
            }
            Wait.until(() -> done.get() >= 5000);
            Thread.sleep(50);
            assertEquals(5000, done.get()); // a mission picked twice runs twice
            // With 4 CPUs the bound is 8; with 1 CPU it is 2.
            assertTrue(max.get() <= Math.max(2, limit * 2));
        }
    }

    @Test
    public void schedulesAndAbortAll() throws Exception {
        // A delay of 0 throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> Captain.report().submit(() -> { }).schedule(0));
        Object captain = Captain.report();
        // With the singleton cleared, report throws; the singleton is put back right after so
        // later calls work.
        ReflectionHelpers.setStaticField(Captain.class, "sCaptain", null); // as before init()
        assertThrows(RuntimeException.class, Captain::report);
        ReflectionHelpers.setStaticField(Captain.class, "sCaptain", captain);
        AtomicInteger once = new AtomicInteger(), repeated = new AtomicInteger();
        long start = System.nanoTime();
        // Records the elapsed nanoseconds, which must be at least 300 ms.
        Captain.report().submit(() -> seen.add(System.nanoTime() - start)).schedule(300);
        Captain.report().submit(once::incrementAndGet).schedule(50);
        // schedule(50, 50) repeats every 50 ms after a 50 ms delay, while schedule(50) runs only
        // once.
        Captain.report().submit(repeated::incrementAndGet).schedule(50, 50);
        Wait.until(() -> repeated.get() >= 4 && seen.size() == 1);
        assertTrue((Long) seen.get(0) >= 300_000_000L);
        assertEquals(1, once.get());

        Captain.report().abortAll();
        // Waits out any run already started; after that, the count must not grow over 300 ms.
        Thread.sleep(100);
        int stopped = repeated.get();
        Thread.sleep(300);
        assertEquals(stopped, repeated.get());
    }

    @Test
    public void abortStopsARepeatingMission() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The code that schedule returns is the handle that abort takes.
        MissionCode code = Captain.report().submit(runs::incrementAndGet).schedule(100, 200);
        Wait.until(() -> runs.get() >= 2);
        Captain.report().abort(code);
        Thread.sleep(100);
        int stopped = runs.get();
        Thread.sleep(700);
        assertEquals(stopped, runs.get());
    }

    @Test
    public void delayedMissionsCountAndAnAbortedOneFreesItsSlot() throws Exception {
        int limit = Runtime.getRuntime().availableProcessors(); // FairStrategy's CPU limit
        // A delayed CPU mission holds a slot while it waits. Aborting it gives the slot back, so
        // limit busy missions can all start.
        MissionCode waiting = Captain.report().submit(() -> seen.add("aborted")).onCPU().schedule(10_000);
        Thread.sleep(200);
        Captain.report().abort(waiting);
        Semaphore go = new Semaphore(0);
        for (int i = 0; i < limit; i++) {
            Captain.report().submit(() -> { seen.add("busy"); go.acquireUninterruptibly(); }).onCPU().execute();
        }
        Wait.until(() -> seen.size() == limit); // the aborted mission's slot came back
        // The delayed mission runs even with every slot busy, but the plain execute after it waits
        // for a busy mission to end.
        Captain.report().submit(() -> seen.add("delayed")).onCPU().schedule(50);
        Wait.until(() -> seen.contains("delayed"));
        Captain.report().submit(() -> seen.add("over")).onCPU().execute();
        Thread.sleep(300);
        assertFalse(seen.contains("over")); // the delayed mission's end frees no slot a busy one holds
        // limit + 1 permits cover every busy mission, so none stays blocked.
        go.release(limit + 1);
        Wait.until(() -> seen.contains("over"));
        // The aborted mission never ran, even after its slot was freed.
        assertFalse(seen.contains("aborted"));
    }

    @Test
    public void abortCancelsWaitingLinks() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The first link blocks on release, so the abort arrives while the next link is still
        // waiting.
        MissionCode code = Captain.report().submit(() -> {
            seen.add("a");
            try { release.await(); } catch (InterruptedException ignored) { }
        }).next(new CancelRunnable() {
            public boolean isCanceled() { return false; }
            public void onCancel() { seen.add("canceled"); }
            public void run() { seen.add("b"); }
        }).execute();
        Wait.until(() -> seen.contains("a"));
        Captain.report().abort(code);
        // abort calls the waiting link's onCancel. Its run is skipped even after the first link
        // finishes.
        Wait.until(() -> seen.contains("canceled"));
        release.countDown();
        Thread.sleep(300);
        assertFalse(seen.contains("b"));
    }
}
