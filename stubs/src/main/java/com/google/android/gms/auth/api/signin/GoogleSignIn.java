// Stand-in for Google Play services auth: keeps the account that signed in through SignInActivity
// (in the app's shared preferences) and reads sign-in results.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    static final String PREFS = "google_sign_in_stand_in";
    static final String KEY_ID = "id";
    static final String KEY_EMAIL = "email";
    static final String KEY_ID_TOKEN = "id_token";
    static final String KEY_SERVER_AUTH_CODE = "server_auth_code";
    static final String KEY_ACCESS_TOKEN = "access_token";
    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_ID)) {
            return null;
        }
        return new GoogleSignInAccount(prefs.getString(KEY_ID, null), prefs.getString(KEY_EMAIL, null),
                prefs.getString(KEY_ID_TOKEN, null), prefs.getString(KEY_SERVER_AUTH_CODE, null));
    }

    /** Reads the result SignInActivity handed back to onActivityResult. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null || !data.hasExtra(KEY_ID)) {
            source.setException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        } else {
            source.setResult(new GoogleSignInAccount(data.getStringExtra(KEY_ID), data.getStringExtra(KEY_EMAIL),
                    data.getStringExtra(KEY_ID_TOKEN), data.getStringExtra(KEY_SERVER_AUTH_CODE)));
        }
        return source.getTask();
    }

    /** The access token kept with the signed-in account, or null when no one is signed in. */
    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
