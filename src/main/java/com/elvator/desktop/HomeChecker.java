/*
 * Loads a drawable resource styled by the given context's theme.
 */
package com.elvator.desktop;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class HomeChecker {
    public static Drawable loadDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
