/*
 * Serves as the single entry point for submitting and aborting missions. init creates one shared
 * instance that holds a Soldier and a MissionCenter, both using the same access strategy; report
 * returns that instance and throws until init has run. Each submit overload wraps its task as an
 * Executable and hands it to a new MissionPlanner, which builds the chain and posts it to the
 * MissionCenter.
 */
package com.baidu.android.captain;

import android.content.Context;

/**
 * <p>
 * <p>
 * Captain，任务提交与取消的入口，使用前需先调用init()
 * </p>
 */
public class Captain {

    ////////////////////////////////////////////////////////////////////
    //                       private variable                         //
    ////////////////////////////////////////////////////////////////////

    private static volatile Captain sCaptain;

    private MissionCenter mMissionCenter;

    private Soldier mSoldier;

    ////////////////////////////////////////////////////////////////////
    //                       initialize call                          //
    ////////////////////////////////////////////////////////////////////

    /**
     * init with default strategy
     *
     * @param context passed on to the soldier
     */
    public static void init(Context context) {
        // Passing null makes the constructor fall back to FairStrategy.
        init(context, null);
    }

    private Captain(Context context, AccessStrategy strategy) {
        if (strategy == null) {
            strategy = new FairStrategy();
        }
        mSoldier = new Soldier(context, strategy);
        mMissionCenter = new MissionCenter(mSoldier, strategy);
    }

    ////////////////////////////////////////////////////////////////////
    //                       cancel mission                           //
    ////////////////////////////////////////////////////////////////////

    /**
     * 取消某个任务或任务链
     *
     * @param missionCode 任务标识，全局唯一
     */
    public void abort(MissionCode missionCode) {
        if (missionCode != null) {
            mMissionCenter.abort(missionCode);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //                        submit mission                          //
    ////////////////////////////////////////////////////////////////////

    public static Captain report() {
        // Nothing is created lazily here because the constructor needs a Context, so callers must
        // have gone through init first.
        if (sCaptain == null) {
            throw new RuntimeException(
                    "you need call init() in application onCreate() before call other method\uff01");
        }
        return sCaptain;
    }

    public MissionPlanner submit(Runnable runnable) {
        return submit(new RunnableWrapper(runnable));
    }

    public MissionPlanner submit(CancelRunnable runnable) {
        return submit(new CancelRunnableWrapper(runnable));
    }

    public MissionPlanner submit(ParamRunnable runnable) {
        return submit(new ParamRunnableWrapper(runnable));
    }

    public MissionPlanner submit(Executable executable) {
        return new MissionPlanner(mMissionCenter).apply(executable);
    }

    /**
     * 清空调度中心的任务记录，并停止当前所有任务
     */
    public void abortAll() {
        // The center's running counts and pending queue are emptied first, then the soldier is
        // asked to stop the missions it already holds.
        mMissionCenter.cleanup();
        mSoldier.abort();
    }

    public static void init(Context context, AccessStrategy strategy) {
        // Double-checked locking on the volatile field: only the first init creates the instance,
        // and later calls are ignored even if they pass a different strategy.
        if (sCaptain == null) {
            synchronized (Captain.class) {
                if (sCaptain == null) {
                    sCaptain = new Captain(context, strategy);
                }
            }
        }
    }
}
