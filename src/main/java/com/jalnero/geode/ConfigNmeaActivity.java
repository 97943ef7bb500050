/*
 * Lets the user choose which NMEA sentences, talker IDs, binary message numbers and output
 * precision a receiver produces, and sends those choices to the receiver as one command list.
 * initPreferences queries the receiver, and the replies arrive as local broadcasts that
 * mBroadcastReceiver turns into checked boxes, the precision value and the GLONASS box's enabled
 * state. Three SharedPreferences files hold the last saved choices, and settingsChanged compares
 * every control against them to decide whether the save button is enabled. Pressing that button
 * runs savePreferences, which sends one set command per sentence and binary message, then a save
 * command, and then rewrites all three files.
 */
package com.jalnero.geode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnero.geode.Commands.Hemisphere.JascMsgCommand;
import com.jalnero.geode.Commands.Hemisphere.JbinCommand;
import com.jalnero.geode.Commands.Hemisphere.JkCommand;
import com.jalnero.geode.Commands.Hemisphere.JnpCommand;
import com.jalnero.geode.Commands.Hemisphere.JsaveCommand;
import com.jalnero.geode.Commands.Hemisphere.JshowCommand;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.ConfigurationScreens.ConfigFragment;
import com.jalnero.geode.Utility.GeodeLogger;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.InputFilterMinMax;
import com.jalnero.geode.messages.JkMessage;
import com.jalnero.geode.messages.JnpMessage;
import com.jalnero.geode.messages.JshowAscMessage;
import com.jalnero.geode.messages.JshowBinMessage;
import com.jalnero.geode.messages.JshowMessage;
import com.jalnero.geode.messages.NmeaMessage;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Relies on GeodeOptionsActivity for sendCommandList, isChecked, setChecked, getNumber, setNumber
 * and toggleTextViewVisibility, which read and write controls by view id, and overrides its
 * initPreferences and savePreferences.
 */
@Deprecated
public class ConfigNmeaActivity extends GeodeOptionsActivity {

    /**
     * Also the name of the SharedPreferences file that holds the precision and the GP and GL
     * talker flags.
     */
    public static final String NAME = "config_nmea";
    /**
     * File holding one boolean per sentence box, keyed by the sentence code itself, such as GGA.
     */
    public static final String NMEA_PREFS = "nmea_prefs";
    /**
     * File holding the binary-message flags under the keys BIN1, BIN65, BIN95 and BIN96.
     */
    public static final String BIN_PREFS = "bin_prefs";

    /**
     * Bounds for the precision field, used both by the input filter and by the plus and minus
     * buttons.
     */
    private static final int MIN_PRECISION = 1;
    private static final int MAX_PRECISION = 8;
    /**
     * Rate sent in place of the sampling rate to switch an output off; every unchecked option gets
     * a command with this value rather than being left out of the list.
     */
    private static final int OFF = 0;

    /**
     * The minus and plus handlers look the precision field up again by id instead of using this
     * field.
     */
    EditText mPrecisionEditText;
    /**
     * Save button; enabled only while settingsChanged reports a difference from the saved
     * preferences, and disabled right after a save.
     */
    FloatingActionButton mFab;

    /**
     * Assigned in onCreate; settingsChanged reads all three files, so nothing that calls it may
     * run before onCreate.
     */
    SharedPreferences mPreferences;
    SharedPreferences mNmeaPrefs;
    SharedPreferences mBinPrefs;

    private static final String TAG = "ConfigNmeaActivity";

