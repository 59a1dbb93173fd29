package com.baidu.android.captain;

/**
 * <p>
 * 带取消功能的Runnable，只是接口
 */
public interface Executable<Input, Output>
        extends ParamRunnable<Input, Output>, Cancelable {
}
