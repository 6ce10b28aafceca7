/*
 * Builds the app's custom-themed dialogs from layout resources, sets their fonts and texts, and
 * forwards button, list and dismiss events to small callback interfaces. Only the progress dialog
 * is instance state: showProgress replaces any current one and stopProgress dismisses it, so one
 * helper instance tracks one progress dialog at a time. The other dialogs come from static methods
 * that show them at once and keep no reference. createCustomAlert alone returns its dialog
 * unshown. CustomDialogListAdapter supplies the rows of the list picker.
 */
package com.valbetia.smp.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;

import java.util.List;

public class DialogHelper {

	/**
	 * Holds the last progress dialog created by this instance; it stays set after dismissal, so
	 * isProgressShowing also checks isShowing.
	 */
	private Dialog progressDialog;

	/* DIALOG TEXT STRINGS */

	public static final String NO_INTERNET_TITLE = "Internet connection problem!";
	public static final String NO_INTERNET_TEXT = "Try connecting to the internet and try again.";

	/* DIALOG CALLBACKS */

	public static interface NoInternetCallback {
		void CLOSE();

		void SETTINGS();
	}

	/**
	 * Used by the list picker: one method for a tapped row position, one for a cancel without a
	 * pick.
	 */
	public static interface CustomListDialogCallback {
		void onListItemPicked(int position);

		void onCancel();
	}

	/**
	 * Receives whatever the input field holds, which may be empty.
	 */
	public static interface CustomInputDialogCallback {
		void onCompleted(String text);
	}

	public static interface AwaitingSubmenuCallback {
		void onResend();
	}

	public static interface AlertClosedCallback {
		void onClosed();
	}

	/**
	 * Receives the pasted key exchange text and the entered name, both non-empty.
	 */
	public static interface KeDialogCallback {
		void onEntered(String publicKey, String name);
	}

	public static interface CustomChoiceDialogCallback {
		void onYes();

		void onNo();
	}

	public static interface OnContactSubmenuCallback {
		void onDelete();

		void onMessage();
	}

	/* METHODS */

	@SuppressLint("DefaultLocale")
	public void showProgress(Context context, String text) {
		// Dismisses any earlier progress dialog first, so a second call replaces the old one
		// instead of stacking another window that this field would lose track of.
		stopProgress();
		progressDialog = new Dialog(context, R.style.CustomDialogTheme);
		progressDialog.setContentView(R.layout.dialog_progress);
		// The progress dialog cannot be closed by the user; only stopProgress removes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		TextView textTitle = (TextView) progressDialog
				.findViewById(R.id.dialogProgressTextTitle);
		textTitle.setTypeface(FontLoader.dinproRegular);
		textTitle.setText("Please wait");

		TextView textView = (TextView) progressDialog
				.findViewById(R.id.dialogProgressText);
		textView.setTypeface(FontLoader.dinproBold);
		// The message is shown upper-cased. A null text throws here, after the dialog was created
		// but before it is shown.
		textView.setText(text.toUpperCase());

		progressDialog.show();
	}

	public boolean isProgressShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * Safe to call before any showProgress, because a null field is simply skipped.
	 */
	public void stopProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Non-cancelable, so the Close button is the only way out. It dismisses the dialog and then
	 * calls CLOSE.
	 */
	public static void showNoInternetDialog(Context context,
			final NoInternetCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_single_button);
		dialog.setCancelable(false);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogSingleTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(NO_INTERNET_TITLE);

		TextView textView = (TextView) dialog
				.findViewById(R.id.dialogSingleText);
		textView.setTypeface(FontLoader.dinproLight);
		textView.setText(NO_INTERNET_TEXT);

