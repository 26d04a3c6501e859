/*
 * SubLaunchView passes its focused item here to move backward or forward.
 */
package com.elvator.desktop.view;

import com.elvator.desktop.bean.LaunchItem;

public interface LaunchItemNavigator {
	void onItemPrevious(LaunchItem item);
	void onItemNext(LaunchItem item);
}
