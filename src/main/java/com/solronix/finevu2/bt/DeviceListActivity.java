/*
 * Builds a device picker in code: a Scan button above a list of devices. Rows come from addRows
 * (paired devices by default) and from discovery broadcasts. Each row is stored in two parallel
 * lists in adapter order, so a tapped position indexes both. Subclasses change the rows through
 * addRows and addDevice and the outcome through onDeviceChosen. The discovery receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.solronix.finevu2.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * <b>DeviceListActivity</b>
 * <p>
 * Lists the paired Bluetooth devices, and the devices found by a scan. The chosen device's address
 * goes back in EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving without a choice gives RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {
    private static final String TAG = "DeviceListActivity";

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    protected BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesAdapter;
    // addresses in the order of the rows
    private ArrayList<String> mAddresses = new ArrayList<String>();
    /**
     * Kept index-aligned with mAddresses and with the adapter rows, because addDevice appends to
     * all three together.
     */
    private ArrayList<String> mNames = new ArrayList<String>();
    private Button mbtnScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is set first, so leaving with Back returns RESULT_CANCELED without any extra
        // handling.
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mbtnScan = new Button(this);
        mbtnScan.setText("Scan");
        mbtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
            }
        });
        layout.addView(mbtnScan);

        mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(mDevicesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // mBtAdapter is null on hardware without Bluetooth, and cancelDiscovery can
                    // also throw SecurityException; the broad catch covers both.
                    mBtAdapter.cancelDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDeviceChosen(mNames.get(position), mAddresses.get(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(layout);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // addRows and doDiscovery return early when this is null.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        addRows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mBtAdapter != null) {
                mBtAdapter.cancelDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver(mReceiver);
    }

    // the paired devices
    protected void addRows() {
        if (mBtAdapter == null) {
            return;
        }
        try {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                addDevice(device.getName(), device.getAddress());
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "no Bluetooth permission : " + e);
        }
    }

    /**
     * Rows are deduplicated by address, so a paired device that a scan finds again is not listed
     * twice, and only one row with an empty address can exist. A null name shows the address
     * instead. An empty address shows the name alone; otherwise the row shows the name, a space,
     * then the address.
     */
    protected void addDevice(String name, String address) {
        if (mAddresses.contains(address)) {
            return;
        }
        if (name == null) {
            name = address;
        }
        mNames.add(name);
        mAddresses.add(address);
        mDevicesAdapter.add(address.length() > 0 ? name + " " + address : name);
    }

    protected void onDeviceChosen(String name, String address) {
        Logger.d(TAG, "chosen : " + name + " " + address);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A running scan is cancelled so that a new one starts. The button stays disabled until
     * ACTION_DISCOVERY_FINISHED, or is re-enabled at once if the scan does not start.
     */
    private void doDiscovery() {
        if (mBtAdapter == null) {
            return;
        }
        try {
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mbtnScan.setEnabled(false);
            if (!mBtAdapter.startDiscovery()) {
                mbtnScan.setEnabled(true);
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "no Bluetooth permission : " + e);
            mbtnScan.setEnabled(true);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Only ACTION_FOUND carries a device extra, and a null device is ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    try {
                        addDevice(device.getName(), device.getAddress());
                    } catch (SecurityException e) {
                        // Without permission to read the name, the row falls back to the address.
                        addDevice(null, device.getAddress());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mbtnScan.setEnabled(true);
            }
        }
    };
}
