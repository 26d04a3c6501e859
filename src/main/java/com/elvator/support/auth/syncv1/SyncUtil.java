package com.elvator.support.auth.syncv1;

import android.content.Context;

import java.io.File;

public class SyncUtil {
    /**
     * The app's folder of that name, where restored backups are unpacked; made when missing.
     */
    public static File syncDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
