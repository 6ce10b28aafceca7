/*
 * Shows a fixed settings menu with one row per SettingItem constant, in declaration order, and
 * reports the tapped item to the callback. Row count and row content both come from
 * SettingItem.values(), so adding a constant adds a row.
 */
package com.valbetia.smp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;

public class SettingsListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private OnSettingsItemClickedCallback callback;

    public interface OnSettingsItemClickedCallback {
        void onClick(SettingItem settingItemType);
    }

    /**
     * Each constant carries the label its row displays; declaration order sets row order, so ABOUT
     * is row 0 and FAQ is row 4.
     */
    public enum SettingItem {
        ABOUT("About"),
        REPORT_PROBLEM("Report A Problem"),
        PRIVACY_POLICY("Privacy Policy"),
        TERMS_CONDITIONS("Terms & Conditions"),
        FAQ("FAQ");

        private String settingItemName;

        SettingItem(String settingName) {
            settingItemName = settingName;
        }

        public String getSettingItemName() {
            return settingItemName;
        }
    }

    public static class Holder {
        TextView settingName;
    }

    public SettingsListAdapter(Context context, OnSettingsItemClickedCallback callback) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return SettingItem.values().length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The position indexes the enum values directly, so it must stay below getCount, which is
        // the number of constants, five here.
        final SettingItem selectedItem = SettingItem.values()[position];

        if(convertView == null) {
            // Only new rows inflate and set the font; recycled rows reuse the TextView saved in
            // the Holder tag.
            convertView = inflater.inflate(R.layout.row_settings, parent, false);
            holder = new Holder();

            holder.settingName = (TextView) convertView.findViewById(R.id.rowSettingsTextView);
            holder.settingName.setTypeface(FontLoader.dinproRegular);

            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        // A reused row shows and opens the item at its new position.
        holder.settingName.setText(selectedItem.getSettingItemName());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(selectedItem);
            }
        });

        return convertView;
    }
}
