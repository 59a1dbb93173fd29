package com.baidu.android.captain;

/**
 * 可取消的Runnable。
 * 用户如需对某任务提供取消操作需要实现本类，如果某个任务本身不需要取消，直接实现Runnable即可。
 */
public interface CancelRunnable extends Runnable, Cancelable {
}
