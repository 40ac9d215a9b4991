/*
 * Reports whether the user is signed in with Naver, Kakao or Google, returns each provider's token
 * or auth code, and signs out. One instance, built from the application context, is shared. The
 * Naver OAuthLogin client sits in a static field and is set up lazily, using client id, secret and
 * name from string resources, by whichever Naver method runs first. The Kakao methods work on the
 * SDK's current Session, and the Google methods work on the last signed-in account.
 */
package com.solronix.finevu2;

import android.content.Context;

import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.AuthService;
import com.kakao.auth.Session;
import com.kakao.auth.network.response.AccessTokenInfoResponse;
import com.kakao.network.ErrorResult;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class LoginManager
{
    private static final String TAG = LoginManager.class.getSimpleName();

    private static LoginManager mLoginManager = null;
    private Context mContext = null;
    private static OAuthLogin mOAuthLogin = null;

    /**
     * Keeping the application context ties the singleton to the app's lifetime rather than to the
     * Activity that asked for it. The null check is not synchronized.
     */
    public static LoginManager getInstance(Context context)
    {
        if(mLoginManager == null)
        {
            mLoginManager = new LoginManager(context.getApplicationContext());
        }
        return mLoginManager;
    }

    private LoginManager(Context context)
    {
        mContext = context;
    }


    /*******************[NAVER Login]*******************/

    public boolean isNaverLoggedIn()
    {
        // This lazy set-up block is repeated in getNaverToken and naverLogout, so the shared
        // client is ready no matter which of the three is called first.
        if(mOAuthLogin == null)
        {
            mOAuthLogin = OAuthLogin.getInstance();
            mOAuthLogin.init(mContext
                    , mContext.getString(R.string.naver_oauth_client_id)
                    , mContext.getString(R.string.naver_oauth_client_secret)
                    , mContext.getString(R.string.naver_oauth_client_name));
        }
        Logger.d(TAG, "[NAVER] OAuthLogin State : " + mOAuthLogin.getState(mContext));
        // A refresh happens only in the NEED_REFRESH_TOKEN state. A non-null new token is saved
        // under PREF_KEY_LOGIN_TOKEN, and a null result saves nothing.
        if(OAuthLoginState.NEED_REFRESH_TOKEN.equals(mOAuthLogin.getState(mContext)))
        {
            String token = mOAuthLogin.refreshAccessToken(mContext);
            if(token != null)
            {
                PrefManager prefManager = new PrefManager(mContext);
                prefManager.setString("PREF_KEY_LOGIN_TOKEN", token);
            }
        }
        // The state is read again after any refresh, so a successful refresh can turn
        // NEED_REFRESH_TOKEN into OK and return true. Any state other than OK returns false.
        return OAuthLoginState.OK.equals(mOAuthLogin.getState(mContext));
    }

    public String getNaverToken()
    {
        if(mOAuthLogin == null)
        {
            mOAuthLogin = OAuthLogin.getInstance();
            mOAuthLogin.init(mContext
                    , mContext.getString(R.string.naver_oauth_client_id)
                    , mContext.getString(R.string.naver_oauth_client_secret)
                    , mContext.getString(R.string.naver_oauth_client_name));
        }
        return mOAuthLogin.getAccessToken(mContext);
    }

    public void naverLogout()
    {
        if(mOAuthLogin == null)
        {
            mOAuthLogin = OAuthLogin.getInstance();
            mOAuthLogin.init(mContext
                    , mContext.getString(R.string.naver_oauth_client_id)
                    , mContext.getString(R.string.naver_oauth_client_secret)
                    , mContext.getString(R.string.naver_oauth_client_name));
        }
        mOAuthLogin.logout(mContext);
    }

    /*******************[KAKAO Login]*******************/

    public boolean isKakaoLoggedIn()
    {
        // True only while the current Kakao session is open.
        return Session.getCurrentSession().isOpened();
    }

    public String getKakaoToken()
    {
        return Session.getCurrentSession().getTokenInfo().getAccessToken();
    }

    public void kakaoLogout()
    {
        Session.getCurrentSession().close();
    }

    /**
     * The result never reaches the caller: success logs the user id and the remaining lifetime in
     * milliseconds, failure logs the error, and the session-closed and not-signed-up callbacks do
     * nothing.
     */
    public void requestAccessTokenInfo()
    {
        AuthService.getInstance().requestAccessTokenInfo(new ApiResponseCallback<AccessTokenInfoResponse>()
        {
            @Override
            public void onSessionClosed(ErrorResult errorResult)
            {

            }

            @Override
            public void onNotSignedUp()
            {

            }

            @Override
            public void onSuccess(com.kakao.auth.network.response.AccessTokenInfoResponse result)
            {
                com.kakao.util.helper.log.Logger.d("this access token is for userId=" + result.getUserId());
                com.kakao.util.helper.log.Logger.d("this access token expires after " + result.getExpiresInMillis() + " milliseconds.");
            }

            @Override
            public void onFailure(ErrorResult errorResult)
            {
                com.kakao.util.helper.log.Logger.e("failed to get access token info. msg=" + errorResult);
            }
        });
    }

    /*******************[Google Login]*******************/

    public boolean isGoogleLoggedIn()
    {
        // A stored last-signed-in account counts as logged in, and nothing here checks with the
        // server.
        return GoogleSignIn.getLastSignedInAccount(mContext) != null;
    }

    public void googleLogout()
    {
        // A client is built with the default sign-in plus email scope only so that signOut can be
        // called. The returned Task is not awaited, so this method returns before sign-out
        // finishes.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, gso);
        googleSignInClient.signOut();
    }

    public String getGoogleToken()
    {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if (googleSignInAccount != null)
        {
            // This returns the server auth code, not an ID or access token. When no account is
            // stored, the result is the empty string below.
            String token = googleSignInAccount.getServerAuthCode();
            return token;
        }
        return "";
    }
}
