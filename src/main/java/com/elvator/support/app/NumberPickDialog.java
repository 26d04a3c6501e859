package com.elvator.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextSwitcher;

import com.elvator.common.EffectPlayer;
import com.elvator.common.SpeakManager;
import com.elvator.support.R;

/**
 * Picks a whole number between min and max by dragging up (more) and down (less) or with the up
 * and down keys. OK hands the number to the listener.
 */
public class NumberPickDialog extends FullScreenDialog {

    public interface onNumberPickListener {
        void onResult(int value);
    }

    private final String prompt;
    private final int min;
    private final int max;
    private int value;
    private TextSwitcher valueText;

    public NumberPickDialog(Activity activity, String prompt, int min, int max, int value,
                            onNumberPickListener listener) {
        super(activity);
        this.prompt = prompt;
        this.min = min;
        this.max = max;
        this.value = Math.max(min, Math.min(max, value));
        setOnResultListener(ok -> {
            if (ok) {
                listener.onResult(this.value);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        valueText = findViewById(R.id.title);
        valueText.setFactory(this);
        valueText.setText(String.valueOf(value));
        compatIceCream(R.id.RelativeLayout);
    }

    /**
     * Says the value; a dialog may play a sample of it instead.
     */
    protected void promptValue(String value) {
        SpeakManager.getInstance().speak(value);
    }

    private void step(int delta) {
        int next = Math.max(min, Math.min(max, value + delta));
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        value = next;
        if (valueText != null) {
            valueText.setText(String.valueOf(value));
        }
        promptValue(String.valueOf(value));
    }

    @Override
    public void onScrollUp(int x) {
        step(1);
    }

    @Override
    public void onScrollDown(int x) {
        step(-1);
    }

    @Override
    public String optPromptText() {
        return prompt;
    }
}
