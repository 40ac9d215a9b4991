package com.solronix.finevu2.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solronix.finevu2.Constants;

/**
 * Reads and writes the app's settings in the shared preferences file Constants.PREF_NAME. Writes
 * are committed at once, so a value saved just before the process is killed is kept.
 */
public class PrefManager {
    private static final String TAG = "PrefManager";

    private SharedPreferences mPref;

    public PrefManager(Context context) {
        mPref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPref.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPref.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPref.edit().putInt(key, value).commit();
    }

    /**
     * Removes every saved value, login and camera data included.
     */
    public void clearAll() {
        mPref.edit().clear().commit();
    }

    /**
     * True for a camera that talks only through its modem (no Bluetooth). The flag is saved when
     * the model is picked at the intro and again when the server reports the model.
     */
    public boolean isLteOnlyModel() {
        return getBoolean(Constants.PREF_KEY_LTE_ONLY, false);
    }

    /**
     * True when the saved model runs firmware with the second AI impact analysis: LX5000 from
     * FUNC_LX5000_SUPPORT_AI2 and LXQ1000 from FUNC_LXQ1000_SUPPORT_AI2. The firmware version is
     * compared with its dots removed, so "9.00.006" is 900006. A version that is not a number
     * counts as not supported.
     */
    public boolean isSupportAi2() {
        String model = getString(Constants.PREF_KEY_MODEL, "");
        int fwVer;
        try {
            fwVer = Integer.parseInt(getString(Constants.PREF_KEY_FW_VER, "0").replace(".", ""));
        } catch (NumberFormatException e) {
            Logger.e(TAG, "F/W version is not a number");
            return false;
        }

        if (model.equals("LX5000")) {
            return fwVer >= Constants.FUNC_LX5000_SUPPORT_AI2;
        } else if (model.equals("LXQ1000")) {
            return fwVer >= Constants.FUNC_LXQ1000_SUPPORT_AI2;
        }
        return false;
    }
}
