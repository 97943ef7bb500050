/*
 * Edits the NTRIP connection settings kept in the private preferences file named by NAME, and
 * starts or stops NtripService with them. initPreferences copies the stored values into the text
 * fields, checkbox and mount-point spinner. Focus changes in the four text fields, spinner
 * selections and onNtripConfigClick then run checkIfSettingsChanged to enable the save button only
 * when the form differs from storage. Downloading mount points saves the form, empties the spinner
 * and runs MountPointsTask, whose mountPointsReceived callback rebuilds the spinner from the
 * returned source table. A local broadcast receiver, registered only between onResume and onPause,
 * turns service broadcasts into toasts, a dialog and the start button's label and state.
 */
package com.jalnero.geode.ConfigurationScreens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalnero.geode.GeodeOptionsActivity;
import com.jalnero.geode.NtripService;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.MountPointsTask;
import com.jalnero.geode.Utility.NtripMountPoint;
import com.jalnero.geode.Utility.NtripServer;

import java.util.ArrayList;
import java.util.List;

public class ConfigNtripActivity extends GeodeOptionsActivity
        implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener,
        MountPointsTask.MountPointsListener
{
    public static final String NAME = "CONFIG_NTRIP";
    private static final String TAG = "ConfigNtripActivity";

    SharedPreferences mPreferences;
    EditText mServerText;
    EditText mPortText;
    EditText mUserText;
    EditText mPasswordText;
    /**
     * Raw source table from the last successful download on this screen, null until then. While it
     * is null, savePreferences does not write the table and checkIfSettingsChanged does not
     * compare it, so the stored table is neither overwritten nor reported as changed.
     */
    String mSourceTable;
    CheckBox mGgaCheckBox;
    Spinner mSpinner;
    /**
     * populateSpinner replaces this list with the parsed one and builds the adapter over it, so
     * the clear() in clearSpinner empties exactly what the spinner shows.
     */
    List<NtripMountPoint> mountPoints = new ArrayList<>();
    ArrayAdapter<NtripMountPoint> adapter = null;
    FloatingActionButton mFab;
    /**
     * Read from storage in initPreferences and written back unchanged by savePreferences. Only its
     * stored value decides whether the start button first shows the stop label.
     */
    boolean mNtripEnabled;

    Button mStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ntrip);

        // Most reads below pass a GeodeSettings default for keys not yet stored in this file.
        // checkSettingsInvalid is the exception and uses null.
        mPreferences = getSharedPreferences(NAME, MODE_PRIVATE);

        mServerText = (EditText)findViewById(R.id.ntrip_ip);
        mServerText.setOnFocusChangeListener(this);

        mPortText = (EditText)findViewById(R.id.ntrip_port);
        mPortText.setOnFocusChangeListener(this);

        mUserText = (EditText)findViewById(R.id.ntrip_user);
        mUserText.setOnFocusChangeListener(this);

        mPasswordText = (EditText)findViewById(R.id.ntrip_password);
        mPasswordText.setOnFocusChangeListener(this);

        mSpinner = (Spinner)findViewById(R.id.ntrip_mount_points);
        mSpinner.setOnItemSelectedListener(this);

        mGgaCheckBox = (CheckBox)findViewById(R.id.ntrip_gga_to_caster);

        mStartButton = (Button)findViewById(R.id.ntrip_start_button);

        mFab = (FloatingActionButton)findViewById(R.id.fab);
        // The save makes storage equal the form, so the fab is disabled until a later change check
        // finds a new difference.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.options_save), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                savePreferences();
                mFab.setEnabled(false);
            }
        });

        Toolbar toolbar = (Toolbar)findViewById(com.jalnero.geode2a.R.id.toolbar);
        toolbar.setTitle(R.string.configure_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter("NTRIP_STATUS");
        filter.addAction("NTRIP_CONNECTION_LOST");
        filter.addAction("NTRIP_CONNECTION_FAILED");
        filter.addAction("NTRIP_GGA_TIMEOUT");
        // The receiver is active only while resumed, so broadcasts sent while this screen is
        // paused are missed. The button can then show an old state until the next NTRIP_STATUS
        // arrives.
        this.getLocalBroadcastManager().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.getLocalBroadcastManager().unregisterReceiver(mBroadcastReceiver);
    }


    @Override
    protected void initPreferences() {
        // Disabled first because the widgets are about to be filled with exactly the stored
        // values, leaving nothing to save.
        mFab.setEnabled(false);
        String host = mPreferences.getString("key_ntrip_server", GeodeSettings
                .getStringDefault("key_ntrip_server"));
        String port = mPreferences.getString("key_ntrip_port", GeodeSettings
                .getStringDefault("key_ntrip_port"));
        String user = mPreferences.getString("key_ntrip_user", GeodeSettings
                .getStringDefault("key_ntrip_user"));
        String password =  mPreferences.getString("key_ntrip_password",
                GeodeSettings.getStringDefault("key_ntrip_password"));
        String source = mPreferences.getString("key_ntrip_source_table",
                GeodeSettings.getStringDefault("key_ntrip_source_table"));
        String mountPoint = mPreferences.getString("key_ntrip_current_mp",
                GeodeSettings.getStringDefault("key_ntrip_current_mp"));
        boolean gga = mPreferences.getBoolean("key_ntrip_send_gga",
                GeodeSettings.getBoolDefault("key_ntrip_send_gga"));
        mNtripEnabled = mPreferences.getBoolean("key_ntrip_enabled",
                GeodeSettings.getBoolDefault("key_ntrip_enabled"));

        // When the stored source table is empty, populateSpinner does nothing and the spinner
        // stays as it is.
        populateSpinner(source, mountPoint);

        // Empty stored strings leave the field untouched rather than clearing it.
        if(!host.isEmpty()) {
            EditText text = (EditText)findViewById(R.id.ntrip_ip);
            text.setText(host);
        }
        if(!port.isEmpty()) {
            mPortText.setText(port);
        }
        if(!user.isEmpty()) {
            mUserText.setText(user);
        }
        if(!password.isEmpty()) {
            mPasswordText.setText(password);
        }
        // Only the enabled case is applied here. When disabled, the button keeps whatever state it
        // has until an NTRIP_STATUS broadcast sets it.
        if(mNtripEnabled) {
            mStartButton.setSelected(true);
            mStartButton.setText(R.string.config_ntrip_stop_button);
            mStartButton.setEnabled(true);
        }

        mGgaCheckBox.setChecked(gga);
    }

    @Override
    protected void savePreferences() {
        SharedPreferences.Editor editor = mPreferences.edit();

        NtripMountPoint mountPoint = null;

        if(mSpinner.getSelectedItem() != null) {
            mountPoint = (NtripMountPoint)mSpinner.getSelectedItem();
        }
        editor.putString("key_ntrip_server",
                mServerText.getText().toString());
        editor.putString("key_ntrip_port",
                mPortText.getText().toString());
        editor.putString("key_ntrip_user",
                mUserText.getText().toString());
        editor.putString("key_ntrip_password",
                mPasswordText.getText().toString());
        // With no selection, the stored mount point is left as it was rather than cleared, which
        // is what keeps it across the empty-spinner save in mountPointsReceived.
        if(mountPoint != null) {
            // populateSpinner re-selects by comparing getMountPoint() with this stored string, so
            // this toString() value must equal getMountPoint() for the selection to come back.
            editor.putString("key_ntrip_current_mp",
                    mountPoint.toString());
        }
        if(mSourceTable != null) {
            editor.putString("key_ntrip_source_table",
                    mSourceTable);
        }
        editor.putBoolean("key_ntrip_send_gga",
                mGgaCheckBox.isChecked());
        editor.putBoolean("key_ntrip_enabled",
                mNtripEnabled);
        // apply updates the in-memory preferences at once, so reads right after a save, as in
        // onDownloadMountPointsClick and checkSettingsInvalid, see the new values.
        editor.apply();
    }

    private void populateSpinner(String source, String current) {
        if(!source.isEmpty()) {
            mountPoints = NtripMountPoint.parseMountPoints(source);
            adapter = new ArrayAdapter<NtripMountPoint>(
                    this, android.R.layout.simple_spinner_item, mountPoints);
            mSpinner = (Spinner)findViewById(R.id.ntrip_mount_points);
            mSpinner.setAdapter(adapter);

            // index stays -1 when the stored name is not in the new table, and then setSelection
            // is skipped and the spinner keeps its default selection. For example, a stored name
            // absent from a fresh download is silently dropped from view.
            int index = -1;
            if(!current.isEmpty()) {
                for (int i = 0; i < mountPoints.size(); i++) {
                    if(mountPoints.get(i).getMountPoint().equals(current)) {
                        index = i;
                        break;
                    }
                }
                if(index >= 0) {
                    mSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Storage is re-read on every call rather than cached, so right after savePreferences every
     * term compares equal and the fab turns off.
     */
    private boolean checkIfSettingsChanged() {
        String host = mPreferences.getString("key_ntrip_server",
                GeodeSettings.getStringDefault("key_ntrip_server"));
        String port = mPreferences.getString("key_ntrip_port",
                GeodeSettings.getStringDefault("key_ntrip_port"));
        String user = mPreferences.getString("key_ntrip_user",
                GeodeSettings.getStringDefault("key_ntrip_user"));
        String password = mPreferences.getString("key_ntrip_password",
                GeodeSettings.getStringDefault("key_ntrip_password"));
        String sourceTable = mPreferences.getString("key_ntrip_source_table",
                GeodeSettings.getStringDefault("key_ntrip_source_table"));
        String currentMountPoint = mPreferences.getString("key_ntrip_current_mp",
                GeodeSettings.getStringDefault("key_ntrip_current_mp"));
        boolean gga = mPreferences.getBoolean("key_ntrip_send_gga",
                GeodeSettings.getBoolDefault("key_ntrip_send_gga"));

        // These flags are true when the value differs from storage. Both stay false when there is
        // nothing to compare.
        boolean mountPointChanged = false;
        boolean sourceTableChanged = false;

        if (mSpinner.getSelectedItem() != null) {
            mountPointChanged = !currentMountPoint
                    .equals(mSpinner.getSelectedItem().toString());
        }

        if( mSourceTable != null) {
            sourceTableChanged = !sourceTable
                    .equals(mSourceTable);
        }

        // Comparisons are exact string equality, so a port typed as "2101 " differs from a stored
        // "2101". Any single difference, such as toggling only the GGA checkbox, is enough to
        // return true.
        return !host.equals(mServerText.getText().toString()) ||
                !port.equals(mPortText.getText().toString()) ||
                !user.equals(mUserText.getText().toString()) ||
                !password.equals(mPasswordText.getText().toString()) ||
                sourceTableChanged ||
                mountPointChanged ||
                gga != mGgaCheckBox.isChecked();
    }

    public void onNtripConfigClick(View v) {
        mFab.setEnabled(checkIfSettingsChanged());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        mFab.setEnabled(checkIfSettingsChanged());
    }

    @Override
    public void onDescriptionToggleClick(View v) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        mFab.setEnabled(checkIfSettingsChanged());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With nothing selected, the mount-point term stays false, so only the other fields can
        // enable the fab.
        mFab.setEnabled(checkIfSettingsChanged());
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  Functionality for Downloading Mount Points
///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onDownloadMountPointsClick(View v) {
        // Saving first makes the host and port typed in the form the ones read back below. It also
        // stores the current mount-point selection before clearSpinner removes it.
        savePreferences();

        clearSpinner();

        String host = mPreferences.getString("key_ntrip_server", GeodeSettings
                .getStringDefault("key_ntrip_server"));
        String port = mPreferences.getString("key_ntrip_port", GeodeSettings
                .getStringDefault("key_ntrip_port"));

        MountPointsTask task = new MountPointsTask(this);
        // The result comes back through mountPointsReceived, since this activity is passed to the
        // task as its listener.
        task.execute(host, port);

        makeToast(R.string.config_ntrip_downloading);
    }

    private void clearSpinner() {
        mountPoints.clear();
        // adapter is null until a source table has been shown once, so there is then nothing to
        // notify.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void mountPointsReceived(String result) {
        // This save runs while the spinner is empty, so it writes no mount point and keeps the one
        // stored at download time. mSourceTable still holds the previous table here.
        savePreferences();

        // A null result is treated as a failed download. The old source table is kept, and the
        // spinner stays empty.
        if(result != null) {
            mSourceTable = result;

            // The spinner was emptied when the download started, so the stored mount point, which
            // the click saved first, is the entry to re-select in the new table.
            String currentSelection = mPreferences.getString("key_ntrip_current_mp",
                    GeodeSettings.getStringDefault("key_ntrip_current_mp"));

            if (mSpinner.getSelectedItem() != null) {
                currentSelection = mSpinner.getSelectedItem().toString();
            }

            // The new table reaches storage only on the next savePreferences. Until then
            // checkIfSettingsChanged reports it as a change.
            populateSpinner(mSourceTable, currentSelection);
        } else {
            makeToast(R.string.config_ntrip_error_downloading);
        }
    }

    private void makeSnack(int message) {
        // Any exception from looking up the view or showing the snackbar is caught and ignored.
        try {
            Snackbar.make(findViewById(R.id.ntrip_view),
                    message,
                    Snackbar.LENGTH_SHORT).show();
        } catch (Exception ex) {

        }
    }

    private void makeToast(int message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void onStartNtripClick(View v) {

        // The button's selected flag stands for an active connection: a selected button makes this
        // click stop the service, an unselected one starts it.
        boolean start = !mStartButton.isSelected();

        savePreferences();

        // The save just above made storage match the form, so there is nothing left to save.
        mFab.setEnabled(false);

        Intent intent = new Intent(this, NtripService.class);
        if (start) {
            // Validation reads the values just saved, so an empty host typed in the form is caught
            // here. On failure a toast names the missing field and no intent is sent.
            if(checkSettingsInvalid()) {
                return;
            }
            intent.setAction("NTRIP_START");
            // Both actions go through startService. The button itself changes only when
            // NTRIP_STATUS broadcasts come back from the service.
            startService(intent);
            makeToast(R.string.config_ntrip_starting_service);
        } else {
            intent.setAction("NTRIP_STOP");
            startService(intent);
            makeToast(R.string.config_ntrip_stopping_service);
        }
    }

    private boolean checkSettingsInvalid() {
        // Null defaults make a key that was never saved count as missing instead of taking a
        // GeodeSettings default. After the save in onStartNtripClick, host and port are always
        // stored, so only the mount point can still be null.
        String host =
                mPreferences.getString("key_ntrip_server", null);
        String port =
                mPreferences.getString("key_ntrip_port", null);
        String mountPoint =
                mPreferences.getString("key_ntrip_current_mp", null);

        if(host == null || host.isEmpty()) {
            makeToast(R.string.config_ntrip_no_host_set);
            return true;
        }

        if(port == null || port.isEmpty()) {
            makeToast(R.string.config_ntrip_no_port_set);
            return true;
        }

        if(mountPoint == null || mountPoint.isEmpty()) {
            makeToast(R.string.config_ntrip_no_mount_point);
            return true;
        }

        return false;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch(intent.getAction())
            {
                case "NTRIP_CONNECTION_FAILED":
                    makeToast(R.string.config_ntrip_failed_connect);
                    break;
                case "NTRIP_CONNECTION_LOST":
                    // Any reason other than the two handled here, including a missing extra read
                    // as -1, shows no toast.
                    switch(intent.getIntExtra("NTRIP_CONNECT_LOST_REASON", -1)) {
                        case NtripServer.CONNECTION_LOST_UNAUTHORIZED:
                            makeToast(R.string.ntrip_unauthorized);
                            break;
                        case NtripServer.CONNECTION_LOST_DISCONNECT:
                            makeToast(R.string.ntrip_disconnected);
                            break;
                        default:
                            break;
                        }
                    break;
                case "NTRIP_STATUS":
                    // The extra is checked first, so an NTRIP_STATUS broadcast without it leaves
                    // the button unchanged.
                    if(intent.hasExtra("NTRIP_STATUS")) {
                        switch (intent.getIntExtra("NTRIP_STATUS", -1)) {
                            case NtripServer.STATE_NONE:
                                mStartButton.setText(R.string.config_ntrip_start_button);
                                mStartButton.setEnabled(true);
                                mStartButton.setSelected(false);
                                break;
                            case NtripServer.STATE_CONNECTED:
                                mStartButton.setText(R.string.config_ntrip_stop_button);
                                mStartButton.setEnabled(true);
                                mStartButton.setSelected(true);
                                break;
                            // While connecting, the button is disabled but keeps its current
                            // label, so it still reads start or stop as before.
                            case NtripServer.STATE_CONNECTING:
                                mStartButton.setEnabled(false);
                                mStartButton.setSelected(false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case "NTRIP_GGA_TIMEOUT":
                    // The OK listener does nothing beyond the dialog's own dismissal on a button
                    // press.
                    new AlertDialog.Builder(ConfigNtripActivity.this)
                            .setTitle(R.string.ntrip_title)
                            .setMessage(R.string.cannot_start_ntrip_no_fix)
                            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                    break;
                default:
                    break;
            }
        }
    };
}
