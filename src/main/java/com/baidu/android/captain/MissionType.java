/*
 * Kinds of mission; Soldier posts UI ones to the main-looper handler.
 */
package com.baidu.android.captain;

/**
 * 任务类型：UI在主线程执行，其余按类型限制并行数量
 */
public enum MissionType {
    UI, CPU, IO, BACKGROUND
}
