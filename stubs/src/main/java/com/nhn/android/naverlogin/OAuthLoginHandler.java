// Stand-in for the Naver login SDK: told, on the thread it was made on, whether
// OAuthLogin.startOauthLoginActivity signed the user in.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public abstract void run(boolean success);

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == 1);
    }
}
