/*
 * Wraps one launchable app entry for the shared list UI. It stores the label, icon, package and
 * action, and builds a version description at construction. These feed the ListItem display and
 * speech hooks, except that this app's own native home entry is shown and spoken without the
 * description.
 */
package com.elvator.desktop;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.desktop.kc.R;

public class AppItem extends ListItem {
	String label;
	Drawable icon;
	String packageName;
	String action;
	String description;

	/**
	 * Each constant resolves its label from the application resources when the enum is first used,
	 * so the DesktopApplication instance must exist by then.
	 */
	public static enum AppCategory {
		DIANMIN(R.string.identify_apps), COMMON(R.string.common_app), SYSTEM(
				R.string.system_apps);
		public final String label;

		private AppCategory(int strId) {
			label = DesktopApplication.getInstance().getString(strId);
		}
	}

	public AppItem(String label, Drawable icon, String packageName,
			String action, String versionName) {
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.action = action;
		this.description = DesktopApplication.getInstance().getString(
				R.string.version)
				+ versionName;
	}

	public String getAction() {
		return action;
	}

	public String getPackageName2() {
		return packageName;
	}

	public boolean isNativeHome() {
		return TextUtils.equals(packageName, DesktopApplication.getInstance()
				.getPackageName())
				&& TextUtils.equals(action, "native_home");
	}

	@Override
	protected String getDescription() {
		return isNativeHome() ? null : description;
	}

	@Override
	protected Drawable getIcon() {
		return icon;
	}

	@Override
	protected String getItem() {
		return label;
	}

	@Override
	protected String getSpeakString() {
		return isNativeHome() ? label : (label + "," + getDescription());
	}
}
