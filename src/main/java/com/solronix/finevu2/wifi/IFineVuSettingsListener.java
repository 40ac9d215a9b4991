/*
 * Callbacks for config data as JSON and each indexed set-config result.
 */
package com.solronix.finevu2.wifi;

import org.json.JSONObject;

public interface IFineVuSettingsListener {
    void onFvConfigData(JSONObject result);
    void onFvResultSetConfigData(int index, int errorCode, int error_count);
}
