package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * What to do once signed in: runAfter runs in the background with the server's answer and returns
 * a result code; postTask then runs on the screen's thread with that code (or the failure code).
 */
public interface IDAuthTask {
    int runAfter(Context context, AsyncTaskDialog asyncTaskDialog, String response);

    void postTask(Context context, int code, String response);
}
