/*
 * Called by SyncFragment's back-up row with that page's backup type.
 */
package com.elvator.support.auth.syncv1;

public interface IOnBackupHandler {
    void run(SyncType type);
}
