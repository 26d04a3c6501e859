package com.elvator.support.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view that shows an icon named like Font Awesome's, drawn with a Unicode symbol.
 */
public class FontAwesomeText extends TextView {
    private static final Map<String, String> ICONS = new HashMap<>();

    static {
        ICONS.put("fa-music", "\u266B");
        ICONS.put("fa-question", "?");
    }

    public FontAwesomeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An unknown name shows nothing.
     */
    public void setIcon(String name) {
        String icon = ICONS.get(name);
        setText(icon == null ? "" : icon);
    }
}
