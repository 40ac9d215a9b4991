package com.solronix.finevu2.bt;

import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;

/**
 * <b>BTDeviceListActivity</b>
 * <p>
 * Picks the car's Bluetooth audio device for the automatic start. The chosen name is kept in
 * PREF_KEY_CAR_NAME, which the settings screen shows after RESULT_OK. The first row turns the
 * choice off again.
 */
public class BTDeviceListActivity extends DeviceListActivity {
    private static final String TAG = "BTDeviceListActivity";

    // Same text the settings screen shows while nothing is chosen.
    private static final String CAR_NAME_NOT_USED = "사용 안함";

    @Override
    protected void addRows() {
        addDevice(CAR_NAME_NOT_USED, "");
        super.addRows();
    }

    @Override
    protected void onDeviceChosen(String name, String address) {
        Logger.d(TAG, "car audio : " + name);
        new PrefManager(getApplicationContext()).setString("PREF_KEY_CAR_NAME", name);
        super.onDeviceChosen(name, address);
    }
}
