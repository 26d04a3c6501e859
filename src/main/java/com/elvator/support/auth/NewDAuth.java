/*
 * Keeps one shared sign-in object whose token lives in Config under "auth_token", so it survives
 * restarts and is what isLogin reads. loginCloud runs the sign-in request in the background behind
 * a dialog, posting this device's Android ID and the app's package name, then stores the returned
 * token. It then runs the caller's IDAuthTask: runAfter in the background with the server's
 * answer, and postTask afterwards with the outcome.
 */
package com.elvator.support.auth;

import android.app.Activity;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Config;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.net.IRC;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;

/**
 * Sign-in to the maker's cloud. The token the server gives is kept across restarts.
 */
public class NewDAuth {
    private static final NewDAuth instance = new NewDAuth();

    public static NewDAuth getInstance() {
        return instance;
    }

    /**
     * True when a token is stored; no call is made to the server, so a token the server no longer
     * accepts still counts.
     */
    public static boolean isLogin() {
        return !Fusion.isEmpty(instance.getAuthToken());
    }

    public String getAuthToken() {
        return Config.getInstance().getString("auth_token", null);
    }

    /**
     * Signs this phone in for the app and keeps the token, then hands the answer to the task.
     */
    public void loginCloud(Activity activity, String packageName, IDAuthTask task) {
        // A one-element array, because the anonymous task can only capture effectively final
        // locals; it carries the body from the background step to the callbacks and stays null
        // when the request fails before a body is read.
        final String[] response = new String[1];
        AsyncTaskDialog.open(activity, activity.getString(R.string.sign_in), activity.getString(R.string.sign_in),
                new DefaultAsyncTask() {
                    @Override
                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        if (Fusion.getNetworkType(activity) < 0) {
                            return IRC.RC_NO_NETWORK;
                        }
                        String account = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            HttpRequest request = HttpRequest.post(Config.getServerUrl() + "/auth/login")
                                    .form("account", account == null ? "" : account).form("app", packageName);
                            if (!request.ok()) {
                                return request.code();
                            }
                            response[0] = request.body();
                            String token = JSON.parseObject(response[0]).getString("token");
                            if (Fusion.isEmpty(token)) {
                                return HttpURLConnection.HTTP_UNAUTHORIZED;
                            }
                            // The token is saved before runAfter runs, so it stays stored even if
                            // runAfter's own work then fails.
                            Config.getInstance().putString("auth_token", token);
                            return task.runAfter(activity, dialog, response[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return IRC.RC_EXCEPTION;
                        }
                    }

                    @Override
                    public boolean onSuccess() {
                        // postTask receives IRC.RC_OK here, not the code that runAfter returned.
                        task.postTask(activity, IRC.RC_OK, response[0]);
                        return true;
                    }

                    @Override
                    public boolean onFail(int failCode) {
                        // response[0] is still null here when the failure came before the body was
                        // read.
                        task.postTask(activity, failCode, response[0]);
                        return true;
                    }
                });
    }
}
