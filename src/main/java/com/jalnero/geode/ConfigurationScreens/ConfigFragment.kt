/*
 * Shows and edits a GNSS receiver's NMEA output settings: update rate, coordinate precision, which
 * sentences are sent and which talkers (GPS, GLONASS) send them. On each resume the fragment
 * clears the sentence boxes and registers a local receiver for "nmea_message" broadcasts. It then
 * selects the stored rate button and sends a batch of query commands. Replies arrive as
 * NmeaMessage parcels and tick boxes, fill the precision field and enable rate buttons. After
 * every edit or reply, nmeaSettingsChanged compares the views with two SharedPreferences files and
 * enables the save button only if they differ. Saving sends set commands and JsaveCommand, then
 * writes both files.
 */
package com.jalnero.geode.ConfigurationScreens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.jalnero.geode.Commands.Hemisphere.JascMsgCommand
import com.jalnero.geode.Commands.Hemisphere.JkCommand
import com.jalnero.geode.Commands.Hemisphere.JmodeCommand
import com.jalnero.geode.Commands.Hemisphere.JnpCommand
import com.jalnero.geode.Commands.Hemisphere.JsaveCommand
import com.jalnero.geode.Commands.Hemisphere.JshowCommand
import com.jalnero.geode.Commands.Hemisphere.JsignalCommand
import com.jalnero.geode.Commands.ReceiverCommand
import com.jalnero.geode.Utility.GeodeLogger
import com.jalnero.geode.Utility.GeodeSettings
import com.jalnero.geode.Utility.InputFilterMinMax
import com.jalnero.geode.messages.JkMessage
import com.jalnero.geode.messages.JmodeMessage
import com.jalnero.geode.messages.JmodesMessage
import com.jalnero.geode.messages.JnpMessage
import com.jalnero.geode.messages.JshowAscMessage
import com.jalnero.geode.messages.JshowMaskMessage
import com.jalnero.geode.messages.JshowMessage
import com.jalnero.geode.messages.NmeaMessage
import com.jalnero.geode2a.R

import java.text.ParseException

/**
 * The views hold the working settings: selected rate button, checked boxes and precision text. The
 * CONFIG and nmea_prefs SharedPreferences files hold the last saved copy. Most handlers end by
 * recomputing mFab.isEnabled from a comparison of the two.
 */
class ConfigFragment : BaseConfigFragment() {
    /**
     * Assigned in onResume and used in onPause, so it is non-null only after the first onResume.
     */
    private var mLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * Set in onCreateView from the CONFIG file; holds the rate, the precision and the "GP"/"GL"
     * talker flags. Any read before onCreateView throws, because the property is lateinit.
     */
    private lateinit var mPreferences: SharedPreferences
    /**
     * Set in onCreateView from the nmea_prefs file; holds one boolean per three-letter sentence
     * name.
     */
    private lateinit var mNmeaPrefs: SharedPreferences
    /**
     * Each ASC reply for this port appends its sentence here; initPreferences replaces the list on
     * every resume.
     */
    private var mActiveNmeaMessages: ArrayList<String> = arrayListOf()
    /**
     * Collects the modes named in JMODES replies and the enabled modes from JMODE replies; reset
     * on each resume.
     */
    internal var mActiveModes: HashSet<String> = hashSetOf()
    private lateinit var mFab: FloatingActionButton
    /**
     * Highest rate seen in ASC replies. It starts at 1 and initPreferences does not reset it, so
     * only a reply above every earlier one moves the rate selection.
     */
    internal var mDeviceUpdateRate = 1
    private var mPrecisionEditText: EditText? = null
    private var precisionMinusBtn: ImageButton? = null
    private var precisionPlusBtn: ImageButton? = null
    private var glonassCheckBox: CheckBox? = null
    private var gpsCheckBox: CheckBox? = null
    /**
     * Last mask angle reported in a JSHOW MASK reply.
     */
    internal var mActiveAngle: Int = 0
    /**
     * Read from the fragment arguments in onCreate. When true, the save button and the advanced
     * and NTRIP rows show captureInProgressDialog instead of acting.
     */
    internal var captureInProgress: Boolean = false

