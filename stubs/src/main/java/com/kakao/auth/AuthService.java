// Stand-in for the Kakao SDK: answers questions about the current session's token from the
// session itself. Callbacks run on the main thread.
package com.kakao.auth;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.auth.network.response.AccessTokenInfoResponse;
import com.kakao.network.ErrorResult;

public class AuthService {
    private static final AuthService sInstance = new AuthService();

    public static AuthService getInstance() {
        return sInstance;
    }

    public void requestAccessTokenInfo(final ApiResponseCallback<AccessTokenInfoResponse> callback) {
        final Session session = Session.getCurrentSession();
        final boolean opened = session.isOpened();
        final AccessToken token = session.getTokenInfo();
        final long userId = session.getUserId();
        Session.post(new Runnable() {
            @Override
            public void run() {
                // This stub only ever calls onSuccess or onSessionClosed, never onNotSignedUp or
                // onFailure, because no request is made that could fail.
                if (opened) {
                    callback.onSuccess(new AccessTokenInfoResponse(userId, token.getRemainingExpireTime()));
                } else {
                    callback.onSessionClosed(new ErrorResult(Session.ERROR_SESSION_CLOSED, "session is closed"));
                }
            }
        });
    }
}
