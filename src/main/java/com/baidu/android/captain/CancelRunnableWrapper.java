/*
 * Adapts a CancelRunnable to the Executable interface so it can sit in a mission chain: cancel
 * checks and callbacks are forwarded, and run ignores its input and returns null.
 */
package com.baidu.android.captain;

/**
 * Wrapper class of CancelRunnable
 */
@SuppressWarnings("unchecked")
class CancelRunnableWrapper<Input, Output> implements Executable<Input, Output> {

    private CancelRunnable mCancelRunnable;

    CancelRunnableWrapper(CancelRunnable runnable) {
        mCancelRunnable = runnable;
    }

    @Override
    public boolean isCanceled() {
        return mCancelRunnable.isCanceled();
    }

    @Override
    public void onCancel() {
        mCancelRunnable.onCancel();
    }

    @Override
    public Output run(Input input) {
        mCancelRunnable.run();
        return null;
    }
}
