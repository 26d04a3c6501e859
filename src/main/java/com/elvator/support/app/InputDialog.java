/*
 * Builds an AlertDialog around an EditText shaped by the Validator, shows it and speaks the prompt
 * with the validator's limits; the check on OK is attached in the show listener, so the returned
 * dialog is already on screen.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import com.elvator.common.SpeakManager;
import com.elvator.support.R;

/**
 * Asks for a line of text. OK hands the text on only when the validator accepts it; otherwise the
 * reason is spoken and the dialog stays open.
 */
public class InputDialog {

    public interface IInputHandler {
        void onInput(String input);
    }

    public static AlertDialog openInput(Activity activity, String prompt, String hint, String text, int inputType,
                                        Validator validator, IInputHandler handler) {
        EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setHint(hint);
        edit.setSingleLine(!validator.isMultiLine());
        if (validator.getMaxLength() > 0) {
            // A maximum of 0 or -1 adds no filter, so the length is unbounded.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(validator.getMaxLength())});
        }
        if (text != null) {
            edit.setText(text);
            // Puts the cursor after the given text, e.g. "abc" gives selection 3, so typing
            // appends.
            edit.setSelection(edit.getText().length());
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(prompt)
                .setView(edit)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // getButton has a button only once the dialog is shown; this listener replaces the
        // button's default click, which would dismiss the dialog even for invalid input.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String input = edit.getText().toString();
            String error = validator.isValid(input);
            if (error != null) {
                SpeakManager.getInstance().speak(error);
                return;
            }
            // Cancel keeps its default dismiss and never calls the handler.
            dialog.dismiss();
            handler.onInput(input);
        }));
        dialog.show();
        SpeakManager.getInstance().speak(prompt + "," + validator.getLimitString());
        return dialog;
    }
}
