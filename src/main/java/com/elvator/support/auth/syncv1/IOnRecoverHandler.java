/*
 * Called by SyncFragment with the backup the user confirmed restoring.
 */
package com.elvator.support.auth.syncv1;

public interface IOnRecoverHandler {
    void run(SyncFile item);
}
