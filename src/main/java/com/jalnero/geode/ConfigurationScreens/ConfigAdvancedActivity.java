/*
 * Screen for a receiver's advanced settings: mask angle, SBAS system, correction source, baud rate
 * and a set of mode switches. On start it sends query commands, and the replies arrive as local
 * "nmea_message" broadcasts while the screen is resumed. The handlers update the controls and
 * store the reported values in two SharedPreferences files. Those stored values are the baseline
 * that settingsChanged compares the controls against to enable or disable the save button. Saving
 * stores the control values and sends matching set commands. A reset uses two flags to chain a
 * hard reset, a soft reset and a resend of default settings.
 */
package com.jalnero.geode.ConfigurationScreens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.jalnero.geode.Commands.Hemisphere.JascMsgCommand;
import com.jalnero.geode.Commands.Hemisphere.JbaudCommand;
import com.jalnero.geode.Commands.Hemisphere.JdiffCommand;
import com.jalnero.geode.Commands.Hemisphere.JmaskCommand;
import com.jalnero.geode.Commands.Hemisphere.JmodeCommand;
import com.jalnero.geode.Commands.Hemisphere.JnmeaCommand;
import com.jalnero.geode.Commands.Hemisphere.JnpCommand;
import com.jalnero.geode.Commands.Hemisphere.JresetCommand;
import com.jalnero.geode.Commands.Hemisphere.JsaveCommand;
import com.jalnero.geode.Commands.Hemisphere.JshowCommand;
import com.jalnero.geode.Commands.Hemisphere.JsignalCommand;
import com.jalnero.geode.Commands.Hemisphere.JwaasprnCommand;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.GeodeOptionsActivity;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.GeodeLogger;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.InputFilterMinMax;
import com.jalnero.geode.messages.JdiffxMessage;
import com.jalnero.geode.messages.JmodeMessage;
import com.jalnero.geode.messages.JmodesMessage;
import com.jalnero.geode.messages.JshowBaudMessage;
import com.jalnero.geode.messages.JshowMaskMessage;
import com.jalnero.geode.messages.JshowMessage;
import com.jalnero.geode.messages.JwaasprnMessage;
import com.jalnero.geode.messages.NmeaMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers called without a receiver (getNumber, getSelectedTag, selectButton, isChecked,
 * setChecked, sendCommand, sendCommandList, toggleTextViewVisibility) come from the
 * GeodeOptionsActivity superclass chain, as this class declares none of them.
 */
public class ConfigAdvancedActivity extends GeodeOptionsActivity {

    private static final String TAG = "ConfigAdvancedActivity";

    /**
     * Name of the preferences file holding the mask angle, SBAS, correction and baud keys. It is
     * used here as a SharedPreferences file name, not as a key.
     */
    public static final String NAME = "config_advanced";
    /**
     * Name of a second preferences file holding one boolean per receiver mode, keyed by the same
     * mode names that are sent in JmodeCommand.
     */
    public static final String MODE_PREFS = "mode_prefs";

    /**
     * Baseline values last saved by the user or reported by the receiver. settingsChanged reads
     * them to decide whether the save button is enabled.
     */
    SharedPreferences mPreferences;
    SharedPreferences mModePrefs;
    /**
     * Save button. Every handler that changes a control or the stored baseline recomputes its
     * enabled state from settingsChanged.
     */
    FloatingActionButton mFab;

    /**
     * Set by resetDevice and cleared by the reset replies handled in mBroadcastReceiver. If it is
     * still set when " Save Complete" arrives, the default configuration is sent.
     */
    boolean mResetting = false;

