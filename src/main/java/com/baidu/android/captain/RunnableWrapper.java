package com.baidu.android.captain;

/**
 * Wrapper class of Runnable: never canceled, yields null to the next link.
 */
class RunnableWrapper<Input, Output> implements Executable<Input, Output> {

    private Runnable mRunnable;

    RunnableWrapper(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public Output run(Input input) {
        mRunnable.run();
        return null;
    }
}
