/*
 * Keeps three strings (a driver hash, a device address and the value passed to putPhoneNum) in one
 * private SharedPreferences file named by PREF_NAME, behind a single shared instance. Every getter
 * and setter reopens that same file through the stored Context, so the object holds no other
 * state. A getter returns an empty string when its key was never written.
 */
package com.solronix.finevu2;

import android.content.Context;
import android.content.SharedPreferences;

public class DataInstance
{
    private static final String KEY_HASH_DRIVER = "KEY_HASH_DRIVER";
    private static final String KEY_DEV_NAME = "KEY_DEV_NAME";
    private static final String KEY_DEV_ADDRESS = "KEY_DEV_ADDRESS";
    /**
     * Public so other code can open the same preferences file directly by name.
     */
    public static final String PREF_NAME = "FINEDRIVE.FINE_CALL_CATCHER";

    private static DataInstance _instance = null;

    private Context mContext;

    private DataInstance(Context context)
    {
        mContext = context;
    }

    /**
     * Only the first call's Context is kept; Context arguments on later calls are ignored. There
     * is no synchronization, so two threads making the first call at once could each build an
     * instance.
     */
    public static DataInstance createInstance(Context context)
    {
        if(_instance == null)
        {
            _instance = new DataInstance(context);
        }
        return _instance;
    }

    public void putDriver(String hashDriver)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_HASH_DRIVER, hashDriver);
        // apply() writes to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so a getDriver call right after returns the new value.
        editor.apply();
    }

    public String getDriver()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        return prefs.getString(KEY_HASH_DRIVER, "");
    }

    public void putAddress(String address)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DEV_ADDRESS, address);
        editor.apply();
    }

    public String getAddress()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        return prefs.getString(KEY_DEV_ADDRESS, "");
    }

    public void putPhoneNum(String phoneNum)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The phone number goes under KEY_DEV_NAME, and getPhoneNum reads that same key back.
        editor.putString(KEY_DEV_NAME, phoneNum);
        editor.apply();
    }

    public String getPhoneNum()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        return prefs.getString(KEY_DEV_NAME, "");
    }
}
