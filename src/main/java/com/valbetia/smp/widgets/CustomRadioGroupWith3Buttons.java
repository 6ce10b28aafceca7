/*
 * A compound view with three radio buttons, inflated from its own layout, that tracks the chosen
 * one in a State field. Each button's click runs changeState, which checks that button, unchecks
 * the other two and stores the state. It then tells an optional listener the new state together
 * with the String tag held here. setState takes the same route without the listener, and the
 * protected setInitialState lets subclasses mark one button as checked without touching the
 * others. The title text views beside the buttons are exposed through getters and setters.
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

public class CustomRadioGroupWith3Buttons extends RelativeLayout {

	public enum State {
		LEFT,
		CENTER,
		RIGHT
	}
	
	public interface OnRadioButtonClicked {
		void onThreeBtnRadioClick(State state, String tag);
	}

	protected RadioButton radioButtonLeft;
	protected RadioButton radioButtonCenter;
	protected RadioButton radioButtonRight;
	protected TextView radioButtonLeftTitle;
	protected TextView radioButtonCenterTitle;
	protected TextView radioButtonRightTitle;
	/**
	 * Null until setInitialState, setState or a click assigns it.
	 */
	protected State state;
	protected String tag;
	private OnRadioButtonClicked callback;

	public CustomRadioGroupWith3Buttons(Context context, AttributeSet attrs) {
		super(context, attrs);

        ((LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_radio_group_3btns, this, true);

        radioButtonLeft = (RadioButton) findViewById(R.id.radioButtonLeft);
        radioButtonCenter = (RadioButton) findViewById(R.id.radioButtonCenter);
        radioButtonRight = (RadioButton) findViewById(R.id.radioButtonRight);

        radioButtonLeftTitle = (TextView) findViewById(R.id.radioButtonLeftTitle);
        radioButtonCenterTitle = (TextView) findViewById(R.id.radioButtonCenterTitle);
        radioButtonRightTitle = (TextView) findViewById(R.id.radioButtonRightTitle);

        // Because changeState runs first, a listener that calls getState sees the value just
        // chosen; with no callback set, the click still updates the buttons and the state.
        radioButtonLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(State.LEFT);
				if (callback != null) {
					callback.onThreeBtnRadioClick(getState(), getTag());
				}
			}
		});

        radioButtonCenter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(State.CENTER);
				if (callback != null) {
					callback.onThreeBtnRadioClick(getState(), getTag());
				}
			}
		});

        radioButtonRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(State.RIGHT);
				if (callback != null) {
					callback.onThreeBtnRadioClick(getState(), getTag());
				}
			}
		});
	}

	/**
	 * Checks only the chosen button, so the other two keep whatever checked state they had; a null
	 * argument is ignored.
	 */
	protected void setInitialState(State state) {
	    if (state != null) {
	        switch (state) {
	            case LEFT:
	                radioButtonLeft.setChecked(true);
	                this.state = state;
	                break;
	            case CENTER:
	                radioButtonCenter.setChecked(true);
	                this.state = state;
	                break;
	            case RIGHT:
	                radioButtonRight.setChecked(true);
	                this.state = state;
	                break;
            default:
                break;
	        }
	    }
	}

	/**
	 * All three buttons are set on every call, so switching from LEFT to RIGHT unchecks left and
	 * checks right in one pass, and exactly one stays checked.
	 */
	protected void changeState(State state) {
	    switch (state) {
            case LEFT:
                radioButtonLeft.setChecked(true);
                radioButtonCenter.setChecked(false);
                radioButtonRight.setChecked(false);
                this.state = state;
                break;
            case CENTER:
                radioButtonLeft.setChecked(false);
                radioButtonCenter.setChecked(true);
                radioButtonRight.setChecked(false);
                this.state = state;
                break;
            case RIGHT:
                radioButtonLeft.setChecked(false);
                radioButtonCenter.setChecked(false);
                radioButtonRight.setChecked(true);
                this.state = state;
                break;
            default:
                break;
        }
	}

    public TextView getRadioButtonLeftTitle() {
        return radioButtonLeftTitle;
    }

    public void setRadioButtonLeftTitle(String title) {
        this.radioButtonLeftTitle.setText(title);
    }

    public TextView getRadioButtonCenterTitle() {
        return radioButtonCenterTitle;
    }

    public void setRadioButtonCenterTitle(String title) {
        this.radioButtonCenterTitle.setText(title);
    }

    public TextView getRadioButtonRightTitle() {
        return radioButtonRightTitle;
    }

    public void setRadioButtonRightTitle(String title) {
        this.radioButtonRightTitle.setText(title);
    }

    public State getState() {
        return state;
    }

    /**
     * Routes through changeState, so the buttons follow the new value, but no callback is sent.
     */
    public void setState(State state) {
        changeState(state);
    }

    public OnRadioButtonClicked getCallback() {
        return callback;
    }

    public void setCallback(OnRadioButtonClicked callback) {
        this.callback = callback;
    }

    /**
     * Covariant override of View.getTag that returns the String field, so an object stored with
     * View.setTag(Object) is not returned here.
     */
    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