    /**
     * One listener shared by most views, dispatching on view id.
     */
    private val clickListener = object: View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.config_ntrip -> {
                    onNtripConfigClick()
                }
                R.id.config_advanced -> {
                    onAdvancedConfigClick()
                }
                // Clicking a description title flips that same view between VISIBLE and GONE.
                R.id.config_nmea_precision_desc_title -> {
                    val descTitle = requireView().findViewById<TextView>(R.id.config_nmea_precision_desc_title)
                    descTitle.visibility = toggleTextViewVisibility(descTitle.visibility)
                }
                R.id.config_nmea_sentences_desc_title -> {
                    val descTitle = requireView().findViewById<TextView>(R.id.config_nmea_sentences_desc_title)
                    descTitle.visibility = toggleTextViewVisibility(descTitle.visibility)
                }
                R.id.config_nmea_talker_desc_title -> {
                    val descTitle = requireView().findViewById<TextView>(R.id.config_nmea_talker_desc_title)
                    descTitle.visibility = toggleTextViewVisibility(descTitle.visibility)
                }
                R.id.config_update_rate_desc_title -> {
                    val descTitle = requireView().findViewById<TextView>(R.id.config_update_rate_desc_title)
                    descTitle.visibility = toggleTextViewVisibility(descTitle.visibility)
                }
                // Sentence and talker boxes only recompute the save button; their checked state is
                // read later by getNmeaCommands and savePreferences.
                R.id.config_nmea_gga -> onSentenceCheckBoxClick()
                R.id.config_nmea_gll -> onSentenceCheckBoxClick()
                R.id.config_nmea_gbs -> onSentenceCheckBoxClick()
                R.id.config_nmea_dtm -> onSentenceCheckBoxClick()
                R.id.config_nmea_gns -> onSentenceCheckBoxClick()
                R.id.config_nmea_grs -> onSentenceCheckBoxClick()
                R.id.config_nmea_gsa -> onSentenceCheckBoxClick()
                R.id.config_nmea_gsv -> onSentenceCheckBoxClick()
                R.id.config_nmea_gst -> onSentenceCheckBoxClick()
                R.id.config_nmea_rmc -> onSentenceCheckBoxClick()
                R.id.config_nmea_rre -> onSentenceCheckBoxClick()
                R.id.config_nmea_vtg -> onSentenceCheckBoxClick()
                R.id.config_nmea_zda -> onSentenceCheckBoxClick()
                R.id.config_nmea_talker_glonass -> mFab.isEnabled = nmeaSettingsChanged()
                R.id.config_nmea_talker_gps -> mFab.isEnabled = nmeaSettingsChanged()

