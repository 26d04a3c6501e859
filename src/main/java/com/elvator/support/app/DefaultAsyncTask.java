package com.elvator.support.app;

/**
 * An IAsyncTask that leaves the telling to the dialog and does nothing on cancel.
 */
public abstract class DefaultAsyncTask implements IAsyncTask {
    @Override
    public boolean onSuccess() {
        return false;
    }

    @Override
    public boolean onFail(int failCode) {
        return false;
    }

    @Override
    public void onCanceled() {
    }
}
