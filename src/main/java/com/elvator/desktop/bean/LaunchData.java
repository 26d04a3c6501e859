/*
 * Holds launcher items grouped into pages, a separate list of sub launch items, and a flag telling
 * whether those sub items changed. adjustPageItemCount rewrites the pages so that none holds more
 * than 12 items.
 */
package com.elvator.desktop.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class LaunchData {
    private List<List<LaunchItem>> launchPages;
    private List<LaunchItem> subLaunchItems;

    /**
     * Defaults to false and changes only through its setter.
     */
    private boolean isSubLaunchItemsChanged = false;

    /**
     * Returns true only when some page had more than 12 items and launchPages was replaced; a null
     * or empty list, or pages all within 12, leave it untouched.
     */
    public boolean adjustPageItemCount() {
        if (launchPages == null || launchPages.isEmpty()) {
            return false;
        }
        List<List<LaunchItem>> newLaunchPages = null;
        for (List<LaunchItem> launchPageItems : launchPages) {
            if (launchPageItems.size() > 12) {
                newLaunchPages = new ArrayList<>();
                break;
            }
        }
        if (newLaunchPages == null) {
            return false;
        }
        for (List<LaunchItem> launchPageItems : launchPages) {
            if (launchPageItems.size() > 12) {
                // Steps by 12, with the last chunk taking the remainder: a page of 30 becomes
                // pages of 12, 12 and 6, in the same position among the other pages, each copied
                // out of subList.
                for (int i = 0; i < launchPageItems.size(); i += 12) {
                    newLaunchPages.add(new ArrayList<>(launchPageItems.subList(i, Math.min(i + 12, launchPageItems.size()))));
                }
            } else {
                // A page within the limit is reused as the same list object.
                newLaunchPages.add(launchPageItems);
            }
        }
        launchPages = newLaunchPages;
        return true;
    }

    public List<LaunchItem> getLaunchItems(int page) {
        return launchPages.get(page);
    }

    public List<List<LaunchItem>> getLaunchPages() {
        return launchPages;
    }

    /**
     * Left out of fastjson serialization, since the count comes from launchPages.
     */
    @JSONField(serialize = false)
    public int getPageCount() {
        return launchPages.size();
    }

    public List<LaunchItem> getSubLaunchItems() {
        return subLaunchItems;
    }

    public boolean isSubLaunchItemsChanged() {
        return isSubLaunchItemsChanged;
    }

    public void setLaunchPages(List<List<LaunchItem>> launchPages) {
        this.launchPages = launchPages;
    }

    public void setSubLaunchItems(List<LaunchItem> subLaunchItems) {
        this.subLaunchItems = subLaunchItems;
    }

    public void setSubLaunchItemsChanged(boolean subLaunchItemsChanged) {
        isSubLaunchItemsChanged = subLaunchItemsChanged;
    }
}
