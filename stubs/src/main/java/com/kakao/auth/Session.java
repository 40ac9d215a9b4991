// Stand-in for the Kakao SDK: the Kakao sign-in session of this process. open() lets the user pick
// "Sign in" or "Cancel" in a dialog; signing in makes an access token (valid 12 hours) and a
// refresh token for the phone's Kakao user, whose id is made once and kept in the app's shared
// preferences. refreshAccessToken renews the access token while the refresh token is kept, and
// fails once the session was closed. Every access token is recorded for the user
// (standin.signin.SignInAccounts). Callbacks run on the main thread.
package com.kakao.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import standin.signin.SignInAccounts;

public class Session {
    private static final String TAG = "KakaoSession";
    private static final String PREFS = "kakao_login_stand_in";
    private static final String KEY_USER_ID = "user_id";
    private static final long ACCESS_TOKEN_LIFETIME_MS = 12 * 60 * 60 * 1000L;
    /** Error code of a call made without a valid session. */
    static final int ERROR_SESSION_CLOSED = -401;

    private static final Session sCurrentSession = new Session();

    private final List<ISessionCallback> mCallbacks = new ArrayList<>();
    private AccessToken mToken = new AccessToken(null, null, 0);
    private long mUserId;

    private Session() {
    }

    public static Session getCurrentSession() {
        return sCurrentSession;
    }

    public synchronized boolean isOpened() {
        return mToken.getAccessToken() != null && mToken.getRemainingExpireTime() > 0;
    }

    public synchronized AccessToken getTokenInfo() {
        return mToken;
    }

    synchronized long getUserId() {
        return mUserId;
    }

    /** Signs out: both tokens are dropped. */
    public synchronized void close() {
        mToken = new AccessToken(null, null, 0);
        Log.d(TAG, "closed");
    }

    public void refreshAccessToken(final AccessTokenCallback callback) {
        final AccessToken token;
        synchronized (this) {
            if (mToken.getRefreshToken() != null) {
                mToken = new AccessToken(UUID.randomUUID().toString(), mToken.getRefreshToken(),
                        System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS);
                token = mToken;
                SignInAccounts.issued("kakao", token.getAccessToken(), Long.toString(mUserId));
            } else {
                token = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    callback.onAccessTokenReceived(token);
                } else {
                    callback.onAccessTokenFailure(new ErrorResult(ERROR_SESSION_CLOSED, "no refresh token: not signed in"));
                }
            }
        });
    }

    public synchronized void addCallback(ISessionCallback callback) {
        mCallbacks.add(callback);
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Asks the user in a dialog over activity; call on the main thread. */
    public void open(AuthType authType, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Kakao")
                .setMessage("Sign in with Kakao?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long userId = userId(activity);
                        synchronized (Session.this) {
                            mToken = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                                    System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS);
                            mUserId = userId;
                            SignInAccounts.issued("kakao", mToken.getAccessToken(), Long.toString(userId));
                        }
                        Log.d(TAG, "opened");
                        for (ISessionCallback callback : callbacks()) {
                            callback.onSessionOpened();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (ISessionCallback callback : callbacks()) {
                            callback.onSessionOpenFailed(new KakaoException("sign-in cancelled"));
                        }
                    }
                })
                .show();
    }

    /** The phone's Kakao user: the same id at every sign-in. */
    private static long userId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long id = prefs.getLong(KEY_USER_ID, 0);
        if (id == 0) {
            id = 1 + new Random().nextInt(Integer.MAX_VALUE);
            prefs.edit().putLong(KEY_USER_ID, id).apply();
        }
        return id;
    }

    private synchronized List<ISessionCallback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
