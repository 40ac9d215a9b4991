// Stand-in for Google Play services auth: silent sign-in through a connected GoogleApiClient. It
// answers with the account kept by the sign-in stand-in, or with no account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = null;
        if (client.isConnected()) {
            account = GoogleSignIn.getLastSignedInAccount(client.getContext());
        }
        OptionalPendingResult<GoogleSignInResult> result = new OptionalPendingResult<>();
        result.setResult(new GoogleSignInResult(account));
        return result;
    }
}
