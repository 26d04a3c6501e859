package com.elvator.support.auth.syncv1;

/**
 * One backup kept by the server.
 */
public class SyncFile {
    public int id;
    public long size;
    /** When it was uploaded, in milliseconds. */
    public long time;

    public int getId() {
        return id;
    }
}
