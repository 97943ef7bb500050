/*
 * Runs the app's main screen: a ViewPager of up to five pages kept in step with a bottom
 * navigation bar, plus a toolbar that shows the saved receiver and an NTRIP correction badge.
 * Device and correction work lives in GeodeService and NtripService. The activity starts them with
 * action intents, binds to them in onResume and unbinds in onPause, and learns of every change
 * through local broadcasts that mBroadcastReceiver dispatches by action string. Connection
 * broadcasts go through setConnectionState, which sets mDeviceConnected and adds or removes the
 * settings page. nmea_data broadcasts spread position, satellite, terminal and correction data to
 * the page fragments held in PagerAdapter.mList. The help menu can also send three receiver
 * queries and collect their terminal replies into a support email.
 */
package com.jalnero.geode;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnero.geode.Commands.Hemisphere.JiCommand;
import com.jalnero.geode.Commands.Hemisphere.JkCommand;
import com.jalnero.geode.Commands.Hemisphere.JshowCommand;
import com.jalnero.geode.ConfigurationScreens.ConfigFragment;
import com.jalnero.geode.ConfigurationScreens.ConfigNtripActivity;
import com.jalnero.geode.ConfigurationScreens.ConfigurationFragment;
import com.jalnero.geode.ConnectDeviceScreen.DeviceListActivity;
import com.jalnero.geode.MainScreens.LocationInfoFragment;
import com.jalnero.geode.MainScreens.LocationSaveFragment;
import com.jalnero.geode.MainScreens.SkyplotFragment;
import com.jalnero.geode.MainScreens.TerminalFragment;
import com.jalnero.geode.Utility.FixQualityEnum;
import com.jalnero.geode.Utility.GeodeLogger;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.ReceiverType;
import com.jalnero.geode.Utility.SatelliteSet;
import com.jalnero.geode.Utility.position.GeodePosition;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geode Mobile Application main activity.
 */
public class MainActivity extends AppCompatActivity implements TerminalFragment.CaptureBtnInterface {

    /**
     * Used with onActivityResult()
     */
    public static final int DEVICE_SETUP_REQUEST_CODE = 0;
    /**
     * Used with enabling Bluetooth
     */
    public static final int ENABLE_BT_REQUEST_CODE = 1;
    /**
     * Store the tag for this activity
     */
    public static final String TAG = "geode.MainActivity";
    /**
     * View pager page indexes
     */
    public static final int LOCATION_INFO_INDEX = 0;
    public static final int SKYPLOT_INDEX = 1;
    public static final int LOCATION_SAVE_INDEX = 2;
    public static final int TERMINAL_INDEX = 3;
    /**
     * The settings page is the only optional one. It sits in mList only while a device is reported
     * connected, so mList holds four or five entries, and code that reaches this index checks the
     * size first.
     */
    public static final int RECEIVER_SETTINGS_INDEX = 4;
    public static final String IS_DEVICE_CONNECTED = "is_device_connected";
    /**
     * Extra key put on the config screen intent, carrying whether timerStartTime is non-zero.
     */
    public static final String IS_DATA_CAPTURE_IN_PROGRESS = "data_capture_in_progress";
    /**
     * Keys under which onSaveInstanceState stores the four fixed page fragments and onCreate reads
     * them back. The settings page has no key and returns only through addCorrectSettingScreen
     * once a connection is reported.
     */
    private static final String SKYPLOT_FRAGMENT_KEY = "skyplot_fragment";
    private static final String TERMINAL_FRAGMENT_KEY = "terminal_fragment";
    private static final String LOCATION_FRAGMENT_KEY = "location_fragment";
    private static final String LOCATION_SAVE_FRAGMENT_KEY = "location_save_fragment";
    private static final String NOTIFICATION_SUCCESS = "notification_success";
    private static final String NOTIFICATION_ALERT = "notification_alert";
    private static final String NOTIFICATION_ERROR = "notification_error";
    /**
     * Used with showDialog when showing the about dialog
     */
    private static final String ABOUT_FRAGMENT_KEY = "about_fragment";
    /**
     * Delay used to update the view.
     */
    public static final int VIEW_UPDATE_DELAY = 500;
    /**
     * The notification channel ID for the foreground service. Primarily used for android Oreo or newer.
     */
    public static final String FOREGROUND_CHANNEL_ID = "foregroundService";
    /**
     * Set when mServiceConnection reports the service connected, and cleared on its disconnect
     * callback or in unbindGeodeService. checkConnectedToGeode and the help menu treat non-null as
     * a usable service link.
     */
    GeodeService.GeodeServiceBinder mGeodeServiceBinder;
    /**
     * Changed through setConnectionState, and also cleared directly in showBluetoothDeviceDialog
     * when no device is saved. It gates the settings page and the NTRIP badge, and it picks the
     * request code in startDeviceListActivity.
     */
    boolean mDeviceConnected = false;
    /**
     * Raised by disconnectFromDevice so the next device_disconnected broadcast skips its alert.
     * setConnectionState lowers it again after any state change.
     */
    boolean mForceDisconnected = false;
    /**
     * Filled when the NTRIP service connects and nulled on its disconnect callback.
     * UpdateNtripStatus reads it only while mIsNtripServiceBound is true, and
     * modifyRequestedCorrectionType checks it for null.
     */
    NtripService mNtripService;
    /**
     * The current fix quality, used to tell if corrections are applied
     */
    FixQualityEnum mCurrentFixQuality = FixQualityEnum.INVALID;
    /**
     * The ViewModel used to retain the Timer value between onCreate.
     */
    private TimerViewModel timerViewModel;
    // start time of the current file recording
    private Long timerStartTime = 0L;
    /**
     * This is modified by device dialogs when a device has been selected and needs to be connected. It is checked in onResume and checkChangeDevice.
     */
    private boolean changingDevice = false;
    /**
     * Flag for whether we have an email request waiting for data from the receiver.
     */
    private boolean isEmailWaiting = false;
    private ViewPager viewPager;
    /**
     * Owns mList, which the update helpers index by the *_INDEX constants. Every change to that
     * list must go through addFragment or removeFragment (or be followed by clear/add in order) so
     * the pager is notified.
     */
    private PagerAdapter adapter;
    private ImageButton connectedBtn;
    private ProgressBar connectingIndicator;
    private TextView toolbarTitle;
    /**
     * Tapping the badge opens the NTRIP configuration screen. setNtrip hides the whole wrapper
     * while there is no connection.
     */
    private LinearLayout correctionTypeWrapper;
    private ImageView correctionTypeImage;
    private TextView correctionTypeText;
    private BottomNavigationView bottomNavigationView;
    /**
     * Map used to store data when grabbing NMEA messages for email submission
     */
    private Map<String, String> emailCommands = new HashMap<>();
    /**
     * Broadcasts are app-local. mBroadcastReceiver is registered in onResume and unregistered in
     * onPause, so events sent while paused are not seen by this activity.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Which type of receiver we are connected to
     */
    private ReceiverType mReceiverType;
    /**
     * Flag used to determine if the NtripService is bound
     */
    boolean mIsNtripServiceBound = false;
    /**
     * Used to access the Ntrip service from the activity
     */
    private ServiceConnection mNtripServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NtripService.NtripServiceBinder binder = (NtripService.NtripServiceBinder) service;
            mIsNtripServiceBound = true;
            mNtripService = binder.getService();