    /**
     * Set by a hard reset until its first startup or memory-reset reply sends the soft reset, so
     * the replies to that soft reset do not send another one.
     */
    boolean mHardResetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_advanced);

        // Get shared pref file
        mPreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        mModePrefs = getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE);

        // Setup floating action button for saving
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled right after saving because savePreferences commits the
                // control values as the new baseline, so the controls no longer differ from it.
                Snackbar.make(view, getString(R.string.options_save), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                savePreferences();
                mFab.setEnabled(false);
            }
        });

        EditText maskAngle = (EditText) findViewById(R.id.config_advanced_mask_angle);
        maskAngle.setFilters(new InputFilter[] {new InputFilterMinMax("0", "60")});
        maskAngle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        });
        maskAngle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the mask angle text, whether typed or set by setText, rechecks the
                // controls against the stored baseline.
                mFab.setEnabled(settingsChanged());
            }
        });

        // Toolbar setup
        Toolbar toolbar = (Toolbar) findViewById(com.jalnero.geode2a.R.id.toolbar);
        toolbar.setTitle(R.string.configure_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Receiver replies are handled only between onResume and onPause. Replies that arrive
        // while the screen is paused are not applied to the controls or the preferences.
        IntentFilter filter = new IntentFilter("nmea_message");
        getLocalBroadcastManager().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getLocalBroadcastManager().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDescriptionToggleClick(View view){
        // Maps each description title to its description text view. A click from any other view id
        // does nothing.
        switch(view.getId()){
            case R.id.config_advanced_correction_desc_title:
                toggleTextViewVisibility(R.id.config_advanced_correction_desc, view.getId());
                break;
            case R.id.config_advanced_mask_angle_desc_title:
                toggleTextViewVisibility(R.id.config_advanced_mask_angle_desc, view.getId());
                break;
            case R.id.config_advanced_mode_desc_title:
                toggleTextViewVisibility(R.id.config_advanced_mode_desc, view.getId());
                break;
            case R.id.config_advanced_reset_desc_title:
                toggleTextViewVisibility(R.id.config_advanced_reset_desc, view.getId());
                break;
            case R.id.config_advanced_sbas_desc_title:
                toggleTextViewVisibility(R.id.config_advanced_sbas_desc, view.getId());
                break;
        }
    }

    @Override
    protected void initPreferences() {
        // Saving stays disabled until a control differs from the stored values. The replies to
        // these queries update both the controls and the stored values.
        mFab.setEnabled(false);

        ArrayList<ReceiverCommand> commandList = new ArrayList<ReceiverCommand>();
        commandList.add(new JshowCommand());
        // The all-modes query is answered by a JMODES message handled by setModes. The single
        // GPSONLY query is answered by a JMODE message, which setMode applies only for that mode.
        commandList.add(JmodeCommand.createQueryAll());
        commandList.add(JmodeCommand.createQuery("GPSONLY"));
        commandList.add(JwaasprnCommand.createQuery());
        commandList.add(JdiffCommand.create("INCLUDE"));

        sendCommandList(commandList);
    }

    @Override
    protected void savePreferences() {
        // Both editors are filled from the current controls first. The same control values are
        // then used to build the commands, so the stored baseline matches what is sent.
        SharedPreferences.Editor editor = mPreferences.edit();
        SharedPreferences.Editor modeEditor = mModePrefs.edit();
        editor.putInt("key_advanced_mask_angle", getNumber(R.id.config_advanced_mask_angle));
        editor.putString("key_advanced_sbas", getSelectedTag(R.id.config_advanced_sbas_container));
        editor.putString("key_advanced_correction", getSelectedTag(R.id.config_advanced_correction_container));
        editor.putString("key_advanced_baud", getSelectedTag(R.id.config_advanced_baud_container));

        modeEditor.putBoolean("SURETRACK", isChecked(R.id.config_advanced_mode_sure_track));
        modeEditor.putBoolean("GLOFIX", isChecked(R.id.config_advanced_mode_rtcm));
        modeEditor.putBoolean("GPSONLY", isChecked(R.id.config_advanced_mode_gps_only));
        modeEditor.putBoolean("MIXED", isChecked(R.id.config_advanced_mode_mixed));
        modeEditor.putBoolean("NULLNMEA", isChecked(R.id.config_advanced_mode_null_nmea));
        modeEditor.putBoolean("SBASR", isChecked(R.id.config_advanced_mode_sbas_ranging));
        modeEditor.putBoolean("TUNNEL", isChecked(R.id.config_advanced_mode_tunnel));

        // Every mode is sent with an explicit on or off value, so a mode whose switch is unchecked
        // is turned off rather than left as it was.
        ArrayList<ReceiverCommand> commandList = new ArrayList<ReceiverCommand>();
        commandList.add(JmodeCommand.createSetEnabled("SURETRACK", isChecked(R.id.config_advanced_mode_sure_track)));
        commandList.add(JmodeCommand.createSetEnabled("GLOFIX", isChecked(R.id.config_advanced_mode_rtcm)));
        commandList.add(JmodeCommand.createSetEnabled("GPSONLY", isChecked(R.id.config_advanced_mode_gps_only)));
        commandList.add(JmodeCommand.createSetEnabled("MIXED", isChecked(R.id.config_advanced_mode_mixed)));
        commandList.add(JmodeCommand.createSetEnabled("NULLNMEA", isChecked(R.id.config_advanced_mode_null_nmea)));
        commandList.add(JmodeCommand.createSetEnabled("SBASR", isChecked(R.id.config_advanced_mode_sbas_ranging)));
        commandList.add(JmodeCommand.createSetEnabled("TUNNEL", isChecked(R.id.config_advanced_mode_tunnel)));
        // The EXCLUDE ALL diff command is placed before the source-set command built from the
        // selected correction tag.
        commandList.add(JdiffCommand.create("EXCLUDE", "ALL"));
        commandList.add(JdiffCommand.createSourceSet(getSelectedTag(R.id.config_advanced_correction_container)));
        commandList.add(JmaskCommand.createSet(getNumber(R.id.config_advanced_mask_angle)));
        commandList.add(JbaudCommand.createSet(getSelectedTag(R.id.config_advanced_baud_container)));
        commandList.add(JwaasprnCommand.createSet(getSelectedTag(R.id.config_advanced_sbas_container)));
        // The save command goes last, after every set command in the list.
        commandList.add(JsaveCommand.create());

        sendCommandList(commandList);
        // commit writes synchronously after the commands are queued. When " Save Complete" later
        // arrives, requestSettingsFromService re-queries the receiver, and the replies overwrite
        // these values with what the receiver reports.
        editor.commit();
        modeEditor.commit();
    }

    /**
     * Checkbox click handler. It only recomputes the save button; the checked state itself is read
     * later by savePreferences and settingsChanged.
     */
    public void onClickReceiverCheckBox(View view){
        mFab.setEnabled(settingsChanged());
    }

    public void onCorrectionButtonClick(View view){
        selectButton(view.getId(), R.id.config_advanced_correction_container);
        mFab.setEnabled(settingsChanged());
    }

    public void onSbasButtonClick(View view){
        selectButton(view.getId(), R.id.config_advanced_sbas_container);
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Decrements the typed angle by one, so "15" becomes "14". Empty or non-numeric text is only
     * logged and the field is left unchanged. setText also fires the text watcher.
     */
    public void onMaskAnglePlusMinusClick(View view){
        EditText maskAngle = (EditText) findViewById(R.id.config_advanced_mask_angle);
        String angle = maskAngle.getText().toString();
        try {
            int angleInt = Integer.parseInt(angle);
            angle = "" + (angleInt - 1);
            maskAngle.setText(angle);
        } catch (NumberFormatException e){
            Log.d(TAG, "Number format exception parsing int from mask angle");
        }

        mFab.setEnabled(settingsChanged());
    }

    /**
     * Increments the typed angle by one, so "15" becomes "16". Unparseable text is logged and left
     * unchanged, as in the minus handler.
     */
    public void onMaskAnglePlusButtonClick(View view){
        EditText maskAngle = (EditText) findViewById(R.id.config_advanced_mask_angle);
        String angle = maskAngle.getText().toString();
        try {
            int angleInt = Integer.parseInt(angle);
            angle = "" + (angleInt + 1);
            maskAngle.setText(angle);
        } catch (NumberFormatException e){
            Log.d(TAG, "Number format exception parsing int from mask angle");
        }

        mFab.setEnabled(settingsChanged());
    }

    /**
     * Shows the angle reported by the receiver and stores it as the baseline. setText fires the
     * text watcher before the new value is stored, so that check can compare against the old
     * baseline. The call at the end recomputes the button after the store.
     */
    public void updateMaskAngle(int maskAngle){
        EditText maskAngleView = (EditText) findViewById(R.id.config_advanced_mask_angle);
        try {
            maskAngleView.setText(Integer.toString(maskAngle));

            // apply updates the in-memory preferences at once, so the settingsChanged call below
            // already sees the new angle.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("key_advanced_mask_angle", maskAngle);
            editor.apply();
        } catch (NumberFormatException e){
            Log.d(TAG, "Number format exception parsing int from mask angle");
        }
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Selects the baud button whose tag matches the reported value and stores that value as the
     * baseline. The stored value is the reported string itself, not the tag read back from the
     * container.
     */
    public void updateBaud(String baud){
        selectByTag(R.id.config_advanced_baud_container, baud);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("key_advanced_baud", baud);
        editor.apply();

        mFab.setEnabled(settingsChanged());
    }

    public void onBaudButtonClick(View view){
        selectButton(view.getId(), R.id.config_advanced_baud_container);
        mFab.setEnabled(settingsChanged());
    }

    /**
     * The positive button is the cancel action and does nothing. The negative button starts a soft
     * reset and the neutral button a hard reset. Dismissing the dialog sends no command.
     */
    public void onFactoryResetButtonClick(View view){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.config_advanced_reset_title);
        alertDialogBuilder.setMessage(R.string.config_advanced_reset_message);
        alertDialogBuilder.setIcon(R.drawable.ic_alert_black_18dp);

        alertDialogBuilder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        alertDialogBuilder.setNegativeButton(R.string.config_advanced_soft_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDevice(false);
            }
        });

        alertDialogBuilder.setNeutralButton(R.string.config_advanced_hard_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDevice(true);
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Both flags are set before the reset command is sent, so replies handled afterwards see the
     * sequence in progress. A soft reset clears mHardResetting, which ends the hard-reset
     * chaining.
     */
    public void resetDevice(boolean hard){
        mResetting = true;
        mHardResetting = hard;
        sendCommand(new JresetCommand(hard));
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.config_advanced_resetting_message), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }


    /**
     * Same queries as initPreferences, except the separate GPSONLY mode query. It does not disable
     * the save button. It runs on every " Save Complete" reply, after user saves and after resets.
     */
    protected void requestSettingsFromService(){
        ArrayList<ReceiverCommand> commandList = new ArrayList<ReceiverCommand>();
        commandList.add(JshowCommand.create());
        commandList.add(JmodeCommand.createQueryAll());
        commandList.add(JwaasprnCommand.createQuery());
        commandList.add(JdiffCommand.create("INCLUDE"));
        sendCommandList(commandList);
    }

    /**
     * Every flag starts false, so a mode missing from the list is unchecked and stored as false.
     * For example, ["GPSONLY", "GLOOFF"] checks GPS-only and SureTrack and clears the other five.
     * Unknown names are ignored and duplicates change nothing.
     */
    public void setModes(List<String> modes){
        SharedPreferences.Editor editor = mModePrefs.edit();

        boolean SURETRACK = false;
        boolean GLOFIX = false;
        boolean GPSONLY = false;
        boolean MIXED = false;
        boolean NULLNMEA = false;
        boolean SBASR = false;
        boolean TUNNEL = false;

        for(String mode : modes){
            switch(mode){
                case "GPSONLY":
                    GPSONLY = true;
                    break;
                case "GLOFIX":
                    GLOFIX = true;
                    break;
                case "NULLNMEA":
                    NULLNMEA = true;
                    break;
                case "SBASR":
                    SBASR = true;
                    break;
                case "SURETRACK":
                    SURETRACK = true;
                    break;
                case "TUNNEL":
                    TUNNEL = true;
                    break;
                case "GLOOFF": // GLOOFF is shown on the SureTrack switch
                    SURETRACK = true;
                    break;
                case "MIXED":
                    MIXED = true;
                    break;
            }
        }

        setChecked(R.id.config_advanced_mode_gps_only, GPSONLY);
        setChecked(R.id.config_advanced_mode_sure_track, SURETRACK);
        setChecked(R.id.config_advanced_mode_mixed, MIXED);
        setChecked(R.id.config_advanced_mode_null_nmea, NULLNMEA);
        setChecked(R.id.config_advanced_mode_sbas_ranging, SBASR);
        setChecked(R.id.config_advanced_mode_tunnel, TUNNEL);
        setChecked(R.id.config_advanced_mode_rtcm, GLOFIX);

        // The stored values are the same seven flags applied to the switches, so after this call
        // none of the switches differs from its stored value.
        editor.putBoolean("GPSONLY", GPSONLY);
        editor.putBoolean("SURETRACK", SURETRACK);
        editor.putBoolean("MIXED", MIXED);
        editor.putBoolean("NULLNMEA", NULLNMEA);
        editor.putBoolean("SBASR", SBASR);
        editor.putBoolean("TUNNEL", TUNNEL);
        editor.putBoolean("GLOFIX", GLOFIX);

        editor.apply();

        mFab.setEnabled(settingsChanged());
    }

    /**
     * Only GPSONLY is applied. A JMODE reply for any other mode changes no switch or preference
     * and only recomputes the save button.
     */
    public void setMode(JmodeMessage message){
        switch(message.getMode()){
            case "GPSONLY":
                setChecked(R.id.config_advanced_mode_gps_only, message.isEnabled());
                SharedPreferences.Editor editor = mModePrefs.edit();
                editor.putBoolean("GPSONLY", message.isEnabled());
                editor.apply();
        }
        mFab.setEnabled(settingsChanged());
    }

    public void setSbas(JwaasprnMessage message){
        // The checks run in a fixed order: EGNOS, GAGAN, MSAS, SDCM, WAAS, then Auto. The first
        // match wins, so a message reporting more than one system selects the earliest in this
        // order.
        if(message.isEgnos())
            selectButton(R.id.config_adv_sbas_egnos, R.id.config_advanced_sbas_container);
        else if (message.isGagan())
            selectButton(R.id.config_adv_sbas_gagan, R.id.config_advanced_sbas_container);
        else if(message.isMsas())
            selectButton(R.id.config_adv_sbas_msas, R.id.config_advanced_sbas_container);
        else if(message.isSdcm())
            selectButton(R.id.config_adv_sbas_sdcm, R.id.config_advanced_sbas_container);
        else if (message.isWaas())
            selectButton(R.id.config_adv_sbas_waas, R.id.config_advanced_sbas_container);
        else if (message.isAuto())
            selectButton(R.id.config_adv_sbas_auto, R.id.config_advanced_sbas_container);
        else
            //Display 'None' if WAAS doesn't indicate a system.
            selectButton(R.id.config_adv_sbas_none, R.id.config_advanced_sbas_container);

        // The stored value is read back from the selected button's tag, so it matches what
        // getSelectedTag returns in settingsChanged.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("key_advanced_sbas", getSelectedTag(R.id.config_advanced_sbas_container));
        editor.apply();

        mFab.setEnabled(settingsChanged());
    }

    public void setCorrection(JdiffxMessage message){
        // Auto is checked before NTRIP. A message that is neither selects the SBAS correction
        // button.
        if(message.isAuto())
            selectButton(R.id.config_adv_correction_auto, R.id.config_advanced_correction_container);
        else if(message.isNtrip())
            selectButton(R.id.config_adv_correction_ntrip, R.id.config_advanced_correction_container);
        else
            selectButton(R.id.config_adv_correction_sbas, R.id.config_advanced_correction_container);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("key_advanced_correction", getSelectedTag(R.id.config_advanced_correction_container));
        editor.apply();

        mFab.setEnabled(settingsChanged());
    }

    /**
     * Dispatches each receiver reply by its message type to the handler that updates controls and
     * stored values. Types not listed here are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents sent without the message extra are skipped before any cast.
            if (!intent.hasExtra("nmea_message"))
                return;

            NmeaMessage message = intent.getParcelableExtra("nmea_message");

            // Some accessor in this block declares ParseException. One catch covers every case, so
            // a message that fails to parse is logged with its text and the remaining handling for
            // it is skipped.
            try {
                switch (message.getMessageType()) {
                    case "JSHOW":
                        JshowMessage jshowMessage = (JshowMessage) message;
                        switch (jshowMessage.getChildType()) {
                            case "BAUD":
                                JshowBaudMessage baudMessage = (JshowBaudMessage) jshowMessage.getChild();
                                // Baud replies for other ports are ignored, so only this port's
                                // rate updates the baud buttons.
                                if (baudMessage.isThisPort())
                                    updateBaud(baudMessage.getBaud());
                                break;

                            case "MASK":
                                JshowMaskMessage maskMessage = (JshowMaskMessage) jshowMessage.getChild();
                                // A mask reply without an angle leaves the field and the stored
                                // angle unchanged.
                                if (maskMessage.hasAngle())
                                    updateMaskAngle(maskMessage.getAngle());
                                break;
                        }
                        break;

                    case "JDIFFX":
                        JdiffxMessage jdiffxMessage = (JdiffxMessage) message;
                        setCorrection(jdiffxMessage);
                        break;

                    case "JWAASPRN":
                        JwaasprnMessage jwaasprnMessage = (JwaasprnMessage) message;
                        setSbas(jwaasprnMessage);
                        break;

                    case "JMODE":
                        JmodeMessage jmodeMessage = (JmodeMessage) message;
                        setMode(jmodeMessage);
                        break;

                    case "JMODES":
                        JmodesMessage jmodesMessage = (JmodesMessage) message;
                        setModes(jmodesMessage.getModes());
                        break;

                    // After a hard reset, the first startup or memory-reset message clears the flag
                    // and sends a soft reset. resetDevice sets the flag again, so the next reply is
                    // still handled as part of the sequence; the soft reset's own startup or
                    // memory-reset replies send no further reset.
                    case "STARTED":
                        if(mResetting && mHardResetting){
                            mResetting = false;
                            resetDevice(false);
                        }
                        break;

                    // The type string is matched exactly, including its leading space, as is "
                    // Save Complete" below.
                    case " Resetting Memory":
                        if(mResetting && mHardResetting){
                            mResetting = false;
                            resetDevice(false);
                        }
                        break;

                    case " Save Complete":
                        // mResetting is cleared before the defaults are sent, so a later " Save
                        // Complete" only triggers the re-query. Re-querying after every save
                        // refreshes the controls and stored values from the receiver.
                        if(mResetting) {
                            mResetting = false;
                            sendDefaultsToService();
                        }

                        requestSettingsFromService();
                        break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                GeodeLogger.writeToLogFile("Parsing error on: " + message);
            }
        }
    };

    /**
     * Returns true when any control differs from the last value saved or reported by the receiver,
     * and drives whether the save button is enabled. A preference missing from storage falls back
     * to GeodeSettings defaults.
     */
    private boolean settingsChanged(){
        int maskAngle = mPreferences.getInt("key_advanced_mask_angle", GeodeSettings.getIntDefault("key_advanced_mask_angle"));
        String sbas = mPreferences.getString("key_advanced_sbas", GeodeSettings.getStringDefault("key_advanced_sbas"));
        String correction = mPreferences.getString("key_advanced_correction", GeodeSettings.getStringDefault("key_advanced_correction"));
        String baud = mPreferences.getString("key_advanced_baud", GeodeSettings.getStringDefault("key_advanced_baud"));
        boolean sureTrack = mModePrefs.getBoolean("SURETRACK", GeodeSettings.getBoolDefault("SURETRACK"));
        boolean rtcm = mModePrefs.getBoolean("GLOFIX", GeodeSettings.getBoolDefault("GLOFIX"));
        boolean gpsOnly = mModePrefs.getBoolean("GPSONLY", GeodeSettings.getBoolDefault("GPSONLY"));
        boolean mixed = mModePrefs.getBoolean("MIXED", GeodeSettings.getBoolDefault("MIXED"));
        boolean nullNmea = mModePrefs.getBoolean("NULLNMEA", GeodeSettings.getBoolDefault("NULLNMEA"));
        boolean sbasRanging = mModePrefs.getBoolean("SBASR", GeodeSettings.getBoolDefault("SBASR"));
        boolean tunnel = mModePrefs.getBoolean("TUNNEL", GeodeSettings.getBoolDefault("TUNNEL"));

        // Returns on the first difference found. For example, a stored angle of 10 with the field
        // showing 12 returns true, whatever the other controls show.
        if(maskAngle != getNumber(R.id.config_advanced_mask_angle))
            return true;
        if(!sbas.equals(getSelectedTag(R.id.config_advanced_sbas_container)))
            return true;
        if(!correction.equals(getSelectedTag(R.id.config_advanced_correction_container)))
            return true;
        if(!baud.equals(getSelectedTag(R.id.config_advanced_baud_container)))
            return true;
        if(sureTrack != isChecked(R.id.config_advanced_mode_sure_track))
            return true;
        if(rtcm != isChecked(R.id.config_advanced_mode_rtcm))
            return true;
        if(gpsOnly != isChecked(R.id.config_advanced_mode_gps_only))
            return true;
        if(mixed != isChecked(R.id.config_advanced_mode_mixed))
            return true;
        if(nullNmea != isChecked(R.id.config_advanced_mode_null_nmea))
            return true;
        if(sbasRanging != isChecked(R.id.config_advanced_mode_sbas_ranging))
            return true;
        if(tunnel != isChecked(R.id.config_advanced_mode_tunnel))
            return true;

        return false;
    }

    /**
     * Sends a fixed default configuration. Port A is set to 115200 and port B to 19200, and each
     * port gets the same ten NMEA message settings with argument 1. These are followed by SBAS
     * Auto, the default correction source, modes and mask angle from the default environment, the
     * default NMEA precision, include-all signals and a final save. Local preferences are not
     * written here; the re-query after " Save Complete" refreshes them.
     */
    private void sendDefaultsToService(){
        ArrayList<ReceiverCommand> commandList = new ArrayList<>();
        commandList.add(JnmeaCommand.create("GGAALLGNSS", "YES"));
        commandList.add(JbaudCommand.createSet("115200", "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "GGA",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "GSA",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "GSV",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "RMC",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "RRE",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "VTG",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GP", "GST",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GL", "GSV",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GA", "GSV",  1, "PORTA"));
        commandList.add(JascMsgCommand.createSet("GB", "GSV",  1, "PORTA"));

        commandList.add(JbaudCommand.createSet("19200", "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "GGA",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "GSA",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "GSV",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "RMC",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "RRE",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "VTG",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GP", "GST",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GL", "GSV",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GA", "GSV",  1, "PORTB"));
        commandList.add(JascMsgCommand.createSet("GB", "GSV",  1, "PORTB"));

        commandList.add(JwaasprnCommand.createSet("Auto"));
        commandList.add(JdiffCommand.createSourceSet(GeodeSettings.Correction.getDefault()));

        List<String> modes = GeodeSettings.Environment.getModes(GeodeSettings.Environment.getDefault());
        // Every mode in JmodeCommand.MODES gets an explicit command. A mode is enabled only if the
        // default environment's list contains it and disabled otherwise, so no mode keeps its
        // state from before the reset.
        for(String mode : JmodeCommand.MODES){
            commandList.add(JmodeCommand.createSetEnabled(mode, modes.contains(mode)));
        }

        commandList.add(JmaskCommand.createSet(GeodeSettings.Environment.getMaskAngle(GeodeSettings.Environment.getDefault())));
        commandList.add(JnpCommand.createSet(GeodeSettings.getIntDefault("key_nmea_precision")));
        commandList.add(JsignalCommand.createIncludeAll());
        // The save command is last, after every default has been set.
        commandList.add(JsaveCommand.create());
        sendCommandList(commandList);
    }
}
