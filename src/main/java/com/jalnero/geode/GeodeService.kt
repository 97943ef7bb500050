/*
 * Runs a foreground Android service that owns the link to one GNSS receiver, either a Geode over
 * Bluetooth SPP or a U-blox source built on the platform LocationManager, picked from the saved
 * receiver type. onStartCommand wraps each intent in a message for a background HandlerThread,
 * which connects, disconnects, sends or queues commands and starts a repeating UI broadcast. Each
 * sentence the receiver reports goes through processNmea into the shared satellite set, position,
 * terminal buffer and optional log file. Commands that arrive before the link is up wait in a
 * queue that is flushed on enable, and bound clients get a binder exposing the service, the
 * receiver and the recording toggle.
 */
package com.jalnero.geode

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.Toast

import com.jalnero.geode.Commands.CommandResult
import com.jalnero.geode.Commands.Hemisphere.JdiffCommand
import com.jalnero.geode.Commands.Hemisphere.JiCommand
import com.jalnero.geode.Commands.ReceiverCommand
import com.jalnero.geode.Listeners.CommandFailureListener
import com.jalnero.geode.Listeners.ConnectionStateListener
import com.jalnero.geode.Listeners.NmeaListener
import com.jalnero.geode.Ublox.UBloxDataProvider
import com.jalnero.geode.Ublox.UBloxReceiver
import com.jalnero.geode.Utility.ConnectionState
import com.jalnero.geode.Utility.GeodeLogger
import com.jalnero.geode.Utility.MockLocationProvider
import com.jalnero.geode.Utility.ReceiverType
import com.jalnero.geode.Utility.Satellite
import com.jalnero.geode.Utility.SatelliteSet
import com.jalnero.geode.Utility.position.GeodePosition
import com.jalnero.geode.messages.GgaMessage
import com.jalnero.geode.messages.GsaMessage
import com.jalnero.geode.messages.GstMessage
import com.jalnero.geode.messages.GsvMessage
import com.jalnero.geode.messages.JdiffMessage
import com.jalnero.geode.messages.JiMessage
import com.jalnero.geode.messages.NmeaMessage
import com.jalnero.geode.messages.RmcMessage
import com.jalnero.geode.messages.RreMessage
import com.jalnero.geode.messages.VtgMessage
import com.jalnero.geode.temp.BluetoothSppFixed

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Queue
import java.util.Timer

/**
 * Work here happens on several threads: the HandlerThread for intents and UI ticks, the main
 * looper for the U-blox enable, the timer thread for JDIFF requests, and whatever thread the
 * receiver delivers its callbacks on.
 */
class GeodeService: Service() {

    /**
     * The active receiver, replaced on each new connection and set to null by onDisabled. Every
     * command, raw write and listener registration goes through it.
     */
    private var mReceiver: NmeaReceiver? = null
    private var dataProvider: BluetoothDataProvider? = null

    /**
     * Moves from DISCONNECTED to CONNECTING when a CONNECT intent arrives and to CONNECTED in
     * onEnabled. It goes back to DISCONNECTED on disable, a failed bond check or a failed enable.
     * It decides whether incoming commands are sent at once or queued.
     */
    private var mConnectionState = ConnectionState.DISCONNECTED
    /**
     * Address and name are copied from device_prefs at connect time and sent as extras in the
     * connect, disconnect and failure broadcasts. connectFromPrefsHelper compares the address with
     * the saved one to avoid reconnecting the same device.
     */
    private var mAddress: String? = null
    private var mName: String? = null

    /**
     * Filled from the JI reply requested right after a Geode connects and passed to the mock
     * location provider with each pushed position. It stays null until that reply has been parsed.
     */
    private var mSerialNumber: String? = null

    private var mReceiverType = ReceiverType.NONE

    /**
     * Both objects are changed by processMessage as sentences arrive and are put into every
     * NMEA_DATA broadcast.
     */
    var mSatelliteSet = SatelliteSet()  // Provides geode and ublox satellites
    var mGeodePosition = GeodePosition()

    /**
     * Raw sentences collected between UI ticks. Both places that touch it synchronize on the list
     * itself, because the receiver callback appends while the UI tick drains it.
     */
    var mTerminalMessages = ArrayList<String>()

    /**
     * Bluetooth SPP transport, created once in onCreate and shared by every Geode
     * BluetoothDataProvider. isDeviceBonded also uses it to reach the adapter.
     */
    private var mBluetooth: BluetoothSppFixed? = null

    /**
     * Set in onCreate. Every broadcast and the NTRIP receiver registration dereference it with !!,
     * so nothing may broadcast before onCreate has run.
     */
    var mLocalBroadcastManager: LocalBroadcastManager? = null

    //JDIFF
    private var jdiffTimer: Timer? = null

    //NMEA File Logging
    private var logDataToFile = false
    /**
     * Opened lazily by the first sentence written after recording is switched on. It is closed
     * when recording is switched off or the service is destroyed.
     */
    private var loggingOutputStream: FileOutputStream? = null
    /**
     * -1 means no start time is recorded. The binder's getFileRecordStartTime sets it to the
     * current time while logging is on, and closeLoggingStream resets it to -1.
     */
    private var recordStartTime = -1L

    /**
     * Created the first time a mock position is pushed and reused afterwards. It is stopped when
     * mock locations are off, when a U-blox receiver is active, when a U-blox connect begins, or
     * in onDestroy.
     */
    private var mMockLocationProvider: MockLocationProvider? = null

    /**
     * Created on the first handled intent. A non-null value marks the repeating UI broadcast as
     * scheduled, so later intents don't start a second loop.
     */
    private var mTimedViewUpdateHandler: Handler? = null

