// Stand-in for the Google sign-in screen: the user enters an email and picks "Sign in" or
// "Cancel". Signing in keeps the account with fresh tokens and hands it back as the activity
// result; GoogleSignIn.getSignedInAccountFromIntent reads it. The access token is recorded for the
// account (standin.signin.SignInAccounts), as Google knows whose token it is.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import standin.signin.SignInAccounts;

public class SignInActivity extends Activity {
    private static final String TAG = "SignInActivity";

    static final String EXTRA_REQUEST_EMAIL = "request_email";
    static final String EXTRA_REQUEST_ID_TOKEN = "request_id_token";
    static final String EXTRA_REQUEST_SERVER_AUTH_CODE = "request_server_auth_code";

    private EditText mEtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Sign in with Google");
        layout.addView(title);

        mEtEmail = new EditText(this);
        mEtEmail.setHint("Email");
        mEtEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEtEmail.setText("user@example.com");
        layout.addView(mEtEmail);

        Button btnSignIn = new Button(this);
        btnSignIn.setText("Sign in");
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(mEtEmail.getText().toString().trim());
            }
        });
        layout.addView(btnSignIn);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(btnCancel);

        setContentView(layout);
    }

    /**
     * Only what the request extras asked for is kept. The id takes the low 32 bits of the email's
     * hashCode as a non-negative number, so a hash of -1 gives 4294967295; a real Google account
     * id is assigned by Google, not derived from the email.
     */
    private void signIn(String email) {
        Intent request = getIntent();
        // The account id stays the same for the same email, as it would for a real account.
        String id = Long.toString(email.hashCode() & 0xffffffffL);
        // This ID token is a random UUID, unlike a real Google ID token, which is a signed JWT a
        // server can verify.
        String idToken = request.getBooleanExtra(EXTRA_REQUEST_ID_TOKEN, false) ? UUID.randomUUID().toString() : null;
        String serverAuthCode = request.getBooleanExtra(EXTRA_REQUEST_SERVER_AUTH_CODE, false) ? UUID.randomUUID().toString() : null;
        String keptEmail = request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? email : null;

        String accessToken = UUID.randomUUID().toString();
        SignInAccounts.issued("google", accessToken, id);
        GoogleSignIn.prefs(this).edit()
                .putString(GoogleSignIn.KEY_ID, id)
                .putString(GoogleSignIn.KEY_EMAIL, keptEmail)
                .putString(GoogleSignIn.KEY_ID_TOKEN, idToken)
                .putString(GoogleSignIn.KEY_SERVER_AUTH_CODE, serverAuthCode)
                .putString(GoogleSignIn.KEY_ACCESS_TOKEN, accessToken)
                .apply();
        Log.d(TAG, "signed in: " + email);

        Intent data = new Intent()
                .putExtra(GoogleSignIn.KEY_ID, id)
                .putExtra(GoogleSignIn.KEY_EMAIL, keptEmail)
                .putExtra(GoogleSignIn.KEY_ID_TOKEN, idToken)
                .putExtra(GoogleSignIn.KEY_SERVER_AUTH_CODE, serverAuthCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
