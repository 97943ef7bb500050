/*
 * Offers the phone's receivers as one list and records the user's pick for the calling screen.
 * onCreate wires the list, the pair button and, on a fresh start only, a prompt to switch
 * Bluetooth on. loadDevices rebuilds every row on each resume and again when the enable prompt
 * returns. Three lists hold each row's name, address and receiver type at the same index as its
 * adapter label, so a clicked position reads the matching entries from all of them.
 */
package com.jalnero.geode.ConnectDeviceScreen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.ReceiverType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices (Geode receivers) and one fixed row for the phone's own GNSS
 * (u-blox). The chosen device is stored in "device_prefs" and RESULT_OK is returned.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the reply to the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The u-blox receiver is read through the LocationManager, so it has no address. Any non-empty
     * value works, since MainActivity only connects on resume when an address is saved.
     */
    private static final String UBLOX_ADDRESS = "UBLOX";

    /**
     * Parallel to the adapter rows: index i of each list describes row i, which selectDevice
     * relies on when it reads a clicked position.
     */
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mAddresses = new ArrayList<>();
    private final List<ReceiverType> mTypes = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private View mNoPairedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.device_list_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNoPairedText = findViewById(R.id.device_list_no_paired);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(position);
            }
        });

        findViewById(R.id.device_list_pair_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The savedInstanceState check keeps a recreated activity, such as after rotation, from
        // prompting again. A null adapter means the phone has no Bluetooth, so the list then holds
        // only the u-blox row.
        if (savedInstanceState == null && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so devices paired in the Bluetooth settings show up on return.
        loadDevices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Reloads whatever the user answered, so bonded devices appear as soon as Bluetooth is
            // on.
            loadDevices();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED and
        // the saved device stays as it was.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDevices() {
        mNames.clear();
        mAddresses.clear();
        mTypes.clear();
        // All four are cleared together so later additions start from matching indices.
        mAdapter.clear();

        // The bonded set is empty while Bluetooth is off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                // A device without a name falls back to its address, and its label shows the name
                // and address on two lines.
                String name = device.getName() != null ? device.getName() : device.getAddress();
                addRow(name, device.getAddress(), ReceiverType.GEODE, name + "\n" + device.getAddress());
            }
        }
        // This is decided before the u-blox row is added, so the notice depends on the paired
        // devices alone, while the list always keeps at least the u-blox row.
        mNoPairedText.setVisibility(mNames.isEmpty() ? View.VISIBLE : View.GONE);

        addRow(getString(R.string.device_list_ublox_name), UBLOX_ADDRESS, ReceiverType.UBLOX,
                getString(R.string.device_list_ublox_row));
    }

    /**
     * Adds to the three lists and the adapter in one step, which keeps their indices aligned.
     */
    private void addRow(String name, String address, ReceiverType type, String label) {
        mNames.add(name);
        mAddresses.add(address);
        mTypes.add(type);
        mAdapter.add(label);
    }

    private void selectDevice(int position) {
        // The date is formatted in the device's default locale. The receiver type is stored as its
        // enum constant name, and apply writes the preferences asynchronously.
        getSharedPreferences("device_prefs", MODE_PRIVATE).edit()
                .putString("key_device_name", mNames.get(position))
                .putString("key_device_address", mAddresses.get(position))
                .putString("key_device_date", DateFormat.getDateTimeInstance().format(new Date()))
                .putString("key_receiver_type", mTypes.get(position).name())
                .apply();
        // The result is set before finish so that it reaches the calling activity.
        setResult(RESULT_OK);
        finish();
    }
}
