package com.elvator.support.app;

/**
 * Work run behind an AsyncTaskDialog. doInBackground returns 200 for success or a failure code.
 * onSuccess and onFail return true when they have told the user themselves, false to let the
 * dialog say it.
 */
public interface IAsyncTask {
    Integer doInBackground(AsyncTaskDialog dialog);

    boolean onSuccess();

    boolean onFail(int failCode);

    void onCanceled();
}
