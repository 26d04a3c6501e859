/*
 * Shows a full-screen dialog that steps an integer between min and max with scroll gestures,
 * showing the number in a TextSwitcher and speaking it after each step. onCreate must run before
 * any gesture, because promptValue writes to the switcher that onCreate binds. Callers seed the
 * start with setValue and read the result with getValue.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.DeviceConfig;
import com.elvator.common.EffectPlayer;
import com.elvator.common.SpeakManager;
import com.elvator.support.R;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.text.FontAwesomeText;

public class InVoiceSettingDialog extends FullScreenDialog {
    private final String content;
    private final String prefix;
    private final int max;
    private final int min;

    private TextSwitcher mText;

    /**
     * Starts at 0 and is changed only by setValue and the scroll handlers; setValue does not clamp
     * to min and max.
     */
    private int value = 0;

    public InVoiceSettingDialog(Context context, String prefix, String content, int min, int max) {
        super(context);
        this.content = content;
        this.prefix = prefix;
        this.max = max;
        this.min = min;
    }

    private void promptValue() {
        mText.setText(String.valueOf(value));
        // QUEUE_FLUSH drops speech still queued, so fast scrolling voices only the latest number;
        // the text is wrapped in brackets, e.g. prefix "s" with value 5 gives "[s5]".
        SpeakManager.getInstance().speak(SpeakManager.QUEUE_FLUSH, "[" + prefix + value + "]");
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_confirm);

        mText = findViewById(R.id.title);
        mText.setFactory(this);
        mText.setText(String.valueOf(value));

        FontAwesomeText icon = findViewById(R.id.icon);
        icon.setIcon("fa-music");

        compatIceCream(R.id.RelativeLayout);
    }

    @Override
    public void onScrollDown(int x) {
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        // At max the step is refused, but the sound, vibration and announcement still happen, so
        // the user hears the limit being repeated.
        if(value < max) value++;
        DeviceConfig.vibrate(getContext());
        promptValue();
    }

    @Override
    public void onScrollUp(int x) {
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        // At min the value stays put and is announced again, mirroring the upper bound in
        // onScrollDown.
        if(value > min) value--;
        DeviceConfig.vibrate(getContext());
        promptValue();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap re-announces the current value without changing it; returning false leaves the
        // event unconsumed.
        promptValue();
        return false;
    }

    @Override
    public String optCancelText() {
        return getContext().getString(R.string.slide_left_to_cance);
    }

    @Override
    public String optOkText() {
        return getContext().getString(R.string.slide_right_to_conf);
    }

    @Override
    public String optPromptText() {
        // Fills the prompt string's two placeholders with the content label and the current value.
        return getContext().getString(R.string.currently, content, value);
    }

    public void setValue(int value) {
        this.value = value;
    }

}
