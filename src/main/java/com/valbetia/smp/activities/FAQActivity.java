/*
 * Shows each FAQ question as a group in an expandable list whose single child is its answer.
 * FaqAdapter reads the questions and answers from two parallel arrays of string resources. Its row
 * helper inflates or reuses a row and sets its text and typeface.
 */
package com.valbetia.smp.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;

/**
 * The questions, each opening to its answer.
 */
public class FAQActivity extends InfoActivity {

	/**
	 * QUESTIONS and ANSWERS must stay the same length and in the same order, since index n in one
	 * is paired with index n in the other.
	 */
	private static final int[] QUESTIONS = { R.string.activity_faq_q1_title, R.string.activity_faq_q2_title,
			R.string.activity_faq_q3_title, R.string.activity_faq_q4_title, R.string.activity_faq_q5_title };
	private static final int[] ANSWERS = { R.string.activity_faq_q1_text, R.string.activity_faq_q2_text,
			R.string.activity_faq_q3_text, R.string.activity_faq_q4_text, R.string.activity_faq_q5_text };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupScreen(R.layout.activity_faq, R.id.activityFAQButtonBack, R.id.activityFAQTitle,
				R.string.activity_faq_title);
		((ExpandableListView) findViewById(R.id.activityFAQExpandableListView)).setAdapter(new FaqAdapter());
	}

	private class FaqAdapter extends BaseExpandableListAdapter {

		/**
		 * Inflates a row only when no reused one is given, then sets the font and text on the
		 * TextView found in it.
		 */
		private TextView row(int layoutId, int textViewId, int stringId, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(FAQActivity.this).inflate(layoutId, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(textViewId);
			text.setTypeface(FontLoader.dinproRegular);
			text.setText(stringId);
			return text;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return row(R.layout.row_faq_group, R.id.rowFAQGroupTextView, QUESTIONS[groupPosition], convertView, parent);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Each group has exactly one child, so the answer is picked by the group index alone
			// and childPosition is ignored.
			return row(R.layout.row_faq_child, R.id.rowFAQChildTextView, ANSWERS[groupPosition], convertView, parent);
		}

		@Override
		public int getGroupCount() {
			return QUESTIONS.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Integer getGroup(int groupPosition) {
			return QUESTIONS[groupPosition];
		}

		@Override
		public Integer getChild(int groupPosition, int childPosition) {
			return ANSWERS[groupPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With one child per group this is always 0; hasStableIds returning false tells the
			// list not to rely on these ids.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Answers can be read but not tapped.
			return false;
		}
	}
}