            // Binding with BIND_AUTO_CREATE brings the service up even when no NTRIP session
            // exists. A service that is neither started nor connected is unbound at once, so the
            // UpdateNtripStatus call below sees mIsNtripServiceBound false and shows no
            // connection.
            if (!mNtripService.isConnected() && !mNtripService.isStarted()) {
                unbindNtripService();
            }

            UpdateNtripStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService.
            // Clearing both fields makes the badge fall back to no connection.
            mIsNtripServiceBound = false;
            mNtripService = null;
            UpdateNtripStatus();
        }
    };
    /**
     * Whether the GeodeService is bound
     */
    private boolean mIsBound;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mIsBound = true;
            mGeodeServiceBinder = (GeodeService.GeodeServiceBinder) iBinder;

            // Reseeds the timer's start time from the service on every bind. This brings back a
            // running recording's timer after the activity was paused or recreated. The service
            // reports -1 when nothing is recording, as getCaptureButtonTitle relies on.
            timerViewModel.getStartTime().postValue(mGeodeServiceBinder.getFileRecordStartTime());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mGeodeServiceBinder = null;
            mIsBound = false;
        }
    };
    /**
     * Last position received from the receiver.
     */
    private GeodePosition mLastPosition;
    /**
     * Dispatches on the action string. Every action handled here must also be added to the filter
     * built in onResume, or it never arrives.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Both connection actions store the receiver type before setConnectionState(true).
            // That call runs addCorrectSettingScreen, which picks the settings page from
            // mReceiverType.
            if (action.equals("new_device_connection")) {
                mReceiverType = (ReceiverType) intent.getSerializableExtra("receiver_type");
                setConnectionState(true, "new_device_connection");
                bindGeodeService();
            } else if (action.equals("device_connected")) {
                mReceiverType = (ReceiverType) intent.getSerializableExtra("receiver_type");
                setConnectionState(true, "device_connected");
                // The badge is refreshed here because UpdateNtripStatus shows corrections only
                // while mDeviceConnected is true, which was just set.
                UpdateNtripStatus();

                bindGeodeService();
            } else if (action.equals("device_connecting")) {
                setConnectionState(false, "device_connecting");
                setConnecting(true);
            } else if (action.equals("device_disconnected")) {
                // If the activity already counted itself disconnected, the service is told to stop
                // as well as being unbound. If it was connected, the user is alerted unless
                // mForceDisconnected is set, and the service is only unbound, not stopped.
                if (!mDeviceConnected) {
                    setConnectionState(false, "device_disconnected");

                    UpdateNtripStatus();
                    checkChangeDevice();
                    if (mGeodeServiceBinder != null) {
                        mGeodeServiceBinder.getService().stopService();
                    }
                    unbindGeodeService();
                } else {
                    String deviceName = "";
                    if (intent.hasExtra("device_name")) {
                        deviceName = intent.getStringExtra("device_name");
                    }

                    if (!mForceDisconnected) {
                        showAlertWithOk(R.string.device_disconnected_title,
                                getString(R.string.device_disconnected_message) + " '" + deviceName + "'", R.drawable.ic_cancel_red_700_18dp);
                    }

                    // setConnectionState clears mForceDisconnected, so the alert is suppressed
                    // only for the one disconnect that follows disconnectFromDevice.
                    setConnectionState(false, "device_disconnected");
                    UpdateNtripStatus();
                    unbindGeodeService();
                    // If a new device was picked in DeviceListActivity, checkChangeDevice connects
                    // to it now that the old link is gone.
                    checkChangeDevice();
                }
            } else if (action.equals("device_connection_failed")) {
                // A device name that is missing from the intent shows as empty quotes in the
                // message.
                setConnecting(false);
                String deviceName = "";
                if (intent.hasExtra("device_name")) {
                    deviceName = intent.getStringExtra("device_name");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.device_connection_failed_title);
                builder.setMessage(getString(R.string.device_connection_failed_message) + " '" + deviceName + "'");
                builder.setIcon(R.drawable.ic_cancel_red_700_18dp);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // The negative slot carries Retry, which reconnects using the saved preferences
                // through startGeodeService.
                builder.setNegativeButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // retry connecting to the device
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startGeodeService();
                            }
                        });
                    }
                });

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
                // A failed attempt still goes through setConnectionState(false), so the spinner,
                // cached page data and settings page are reset just as for a disconnect.
                setConnectionState(false, "device_connection_failed");
                unbindGeodeService();
            } else if (action.equals("command_failed")) {
                Toast.makeText(getApplicationContext(), R.string.CommandFailedWarning, Toast.LENGTH_LONG).show();
            } else if (action.equals("NTRIP_CONNECTION_LOST")) {
                makeSnack(R.string.main_lost_ntrip_connection);
                UpdateNtripStatus();
            } else if (action.equals("NTRIP_CONNECTION_ESTABLISHED")) {
                UpdateNtripStatus();
            } else if (action.equals("device_file_recording")) {
                // The start time is also cached in timerStartTime. addCorrectSettingScreen passes
                // timerStartTime > 0 to the Geode settings page.
                if (intent.hasExtra("start_time")) {
                    timerStartTime = intent.getLongExtra("start_time", 0);
                    timerViewModel.startTime(timerStartTime);
                }
            } else if (action.equals("NTRIP_STARTED")) {
                UpdateNtripStatus();
            } else if (action.equals("NTRIP_STOPPED")) {
                // The session ended, so the link is released before the badge refresh, which then
                // shows no connection.
                unbindNtripService();
                UpdateNtripStatus();
            } else if (action.equals("NTRIP_GGA_TIMEOUT")) {
                // The NTRIP service reported that it could not start without a position. The user
                // is told, and the link is released just as for NTRIP_STOPPED.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.ntrip_title).setMessage(R.string.cannot_start_ntrip_no_fix).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.create().show();

                unbindNtripService();
                UpdateNtripStatus();
            } else if (action.equals("geode_not_bonded")) {
                // The pairing with the receiver is gone. OK leads to DeviceListActivity to pair
                // again, and the rest of this branch matches the already-disconnected path: the
                // service is stopped and unbound.
                setConnectionState(false, "geode_not_bonded");
                new AlertDialog.Builder(MainActivity.this).setTitle("Device Not Paired")
                        .setMessage("It looks like you lost the pairing to your receiver. Would you like to re-pair?")
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDeviceListActivity();
                            }
                        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).create().show();

                // the unpaired receiver is handled as disconnected
                setConnectionState(false, "device_disconnected");
                UpdateNtripStatus();
                checkChangeDevice();
                if (mGeodeServiceBinder != null) {
                    mGeodeServiceBinder.getService().stopService();
                }
                unbindGeodeService();
            } else if (action.equals("nmea_data")) {
                // One nmea_data broadcast may carry any mix of the four keys below, and each is
                // checked on its own.
                Bundle bundle = intent.getExtras();
                // Fetched once and shared by the position step and the correction-type step below.
                LocationInfoFragment locationInfoFragment = (LocationInfoFragment) adapter.mList.get(LOCATION_INFO_INDEX);

                if (bundle.containsKey("position_data")) {
                    GeodePosition newPosition = (GeodePosition) bundle.getSerializable("position_data");
                    if (newPosition != null) {
                        // The position is stored even while the location page is detached, so
                        // getLastGeodePosition still returns it. The fix-quality tracking that
                        // feeds the NTRIP badge runs only while that page is attached.
                        mLastPosition = newPosition;
                        if (locationInfoFragment != null && locationInfoFragment.isAdded()) {
                            locationInfoFragment.updateLocationInfo(newPosition);
                            updateNtripStatusFromPosition(newPosition);
                        }
                    }
                }

                // One satellite set feeds both the skyplot and the count on the location page.
                // Each helper returns early when its page is detached.
                if (bundle.containsKey("satellite_data")) {
                    SatelliteSet satellites = (SatelliteSet) bundle.getSerializable("satellite_data");
                    updateSatellitesInView(satellites);
                    updateLocationInfoSatelliteCount(satellites);
                }

                // Terminal lines go to the terminal page and, while a help email is pending, to
                // the reply collector in parseMessagesForEmail.
                if (bundle.containsKey("terminal_data")) {
                    // read the terminal messages from string array list and update terminal
                    ArrayList<String> messages = bundle.getStringArrayList("terminal_data");
                    updateTerminal(messages);
                    parseMessagesForEmail(messages);
                }

                if (bundle.containsKey("correction_type")) {
                    // requested type is at index 0, correction type at index 1
                    String[] values = bundle.getStringArray("correction_type");

                    // An empty or missing array ends onReceive here. Because this is the last
                    // block of the branch, no other data is skipped.
                    if (values == null || values.length == 0) {
                        return;
                    }

                    // Slot 1 is the correction type in use and slot 0 the requested type. A null
                    // slot becomes an empty string.
                    String correctionType = "";
                    if (values[1] != null) {
                        correctionType = values[1];
                    }

                    String requestedType = "";
                    if (values[0] != null) {
                        requestedType = values[0];
                    }

                    locationInfoFragment.setCorrectionType(correctionType);
                    // While an NTRIP connection is open, a recognised correction format turns the
                    // requested type into NTRIP before it is shown.
                    requestedType = modifyRequestedCorrectionType(correctionType, requestedType);

                    locationInfoFragment.setRequestedCorrectionType(requestedType);
                }
            }
        }
    };

    /**
     * Posts the saved file recording start time to the timer view model.
     */
    private void postSaveFileTimerTime() {
        // timerStartTime is a boxed Long, so null is mapped to -1, the value treated as "not
        // recording" by getCaptureButtonTitle.
        if (timerStartTime == null)
            timerStartTime = -1L;

        timerViewModel.startTime(timerStartTime);
    }

    /**
     * This adds the fragments in a specific order, so that they are the same as the tab order.
     */
    private void addFragmentsToAdapter() {
        // Clearing first makes each call append. addFragment adds only at an index equal to the
        // list size, so starting empty the four calls fill indexes 0 to 3 in turn.
        adapter.mList.clear();
        adapter.addFragment(new LocationInfoFragment(), LOCATION_INFO_INDEX);
        adapter.addFragment(new SkyplotFragment(), SKYPLOT_INDEX);
        adapter.addFragment(new LocationSaveFragment(), LOCATION_SAVE_INDEX);
        adapter.addFragment(new TerminalFragment(), TERMINAL_INDEX);

        // Adds the settings page as index 4 only if a device is already counted as connected.
        addCorrectSettingScreen();
    }

    /**
     * Depending on the receiver type, add the configuration fragment for Geode receiver or the generic config fragment.
     */
    private void addCorrectSettingScreen() {
        // With four pages, adding at index 4 appends. With five, it overwrites the existing
        // settings page, so repeated connection broadcasts swap in a fresh instance rather than a
        // sixth page. ReceiverType.NONE adds nothing.
        if (mDeviceConnected) {
            if (mReceiverType == ReceiverType.GEODE) {
                // The Geode page receives whether a recording is running, taken as timerStartTime
                // > 0. For example, a cached value of 0 or -1 gives false.
                adapter.addFragment(ConfigFragment.Companion.newInstance(timerStartTime > 0), RECEIVER_SETTINGS_INDEX);
            } else if (mReceiverType == ReceiverType.UBLOX || mReceiverType == ReceiverType.GENERIC) {
                adapter.addFragment(ConfigurationFragment.Companion.newInstance("Root"), RECEIVER_SETTINGS_INDEX);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createNotificationChannel();

        // Registers the Analytics and Crashes modules with App Center for the whole application
        // before the screen is set up.
        AppCenter.start(getApplication(), "APP_CENTER_APP_SECRET", Analytics.class, Crashes.class);

        //allow location permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // If any of the five permissions is missing, all five are requested together. Code
            // 1001 is matched in onRequestPermissionsResult, which starts the device connection
            // once all are granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, 1001);
            }

        }

        // File logging is set up only when external storage is mounted and the app's external
        // files directory exists. The writeToLogFile call below is made either way.
        String state = Environment.getExternalStorageState();

        // see if the external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            File geodeFilesDir = this.getExternalFilesDir(null);
            if (geodeFilesDir != null) {
                GeodeLogger.initialize(geodeFilesDir.getPath());
            }
        }

        GeodeLogger.writeToLogFile("Geode enable started.");

        mToolbar = (Toolbar) findViewById(com.jalnero.geode2a.R.id.toolbar);
        // Remove the app name that appears on the far left of the toolbar
        mToolbar.setTitle("");

        // Set up geode button
        connectedBtn = (ImageButton) findViewById(R.id.geode_connected_indicator_btn);
        // The connection icon and the device name in the toolbar both open the same connect,
        // disconnect and change dialog.
        connectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothDeviceDialog();
            }
        });
        connectingIndicator = (ProgressBar) findViewById(R.id.connecting_indicator);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothDeviceDialog();
            }
        });
        correctionTypeWrapper = findViewById(R.id.correction_type_wrapper);
        correctionTypeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the ntrip configure screen
                Intent intent = new Intent(MainActivity.this, ConfigNtripActivity.class);
                startActivity(intent);
            }
        });
        correctionTypeImage = findViewById(R.id.correction_type_image);
        correctionTypeText = findViewById(R.id.correction_type_text);

        setSupportActionBar(mToolbar);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Each item only moves the pager. PageChangeListener then reselects the matching item, so
        // swipes and taps stay in step. Returning true lets the tapped item show as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_home:
                        onLocationInfoButtonClick();
                        break;
                    case R.id.action_skyploit:
                        onSkyplotButtonClick();
                        break;
                    case R.id.action_location:
                        onLocationSaveButtonClick();
                        break;
                    case R.id.action_terminal:
                        onTerminalButtonClick();
                        break;
                    // Without a connection this shows an alert instead, and its OK button returns
                    // the bar and pager to home.
                    case R.id.action_receiver_settings:
                        onReceiverSettingsClick();
                }
                return true;
            }
        });

        viewPager = findViewById(R.id.main_content_view);
        adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // On a fresh start the pages are built new. After recreation the four fixed fragments are
        // fetched back by the keys written in onSaveInstanceState and added at indexes 0 to 3, and
        // the settings page stays out until a connection is reported.
        if (savedInstanceState == null) {
            addFragmentsToAdapter();
        } else {
            adapter.mList.add(LOCATION_INFO_INDEX, getSupportFragmentManager().getFragment(savedInstanceState, LOCATION_FRAGMENT_KEY));
            adapter.mList.add(SKYPLOT_INDEX, getSupportFragmentManager().getFragment(savedInstanceState, SKYPLOT_FRAGMENT_KEY));
            adapter.mList.add(LOCATION_SAVE_INDEX, getSupportFragmentManager().getFragment(savedInstanceState, LOCATION_SAVE_FRAGMENT_KEY));
            adapter.mList.add(TERMINAL_INDEX, getSupportFragmentManager().getFragment(savedInstanceState, TERMINAL_FRAGMENT_KEY));
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Stays NONE until a connection broadcast carries a receiver_type, so
        // addCorrectSettingScreen adds nothing before then.
        mReceiverType = ReceiverType.NONE;

        SharedPreferences sharedPreferences = getSharedPreferences("device_prefs", MODE_PRIVATE);
        // get the saved device information from the shared preferences
        String previousDeviceName = sharedPreferences.getString("key_device_name", null);

        // The title shows the last saved device name even before any connection is made.
        if (previousDeviceName == null) {
            setToolBarTitle(getString(R.string.no_device));
        } else {
            setToolBarTitle(previousDeviceName);
        }

        // The timer view model outlives configuration changes. postSaveFileTimerTime then posts
        // this instance's timerStartTime, which starts at 0, until the GeodeService bind reseeds
        // it from the service.
        timerViewModel = ViewModelProviders.of(this).get(TimerViewModel.class);
        postSaveFileTimerTime();
    }

    /**
     * Update the receiver button UI based on the connected state.
     *
     * @param connected the connected state
     */
    private void setGeodeButton(boolean connected) {
        if (connected) {
            connectedBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_geode_connected));
            connectedBtn.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        } else {
            connectedBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_geode_disconnected));
            connectedBtn.setColorFilter(getResources().getColor(R.color.colorDisabledText), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void setToolBarTitle(String name) {
        toolbarTitle.setText(name);
    }

    /**
     * Channels exist only from Android O, so nothing is created on older versions. Creating a
     * channel whose ID already exists leaves it in place, so running this on every onCreate is
     * harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Geode Connect";
            String Description = "When you are connected or trying to connect to a Geode you see these notifications.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    new NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1001) {

            // Runtime permissions are requested only from M onward. This guard also keeps the
            // re-request below, which needs M, from running on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            boolean grantedAll = true;
            // Any denied permission counts as a refusal of the whole set.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    grantedAll = false;
                }
            }

            // Yes asks again for all five with the same code, so this method runs again with the
            // new answer. No closes every activity of the app through finishAffinity.
            if (!grantedAll) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission Denied")
                        .setMessage("Geode Connect does not have permission to access Android location services, or external storage. Would you like to grant this permission now?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, 1001);
                            }

                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, "Geode Application Requires Location and Storage Permissions", Toast.LENGTH_SHORT).show();
                                MainActivity.this.finishAffinity();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // The saved device is connected only when every permission was granted.
                startGeodeService();
            }
        }
    }

    /**
     * Each of the four fixed pages is saved only while attached to the FragmentManager, because
     * putFragment throws for a fragment the manager does not hold. The settings page is never
     * saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();
        TerminalFragment terminalFragment = (TerminalFragment) adapter.mList.get(TERMINAL_INDEX);
        if (terminalFragment != null && terminalFragment.isAdded()) {
            fm.putFragment(outState, TERMINAL_FRAGMENT_KEY, terminalFragment);
        }

        LocationInfoFragment locationInfoFragment = (LocationInfoFragment) adapter.mList.get(LOCATION_INFO_INDEX);
        if (locationInfoFragment != null && locationInfoFragment.isAdded()) {
            fm.putFragment(outState, LOCATION_FRAGMENT_KEY, locationInfoFragment);
        }

        SkyplotFragment skyplotFragment = (SkyplotFragment) adapter.mList.get(SKYPLOT_INDEX);
        if (skyplotFragment != null && skyplotFragment.isAdded()) {
            fm.putFragment(outState, SKYPLOT_FRAGMENT_KEY, skyplotFragment);
        }

        LocationSaveFragment locationSaveFragment = (LocationSaveFragment) adapter.mList.get(LOCATION_SAVE_INDEX);
        if (locationSaveFragment != null && locationSaveFragment.isAdded()) {
            fm.putFragment(outState, LOCATION_SAVE_FRAGMENT_KEY, locationSaveFragment);
        }
    }

    /**
     * mIsBound guards unbindService, which throws IllegalArgumentException for a connection that
     * is not bound. The binder is dropped in every case, so later null checks see no service.
     */
    private void unbindGeodeService() {
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
        mGeodeServiceBinder = null;
    }

    /**
     * Same guard for the NTRIP link. mNtripService is kept, so code that must know whether NTRIP
     * is usable checks mIsNtripServiceBound.
     */
    private void unbindNtripService() {
        if (mIsNtripServiceBound) {
            unbindService(mNtripServiceConnection);
            mIsNtripServiceBound = false;
        }
    }

    /**
     * Mirrors onResume. The receiver and both service links are released here and made again on
     * resume, so no broadcast reaches this activity while it is paused.
     */
    @Override
    public void onPause() {
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        unbindGeodeService();
        if (mIsNtripServiceBound) {
            unbindService(mNtripServiceConnection);
            mIsNtripServiceBound = false;
        }
        super.onPause();
    }

    /**
     * Removes the settings screen when disabled is true, otherwise adds the settings screen matching the receiver.
     *
     * @param disabled the disabled state
     */
    public void disableSettingsScreen(boolean disabled) {
        if (disabled) {
            // If the settings tab is selected, the bar and pager are moved to home before the page
            // is removed.
            if (bottomNavigationView.getSelectedItemId() == R.id.action_receiver_settings) {
                forceHomeButtonSelection();
            }
            // disable the bottom navigation config tab

            if (adapter.mList.size() == 5) {
                adapter.removeFragment(RECEIVER_SETTINGS_INDEX);
            }
        } else {
            addCorrectSettingScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs with mDeviceConnected as it stood before the pause, because the receiver is not yet
        // registered. A newly created activity starts with false and so drops any settings page.
        disableSettingsScreen(!mDeviceConnected);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nmea_data");
        intentFilter.addAction("device_connected");
        intentFilter.addAction("new_device_connection");
        intentFilter.addAction("device_connecting");
        intentFilter.addAction("device_connection_failed");
        intentFilter.addAction("device_disconnected");
        intentFilter.addAction("command_failed");
        intentFilter.addAction("device_file_recording");
        intentFilter.addAction("geode_not_bonded");
        intentFilter.addAction("NTRIP_CONNECTION_LOST");
        intentFilter.addAction("NTRIP_CONNECTION_ESTABLISHED");
        intentFilter.addAction("NTRIP_STARTED");
        intentFilter.addAction("NTRIP_STOPPED");
        intentFilter.addAction("NTRIP_DIFF_DATA");
        intentFilter.addAction("NTRIP_GGA_TIMEOUT");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

        // changingDevice is set in onActivityResult after a device was picked, and that result is
        // delivered before this onResume. If nothing is connected, the new device is connected at
        // once. Otherwise the current one is disconnected, and its device_disconnected broadcast
        // runs checkChangeDevice, which connects the new one.
        if (changingDevice) {
            if (!mDeviceConnected) {
                // not connected but the intention to connect so call geode-connect
                startGeodeService();
                bindGeodeService();
            } else {
                // disconnect from the current device, suppressing the disconnect alert
                unbindGeodeService();
                disconnectFromDevice();
            }
        } else {
            // Without a device change, the saved device is reconnected whenever an address is
            // stored. A missing address reads as the empty default and skips the connect, but the
            // service is still bound.
            SharedPreferences sharedPreferences = getSharedPreferences("device_prefs", MODE_PRIVATE);
            // get the saved device information from the shared preferences
            String previousDeviceAddress = sharedPreferences.getString("key_device_address", "");

            if (!previousDeviceAddress.equals("")) {
                startGeodeService();
            }

            // rebind to the geode service
            bindGeodeService();
        }

        // send service command to check to see if Geode is connected
        Intent intent = new Intent(this, GeodeService.class);
        intent.setAction("query_connected_action");
        startService(intent);

        // Bound on every resume. onServiceConnected lets the link go again at once when no NTRIP
        // session is running.
        Intent ntripBind = new Intent(this, NtripService.class);
        if (!bindService(ntripBind, mNtripServiceConnection, BIND_AUTO_CREATE)) {
            Log.d("DEBUG", "Failed to bind to ntrip service.");
        }
    }

    /**
     * Chooses one of three badge states. Corrections show as applied only when the service is
     * bound, started and connected, a device is connected and the last fix is RTK or RTK_FLOAT.
     * The same conditions with any other fix give CONNECTION_OPEN, and every other combination
     * gives NO_CONNECTION, which hides the badge.
     */
    private void UpdateNtripStatus() {
        if (mIsNtripServiceBound) {
            // ntrip service is bound
            if (mNtripService.isStarted() && mDeviceConnected) {
                if (mNtripService.isConnected()) {
                    // ntrip service is bound and started and connected, check for fix quality to determine corrections.
                    if (checkRtcmCorrectionsApplied()) {
                        setNtrip(NtripState.CORRECTIONS_APPLIED);
                    } else {
                        setNtrip(NtripState.CONNECTION_OPEN);
                    }
                } else {
                    // ntrip service is bound and started, but not connected
                    setNtrip(NtripState.NO_CONNECTION);
                }
            } else {
                setNtrip(NtripState.NO_CONNECTION);
            }
        } else {
            // ntrip service is not bound, display no connection
            setNtrip(NtripState.NO_CONNECTION);
        }
    }

    /**
     * mIsBound and mGeodeServiceBinder are set only when mServiceConnection reports the service
     * connected, not by this call.
     */
    private void bindGeodeService() {
        Intent intent = new Intent(this, GeodeService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void startGeodeService() {
        // Start the GeodeService connection using the saved device information.
        SharedPreferences sharedPreferences = getSharedPreferences("device_prefs", MODE_PRIVATE);

        SharedPreferences ntripPreferences = getSharedPreferences("CONFIG_NTRIP", MODE_PRIVATE);
        boolean ntripEnabled = ntripPreferences.getBoolean("key_ntrip_enabled", GeodeSettings.getBoolDefault("key_ntrip_enabled"));
        // get the saved device information from the shared preferences
        String previousDeviceAddress = sharedPreferences.getString("key_device_address", null);
        String previousDeviceName = sharedPreferences.getString("key_device_name", null);
        String previousDeviceDate = sharedPreferences.getString("key_device_date", null);

        // refresh the NTRIP status indicator
        UpdateNtripStatus();

        // All three saved values must be present. If any is missing, nothing is started and the
        // toolbar keeps its current title, though the badge was still refreshed above.
        if (previousDeviceAddress != null && previousDeviceName != null && previousDeviceDate != null) {
            setToolBarTitle(previousDeviceName);

            GeodeLogger.writeToLogFile("Starting bluetooth service.");

            Intent intent = new Intent(this, GeodeService.class);
            intent.setAction("geode_connect");
            // The service is started with an action as well as bound, so it keeps running after
            // onPause unbinds it.
            startService(intent);

            // The spinner stays visible until setConnectionState or a connection_failed broadcast
            // hides it.
            setConnecting(true);

            bindGeodeService();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    Toolbar mToolbar;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_preferences:
                Intent intent = new Intent(this, PrefActivity.class);
                startActivity(intent);
                return true;
            case R.id.nav_help_feedback:
                // Receiver details go into the help email only when a device and the service link
                // are both present. Otherwise an email with an empty body is offered at once.
                if (mDeviceConnected && mGeodeServiceBinder != null) {
                    doEmailCommands();
                } else {
                    sendEmail(new String[]{"support@vendor.example"}, "Geode Connect Android", "", null);
                }
                return true;
            case R.id.nav_about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends three query commands and seeds emailCommands with an empty entry for each expected
     * reply. parseMessagesForEmail fills the entries from later terminal_data lines and sends the
     * email once none is empty, so these keys must match the markers that method looks for.
     */
    private void doEmailCommands() {
        ArrayList commands = new ArrayList<>();
        commands.add(JshowCommand.create());
        commands.add(JiCommand.create());
        commands.add(JkCommand.create("SHOW"));

        // configure the email commands map
        emailCommands.clear();
        emailCommands.put("JSHOW", "");
        emailCommands.put("JI", "");
        emailCommands.put("JK,SHOW", "");
        isEmailWaiting = true;
        mGeodeServiceBinder.sendCommandList(commands);
    }

    private void sendEmail(String[] recipient, String subject, String message, File file) {
        Intent email = new Intent(Intent.ACTION_SEND);

        // setType below clears the data URI set here, so the chooser is filtered by the
        // message/rfc822 type alone.
        email.setData(Uri.parse("mailto:")); // only email apps should handle this

        email.setType("message/rfc822");

        email.putExtra(Intent.EXTRA_EMAIL, recipient);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);

        // Both callers pass null, so no attachment is added on the paths that reach this method.
        if (file != null) {
            // if an attachment is supplied add it to the email intent
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        // show the app chooser
        startActivity(Intent.createChooser(email, "Pick App"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case DEVICE_SETUP_REQUEST_CODE:
                // We are getting a new device connection result so free any necessary resources and start new device connection
                if (resultCode == RESULT_OK) {
                    adapter.removeFragment(RECEIVER_SETTINGS_INDEX);

                    changingDevice = true;
                }
                break;
            case ENABLE_BT_REQUEST_CODE:
                // DeviceListActivity was opened with no device connected, so an OK result connects
                // to the newly saved device right away.
                if (resultCode == RESULT_OK) {
                    startGeodeService();
                }
                break;
            default:
                break;
        }
    }

    public void showDialogFragment(DialogFragment df, String fragmentTag) {
        df.show(getSupportFragmentManager(), fragmentTag);
    }

    private void showAboutDialog() {
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.show(getSupportFragmentManager(), ABOUT_FRAGMENT_KEY);
    }

    /**
     * Maps a pager position back to its nav item. For the settings page while disconnected, and
     * for any other position, the id stays 0, which matches no item in the menu.
     */
    private void updateSelectedTabButton(int position) {
        int selectedItemId = 0;
        switch (position) {
            case LOCATION_INFO_INDEX:
                selectedItemId = R.id.action_home;
                break;
            case LOCATION_SAVE_INDEX:
                selectedItemId = R.id.action_location;
                break;
            case RECEIVER_SETTINGS_INDEX:
                if (mDeviceConnected) {
                    selectedItemId = R.id.action_receiver_settings;
                }
                break;
            case SKYPLOT_INDEX:
                selectedItemId = R.id.action_skyploit;
                break;
            case TERMINAL_INDEX:
                selectedItemId = R.id.action_terminal;
                break;
        }
        bottomNavigationView.setSelectedItemId(selectedItemId);
    }

    public void onSkyplotButtonClick() {
        // Each nav click moves the pager with smooth scrolling, and onPageSelected then updates
        // the nav selection.
        viewPager.setCurrentItem(SKYPLOT_INDEX, true);
    }

    public void onTerminalButtonClick() {
        viewPager.setCurrentItem(TERMINAL_INDEX, true);
    }

    public void onLocationSaveButtonClick() {
        viewPager.setCurrentItem(LOCATION_SAVE_INDEX, true);
    }

    public void onLocationInfoButtonClick() {
        viewPager.setCurrentItem(LOCATION_INFO_INDEX, true);
    }

    public void onReceiverSettingsClick() {
        // Without a connection there is no settings page in mList, so an alert is shown instead of
        // moving the pager.
        if (mDeviceConnected) {
            viewPager.setCurrentItem(RECEIVER_SETTINGS_INDEX, true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.connect_to_geode_title);
            builder.setMessage(getString(R.string.connect_to_geode_msg));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    forceHomeButtonSelection();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sets home in three places: the bar's selected id, the pager page and the home menu item's
     * checked flag.
     */
    private void forceHomeButtonSelection() {
        updateSelectedTabButton(LOCATION_INFO_INDEX);
        onLocationInfoButtonClick();
        bottomNavigationView.getMenu().findItem(R.id.action_home).setChecked(true);
    }

    @Override
    public String getCaptureButtonTitle() {
        // The service reports -1 when not recording, so a binder with any other start time gives
        // the stop label. No binder, or -1, gives the start label.
        if (mGeodeServiceBinder != null && mGeodeServiceBinder.getFileRecordStartTime() != -1) {
            return getString(R.string.stop_data_capture);
        } else {
            return getString(R.string.start_data_capture);
        }
    }

    /**
     * After saveToFile, the timer is reseeded from the service's current start time, and the
     * returned title is worked out from that same value. With no binder, the alert is shown and
     * the start label returned.
     */
    @Override
    public String dataCapturePressed() {
        // setup checks if we are connected to a Bluetooth device and showing the correct screen;
        // when not, checkConnectedToGeode has shown the alert
        if (checkConnectedToGeode()) {
            // send service command
            mGeodeServiceBinder.saveToFile();
            timerViewModel.getStartTime().postValue(mGeodeServiceBinder.getFileRecordStartTime());
        }
        return getCaptureButtonTitle();
    }

    /**
     * Tests only for the service binder, not mDeviceConnected. The -1 icon fails the iconId > 0
     * test in showAlertWithOk, so the alert has no icon.
     */
    private boolean checkConnectedToGeode() {
        // setup checks if we are connected to a Bluetooth device and showing the correct screen
        if (mGeodeServiceBinder == null) {
            showAlertWithOk(R.string.connect_to_geode_title, getString(R.string.connect_to_geode_save_msg), -1);
            return false;
        } else {
            return true;
        }
    }

    private void showConfigScreen() {
        // check binder and if it is GeodeReceiver instance connection
        boolean receiverConnected = mGeodeServiceBinder != null && mGeodeServiceBinder.getReceiver() instanceof GeodeReceiver;

        if (receiverConnected) {
            Intent intent = new Intent(this, ConfigFragment.class);
            intent.putExtra(IS_DATA_CAPTURE_IN_PROGRESS, timerStartTime != 0);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, ConfigurationFragment.class));
        }
    }

    /**
     * Returns the most recent position from nmea_data, or null before any has arrived.
     */
    public GeodePosition getLastGeodePosition() {
        return mLastPosition;
    }

    /**
     * android:onClick target of configuration_container, which ConfigurationFragment inflates in
     * this activity. Forwards to the settings page.
     */
    public void onDescriptionToggleClick(View v) {
        // The size check comes first because index 4 is absent while disconnected. The instanceof
        // check is needed because a Geode receiver puts ConfigFragment in that slot instead.
        if (adapter.mList.size() > RECEIVER_SETTINGS_INDEX && adapter.mList.get(RECEIVER_SETTINGS_INDEX) instanceof ConfigurationFragment) {
            ((ConfigurationFragment) adapter.mList.get(RECEIVER_SETTINGS_INDEX)).onDescriptionToggleClick(v);
        }
    }

    private void updateNtripStatusFromPosition(GeodePosition newPosition) {
        LocationInfoFragment locationInfoFragment = (LocationInfoFragment) adapter.mList.get(LOCATION_INFO_INDEX);
        // A position with a fix quality refreshes the NTRIP indicator while that quality is RTK,
        // and once more when it leaves RTK. A position without one resets the quality through
        // onFixLost().
        if (newPosition.hasFixQuality()) {
            // Corrections are tested before and after storing the new quality. For example, with
            // RTK_FLOAT stored and a non-RTK position arriving, the first test is true and the
            // badge refreshes once. A further non-RTK position finds both tests false and skips
            // the refresh.
            boolean correctionsWereApplied = checkRtcmCorrectionsApplied();
            mCurrentFixQuality = newPosition.getFixQuality();
            locationInfoFragment.setFixQuality(newPosition.getFixQuality());
            if (correctionsWereApplied || checkRtcmCorrectionsApplied()) {
                UpdateNtripStatus();
            }
        } else {
            // The quality reset in onFixLost happens only while NTRIP is bound, but the location
            // page is marked invalid either way.
            locationInfoFragment.setInvalidFixQuality();
            // update based on events like lost fix
            onFixLost();
        }
    }

    /**
     * Skips when the location page is missing or detached. With GSA data the tracked count is
     * shown, otherwise the count of satellites in view from GSV. An empty set shows the invalid
     * marker.
     */
    private void updateLocationInfoSatelliteCount(SatelliteSet satellites) {
        if (adapter.mList.size() - 1 < LOCATION_INFO_INDEX || !adapter.mList.get(LOCATION_INFO_INDEX).isAdded()) {
            return;
        }
        LocationInfoFragment locationInfoFragment = (LocationInfoFragment) adapter.mList.get(LOCATION_INFO_INDEX);
        if (satellites.getSatelliteCount() > 0) {
            if (satellites.hasGsa()) {
                locationInfoFragment.setGsaSatelliteCount(satellites.getTrackedSatellitesCount());
            } else {
                locationInfoFragment.setGsvSatelliteCount(satellites.getSatelliteCount());
            }
        } else {
            locationInfoFragment.setInvalidSatelliteCount();
        }
    }

    private void updateSatellitesInView(SatelliteSet satellites) {
        // size() - 1 < SKYPLOT_INDEX means the list has no slot at index 1.
        if (adapter.mList.size() - 1 < SKYPLOT_INDEX || !adapter.mList.get(SKYPLOT_INDEX).isAdded()) {
            // return instead of updating view hidden on other tabs
            return;
        }
        ((SkyplotFragment) adapter.mList.get(SKYPLOT_INDEX)).addSatellites(satellites.getSatellites());
    }

    /**
     * When NTRIP is not bound, the stored quality is left as it was, and UpdateNtripStatus would
     * show no connection regardless.
     */
    private void onFixLost() {
        if (mIsNtripServiceBound) {
            mCurrentFixQuality = FixQualityEnum.INVALID;
            UpdateNtripStatus();
        }
    }

    private void updateTerminal(String message) {
        if (adapter.mList.size() - 1 < TERMINAL_INDEX || !adapter.mList.get(TERMINAL_INDEX).isAdded()) {
            // return instead of updating view hidden on other tabs
            return;
        }
        ((TerminalFragment) adapter.mList.get(TERMINAL_INDEX)).addMessage(message, false);
    }

    /**
     * NMEA lines are dropped while the terminal page is missing or detached. The size test must
     * come before get() to avoid indexing past the list.
     */
    private void updateTerminal(ArrayList<String> messages) {
        if (adapter.mList.size() - 1 < TERMINAL_INDEX) {
            return;
        }
        if (adapter.mList.get(TERMINAL_INDEX).isAdded()) {
            ((TerminalFragment) adapter.mList.get(TERMINAL_INDEX)).addNmeaMessages(messages);
        }
    }

    /**
     * Clears changingDevice before reconnecting, so only the first disconnect after a device
     * change starts the newly saved device.
     */
    private void checkChangeDevice() {
        if (changingDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changingDevice = false;
                    startGeodeService();
                }
            });
        }
    }

    /**
     * The listed formats are reported as requested NTRIP only while an NTRIP connection is open,
     * and they are compared in lower case. For example, "RTCM3" with a connected service gives
     * "NTRIP", while an unlisted type, or no connection, returns requestedType unchanged.
     */
    private String modifyRequestedCorrectionType(String correctionType, String requestedType) {
        String newRequestType = requestedType;

        if (mNtripService == null || !mNtripService.isConnected())
            return newRequestType;

        switch (correctionType.toLowerCase()) {
            case "rtcm2":
                newRequestType = "NTRIP";
                break;
            case "rtcm3":
                newRequestType = "NTRIP";
                break;
            case "cmr":
                newRequestType = "NTRIP";
                break;
            case "edif":
                newRequestType = "NTRIP";
                break;
            case "dfx":
                newRequestType = "NTRIP";
                break;
            case "rox":
                newRequestType = "NTRIP";
                break;
        }

        return newRequestType;
    }

    private void parseMessagesForEmail(ArrayList<String> messages) {
        // Lines are collected only between doEmailCommands and the moment the email is sent.
        if (!isEmailWaiting) {
            return;
        }

        for (String message : messages) {
            // JSHOW lines build up, each with a newline in front, while JK,SHOW and JI keep only
            // the latest matching line. Any other line is just logged.
            if (message.contains("$>JSHOW")) {
                String jshowResponse = emailCommands.get("JSHOW");
                jshowResponse = jshowResponse + "\n" + message;
                emailCommands.put("JSHOW", jshowResponse);
            } else if (message.contains("$>JK,SHOW")) {
                emailCommands.put("JK,SHOW", message);
            } else if (message.contains("$>JI")) {
                emailCommands.put("JI", message);
            } else {
                Log.i("emailCommand", message);
            }

        }

        // The email is sent once every entry is non-empty. Because the JSHOW entry gains a newline
        // with its first line, a single JSHOW line is enough to mark it done.
        boolean isDone = true;
        for (String data : emailCommands.values()) {
            if (data.equals("")) {
                isDone = false;
            }
        }

        if (isDone) {
            isEmailWaiting = false;
            // The body lists the JI reply, then JK,SHOW, then all JSHOW lines, after three blank
            // lines left for the user's own text.
            String emailBody = "\n\n\n Receiver Info:\n\n" + emailCommands.get("JI") + "\n\n" + emailCommands.get("JK,SHOW") + "\n\n" + emailCommands.get("JSHOW");
            sendEmail(new String[]{"support@vendor.example"}, "Geode Connect Android", emailBody, null);
        }
    }

    /**
     * The label is reset to the NTRIP string every time. The state picks the icon and its tint,
     * and only NO_CONNECTION hides the wrapper.
     */
    private void setNtrip(NtripState state) {
        Drawable stateIcon = null;
        int iconColor = 0;

        correctionTypeText.setText(R.string.ntrip);

        switch (state) {
            case NO_CONNECTION:
                stateIcon = getResources().getDrawable(R.drawable.ic_unplug);
                iconColor = getResources().getColor(R.color.ntrip_not_connected);
                correctionTypeWrapper.setVisibility(View.GONE);
                break;
            case CONNECTION_OPEN:
                stateIcon = getResources().getDrawable(R.drawable.ic_unplug);
                iconColor = getResources().getColor(R.color.ntrip_connecting);
                correctionTypeWrapper.setVisibility(View.VISIBLE);
                break;
            case CORRECTIONS_APPLIED:
                stateIcon = getResources().getDrawable(R.drawable.ic_plug);
                iconColor = getResources().getColor(R.color.ntrip_connected);
                correctionTypeWrapper.setVisibility(View.VISIBLE);
                break;
        }

        correctionTypeImage.setImageDrawable(stateIcon);
        correctionTypeImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void clearLocationInfo() {
        // An empty list has no location page to clear.
        if (adapter.mList.size() <= 0)
            return;

        LocationInfoFragment fragment = (LocationInfoFragment) adapter.mList.get(LOCATION_INFO_INDEX);
        if (fragment.isAdded())
            fragment.clear();
    }

    private void clearSkyplot() {
        // With one page or fewer there is no skyplot slot at index 1.
        if (adapter.mList.size() <= 1)
            return;

        SkyplotFragment skyplotFragment = (SkyplotFragment) adapter.mList.get(SKYPLOT_INDEX);
        if (skyplotFragment.isAdded()) {
            skyplotFragment.clear();
        }
    }

    /**
     * Central switch for the connection state; the call string is only logged. A disconnect also
     * wipes the location and skyplot pages and removes the settings page. Both directions hide the
     * connecting spinner and clear mForceDisconnected.
     */
    private void setConnectionState(boolean connected, String call) {
        Log.i("setConnectionState", "called with connected = " + connected + " call location = " + call);
        mDeviceConnected = connected;
        if (connected) {
            setGeodeButton(true);
            disableSettingsScreen(false);
        } else {
            setGeodeButton(false);

            clearLocationInfo();
            clearSkyplot();
            disableSettingsScreen(true);
        }
        setConnecting(false);
        mForceDisconnected = false;
    }

    private void setConnecting(boolean connecting) {
        if (connecting) {
            connectingIndicator.setVisibility(View.VISIBLE);
        } else {
            connectingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * RTK and RTK_FLOAT both count as corrections applied. Any other quality, including INVALID
     * after onFixLost, does not.
     */
    private boolean checkRtcmCorrectionsApplied() {
        return mCurrentFixQuality == FixQualityEnum.RTK || mCurrentFixQuality == FixQualityEnum.RTK_FLOAT;
    }

    private void showAlertWithOk(int title, String Msg, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(Msg);
        // An icon id of zero or below shows the dialog without an icon. The OK button only
        // dismisses it.
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showBluetoothDeviceDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("device_prefs", MODE_PRIVATE);
        // get the saved device information from the shared preferences
        String previousDeviceName = sharedPreferences.getString("key_device_name", null);

        // With no saved device there is nothing to connect or disconnect, so the device list opens
        // directly. Clearing mDeviceConnected first makes startDeviceListActivity use
        // ENABLE_BT_REQUEST_CODE.
        if (previousDeviceName == null) {
            // no previous device, just go list devices activity and make unconnected
            mDeviceConnected = false;
            startDeviceListActivity();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(previousDeviceName);
        builder.setMessage(getString(R.string.device_connect_dialog_message));
        builder.setIcon(R.drawable.ic_alert_black_18dp);

        // Cancel button
        builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel the dialog
            }
        });

        // set the connection button as text based on mDeviceConnected
        if (mDeviceConnected) {
            // the device is still connected
            builder.setNegativeButton(R.string.device_connect_dialog_disconnect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // disconnect from the currently connected device and ignore the disconnect message
                    disconnectFromDevice();
                }
            });
        } else {
            SharedPreferences preferences = getSharedPreferences("device_prefs", MODE_PRIVATE);
            // get the saved device information from the shared preferences
            String previousDeviceAddress = preferences.getString("key_device_address", null);
            String previousDeviceN = preferences.getString("key_device_name", null);
            if (previousDeviceAddress != null && previousDeviceN != null) {
                builder.setNegativeButton(R.string.device_connect_dialog_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // connect to the previously not connected device
                        startGeodeService();
                        bindGeodeService();
                    }
                });
            }
        }

        // change the device and go to the list activity
        builder.setNeutralButton(R.string.device_connect_dialog_change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startDeviceListActivity();
            }
        });


        // Create the AlertDialog object and show it
        builder.create().show();
    }

    private void startDeviceListActivity() {
        // Home is selected first, so if a device change later removes the settings page, the bar
        // is not left on it.
        forceHomeButtonSelection();

        // use the device setup request code only when a device is connected
        int deviceSetupRequestCode = (mDeviceConnected ? DEVICE_SETUP_REQUEST_CODE : ENABLE_BT_REQUEST_CODE);
        // show the device list activity when the user selects the change button
        Intent intent = new Intent(MainActivity.this, DeviceListActivity.class);
        startActivityForResult(intent, deviceSetupRequestCode);
    }

    private void disconnectFromDevice() {
        // Raised before the service is asked to disconnect, so the device_disconnected broadcast
        // that follows skips the alert.
        mForceDisconnected = true;
        Intent intent = new Intent(this, GeodeService.class);
        intent.setAction("geode_disconnect");
        startService(intent);
    }

    /**
     * Badge states, from no connection to corrections in use. setNtrip maps each one to an icon, a
     * tint and a visibility.
     */
    enum NtripState {
        NO_CONNECTION,
        CONNECTION_OPEN,
        CORRECTIONS_APPLIED
    }

    /**
     * FragmentStatePagerAdapter over a list that the activity edits. Because getItemPosition
     * returns POSITION_NONE, every notifyDataSetChanged makes the ViewPager drop and re-fetch all
     * pages, which lets adding or removing index 4 take effect.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> mList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, int position) {
            // Accepts only positions up to the current size. An existing index is overwritten, the
            // index equal to the size appends, and a larger one is ignored. For example, with four
            // pages, position 4 appends and position 6 does nothing.
            if (position > mList.size()) {
                return;
            }
            if (position <= mList.size() - 1) {
                mList.set(position, fragment);
            } else {
                mList.add(position, fragment);
            }
            notifyDataSetChanged();
        }

        public void removeFragment(int position) {
            // Out-of-range positions are ignored. Removing shifts later entries down, but the
            // callers remove only index 4, which is the last slot whenever it exists.
            if (mList.size() > position) {
                mList.remove(position);
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int i) {
            // Each case returns the entry at the same index as i, so pages 0 to 4 come straight
            // from mList. Any other index gives null.
            switch (i) {
                case LOCATION_INFO_INDEX:
                    return mList.get(LOCATION_INFO_INDEX);
                case SKYPLOT_INDEX:
                    return mList.get(SKYPLOT_INDEX);
                case LOCATION_SAVE_INDEX:
                    return mList.get(LOCATION_SAVE_INDEX);
                case TERMINAL_INDEX:
                    return mList.get(TERMINAL_INDEX);
                case RECEIVER_SETTINGS_INDEX:
                    return mList.get(RECEIVER_SETTINGS_INDEX);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Only page selection is used, to keep the nav bar on the page the user swiped to.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // update the bottom navigation view button to the selected fragment
            MainActivity.this.updateSelectedTabButton(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private void makeSnack(int stringId) {
        // Anchored to ntrip_view. Snackbar.make throws when no suitable view is found, and any
        // exception here is caught, so a missing view costs only the message.
        try {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.ntrip_view), stringId, Snackbar.LENGTH_SHORT);
            snackbar.show();
        } catch (Exception ex) {
            // ignore failures showing the snackbar
        }
    }
}
