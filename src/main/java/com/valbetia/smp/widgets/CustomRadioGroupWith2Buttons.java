/*
 * A compound view that inflates a two-button layout into itself and keeps its own record of which
 * button is chosen. A click on either button goes through changeState, which checks that button,
 * unchecks the other and stores the state. Only then does it notify an optional listener with the
 * new state and the String tag held by this view. setState uses the same path without the
 * listener, while the protected setInitialState presets a choice for subclasses without unchecking
 * the other button.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreto.R;

public class CustomRadioGroupWith2Buttons extends RelativeLayout {

	public enum State {
		FIRST,
		SECOND,
	}

	public interface OnRadioButtonClicked {
		void onTwoBtnRadioClick(State state, String tag);
	}

	protected RadioButton radioButtonFirst;
	protected RadioButton radioButtonSecond;
	protected TextView radioButtonFirstTitle;
	protected TextView radioButtonSecondTitle;
	/**
	 * Stays null until setInitialState, setState or a click assigns it, so getState can return
	 * null before any choice is made.
	 */
	protected State state;
	protected String tag;
	private OnRadioButtonClicked callback;

	public CustomRadioGroupWith2Buttons(Context context, AttributeSet attrs) {
		super(context, attrs);

        ((LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_radio_group_2btns, this, true);

        radioButtonFirst = (RadioButton) findViewById(R.id.radioButtonFirst);
        radioButtonSecond = (RadioButton) findViewById(R.id.radioButtonSecond);

        radioButtonFirstTitle = (TextView) findViewById(R.id.radioButtonFirstTitle);
        radioButtonSecondTitle = (TextView) findViewById(R.id.radioButtonSecondTitle);

        // The state is updated before the callback runs, so a listener that calls getState already
        // sees FIRST; with no callback set, the click still updates the buttons and the state.
        radioButtonFirst.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(State.FIRST);
				if (callback != null) {
					callback.onTwoBtnRadioClick(getState(), getTag());
				}
			}
		});

        radioButtonSecond.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(State.SECOND);
				if (callback != null) {
					callback.onTwoBtnRadioClick(getState(), getTag());
				}
			}
		});
	}

	/**
	 * Checks only the matching button and never unchecks the other one; a null argument leaves
	 * both the buttons and the state unchanged.
	 */
	protected void setInitialState(State state) {
	    if (state != null) {
	        switch (state) {
	            case FIRST:
	                radioButtonFirst.setChecked(true);
	                this.state = state;
	                break;
	            case SECOND:
	                radioButtonSecond.setChecked(true);
	                this.state = state;
	                break;
            default:
                break;
	        }
	    }
	}

	/**
	 * Both buttons are set explicitly on every call, so exactly one ends up checked whatever the
	 * previous state was.
	 */
	protected void changeState(State state) {
	    switch (state) {
            case FIRST:
                radioButtonFirst.setChecked(true);
                radioButtonSecond.setChecked(false);
                this.state = state;
                break;
            case SECOND:
                radioButtonFirst.setChecked(false);
                radioButtonSecond.setChecked(true);
                this.state = state;
                break;
        default:
            break;
        }
	}

    public State getState() {
        return state;
    }

    /**
     * Goes through changeState like a click does, but never notifies the callback.
     */
    public void setState(State state) {
        changeState(state);
    }

    public TextView getRadioButtonFirstTitle() {
        return radioButtonFirstTitle;
    }

    public void setRadioButtonFirstTitle(String title) {
        radioButtonFirstTitle.setText(title);
    }

    public TextView getRadioButtonSecondTitle() {
        return radioButtonSecondTitle;
    }

    public void setRadioButtonSecondTitle(String title) {
        this.radioButtonSecondTitle.setText(title);
    }

    /**
     * Overrides View.getTag with a String return, so it reports only what setTag(String) stored,
     * not an object passed to View.setTag(Object).
     */
    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public OnRadioButtonClicked getCallback() {
        return callback;
    }

    public void setCallback(OnRadioButtonClicked callback) {
        this.callback = callback;
    }
}
