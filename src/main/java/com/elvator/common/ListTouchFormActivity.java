package com.elvator.common;

import android.content.Context;

/**
 * A touch form that shows a list, in one of two colour themes.
 */
public class ListTouchFormActivity extends TouchFormActivity {
    public static final int LISTTOUCHFORMTHEME_1 = 1;
    public static final int LISTTOUCHFORMTHEME_2 = 2;
    /** The theme this app's lists use. */
    public static int LISTTOUCHFORMTHEME = LISTTOUCHFORMTHEME_1;

    public static int getListTheme(Context context) {
        return LISTTOUCHFORMTHEME;
    }
}
