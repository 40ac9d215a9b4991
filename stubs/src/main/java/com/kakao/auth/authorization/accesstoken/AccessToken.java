// Stand-in for the Kakao SDK: the tokens of a Kakao session; both null when signed out.
package com.kakao.auth.authorization.accesstoken;

public class AccessToken {
    private final String mAccessToken;
    private final String mRefreshToken;
    private final long mExpiresAtMillis;

    public AccessToken(String accessToken, String refreshToken, long expiresAtMillis) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresAtMillis = expiresAtMillis;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /** Milliseconds the access token is still valid; 0 or less once expired. */
    public long getRemainingExpireTime() {
        return mExpiresAtMillis - System.currentTimeMillis();
    }
}
