/*
 * Contract through which SubLaunchView hands on a tapped or long-pressed item.
 */
package com.elvator.desktop.view;

import com.elvator.desktop.bean.LaunchItem;

public interface LaunchItemClickListener {
	void onItemClick(LaunchItem item);
	void onItemLongPress(LaunchItem item);
}
