/*
 * Entry point that starts a RequestBuilder for one activity's permission request.
 */
package lib.permission.request;

import android.app.Activity;

import lib.permission.request.builder.RequestBuilder;

public class PermissionRequester {
    public static RequestBuilder with(Activity activity) {
        return new RequestBuilder(activity);
    }
}
