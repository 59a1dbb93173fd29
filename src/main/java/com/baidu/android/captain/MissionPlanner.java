/*
 * Builds a mission chain step by step and then posts it. Each call that adds a step (next or post)
 * first turns the held Executable and type into a Mission linked after the previous one, then
 * holds the new Executable. execute, executeNow and schedule build the last step and post the
 * shared MissionCode. The code is created with the first step, which becomes its current mission.
 */
package com.baidu.android.captain;

/**
 * <p>
 * <p>
 * 任务链的构造器
 * </p>
 */
public class MissionPlanner {

    ////////////////////////////////////////////////////////////////////
    //                       instance variable                        //
    ////////////////////////////////////////////////////////////////////

    private MissionCenter mMissionCenter;

    /**
     * Task for the step not yet built; it becomes a Mission on the next call to next, post,
     * execute, executeNow or schedule.
     */
    private Executable mExecutable;

    private MissionCode mMissionCode;

    /**
     * The last step built, kept so the following step can be linked after it.
     */
    private Mission mPreMission;

    private MissionType mType;

    MissionPlanner(MissionCenter center) {
        mMissionCenter = center;
    }

    private void buildMission() {
        Mission mission = new Mission(mMissionCenter, mExecutable, mType);
        // Only the first step creates the code; every later step shares it.
        if (mMissionCode == null) {
            mMissionCode = new MissionCode();
            mMissionCode.setCurrent(mission);
        }
        mission.setMissionCode(mMissionCode);
        if (mPreMission != null) {
            mPreMission.setNextMission(mission);
        }
        mPreMission = mission;
    }

    MissionPlanner apply(Executable executable) {
        mExecutable = executable;
        // A step added through apply is a background step unless onCPU, onIO or onBackground
        // changes it before the step is built.
        mType = MissionType.BACKGROUND; // 默认
        return this;
    }

    public MissionCode execute() {
        buildMission();
        mMissionCode.setAttribute(MissionAttribute.NORMAL);
        mMissionCenter.post(mMissionCode);
        return mMissionCode;
    }

    public MissionCode executeNow() {
        buildMission();
        mMissionCode.setAttribute(MissionAttribute.EXECUTE_NOW);
        mMissionCenter.post(mMissionCode);
        return mMissionCode;
    }

    public MissionPlanner next(Runnable runnable) {
        return next(new RunnableWrapper(runnable));
    }

    /**
     * 设置任务类型，默认是后台任务
     */

    public MissionPlanner onBackground() {
        mType = MissionType.BACKGROUND;
        return this;
    }

    public MissionPlanner onCPU() {
        mType = MissionType.CPU;
        return this;
    }

    public MissionPlanner onIO() {
        mType = MissionType.IO;
        return this;
    }

    public MissionPlanner post(Runnable runnable) {
        return post(new RunnableWrapper(runnable));
    }

    /**
     * 提交一个延迟任务
     *
     * @param delayTime 延迟时常
     * @return MissionCode
     */
    public MissionCode schedule(long delayTime) {
        return schedule(delayTime, 0);
    }

    public MissionPlanner next(CancelRunnable runnable) {
        return next(new CancelRunnableWrapper(runnable));
    }

    public MissionPlanner post(CancelRunnable runnable) {
        return post(new CancelRunnableWrapper(runnable));
    }

    /**
     * 提交一个定时任务
     *
     * @param delayTime 延迟时常
     * @param interval  间隔时常
     * @return MissionCode
     */
    public MissionCode schedule(long delayTime, long interval) {
        if (delayTime <= 0) {
            throw new RuntimeException(
                    "delay time can not be 0, you can call execute() method " +
                            "if your mission need not be belayed");
        }
        buildMission();
        mMissionCode.setAttribute(MissionAttribute.DELAY);
        // An interval above zero marks the code as repeating, so finish keeps it in the center's
        // code set between runs.
        mMissionCode.setRepeating(interval > 0);
        mMissionCenter.post(mMissionCode, delayTime, interval);
        return mMissionCode;
    }

    /**
     * 在任务链后追加任务
     *
     * @param executable 任务
     * @return MissionPlanner
     */
    public MissionPlanner next(ParamRunnable executable) {
        return next(new ParamRunnableWrapper(executable));
    }

    public MissionPlanner post(ParamRunnable executable) {
        return post(new ParamRunnableWrapper(executable));
    }

    /**
     * Builds the step described so far, then holds the given task as the next step with the
     * default background type.
     */
    public MissionPlanner next(Executable executable) {
        buildMission();
        return apply(executable);
    }

    public MissionPlanner post(Executable executable) {
        buildMission();
        mExecutable = executable;
        // The step added here is a UI step, so inside a chain completeInternal hands it straight
        // to the soldier without taking a slot.
        mType = MissionType.UI;
        return this;
    }
}
