package com.baidu.android.captain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the missions the center hands over: UI missions on the main thread, the others on a pool
 * whose core size is the strategy's coreThreadSize() and which grows for missions run past the
 * limits (executeNow()).
 */
class Soldier {

    private static final ThreadFactory sThreadFactory = r -> {
        Thread thread = new Thread(r, "Soldier");
        thread.setDaemon(true);
        return thread;
    };

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final int mCoreSize;

    private volatile ThreadPoolExecutor mPool;

    private volatile ScheduledExecutorService mTimer;

    Soldier(Context context, AccessStrategy strategy) {
        mCoreSize = strategy.coreThreadSize();
        start();
    }

    private void start() {
        mPool = new ThreadPoolExecutor(mCoreSize, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), sThreadFactory);
        mTimer = Executors.newSingleThreadScheduledExecutor(sThreadFactory);
    }

    void assign(Mission mission) {
        assign(mission, 0, 0);
    }

    /**
     * Marks the mission QUEUING and runs it after delay; with an interval it runs again that long
     * after each completed run, until it is canceled or the soldier aborts.
     */
    void assign(final Mission mission, long delay, final long interval) {
        mission.setState(Mission.QUEUING);
        Runnable task = mission;
        if (interval > 0) {
            final ScheduledExecutorService timer = mTimer;
            task = new Runnable() {
                @Override
                public void run() {
                    mission.run();
                    // a run that was under way when the soldier or its code aborted does not come back
                    if (mission.getState() == Mission.COMPLETED && timer == mTimer
                            && mission.getMissionCode().isRepeating()) {
                        mission.setState(Mission.QUEUING);
                        dispatch(mission, this, interval);
                    }
                }
            };
        }
        dispatch(mission, task, delay);
    }

    private void dispatch(Mission mission, Runnable task, long delay) {
        if (mission.getType() == MissionType.UI) {
            mMainHandler.postDelayed(task, delay);
        } else if (delay > 0) {
            mTimer.schedule(() -> mPool.execute(task), delay, TimeUnit.MILLISECONDS);
        } else {
            mPool.execute(task);
        }
    }

    /**
     * Drops every waiting mission, interrupts the running ones and starts afresh.
     */
    void abort() {
        mMainHandler.removeCallbacksAndMessages(null);
        mTimer.shutdownNow();
        mPool.shutdownNow();
        start();
    }
}
