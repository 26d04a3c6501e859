/*
 * Uploads one file as a multipart POST while showing the inherited progress dialog, reporting
 * upload progress as a percentage. upload stores the file and callback, starts WebUploadTask on
 * its own executor and shows the dialog. The worker sends each header entry as a form part plus
 * the file, checks the status through doRequest, and hands the body to handleResponse, whose code
 * selects onSuccess or onFail. When a callback returns false, the dialog speaks and shows a
 * default message, with the error text from getPostError on failure.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.TouchLockManager;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncUploadDialog extends AsyncPostDialog {

	public interface IAsyncUploadTask {
		public int handleResponse(String response);

		public boolean onSuccess(File f);

		public boolean onFail();
	}

	public class WebUploadTask extends AsyncTask<String, Integer, Integer>
			implements HttpRequest.UploadProgress {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				android.util.Log.e("Util_", "上传到" + params[0]);
				HttpRequest request = HttpRequest.post(params[0]);
				// Waits up to 10 seconds to connect and 45 seconds per read.
				request.connectTimeout(10000);
				request.readTimeout(45000);
				// Each header entry becomes its own form part, sent before the file part named
				// file.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					request.part(entry.getKey(), entry.getValue());
				}
				printHeaders(headers);
				request.part("file", file.getName(), file);
				// 增加传输进度的监听
				request.progress(this).send("");

				// doRequest returns 200 when request.ok() holds, and the HTTP status code
				// otherwise.
				int retCode = doRequest(request);
				android.util.Log.e("Util_", "-----retCode:" + retCode);
				if (retCode != RC_OK) {
					return retCode;
				}
				String response = request.body();
				android.util.Log.e("Util_", "-----response:" + response);
				if (response == null) {
					// A null body and any exception map to local codes, which are reported
					// through getPostError.
					return RC_NO_BODY;
				}

				Log.d("[网络返回]" + response);

				// The callback's return code becomes the result, so a parser can turn a successful
				// HTTP reply into a failure.
				return task.handleResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
				return RC_EXCEPTION;
			}
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			// The dialog is dismissed before any callback runs, and with no callback nothing more
			// happens.
			safeDismiss();
			if (task == null)
				return;
			if (retCode == RC_OK) {
				if (!task.onSuccess(file)) {
					StringBuilder sb = new StringBuilder().append(content).append(
							getContext().getString(R.string.success));
					Fusion.syncForceTTS(sb.toString());
					TouchLockManager.showDialogMessage(mActivity, sb.toString());
				}
			} else {
				if (!task.onFail()) {
					StringBuilder sb = new StringBuilder().append(content).append(
							getContext().getString(R.string.failed_with_msg,
									getPostError(retCode)));
					Fusion.syncForceTTS(sb.toString());
					TouchLockManager.showDialogMessage(mActivity, sb.toString());
				}
			}
		}

		@Override
		public void onUpload(long uploaded, long fileSize) {
			// Multiplies before dividing so integer math keeps precision: 512 of 2048 bytes gives
			// 51200 / 2048 = 25.
			int perc = (int) (uploaded * 100 / fileSize);
			setPercent(perc);

		}
	}

	/**
	 * Accepts every response body as success and returns false from both callbacks, so the
	 * dialog's default spoken messages are always used.
	 */
	public static class DefaultAsyncUploadTask implements IAsyncUploadTask {
		@Override
		public int handleResponse(String response) {
			return RC_OK;
		}

		@Override
		public boolean onFail() {
			return false;
		}

		@Override
		public boolean onSuccess(File f) {
			return false;
		}
	}

	private File file;
	private IAsyncUploadTask task;

	public AsyncUploadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	@Override
	protected int doRequest(HttpRequest request) {
		Log
				.d("[网络]请求URL  "
						+ request.getConnection().getURL().toString());

		printHeaders(headers);

		if (!request.ok()) {
			return request.code();
		}

		// Response headers are logged only for successful requests.
		printResponseHeader(request);

		return RC_OK;
	}

	public void upload(String url, File f, IAsyncUploadTask task) {
		this.task = task;
		this.file = f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new WebUploadTask().executeOnExecutor(Executors.newCachedThreadPool(),url);
		} else {
			new WebUploadTask().execute(url);
		}
		show();

		Fusion.syncTTS(getContext().getString(R.string.in_progress, content));
	}

	public void upload(String url, IAsyncUploadTask task, String fileName) {
		// Same as the File overload, building the File from a path.
		upload(url, new File(fileName), task);
	}
}
