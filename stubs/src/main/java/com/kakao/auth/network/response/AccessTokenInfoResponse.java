// Stand-in for the Kakao SDK: whose the current access token is and how long it stays valid.
package com.kakao.auth.network.response;

public class AccessTokenInfoResponse {
    private final long mUserId;
    private final long mExpiresInMillis;

    public AccessTokenInfoResponse(long userId, long expiresInMillis) {
        mUserId = userId;
        mExpiresInMillis = expiresInMillis;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getExpiresInMillis() {
        return mExpiresInMillis;
    }
}