    /**
     * Must assign the fab and all three preference files before any handler or broadcast can reach
     * settingsChanged, which uses every one of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_nmea);

        mPrecisionEditText = (EditText) findViewById(com.jalnero.geode2a.R.id.config_nmea_precision);
        mPreferences = getSharedPreferences(ConfigNmeaActivity.NAME, Context.MODE_PRIVATE);
        mNmeaPrefs = getSharedPreferences(NMEA_PREFS, Context.MODE_PRIVATE);
        mBinPrefs = getSharedPreferences(BIN_PREFS, Context.MODE_PRIVATE);

        mFab = (FloatingActionButton) findViewById(R.id.fab);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snackbar appears before the commands are built, so it confirms the button
                // press, not any reply from the receiver.
                Snackbar.make(view, getString(R.string.options_save), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                savePreferences();
                // After savePreferences the stored values match the controls, so the button is
                // turned off directly instead of waiting for the next control change.
                mFab.setEnabled(false);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(com.jalnero.geode2a.R.id.toolbar);
        toolbar.setTitle(R.string.configure_title);
        setSupportActionBar(toolbar);

        // Limits what can be typed to the MIN_PRECISION to MAX_PRECISION bounds, passed to
        // InputFilterMinMax as strings.
        mPrecisionEditText.setFilters(new InputFilter[]{ new InputFilterMinMax(
                String.valueOf(MIN_PRECISION),
                String.valueOf(MAX_PRECISION))});

        mPrecisionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { /* Do nothing*/ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { /* Do nothing*/ }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including text set by the plus and minus buttons, so the
                // save button follows the field.
                mFab.setEnabled(settingsChanged());
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above with setSupportActionBar.
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Replies are heard only while the screen is resumed; this register must stay paired with
        // the unregister in onPause.
        IntentFilter filter = new IntentFilter("nmea_message");
        getLocalBroadcastManager().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getLocalBroadcastManager().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Expands or collapses the description under the tapped title by passing both the description
     * id and the title id to toggleTextViewVisibility; an id not listed here is ignored.
     */
    @Override
    public void onDescriptionToggleClick(View v) {

        int id = v.getId();

        switch(id) {
            case R.id.config_nmea_binary_desc_title:
                toggleTextViewVisibility(R.id.config_nmea_binary_desc, id);
                break;
            case com.jalnero.geode2a.R.id.config_nmea_precision_desc_title:
                toggleTextViewVisibility(R.id.config_nmea_precision_desc, id);
                break;
            case com.jalnero.geode2a.R.id.config_nmea_sentences_desc_title:
                toggleTextViewVisibility(R.id.config_nmea_sentences_desc, id);
                break;
            case com.jalnero.geode2a.R.id.config_nmea_talker_desc_title:
                toggleTextViewVisibility(R.id.config_nmea_talker_desc, id);
                break;
            default:
                break;
        }
    }

    /**
     * Disables the save button and asks the receiver for its precision, its JSHOW report and its
     * JK report, in that order. The answers come back through mBroadcastReceiver, which fills in
     * the controls. Uses mFab, so onCreate must have run first.
     */
    @Override
    protected void initPreferences() {
        mFab.setEnabled(false);
        ArrayList<ReceiverCommand> commands = new ArrayList<>();

        commands.add(JnpCommand.createQuery());
        commands.add(JshowCommand.create());
        commands.add(JkCommand.create());

        sendCommandList(commands);
    }

