/*
 * Lists search results for starting a conversation, one name per row, drawn from two lists the
 * caller passes in: app identities first, then phone contacts. getCount sums both sizes, and
 * getView maps each row position into whichever list it falls in, reusing row views through a
 * tagged Holder.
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
import com.valbetia.smp.providers.ContactsProvider.PhoneContact;
import com.valbetia.smpwrapper.models.Identity;

import java.util.List;

public class ConversationSearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PhoneContact> contacts;
    private List<Identity> idents;

    public static class Holder {
        TextView name;
    }

    public ConversationSearchAdapter(Context context, List<PhoneContact> contacts, List<Identity> idents) {
        this.contacts = contacts;
        this.idents = idents;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Rows cover the identities and then the phone contacts, so 2 identities and 3 contacts
        // give 5 rows.
        return contacts.size() + idents.size();
    }

    @Override
    public PhoneContact getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if(convertView == null) {
            // Only a new row is inflated and given its typeface; the Holder tag lets a recycled
            // row skip findViewById.
            convertView = inflater.inflate(R.layout.row_search_contact_conversation, parent, false);
            holder = new Holder();

            holder.name = (TextView) convertView.findViewById(R.id.rowSearchConversationTextViewName);
            holder.name.setTypeface(FontLoader.dinproRegular);

            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        if(position < idents.size()) {
            Identity contact = idents.get(position);

            if(contact != null) {
                holder.name.setText(contact.getName());
            }
        }
        else {
            // Positions past the identities are shifted down, so with 2 identities, position 3
            // reads contacts.get(1).
            PhoneContact contact = contacts.get(position - idents.size());

            if(contact != null) {
                holder.name.setText(contact.name);
            }
        }


        return convertView;
    }
}
