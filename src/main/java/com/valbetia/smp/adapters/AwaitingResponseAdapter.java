/*
 * Shows a list of identities awaiting a response, one name per row. Tapping either the row or its
 * options button passes that row's identity to the callback. A Holder stored in each row's tag
 * keeps view lookups to the first inflate, so recycled rows are only rebound. The list is kept by
 * reference, so the caller's changes appear after notifyDataSetChanged.
 */
package com.valbetia.smp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smpwrapper.models.Identity;

import java.util.List;

public class AwaitingResponseAdapter extends BaseAdapter {

	/*** ATTRIBUTES ***/
	private List<Identity> contacts;
	private OnAwaitingSubmenuClickedCallback callback;
	private LayoutInflater inflater;
	
	
	/*** CONSTRUCTOR ***/
	public AwaitingResponseAdapter(Context context,	List<Identity> contacts, OnAwaitingSubmenuClickedCallback callback) {
		this.contacts = contacts;
		this.callback = callback;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Identity getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids can't tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Views are inflated and looked up once per new row; the font is also set only then, since
		// it never changes on rebind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_awaiting_response, parent, false);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.rowAwaitingResponseTextViewName);
			holder.buttonSubmenu = (ImageButton) convertView.findViewById(R.id.rowAwaitingResponseImageButtonOptions);
			holder.name.setTypeface(FontLoader.dinproRegular);

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		Identity item = getItem(position);
		if (item != null) {
			holder.name.setText(item.getName());

			// A new listener is made on every bind, so a recycled row reports its current identity
			// rather than the one it showed before.
			AwaitingResponseAdapter.CellClickListener clickListener = new AwaitingResponseAdapter.CellClickListener(contacts.get(position));
			holder.buttonSubmenu.setOnClickListener(clickListener);
			convertView.setOnClickListener(clickListener);
		}
		return convertView;
	}
	
	class CellClickListener implements View.OnClickListener {
		protected Identity identity;

		public CellClickListener(Identity identity) {
			this.identity = identity;
		}

		public void onClick(View v) {
			callback.onClick(identity);
		}
	}
	
	public static class Holder {
		TextView name;
		ImageButton buttonSubmenu;
	}

	/**
	 * Implemented by the screen owning the list; it receives the identity from both the row tap
	 * and the options-button tap.
	 */
	public interface OnAwaitingSubmenuClickedCallback {
		public void onClick(Identity identity);
	}
}
