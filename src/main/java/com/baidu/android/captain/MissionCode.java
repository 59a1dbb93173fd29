package com.baidu.android.captain;

/**
 * Mission in Mission Code
 */
public class MissionCode {

    private int mAttribute;

    /**
     * Volatile because the running link advances it while abort() reads it from other threads.
     */
    private volatile Mission mCurrentMission;

    /**
     * True for a mission scheduled with an interval until it is aborted; its code stays live
     * between runs.
     */
    private volatile boolean mRepeating;

    MissionCode() {
    }

    int getAttribute() {
        return mAttribute;
    }

    Mission getCurrent() {
        return mCurrentMission;
    }

    boolean isRepeating() {
        return mRepeating;
    }

    void setAttribute(int attr) {
        mAttribute = attr;
    }

    void setCurrent(Mission mission) {
        mCurrentMission = mission;
    }

    void setRepeating(boolean repeating) {
        mRepeating = repeating;
    }
}