    private var STOP_ACTION = "stopAction"

    /**
     * Commands from COMMAND or COMMAND_LIST extras that arrived while not CONNECTED, kept in
     * arrival order. onEnabled sends them in that order and then clears the queue.
     */
    private var mCommandQueue: Queue<ReceiverCommand> = LinkedList()

    private val mBinder = GeodeServiceBinder()
    /**
     * The looper belongs to the HandlerThread made in onCreate. mServiceHandler posts onto it, and
     * onDestroy quits it.
     */
    private var mServiceLooper: Looper? = null
    private var mServiceHandler: ServiceHandler? = null

    /* Intent Extras and Actions */
    companion object {

        val TAG = GeodeService::class.java.canonicalName

        // Intent Extras
        const val UPDATE_RATE_ACTION = "geode_action_update_rate"
        /**
         * SUBSCRIPTION_ACTION, CONNECT_ACTION, DISCONNECT_ACTION and QUERY_CONNECTED_ACTION are
         * the intent actions ServiceHandler reacts to. NEW_DEVICE_CONNECTION, the DEVICE_* names
         * and NOT_BONDED are actions of the local broadcasts this service sends.
         */
        const val SUBSCRIPTION_ACTION = "geode_subscription"
        const val CONNECT_ACTION = "geode_connect"
        const val DISCONNECT_ACTION = "geode_disconnect"
        const val QUERY_CONNECTED_ACTION = "query_connected_action"
        const val NEW_DEVICE_CONNECTION = "new_device_connection"
        const val DEVICE_CONNECTING = "device_connecting"
        const val DEVICE_CONNECTED = "device_connected"
        const val DEVICE_DISCONNECTED = "device_disconnected"
        const val DEVICE_CONNECTION_FAILED = "device_connection_failed"
        const val MODE_ACTION = "geode_action_mode"
        const val ENVIRONMENT_ACTION = "geode_action_env"
        const val RESET_SOFT_ACTION = "geode_reset_soft"
        const val RESET_HARD_ACTION = "geode_reset_hard"
        const val SBAS_ACTION = "geode_action_sbas"
        const val MASK_ANGLE_ACTION = "geode_action_maks_angle"
        const val NMEA_ACTION = "geode_action_nmea"
        const val BIN_ACTION = "geode_action_bin"
        const val TERMINAL_KEY = "geode_terminal_command"
        /**
         * COMMAND, COMMAND_LIST and TERMINAL_KEY are extras checked on every incoming intent,
         * whatever its action.
         */
        const val COMMAND = "geode_command"
        const val COMMAND_LIST = "geode_command_list"
        const val STOP_SERVICE = "stop_service"
        const val NOT_BONDED = "geode_not_bonded"
        const val PRECISION_ACTION = "geode_comamnd_precision"
        const val DEVICE_FILE_RECORDING = "device_file_recording"

        // Settings Intent Extras
        const val SETTINGS_NMEA_CHANGED = "settings_nmea_changed"
        const val SETTINGS_CONFIG_CHANGED = "settings_config_changed"
        const val SETTINGS_BIN_CHANGED = "settings_bin_changed"
        const val SETTINGS_PRECISION_CHANGED = "settings_precision_changes"

        // Broadcast Extras
        const val MAX_UPDATE_RATE_EXTRA = "max_update_rate_extra"
        const val HAS_GLONASS_EXTRA = "has_glonass_extra"
        const val RAW_MESSAGE = "raw_response"
        const val NMEA_MESSAGE = "nmea_message"
        const val NMEA_DATA = "nmea_data"
        const val RECEIVER_TYPE = "receiver_type"

        const val DEVICE_NAME = "device_name"
        const val ADDRESS = "address"

        // Broadcast Actions
        const val COMMAND_FAILED = "command_failed"

        /**
         * TERMINAL_DATA, POSITION_DATA, SATELLITE_DATA and CORRECTION_TYPE are bundle keys of the
         * periodic NMEA_DATA broadcast. START_TIME goes with DEVICE_FILE_RECORDING.
         */
        const val TERMINAL_DATA = "terminal_data"
        const val START_TIME = "start_time"
        const val SATELLITE_DATA = "satellite_data"
        const val POSITION_DATA = "position_data"
        /**
         * Holds a two-element string array: the requested source first, then the applied source,
         * both from the last JDIFF reply.
         */
        const val CORRECTION_TYPE = "correction_type"

        const val ENABLE_MOCK_LOCATIONS = "enable_mock_locations"

        const val SAVE_COMPLETE = "reset_complete"

        const val CAPTURED_LOGS_DIR = "/Documents/CapturedLogs"

        /**
         * Period in milliseconds of the UI data broadcast, read again on every tick. At 500, a
         * client receives about two NMEA_DATA broadcasts per second.
         */
        var UI_DATA_BROADCAST_RATE = 500        // Rate at which data is updated in UI
            private set

        // TODO: Move to config file
        var DEFAULT_RMS = .3f
            private set
    }

    /**
     * Bundle key under which onStartCommand stores the incoming Intent for ServiceHandler to read
     * back.
     */
    private var intentMessage = "passedInIntent"

    /**
     * The last applied and requested correction sources from a JDIFF reply. Both start empty and
     * go out in every UI broadcast.
     */
    var mCurrentCorrectionType = ""
    var mCurrentRequestType = ""

