/*
 * Receives the PermissionEvent that RequestBuilder.request produces once it has asked.
 */
package lib.permission.request;

public interface PermissionCallback {
    void onEventReceived(PermissionEvent e);
}
