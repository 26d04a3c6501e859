/*
 * Supplies grid cells for a list of launch items. Each cell is a recycled view showing the item's
 * drawable and name, and the one selected position gets a drawable background while the others
 * stay transparent. Callers replace the whole list through setItems or setItemsExcluding and move
 * the highlight through setSelectedPosition; each of these calls notifyDataSetChanged so the grid
 * rebinds. In compact mode every cell is forced to 196 pixels high with 20sp labels.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示应用图标和文件夹图标的适配器。
 */
public class LaunchGridAdapter extends BaseAdapter {

    private final Activity activity;

    // 获取焦点的Item位置
    private int selectedPosition = -1;

    /**
     * Owned list: setItems copies the caller's entries into it, so later changes to the caller's
     * list are not seen until the next set call.
     */
    private final List<LaunchItem> items = new ArrayList<>();

    private final LayoutInflater inflater;

    private final boolean compact;

    public LaunchGridAdapter(Activity activity, boolean compact) {
        this.activity = activity;
        this.compact = compact;
        inflater = activity.getLayoutInflater();
    }

    public void setSelectedPosition(int position) {
        setSelectedPosition(position, true);
    }

    /**
     * With refresh false only the field changes, and the highlight moves when the cells are next
     * bound.
     */
    public void setSelectedPosition(int position, boolean refresh) {
        selectedPosition = position;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setItems(List<LaunchItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemsExcluding(List<LaunchItem> items, LaunchItem item) {
        this.items.clear();
        this.items.addAll(items);
        // Removes only the first entry equal to item; an item not in the list leaves the copy
        // unchanged.
        this.items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final LaunchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IconViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.gridview_icon, parent, false);
            holder = new IconViewHolder();
            holder.label = view.findViewById(R.id.icon_text);
            holder.image = view.findViewById(R.id.icon_image);
            view.setTag(holder);
        } else {
            holder = (IconViewHolder) view.getTag();
        }
        if (compact) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 196;
            view.setLayoutParams(params);
        }
        LaunchItem iconitem = getItem(position);
        holder.image.setImageDrawable(iconitem.getDrawable(activity));

        if (compact)
            holder.label.setTextSize(20);

        holder.label.setText(iconitem.getName());

        // Both branches set the background, so a recycled cell that was highlighted before does
        // not keep its highlight.
        if (selectedPosition == position) {
            view.setBackgroundResource(R.drawable.customshape);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    private static class IconViewHolder {
        TextView label;
        ImageView image;
    }
}