    /**
     * Since we can have either Geode or U-blox receiver types, we will provide some wrappers around connections so the
     * MainApp can interact with all devices the same.
     */
    inner class GeodeServiceBinder: Binder() {

        private var fileRecordStartTime = recordStartTime

        fun getService(): GeodeService {
            return this@GeodeService
        }

        fun getReceiver(): NmeaReceiver? {
            return mReceiver
        }

        fun getReceiverType(): ReceiverType? {
            return getSavedReceiverType()
        }

        /**
         * Goes straight to the receiver and skips the pending-command queue. With no receiver, the
         * command is dropped.
         */
        fun sendCommand(command: ReceiverCommand) {
            getReceiver()?.sendCommand(command)
        }

        /**
         * Commands are sent in list order. Any command is dropped if no receiver exists at that
         * moment.
         */
        fun sendCommandList(commandList: List<ReceiverCommand>) {
            for (command in commandList) {
                getReceiver()?.sendCommand(command)
            }
        }

        fun setFileRecordStartTime(fileRecordStartTime: Long) {
            this.fileRecordStartTime = fileRecordStartTime
        }

        /**
         * Returns -1 whenever logging is off. While logging is on, the first call fixes the start
         * time to now, and later calls return that same value until closeLoggingStream resets it.
         * For example, calls at t=1000 ms and t=5000 ms both return 1000.
         */
        fun getFileRecordStartTime(): Long {
            if (logDataToFile) {
                if (recordStartTime == -1L) {
                    recordStartTime = System.currentTimeMillis()
                }

                return recordStartTime
            }

            return -1L
        }

        /**
         * Toggles recording. Turning it on only sets the flag, and the file is opened by
         * writeDataToLoggingStream when the next sentence arrives, so no file appears if no data
         * comes. Turning it off closes the stream at once.
         */
        fun saveToFile() {

            if (logDataToFile) {
                // File is being recorded, stop the recording
                logDataToFile = false

                closeLoggingStream()
            } else {
                // Not currently recording, so tell the service that next NMEA sentence should start file
                logDataToFile = true
            }
        }

    }

    /**
     * Forwards NTRIP correction bytes to the receiver as raw writes. Data that arrives while no
     * receiver exists is dropped.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "NTRIP_DIFF_DATA" -> {
                    if (intent.hasExtra("NTRIP_RESPONSE_STRING")) {

                        // TODO: Don't like how we get raw messages in a NTRIP broadcast. Should really be a separate message
                        val rawCommand = intent.getByteArrayExtra("NTRIP_RESPONSE_STRING")

                        Log.d("NTRIP", "Got RTCM Data: ${Integer.toString(rawCommand.size)} bytes.")

                        val receiver = mReceiver ?: return

                        // RTCM bytes are passed to the receiver unchanged, and only when it
                        // reports raw-write support.
                        if (receiver.supportsRawWrite()) {
                            receiver.writeRaw(rawCommand)
                        } else {
                            Log.w("NTRIP", "Got NTRIP data, but current receiver does not support raw writes.")
                        }
                    }
                }
            }
        }
    }

    // TODO: Functional calls for these? Persist the object and take whatever is passed in?
    private val mConnectionStateListener = object: ConnectionStateListener {

        // Called by the receiver when it shuts down; expected is false when the link dropped
        // without a requested disable. Either way the receiver is detached and released,
        // DEVICE_DISCONNECTED is broadcast, and the whole service stops.
        override fun onDisabled(expected: Boolean) {
            mConnectionState = ConnectionState.DISCONNECTED
            removeReceiverListeners(mReceiver!!)
            mReceiver = null

            if (!expected) {
                Toast.makeText(this@GeodeService, "Device disconnected unexpectedly", Toast.LENGTH_LONG).show()
                Log.w("Conn", "Device disconnected unexpectedly.")
            }

            val intent = Intent(DEVICE_DISCONNECTED).apply {
                putExtra(DEVICE_NAME, mName)
                putExtra(ADDRESS, mAddress)
            }

            mLocalBroadcastManager!!.sendBroadcast(intent)
            // mReceiver was just cleared, so stopService here only cancels the JDIFF loop and
            // calls stopSelf.
            stopService()
        }

        override fun onEnabled() {
            // State is set to CONNECTED before the queue is flushed, so commands arriving from now
            // on are sent directly instead of queued.
            mConnectionState = ConnectionState.CONNECTED

            mCommandQueue.forEach {
                mReceiver!!.sendCommand(it)
            }
            mCommandQueue.clear()

            // Broadcast that device has connected successfully. mName and mAddress should have already been set during connection attempt.
            val intent = Intent(NEW_DEVICE_CONNECTION)
            intent.putExtra(DEVICE_NAME, mName)
            intent.putExtra(ADDRESS, mAddress)
            intent.putExtra(RECEIVER_TYPE, getSavedReceiverType())
            mLocalBroadcastManager!!.sendBroadcast(intent)
        }
    }

    /**
     * Receives each parsed sentence together with its raw text from whichever receiver these
     * listeners are attached to.
     */
    private val mNmeaListener = object: NmeaListener {
        override fun onDataReceived(rawData: String, message: NmeaMessage) {
            processNmea(rawData, message)
        }
    }

    private val mCommandFailureListener = object: CommandFailureListener {
        override fun onCommandFailed(command: ReceiverCommand, result: CommandResult) {
            handleCommandFailure(command, result)
        }
    }

    /**
     * Reads the type saved for the device from device_prefs, or NONE when it is unset. valueOf
     * throws IllegalArgumentException for a string that names no ReceiverType.
     */
    private fun getSavedReceiverType(): ReceiverType {
        val stringValue = getSharedPreferences("device_prefs", MODE_PRIVATE)
            .getString("key_receiver_type", ReceiverType.NONE.toString())!!
        return ReceiverType.valueOf(stringValue)
    }

