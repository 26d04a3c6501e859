/*
 * Keeps two persisted sets of blocked packages, one for notifications and one for toasts. Each is
 * a map from package name to app label, stored as JSON in Config. A toggle flips membership and
 * then writes the whole map back at once, and the checks look only at the keys.
 */
package com.elvator.desktop;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Config;

import java.util.HashMap;
import java.util.Map;

public class BlackListManager {
	private Map<String, String> notificationBlackList;
	private Map<String, String> toastBlackList;

	public BlackListManager(Context context) {
		String json = Config.getInstance().getString("app_notification_black_list",
				null);
		String toast = Config.getInstance().getString("app_toast_black_list",
				"{}");
		// A missing or empty notification entry starts an empty map, while the toast entry
		// defaults to "{}" and so also parses to an empty map.
		notificationBlackList = TextUtils.isEmpty(json) ? new HashMap<String, String>()
				: JSON.parseObject(json, Map.class);
		toastBlackList = JSON.parseObject(toast, Map.class);
	}

	/**
	 * Empty package names are ignored here and are never reported as blocked; the stored label is
	 * not consulted by any check.
	 */
	public void toggleNotificationBlock(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		if (isNotificationBlocked(packageName)) {
			notificationBlackList.remove(packageName);
		} else {
			String label = AppUtils.getAppLabel(context, packageName);
			notificationBlackList.put(packageName, label);
		}
		Config.getInstance().putString("app_notification_black_list",
				JSON.toJSONString(notificationBlackList));
	}

	public boolean isNotificationBlocked(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		return notificationBlackList.containsKey(packageName);
	}

	public void toggleToastBlock(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		if (isToastBlocked(packageName)) {
			toastBlackList.remove(packageName);
		} else {
			String label = AppUtils.getAppLabel(context, packageName);
			toastBlackList.put(packageName, label);
		}
		Config.getInstance().putString("app_toast_black_list",
				JSON.toJSONString(toastBlackList));
	}

	public boolean isToastBlocked(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		return toastBlackList.containsKey(packageName);
	}
}
