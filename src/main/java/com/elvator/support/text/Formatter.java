package com.elvator.support.text;

import android.content.Context;
import android.text.format.DateUtils;

public class Formatter {
    /** A byte count in the user's words, such as "2.1 MB". */
    public static String formatSize(Context context, long size) {
        return android.text.format.Formatter.formatFileSize(context, size);
    }

    /** A date with its weekday and year, in the user's language. */
    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }
}
