// Stand-in for Google Play services auth: a signed-in Google account as the sign-in stand-in made
// it. Fields the sign-in options did not ask for are null.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private static final String ACCOUNT_TYPE = "com.google";

    private final String mId;
    private final String mEmail;
    private final String mIdToken;
    private final String mServerAuthCode;

    GoogleSignInAccount(String id, String email, String idToken, String serverAuthCode) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
        mServerAuthCode = serverAuthCode;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }

    /** The device account of this sign-in, or null when the email was not asked for. */
    public Account getAccount() {
        return mEmail == null ? null : new Account(mEmail, ACCOUNT_TYPE);
    }
}
