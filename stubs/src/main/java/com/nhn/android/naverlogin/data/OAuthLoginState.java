// Stand-in for the Naver login SDK: where the sign-in stands.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    /** init() was not called. */
    NEED_INIT,
    /** Not signed in. */
    NEED_LOGIN,
    /** Signed in, but the access token expired; refreshAccessToken renews it. */
    NEED_REFRESH_TOKEN,
    OK
}
