package com.elvator.support.app;

/**
 * Rules for the text of an InputDialog.
 */
public interface Validator {
    /** The most characters accepted, or -1 for no limit. */
    int getMaxLength();

    boolean isMultiLine();

    /** What the limits are, said with the prompt. */
    String getLimitString();

    /** Null when the text is accepted, else why it is not. */
    String isValid(String str);
}