                // Each rate button passes its own id, so onUpdateRateButtonClick can select it and
                // deselect the other four.
                R.id.config_update_rate_10hz -> onUpdateRateButtonClick(R.id.config_update_rate_10hz)
                R.id.config_update_rate_1hz -> onUpdateRateButtonClick(R.id.config_update_rate_1hz)
                R.id.config_update_rate_2hz -> onUpdateRateButtonClick(R.id.config_update_rate_2hz)
                R.id.config_update_rate_5hz -> onUpdateRateButtonClick(R.id.config_update_rate_5hz)
                R.id.config_update_rate_off -> onUpdateRateButtonClick(R.id.config_update_rate_off)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key matches the one written by newInstance; without it captureInProgress stays
        // false.
        arguments?.let {
            if (it.containsKey("data_capture_in_progress")) {
                captureInProgress = it.getBoolean("data_capture_in_progress")
            }
        }
    }

    /**
     * Sends every command in mCommandQueue through the service binder, in queue order. The binder
     * is asserted non-null, so this expects to run only once the binding exists.
     */
    override fun serviceIsConnected() {
        for (cmd in mCommandQueue) {
            mGeodeServiceBinder!!.sendCommand(cmd)
        }
    }

    /**
     * Inflates the layout, wires the listeners and opens both preference files. The activity is
     * asserted non-null, so the fragment must already be attached. Checkbox states are not loaded
     * here; onResume fills them from receiver replies.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_config, container, false)
        mPrecisionEditText = view.findViewById<View>(R.id.config_nmea_precision) as EditText
        glonassCheckBox = view.findViewById<View>(R.id.config_nmea_talker_glonass) as CheckBox
        glonassCheckBox!!.setOnClickListener(clickListener)
        gpsCheckBox = view.findViewById<View>(R.id.config_nmea_talker_gps) as CheckBox
        gpsCheckBox!!.setOnClickListener(clickListener)

        view.findViewById<Button>(R.id.config_update_rate_off).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.config_update_rate_10hz).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.config_update_rate_5hz).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.config_update_rate_2hz).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.config_update_rate_1hz).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.config_update_rate_off).setOnClickListener(clickListener)

        precisionMinusBtn = view.findViewById<ImageButton>(R.id.config_nmea_precision_minus_button)
        precisionMinusBtn!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onNmeaPrecisionMinusButtonClick()
            }
        })

        precisionPlusBtn = view.findViewById<ImageButton>(R.id.config_nmea_precision_plus_button)
        precisionPlusBtn!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onNmeaPrecisionPlusButtonClick()
            }
        })

        view.findViewById<RelativeLayout>(R.id.config_advanced).setOnClickListener(clickListener)
        view.findViewById<RelativeLayout>(R.id.config_ntrip).setOnClickListener(clickListener)

        view.findViewById<CheckBox>(R.id.config_nmea_dtm).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gbs).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gga).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gll).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gns).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_grs).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gsa).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gst).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_gsv).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_rmc).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_rre).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_vtg).setOnClickListener(clickListener)
        view.findViewById<CheckBox>(R.id.config_nmea_zda).setOnClickListener(clickListener)

        // Both files are opened by name from the companion object, the same names other code can
        // use to read the saved configuration.
        mPreferences = activity!!.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        mNmeaPrefs = activity!!.getSharedPreferences(NMEA_PREFS, Context.MODE_PRIVATE)

        mFab = view.findViewById<View>(R.id.fab) as FloatingActionButton

        mFab.setOnClickListener (object: View.OnClickListener{
            override fun onClick(view: View?) {
                // While a capture runs, nothing is sent or saved.
                if(captureInProgress){
                    captureInProgressDialog()
                } else {
                    // After saving, the button is disabled directly instead of being recomputed
                    // through nmeaSettingsChanged.
                    Snackbar.make(view!!, getString(R.string.options_save), Snackbar.LENGTH_LONG).setAction("Action", null).show()
                    savePreferences()
                    mFab.isEnabled = false
                }
            }
        })
        // InputFilterMinMax is given MIN_PRECISION and MAX_PRECISION (1 and 8) as strings.
        mPrecisionEditText!!.filters = arrayOf<InputFilter>(InputFilterMinMax(MIN_PRECISION.toString(), MAX_PRECISION.toString()))

        // Every text change recomputes the save button. This includes setText calls from the plus
        // and minus buttons and from setPrecision.
        mPrecisionEditText!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                mFab.isEnabled = nmeaSettingsChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        return view
    }

    /**
     * The boxes are cleared first because replies only ever tick boxes: setNmea and setTalker
     * never untick. Without the clear, boxes the device no longer reports would stay checked. The
     * receiver is registered before initPreferences sends its queries, so it is already listening
     * when the replies come back.
     */
    override fun onResume() {
        super.onResume()
        unCheckAllCheckboxes()
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity!!.applicationContext)
        mLocalBroadcastManager!!.registerReceiver(mBroadcastReceiver, IntentFilter("nmea_message"))
        initPreferences()
    }

    /**
     * Clears only the 13 sentence boxes. The GPS and GLONASS talker boxes keep their previous
     * state.
     */
    private fun unCheckAllCheckboxes() {
        requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gbs).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_dtm).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_grs).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gst).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_rre).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_rmc).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_vtg).isChecked = false
        requireView().findViewById<CheckBox>(R.id.config_nmea_zda).isChecked = false
    }

    /**
     * Pairs with the registration in onResume, so broadcasts are handled only while the fragment
     * is resumed.
     */
    override fun onPause() {
        super.onPause()
        mLocalBroadcastManager!!.unregisterReceiver(mBroadcastReceiver)
    }

    /**
     * Updates the views from receiver replies. Each branch casts the parcel to the class that
     * matches its messageType string.
     */
    private val mBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("nmea_message")) {
                // The extra is assigned to a non-null type, so a broadcast whose extra is null
                // throws here.
                val nmeaMessage: NmeaMessage = intent.getParcelableExtra("nmea_message")
                try {
                    when (nmeaMessage.messageType) {
                        "JMODES" -> {
                            val jmodesMessage = nmeaMessage as JmodesMessage
                            mActiveModes.addAll(jmodesMessage.modes)
                        }
                        "JK" -> {
                            // JK reports the device's limits. It enables the rate buttons up to
                            // maxRate and sets whether the GLONASS talker box can be used.
                            val jkMessage = nmeaMessage as JkMessage
                            setMaxUpdateRate(jkMessage.maxRate)
                            setGlonassEnabled(jkMessage.hasGlonass())
                        }
                        "JNP" -> {
                            val jnpMessage = nmeaMessage as JnpMessage
                            // A JNP reply without a precision value leaves the field unchanged.
                            if(jnpMessage.hasPrecision()) {
                                setPrecision(jnpMessage.precision)
                            }
                        }
                        "JMODE" -> {
                            val msg = nmeaMessage as JmodeMessage
                            // Modes reported as disabled are not added, so mActiveModes ends up
                            // holding only enabled ones.
                            if (msg.isEnabled()) {
                                mActiveModes.add(msg.mode)
                            }
                        }
                        "JSHOW" -> {
                            val showMessage = nmeaMessage as JshowMessage
                            when (showMessage.childType) {
                                "MASK" -> {
                                    val maskMsg = showMessage.child as JshowMaskMessage
                                    if (maskMsg.hasAngle()) {
                                        mActiveAngle =  maskMsg.angle
                                    }
                                }
                                "ASC" -> {
                                    val ascMsg = showMessage.child as JshowAscMessage
                                    // Each ASC reply describes one sentence/talker pair on this
                                    // port. For example, replies for GPGGA and GLGSV tick GGA,
                                    // GSV, GP and GL. Replies for other ports are ignored.
                                    if (ascMsg.isThisPort) {
                                        updateRate(ascMsg)
                                        addActiveNmeaMessage(ascMsg.nmeaMessage)
                                        setNmea(ascMsg.nmea)
                                        setTalker(ascMsg.talkerId)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                    GeodeLogger.writeToLogFile("Parsing error on: $nmeaMessage")

                }
            }
        }
    }


    /**
     * Opens ConfigAdvancedActivity unless a capture is in progress.
     */
    fun onAdvancedConfigClick(){
        if(captureInProgress){
            captureInProgressDialog()
        } else {
            startActivity(Intent(activity as Context, ConfigAdvancedActivity::class.java))
        }
    }

    /**
     * Opens ConfigNtripActivity unless a capture is in progress.
     */
    fun onNtripConfigClick(){
        if(captureInProgress){
            captureInProgressDialog()
        } else {
            startActivity(Intent(activity as Context, ConfigNtripActivity::class.java))
        }
    }

    /**
     * Resets the per-resume state and selects the button for the stored rate. A stored value
     * outside 0, 1, 2, 5 and 10 leaves no button selected, and getSelectedUpdateRate then reports
     * 0. The commands queue the receiver for its current settings, and the answers come back
     * through mBroadcastReceiver.
     */
    private fun initPreferences(){
        mFab.isEnabled = false
        mActiveNmeaMessages = arrayListOf()
        mActiveModes = hashSetOf()
        val updateRate = mPreferences.getInt("key_config_update_rate", GeodeSettings.getIntDefault("key_config_update_rate"))
        requireView().findViewById<Button>(R.id.config_update_rate_off).isSelected = (updateRate == 0)
        requireView().findViewById<Button>(R.id.config_update_rate_1hz).isSelected = (updateRate == 1)
        requireView().findViewById<Button>(R.id.config_update_rate_2hz).isSelected = (updateRate == 2)
        requireView().findViewById<Button>(R.id.config_update_rate_5hz).isSelected = (updateRate == 5)
        requireView().findViewById<Button>(R.id.config_update_rate_10hz).isSelected = (updateRate == 10)

        // The queries go in this order: JSHOW, the JNP query, JMODE for all modes, JMODE for
        // "GPSONLY", then JK.
        val cmdList: MutableList<ReceiverCommand> = mutableListOf()
        cmdList.add(JshowCommand())
        cmdList.add(JnpCommand.createQuery())
        cmdList.add(JmodeCommand.createQueryAll())
        cmdList.add(JmodeCommand.createQuery("GPSONLY"))
        cmdList.add(JkCommand())
        sendCommandList(cmdList)
    }

    /**
     * Sends the new settings to the receiver, then records them locally. The command order is the
     * precision set, then every sentence/talker set from getNmeaCommands, then JsaveCommand last.
     * The rate, precision and talker flags go to the CONFIG file, and the sentence flags go to
     * nmea_prefs.
     */
    private fun savePreferences(){
        val editor = mPreferences.edit()
        val updateRate = getSelectedUpdateRate()

        val commandList: MutableList<ReceiverCommand> = mutableListOf()
        // An empty or non-numeric field yields the stored precision. InputFilterMinMax limits typed
        // values but still allows the field to be empty.
        val storedPrecision = mPreferences.getInt("key_nmea_precision", GeodeSettings.getIntDefault("key_nmea_precision"))
        // For example, with 6 stored and an empty field, JnpCommand.createSet(6) is sent and 6 is
        // stored again.
        val updatedPrecision = requireView().findViewById<EditText>(R.id.config_nmea_precision).text.toString().toIntOrNull() ?: storedPrecision
        commandList.add(JnpCommand.createSet(updatedPrecision))

        commandList.addAll(getNmeaCommands(updateRate))
        // JsaveCommand comes after all the set commands in the list.
        commandList.add(JsaveCommand())
        sendCommandList(commandList)

        // The preferences are written once the list has been handed to sendCommandList, whatever
        // the receiver later answers.
        editor.putInt("key_config_update_rate", updateRate)
        editor.putInt("key_nmea_precision", updatedPrecision)
        editor.putBoolean("GP", requireView().findViewById<CheckBox>(R.id.config_nmea_talker_gps).isChecked)
        editor.putBoolean("GL", requireView().findViewById<CheckBox>(R.id.config_nmea_talker_glonass).isChecked)

        editor.apply()

        saveNmeaPreferences()
    }
    private fun saveNmeaPreferences(){
        // Same file and keys that nmeaSettingsChanged reads
        val nmeaEditor = mNmeaPrefs.edit()
        // Thirteen entries, one per sentence box, with the keys that nmeaSettingsChanged reads.
        val boxes = mapOf("DTM" to R.id.config_nmea_dtm, "GBS" to R.id.config_nmea_gbs, "GGA" to R.id.config_nmea_gga,
                "GLL" to R.id.config_nmea_gll, "GNS" to R.id.config_nmea_gns, "GRS" to R.id.config_nmea_grs,
                "GSA" to R.id.config_nmea_gsa, "GST" to R.id.config_nmea_gst, "GSV" to R.id.config_nmea_gsv,
                "RMC" to R.id.config_nmea_rmc, "RRE" to R.id.config_nmea_rre, "VTG" to R.id.config_nmea_vtg,
                "ZDA" to R.id.config_nmea_zda)
        for ((key, id) in boxes) nmeaEditor.putBoolean(key, requireView().findViewById<CheckBox>(id).isChecked)
        nmeaEditor.apply()
    }

    /**
     * Builds one set command for every sentence/talker pair listed, using updateRate or OFF.
     * Unticked pairs are therefore turned off explicitly rather than left as they were. That gives
     * 25 commands, or 26 when the GLONASS box is ticked. Example: GGA ticked, GPS ticked, GLONASS
     * unticked, rate 5 gives GP GGA 5, GL GGA 0 and GN GGA 5.
     */
    private fun getNmeaCommands(updateRate: Int): List<ReceiverCommand>{
        val list: MutableList<ReceiverCommand> = mutableListOf()
        val gpsEnabled = requireView().findViewById<CheckBox>(R.id.config_nmea_talker_gps).isChecked
        val glonassEnabled = requireView().findViewById<CheckBox>(R.id.config_nmea_talker_glonass).isChecked

        // The GP sentences depend on both their own box and the GPS talker box. GP GSV is set
        // separately at the end.
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_dtm).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "DTM", updateRate)) else list.add(JascMsgCommand.createSet("GP", "DTM", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GSA", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GSA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gbs).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GBS", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GBS", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GGA", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GGA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GLL", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GLL", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GNS", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GNS", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_grs).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GRS", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GRS", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gst).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GST", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GST", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_rmc).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "RMC", updateRate)) else list.add(JascMsgCommand.createSet("GP", "RMC", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_rre).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "RRE", updateRate)) else list.add(JascMsgCommand.createSet("GP", "RRE", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_vtg).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "VTG", updateRate)) else list.add(JascMsgCommand.createSet("GP", "VTG", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_zda).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "ZDA", updateRate)) else list.add(JascMsgCommand.createSet("GP", "ZDA", OFF))

        // Only five sentences are sent per GLONASS talker, each needing its box and the GLONASS
        // talker box.
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GL", "GGA", updateRate)) else list.add(JascMsgCommand.createSet("GL", "GGA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GL", "GLL", updateRate)) else list.add(JascMsgCommand.createSet("GL", "GLL", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GL", "GNS", updateRate)) else list.add(JascMsgCommand.createSet("GL", "GNS", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GL", "GSA", updateRate)) else list.add(JascMsgCommand.createSet("GL", "GSA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GL", "GSV", updateRate)) else list.add(JascMsgCommand.createSet("GL", "GSV", OFF))

        // Combined "GN" sentences follow the sentence boxes only, not the talker selection
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked) list.add(JascMsgCommand.createSet("GN", "GGA", updateRate)) else list.add(JascMsgCommand.createSet("GN", "GGA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked) list.add(JascMsgCommand.createSet("GN", "GSA", updateRate)) else list.add(JascMsgCommand.createSet("GN", "GSA", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked) list.add(JascMsgCommand.createSet("GN", "GNS", updateRate)) else list.add(JascMsgCommand.createSet("GN", "GNS", OFF))
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked) list.add(JascMsgCommand.createSet("GN", "GLL", updateRate)) else list.add(JascMsgCommand.createSet("GN", "GLL", OFF))


        // The GA, GB and GQ GSV sentences all follow the GSV box and the GLONASS talker box; they
        // have no boxes of their own.
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GA", "GSV", updateRate)) else list.add(JascMsgCommand.createSet("GA", "GSV", OFF))

        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GB", "GSV", updateRate)) else list.add(JascMsgCommand.createSet("GB", "GSV", OFF))

        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked && glonassEnabled) list.add(JascMsgCommand.createSet("GQ", "GSV", updateRate)) else list.add(JascMsgCommand.createSet("GQ", "GSV", OFF))

        // GP GSV follows the GPS talker box, like the other GP sentences.
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked && gpsEnabled) list.add(JascMsgCommand.createSet("GP", "GSV", updateRate)) else list.add(JascMsgCommand.createSet("GP", "GSV", OFF))

        // JsignalCommand.createIncludeAll is added only when the GLONASS talker is ticked;
        // otherwise no signal command is sent.
        if (glonassEnabled) list.add(JsignalCommand.createIncludeAll())
        return list
    }

    /**
     * Selects exactly the clicked rate button and deselects the rest, then recomputes the save
     * button.
     */
    fun onUpdateRateButtonClick(viewId: Int){
        requireView().findViewById<Button>(R.id.config_update_rate_off).isSelected = (viewId == R.id.config_update_rate_off)
        requireView().findViewById<Button>(R.id.config_update_rate_1hz).isSelected = (viewId == R.id.config_update_rate_1hz)
        requireView().findViewById<Button>(R.id.config_update_rate_2hz).isSelected = (viewId == R.id.config_update_rate_2hz)
        requireView().findViewById<Button>(R.id.config_update_rate_5hz).isSelected = (viewId == R.id.config_update_rate_5hz)
        requireView().findViewById<Button>(R.id.config_update_rate_10hz).isSelected = (viewId == R.id.config_update_rate_10hz)

        checkIfSettingsChanged()
    }

    /**
     * Checks the buttons from off up to 10 Hz and returns the first one selected. With none
     * selected the result is 0, the same as off.
     */
    private fun getSelectedUpdateRate(): Int{
        return when {
            requireView().findViewById<Button>(R.id.config_update_rate_off).isSelected -> 0
            requireView().findViewById<Button>(R.id.config_update_rate_1hz).isSelected -> 1
            requireView().findViewById<Button>(R.id.config_update_rate_2hz).isSelected -> 2
            requireView().findViewById<Button>(R.id.config_update_rate_5hz).isSelected -> 5
            requireView().findViewById<Button>(R.id.config_update_rate_10hz).isSelected -> 10

            else -> 0
        }
    }

    /**
     * Compares the update rate and the sentence settings against storage, through
     * nmeaSettingsChanged, and sets the FAB from that result.
     */
    private fun checkIfSettingsChanged(): Boolean{
        if (nmeaSettingsChanged()) {
            mFab.isEnabled = true
            return true
        }
        mFab.isEnabled = false
        return false
    }

    /**
     * Only raises the selection. With mDeviceUpdateRate at 1, a reply of 5 selects 5 Hz and stores
     * 5 as the saved rate, so the rate alone does not enable saving. A later reply of 2 is
     * ignored, and a reply of 10 moves the selection to 10.
     */
    private fun updateRate(asc: JshowAscMessage){
        if(asc.hasRate()){
            try {
                val updateRate = asc.rate
                if (updateRate > mDeviceUpdateRate) {
                    mDeviceUpdateRate = updateRate
                    requireView().findViewById<Button>(R.id.config_update_rate_off).isSelected = (updateRate == 0)
                    requireView().findViewById<Button>(R.id.config_update_rate_1hz).isSelected = (updateRate == 1)
                    requireView().findViewById<Button>(R.id.config_update_rate_2hz).isSelected = (updateRate == 2)
                    requireView().findViewById<Button>(R.id.config_update_rate_5hz).isSelected = (updateRate == 5)
                    requireView().findViewById<Button>(R.id.config_update_rate_10hz).isSelected = (updateRate == 10)
                    val editor = mPreferences.edit()
                    editor.putInt("key_config_update_rate", updateRate)
                    editor.apply()
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Lowers the field by one, stopping at MIN_PRECISION: "5" becomes "4" and "1" stays "1". Text
     * that is not a number is only logged, and the field is left unchanged.
     */
    fun onNmeaPrecisionMinusButtonClick() {
        val precision = mPrecisionEditText!!.text.toString()
        try {
            val precisionInt = precision.toInt()
            if (precisionInt > MIN_PRECISION) {
                mPrecisionEditText!!.setText((precisionInt - 1).toString())
            }
        } catch (e: NumberFormatException) {
            Log.d(TAG, "Number format exception parsing int from nmea precision")
        }
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * Raises the field by one, stopping at MAX_PRECISION: "7" becomes "8" and "8" stays "8". Text
     * that is not a number is only logged.
     */
    fun onNmeaPrecisionPlusButtonClick() {
        val precision = mPrecisionEditText!!.text.toString()
        try {
            val precisionInt = precision.toInt()
            if (precisionInt < MAX_PRECISION) {
                mPrecisionEditText!!.setText((precisionInt + 1).toString())
            }
        } catch (e: NumberFormatException) {
            Log.d(TAG, "Number format exception parsing int from nmea precision")
        }
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * Called for a JNP reply. The setText call already triggers the TextWatcher; the extra
     * recompute gives the same result.
     */
    private fun setPrecision(precision: Int)  {
        requireView().findViewById<EditText>(R.id.config_nmea_precision).setText(precision.toString())
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * Ticks the box for a reported sentence name and never unticks one. Names outside the 13
     * listed leave the boxes unchanged but still recompute the save button.
     */
    private fun setNmea(nmea: String) {
        when (nmea) {
            "DTM"->  requireView().findViewById<CheckBox>(R.id.config_nmea_dtm).isChecked = true
            "GGA"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked = true
            "GLL"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked = true
            "GSA"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked = true
            "GSV"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked = true
            "VTG"->  requireView().findViewById<CheckBox>(R.id.config_nmea_vtg).isChecked = true
            "RRE"->  requireView().findViewById<CheckBox>(R.id.config_nmea_rre).isChecked = true
            "GBS"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gbs).isChecked = true
            "ZDA"->  requireView().findViewById<CheckBox>(R.id.config_nmea_zda).isChecked = true
            "GNS"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked = true
            "GRS"->  requireView().findViewById<CheckBox>(R.id.config_nmea_grs).isChecked = true
            "RMC"->  requireView().findViewById<CheckBox>(R.id.config_nmea_rmc).isChecked = true
            "GST"->  requireView().findViewById<CheckBox>(R.id.config_nmea_gst).isChecked = true
        }
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * Only "GP" and "GL" tick a box. Any other talker, such as "GN" from a combined sentence,
     * changes no box.
     */
    private fun setTalker(talkerId: String){
        when(talkerId) {
            "GP" -> requireView().findViewById<CheckBox>(R.id.config_nmea_talker_gps).isChecked = true
            "GL" -> requireView().findViewById<CheckBox>(R.id.config_nmea_talker_glonass).isChecked = true
        }
        mFab.isEnabled = nmeaSettingsChanged()
    }

    private fun onSentenceCheckBoxClick(){
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * Returns true at the first item that differs from the stored state. Sentence flags are read
     * from mNmeaPrefs under the sentence name. The update rate, precision and the talker flags are
     * read from mPreferences under the keys that savePreferences writes.
     */
    private fun nmeaSettingsChanged(): Boolean {
        // The rate is compared first. A different rate returns true before any stored value below
        // is read.
        if (mPreferences.getInt("key_config_update_rate", GeodeSettings.getIntDefault("key_config_update_rate")) != getSelectedUpdateRate()) {
            return true
        }
        val storedPrecision = mPreferences.getInt("key_nmea_precision", GeodeSettings.getIntDefault("key_nmea_precision"))
        // Stored talker and sentence flags default to false. On a fresh install, any box ticked
        // from a reply therefore counts as a change.
        val currentGPSTalker = mPreferences.getBoolean("GP", false)
        val currentGlonassTalker = mPreferences.getBoolean("GL", false)

        if (requireView().findViewById<CheckBox>(R.id.config_nmea_dtm).isChecked != mNmeaPrefs.getBoolean("DTM", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gbs).isChecked != mNmeaPrefs.getBoolean("GBS", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gga).isChecked != mNmeaPrefs.getBoolean("GGA", false)) {
            return true
        }
        // An empty or non-numeric field gives null, which never equals the stored int. For
        // example, with 6 stored, "" counts as changed and "6" does not.
        if(mPrecisionEditText!!.text.toString().toIntOrNull() != storedPrecision) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gll).isChecked != mNmeaPrefs.getBoolean("GLL", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gns).isChecked != mNmeaPrefs.getBoolean("GNS", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_grs).isChecked != mNmeaPrefs.getBoolean("GRS", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsa).isChecked != mNmeaPrefs.getBoolean("GSA", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gst).isChecked != mNmeaPrefs.getBoolean("GST", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_gsv).isChecked != mNmeaPrefs.getBoolean("GSV", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_rmc).isChecked != mNmeaPrefs.getBoolean("RMC", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_rre).isChecked != mNmeaPrefs.getBoolean("RRE", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_vtg).isChecked != mNmeaPrefs.getBoolean("VTG", false)) {
            return true
        }
        if (requireView().findViewById<CheckBox>(R.id.config_nmea_zda).isChecked != mNmeaPrefs.getBoolean("ZDA", false)) {
            return true
        }

        if(requireView().findViewById<CheckBox>(R.id.config_nmea_talker_gps).isChecked != currentGPSTalker){
            return true
        }
        if(requireView().findViewById<CheckBox>(R.id.config_nmea_talker_glonass).isChecked != currentGlonassTalker){
            return true
        }

        return false
    }

    /**
     * Only enables or disables the box; it does not change its checked state. getNmeaCommands
     * reads isChecked whether or not the box is enabled.
     */
    private fun setGlonassEnabled(enabled: Boolean) {
        glonassCheckBox!!.isEnabled = enabled
        mFab.isEnabled = nmeaSettingsChanged()
    }

    /**
     * VISIBLE becomes GONE; any other state, INVISIBLE included, becomes VISIBLE.
     */
    private fun toggleTextViewVisibility(viewState: Int): Int{
        return if(viewState == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun addActiveNmeaMessage(message: String){
        mActiveNmeaMessages.add(message)
    }

    @Deprecated("")
    private fun checkEnvironmentSettings(){
        throw NotImplementedError("checkEnvironmentSettings is depricated and shouldn't be used")
    }

    /**
     * Only enables buttons and never disables them; the off and 1 Hz buttons are not touched. For
     * example, maxRate 5 enables 2 Hz and 5 Hz and leaves 10 Hz in whatever state it already had.
     */
    private fun setMaxUpdateRate(maxRate: Int){
        if(maxRate >= 2){
            requireView().findViewById<Button>(R.id.config_update_rate_2hz).isEnabled = true
        }
        if(maxRate >= 5){
            requireView().findViewById<Button>(R.id.config_update_rate_5hz).isEnabled = true
        }
        if(maxRate >= 10){
            requireView().findViewById<Button>(R.id.config_update_rate_10hz).isEnabled = true
        }
    }

    /**
     * NAME and NMEA_PREFS are the SharedPreferences file names. OFF is the rate sent to stop a
     * sentence.
     */
    companion object {
        val NMEA_PREFS = "nmea_prefs"
        private var TAG = "ConfigFragment"
        val NAME = "CONFIG"
        private var MAX_PRECISION = 8
        private var MIN_PRECISION = 1
        private const val OFF: Int = 0

        /**
         * Stores the capture flag under the key that onCreate reads back.
         */
        fun newInstance(captureInProgress : Boolean): ConfigFragment {
            var fragment = ConfigFragment()
            var args = Bundle()
            args.putBoolean("data_capture_in_progress", captureInProgress)
            fragment.arguments = args
            return fragment
        }
    }
}
