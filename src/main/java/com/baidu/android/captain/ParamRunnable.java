/*
 * One step of a mission chain; ParamRunnableWrapper adapts it to Executable.
 */
package com.baidu.android.captain;

/**
 * 带输入输出的任务，输入为任务链上一个任务的输出
 */
public interface ParamRunnable<Input, Output> {

    Output run(Input input);
}
