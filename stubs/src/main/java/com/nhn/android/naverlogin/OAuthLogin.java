// Stand-in for the Naver login SDK: Naver sign-in kept in the app's shared preferences.
// startOauthLoginActivity lets the user pick "Sign in" or "Cancel" in a dialog; signing in makes an
// access token (valid 1 hour) and a refresh token for the phone's Naver user, whose id is made once
// and kept. refreshAccessToken renews the access token while the refresh token is kept; logout
// drops both tokens. Every access token is recorded for the user (standin.signin.SignInAccounts).
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

import standin.signin.SignInAccounts;

public class OAuthLogin {
    private static final String TAG = "OAuthLogin";
    private static final String PREFS = "naver_login_stand_in";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_ID = "id";
    private static final long ACCESS_TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private static final OAuthLogin sInstance = new OAuthLogin();

    private String mClientId;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return sInstance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        mClientId = clientId;
        Log.d(TAG, "init: " + clientName);
    }

    public OAuthLoginState getState(Context context) {
        if (mClientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REFRESH_TOKEN, null) == null) {
            return OAuthLoginState.NEED_LOGIN;
        }
        if (prefs.getLong(KEY_EXPIRES_AT, 0) <= System.currentTimeMillis()) {
            return OAuthLoginState.NEED_REFRESH_TOKEN;
        }
        return OAuthLoginState.OK;
    }

    /** The access token while it is valid, else null. */
    public String getAccessToken(Context context) {
        if (getState(context) != OAuthLoginState.OK) {
            return null;
        }
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /** The new access token, or null when not signed in. */
    public String refreshAccessToken(Context context) {
        if (prefs(context).getString(KEY_REFRESH_TOKEN, null) == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        SignInAccounts.issued("naver", token, prefs(context).getString(KEY_ID, null));
        prefs(context).edit()
                .putString(KEY_ACCESS_TOKEN, token)
                .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS)
                .apply();
        return token;
    }

    public void logout(Context context) {
        prefs(context).edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRES_AT).apply();
        Log.d(TAG, "logged out");
    }

    /** Asks the user in a dialog over activity; call on the main thread after init. */
    public void startOauthLoginActivity(final Activity activity, final OAuthLoginHandler handler) {
        new AlertDialog.Builder(activity)
                .setTitle("Naver")
                .setMessage("Sign in with Naver?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = prefs(activity).getString(KEY_ID, UUID.randomUUID().toString());
                        String token = UUID.randomUUID().toString();
                        SignInAccounts.issued("naver", token, id);
                        prefs(activity).edit()
                                .putString(KEY_ID, id)
                                .putString(KEY_ACCESS_TOKEN, token)
                                .putString(KEY_REFRESH_TOKEN, UUID.randomUUID().toString())
                                .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS)
                                .apply();
                        Log.d(TAG, "signed in");
                        handler.sendEmptyMessage(1);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.sendEmptyMessage(0);
                    }
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
