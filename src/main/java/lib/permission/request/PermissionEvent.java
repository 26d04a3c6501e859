package lib.permission.request;

import java.util.List;

/**
 * The outcome of a permission request: the request code and the permissions still refused.
 */
public class PermissionEvent {
    public final int requestCode;
    public final List<String> denied;

    public PermissionEvent(int requestCode, List<String> denied) {
        this.requestCode = requestCode;
        this.denied = denied;
    }
}
