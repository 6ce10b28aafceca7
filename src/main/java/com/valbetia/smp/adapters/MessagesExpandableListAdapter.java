/*
 * Feeds an expandable list of conversations, one group per identity, sorted when the adapter is
 * built. Each group row shows the contact name, the last message preview and an icon for incoming
 * read or unread status. Tapping the row or its reply button reports the group position through
 * the callback. Each group has a single child row, which repeats the last message and offers a
 * text box; its send button passes the typed text back through onQuickReplySend.
 */
package com.valbetia.smp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.util.Collections;
import java.util.List;

public class MessagesExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Used on each bind to get the inflater, theme attributes and the input method service.
     */
    private Context context;

    private List<Identity> contacts;
    private MessagesExpandableListCallback callback;

    /**
     * Receives the group position of the row the user acted on; onQuickReplySend also gets the
     * non-empty text typed in the child row.
     */
    public interface MessagesExpandableListCallback {
        void onSelected(int position);
        void onQuickReply(int position);
        void onQuickReplySend(int position, String message);
    }

    public MessagesExpandableListAdapter(Context context, List<Identity> contacts, MessagesExpandableListCallback callback) {
        this.context = context;
        this.contacts = contacts;
        this.callback = callback;

        // Collections.sort reorders the caller's list in place by Identity's natural ordering, so
        // positions reported through the callback index into that sorted list.
        Collections.sort(this.contacts);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Typefaces, visibility and listeners below are set on every bind, since a recycled
            // row may carry state from another group.
            convertView = inflater.inflate(R.layout.row_messages_group, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.rowMessagesGroupTextViewContactName);
        TextView message = (TextView) convertView.findViewById(R.id.rowMessagesGroupTextViewLastMessage);
        ImageView messageReadIcon = (ImageView) convertView.findViewById(R.id.messageRead);
        ImageView messageUnreadIcon = (ImageView) convertView.findViewById(R.id.messageUnread);

        name.setTypeface(FontLoader.dinproRegular);
        message.setTypeface(FontLoader.dinproLight);

        // The preview is hidden while the group is expanded because the child row shows the same
        // last message.
        message.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

        final ImageButton reply = (ImageButton) convertView.findViewById(R.id.rowMessagesGroupImageButtonReply);
        // The button shows a close icon while the group is open and a quick reply icon otherwise,
        // each resolved from the current theme.
        reply.setImageResource(isExpanded ? ThemeUtils.resolveAttribute(context, R.attr.button_close_drawable) : ThemeUtils.resolveAttribute(context, R.attr.button_qr_drawable));

        Identity contact = getGroup(groupPosition);

        if(contact != null) {
            // This text is shown when the identity has no recent message; box then stays null and
            // falls to the no-icon branch below.
            String lastMsg = "No messages yet...";
            Message msg = contact.getRecentMessage();

            Message.Status box = null;
            if(msg != null) {
                lastMsg = msg.getText();
                box = msg.getBox();
            }

            // IN_READ and IN show their icon and background; any other status, or no message,
            // shows neither icon.
            if(box == Message.Status.IN_READ) {
                messageReadIcon.setVisibility(View.VISIBLE);
                messageUnreadIcon.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.drawable.row_selector);
            }
            else if(box == Message.Status.IN) {
                messageReadIcon.setVisibility(View.GONE);
                messageUnreadIcon.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.row_selector_unread);
            }
            else {
                messageReadIcon.setVisibility(View.GONE);
                messageUnreadIcon.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.drawable.row_selector);
            }

            name.setText(contact.getName());
            message.setText(lastMsg);
            // Listeners are replaced on each bind so a recycled row reports its current group
            // position, not the one it was built for.
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onQuickReply(groupPosition);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSelected(groupPosition);
                }
            });
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each group has exactly one child, so this row belongs to groupPosition; only the
            // recent message and the send target change between binds.
            convertView = inflater.inflate(R.layout.row_messages_expanded, null);
        }
        final TextView textRecent = (TextView) convertView.findViewById(R.id.rowMessagesExpandedTextViewRecent);
        final EditText inputText = (EditText) convertView.findViewById(R.id.rowMessagesExpandedEditTextInput);
        ImageButton buttonSend = (ImageButton) convertView.findViewById(R.id.rowMessagesExpandedImageButtonSend);

        // Focusing the input and asking for the soft keyboard on each bind opens the keyboard when
        // the child row is drawn.
        inputText.requestFocus();
        inputText.setTypeface(FontLoader.dinproLight);

        String lastMsg = "No messages yet...";
        Message msg =  getGroup(groupPosition).getRecentMessage();

        if(msg != null) {
            lastMsg = msg.getText();
        }

        textRecent.setTypeface(FontLoader.dinproLight);
        textRecent.setText(lastMsg);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString();

                // Empty input is ignored; any other text, even whitespace only, is sent with the
                // group position.
                if(!text.equals("")) {
                    callback.onQuickReplySend(groupPosition, text);
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return contacts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per group: the quick reply row.
        return 1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public Identity getGroup(int groupPosition) {
        return contacts.get(groupPosition);
    }

    @Override
    public Identity getChild(int groupPosition, int childPosition) {
        // The child has no data of its own and returns the group's identity.
        return contacts.get(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
