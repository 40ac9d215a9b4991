// Stand-in for Google Play services auth: hands out the access token kept for the account that
// signed in through the sign-in stand-in.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !account.equals(signedIn.getAccount())) {
            throw new GoogleAuthException("No signed-in account " + account.name + " for " + scope);
        }
        return GoogleSignIn.getAccessToken(context);
    }
}
