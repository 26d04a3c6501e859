package com.elvator.support.app;

import android.app.Activity;

import com.elvator.support.Log;
import com.elvator.support.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AsyncTaskDialog for a request to the server. headers go to the server with the request.
 */
public abstract class AsyncPostDialog extends AsyncTaskDialog {
    public final Map<String, String> headers = new HashMap<>();

    public AsyncPostDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    protected void printHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Log.d("[header]" + entry.getKey() + "=" + entry.getValue());
        }
    }

    protected void printResponseHeader(HttpRequest request) {
        for (Map.Entry<String, List<String>> entry : request.headers().entrySet()) {
            Log.d("[response header]" + entry.getKey() + "=" + entry.getValue());
        }
    }

    /**
     * Sends the request; 200 when the server answered OK, else its status.
     */
    protected abstract int doRequest(HttpRequest request);

    /**
     * What a failure code means to the user.
     */
    protected String getPostError(int code) {
        switch (code) {
            case RC_EXCEPTION:
                return getContext().getString(R.string.network_error);
            case RC_NO_BODY:
                return getContext().getString(R.string.no_response);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return getContext().getString(R.string.you_need_to_sign_in);
            default:
                return getContext().getString(R.string.server_error, code);
        }
    }
}
