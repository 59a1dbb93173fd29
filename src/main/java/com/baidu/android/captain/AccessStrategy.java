package com.baidu.android.captain;

import java.util.Map;

/**
 * 策略，用来决定任务是否可以加载执行
 */
public interface AccessStrategy {

    /**
     * <p>
     * 判断任务是否可被执行，如果不可执行，则进入pending状态进任务队列，等待其他任务执行结束
     *
     * @param mission 任务对象
     * @param runningMissions 当前运行的任务
     * @return 是否可以执行
     */
    boolean access(Mission mission, Map<MissionType, Integer> runningMissions);

    /**
     * Sizing hint carried with the strategy; FairStrategy returns the larger of its IO and CPU
     * limits.
     */
    int coreThreadSize();
}
