package com.elvator.support.auth.syncv1;

/**
 * What a backup holds: ICON is the desktop's icon layout.
 */
public enum SyncType {
    ICON
}