		Button btn = (Button) dialog.findViewById(R.id.dialogSingleButton);
		btn.setText("Close");
		btn.setTypeface(FontLoader.dinproRegular);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.CLOSE();
			}
		});

		dialog.show();
	}

	/**
	 * Plain cancelable alert with no callback; the button and the back key both just close it.
	 */
	public static void showCustomAlert(Context context, String title,
			String text) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_single_button);
		dialog.setCancelable(true);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogSingleTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		TextView textView = (TextView) dialog
				.findViewById(R.id.dialogSingleText);
		textView.setTypeface(FontLoader.dinproLight);
		textView.setText(text);

		Button btn = (Button) dialog.findViewById(R.id.dialogSingleButton);
		btn.setTypeface(FontLoader.dinproRegular);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Dialog for pasting a key exchange message and naming the contact.
	 */
	public static void showKeInputDialog(Context context,
			final KeDialogCallback callback) {

		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_ke_input);
		dialog.setCancelable(true);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogKeTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText("Paste KE message.");

		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialogKeEditText);
		editText.setTypeface(FontLoader.dinproLight);

		final EditText editTextName = (EditText) dialog
				.findViewById(R.id.dialogKeEditTextName);
		editTextName.setTypeface(FontLoader.dinproLight);

		Button btn = (Button) dialog.findViewById(R.id.dialogKeButton);
		btn.setTypeface(FontLoader.dinproRegular);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();
				String name = editTextName.getText().toString();
				// Both fields must be non-empty. Otherwise the tap does nothing and the dialog
				// stays open with no message. For example, text "abc" with an empty name keeps the
				// dialog showing.
				if (!text.equals("") && !name.equals("")) {
					dialog.dismiss();
					callback.onEntered(text, name);
				}
			}
		});

		dialog.show();
	}

	/**
	 * Same alert as createCustomAlert, shown immediately.
	 */
	public static void showCustomAlert(Context context, String title,
			String text, final AlertClosedCallback callback) {
		Dialog dialog = createCustomAlert(context, title, text, callback);
		dialog.show();
	}

	public static Dialog createCustomAlert(Context context, String title,
			String text, final AlertClosedCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_single_button);
		dialog.setCancelable(true);
		// onClosed is tied to dismissal rather than to the button, so it fires for the button and
		// also for a back-key cancel, since a cancel also dismisses.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onClosed();
			}
		});

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogSingleTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		TextView textView = (TextView) dialog
				.findViewById(R.id.dialogSingleText);
		textView.setTypeface(FontLoader.dinproLight);
		textView.setText(text);

		Button btn = (Button) dialog.findViewById(R.id.dialogSingleButton);
		btn.setTypeface(FontLoader.dinproRegular);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Returned unshown so the caller decides when to show it.
		return dialog;
	}

	public static void showCustomChoiceAlert(Context context, String title,
			String text, final CustomChoiceDialogCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_two_buttons);
		// Non-cancelable, so the user must pick YES or NO.
		dialog.setCancelable(false);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogTwoTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		TextView textView = (TextView) dialog.findViewById(R.id.dialogTwoText);
		textView.setTypeface(FontLoader.dinproLight);
		textView.setText(text);

		Button btnYes = (Button) dialog.findViewById(R.id.dialogTwoButtonYes);
		btnYes.setText("YES");
		btnYes.setTypeface(FontLoader.dinproRegular);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the callback runs before the dismiss, unlike most other dialogs in this
				// class, which dismiss first.
				callback.onYes();
				dialog.dismiss();
			}
		});

		Button btnNo = (Button) dialog.findViewById(R.id.dialogTwoButtonNo);
		btnNo.setText("NO");
		btnNo.setTypeface(FontLoader.dinproRegular);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onNo();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public static void showCustomInputDialog(Context context, String title,
			final CustomInputDialogCallback callback) {
		// Non-cancelable; the only exit is the button, which passes the text as is, without an
		// empty check.
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_input);
		dialog.setCancelable(false);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogInputTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		final EditText input = (EditText) dialog
				.findViewById(R.id.dialogInputEditText);
		input.setTypeface(FontLoader.dinproLight);

		Button btn = (Button) dialog.findViewById(R.id.dialogInputButton);
		btn.setTypeface(FontLoader.dinproRegular);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onCompleted(input.getText().toString());
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public static void showAwaitingSubmenu(Context context, String title,
			String text, final AwaitingSubmenuCallback callback) {
		// Reuses the two-button layout, relabelled as Resend and Cancel.
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_two_buttons);
		dialog.setCancelable(true);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogTwoTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		TextView textView = (TextView) dialog.findViewById(R.id.dialogTwoText);
		textView.setTypeface(FontLoader.dinproLight);
		textView.setText(text);

		Button btnResend = (Button) dialog.findViewById(R.id.dialogTwoButtonYes);
		btnResend.setText("Resend");
		btnResend.setTypeface(FontLoader.dinproRegular);
		btnResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.onResend();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.dialogTwoButtonNo);
		btnCancel.setText("Cancel");
		btnCancel.setTypeface(FontLoader.dinproRegular);
		// Cancel, like the back key, only closes the dialog and reports nothing to the callback.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public static void showCustomListDialog(Context context, String title,
			List<String> items, final CustomListDialogCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_list_picker);
		dialog.setCancelable(true);

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialogListTextTitle);
		titleText.setTypeface(FontLoader.dinproBold);
		titleText.setText(title);

		ListView list = (ListView) dialog
				.findViewById(R.id.dialogListListView);
		// A pick reports the position and then dismisses. Dismissing does not trigger the cancel
		// listener, so onCancel fires only for a back-key cancel, never after a pick.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				callback.onListItemPicked(position);
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onCancel();
			}
		});
		CustomDialogListAdapter adapter = new CustomDialogListAdapter(context,
				items);
		list.setAdapter(adapter);

		dialog.show();
	}

	/**
	 * Adapter over the string list shown by the list picker, one text row per item. Its row count
	 * follows items.size(), so the list must not be null.
	 */
	public static class CustomDialogListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> items;

		public CustomDialogListAdapter(Context context, List<String> items) {
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public String getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers identify rows by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// New rows are inflated once and keep their TextView in a Holder tag, so recycled rows
			// skip the findViewById lookup.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.row_dialog_contacts_multiple_numbers, parent,
						false);
				holder = new Holder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.rowContactsMultipleNumbersTextViewNumber);

				holder.textView.setTypeface(FontLoader.dinproLight);
				convertView.setTag(holder);
			}

			else {
				holder = (Holder) convertView.getTag();
			}

			String item = getItem(position);
			// A null item leaves the row's previous text in place, which for a recycled row is the
			// text of another item.
			if (item != null) {
				holder.textView.setText(item);
			}

			return convertView;
		}

	}

	/**
	 * View holder stored as a row's tag by CustomDialogListAdapter.
	 */
	public static class Holder {
		TextView textView;
	}

	/**
	 * The caller sets the send button's label; the delete button keeps its layout text. Both
	 * buttons dismiss first and then call their callback.
	 */
	public static void showContactSubmenu(Context context, String sendText,
			final OnContactSubmenuCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.dialog_contact_submenu);
		dialog.setCancelable(true);

		Button btnSendMessage = (Button) dialog
				.findViewById(R.id.dialogContactSubmenuButtonSendMessage);
		btnSendMessage.setTypeface(FontLoader.dinproBold);
		btnSendMessage.setText(sendText);
		btnSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.onMessage();
			}
		});

		Button btnDelete = (Button) dialog
				.findViewById(R.id.dialogContactSubmenuButtonDelete);
		btnDelete.setTypeface(FontLoader.dinproBold);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.onDelete();
			}
		});

		dialog.show();
	}
}
