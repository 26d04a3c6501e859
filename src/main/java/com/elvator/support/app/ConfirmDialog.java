/*
 * Full-screen yes/no dialog driven by gestures, keys and two buttons, with spoken prompts. The
 * left button calls onFlingLeft to cancel, and the right button calls onFlingRight to confirm,
 * with the listener passed to setOnResultListener by the static open helpers. In focus mode, the
 * left and right direction keys move a highlight between the two buttons and speak the chosen
 * label, and a right fling then acts on the highlighted button. Button labels come from the spoken
 * ok and cancel texts with gesture and key phrases removed.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.TouchLockManager;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {

	private final String mContent;

	public ConfirmDialog(Context context, String content) {
		super(context);

		mContent = content;
	}

	private boolean focusMode = false;
	/**
	 * Starts false, so in focus mode the cancel button is highlighted first.
	 */
	private boolean focusConfirmed = false;

	private void onFocusConfirmedChanged() {
		// Highlights exactly one button and clears the other, doing nothing until onCreate has
		// found both buttons.
		if (btnLeft == null || btnRight == null)
			return;

		if (focusConfirmed) {
			btnRight.setBackgroundResource(R.drawable.item_focused_background);
			btnLeft.setBackground(null);
		} else {
			btnLeft.setBackgroundResource(R.drawable.item_focused_background);
			btnRight.setBackground(null);
		}
	}

	public static void open(Activity activity, String content, onResultListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(activity, content);
		dialog.setOnResultListener(listener);
		dialog.show();
	}

	public static void open(Activity activity, String content, final String okText, onResultListener listener) {
		// This subclass uses okText as the right button label and builds the spoken prompt from
		// the content, the right-fling phrase, okText and the cancel text; the entering text is
		// that same prompt.
		ConfirmDialog dialog = new ConfirmDialog(activity, content) {
			@Override
			public String optEnteringText() {
				return optPromptText();
			}

			@Override
			public String optPromptText() {
				return content + getContext().getString(R.string.right_fling) + okText + ","+ optCancelText();
			}

			@Override
			protected String onOkText() {
				return okText;
			}

			@Override
			public String optOkText() {
				return okText;
			}
		};
		dialog.setOnResultListener(listener);
		dialog.show();
	}

	public static void open(CommonListFragment fragment, String content, onResultListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity(), content);
		// The fragment's prompt text is passed as the cancel text.
		dialog.setCancelText(fragment.getPromptText());
		dialog.setOnResultListener(listener);
		dialog.show();
	}

	/**
	 * 这种模式下可以通过左右方向键切换确认项
	 */
	public static void openFocusMode(Activity activity, String content, onResultListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(activity, content);
		dialog.focusMode = true;
		dialog.setOnResultListener(listener);
		dialog.show();
	}

	private void toggleConfirmed(boolean confirmed) {
		// Returns early when the choice is unchanged, so repeated presses in one direction do not
		// repeat the speech.
		if (focusConfirmed == confirmed) return;

		focusConfirmed = confirmed;

		if (btnLeft != null && btnRight != null) {
			CharSequence selectedText = focusConfirmed ? btnRight.getText() : btnLeft.getText();

			Fusion.syncTTS(selectedText.toString());
		}
		onFocusConfirmedChanged();
	}

	public String focusModeConfirmedText() {
		return getContext().getString(R.string.toggle_del_confirmed_prompt);
	}

	private TextView btnLeft, btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);

		textSize = 18;
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);

		btnLeft = findViewById(R.id.btn_left);
		if (btnLeft != null) {
			String cancelText = optCancelText();
			// Strips the fling and key phrases and the literal " to " so only the remaining words
			// show on the button.
			cancelText = cancelText.replace(getContext().getString(R.string.left_fling),"");
			cancelText = cancelText.replace(getContext().getString(R.string.backkey),"");
			cancelText = cancelText.replace(" to ","");

			btnLeft.setText(cancelText);
			btnLeft.setOnClickListener(v -> onFlingLeft());
		}
		btnRight = findViewById(R.id.btn_right);
		if (btnRight != null) {

			String okText = optOkText();
			okText = okText.replace(getContext().getString(R.string.right_fling),"");
			okText = okText.replace(getContext().getString(R.string.centerkey),"");
			okText = okText.replace(" to ","");

			btnRight.setText(okText);
			btnRight.setOnClickListener(v -> onFlingRight());
		}

		// Applies the initial cancel highlight; outside focus mode neither button is highlighted.
		if (focusMode)
			onFocusConfirmedChanged();
	}

	@Override
	public void onFlingRight() {
		// With cancel highlighted, the confirm gesture cancels instead; the left label is read
		// before super.onFlingLeft and spoken after it.
		if (focusMode && !focusConfirmed) {
			String selectedText = btnLeft == null ? null : btnLeft.getText().toString();
			super.onFlingLeft();
			if (selectedText != null) Fusion.syncTTS(selectedText);
		} else {
			super.onFlingRight();
		}
	}

	@Override
	public void onKeyDpadLeft() {
		if (focusMode) {
			toggleConfirmed(false);
		}
	}

	@Override
	public void onKeyDpadRight() {
		if (focusMode) {
			toggleConfirmed(true);
		}
	}

	@Override
	protected String onOkText() {
		return getContext().getString(R.string.ok);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Speaks the full entering text and returns false, leaving the tap unconsumed.
		Fusion.syncTTS(optEnteringText());
		return false;
	}

	@Override
	public String optCancelText() {
		return TouchLockManager.isSimpleMode() ? getContext().getString(R.string.cancel) : getContext().getString(R.string.backkey_to_cance);
	}

	@Override
	public String optEnteringText() {
		// Outside focus mode, the prompt is followed by the ok and cancel instructions; in focus
		// mode, the prompt already carries the toggle hint.
		return focusMode ? optPromptText() : optPromptText() + "," + optOkText() +","+ optCancelText();
	}

	@Override
	public String optOkText() {
		// Simple mode uses the short ok word; otherwise it uses the center-key instruction, which
		// onCreate trims for the button label.
		return TouchLockManager.isSimpleMode() ? getContext().getString(R.string.ok) : getContext().getString(R.string.centerkey_to_conf);
	}

	@Override
	public String optPromptText() {
		return focusMode ? mContent + focusModeConfirmedText() : mContent;
	}
}
