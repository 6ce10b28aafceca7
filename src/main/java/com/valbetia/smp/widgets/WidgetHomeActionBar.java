/*
 * A three-tab bar for contacts, messages and settings that inflates its layout and, outside the
 * layout editor, wires each button to a click listener. A click on a tab other than the focused
 * one calls the matching callback first and then setFocusItem. setFocusItem disables the focused
 * button and slides an underline under it. The first setFocusItem call only records the focus and
 * button states, so the underline stays where the layout put it, and every later call repositions
 * it from the display width. Clicks do nothing until setCallback has been given a listener.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixreto.R;
import com.valbetia.smp.common.Utils;

public class WidgetHomeActionBar extends LinearLayout {

    public enum HomeActionBarItem {
        CONTACTS,
        MESSAGES,
        SETTINGS
    }

    public interface HomeActionBarCallback {

        void onContacts();
        void onMessages();
        void onSettings();
    }

    private HomeActionBarCallback callback;
    private ImageButton buttonContacts;
    private ImageButton buttonMessages;
    private ImageButton buttonSettings;
    private HomeActionBarItem focusItem;
    private RelativeLayout underline;
    /**
     * Cleared by the first setFocusItem, whether that call comes from outside or from a click.
     */
    private boolean isFirst = true;

    public WidgetHomeActionBar(Context context) {
        super(context);
        initUi();
    }

    public WidgetHomeActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    public void setCallback(HomeActionBarCallback callback) {
        this.callback = callback;
    }

    public HomeActionBarItem getFocusItem() {
        return focusItem;
    }

    public void setFocusItem(HomeActionBarItem focusItem) {
        this.focusItem = focusItem;

        // Disabling the focused button keeps it from being pressed again, and the click handlers
        // check focusItem as well.
        buttonContacts.setEnabled(focusItem != HomeActionBarItem.CONTACTS);
        buttonMessages.setEnabled(focusItem != HomeActionBarItem.MESSAGES);
        buttonSettings.setEnabled(focusItem != HomeActionBarItem.SETTINGS);

        // The first call only sets the state; later calls move the underline.
        if (isFirst) {
            isFirst = false;
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Both divisions are integer divisions, so Math.round only sees truncated ints. For a
            // 1080 px display and a 282 px underline: screenThird is 360 and lineHalfWidth is 141.
            // The tab centres are 180, 540 and round(360*2.5)=900, which give left margins of 39,
            // 399 and 759.
            int screenThird = Math.round(display.getWidth() / 3);
            int lineHalfWidth = Math.round(underline.getWidth() / 2);

            switch (focusItem) {
                case CONTACTS:
                    moveUnderline(screenThird / 2 - lineHalfWidth);
                    break;
                case MESSAGES:
                    moveUnderline(display.getWidth() / 2 - lineHalfWidth);
                    break;
                case SETTINGS:
                    moveUnderline((int)Math.round(screenThird * 2.5) - lineHalfWidth);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the underline's layout params each time with FrameLayout params of 94 by 4 dp,
     * bottom gravity and only a left margin.
     */
    private void moveUnderline(int leftMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(getContext(), 94),
                Utils.dpToPx(getContext(), 4), Gravity.BOTTOM);
        params.setMargins(leftMargin, 0, 0, 0);
        underline.setLayoutParams(params);
        underline.requestLayout();
    }

    private void initUi() {
        ((LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_home_actionbar, this, true);

        // In the layout editor only the inflation happens, and the button and underline fields
        // stay null.
        if (!isInEditMode()) {
            underline = (RelativeLayout) findViewById(R.id.widgetHomeActionbarRelativeLayoutUnderline);

            buttonContacts = (ImageButton) findViewById(R.id.widgetHomeActionbarButtonContacts);
            buttonContacts.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The focus check makes a repeat tap on the current tab a no-op; the callback
                    // fires before the underline moves.
                    if (callback != null && focusItem != HomeActionBarItem.CONTACTS) {
                        callback.onContacts();
                        setFocusItem(HomeActionBarItem.CONTACTS);
                    }
                }
            });

            buttonMessages = (ImageButton) findViewById(R.id.widgetHomeActionbarButtonMessages);
            buttonMessages.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (callback != null && focusItem != HomeActionBarItem.MESSAGES) {
                        callback.onMessages();
                        setFocusItem(HomeActionBarItem.MESSAGES);
                    }
                }
            });

            buttonSettings = (ImageButton) findViewById(R.id.widgetHomeActionbarButtonSettings);
            buttonSettings.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (callback != null && focusItem != HomeActionBarItem.SETTINGS) {
                        callback.onSettings();
                        setFocusItem(HomeActionBarItem.SETTINGS);
                    }
                }
            });
        }
    }
}
