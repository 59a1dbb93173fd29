/*
 * One step of a mission chain: it wraps an Executable together with its type, input, output, state
 * and link to the next step. run executes the step and then reports to the MissionCenter, calling
 * complete to hand its output to the next step, or finish at the end of the chain.
 */
package com.baidu.android.captain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class Mission<Input, Output> implements Runnable, Cancelable {

    static final int PENDING = 0;

    static final int QUEUING = 1;

    static final int RUNNING = 2;

    static final int CANCELING = 3;

    static final int CANCELED = 4;

    static final int COMPLETED = 5;

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    private Executable<Input, Output> mExecutable;

    private MissionCenter mMissionCenter;

    private Mission mNextMission;

    private MissionCode mMissionCode;

    private MissionType mType;

    private Input mInput;

    private Output mOutput;

    /**
     * Volatile because run, onCancel and the center's cancel path read and write it from different
     * threads.
     */
    private volatile int mState;

    Mission(MissionCenter takeOffCenter,
            Executable<Input, Output> executable, MissionType type) {
        mMissionCenter = takeOffCenter;
        mExecutable = executable;
        mType = type;
    }

    @SuppressWarnings("unchecked")
    private void setInput(Input input) {
        mInput = input;
    }

    public MissionCode getMissionCode() {
        return mMissionCode;
    }

    public Mission getNextMission() {
        return mNextMission;
    }

    @State
    public int getState() {
        return mState;
    }

    public MissionType getType() {
        return mType;
    }

    @Override
    public boolean isCanceled() {
        return mExecutable.isCanceled();
    }

    @Override
    public void onCancel() {
        // CANCELING covers the span of the user's onCancel callback; the mission becomes CANCELED
        // only after that callback returns.
        mState = CANCELING;
        mExecutable.onCancel();
        mState = CANCELED;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // Only a QUEUING mission may start, so a step that is canceled, running or completed is
        // not run again.
        if (mState != QUEUING) {
            return;
        }
        if (mExecutable.isCanceled()) {
            if (mState == QUEUING) {
                // run(), onCancel(), multi-thread access mState at the same time
                Log.d("mission is canceled");
                // Passive cancel: the center releases this mission's slot and cancels it along
                // with the rest of its chain.
                mMissionCenter.cancel(this, false);
                return;
            }
        }
        mState = RUNNING;
        mOutput = mExecutable.run(mInput);
        mState = COMPLETED;
        if (mNextMission != null) {
            // The output becomes the next step's input, and the code's current mission moves
            // forward so abort targets the step still to run.
            mNextMission.setInput(mOutput);
            mMissionCode.setCurrent(mNextMission);
            mMissionCenter.complete(this);
        } else {
            mMissionCenter.finish(this);
        }
    }

    public void setMissionCode(MissionCode missionCode) {
        mMissionCode = missionCode;
    }

    public void setNextMission(Mission next) {
        mNextMission = next;
    }

    public void setState(@State int state) {
        mState = state;
    }
}
