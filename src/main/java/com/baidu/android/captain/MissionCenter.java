/*
 * Schedules missions against an access strategy. Every post, and every cancel or complete made
 * from the main thread, is queued on a single dispatcher thread, and the internal methods and
 * finish are synchronized, so admission, counting and promotion happen one at a time. mRunning
 * counts admitted missions per type, mPending holds refused missions in FIFO order under mLock,
 * and mCodeCenter tracks live codes for abort. When a counted mission ends, its count drops and
 * getNext picks the next admissible pending mission for the soldier.
 */
package com.baidu.android.captain;

import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 任务调度中心，目前调度算法如下：
 * 1. 来一个任务，判断能不能执行，可以就执行，不可以加入pending队列
 * 2. 某个任务结束会检查队列，如果有可执行的就拿出来执行，目前是FIFO队列。
 */
@SuppressWarnings("unchecked")
class MissionCenter {

    private static final ThreadFactory sDispatchThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "MissionCenter #" + mCount.getAndIncrement());
        }
    };

    private Soldier mSoldier;

    private AccessStrategy mStrategy;

    /**
     * Codes of chains still in progress; abort ignores any code that is not in this set.
     */
    private volatile Set<MissionCode> mCodeCenter;

    /**
     * Guards mPending, which cleanup and assign touch outside the object monitor.
     */
    private ReentrantLock mLock;

    private List<Mission> mPending;

    private Map<MissionType, Integer> mRunning;

    private ThreadPoolExecutor mDispatcher;

    public MissionCenter(Soldier soldier, AccessStrategy strategy) {
        mSoldier = soldier;
        mStrategy = strategy;
        mCodeCenter = Collections.synchronizedSet(new HashSet<MissionCode>());
        mPending = new LinkedList<>();
        mRunning = new HashMap<>();
        for (MissionType type : MissionType.values()) {
            // Every type starts at zero, so printStatus and the strategy find an entry for each
            // type.
            mRunning.put(type, 0);
        }
        // A single thread serializes dispatch; because the queue is unbounded, the discard policy
        // only drops work once the executor stops accepting tasks.
        mDispatcher = new ThreadPoolExecutor(1, 1,
                2L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                sDispatchThreadFactory,
                new ThreadPoolExecutor.DiscardPolicy());
        mLock = new ReentrantLock();
    }

    private void assign(Mission mission) {
        if (mission == null) {
            return;
        }
        mLock.lock();
        try {
            // The chosen mission may come from the pending queue, and removing it first keeps
            // getNext from offering it again.
            mPending.remove(mission);
        } finally {
            mLock.unlock();
        }
        mSoldier.assign(mission);
    }

    private synchronized void cancelInternal(final Mission mission,
            final boolean manual) {
        Log.d("a mission is aborted ", manual ? "initiative" : "passively");
        // step1. remove mission code
        mCodeCenter.remove(mission.getMissionCode());
        mission.getMissionCode().setRepeating(false);
        // step2. remove mission chain from pending list
        if (mission.getState() == Mission.PENDING) {
            mLock.lock();
            try {
                mPending.remove(mission);
            } finally {
                mLock.unlock();
            }
        }
        // step3. set task state to canceled; a QUEUING mission was admitted and counted, and a
        //        canceled one never runs to release its slot
        boolean counted = !manual || mission.getState() == Mission.QUEUING;
        Mission item = mission;
        while (item != null) {
            // Only steps that have not started are canceled; a RUNNING step is left to report
            // through finish or complete.
            if (item.getState() == Mission.PENDING || item.getState() == Mission.QUEUING) {
                item.onCancel();
            }
            item = item.getNextMission();
        }
        // step4. if this mission was counted as running, try to assign the next mission
        if (counted) {
            // Releases the canceled mission's slot and promotes one pending mission in its place.
            Utils.decrement(mRunning, mission.getType());
            assign(getNext());
        }
        printStatus();
    }

    private synchronized void completeInternal(final Mission mission) {
        Log.d("a mission is completed type: ", mission.getType().toString());
        Utils.decrement(mRunning, mission.getType());
        // prefer the next mission of the chain, UI missions go straight to the soldier
        Mission next;
        // Never null here, because Mission.run calls complete only when a next step exists.
        Mission nextMission = mission.getNextMission();
        // If the next step has left PENDING, for example through a cancel, only the queue is
        // consulted.
        if (nextMission.getState() == Mission.PENDING) {
            if (nextMission.getType() == MissionType.UI) {
                // UI steps are handed over without taking a slot, so the freed slot still goes to
                // a queued mission.
                mSoldier.assign(nextMission);
                next = getNext();
            } else {
                // A non-UI successor is checked ahead of the queue; if it is refused, it goes to
                // the front of the queue.
                next = getNext(mission);
            }
        } else {
            next = getNext();
        }
        assign(next);
        printStatus();
    }

    private Mission getNext() {
        return getNext(null);
    }

    private synchronized void postInternal(MissionCode missionCode,
            long delay, long interval) {
        // step1. keep mission code in set
        mCodeCenter.add(missionCode);
        Mission mission = missionCode.getCurrent();
        // step2. execute mission immediately(ignore access strategy) or
        //        depend on access check and deliver to soldier
        if (missionCode.getAttribute() == MissionAttribute.DELAY) {
            // A delayed mission bypasses the limit but is still counted, so finish() can
            // decrement it.
            Utils.increment(mRunning, mission.getType());
            mSoldier.assign(mission, delay, interval);
            Log.d("accept a delay mission, deliver to soldier");
        } else {
            // Example with FairStrategy on 4 processors: a fourth CPU mission is admitted, and a
            // fifth is refused and joins the tail of mPending unless it came from executeNow.
            if (mStrategy.access(mission, mRunning)) {
                mSoldier.assign(mission, delay, interval);
                Log.d("accept a ",
                        String.valueOf(missionCode.getAttribute()),
                        " mission, deliver to soldier right now");
            } else {
                if (missionCode.getAttribute() == MissionAttribute.EXECUTE_NOW) {
                    // EXECUTE_NOW ignores the cap but is still counted, so finish can release it.
                    Utils.increment(mRunning, mission.getType());
                    mSoldier.assign(mission, delay, interval);
                    Log.d("accept a EXECUTE_NOW mission, deliver to soldier right now");
                } else {
                    mLock.lock();
                    try {
                        // step3. can not run immediately, wait in line
                        Log.d("mission center accept a mission, wait in line");
                        mPending.add(mission);
                    } finally {
                        mLock.unlock();
                    }
                }
            }
        }
        printStatus();
    }

    private void printStatus() {
        if (Log.isDebug()) {
            Log.d("current running mission, CPU: ", mRunning.get(MissionType.CPU),
                    " IO: ", mRunning.get(MissionType.IO),
                    " BACKGROUND: ", mRunning.get(MissionType.BACKGROUND),
                    " , current pending mission size: ", mPending.size());
        }
    }

    public void abort(MissionCode missionCode) {
        // Only a registered code is aborted; its current mission is the step the chain has
        // reached, and that step is canceled together with the steps after it.
        if (mCodeCenter.contains(missionCode)) {
            cancel(missionCode.getCurrent(), true);
        }
    }

    public void cancel(final Mission mission, final boolean manual) {
        // From the main thread the work moves to the dispatcher; on other threads it runs inline
        // and is serialized by the synchronized method.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    cancelInternal(mission, manual);
                }
            });
        } else {
            cancelInternal(mission, manual);
        }
    }

    public void cleanup() {
        // Empties the running counts and the pending queue, but leaves the registered codes in
        // mCodeCenter.
        mLock.lock();
        try {
            mRunning.clear();
            mPending.clear();
        } finally {
            mLock.unlock();
        }
    }

    public void complete(final Mission mission) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    completeInternal(mission);
                }
            });
        } else {
            completeInternal(mission);
        }
    }

    public synchronized void finish(Mission mission) {
        Log.d("a mission code is finished");
        // a repeating mission keeps its code, so abort() can still stop it
        if (!mission.getMissionCode().isRepeating()) {
            mCodeCenter.remove(mission.getMissionCode());
        }
        // UI steps take no slot when completeInternal hands them over, so only other types release
        // one here.
        if (mission.getType() != MissionType.UI) {
            Utils.decrement(mRunning, mission.getType());
            assign(getNext());
        }
        printStatus();
    }

    public void post(MissionCode missionCode) {
        post(missionCode, 0, 0);
    }

    private Mission getNext(Mission prev) {
        // first try the next mission of the chain
        Mission next = null;
        if (prev != null) {
            next = prev.getNextMission();
        }
        // if the next mission exist
        if (next != null && next.getState() == Mission.PENDING) {
            if (mStrategy.access(next, mRunning)) {
                return next;
            } else {
                mLock.lock();
                try {
                    // put it in the front of the queue to run when allowed
                    mPending.add(0, next);
                } finally {
                    mLock.unlock();
                }
            }
        }
        // second to find the mission in the queue
        mLock.lock();
        try {
            if (!mPending.isEmpty()) {
                Iterator<Mission> iterator = mPending.iterator();
                while (iterator.hasNext()) {
                    Mission pending = iterator.next();
                    // Entries that have left PENDING, such as canceled chain steps still in the
                    // queue, are dropped here.
                    if (pending.getState() != Mission.PENDING) {
                        iterator.remove(); // clean up invalid task
                        continue;
                    }
                    // check the access strategy
                    if (mStrategy.access(pending, mRunning)) {
                        return pending;
                    }
                }
            }
        } finally {
            mLock.unlock();
        }
        return null;
    }

    public void post(final MissionCode missionCode,
            final long delay, final long interval) {
        // Every post goes through the dispatcher, even from other threads, so posts are handled
        // one at a time in submission order.
        mDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                postInternal(missionCode, delay, interval);
            }
        });
    }
}
