/*
 * Holds static helpers for the launcher: finding and starting another installed home app, reading
 * an app's label, showing the folder-name input dialog, and answering device and first-run checks.
 * hasHomeApp and launchHomeApp both rely on getHomeResolveInfo, so they agree on which home app
 * counts.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.SystemInfo;
import com.elvator.desktop.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.io.File;
import java.util.List;

public class AppUtils {
	/**
	 * Returns the first default-matching HOME activity whose package is neither this app nor the
	 * settings package, in the order the package manager lists them. It returns null when only
	 * those two are found, or none at all.
	 */
	public static ResolveInfo getHomeResolveInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < resolveInfos.size(); i++) {
			ResolveInfo resolveInfo = resolveInfos.get(i);
			String packageName = resolveInfo.activityInfo.packageName;
			if (TextUtils.equals(packageName, context.getPackageName())
					|| TextUtils.equals(packageName, "com.android.settings")) {
				continue;
			}
			return resolveInfo;
		}
		return null;
	}

	/**
	 * Any lookup failure, such as a package that is not installed, is printed and yields an empty
	 * string rather than null.
	 */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return pm.getApplicationLabel(info)
					.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 显示文件夹名称输入框
	 */
	public static void showFolderNameInput(final Activity activity,
			String title, InputDialog.IInputHandler handler) {
		InputDialog.openInput(activity,
				activity.getString(R.string.please_enter_a_fold), null, title,
				InputType.TYPE_CLASS_TEXT, new Validator() {

					@Override
					public int getMaxLength() {
						return -1;
					}

					@Override
					public boolean isMultiLine() {
						return false;
					}

					@Override
					public String getLimitString() {
						return activity.getString(R.string.input_can_039);
					}

					// Returns null to accept the name or an error message to reject it. An empty
					// name fails, and so does one longer than six characters, so "abcdef" passes
					// while "abcdefg" does not.
					@Override
					public String isValid(String str) {
						if (Fusion.isEmpty(str)) {
							return activity
									.getString(R.string.input_cannot_be_emp);
						}
						if (str.length() > 6) {
							return activity
									.getString(R.string.input_more_than_6_c);
						}
						return null;
					}
				}, handler);
	}

	public static boolean isSpecialModel() {
		try {
			if (TextUtils.equals(Build.MODEL, "DMZX-AL30")
					&& TextUtils.equals(Build.MANUFACTURER,
							"acme")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Build.MODEL.equals("MIWANG M2s")
				&& Build.MANUFACTURER.equals("Acme")
				|| Build.MODEL.equals("H9");
	}

	/**
	 * Outside a custom ROM this is always true; on a custom ROM, setup counts as done only once
	 * the marker file exists.
	 */
	public static boolean isSetupDone() {
		return SystemInfo.isCustomRom() ? new File(
				"/data/funsys.notfirstrun").exists()
				: true;
	}

	public static boolean hasHomeApp(Context context) {
		return getHomeResolveInfo(context) != null;
	}

	public static void launchHomeApp(Context context) {
		ResolveInfo resolveInfo = getHomeResolveInfo(context);
		if (resolveInfo != null) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(
					resolveInfo.activityInfo.applicationInfo.packageName,
					resolveInfo.activityInfo.name);
			i.setComponent(cn);
			// An explicit component plus NEW_TASK lets this start from any Context, since Android
			// requires NEW_TASK when the caller is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(i);
		}
	}
}
