package com.baidu.android.captain;

/**
 * Wrapper class of ParamRunnable: never canceled, hands its output to the next link.
 */
class ParamRunnableWrapper<Input, Output> implements Executable<Input, Output> {

    private ParamRunnable<Input, Output> mRunnable;

    ParamRunnableWrapper(ParamRunnable<Input, Output> runnable) {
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
        return mRunnable.run(input);
    }
}
