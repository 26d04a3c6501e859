/*
 * Shows a cancelable progress dialog that speaks its message aloud while an IAsyncTask runs its
 * doInBackground on a worker thread through the inner ProgressTask. open must be called to start
 * the work: it stores the task, starts ProgressTask and shows the dialog. When the work ends, the
 * task's onSuccess or onFail runs and, if it returns false, a default success or failure text is
 * spoken and shown before the dialog is dismissed. setContent and setPercent update shared fields
 * and post uiTask to rebuild the message.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.SpeakManager;
import com.elvator.common.TouchLockManager;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

public class AsyncTaskDialog extends ProgressDialog implements IRC,
		DialogInterface.OnCancelListener {

	/**
	 * Bridges AsyncTask callbacks to the stored IAsyncTask, passing the dialog itself to the
	 * task's doInBackground so the work can reach the dialog's public methods.
	 */
	public class ProgressTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if (task != null)
				return task.doInBackground(AsyncTaskDialog.this);
			// Without a task the result is -1, and onPostExecute then only dismisses the dialog.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			// After a user cancel, onCancel has already notified the task, so no result message is
			// shown and no dismiss is issued here.
			if(userCanceled) return;

			if (task != null) {
				if (retCode == RC_OK) {
					// When onSuccess returns false, the dialog content followed by the success
					// text is spoken and shown as a message.
					if (!task.onSuccess()) {
						StringBuilder sb = new StringBuilder().append(content).append(
								getContext().getString(R.string.success));
						Fusion.syncForceTTS(sb.toString());

						TouchLockManager.showDialogMessage(mActivity, sb.toString());
					}
				} else {
					// Any code other than RC_OK goes to onFail with that code, and a false return
					// produces the failure text the same way.
					if (!task.onFail(retCode)) {
						StringBuilder sb = new StringBuilder().append(content).append(
								getContext().getString(R.string.failed));
						Fusion.syncForceTTS(sb.toString());

						TouchLockManager.showDialogMessage(mActivity, sb.toString());
					}
				}
			}

			safeDismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first value is read, and a null entry is ignored.
			Integer perc = values[0];
			if (perc != null)
				setPercent(perc);
		}
	}

	/**
	 * Re-speaks the current progress, adding the percentage only above zero: percent 0 uses
	 * in_progress with the content, while percent 40 uses in_progress_percent with the content and
	 * 40. Nothing is spoken while content is null.
	 */
	private void speakContent() {
		if (content != null) {
			SpeakManager.getInstance().speak(percent > 0 ? getContext().getString(R.string.in_progress_percent, content, percent)
					: getContext().getString(R.string.in_progress, content));
		}
	}

    final Activity mActivity;
	private ProgressTask progressTask;
	protected String content;
	private int percent = 0;
	private IAsyncTask task;
	/**
	 * Set by onCancel and never reset, so a canceled dialog instance reports no result afterwards.
	 */
	boolean userCanceled = false;

	public AsyncTaskDialog(Activity activity, String title, String message) {
		super(activity);
		mActivity = activity;

		this.content = message;

		setTitle(title);
		setMessage(message);
		setCanceledOnTouchOutside(false);

		// The back key cancels the dialog and reaches onCancel, while touches outside the dialog
		// do not cancel it.
		setCancelable(true);
		this.setOnCancelListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch re-speaks the progress before the event is dispatched normally.
		speakContent();

		return super.dispatchTouchEvent(ev);
	}

	public static void open(Activity activity, String title, String message,
			IAsyncTask task) {
		// Builds the dialog and starts the task with an empty string as the AsyncTask parameter.
		new AsyncTaskDialog(activity, title, message).open( "", task);
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		userCanceled = true;
		// cancel(true) may interrupt the worker thread, and the task is then told through
		// onCanceled.
		if (progressTask != null && !progressTask.isCancelled()) progressTask.cancel(true);
		if (task != null) task.onCanceled();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		speakContent();

		return super.onKeyUp(keyCode, event);
	}

	public void open(String url, IAsyncTask task) {
		progressTask = new ProgressTask();
		this.task = task;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// A fresh cached pool runs this task apart from AsyncTask's default serial executor,
			// so it does not wait behind other AsyncTasks.
			progressTask.executeOnExecutor(Executors.newCachedThreadPool(),url);
		} else {
			progressTask.execute(url);
		}
		show();

		Fusion.syncTTS(getContext().getString(R.string.in_progress, content));
	}

	public void safeDismiss() {
		// Dismisses through runOnUiThread so the method can be called from any thread, and an
		// exception from dismiss is printed instead of thrown.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()  {
				try {
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setContent(String desc) {
		this.content = desc;
		handler.post(uiTask);
	}

	public void setPercent(int p) {
		this.percent = p;
		handler.post(uiTask);
	}

	/**
	 * Created on the thread that builds the dialog, so uiTask runs on that thread's looper; this
	 * lets setContent and setPercent be called from the worker.
	 */
	private Handler handler = new Handler();
	private Runnable uiTask = new Runnable() {
		@Override
		public void run() {
			if (content != null) {
				AsyncTaskDialog.this.setMessage(percent > 0 ? getContext().getString(
						R.string.in_progress_percent, content, percent) : getContext()
						.getString(R.string.in_progress, content));
			}
		}
	};

}
