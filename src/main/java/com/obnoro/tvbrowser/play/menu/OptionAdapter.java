/*
 * Adapter for the top-level menu column. refresh fills it with the Option list from
 * OptionsFactory.createOptions; until then options is null, so the count is 0. Each row is an icon
 * plus a title, drawn in one of three looks. A row is selected when its position equals
 * selectedPosition. Otherwise the row takes the parent-focused look if the list holds focus, and
 * the unfocused look if not. indexOfEpisode and indexOfDefinition find options by type, because
 * options that createOptions leaves out shift the positions.
 */
package com.obnoro.tvbrowser.play.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.quamerio.lib.android.util.Logger;

import java.util.List;

class OptionAdapter extends BaseAdapter {

    /**
     * -1 marks no row as selected. setSelectedPosition does not redraw, so the new look appears
     * only after the next notifyDataSetChanged or refresh.
     */
    private int selectedPosition = -1;
    private List<OptionsFactory.Option> options = null;

    @Override
    public int getCount() {
        return null == options ? 0 : options.size();
    }

    @Override
    public Object getItem(int position) {
        return null == options ? null : options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(BrowserApplication.getInstance(), R.layout.item_video_menu_option, null);
            // Attached only when a fresh view is inflated. A focus change on any row redraws every
            // row, so the parent-focused or unfocused look follows focus.
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    notifyDataSetChanged();
                }
            });
        }

        final OptionsFactory.Option option = (OptionsFactory.Option) getItem(position);
        // getItem returns null only when options is null. The view then comes back unbound.
        if (null == option) {
            Logger.error("OptionAdapter", "option item null, return old view.");
            return convertView;
        }

        View iv = convertView.findViewById(R.id.img_icon);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        // Scaled and truncated to int. With a scaleFactor of 1.5 the icon is 130 by 75 (87 × 1.5 =
        // 130.5).
        layoutParams.width = (int) (87 * BrowserUtils.scaleFactor);
        layoutParams.height = (int) (50 * BrowserUtils.scaleFactor);
        iv.setLayoutParams(layoutParams);
        Logger.info("OptionAdapter", "selected position: "+selectedPosition+", position: "+position);
        // The selected look wins over focus state: selected icon and white text.
        if (selectedPosition == position) {
            iv.setBackgroundResource(option.getSelectedIconRes());
            ((TextView)convertView.findViewById(R.id.txt_title)).setTextColor(BrowserApplication.getInstance().getResources().getColor(android.R.color.white));
        } else {
            // hasFocus on the parent is true when the list or any row within it holds focus.
            if (parent.hasFocus()) {
                iv.setBackgroundResource(option.getParentFocusedIconRes());
                ((TextView)convertView.findViewById(R.id.txt_title)).setTextColor(BrowserApplication.getInstance().getResources().getColor(android.R.color.white));
            } else {
                iv.setBackgroundResource(option.getNoFocusIconRes());
                ((TextView)convertView.findViewById(R.id.txt_title)).setTextColor(BrowserApplication.getInstance().getResources().getColor(R.color.gray_no_focus));
            }
        }
        ((TextView) convertView.findViewById(R.id.txt_title)).setText(option.getTitleRes());
        return convertView;
    }

    /**
     * Returns the first EPISODE position. Source is added first only when present, so the position
     * is 0 or 1, or -1 if absent.
     */
    int indexOfEpisode() {
        if (null == options || options.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getType() == OptionsFactory.OptionType.EPISODE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search for DEFINITION, which lands at 0 to 2 depending on which options came before it.
     */
    int indexOfDefinition() {
        if (null == options || options.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getType() == OptionsFactory.OptionType.DEFINITION) {
                return i;
            }
        }
        return -1;
    }

    void refresh() {
        // Rebuilds from PlayController state each time, so options can appear or vanish and
        // positions can shift. selectedPosition is left as it was.
        options = OptionsFactory.createOptions();
        notifyDataSetChanged();
    }

    void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    int getSelectedPosition() {
        return this.selectedPosition;
    }
}