    @Override
    protected void savePreferences() {

        // The rate for every enabled output comes from the update-rate setting in ConfigFragment's
        // preferences file, with GeodeSettings' default when none is stored. Example: a stored
        // rate of 5 with GGA and GPS checked gives a GP GGA command with 5, while each unchecked
        // output gets 0.
        int samplingRate = getSharedPreferences(ConfigFragment.Companion.getNAME(), Context.MODE_PRIVATE).
                        getInt("key_config_update_rate",
                                GeodeSettings.getIntDefault("key_config_update_rate"));
        boolean gps = isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_gps);
        boolean glonass = isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_glonass);

        ArrayList<ReceiverCommand> commands = new ArrayList<>();
        // The precision command goes first in the list, ahead of every sentence command.
        commands.add(JnpCommand.createSet(getNumber(com.jalnero.geode2a.R.id.config_nmea_precision)));

        // GP sentences: each is sent at samplingRate only when both its box and the GPS talker box
        // are checked, otherwise with OFF, so the receiver is told to stop it. Thirteen sentence
        // codes follow this pattern.
        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_dtm) && gps)
            commands.add(JascMsgCommand.createSet("GP", "DTM", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "DTM", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsa) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GSA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GSA", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gbs) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GBS", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GBS", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gga) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GGA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GGA", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gll) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GLL", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GLL", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gns) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GNS", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GNS", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_grs) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GRS", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GRS", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gst) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GST", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GST", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsv) && gps)
            commands.add(JascMsgCommand.createSet("GP", "GSV", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "GSV", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_rmc) && gps)
            commands.add(JascMsgCommand.createSet("GP", "RMC", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "RMC", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_rre) && gps)
            commands.add(JascMsgCommand.createSet("GP", "RRE", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "RRE", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_vtg) && gps)
            commands.add(JascMsgCommand.createSet("GP", "VTG", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "VTG", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_zda) && gps)
            commands.add(JascMsgCommand.createSet("GP", "ZDA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GP", "ZDA", OFF));

        // GL commands cover only GGA, GLL, GNS, GSA and GSV and depend on the GLONASS talker box
        // instead of the GPS one; the other eight sentence boxes produce no GL command.
        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gga) && glonass)
            commands.add(JascMsgCommand.createSet("GL", "GGA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GL", "GGA", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gll) && glonass)
            commands.add(JascMsgCommand.createSet("GL", "GLL", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GL", "GLL", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gns) && glonass)
            commands.add(JascMsgCommand.createSet("GL", "GNS", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GL", "GNS", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsa) && glonass)
            commands.add(JascMsgCommand.createSet("GL", "GSA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GL", "GSA", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsv) && glonass)
            commands.add(JascMsgCommand.createSet("GL", "GSV", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GL", "GSV", OFF));

        //GROUP RECEIVER
        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gga))
            commands.add(JascMsgCommand.createSet("GN", "GGA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GN", "GGA", OFF));

        // Like GN GGA above, the GN commands look only at the sentence box and ignore both talker
        // boxes, so GN GSA goes out at samplingRate whenever GSA is checked, even with GPS and
        // GLONASS both unchecked.
        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsa))
            commands.add(JascMsgCommand.createSet("GN", "GSA", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GN", "GSA", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gns))
            commands.add(JascMsgCommand.createSet("GN", "GNS", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GN", "GNS", OFF));

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gll))
            commands.add(JascMsgCommand.createSet("GN", "GLL", samplingRate));
        else
            commands.add(JascMsgCommand.createSet("GN", "GLL", OFF));

        // Binary messages 1, 65, 95 and 96 follow the same rate-or-OFF rule, with no talker
        // condition.
        if (isChecked(R.id.config_nmea_bin1))
            commands.add(JbinCommand.createSet(1, samplingRate));
        else
            commands.add(JbinCommand.createSet(1, OFF));

        if (isChecked(R.id.config_nmea_bin65))
            commands.add(JbinCommand.createSet(65, samplingRate));
        else
            commands.add(JbinCommand.createSet(65, OFF));

        if (isChecked(R.id.config_nmea_bin95))
            commands.add(JbinCommand.createSet(95, samplingRate));
        else
            commands.add(JbinCommand.createSet(95, OFF));

        if (isChecked(R.id.config_nmea_bin96))
            commands.add(JbinCommand.createSet(96, samplingRate));
        else
            commands.add(JbinCommand.createSet(96, OFF));

        // The save command is added last so that it follows every set command; the full list is 28
        // commands: precision, 13 GP, 5 GL, 4 GN, 4 binary and this one.
        commands.add(JsaveCommand.create());

        // Preferences are written as soon as the list is handed over, without waiting for any
        // reply, so the stored values reflect the controls rather than confirmed receiver state.
        sendCommandList(commands);

        SharedPreferences.Editor editor = mPreferences.edit();
        SharedPreferences.Editor nmeaEditor = mNmeaPrefs.edit();
        SharedPreferences.Editor binEditor = mBinPrefs.edit();

        // Precision and talker flags go to mPreferences under key_nmea_precision, GP and GL; these
        // keys and all those below are exactly the ones settingsChanged reads back.
        editor.putInt("key_nmea_precision", getNumber(com.jalnero.geode2a.R.id.config_nmea_precision));

        editor.putBoolean("GP",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_gps));
        editor.putBoolean("GL",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_glonass));

        // Sentence flags are stored per box whatever the talker boxes say, so a checked GST box
        // with GPS unchecked is saved as true even though GP GST was sent with OFF.
        nmeaEditor.putBoolean("GGA",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gga));
        nmeaEditor.putBoolean("GRS",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_grs));
        nmeaEditor.putBoolean("DTM",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_dtm));
        nmeaEditor.putBoolean("GBS",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gbs));
        nmeaEditor.putBoolean("GLL",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gll));
        nmeaEditor.putBoolean("GNS",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gns));
        nmeaEditor.putBoolean("GSA",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gsa));
        nmeaEditor.putBoolean("GST",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gst));
        nmeaEditor.putBoolean("GSV",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_gsv));
        nmeaEditor.putBoolean("RMC",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_rmc));
        nmeaEditor.putBoolean("RRE",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_rre));
        nmeaEditor.putBoolean("VTG",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_vtg));
        nmeaEditor.putBoolean("ZDA",
                isChecked(com.jalnero.geode2a.R.id.config_nmea_zda));

        binEditor.putBoolean("BIN1",
                isChecked(R.id.config_nmea_bin1));
        binEditor.putBoolean("BIN65",
                isChecked(R.id.config_nmea_bin65));
        binEditor.putBoolean("BIN95",
                isChecked(R.id.config_nmea_bin95));
        binEditor.putBoolean("BIN96",
                isChecked(R.id.config_nmea_bin96));

        // apply updates each file's in-memory values at once and writes to disk in the background,
        // so a settingsChanged call right after already sees the new values.
        editor.apply();
        nmeaEditor.apply();
        binEditor.apply();
    }

    /**
     * Lowers the precision by one unless it is already MIN_PRECISION; example: 3 becomes 2, while
     * 1 stays 1. Empty or non-numeric text throws NumberFormatException, which is only logged, and
     * the save button is refreshed in every case.
     */
    public void onNmeaPrecisionMinusButtonClick(View v) {

        EditText editText = (EditText) findViewById(com.jalnero.geode2a.R.id.config_nmea_precision);
        String precision = editText.getText().toString();

        try {
            int p = Integer.parseInt(precision);

            if (p > MIN_PRECISION) {
                editText.setText(Integer.toString(p-1));
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Number format exception parsing int from nmea precision");
        }

        mFab.setEnabled(settingsChanged());
    }

    /**
     * Mirror of the minus handler: 7 becomes 8, while 8 stays at MAX_PRECISION, and text that does
     * not parse is logged and left as it is.
     */
    public void onNmeaPrecisionPlusButtonClick(View v) {

        EditText editText = (EditText) findViewById(com.jalnero.geode2a.R.id.config_nmea_precision);
        String precision = editText.getText().toString();

        try {

            int p = Integer.parseInt(precision);

            if (p < MAX_PRECISION) {
                editText.setText(Integer.toString(p+1));
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Number format exception parsing int from nmea precision");
        }
        mFab.setEnabled(settingsChanged());
    }

    /**
     * The three checkbox handlers do no work of their own; the box has already changed state by
     * the time its click arrives, so they only refresh the save button.
     */
    public void onSentenceCheckBoxClick(View v) {
        mFab.setEnabled(settingsChanged());
    }

    public void onTalkerCheckBoxClick(View v) {
        mFab.setEnabled(settingsChanged());
    }

    public void onBinaryCheckBoxClick(View v) {
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Handles receiver replies carried in the nmea_message extra and routes each by its type
     * string. Intents without that extra are ignored, as are message types other than JK, JNP and
     * JSHOW.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("nmea_message")) {
                NmeaMessage message = intent.getParcelableExtra("nmea_message");

                try {
                    switch (message.getMessageType()) {
                        case "JK":
                            JkMessage glonassMessage = (JkMessage) message;
                            // A JK reply only decides whether the GLONASS talker box can be used;
                            // it does not change whether that box is checked.
                            setGlonassEnabled(glonassMessage.hasGlonass());
                            break;
                        case "JNP":
                            JnpMessage jnpMessage = (JnpMessage) message;
                            // The precision is applied only when the JNP reply carries one;
                            // otherwise the field keeps its current value.
                            if (jnpMessage.hasPrecision())
                                setPrecision(jnpMessage.getPrecision());
                            break;
                        case "JSHOW":
                            JshowMessage jshowMessage = (JshowMessage) message;
                            // A JSHOW reply carries one child, ASC or BIN, chosen by its child
                            // type; any other child type has no effect.
                            switch (jshowMessage.getChildType()) {
                                case "ASC":
                                    JshowAscMessage ascMessage = (JshowAscMessage) jshowMessage.getChild();
                                    // Only ASC children whose isThisPort is true are used; each
                                    // checks the sentence box and the talker box it names, so a
                                    // series of JSHOW replies builds up the full set of checked
                                    // boxes.
                                    if (ascMessage.isThisPort()) {
                                        ConfigNmeaActivity.this.setNmea(ascMessage.getNmea());
                                        setTalker(ascMessage.getTalkerId());
                                    }
                                    break;
                                case "BIN":
                                    JshowBinMessage binMessage = (JshowBinMessage) jshowMessage.getChild();

                                    // A BIN child needs both isThisPort and hasBin before its
                                    // number is applied.
                                    if (binMessage.isThisPort() && binMessage.hasBin())
                                        setBin(binMessage.getBinNumber());

                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    GeodeLogger.writeToLogFile("Parsing error on: " + message);
                }
            }
        }
    };

    /**
     * Writes the receiver's precision into the field with the inherited setNumber, then refreshes
     * the save button against the stored value.
     */
    private void setPrecision(int precision) {

        setNumber(com.jalnero.geode2a.R.id.config_nmea_precision, precision);
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Only ever checks a box: a code with no matching case, or a sentence that no reply mentions,
     * leaves its box as it was, so a box already checked stays checked.
     */
    private void setNmea(String nmea) {

        switch (nmea) {
            case "GGA":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gga, true);
                break;
            case "GBS":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gbs, true);
                break;
            case "DTM":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_dtm, true);
                break;
            case "GLL":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gll, true);
                break;
            case "GNS":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gns, true);
                break;
            case "GRS":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_grs, true);
                break;
            case "GSA":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gsa, true);
                break;
            case "GST":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gst, true);
                break;
            case "GSV":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_gsv, true);
                break;
            case "RRE":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_rre, true);
                break;
            case "RMC":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_rmc, true);
                break;
            case "VTG":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_vtg, true);
                break;
            case "ZDA":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_zda, true);
                break;
            default:
                break;
        }

        mFab.setEnabled(settingsChanged());
    }

    /**
     * GP checks the GPS box and GL checks the GLONASS box; any other talker ID, GN included,
     * changes nothing.
     */
    private void setTalker(String talker) {
        
        switch(talker) {
            case "GP":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_talker_gps, true);
                break;
            case "GL":
                setChecked(com.jalnero.geode2a.R.id.config_nmea_talker_glonass, true);
                break;
            default:
                break;
        }
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Only the four numbers that have a checkbox are recognised; any other binary number the
     * receiver reports is ignored.
     */
    private void setBin(int binNumber) {

        switch(binNumber) {
            case 1:
                setChecked(R.id.config_nmea_bin1, true);
                break;
            case 65:
                setChecked(R.id.config_nmea_bin65, true);
                break;
            case 95:
                setChecked(R.id.config_nmea_bin95, true);
                break;
            case 96:
                setChecked(R.id.config_nmea_bin96, true);
                break;
            default:
                break;
        }
        mFab.setEnabled(settingsChanged());
    }

    /**
     * Reports whether any control differs from the stored choices. Stored values come from the
     * three files, and GeodeSettings supplies the default for a key never saved, so before the
     * first save the controls are compared against those defaults. Twenty comparisons run in a
     * fixed order and the method returns true at the first mismatch.
     */
    private boolean settingsChanged() {

        int precision = mPreferences.getInt(
                "key_nmea_precision",
                GeodeSettings.getIntDefault("key_nmea_precision"));

        boolean gga = mNmeaPrefs.getBoolean(
                "GGA",
                GeodeSettings.getBoolDefault("GGA"));

        boolean gbs = mNmeaPrefs.getBoolean(
                "GBS",
                GeodeSettings.getBoolDefault("GBS"));

        boolean dtm = mNmeaPrefs.getBoolean(
                "DTM",
                GeodeSettings.getBoolDefault("DTM"));

        boolean gll = mNmeaPrefs.getBoolean(
                "GLL",
                GeodeSettings.getBoolDefault("GLL"));

        boolean gns = mNmeaPrefs.getBoolean(
                "GNS",
                GeodeSettings.getBoolDefault("GNS"));

        boolean grs = mNmeaPrefs.getBoolean(
                "GRS",
                GeodeSettings.getBoolDefault("GRS"));

        boolean gsa = mNmeaPrefs.getBoolean(
                "GSA",
                GeodeSettings.getBoolDefault("GSA"));

        boolean gst = mNmeaPrefs.getBoolean(
                "GST",
                GeodeSettings.getBoolDefault("GST"));

        boolean gsv = mNmeaPrefs.getBoolean(
                "GSV",
                GeodeSettings.getBoolDefault("GSV"));

        boolean rmc = mNmeaPrefs.getBoolean(
                "RMC",
                GeodeSettings.getBoolDefault("RMC"));

        boolean rre = mNmeaPrefs.getBoolean(
                "RRE",
                GeodeSettings.getBoolDefault("RRE"));

        boolean vtg = mNmeaPrefs.getBoolean(
                "VTG",
                GeodeSettings.getBoolDefault("VTG"));

        boolean zda = mNmeaPrefs.getBoolean(
                "ZDA",
                GeodeSettings.getBoolDefault("ZDA"));

        boolean gps = mPreferences.getBoolean(
                "GP",
                GeodeSettings.getBoolDefault("GP"));

        boolean glonass = mPreferences.getBoolean(
                "GL",
                GeodeSettings.getBoolDefault("GL"));

        boolean bin1 = mBinPrefs.getBoolean(
                "BIN1",
                GeodeSettings.getBoolDefault("BIN1"));

        boolean bin65 = mBinPrefs.getBoolean(
                "BIN65",
                GeodeSettings.getBoolDefault("BIN65"));

        boolean bin95 = mBinPrefs.getBoolean(
                "BIN95",
                GeodeSettings.getBoolDefault("BIN95"));

        boolean bin96 = mBinPrefs.getBoolean(
                "BIN96",
                GeodeSettings.getBoolDefault("BIN96"));

        // Example: with GGA stored as true and its box unchecked, the DTM and GBS checks pass and
        // the GGA check returns true before precision is looked at.
        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_dtm) != dtm)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gbs) != gbs)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gga) != gga)
            return true;

        // Precision is compared as an int read with getNumber against the stored
        // key_nmea_precision value.
        if (getNumber(com.jalnero.geode2a.R.id.config_nmea_precision) != precision)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gll) != gll)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gns) != gns)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_grs) != grs)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsa) != gsa)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gst) != gst)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_gsv) != gsv)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_rmc) != rmc)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_rre) != rre)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_vtg) != vtg)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_zda) != zda)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_gps) != gps)
            return true;

        if (isChecked(com.jalnero.geode2a.R.id.config_nmea_talker_glonass) != glonass)
            return true;

        if (isChecked(R.id.config_nmea_bin1) != bin1)
            return true;

        if (isChecked(R.id.config_nmea_bin65) != bin65)
            return true;

        if (isChecked(R.id.config_nmea_bin95) != bin95)
            return true;

        // Reached only when the nineteen checks above all match, so the BIN96 comparison alone
        // decides the result.
        return isChecked(R.id.config_nmea_bin96) != bin96;
    }

    /**
     * Enables or disables the GLONASS talker box according to the JK reply; its checked state is
     * left as it is, and the save button is refreshed afterwards.
     */
    private void setGlonassEnabled(boolean glonassEnabled) {
        CheckBox glonass = (CheckBox) findViewById(com.jalnero.geode2a.R.id.config_nmea_talker_glonass);
        glonass.setEnabled(glonassEnabled);
        mFab.setEnabled(settingsChanged());
    }
}
