/*
 * Stand-in for the sign-in providers' token check (what a server asks Google, Kakao or Naver
 * about an access token it was handed): the Google, Kakao and Naver sign-in stand-ins record
 * every access token they issue with the account it belongs to; the cloud stand-in looks the
 * account up, so a renewed token still names the same account.
 */
package standin.signin;

import java.util.HashMap;
import java.util.Map;

public final class SignInAccounts {
    private static final Map<String, String> sAccounts = new HashMap<>();

    private SignInAccounts() {
    }

    /** type is "google", "kakao" or "naver". */
    public static synchronized void issued(String type, String token, String accountId) {
        sAccounts.put(type + ":" + token, accountId);
    }

    /** The account the token was issued to, or null for a token the provider never issued. */
    public static synchronized String accountOf(String type, String token) {
        return sAccounts.get(type + ":" + token);
    }
}
