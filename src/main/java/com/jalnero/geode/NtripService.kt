/*
 * Runs an NTRIP client inside a foreground service and relays the client's handler messages to the
 * app as local broadcasts. A start intent either connects at once from the stored settings or,
 * when GGA sending is on, waits for a valid GGA broadcast and gives up after a timer if the client
 * is not alive within the period. The service, the client callbacks and the receiver share the
 * isStarted and isConnected flags, the timeout timer and the "key_ntrip_enabled" preference, which
 * doubles as the running flag. onCreate must set up the preferences, client and broadcast manager
 * before any command or message arrives, since later code dereferences them with !!.
 */
package com.jalnero.geode

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.jalnero.geode.Utility.NtripServer
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class NtripService : Service() {
  /**
   * These strings serve both as actions of intents sent to this service and as actions or extra
   * keys of the broadcasts it sends back.
   */
  companion object {
    const val NTRIP_START = "NTRIP_START"
    const val NTRIP_STARTED = "NTRIP_STARTED"
    const val NTRIP_STOPPED = "NTRIP_STOPPED"

    const val NTRIP_STOP = "NTRIP_STOP"
    const val NTRIP_STATUS = "NTRIP_STATUS"

    const val NTRIP_CONNECTION_FAILED = "NTRIP_CONNECTION_FAILED"
    const val NTRIP_DIFF_DATA = "NTRIP_DIFF_DATA"
    const val NTRIP_RESPONSE_STRING = "NTRIP_RESPONSE_STRING"
    const val NTRIP_CONNECTION_LOST = "NTRIP_CONNECTION_LOST"
    const val NTRIP_CONNECTION_LOST_REASON = "NTRIP_CONNECT_LOST_REASON"
    const val NTRIP_CONNECTION_ESTABLISHED = "NTRIP_CONNECTION_ESTABLISHED"

    const val NTRIP_GGA_TIMEOUT = "NTRIP_GGA_TIMEOUT"

    /**
     * Passed to Timer.schedule as milliseconds, so the GGA wait lasts 10 seconds.
     */
    const val NtripTimeoutPeriod = 10000
  }

  /**
   * The same id is used by startForeground and by the later notify in GgaTimeoutTask, so the
   * update replaces the foreground notification instead of adding a second one.
   */
  private val NTRIP_NOTIFICATION_ID = 1112

  internal var mNtripPreferences: SharedPreferences? = null
  internal var mNtripServer: NtripServer? = null
  internal var mLocalBroadcastManager: LocalBroadcastManager? = null

  /**
   * Tracks the receiver registration so onDestroy unregisters only what start() registered.
   */
  internal var mRegisteredReceiver = false
  internal var mStartPending = false
  var isStarted = false
    internal set
  var isConnected = false
    internal set


  /**
   * Handler that receives messages from the NTRIP client.
   */
  private val mHandler = IncomingHandler(this)

  override fun onCreate() {
    mNtripPreferences = getSharedPreferences("CONFIG_NTRIP", Context.MODE_PRIVATE)

    // Create the NTRIP client
    mNtripServer = NtripServer(mHandler)
    // Get the local broadcast manager
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)

    // Set foreground notification
    startForeground(NTRIP_NOTIFICATION_ID, createForegroundNotification("NTRIP is connecting..."))
  }

  private fun createForegroundNotification(messageText: String): Notification {
    val notificationIntent = Intent(this, MainActivity::class.java)
    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Tapping the notification opens MainActivity as a fresh task because of the NEW_TASK and
    // CLEAR_TASK flags.
    val pendingIntent = PendingIntent.getActivity(this, 18,
      notificationIntent, 0)
    // Prep the intent that stops the service
    val serviceStop = Intent(this, NtripService::class.java)
    // The Stop button delivers this action back through onStartCommand, which calls stop().
    serviceStop.action = NTRIP_STOP

    // Create Pending Intentsfor the notification
    val stopServiceIntent = PendingIntent.getService(this, 0, serviceStop, PendingIntent.FLAG_CANCEL_CURRENT)
    // Create the notification
    val notificationBuilder = NotificationCompat.Builder(this, "foregroundService")
    notificationBuilder.setContentTitle("NTRIP")
    notificationBuilder.setTicker("NTRIP")
    notificationBuilder.setContentText(messageText)
    notificationBuilder.setSmallIcon(R.drawable.ic_geode_notification_icon)
    notificationBuilder.setContentIntent(pendingIntent)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
    }

    notificationBuilder.addAction(R.drawable.ic_cancel_red_700_18dp, "Stop", stopServiceIntent)


    // Below API 23 only the theme-less getColor exists, so the call is split by SDK level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      @Suppress("DEPRECATION")
      notificationBuilder.setColor(resources.getColor(R.color.colorAccent))
    } else {
      notificationBuilder.setColor(resources.getColor(R.color.colorAccent, theme))
    }
    notificationBuilder.setColorized(false)
    notificationBuilder.setOngoing(true)

    return notificationBuilder.build()
  }

  override fun onDestroy() {
    // Stop the NTRIP client and the GGA timeout timer's thread
    mNtripServer!!.stop()
    // Cancelling the timer ends its background thread; a timer that was already cancelled and
    // replaced in stop() is cancelled here too.
    mGgaTimeoutTimer.cancel()

    // Unregister broadcast listeners
    if (mRegisteredReceiver && mLocalBroadcastManager != null) {
      mLocalBroadcastManager!!.unregisterReceiver(mBroadcastReceiver)
    }

    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent arrives when the system restarts the sticky service, and it is treated as a
    // start.
    var action: String? = NTRIP_START
    if (intent != null)
      action = intent.action

    when (action) {
      NTRIP_START -> start()
      NTRIP_STOP -> {stop()
      }
      NTRIP_STATUS -> {
        val returnIntent = Intent(NTRIP_STATUS)
        // The reply carries whatever state code the client reports, under the same key used for
        // STATE_CHANGE broadcasts.
        returnIntent.putExtra(NTRIP_STATUS, mNtripServer!!.getState())
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
    }
    // START_STICKY asks the system to recreate the service after it is killed, which leads to the
    // null-intent start above.
    return Service.START_STICKY
  }

  override fun onBind(intent: Intent): IBinder? {
    /**
     * When binding to the service, we return the local binder.
     */
    return mBinder
  }


  /**
   * Handler of incoming messages from the NTRIP client.
   */
  class IncomingHandler(service: NtripService) : Handler() {
    /**
     * The weak reference keeps queued messages from holding the service in memory; messages that
     * arrive after it is collected are dropped.
     */
    private val mService: WeakReference<NtripService> = WeakReference(service)

    override fun handleMessage(msg: Message) {
      val service = mService.get()
      if (service != null) {
        service.handleMessage(msg)
      }
    }
  }

  fun handleMessage(msg: Message) {
    when (msg.what) {
      // A failed connection clears the enabled preference and isStarted but leaves the service
      // running until the UI or a timeout stops it.
      NtripServer.CONNECTION_FAILED -> {
        // Failed to connect correctly, disable ntrip and send a message to the UI
        disableNtrip()
        val returnIntent = Intent(NTRIP_CONNECTION_FAILED)
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
      NtripServer.CONNECTION_LOST -> {
        disableNtrip()
        isConnected = false

        val returnIntent = Intent(NTRIP_CONNECTION_LOST)
        // The client's reason code in arg1 is forwarded unchanged for the UI to interpret.
        returnIntent.putExtra(NTRIP_CONNECTION_LOST_REASON, msg.arg1)
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
      NtripServer.SERVER_RESPONSE -> {
        // Pass the correction data on to listeners
        val processedResponse = msg.obj as ByteArray
        val returnIntent = Intent(NTRIP_DIFF_DATA)
        returnIntent.putExtra(NTRIP_RESPONSE_STRING, processedResponse)
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
      NtripServer.STATE_CHANGE -> {
        // Send NTRIP stats back
        val returnIntent = Intent(NTRIP_STATUS)
        returnIntent.putExtra(NTRIP_STATUS, msg.arg1)
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
      // A reconnect request reruns the whole start path, including the preference write and the
      // NTRIP_STARTED broadcast.
      NtripServer.RECONNECT -> // Start NTRIP
        start()
      NtripServer.CONNECTION_ESTABLISHED -> {
        isConnected = true

        val returnIntent = Intent(NTRIP_CONNECTION_ESTABLISHED)
        if (mLocalBroadcastManager != null) {
          mLocalBroadcastManager!!.sendBroadcast(returnIntent)
        }
      }
    }
  }

  private fun start() {
    // Save that we have started the NTRIP service
    setNtripRunningPref(true)
    isStarted = true

    // Send an intent back to the UI to let it know whatsuppp
    val returnIntent = Intent(NTRIP_STARTED)
    if (mLocalBroadcastManager != null) {
      mLocalBroadcastManager!!.sendBroadcast(returnIntent)
    }

    if (!mNtripPreferences!!.getBoolean("key_ntrip_send_gga", false)) {
      val useNtrip = mNtripPreferences!!.getBoolean("key_ntrip_enabled", false)
      val server = mNtripPreferences!!.getString("key_ntrip_server", null)
      val mountPoint = mNtripPreferences!!.getString("key_ntrip_current_mp", null)
      val port = mNtripPreferences!!.getString("key_ntrip_port", null)
      val user = mNtripPreferences!!.getString("key_ntrip_user", null)
      val password = mNtripPreferences!!.getString("key_ntrip_password", null)
      // Stays -1 when the port is missing or not numeric, for example "abc", so the portInt > 0
      // checks fail and the service stops.
      var portInt = -1
      if (port != null) {
        try {
          portInt = Integer.parseInt(port)
        } catch (e: NumberFormatException) {
          e.printStackTrace()
        }

      }
      // Start the NTRIP client
      if (useNtrip && server != null && mountPoint != null && portInt > 0 && user != null && password != null) {
        // Credentials are sent only when both user and password are stored; with either one
        // missing, the unauthenticated request is used, and with no usable server, mount point or
        // port the service stops.
        mNtripServer!!.makeRequest(server, portInt, user, password, mountPoint)
      } else if (useNtrip && server != null && mountPoint != null && portInt > 0) {
        mNtripServer!!.makeRequestNoAuth(server, portInt, mountPoint)
      } else {
        stop()
      }
    } else {
      // In GGA mode the connection waits for a GGA sentence from the device side, and a device
      // disconnect ends the service.
      val filter = IntentFilter("GGA")
      filter.addAction("device_disconnected")
      // Registered once: a repeated start while running keeps the one registration.
      if (mLocalBroadcastManager != null && !mRegisteredReceiver) {
        mLocalBroadcastManager!!.registerReceiver(mBroadcastReceiver, filter)
      }
      // Set even when no broadcast manager exists, in which case onDestroy's own null check skips
      // the unregister.
      mRegisteredReceiver = true
      mStartPending = true

      // We build this for some time period from now. If we have not gotten at least a connected
      // state before then we will onGgaTimeout
      mGgaTimeoutTimer.purge()
      val ggaTimeoutTask = GgaTimeoutTask()
      // Runs once, 10000 ms from now, on the timer's thread.
      mGgaTimeoutTimer.schedule(ggaTimeoutTask, NtripService.NtripTimeoutPeriod.toLong())
    }
  }

  fun stop() {
    isStarted = false
    // The stopped client reports no loss, so the connection is marked ended here.
    isConnected = false

    mNtripServer!!.stop()
    // A pending GGA timeout is cancelled with its timer; a later start() schedules on a new one.
    mGgaTimeoutTimer.cancel()
    // A cancelled Timer rejects new tasks, so it is replaced for a later start().
    mGgaTimeoutTimer = Timer()
    // Record that the service is no longer running
    setNtripRunningPref(false)

    // Send an intent back to the UI
    val returnIntent = Intent(NTRIP_STOPPED)
    if (mLocalBroadcastManager != null) {
      mLocalBroadcastManager!!.sendBroadcast(returnIntent)
    }
    // stopSelf leads to onDestroy, which stops the client a second time and unregisters the
    // receiver.
    stopSelf()
  }

  private fun setNtripRunningPref(isActive: Boolean) {
    val editor = mNtripPreferences!!.edit()
    editor.putBoolean("key_ntrip_enabled", isActive)
    editor.apply()
  }

  /**
   * Unlike stop(), this only clears the running flag and preference; the client, timer and service
   * keep running.
   */
  private fun disableNtrip() {
    isStarted = false

    val editor = mNtripPreferences!!.edit()
    editor.putBoolean("key_ntrip_enabled", false)
    editor.apply()
  }

  internal var mBinder: IBinder = NtripServiceBinder()
  /**
   * A single Timer thread runs every GGA timeout task; stop() swaps in a new one after cancelling.
   */
  internal var mGgaTimeoutTimer = Timer()
  /**
   * Class used for the client Binder.
   */
  inner class NtripServiceBinder : Binder() {
    // Bound clients reach the service instance directly through this getter.
    val service: NtripService
      get() = this@NtripService
  }

  private val mBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {

        "GGA" -> if (intent.hasExtra("raw_response")) {
          val rawResponse = intent.getStringExtra("raw_response")

          // Chech if the GGA is valid (does it have actual lat and long?)
          if (!checkGgaValid(rawResponse)) {
            // Sentences without a position are ignored, so they neither open the connection nor
            // clear mStartPending.
            return
          }

          val ntripEnabled = mNtripPreferences!!.getBoolean("key_ntrip_enabled", false)
          val ntripSendGGA = mNtripPreferences!!.getBoolean("key_ntrip_send_gga", false)
          val server = mNtripPreferences!!.getString("key_ntrip_server", null)
          val mountPoint = mNtripPreferences!!.getString("key_ntrip_current_mp", null)
          val port = mNtripPreferences!!.getString("key_ntrip_port", null)
          val user = mNtripPreferences!!.getString("key_ntrip_user", null)
          val password = mNtripPreferences!!.getString("key_ntrip_password", null)

          var portInt = -1
          if (port != null) {
            try {
              portInt = Integer.parseInt(port)
            } catch (e: NumberFormatException) {
              e.printStackTrace()
            }

          }

          // Clears cancelled tasks from the queue; the pending timeout is not cancelled, and it
          // checks on its own whether the client is alive.
          mGgaTimeoutTimer.purge()
          Log.d("NTRIP", "Got GGA: $rawResponse")

          // Open the NTRIP connection
          if (ntripEnabled && server != null && mountPoint != null && portInt > 0 && ntripSendGGA) {
            // Only the first valid GGA opens the connection; later ones are skipped while the
            // client reports itself alive, and user or password may be passed as null.
            if (!mNtripServer!!.alive()) {
              mNtripServer!!.makeRequestWithGga(server, portInt, user, password, mountPoint, rawResponse)
            }
          }
          // Cleared on every valid GGA, whether or not a connection was attempted.
          mStartPending = false
        }

        "device_disconnected" -> {
          if (mNtripServer != null) {
            // The client is stopped here and again inside stop().
            mNtripServer!!.stop()
          }
          stop()
        }
      }
    }

    private fun checkGgaValid(ggaMessage: String): Boolean {
      // Trailing empty fields are dropped first, so "$GPGGA,123519,,,," becomes two parts and
      // fails the size check.
      val parts = ggaMessage.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

      // In a GGA sentence, fields 2 to 5 are latitude, its hemisphere, longitude and its
      // hemisphere, so "$GPGGA,123519,4807.038,N,01131.000,E,1" passes, while a sentence with
      // empty latitude fails.
      return if (parts.size < 6) false else !(parts[2].isEmpty() || parts[3].isEmpty() || parts[4].isEmpty() || parts[5].isEmpty())

    }
  }

  private inner class GgaTimeoutTask : TimerTask() {

    /**
     * Runs on the timer thread 10 s after start(); a client that is still not alive ends the
     * session, otherwise the notification text switches to connected.
     */
    override fun run() {
      if(!mNtripServer!!.alive()){
        onGgaTimeout()
      } else {
        val notificationManager = NotificationManagerCompat.from(this@NtripService)

        notificationManager.notify(NTRIP_NOTIFICATION_ID, createForegroundNotification("NTRIP is connected"))
      }
    }
  }

  /**
   * The NTRIP_GGA_TIMEOUT broadcast goes out before stop(), so listeners see the timeout and then
   * NTRIP_STOPPED.
   */
  private fun onGgaTimeout() {
    disableNtrip()

    val returnIntent = Intent(NTRIP_GGA_TIMEOUT)
    if (mLocalBroadcastManager != null) {
      mLocalBroadcastManager!!.sendBroadcast(returnIntent)
    }
    stop()
  }
}
