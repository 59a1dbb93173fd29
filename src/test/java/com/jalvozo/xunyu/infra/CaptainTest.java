package com.jalvozo.xunyu.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.baidu.android.captain.CancelRunnable;
import com.baidu.android.captain.Captain;
import com.baidu.android.captain.MissionCode;
import com.baidu.android.captain.ParamRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CaptainTest {
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void chainRunsOffTheMainThreadAndPostsItsLastLinkToTheMainThread() throws Exception {
        Captain.report().submit((Runnable) () -> seen.add(Thread.currentThread())).execute();
        Wait.until(() -> seen.size() == 1);
        assertNotSame(Looper.getMainLooper().getThread(), seen.get(0));

        Captain.report().submit((ParamRunnable<Object, String>) in -> "a")
                .next((ParamRunnable<String, String>) in -> in + "b")
                .post((ParamRunnable<String, Object>) in -> seen.add(in + Thread.currentThread().getName()))
                .execute();
        Wait.until(() -> seen.size() == 2);
        assertEquals("ab" + Looper.getMainLooper().getThread().getName(), seen.get(1));
    }

    @Test
    public void missionsPastTheLimitWaitTheirTurnInOrderUnlessExecutedNow() throws Exception {
        int limit = Math.max(1, Runtime.getRuntime().availableProcessors()); // FairStrategy's CPU limit
        Semaphore go = new Semaphore(0);
        for (int i = 0; i < limit + 3; i++) {
            int n = i;
            Captain.report().submit(() -> {
                seen.add(n);
                go.acquireUninterruptibly();
            }).onCPU().execute();
        }
        Wait.until(() -> seen.size() == limit);
        Thread.sleep(200);
        assertEquals(limit, seen.size());
        Captain.report().submit(() -> seen.add("now")).onCPU().executeNow();
        Wait.until(() -> seen.contains("now"));
        for (int i = limit; i < limit + 3; i++) {
            go.release();
            int n = i;
            Wait.until(() -> seen.size() == n + 2);
            assertEquals(i, seen.get(i + 1));
        }
        go.release(limit + 3);

        // many short missions finishing together: never more than the limit at once, each runs once
        for (int round = 0; round < 4; round++) {
            AtomicInteger running = new AtomicInteger(), max = new AtomicInteger(), done = new AtomicInteger();
            for (int i = 0; i < 5000; i++) {
                Captain.report().submit(() -> {
                    max.accumulateAndGet(running.incrementAndGet(), Math::max);
                    running.decrementAndGet();
                    done.incrementAndGet();
                }).onIO().execute();
            }
            Wait.until(() -> done.get() >= 5000);
            Thread.sleep(50);
            assertEquals(5000, done.get());
            assertTrue(max.get() <= Math.max(2, limit * 2));
        }
    }

    @Test
    public void scheduledMissionsRunAfterTheirDelayOnceOrRepeatedly() throws Exception {
        assertThrows(RuntimeException.class, () -> Captain.report().submit(() -> { }).schedule(0));
        AtomicInteger once = new AtomicInteger(), repeated = new AtomicInteger();
        long start = System.nanoTime();
        Captain.report().submit(() -> seen.add((System.nanoTime() - start) / 1_000_000)).schedule(300);
        Captain.report().submit(once::incrementAndGet).schedule(50);
        Captain.report().submit(repeated::incrementAndGet).schedule(50, 50);
        Wait.until(() -> repeated.get() >= 4 && seen.size() == 1);
        assertTrue((Long) seen.get(0) >= 300);
        assertEquals(1, once.get());

        Captain.report().abortAll();
        Thread.sleep(100);
        int stopped = repeated.get();
        Thread.sleep(300);
        assertEquals(stopped, repeated.get());
        Captain.report().submit(once::incrementAndGet).execute();
        Wait.until(() -> once.get() == 2);
    }

    @Test
    public void abortCancelsTheWaitingLinksOfAChain() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        MissionCode code = Captain.report().submit(() -> {
            seen.add("a");
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }).next(new CancelRunnable() {
            public boolean isCanceled() {
                return false;
            }

            public void onCancel() {
                seen.add("canceled");
            }

            public void run() {
                seen.add("b");
            }
        }).execute();
        Wait.until(() -> seen.contains("a"));
        Captain.report().abort(code);
        Wait.until(() -> seen.contains("canceled"));
        release.countDown();
        Thread.sleep(300);
        assertFalse(seen.contains("b"));
    }

    @Test
    public void reportBeforeInitThrows() throws Exception {
        Field field = Captain.class.getDeclaredField("sCaptain");
        field.setAccessible(true);
        Object captain = field.get(null);
        field.set(null, null);
        try {
            assertThrows(RuntimeException.class, Captain::report);
        } finally {
            field.set(null, captain);
        }
        assertSame(captain, Captain.report());
    }
}