    override fun onCreate() {

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread("GeodeBackgroundService", Process.THREAD_PRIORITY_FOREGROUND).apply {
            // The handler thread must exist before onStartCommand posts to it, and the broadcast
            // manager must be set before any broadcast is sent.
            start()

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = looper
            mServiceHandler = ServiceHandler(looper)
        }

        mBluetooth = BluetoothSppFixed(this)
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val filter = IntentFilter("NTRIP_DIFF_DATA")
        mLocalBroadcastManager!!.registerReceiver(mBroadcastReceiver, filter)

        // Notification id 1111 keeps this a foreground service for as long as it runs.
        startForeground(1111, createForegroundNotification())

    }

    /**
     * Shared stop path for user disconnects, unexpected disconnects, failed bond checks and failed
     * connects. The receiver is disabled and the JDIFF loop cancelled before stopSelf; the
     * remaining cleanup happens in onDestroy.
     */
    public fun stopService() {

        if (mReceiver != null) {
            mReceiver!!.disable()
        }

        cancelJdiffTimer()

        Log.i("GeodeService", "Stopping Geode Service")

        stopSelf()
    }

    /**
     * Builds the ongoing notification. Tapping it opens MainActivity in a fresh task. The Stop
     * action starts this service with DISCONNECT_ACTION, which ServiceHandler turns into
     * stopService.
     */
    private fun createForegroundNotification(): Notification {
        //Open the app if the notification is clicked
        val mainAppIntent = Intent(this, MainActivity::class.java)
        mainAppIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val mainAppPendingIntent = PendingIntent.getActivity(this, 17, mainAppIntent, 0)

        // Stop Service Action
        val stopServiceIntent = Intent(this, GeodeService::class.java)
        stopServiceIntent.action = DISCONNECT_ACTION
        val pendingStopIntent = PendingIntent.getService(this, 0, stopServiceIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Passed to the builder as the notification channel id.
        val serviceChannelName = "foregroundService"

        val builder = NotificationCompat.Builder(this, serviceChannelName)
        builder.setContentTitle("Geode Connect is Running")
        builder.setTicker("Geode Connect")
        builder.setContentText("You are connected/connecting to a Geode.")
        builder.setSmallIcon(R.drawable.ic_geode_notification_icon)
        builder.setContentIntent(mainAppPendingIntent)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        }
        builder.addAction(R.drawable.ic_cancel_red_700_18dp, "Stop", pendingStopIntent)
        // getColor(int, Theme) exists from API 23; older versions use the single-argument form.
        builder.setColor(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) resources.getColor(R.color.colorAccent) else resources.getColor(R.color.colorAccent, theme))
        builder.setColorized(false) // If true color change doesn't apply
        builder.setOngoing(true)
        return builder.build()
    }

    /**
     * Starts at most one timer, because a second call while jdiffTimer is set returns at once.
     * With initialDelay 0 and period 5000, the first JDIFF request goes out immediately and then
     * at 5 s, 10 s and so on. processMessage parses the replies into the correction type fields.
     */
    private fun startJdiffCommandLoop() {

        if (jdiffTimer != null) {
            return
        }

        // Send Jdiff command every 5 seconds.
        jdiffTimer = kotlin.concurrent.timer(name = "jdiffCommandLoop", daemon = false, initialDelay = 0L, period = 5000L) {

            // This runs on the timer thread. cancelJdiffTimer runs on every stop path; a tick
            // after the receiver was cleared and before that does nothing.
            val receiver = mReceiver ?: return@timer
            if (receiver.sendCommand(JdiffCommand.create()).failed()) {
                Log.i("jdiff", "jdiff command failed")
            }
        }
    }

    /**
     * cancel stops future ticks. Clearing the field lets a later connect start a new loop.
     */
    private fun cancelJdiffTimer() {
        jdiffTimer?.cancel()
        jdiffTimer?.purge()
        jdiffTimer = null
    }

    /**
     * Stops the provider only if it exists and has been started. The instance is kept for reuse.
     */
    private fun stopMockLocationProvider() {
        if (mMockLocationProvider != null) {
            if (mMockLocationProvider!!.isStarted()) {
                mMockLocationProvider!!.stop()
            }
        }
    }

    /**
     * Creates the provider on the GPS provider name the first time. It then starts the provider if
     * needed and pushes the position with the device name and serial number.
     */
    private fun pushMockLocation(geodePosition: GeodePosition, deviceName: String?, receiverSerialNumber: String?) {

        if (mMockLocationProvider == null) {
            mMockLocationProvider = MockLocationProvider(LocationManager.GPS_PROVIDER, applicationContext)
        }

        if (!mMockLocationProvider!!.isStarted()) {
            mMockLocationProvider!!.start()
        }

        mMockLocationProvider!!.pushMockLocation(geodePosition, deviceName, receiverSerialNumber)
    }

    fun pushMockLocation() {

        // Runs on every UI tick, so a change to the preference takes effect within one broadcast
        // period.
        val mockLocationAppEnabled = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("key_pref_mock_locations", false)

        // If device is a U-blox receiver then we don't need to push location. Just stop the provider.
        if (mockLocationAppEnabled && !(mReceiver is UBloxReceiver)) {
            pushMockLocation(mGeodePosition, mName, mSerialNumber)
        } else {
            stopMockLocationProvider()
        }
    }

    /**
     * A null intent is what a START_STICKY restart delivers. It is treated as a connect request,
     * so a restarted service reconnects to the saved device. The intent is handed to the service
     * thread as a message and handled there in arrival order.
     */
    override fun onStartCommand(passedInIntent: Intent?, flags: Int, startId: Int): Int {

        val intent = if (passedInIntent == null) {
            Intent(CONNECT_ACTION)
        } else {
            passedInIntent
        }

        mServiceHandler?.obtainMessage()?.also { msg ->

            val bundle = Bundle()

            bundle.putParcelable(intentMessage, intent)

            msg.arg1 = startId
            msg.data = bundle
            mServiceHandler?.sendMessage(msg)
        }

        // If we get killed, after returning from here, restart
        return START_STICKY
    }

    /**
     * Runs on the HandlerThread's looper, so intents are handled one at a time and off the main
     * thread. The action is handled first, then any COMMAND, COMMAND_LIST and TERMINAL_KEY extras,
     * and finally the UI broadcast loop is started if it isn't running.
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message?) {

            try {

                val intent = msg!!.data.getParcelable(intentMessage) as Intent
                val action = intent.action

                if (CONNECT_ACTION == action) {

                    // A Geode needs a bonded Bluetooth device. If the saved device is not bonded,
                    // clients get NOT_BONDED and the service stops without attempting a
                    // connection.
                    if (getSavedReceiverType() == ReceiverType.GEODE && !isDeviceBonded()) {
                        mConnectionState = ConnectionState.DISCONNECTED
                        val deviceNotBondedIntent = Intent(NOT_BONDED)
                        mLocalBroadcastManager!!.sendBroadcast(deviceNotBondedIntent)
                        stopService()
                        return
                    }

                    // Broadcast that we are attempting to connect. The UI controller should register for this and then
                    // allow the user to send commands (the will be buffered/queued until device connects).
                    if (mConnectionState == ConnectionState.DISCONNECTED) {
                        mConnectionState = ConnectionState.CONNECTING
                        broadcastConnectionState()
                    }

                    // Connect to device only when not already connected to the desired address
                    connectFromPrefsHelper()

                    // The JDIFF loop starts only for a Geode whose connect did not already fail
                    // and set the state back to DISCONNECTED.
                    if (getSavedReceiverType() == ReceiverType.GEODE && mConnectionState != ConnectionState.DISCONNECTED) {
                        startJdiffCommandLoop()
                    }
                } else if (DISCONNECT_ACTION == action) {
                    cancelJdiffTimer()
                    stopService()

                } else if (SUBSCRIPTION_ACTION == action) {
                    val subscriptionIntent = Intent(SUBSCRIPTION_ACTION)

                    // Only a Geode receiver adds its maximum update rate and GLONASS support.
                    // Other receiver types get a bare SUBSCRIPTION_ACTION broadcast.
                    when(getSavedReceiverType()) {
                        ReceiverType.GEODE -> {

                            // With no receiver yet the broadcast goes without these extras.
                            val geodeReceiver = mReceiver as? GeodeReceiver
                            if (geodeReceiver != null) {
                                subscriptionIntent.putExtra(MAX_UPDATE_RATE_EXTRA, geodeReceiver.getMaxUpdateRate())
                                subscriptionIntent.putExtra(HAS_GLONASS_EXTRA, geodeReceiver.supportsGlonass())
                            }
                        }
                        ReceiverType.UBLOX -> {

                        }
                        else -> {

                        }
                    }

                    mLocalBroadcastManager!!.sendBroadcast(subscriptionIntent)

                } else if (QUERY_CONNECTED_ACTION == action) {
                    broadcastConnectionState()
                }

                // Common to NMEA, BIN, and Terminal Commands. Will revisit need for these in future since we can assume
                // that NMEA is always enabled and can put them in a separate key?
                if (intent.hasExtra(COMMAND)) {
                    // The command is sent at once when CONNECTED. Otherwise it is queued and a
                    // connect is started; if the same device is already connecting, that connect
                    // only rebroadcasts the state.
                    val command = intent.getParcelableExtra(COMMAND) as ReceiverCommand

                    if (mConnectionState == ConnectionState.CONNECTED) {
                        mReceiver!!.sendCommand(command)
                    } else {
                        // We want the command to be sent when we have connected. Queue it until then.
                        mCommandQueue.add(command)

                        connectFromPrefsHelper()
                    }
                }

                // Common to NMEA, BIN, and Terminal Commands. Will revisit need for these in future since we can assume
                // that NMEA is always enabled and can put them in a separate key?
                if (intent.hasExtra(COMMAND_LIST)) {
                    // A null list extra becomes an empty list. That list sends nothing, but it
                    // still triggers a connect attempt when not connected.
                    val commandList = ArrayList<ReceiverCommand>(intent.getParcelableArrayListExtra<ReceiverCommand>(COMMAND_LIST) ?: ArrayList<ReceiverCommand>())

                    if (mConnectionState == ConnectionState.CONNECTED) {

                        commandList.forEach {
                            mReceiver!!.sendCommand(it)
                        }
                    } else {
                        // We want the commands to be sent when we have connected. Queue them until then.
                        commandList.forEach {
                            mCommandQueue.add(it)
                        }

                        connectFromPrefsHelper()
                    }
                }

                // Raw terminal bytes are never queued. They are dropped when not connected or when
                // the receiver has no raw-write support.
                if (intent.hasExtra(TERMINAL_KEY)) {
                    val command = intent.getByteArrayExtra(TERMINAL_KEY)

                    if (mConnectionState == ConnectionState.CONNECTED) {

                        if (mReceiver!!.supportsRawWrite()) {

                            Log.d("Command", "Sending terminal command.")
                            mReceiver!!.writeRaw(command)
                        } else {
                            Log.d("Command", "Ignoring terminal command since device does not support raw writes.")
                        }
                    } else {
                        Log.d("Command", "Ignoring terminal command since device is not connected.")
                    }
                }

                // If the handler does not yet exist then we have not started the UI data broadcast.
                if (mTimedViewUpdateHandler == null) {
                    // Handler() binds to the current thread's looper, here the service
                    // HandlerThread, so each tick runs on the same thread as intent handling.
                    mTimedViewUpdateHandler = Handler()
                    mTimedViewUpdateHandler!!.postDelayed(object: Runnable {
                        override fun run() {
                            // The runnable reposts itself before doing its work, giving one run
                            // every UI_DATA_BROADCAST_RATE ms until onDestroy removes all
                            // callbacks.
                            mTimedViewUpdateHandler!!.postDelayed(this, UI_DATA_BROADCAST_RATE.toLong())

                            // Satellites not refreshed within Satellite.DEFAULT_MAX_AGE are
                            // dropped before the set is sent.
                            mSatelliteSet.removeOldSatellites(Satellite.DEFAULT_MAX_AGE)

                            pushMockLocation()

                            val uiDataIntent = Intent(NMEA_DATA)
                            val bundle = Bundle()
                            // The list is copied and cleared under its lock, since the receiver's
                            // thread adds to it, so each raw line goes out in exactly one
                            // NMEA_DATA broadcast.
                            bundle.putStringArrayList(TERMINAL_DATA, synchronized(mTerminalMessages) {
                                ArrayList(mTerminalMessages).also { mTerminalMessages.clear() }
                            })
                            bundle.putSerializable(POSITION_DATA, mGeodePosition)
                            bundle.putSerializable(SATELLITE_DATA, mSatelliteSet)

                            var correctionArray = arrayOf(mCurrentRequestType, mCurrentCorrectionType)

                            bundle.putStringArray(CORRECTION_TYPE, correctionArray)

                            uiDataIntent.putExtras(bundle)
                            mLocalBroadcastManager!!.sendBroadcast(uiDataIntent)
                        }
                    }, UI_DATA_BROADCAST_RATE.toLong())
                }

            } catch (e: InterruptedException) {
                // Restore interrupt status.
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Runs when a connect throws, including an exception from the U-blox enable posted to the main
     * thread. The state goes to DISCONNECTED, clients get DEVICE_CONNECTION_FAILED with the
     * attempted name and address, and the service stops.
     */
    fun handleEnabledFailed() {
        mConnectionState = ConnectionState.DISCONNECTED
        val failedIntent = Intent(DEVICE_CONNECTION_FAILED)
        failedIntent.putExtra(DEVICE_NAME, mName)
        failedIntent.putExtra(ADDRESS, mAddress)
        mLocalBroadcastManager!!.sendBroadcast(failedIntent)

        stopService()
    }

    // TODO: I wonder if we want a log service for file logging and monitoring in the background?
    fun notifyFileRecordingStartTime() {
        // Broadcasts recordStartTime as it stands: the value the binder set while recording, or -1
        // after the stream closes.
        val intent = Intent(DEVICE_FILE_RECORDING)
        intent.putExtra(START_TIME, recordStartTime)
        mLocalBroadcastManager!!.sendBroadcast(intent)
    }

    /**
     * Initialize connection to underlying receiver (Geode vs U-blox). If already connected or connecting to the
     * address from the preferences, the current connection state is broadcast instead.
     */
    @Synchronized
    private fun connectFromPrefsHelper() {

        //TODO: Have an init Receiver type or if Device is Connected/Connecting
        // We need to retrieve it from shared prefs here to decide how we initialize the connection and also pass back with
        // state
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

        // Receiver and address will be null if device has not yet been connected to.
        if (mReceiver != null) {
            // The service is already connecting or connected to the saved address, so it keeps
            // that link and only rebroadcasts the state. Repeated connect intents and queued
            // commands therefore don't restart the connection.
            if (mConnectionState != ConnectionState.DISCONNECTED &&
                mAddress == prefs.getString("key_device_address", null)) {
                    broadcastConnectionState()
                return
            } else {
                // Any other receiver, such as one for a different saved address, is detached from
                // these listeners before disable. Its shutdown then doesn't reach this service's
                // onDisabled and stop the service.
                mReceiver!!.removeNmeaListener(mNmeaListener)
                mReceiver!!.removeStateListener(mConnectionStateListener)
                mReceiver!!.removeCommandFailureListener(mCommandFailureListener)
                mReceiver!!.disable()
            }
        }

        // Any exception thrown on this thread while building or enabling the receiver ends in
        // handleEnabledFailed. That includes the unsupported-type case below.
        try {

            // Create transport interface instance for specified receiver type
            when(getSavedReceiverType()) {
                ReceiverType.UBLOX -> {
                    connectUBlox(prefs)
                }
                ReceiverType.GEODE -> {
                    connectGeode(prefs)
                }
                else -> {
                    throw UnsupportedOperationException("Attempt to connect to unsupported receiver type.")
                }
            }
        } catch (e: Exception) {
            Log.e("Conn", "An error occurred during device connection.")
            e.printStackTrace()
            handleEnabledFailed()
        }
    }

    private fun connectUBlox(prefs: SharedPreferences) {
        // The 1.5 s sleep after stopping a running mock provider blocks the service thread, and
        // with it every queued intent, before the U-blox source is created.
        mAddress = prefs.getString("key_device_address", null)
        mName = prefs.getString("key_device_name", null)

        // Stop the mock location provider, if one was running, before the UBloxDataProvider is started
        if (mMockLocationProvider != null) {
            if (mMockLocationProvider!!.isStarted()) {
                mMockLocationProvider!!.stop()
                try {
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = UBloxDataProvider(locationManager)

        mReceiver = UBloxReceiver(provider)
        addReceiverListeners(mReceiver!!)

        // enable() runs on the main looper. An exception from it is printed and reported through
        // handleEnabledFailed, like a failed connect.
        var handler = Handler(Looper.getMainLooper())
        // Because enable runs later on the main looper, the state is still CONNECTING when this
        // method returns. onEnabled reports success, and the catch below reports failure.
        handler.post(object : Runnable {
            override fun run() {
                try {
                    mReceiver!!.enable()
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleEnabledFailed()
                }
            }
        })
    }

    private fun connectGeode(prefs: SharedPreferences) {
        // Returns without creating a receiver when the address or name is missing from prefs. No
        // failure is broadcast in that case, and the state stays as it was.
        mAddress = prefs.getString("key_device_address", null)
        mName = prefs.getString("key_device_name", null)
        if (mAddress == null || mName == null) {
            return
        }

        // Each Geode connect builds a new provider and receiver around the shared mBluetooth.
        val provider = BluetoothDataProvider(mBluetooth, mAddress!!)
        mReceiver = GeodeReceiver(provider)
        addReceiverListeners(mReceiver!!)

        // enable runs synchronously on the service thread. JI is sent right after it, and its
        // reply sets mSerialNumber through processMessage.
        mReceiver!!.enable()

        // Request receiver information, including its serial number
        mReceiver!!.sendCommand(JiCommand.create())
    }

    /**
     * Returns true only when a Bluetooth adapter is available and the device at the saved address
     * reports BOND_BONDED. Without an adapter it returns false.
     */
    private fun isDeviceBonded(): Boolean {
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        val adapter = mBluetooth?.bluetoothAdapter

        var selectedDevice: BluetoothDevice? = null

        if (mBluetooth != null && adapter != null) {
            selectedDevice = adapter.getRemoteDevice(prefs.getString("key_device_address", ""))
        }

        return selectedDevice?.bondState == BluetoothDevice.BOND_BONDED
    }

    // TODO: PASS IN PREFS or pull directly?
    private fun addReceiverListeners(receiver: NmeaReceiver) {
        // The same three listener objects are attached to every receiver and removed by
        // removeReceiverListeners, so callbacks from any receiver land in the same handlers.
        receiver.addCommandFailureListener(mCommandFailureListener)
        receiver.addNmeaListener(mNmeaListener)
        receiver.addStateListener(mConnectionStateListener)
    }

    private fun removeReceiverListeners(receiver: NmeaReceiver) {
        receiver.removeCommandFailureListener(mCommandFailureListener)
        receiver.removeNmeaListener(mNmeaListener)
        receiver.removeStateListener(mConnectionStateListener)
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Maps the state to a broadcast. CONNECTED sends DEVICE_CONNECTED with the saved receiver
     * type, CONNECTING sends DEVICE_CONNECTING, and any other state sends DEVICE_DISCONNECTED.
     */
    private fun broadcastConnectionState() {
        val intent: Intent
        when(mConnectionState) {
            ConnectionState.CONNECTED -> {
                intent = Intent(DEVICE_CONNECTED)
                intent.putExtra(RECEIVER_TYPE, getSavedReceiverType())
            }
            ConnectionState.CONNECTING -> {
                intent = Intent(DEVICE_CONNECTING)
            }
            ConnectionState.DISCONNECTED -> {
                intent = Intent(DEVICE_DISCONNECTED)
            }
            else -> {
                intent = Intent(DEVICE_DISCONNECTED)
            }
        }

        mLocalBroadcastManager!!.sendBroadcast(intent)
    }

    /**
     * For each sentence, the raw and parsed forms are broadcast, position and satellites are
     * updated, the raw line is buffered for the next UI tick, and the line is appended to the log
     * file while recording.
     */
    private fun processNmea(rawData: String, message: NmeaMessage) {

        val responseIntent = Intent(NMEA_MESSAGE)
        responseIntent.putExtra(RAW_MESSAGE, rawData)
        responseIntent.putExtra(NMEA_MESSAGE, message)
        mLocalBroadcastManager!!.sendBroadcast(responseIntent)

        processMessage(message)

        synchronized(mTerminalMessages) { mTerminalMessages.add(rawData) }  // For terminal even if messages not shown in nmea view
        if (logDataToFile) {
            writeDataToLoggingStream(rawData)
        }
    }

    /**
     * Opens the stream on first use. Each sentence is written as one line and flushed immediately.
     * Returns false if opening or writing failed; the next sentence tries again, because the
     * stream stays null after a failed open.
     */
    private fun writeDataToLoggingStream(nmeaSentence: String): Boolean {
        if (loggingOutputStream == null) {
            if (!openLoggingStream()) {
                return false
            }
        }

        try {
            Log.i("GeodeService", "Writing $nmeaSentence")
            loggingOutputStream!!.write("$nmeaSentence\n".toByteArray())
            loggingOutputStream!!.flush()
        } catch (e: IOException) {
            Log.i("Logging", "Couldn't write to nmea file :( ${e.message}")
            return false
        }

        return true
    }

    /**
     * Closes any stream still open and gives up if that close fails. The start time is broadcast
     * before the file is created in the app's external files directory, named from uniqueFileName,
     * for example nmea_yyyyMMdd_HHmmss.txt.
     */
    private fun openLoggingStream(): Boolean {
        if (loggingOutputStream != null) {
            if (!closeLoggingStream()) {
                return false
            }
        }

        // Broadcast time that data started being recorded to file
        notifyFileRecordingStartTime()

        val fileName = "${uniqueFileName("nmea")}.txt"
        val nmeaFile = File(getExternalFilesDir(null), fileName)

        try {

            GeodeLogger.writeToLogFile("Stream open time: ${System.currentTimeMillis()}")
            // Opened in append mode, so a recording started within the same second continues that
            // second's file.
            loggingOutputStream = FileOutputStream(nmeaFile, true)

        } catch (e: FileNotFoundException) {
            Log.i("Logging", "FileOutputStream FileNotFoundException :( ${e.message}")
            return false
        }

        return true
    }

    /**
     * A missing stream counts as success. recordStartTime is reset to -1 and broadcast only after
     * a successful close, so after an IOException the old start time stays.
     */
    private fun closeLoggingStream(): Boolean {
        try {
            if (loggingOutputStream == null) {
                return true
            }

            GeodeLogger.writeToLogFile("Stream close time: ${System.currentTimeMillis()}")
            loggingOutputStream!!.flush()
            loggingOutputStream!!.close()
            loggingOutputStream = null
        } catch (e: IOException) {
            Log.i("Logging", "Couldn't close outputStream :( ${e.message}")
            return false
        }

        recordStartTime = -1
        notifyFileRecordingStartTime()

        return true
    }

    /**
     * The timestamp has one-second resolution in the default locale and time zone, so two
     * recordings started within the same second share a name.
     */
    private fun uniqueFileName(customName: String): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        return "${customName}_${dateFormat.format(Date())}"
    }

    /* Event Handling */
    private fun updateSatellitesInView(gsvMessage: GsvMessage) {
        if (gsvMessage.hasSatellites()) {
            mSatelliteSet.addSatellites(gsvMessage.getSatellites())
        }
    }

    private fun updateActiveSatellites(gsaMessage: GsaMessage) {
        if (gsaMessage.hasSatellites()) {
            mSatelliteSet.addGsa(gsaMessage)
        }
    }

    /**
     * Dispatches on the sentence type string and casts to the matching message class. Types not
     * listed change nothing here, but processNmea still broadcasts and logs them. GSA feeds both
     * the satellite set and the DOP values in the position.
     */
    private fun processMessage(nmeaMessage: NmeaMessage) {

        when (nmeaMessage.getMessageType()) {
            "GSV" -> updateSatellitesInView(nmeaMessage as GsvMessage)
            "GSA" -> {
                nmeaMessage as GsaMessage
                updateActiveSatellites(nmeaMessage)
                // Update position data with HDOP/VDOP information
                updateGeodePosition(nmeaMessage)
            }
            "GGA" -> {
                // This is the main sentence that updates position data

                nmeaMessage as GgaMessage

                updateGeodePosition(nmeaMessage)
            }
            "RMC" -> updateGeodePosition(nmeaMessage as RmcMessage)
            "GST" -> {
                updateGeodePosition(nmeaMessage as GstMessage)
            }
            "RRE" -> { updateGeodePosition(nmeaMessage as RreMessage) }
            "VTG" -> updateGeodePosition(nmeaMessage as VtgMessage)
            "JDIFF" -> {

                nmeaMessage as JdiffMessage

                updateCorrectionType(nmeaMessage.requestedSource, nmeaMessage.appliedSource)
            }
            "JI" -> {

                nmeaMessage as JiMessage
                // Serial number taken from the JI reply that connectGeode requests.
                mSerialNumber = nmeaMessage.SN
            }
        }
    }

    private fun updateCorrectionType(requested: String, applied: String) {
        mCurrentCorrectionType = applied
        mCurrentRequestType = requested
    }

    private fun updateGeodePosition(ggaMessage: GgaMessage) {

        // Every GGA updates the position. When key_ntrip_send_gga is on in CONFIG_NTRIP, the raw
        // sentence is also rebroadcast under action GGA.
        mGeodePosition.updateFromMessage(ggaMessage)

        // TODO: Break out floats to config vars? Move this out of service? Or store in shared prefs?
        val prefs = getSharedPreferences("CONFIG_NTRIP", Context.MODE_PRIVATE)
        val sendGga = prefs.getBoolean("key_ntrip_send_gga", false)

        if (sendGga) {
            val intent = Intent()
            intent.action = "GGA"
            intent.putExtra(RAW_MESSAGE, ggaMessage.rawMessage)
            mLocalBroadcastManager!!.sendBroadcast(intent)
        }
    }

    private fun updateGeodePosition(gstMessage: GstMessage) {

        mGeodePosition.updateFromMessage(gstMessage)
    }

    private fun updateGeodePosition(gsaMessage: GsaMessage) {
        mGeodePosition.updateFromMessage(gsaMessage)
    }

    private fun updateGeodePosition(vtgMessage: VtgMessage) {
        mGeodePosition.updateFromMessage(vtgMessage)
    }

    private fun updateGeodePosition(rmcMessage: RmcMessage) {
        mGeodePosition.updateFromMessage(rmcMessage)
    }

    private fun updateGeodePosition(rreMessage: RreMessage) {
        mGeodePosition.updateFromMessage(rreMessage)
    }

    override fun onDestroy() {

        // Releases what stopService leaves behind: the mock provider, the NTRIP receiver
        // registration, pending UI ticks, the log file and the handler thread's looper.
        if (mReceiver != null) {
            mReceiver!!.disable()
        }

        stopMockLocationProvider()

        mLocalBroadcastManager?.unregisterReceiver(mBroadcastReceiver)

        if (mTimedViewUpdateHandler != null) {
            mTimedViewUpdateHandler!!.removeCallbacksAndMessages(null)
        }

        closeLoggingStream()

        cancelJdiffTimer()

        mServiceLooper?.quit()

        super.onDestroy()
    }

    private fun handleCommandFailure(command: ReceiverCommand, result: CommandResult) {

        // Logs the failing command's class name and the result text.
        val infoString = String.format("A command failure occurred for command: %s. Result: %s.", command.javaClass.name, result.getResult())
        Log.w("CMD", infoString)

        // The COMMAND_FAILED broadcast carries no extras, so clients learn only that some command
        // failed, not which one.
        val intent = Intent(COMMAND_FAILED)
        mLocalBroadcastManager!!.sendBroadcast(intent)
    }
}
