package com.valbetia.smp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.TimeFormat;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {

	/*** ATTRIBUTES ***/
	protected static final String TAG = "ConversationListAdapter";
	private List<Message> messages;
	private Context context;
	private LayoutInflater inflater;
	private Identity ident;
	private OnFileSelectedCallback callback;

	/*** CONSTRUCTOR ***/
	public ConversationListAdapter(Context context, List<Message> messages, Identity ident, OnFileSelectedCallback callback) {
		this.context = context;
		this.messages = messages;
		this.ident = ident;
		this.callback = callback;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setAllMessagesRead();
	}
	
	/*** METHODS ***/
	public void addMessage(Message message) {
		if(messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(message);
		Collections.sort(messages);
	}
	
    public void refreshMessageAndIdentity(long messageId) {
		try {
			Message m = Initializer.getInstance(context).getMessage(messageId);
			if (m.getBox() == Message.Status.IN) {
				setMessageRead(messageId);
			}

		} catch (Exception e) {
			Logging.e(TAG, "Error changing message status read/not.", e);
		}

		refreshIdentity();
	}

	protected void setAllMessagesRead() {
		for (Message message : messages) {
			if (message.getBox() == Message.Status.IN) {
				setMessageRead(message.getId());
			}
		}

		refreshIdentity();
	}

	protected void setMessageRead(long messageId) {
		Initializer.getInstance(context).setMessageRead(messageId);
	}

	protected void refreshIdentity() {
		try {
			IdentitiesCache.getInstance().refreshIdentityWithToken(ident.getToken(), context);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private void adjustConversationContent(LinearLayout content) {
		int c_mts = SettingsUtils.getInstance(context).getSetting("setting_message_text_size");
		float c_tsize = context.getResources().getDimension(c_mts == 2 ? R.dimen.message_text_large : c_mts == 1 ? R.dimen.message_text_medium : R.dimen.message_text_small);

		TextView c_text = (TextView) content.findViewById(R.id.rowConversationText);
		c_text.setTypeface(FontLoader.dinproLight);
		c_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, c_tsize);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			c_text.setTextIsSelectable(true);
		}
	
		TextView c_text1 = (TextView) content.findViewById(R.id.rowConversationDate);
		c_text1.setTypeface(FontLoader.dinproLight);
		
		TextView c_text2 = (TextView) content.findViewById(R.id.rowConversationTime);
		c_text2.setTypeface(FontLoader.dinproLight);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Message item = getItem(position);
		if (item != null) {
			Boolean c_received = (item.getFrom() == ident.getToken());

			Holder c_hold;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_conversation, parent, false);
				adjustConversationContent((LinearLayout) convertView.findViewById(R.id.rowConversationContent_sent));
				adjustConversationContent((LinearLayout) convertView.findViewById(R.id.rowConversationContent_received));

				c_hold = new Holder();
				c_hold.image = (FrameLayout) convertView.findViewById(R.id.rowConversationImage);
				convertView.setTag(c_hold);

			} else {
				c_hold = (Holder) convertView.getTag();
			}

			if (c_hold.position != position || c_hold.message != item) {
				c_hold.position = position;
				c_hold.message = item;
	
				if (c_hold.received == null || c_hold.received.compareTo(c_received) != 0) {
					c_hold.received = c_received;
	
					if (c_hold.content != null) {
						c_hold.content.setVisibility(View.GONE);
					}
					c_hold.content = c_received ? (LinearLayout) convertView.findViewById(R.id.rowConversationContent_received) : (LinearLayout) convertView
							.findViewById(R.id.rowConversationContent_sent);
					c_hold.content.setVisibility(View.VISIBLE);
	
					RelativeLayout.LayoutParams c_lp = (RelativeLayout.LayoutParams) c_hold.image.getLayoutParams();
					c_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, c_received ? 0 : 1);
					c_hold.image.setLayoutParams(c_lp);
	
					c_hold.text = (TextView) c_hold.content.findViewById(R.id.rowConversationText);
					c_hold.name = (TextView) c_hold.content.findViewById(R.id.rowConversationName);
					c_hold.date = (TextView) c_hold.content.findViewById(R.id.rowConversationDate);
					c_hold.time = (TextView) c_hold.content.findViewById(R.id.rowConversationTime);
				}
	
				c_hold.name.setText(c_received ? ident.getName() : "Me");
				c_hold.date.setText(TimeFormat.getDateForConversation(context, item.Timestamp));
				c_hold.time.setText(TimeFormat.getTimeForConversation(item.Timestamp));
	
				if (item.getType() != Message.TYPE_FILE) {
					c_hold.text.setText(item.getText());
					Linkify.addLinks(c_hold.text, Linkify.ALL);
					c_hold.text.setMovementMethod(LinkMovementMethod.getInstance());
					c_hold.text.setOnClickListener(null);
	
				} else {
					c_hold.text.setText("\ud83d\udcce " + item.getText());
					c_hold.text.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							cloudClicked(position);
						}
					});
				}
				c_hold.text.requestLayout();
			}
		}
		return convertView;
	}

	public static class Holder {
		int position = -1;
		Message message;

		Boolean received = null;
		LinearLayout content;
		TextView date, time;
		TextView name;
		TextView text;
		FrameLayout image;
	}

	private void cloudClicked(int position) {
		Message msg = getItem(position);
		switch (msg.getType()) {
		case Message.TYPE_FILE:
			this.callback.onSelected(msg);
			break;
		}
	}

	public interface OnFileSelectedCallback {
		public void onSelected(Message message);
	}
}
