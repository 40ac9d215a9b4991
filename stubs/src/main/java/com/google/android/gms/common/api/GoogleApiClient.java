// Stand-in for Google Play services base: a client for the APIs it was built with. Connecting
// needs nothing here, since those APIs are the stand-ins inside the app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
    private boolean mConnected;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
        mContext = context;
        mApis = apis;
    }

    public Context getContext() {
        return mContext;
    }

    public ConnectionResult blockingConnect() {
        // Connects at once and always reports SUCCESS, unlike Play services, whose blockingConnect
        // can fail or time out.
        mConnected = true;
        Log.d(TAG, "connected: " + mApis.keySet());
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new HashMap<>();

        public Builder(Context context) {
            mContext = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mApis);
        }
    }
}
