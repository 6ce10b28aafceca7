/*
 * Builds the header shown above the settings list: a title, a sign-out row, a storage usage line
 * and three radio groups for notifications, message text size and display theme. The constructor
 * inflates the layout into this view and then runs each setup step. Each step reads the saved
 * choice from SettingsUtils and uses it as the group's starting state by enum ordinal. Clicks come
 * back through the two radio callbacks, which write the chosen ordinal under the same key, so each
 * setting is kept as an index into its State enum. The sign-out row asks for confirmation before
 * asking the application to end itself.
 */
package com.valbetia.smp.fragments.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.OfflineApplication;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.widgets.CustomRadioGroupWith2Buttons;
import com.valbetia.smp.widgets.CustomRadioGroupWith3Buttons;
import com.valbetia.smpwrapper.Initializer;

import java.text.DecimalFormat;

public class FragmentSettingsListHeader extends RelativeLayout
    implements CustomRadioGroupWith3Buttons.OnRadioButtonClicked, CustomRadioGroupWith2Buttons.OnRadioButtonClicked
{
    private final String TAG = "FragmentSettingsListHeader";
    /**
     * Tags for the two three-button groups. Both groups report through onThreeBtnRadioClick, and
     * the tag is the only way that callback tells them apart.
     */
    private final String MESSAGE_RADIO_GROUP_TAG = "message_radio_group";
    private final String DISPLAY_RADIO_GROUP_TAG = "display_radio_group";

    /**
     * Kept from the constructor. The sign-out path checks whether it is an Activity, and the theme
     * callback casts getContext() to Activity, so the header expects to be built with an activity.
     */
    protected Context context;
    /**
     * Shared settings store: each group's setting is read once at setup and written on every radio
     * click.
     */
    protected SettingsUtils settingsUtils;

    public FragmentSettingsListHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_settings_header, this, true);

        // Assigned before the setup calls below, which read saved settings from it. The layout is
        // already inflated into this view with attachToRoot true, so findViewById in each setup
        // step finds its children here.
        this.settingsUtils = SettingsUtils.getInstance(getContext());

        setupTitle();
        setupSignout();
        setupStorageUse();
        setupNotifications();
        setupMessageTextSize();
        setupDisplayTheme();
    }

    protected void setupTitle()
    {
        TextView settingsTitle = (TextView) findViewById(R.id.fragmentSettingsTitle);
        settingsTitle.setTypeface(FontLoader.dinproMedium);
        settingsTitle.setText(getResources().getString(R.string.fragment_settings_title));
    }

    protected void setupSignout()
    {
        RelativeLayout signoutLayout = (RelativeLayout) findViewById(R.id.signoutLayout);
        signoutLayout.setOnClickListener(new SignoutClickListener());

        TextView signoutTitle = (TextView) findViewById(R.id.fragmentSettingsSignOut);
        signoutTitle.setTypeface(FontLoader.dinproRegular);
    }

    /**
     * Indexed by the power of 1024 that bytesToUnits computes: index 0 is bytes and index 4 is
     * terabytes.
     */
    private static final String[] FILESIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };
    private static final String bytesToUnits(long bytes)
    {
        // Picks the largest 1024-based unit and formats the value with one decimal
        String result;

        // Zero and negative counts are shown as 0 B, which also keeps log10 from receiving zero or
        // a negative value.
        if (bytes <= 0)
        {
            result = "0 B";
        }
        else
        {
            // Truncated log base 1024: for 1536 bytes, log10(1536)/log10(1024) is about 1.06,
            // which gives index 1 (KB).
            int unitIndex = (int) (Math.log10(bytes) / Math.log10(1024));
            double size = bytes / Math.pow(1024, unitIndex);
            // 1536 divided by 1024 gives 1.5, printed as 1.5 KB. The pattern drops a zero decimal,
            // so 2048 prints as 2 KB, and it groups thousands with commas.
            result = new DecimalFormat("#,##0.#").format(size) + ' ' + FILESIZE_UNITS[unitIndex];
        }

        return result;
    }
    protected void setupStorageUse()
    {
        TextView storageUsageTitle = (TextView) findViewById(R.id.fragmentSettingsStorageUsageTitle);
        storageUsageTitle.setTypeface(FontLoader.dinproRegular);
        storageUsageTitle.setText(getResources().getString(R.string.fragment_settings_storage_usage_title));

        TextView storageUsageValue = (TextView) findViewById(R.id.fragmentSettingsStorageUsageValue);
        Initializer init = Initializer.getInstance(context);
        // Both figures come from the Initializer singleton for this context. Usage is shown
        // against the available figure, not against a total.
        long usage = init.getStorageUsage();
        long avail = init.getStorageAvailable();

        // The percent pattern multiplies the ratio by 100, so 512 MB used of 2 GB available gives
        // 0.25 and prints 25.00%. The cast to double keeps the long division from truncating to
        // zero.
        storageUsageValue.setText(bytesToUnits(usage) + " of " + bytesToUnits(avail) + " used [" + new DecimalFormat("#0.00%").format((double)(usage) / avail) + "]");
        storageUsageValue.setTypeface(FontLoader.dinproLight);
    }

    protected void setupNotifications()
    {
        // The stored int is used as an index into State.values(), so it must be a valid ordinal of
        // the two-button State. onTwoBtnRadioClick writes exactly these ordinals back.
        int savedState = settingsUtils.getSetting("setting_notifications");

        TextView notificationsTitle = (TextView) findViewById(R.id.fragmentSettingsNotificationsTitle);
        notificationsTitle.setText(getResources().getString(R.string.fragment_settings_notifications_title));
        notificationsTitle.setTypeface(FontLoader.dinproRegular);

        LinearLayout notificationRadioGroup = (LinearLayout) findViewById(R.id.fragmentSettingsNotificationRadioGroup);

        CustomRadioGroupWith2Buttons customNotificationGroupMessage = new CustomRadioGroupWith2Buttons(context, null);
        // No tag is set on this group, and onTwoBtnRadioClick treats any two-button click as the
        // notification setting.
        customNotificationGroupMessage.setCallback(this);
        customNotificationGroupMessage.setState(CustomRadioGroupWith2Buttons.State.values()[savedState]);
        customNotificationGroupMessage.getRadioButtonFirstTitle().setTypeface(FontLoader.dinproLight);
        customNotificationGroupMessage.getRadioButtonFirstTitle().setText(getResources().getString(R.string.fragment_settings_notifications_sound));
        customNotificationGroupMessage.getRadioButtonSecondTitle().setTypeface(FontLoader.dinproLight);
        customNotificationGroupMessage.getRadioButtonSecondTitle().setText(getResources().getString(R.string.fragment_settings_notifications_vibrate));

        notificationRadioGroup.addView(customNotificationGroupMessage);
    }

    protected void setupMessageTextSize()
    {
        // Same ordinal round trip as for notifications, but against the three-button State: LEFT,
        // CENTER and RIGHT are labelled small, medium and large.
        int savedState = settingsUtils.getSetting("setting_message_text_size");

        TextView messagesTitle = (TextView) findViewById(R.id.fragmentSettingsMessageTitle);
        messagesTitle.setTypeface(FontLoader.dinproRegular);
        messagesTitle.setText(getResources().getString(R.string.fragment_settings_message_title));

        LinearLayout messageRadioGroup = (LinearLayout) findViewById(R.id.fragmentSettingsMessageRadioGroup);

        CustomRadioGroupWith3Buttons customRadioGroupMessage = new CustomRadioGroupWith3Buttons(context, null);
        customRadioGroupMessage.setCallback(this);
        // This tag is what makes onThreeBtnRadioClick save clicks from this group under the
        // text-size key.
        customRadioGroupMessage.setTag(MESSAGE_RADIO_GROUP_TAG);
        customRadioGroupMessage.setState(CustomRadioGroupWith3Buttons.State.values()[savedState]);
        customRadioGroupMessage.getRadioButtonLeftTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupMessage.getRadioButtonLeftTitle().setText(getResources().getString(R.string.fragment_settings_message_small));
        customRadioGroupMessage.getRadioButtonCenterTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupMessage.getRadioButtonCenterTitle().setText(getResources().getString(R.string.fragment_settings_message_medium));
        customRadioGroupMessage.getRadioButtonRightTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupMessage.getRadioButtonRightTitle().setText(getResources().getString(R.string.fragment_settings_message_large));

        messageRadioGroup.addView(customRadioGroupMessage);
    }

    protected void setupDisplayTheme()
    {
        // The stored ordinal picks the starting button. LEFT, CENTER and RIGHT are labelled
        // default, navy blue and brown, matching the themes chosen in onThreeBtnRadioClick.
        int savedState = settingsUtils.getSetting("setting_display_theme");

        TextView displayTitle = (TextView) findViewById(R.id.fragmentSettingsDisplayTitle);
        displayTitle.setTypeface(FontLoader.dinproRegular);
        displayTitle.setText(getResources().getString(R.string.fragment_settings_display_title));

        LinearLayout displayRadioGroup = (LinearLayout) findViewById(R.id.fragmentSettingsDisplayRadioGroup);

        CustomRadioGroupWith3Buttons customRadioGroupDisplay = new CustomRadioGroupWith3Buttons(context, null);
        customRadioGroupDisplay.setCallback(this);
        customRadioGroupDisplay.setTag(DISPLAY_RADIO_GROUP_TAG);
        customRadioGroupDisplay.setState(CustomRadioGroupWith3Buttons.State.values()[savedState]);
        customRadioGroupDisplay.getRadioButtonLeftTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupDisplay.getRadioButtonLeftTitle().setText(getResources().getString(R.string.fragment_settings_display_default));
        customRadioGroupDisplay.getRadioButtonCenterTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupDisplay.getRadioButtonCenterTitle().setText(getResources().getString(R.string.fragment_settings_display_navy_blue));
        customRadioGroupDisplay.getRadioButtonRightTitle().setTypeface(FontLoader.dinproLight);
        customRadioGroupDisplay.getRadioButtonRightTitle().setText(getResources().getString(R.string.fragment_settings_display_brown));

        displayRadioGroup.addView(customRadioGroupDisplay);

    }

     /**
      * An inner class, so it can reach the enclosing header's context and TAG. Sign-out only goes
      * ahead through the dialog's yes branch.
      */
     class SignoutClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Asks for confirmation first, with title and text taken from string resources through
            // the stored context.
            DialogHelper.showCustomChoiceAlert(context, context.getString(R.string.proceed_sign_out), context.getString(R.string.proceed_sign_out_txt), new DialogHelper.CustomChoiceDialogCallback()
            {

                @Override
                public void onYes()
                {
                    Logging.i(TAG, "Signing Out...");
                    // Ending the app needs the OfflineApplication instance, which is reached only
                    // through an Activity. If either check fails, it is logged and nothing else
                    // happens.
                    if (context instanceof Activity)
                    {
                        Application application = ((Activity) context).getApplication();
                        if (application instanceof OfflineApplication)
                        {
                            ((OfflineApplication) application).killApplication();
                        }
                        else
                        {
                            Logging.e(TAG, "Application object is not instance of the OfflineApplication class.");
                        }
                    }
                    else
                    {
                        Logging.e(TAG, "Context is not an Activity object.");
                    }
                }

                @Override
                public void onNo()
                {
                    // Do nothing
                }
            });
        }
    }

    @Override
    public void onThreeBtnRadioClick(CustomRadioGroupWith3Buttons.State state, String tag)
    {
        // Every branch dispatches on the tag in the same way. The display group switches theme and
        // saves the ordinal, while the message group only saves it. A null or unknown tag saves
        // nothing.
        switch (state)
        {
            case LEFT:
                if (tag != null)
                {
                    if (tag.equalsIgnoreCase(DISPLAY_RADIO_GROUP_TAG))
                    {
                        // The theme is changed before the choice is stored. getContext() is cast
                        // to Activity, so this header must live in an activity.
                        ThemeUtils.changeToTheme((Activity) getContext(), ThemeUtils.THEME_DEFAULT);
                        settingsUtils.setSetting("setting_display_theme", CustomRadioGroupWith3Buttons.State.LEFT.ordinal());
                    }
                    else if (tag.equalsIgnoreCase(MESSAGE_RADIO_GROUP_TAG))
                    {
                        settingsUtils.setSetting("setting_message_text_size", CustomRadioGroupWith3Buttons.State.LEFT.ordinal());
                    }
                }
                break;

            case CENTER:
                if (tag != null)
                {
                    if (tag.equalsIgnoreCase(DISPLAY_RADIO_GROUP_TAG))
                    {
                        ThemeUtils.changeToTheme((Activity) getContext(), ThemeUtils.THEME_NAVY_BLUE);
                        settingsUtils.setSetting("setting_display_theme", CustomRadioGroupWith3Buttons.State.CENTER.ordinal());
                    }
                    else if (tag.equalsIgnoreCase(MESSAGE_RADIO_GROUP_TAG))
                    {
                        settingsUtils.setSetting("setting_message_text_size", CustomRadioGroupWith3Buttons.State.CENTER.ordinal());
                    }
                }
                break;

            case RIGHT:
                if (tag != null)
                {
                    if (tag.equalsIgnoreCase(DISPLAY_RADIO_GROUP_TAG))
                    {
                        ThemeUtils.changeToTheme((Activity) getContext(), ThemeUtils.THEME_BROWN);
                        settingsUtils.setSetting("setting_display_theme", CustomRadioGroupWith3Buttons.State.RIGHT.ordinal());
                    }
                    else if (tag.equalsIgnoreCase(MESSAGE_RADIO_GROUP_TAG))
                    {
                        settingsUtils.setSetting("setting_message_text_size", CustomRadioGroupWith3Buttons.State.RIGHT.ordinal());
                    }
                }
                break;
        }
    }

    @Override
    public void onTwoBtnRadioClick(
            CustomRadioGroupWith2Buttons.State state, String tag)
    {
        // The tag argument is ignored. The chosen State ordinal is stored as the notification
        // setting, which setupNotifications reads back.
        switch (state)
        {
            case FIRST:
                settingsUtils.setSetting("setting_notifications", CustomRadioGroupWith2Buttons.State.FIRST.ordinal());
                break;

            case SECOND:
                settingsUtils.setSetting("setting_notifications", CustomRadioGroupWith2Buttons.State.SECOND.ordinal());
                break;
        }
    }
}
