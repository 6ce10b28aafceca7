/*
 * Joins views and adapters into one list. Each lookup walks the pieces in order, subtracting each
 * piece's row count from the position until the position falls inside one piece. It then answers
 * from that piece.
 */
package com.valbetia.smp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list over the added pieces, in the order they were added: a view is one row of its own, an
 * adapter gives all of its rows.
 */
public class MergeAdapter extends BaseAdapter {

	private final List<Object> pieces = new ArrayList<Object>();

	public void addView(View view) {
		pieces.add(view);
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
	}

	private static int size(Object piece) {
		// A plain view always counts as one row.
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += size(piece);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// For pieces [view, adapter with 3 rows, view], position 2 skips the view (leaving 1) and
		// returns the adapter's item 1; a position past the end gives null.
		for (Object piece : pieces) {
			if (position < size(piece)) {
				return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(position) : piece;
			}
			position -= size(piece);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the merged positions, so a row's id changes when a piece before it changes size.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One slot plus every adapter's own type count.
		int count = 1;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return count;
	}

	/**
	 * Each adapter's types follow those of the adapters before it; a view row is never recycled.
	 */
	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Object piece : pieces) {
			if (position < size(piece)) {
				if (piece instanceof ListAdapter) {
					int type = ((ListAdapter) piece).getItemViewType(position);
					// Negative types such as IGNORE pass through unshifted. With adapters A (2
					// types) and B (3 types), B's type 1 becomes 3.
					return type < 0 ? type : typeOffset + type;
				}
				return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			}
			position -= size(piece);
			if (piece instanceof ListAdapter) {
				typeOffset += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Object piece : pieces) {
			if (position < size(piece)) {
				return piece instanceof ListAdapter
						? ((ListAdapter) piece).getView(position, convertView, parent) : (View) piece;
			}
			position -= size(piece);
		}
		return null;
	}
}
