// Stand-in for Google Play services auth: starts the sign-in stand-in (SignInActivity) and signs
// out by dropping the kept account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    /** Start it with startActivityForResult; read the result with getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(mContext, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail)
                .putExtra(SignInActivity.EXTRA_REQUEST_ID_TOKEN, mOptions.mIdTokenClientId != null)
                .putExtra(SignInActivity.EXTRA_REQUEST_SERVER_AUTH_CODE, mOptions.mServerAuthCodeClientId != null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(mContext).edit().clear().apply();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
