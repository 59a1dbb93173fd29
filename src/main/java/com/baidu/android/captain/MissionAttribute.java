package com.baidu.android.captain;

/**
 * 任务属性
 */
class MissionAttribute {

    /**
     * 普通，立即提交到任务调度中心，由调度中心调度执行
     */
    static final int NORMAL = 0;

    /**
     * 立即执行，跳过调度中心
     */
    static final int EXECUTE_NOW = 1;

    /**
     * 延迟，等一段时间后提交到任务调度中心
     */
    static final int DELAY = 2;
}
