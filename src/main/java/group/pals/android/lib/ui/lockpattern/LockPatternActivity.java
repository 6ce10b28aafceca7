/*
 * One screen serves both modes, chosen by the intent action: ACTION_CREATE_PATTERN records a
 * pattern, and any other action checks one. LockPatternView reports each finished drawing to
 * onPatternCreated or onPatternEntered. Creating keeps the first drawing in recordedPattern and
 * uses the confirming flag to tell it from the repeat. Checking hands each drawing to the static
 * checkCallback and counts failures in retries. Results: OK with EXTRA_PATTERN when created, OK
 * when checked, RESULT_FAILED after too many failures, CANCELED from the cancel button.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixreto.R;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/**
 * Creates an unlock pattern (drawn twice, then confirmed) or checks an entered one through the
 * check callback.
 */
public class LockPatternActivity extends Activity {

    /**
     * Intent actions for the two modes, and extra keys for the theme resource and the returned
     * pattern.
     */
    public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "group.pals.android.lib.ui.lockpattern.compare_pattern";
    public static final String EXTRA_THEME = "group.pals.android.lib.ui.lockpattern.theme";
    public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";

    /**
     * Result when the pattern was entered wrongly too many times.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    /**
     * Static and shared by every instance, so it must be set with setCheckCallback before a
     * checking screen receives a drawing.
     */
    private static CheckPassCallback checkCallback;

    private TextView textInfo;
    private LockPatternView lockPatternView;
    private Button buttonConfirm;
    private String recordedPattern;
    private boolean confirming;
    private int retries;

    public static void setCheckCallback(CheckPassCallback callback) {
        checkCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes from the intent and is set before super.onCreate so it applies to the
        // layout.
        setTheme(getIntent().getIntExtra(EXTRA_THEME, R.style.Alp_Theme_Default));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alp_lock_pattern_activity);

        textInfo = (TextView) findViewById(R.id.alp_textview_info);
        lockPatternView = (LockPatternView) findViewById(R.id.alp_view_lock_pattern);
        buttonConfirm = (Button) findViewById(R.id.alp_button_confirm);
        // Any action other than ACTION_CREATE_PATTERN, including none, means checking.
        final boolean creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());

        findViewById(R.id.alp_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second press: the repeat has matched, so the recorded pattern is returned as a
                // char array. First press: the screen switches to confirming and waits for the
                // repeat with the button disabled.
                if (confirming) {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_PATTERN, recordedPattern.toCharArray());
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    confirming = true;
                    showInfo(R.string.alp_msg_redraw_pattern_to_confirm);
                    buttonConfirm.setText(R.string.alp_cmd_confirm);
                    buttonConfirm.setEnabled(false);
                    lockPatternView.clearPattern();
                }
            }
        });
        // Disabled until a usable drawing exists; checking mode hides it, since a correct drawing
        // finishes the screen on its own.
        buttonConfirm.setEnabled(false);
        if (!creating) {
            buttonConfirm.setVisibility(View.GONE);
        }
        showInfo(creating ? R.string.alp_msg_draw_an_unlock_pattern : R.string.alp_msg_draw_pattern_to_unlock);

        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                showInfo(R.string.alp_msg_release_finger_when_done);
            }

            @Override
            public void onPatternDetected(String pattern) {
                if (creating) {
                    onPatternCreated(pattern);
                } else {
                    onPatternEntered(pattern);
                }
            }
        });
    }

    private void showInfo(int stringId) {
        textInfo.setText(stringId);
    }

    private void onPatternCreated(String pattern) {
        // The pattern string has one digit per cell, so its length is the number of dots joined.
        int minDots = getResources().getInteger(R.integer.alp_pkey_display_min_wired_dots_default);
        // Confirming is tested first, so during the repeat a short drawing counts only as a
        // mismatch and is not cleared.
        if (confirming) {
            boolean matches = pattern.equals(recordedPattern);
            showInfo(matches ? R.string.alp_msg_your_new_unlock_pattern : R.string.alp_msg_try_again);
            buttonConfirm.setEnabled(matches);
        } else if (pattern.length() < minDots) {
            textInfo.setText(getString(R.string.alp_pmsg_connect_x_dots, minDots));
            lockPatternView.clearPattern();
        } else {
            recordedPattern = pattern;
            showInfo(R.string.alp_msg_pattern_recorded);
            buttonConfirm.setEnabled(true);
        }
    }

    private void onPatternEntered(String pattern) {
        // The retry counter lives on the activity, so it adds up across drawings for the life of
        // this screen.
        checkCallback.doTry(pattern, new PassCheckResultCallback() {
            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed() {
                retries++;
                // With a maximum of 5, the fifth failure ends the screen with RESULT_FAILED;
                // earlier failures clear the drawing for another try.
                if (retries >= getResources().getInteger(R.integer.alp_pkey_display_max_retry_default)) {
                    setResult(RESULT_FAILED);
                    finish();
                } else {
                    showInfo(R.string.alp_msg_try_again);
                    lockPatternView.clearPattern();
                }
            }
        });
    }
}
