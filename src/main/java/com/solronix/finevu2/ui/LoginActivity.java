/*
 * Three sign-in paths end in the same place. The Google account picker returns through
 * onActivityResult and then needs a blocking token fetch on a worker thread. Kakao reports through
 * a session callback that is registered in onCreate and removed in onDestroy, and Naver reports
 * through the handler passed when its login starts. Every success goes through loginSuccess and
 * every failure through loginFail, which only shows a toast and leaves the buttons for another
 * try. Naver's login client is initialised in onCreate, before autoLogin runs.
 */
package com.solronix.finevu2.ui;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.LoginManager;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

/**
 * Sign-in screen for the cloud service: the user signs in with Google, Kakao or Naver. The login
 * type ("google", "kakao" or "naver") and the provider's access token are saved under
 * PREF_KEY_LOGIN_TYPE and PREF_KEY_LOGIN_TOKEN, auto-login is turned on, and RESULT_OK is
 * returned; the caller then logs in to the server with them. Backing out returns RESULT_CANCELED.
 * With auto-login on and the saved provider still signed in, the screen answers at once without
 * asking.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    private PrefManager prefManager;
    private ISessionCallback mKakaoSessionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefManager = new PrefManager(getApplicationContext());

        // The intro extra defaults to true when absent and is only logged.
        Logger.d(TAG, "# [onCreate] from intro : " + getIntent().getBooleanExtra("IntroActivity.login", true)
                + ", auto login : " + prefManager.getBoolean("PREF_KEY_AUTO_LOGIN", false));

        findViewById(R.id.btn_login_google).setOnClickListener(this);
        findViewById(R.id.btn_login_kakao).setOnClickListener(this);
        findViewById(R.id.btn_login_naver).setOnClickListener(this);

        mKakaoSessionCallback = new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                Logger.d(TAG, "# [Kakao] session opened");
                // requestAccessTokenInfo is called before the Kakao token is read and passed on;
                // on this path the email is saved as empty.
                LoginManager.getInstance(getApplicationContext()).requestAccessTokenInfo();
                loginSuccess("kakao", LoginManager.getInstance(getApplicationContext()).getKakaoToken(), "");
            }

            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                Logger.e(TAG, "# [Kakao] session open failed : " + exception.getMessage());
                loginFail();
            }
        };
        // Registered on the current Kakao session, which outlives this screen; onDestroy removes
        // it again.
        Session.getCurrentSession().addCallback(mKakaoSessionCallback);

        OAuthLogin.getInstance().init(getApplicationContext(), getString(R.string.naver_oauth_client_id),
                getString(R.string.naver_oauth_client_secret), getString(R.string.naver_oauth_client_name));

        // Runs after the Kakao callback and Naver client are set up, so an auto-login path can
        // finish the screen before the user presses anything.
        if (prefManager.getBoolean("PREF_KEY_AUTO_LOGIN", false)) {
            autoLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Session.getCurrentSession().removeCallback(mKakaoSessionCallback);
    }

    /**
     * Answers at once when the saved provider is still signed in. Otherwise the buttons stay for
     * the user.
     */
    private void autoLogin() {
        LoginManager loginManager = LoginManager.getInstance(getApplicationContext());
        // An empty or unknown type matches no case, so the screen waits for a button.
        String type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
        Logger.d(TAG, "# [autoLogin] type : " + type);
        switch (type) {
            case "google":
                if (loginManager.isGoogleLoggedIn()) {
                    // Google auto-login still fetches a fresh access token on a worker thread; the
                    // answer comes later through loginSuccess or loginFail.
                    requestGoogleToken(GoogleSignIn.getLastSignedInAccount(getApplicationContext()));
                }
                break;
            case "kakao":
                if (loginManager.isKakaoLoggedIn()) {
                    // Kakao and Naver pass the saved email back in, because loginSuccess
                    // overwrites it.
                    loginSuccess("kakao", loginManager.getKakaoToken(), prefManager.getString("PREF_KEY_LOGIN_EMAIL", ""));
                }
                break;
            case "naver":
                if (loginManager.isNaverLoggedIn()) {
                    loginSuccess("naver", loginManager.getNaverToken(), prefManager.getString("PREF_KEY_LOGIN_EMAIL", ""));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_google:
                // Asks for the email plus an ID token and a server auth code for the
                // google_client_id resource; the code below uses the account and email from the
                // result.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(getString(R.string.google_client_id))
                        .requestServerAuthCode(getString(R.string.google_client_id))
                        .build();
                startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), RC_GOOGLE_SIGN_IN);
                break;

            case R.id.btn_login_kakao:
                // The result arrives through mKakaoSessionCallback, not here.
                Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, this);
                break;

            case R.id.btn_login_naver:
                OAuthLogin.getInstance().startOauthLoginActivity(this, new OAuthLoginHandler() {
                    @Override
                    public void run(boolean success) {
                        Logger.d(TAG, "# [Naver] login : " + success);
                        if (success) {
                            // The Naver token is read from LoginManager after success; the email
                            // is saved as empty.
                            loginSuccess("naver", LoginManager.getInstance(getApplicationContext()).getNaverToken(), "");
                        } else {
                            loginFail();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // An unsuccessful task, such as a cancelled picker, ends in loginFail and the screen
            // stays open.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                requestGoogleToken(task.getResult());
            } else {
                Logger.e(TAG, "# [Google] sign in failed : " + task.getException());
                loginFail();
            }
        }
    }

    /**
     * The server takes the same access token that the token refresh elsewhere in the app asks
     * for. Getting it blocks, so it runs on its own thread.
     */
    private void requestGoogleToken(final GoogleSignInAccount account) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Account googleAccount = account.getAccount();
                    // getToken blocks on the network, which is why this runs off the main thread;
                    // the scope asks for a token covering profile and email.
                    String token = GoogleAuthUtil.getToken(getApplicationContext(), googleAccount, "oauth2:profile email");
                    Logger.d(TAG, "# [Google] token length : " + (token == null ? 0 : token.length()));
                    // A null or empty token is handled like an exception: both fall through to
                    // loginFail on the main thread.
                    if (token != null && token.length() > 0) {
                        final String accessToken = token;
                        // loginSuccess writes prefs and finishes the activity, so it is posted to
                        // the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginSuccess("google", accessToken, account.getEmail());
                            }
                        });
                        // Returning here keeps the failure post below from also running.
                        return;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "# [Google] getToken failed", e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginFail();
                    }
                });
            }
        }.start();
    }

    private void loginSuccess(String type, String token, String email) {
        // Stops a second success, such as a late callback after the screen already finished, from
        // saving over the first result.
        if (isFinishing()) {
            return;
        }
        Logger.d(TAG, "# [loginSuccess] type : " + type);
        prefManager.setString("PREF_KEY_LOGIN_TYPE", type);
        prefManager.setString("PREF_KEY_LOGIN_TOKEN", token);
        prefManager.setString("PREF_KEY_LOGIN_EMAIL", email);
        // Turning auto-login on makes the next onCreate try autoLogin with the type saved here.
        prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", true);
        setResult(RESULT_OK);
        finish();
    }

    private void loginFail() {
        // Only a toast is shown; no result is set, so backing out later still returns
        // RESULT_CANCELED.
        Toast.makeText(getApplicationContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
    }
}
