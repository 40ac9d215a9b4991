// Stand-in for Google Play services auth: what a sign-in asks for (email, ID token, server auth
// code). The sign-in stand-in fills in only what was asked for.
package com.google.android.gms.auth.api.signin;

/**
 * Only whether an email, ID token or server auth code is asked for matters here; unlike Play
 * services, the builder takes any client id, even null or empty, without checking it.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, null);

    final boolean mRequestEmail;
    final String mIdTokenClientId;
    final String mServerAuthCodeClientId;

    private GoogleSignInOptions(boolean requestEmail, String idTokenClientId, String serverAuthCodeClientId) {
        mRequestEmail = requestEmail;
        mIdTokenClientId = idTokenClientId;
        mServerAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private boolean mRequestEmail;
        private String mIdTokenClientId;
        private String mServerAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
            mIdTokenClientId = options.mIdTokenClientId;
            mServerAuthCodeClientId = options.mServerAuthCodeClientId;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mIdTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail, mIdTokenClientId, mServerAuthCodeClientId);
        }
    }
}
