// Stand-in for the Kakao SDK: signs the user out by closing the current session.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class UserManagement {
    private static final UserManagement sInstance = new UserManagement();

    public static UserManagement getInstance() {
        return sInstance;
    }

    /** The callback runs on the main thread once the session is closed. */
    public void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleteLogout();
            }
        });
    }
}
