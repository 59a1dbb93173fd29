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

    MissionCode() {
    }

    int getAttribute() {
        return mAttribute;
    }

    Mission getCurrent() {
        return mCurrentMission;
    }

    void setAttribute(int attr) {
        mAttribute = attr;
    }

    void setCurrent(Mission mission) {
        mCurrentMission = mission;
    }
}
