/*
 * Collects permission names; request then checks each one, asks the system only for those not
 * granted, and calls the callback at once with that list. The event is built before the user
 * answers, so it lists every permission that was missing when asked, not the ones the user then
 * refused.
 */
package lib.permission.request.builder;

import android.app.Activity;
import android.content.pm.PackageManager;

import lib.permission.request.PermissionCallback;
import lib.permission.request.PermissionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for the permissions not yet granted, and tells the callback which ones are
 * still refused at that moment.
 */
public class RequestBuilder {
    private final Activity activity;
    /**
     * Starts empty, so a request made without permissions asks the system for nothing and reports
     * an empty list.
     */
    private String[] permissions = new String[0];

    public RequestBuilder(Activity activity) {
        this.activity = activity;
    }

    public RequestBuilder permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(int requestCode, PermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // Nothing is asked of the system when every permission is already granted.
        if (!denied.isEmpty()) {
            activity.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
        callback.onEventReceived(new PermissionEvent(requestCode, denied));
    }
}
