/*
 * Shows the logged-in account and connected modem details from preferences. On every start it
 * queries the server for the LTE service period and fills in a date range and a D-day banner.
 * Depending on the stored LTE model flag, the screen shows either the account info view or an
 * add-modem entry. From here the user can open the payment screen to extend service, log out of
 * the social login provider, or sign out. Signing out deletes the user on the server for the
 * stored serial number and, on success, wipes all preferences.
 */
package com.solronix.finevu2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class MyinfoActivity extends BaseActivity {
	private static final String TAG = "MyinfoActivity";
	private TextView mtvEmail, mtvSN, mtvMfw;
	private TextView mtvDday, mtvDateRange;
	private LinearLayout mlayoutExtention, mlayoutExpireWarn;
	private Button mbtnExtention, mbtnSignout, mbtnLogout;
	RelativeLayout mrlAddModem;
	LinearLayout mllLoginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo_new);
		
		titleText.setText(getString(R.string.connected_info_title));
		topBarLBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		topBarRBtn.setVisibility(View.INVISIBLE);
		
		String loginEmail = prefManager.getString("PREF_KEY_LOGIN_EMAIL", "");
		String modemSN = prefManager.getString("PREF_KEY_MODEM_SN", "");
		prefManager.getString("PREF_KEY_MODEM_REG", "");
		String mcuFWVer = prefManager.getString("PREF_KEY_MODEM_VER", "");
		mtvEmail = findViewById(R.id.tvEmail);
		mtvEmail.setText(loginEmail);
		mtvSN = findViewById(R.id.tvSnNum);
		mtvSN.setText(modemSN);
		mtvMfw = findViewById(R.id.tv_mfw);
		mtvMfw.setText(mcuFWVer);
		
		mtvDday = findViewById(R.id.tv_lte_dday);
		mtvDateRange = findViewById(R.id.tv_lte_date_range);
		mlayoutExpireWarn = findViewById(R.id.layout_expire_warn);
		mlayoutExtention = findViewById(R.id.layout_extention);
		mbtnExtention = (Button) findViewById(R.id.btn_extention);
		mbtnExtention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_EXTENTION");
				startActivity(new Intent(getApplicationContext(), ConnectedPayActivity.class));
			}
		});
		mbtnSignout = findViewById(R.id.btnSignout);
		mbtnSignout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_SIGNOUT");
				showSignOutDialog();
			}
		});
		mbtnLogout = findViewById(R.id.btnLogout);
		mbtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_LOGOUT");
				showDialog();
			}
		});
		mrlAddModem = findViewById(R.id.layout_add_modem);
		mrlAddModem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_ADD_MODEM");
            	Intent intent = new Intent(MyinfoActivity.this, IntroActivity.class);
            	// With clear-top and single-top, an existing IntroActivity in the task is reused
            	// and the activities above it are removed. This screen also finishes itself.
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	intent.putExtra("add_modem", true);
            	startActivity(intent);
            	finish();
            }
        });

		mllLoginInfo = findViewById(R.id.layout_info_view);

		// When the LTE model flag is set, the account details are shown and the add-modem entry is
		// hidden; otherwise it is the reverse. Both use INVISIBLE, so the hidden view still takes
		// up layout space.
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
			mrlAddModem.setVisibility(View.INVISIBLE);
			mllLoginInfo.setVisibility(View.VISIBLE);
		} else {
			mrlAddModem.setVisibility(View.VISIBLE);
			mllLoginInfo.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the service period is queried again after the user returns from
		// the payment screen.
		showProgressDlg("조회 중 입니다.");
		getValidity();
	}

	private void getValidity() {
		RequestData req = RequestData.getInstance();
		req.getValidity(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				MyinfoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDlg();
						mlayoutExtention.setVisibility(View.GONE);
						mtvDday.setVisibility(View.GONE);
						mtvDateRange.setText("-");
						Toast.makeText(getApplicationContext(), "유효기한 조회 실패", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.body() == null) return;
				// The body is read here on the OkHttp callback thread, because reading it does
				// network I/O. Only the resulting string is handed to the UI thread.
				final String body = response.body().string();
				MyinfoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jo = new JSONObject(body);
							Logger.d(TAG, "Body:" + body);
							String status = "";
							String startDate = "";
							String endDate = "";
							if (jo.has("status")) status = jo.getString("status");
							// Dashes become dots, so a YYYY-MM-DD date shows as YYYY.MM.DD. A
							// missing key leaves the empty string.
							if (jo.has("startDate")) startDate = jo.getString("startDate").replace("-", ".");
							if (jo.has("endDate")) endDate = jo.getString("endDate").replace("-", ".");
							Logger.d(TAG, "# status : " + status + ", startDate : " + startDate + ", endDate : " + endDate);
							// If either date is missing, the range text and banner views keep the
							// state the layout gave them.
							if (startDate.length() > 0 && endDate.length() > 0) {
								mtvDateRange.setText(startDate + " ~ " + endDate);
								int dday = Util.getDDay(endDate);
								Logger.d(TAG, "# D-Day : " + dday);
								// The banner shows only for values from -30 to 80 inclusive, so
								// -31 or 81 hide it.
								if (dday < -30 || dday > 80) {
									mlayoutExtention.setVisibility(View.GONE);
									mtvDday.setVisibility(View.GONE);
								} else {
									mlayoutExtention.setVisibility(View.VISIBLE);
									mtvDday.setVisibility(View.VISIBLE);
									// A negative value already carries its minus sign, so -5 shows
									// as "D-5". Zero shows as "D-0".
									if (dday < 0) mtvDday.setText(getString(R.string.connected_info_dday) + " D" + dday);
									else if (dday == 0) mtvDday.setText(getString(R.string.connected_info_dday) + " D-0");
									else {
										// Positive values get an explicit plus, so 12 shows as
										// "D+12". They also switch the button to the restart label
										// and hide the expiry warning.
										mtvDday.setText(getString(R.string.connected_info_dday) + " D+" + dday);
										mbtnExtention.setText(R.string.connected_info_restart);
										mlayoutExpireWarn.setVisibility(View.GONE);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							mlayoutExtention.setVisibility(View.GONE);
							mtvDday.setVisibility(View.GONE);
							mtvDateRange.setText("-");
							Toast.makeText(getApplicationContext(), "유효기한 조회 실패", Toast.LENGTH_SHORT).show();
						} finally {
							dismissProgressDlg();
						}
					}
				});
			}
		});
	}

	/**
	 * Clears the LTE model flag and signs out of the provider named by the stored login type. It
	 * then clears auto-login and the login type. The provider callbacks only log. An unknown or
	 * empty login type skips the provider step but still clears the flags.
	 */
	private void logout() {
		prefManager.setBoolean("PREF_KEY_LTE_MODEL", false);
		String loginType = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
		switch (loginType) {
			case "google":
				// Builds a Google client from default sign-in options with email, ID token and
				// server auth code for the configured client id, then signs out through it.
				GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestIdToken(getString(R.string.google_client_id))
						.requestServerAuthCode(getString(R.string.google_client_id))
						.build();
				GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getApplicationContext(), googleSignInOptions);
				googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Logger.i(TAG, "Google signOut");
					}
				});
				break;
			case "kakao":
				UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
					@Override
					public void onCompleteLogout() {
						Log.i(TAG, "Kakao signOut");
					}
				});
				break;
			case "naver":
				OAuthLogin oAuthLogin = OAuthLogin.getInstance();
				// The Naver login instance is initialized with the app's client credentials before
				// logout is called on it.
				oAuthLogin.init(getApplicationContext(), getString(R.string.naver_oauth_client_id), getString(R.string.naver_oauth_client_secret), getString(R.string.naver_oauth_client_name));
				oAuthLogin.logout(getApplicationContext());
				break;
		}
		prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
		prefManager.setString("PREF_KEY_LOGIN_TYPE", "");

		// Reuses the add-modem click handler, which logs an analytics event, reopens IntroActivity
		// with "add_modem" and finishes this screen.
		mrlAddModem.performClick();
	}

	/**
	 * Needs a stored modem serial number. Without one, only a toast is shown and no request is
	 * made.
	 */
	private void signOut() {
		FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_SIGNOUT_OK");
		String serialNum = prefManager.getString("PREF_KEY_MODEM_SN", "");
		if (serialNum.length() > 0) {
			showProgressDlg(getString(R.string.lte_server_get_state), true);
			// The request is issued from a new thread. Its callbacks switch to the UI thread for
			// every dialog and toast.
			Thread t = new Thread() {
				public void run() {
					RequestData req = RequestData.getInstance();
					req.deleteUser(serialNum, new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							MyinfoActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressDlg();
									Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							// An empty response is handled like a failure: the progress dialog is
							// dismissed and the user is asked to try again.
							if (response.body() == null) {
								MyinfoActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgressDlg();
										showToast(getString(R.string.try_again));
									}
								});
								return;
							}
							final String body = response.body().string();
							MyinfoActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressDlg();
									try {
										JSONObject jo = new JSONObject(body);
										// getString throws if "status" is absent, which falls into
										// the catch and shows the retry toast.
										String status = jo.getString("status");

										// Only the status string "200" counts as success. It
										// clears every stored preference before showing the result
										// dialog.
										if (status.equals("200")) {
											prefManager.clearAll();
											showSignOutResultDialog();
										} else {
											showToast(getString(R.string.try_again));
										}
										Logger.d(TAG, "Body:" + body);
									} catch (Exception e) {
										e.printStackTrace();
										showToast(getString(R.string.try_again));
									}
								}
							});

						}
					});
				}
			};
			t.start();
		} else {
			Toast.makeText(getApplicationContext(), "Serial number is empty.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Logout confirmation: the first button cancels, and the second logs out, closes the dialog
	 * and finishes.
	 */
	public void showDialog() {
		showConfirmDialog(R.string.logout_dialog, 0, new FineVuDialogFragment.OnDialogButtonClick() {
			@Override
			public void firstBtnClick(String tag) {
				closeDialog();
			}

			@Override
			public void secondBtnClick(String tag) {
				logout();
				closeDialog();
				finish();
			}
		}, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
	}

	/**
	 * Sign-out confirmation: the first button cancels and the second starts signOut().
	 */
	private void showSignOutDialog() {
		showConfirmDialog(R.string.connected_info_signout_popup1, 0, new FineVuDialogFragment.OnDialogButtonClick() {
			@Override
			public void firstBtnClick(String tag) {
				closeDialog();
			}

			@Override
			public void secondBtnClick(String tag) {
				signOut();
			}
		}, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
	}

	private void showSignOutResultDialog() {
		showConfirmDialog(R.string.connected_info_signout_popup2, 0, new FineVuDialogFragment.OnDialogButtonClick() {
			@Override
			public void firstBtnClick(String tag) {
				// Reports RESULT_OK to the launching activity once the user acknowledges the
				// sign-out.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void secondBtnClick(String tag) {
				// nothing
			}
		}, 0, R.string.btn_ok, 0, 0, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
