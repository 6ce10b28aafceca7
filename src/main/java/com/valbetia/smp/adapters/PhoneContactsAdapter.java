/*
 * Lists phone book contacts, each row with a name and a checkbox, for picking contacts to add.
 * Checkbox taps go to the callback with the row position and the new state; the contact list is
 * not changed here. getView reads each contact's isChecked and selectedNumPosition, so the caller
 * updates those fields and redraws the list to change what a row shows.
 */
package com.valbetia.smp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.providers.ContactsProvider.PhoneContact;

import java.util.List;

public class PhoneContactsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PhoneContact> contacts;
    private PhoneContactClickCallback callback;

    public interface PhoneContactClickCallback {
        /**
         * Called with the tapped row's position and the checkbox state after the tap toggled it.
         */
        void onChecked(int position, boolean isChecked);
    }

    public static class Holder {
        TextView name;
        TextView phone;
        CheckBox checkbox;
    }

    public PhoneContactsAdapter(Context context, List<PhoneContact> contacts, PhoneContactClickCallback callback) {
        this.contacts = contacts;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public PhoneContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;

        if(convertView == null) {
            // A new row looks up its views and sets fonts once; recycled rows get them from the
            // Holder tag.
            convertView = inflater.inflate(R.layout.row_add_contact_phonebook, parent, false);
            holder = new Holder();

            holder.name = (TextView) convertView.findViewById(R.id.rowAddContactPhonebookTextViewName);
            holder.phone = (TextView) convertView.findViewById(R.id.rowAddContactPhonebookTextViewNumber);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.rowAddContactPhonebookTextViewCheckBox);

            holder.name.setTypeface(FontLoader.dinproRegular);
            holder.phone.setTypeface(FontLoader.dinproLight);

            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        PhoneContact item = getItem(position);

        if(item != null) {
            holder.name.setText(item.name);
            // Checked state is taken from the contact on each bind rather than kept by the
            // recycled view.
            holder.checkbox.setChecked(item.isChecked);
            if(item.isChecked) {
                // A checked contact shows the number at selectedNumPosition in its phoneNumbers
                // list; unchecked rows hide the number.
                holder.phone.setText(item.phoneNumbers.get(item.selectedNumPosition));
                holder.phone.setVisibility(View.VISIBLE);
            }
            else {
                holder.phone.setVisibility(View.GONE);
            }

            final CheckBox cb = holder.checkbox;

            // The listener is set again on each bind to capture this row's position; by the time
            // onClick runs, the checkbox has already toggled, so cb.isChecked() gives the new
            // state.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onChecked(position, cb.isChecked());
                }
            });
        }

        return convertView;
    }

}
