// Stand-in for Google Play services auth: the outcome of a sign-in, holding the account on success.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
