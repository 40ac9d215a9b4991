/*
 * Builds the settings screen: onCreate reads stored preferences to decide which rows are visible,
 * then wires each row to open a sub-screen, a browser or dialer intent, or a confirmation dialog.
 * Sub-screens started for result report back through onActivityResult, which either closes this
 * screen, starts IntroActivity, or refreshes the car audio label. The main settings label is
 * dimmed to follow the Bluetooth link in two ways: onResume samples HomeActivity's state, and a
 * local broadcast receiver, registered at the end of onCreate and removed in onDestroy, follows
 * later state messages. A background thread started from onCreate asks UpdateManager for versions
 * and shows the new-app badge on the UI thread.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.bt.BTDeviceListActivity;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.UpdateManager;

public class SettingActivity extends BaseActivity {

	private static final String TAG = "SettingActivity";

	private static final int UPDATE_INFO_REQUEST_COCE = 1;

	/**
	 * Rows of the settings list, looked up in onCreate where each gets its own click handler.
	 */
	private View autoStartView, bbxSettingview, pushAlarmView, updateView, helpView, noticeView, helpPageView, roleView,
			resetView, myinfo_view;

	private Button centerCallBtn, resetBtn;
	private ScrollView settingView;
	private UpdateManager mUpdateManager;

	/* Bt 자동시작 차량 명 */
	private TextView mtvCarAudio;
	/**
	 * Listens for Bluetooth state text on the local action registered in onCreate. For non-LTE
	 * models it sets the main label to full opacity on the connected message and to 0.4 on the
	 * none message. It ignores any other text or a missing extra, and LTE models keep whatever
	 * opacity onResume gave them.
	 */
	private BroadcastReceiver btReadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {

				String msg = intent.getStringExtra("string");
				if (msg != null) {
					if (msg.equals("BT State : CONNECTED")) {

						findViewById(R.id.setting_main_textview).setAlpha(1);

					} else if (msg.equals("BT State : NONE")) {

						findViewById(R.id.setting_main_textview).setAlpha(0.4f);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mUpdateManager = new UpdateManager(this);

		// TOP bar
		topBarRBtn.setVisibility(View.INVISIBLE);
		topBarLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleImg.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(getString(R.string.setting_title));

		mtvCarAudio = (TextView) findViewById(R.id.tvAutoStartName);
		// Only these four model strings get the audio auto-start row, and only when not LTE-only;
		// for every other case the row keeps its layout visibility and the car name label is not
		// written here.
		if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")
				|| prefManager.getString("model", "").equals("X2000") || prefManager.getString("model", "").equals("GX2000")) {

			/*
			 * 만약 lte only 모델이면 블루투스 관련 세팅을 뺀다.
			 */
			if (prefManager.isLteOnlyModel() == false) {
				//오디오 연결 자동 시작
				autoStartView = findViewById(R.id.auto_start_view);
				autoStartView.setVisibility(View.VISIBLE);
				autoStartView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getApplicationContext(), BTDeviceListActivity.class);
						// Request code 1008 makes onActivityResult refresh the car name label when
						// the picker returns RESULT_OK.
						startActivityForResult(intent, 1008);
					}
				});

				// Falls back to a fixed label when no car name has been stored yet.
				mtvCarAudio.setText(prefManager.getString("PREF_KEY_CAR_NAME", "사용 안함"));
			}

		}

		settingView = (ScrollView) findViewById(R.id.setting_view);
		bbxSettingview = findViewById(R.id.bbx_setting_view);
		pushAlarmView = findViewById(R.id.push_alarm_view);
		updateView = findViewById(R.id.update_view);
		helpView = findViewById(R.id.help_view);
		noticeView = findViewById(R.id.notice_view);
		helpPageView = findViewById(R.id.help_page_view);
		roleView = findViewById(R.id.role_view);
		resetView = findViewById(R.id.reset_view);
		myinfo_view = findViewById(R.id.myinfo_view);

		centerCallBtn = (Button) findViewById(R.id.connectCenterBtn);
		resetBtn = (Button) findViewById(R.id.settingDefaultBtn);


		// The region defaults to 8 when unset, so the notice row stays visible until some other
		// region value is stored.
		if(prefManager.getInt("PREF_KEY_SET_REGION", 8) != 8){
			noticeView.setVisibility(View.GONE);
		}
		
		//LTE 계정 설정
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) || prefManager.getBoolean("PREF_KEY_LTE_ONLY", false) || prefManager.getString("model", "").equals("X2000")) {
			// Shown when either LTE flag is set or the model is X2000, so X2000 gets the account
			// row even without an LTE flag.
			myinfo_view.setVisibility(View.VISIBLE);
			myinfo_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					FirebaseEventAPI.sendFirebaseLog("BTN_SET_LTE_ACCOUNT");
					Intent intent = new Intent(getApplicationContext(), MyinfoActivity.class);
					// A RESULT_OK from this account screen makes onActivityResult start
					// IntroActivity and close this screen.
					startActivityForResult(intent, 1003);
				}
			});
		}
		
		//블랙박스 설정
		bbxSettingview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						FirebaseEventAPI.sendFirebaseLog("BTN_SET_BBX");
						// Nothing happens when HomeActivity has no instance. Otherwise the link
						// that must be up depends on the model: LTE models need the modem, others
						// need Bluetooth, and a missing link shows the connect dialog and stops
						// here.
						if(HomeActivity.getInstance() != null){
							if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)){
								if(FinevuApp.mbModemConnected == false){
									showConnectDialog(R.string.connect_alalrm_dialog);
									return;
								}
							}else{
								if(FinevuApp.mbBtConnected == false){
									showConnectDialog(R.string.connect_alalrm_dialog);
									return;
								}
							}
							// With parking mode stored as 1 the settings screen is refused with a
							// notice; any other value, including the unset default 0, opens it
							// with request code 1005, whose RESULT_OK closes this screen.
							if(prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 1){
								showParkingModeDialog();
							}else{
								Intent intent = new Intent(getApplicationContext(), BbxSettingActivity.class);
								startActivityForResult(intent, 1005);
							}
						}
					}
				});

		// 알림 설정
		pushAlarmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_PUSH");
				Log.d(TAG, "푸시알림 누름");
				Intent intent = new Intent(getApplicationContext(), PushAlarmActivity.class);
				startActivity(intent);
			}
		});

		//업데이트 이력
		updateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_UPDATE");
				Intent intent = new Intent(getApplicationContext(), UpdateVersionActivity.class);
				// Request code 1 is checked in onActivityResult, where a RESULT_OK from the update
				// history screen closes this screen too.
				startActivityForResult(intent, 1);
			}
		});

		//모바일웹 바로가기
		helpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_MOBILE_WEB");

				Log.d(TAG, "파인뷰 모바일웹 바로가기 누름");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example"));
				startActivity(intent);
			}
		});

		//공지사항
		noticeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		//도움말
		helpPageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_HELP");
				Log.d(TAG, "도움말 누름");
				startActivity(new Intent(getApplicationContext(), HelpActivity.class));

			}
		});

		//이용약관
		roleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_AGREEMENT");
				Log.d(TAG, "이용약관 누름");
				Intent intent = new Intent(getApplicationContext(), SettingRoleActivity.class);
				startActivity(intent);
			}
		});

		//초기화
		resetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_APP_RESET");
				Log.d(TAG, "초기화 누름");
			}
		});

		//고객지원센터 전화연결
		centerCallBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_CS");
				Log.d(TAG, "고객지원센터 누름");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000-0000"));
				startActivity(intent);
			}
		});

		//리셋 버튼
		resetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The reset runs only from the second button's callback, which then closes the
				// dialog; the first button just closes it.
				showConfirmDialog(R.string.app_setting_reset, R.string.app_setting_reset_sub, new FineVuDialogFragment.OnDialogButtonClick() {

					@Override
					public void secondBtnClick(String dialogTag) {
						appSettingReset();
						closeDialog();
					}

					@Override
					public void firstBtnClick(String dialogTag) {
						closeDialog();
					}
				}, 4, R.string.btn_cancel, R.string.btn_ok, 0, "");
			}
		});

		checkUpdate();

		// Registered last in onCreate and removed in onDestroy, so state messages are handled only
		// while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(btReadReceiver, new IntentFilter("com.solronix.finevu2.bt_read"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Samples HomeActivity directly so the label is right before any broadcast arrives. A null
		// instance falls to the else branch and gives alpha 1, while a live instance reporting no
		// Bluetooth link gives 0.4.
		if(!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)){
			HomeActivity instance = HomeActivity.getInstance();


			if (instance != null && instance.isBTConnected() == false) {
				findViewById(R.id.setting_main_textview).setAlpha(0.4f);

			} else {
				findViewById(R.id.setting_main_textview).setAlpha(1);
			}
		}
	}

	/**
	 * retrieveVersions runs on a plain background thread, and the result is read inside
	 * runOnUiThread because only the UI thread may change view visibility. The badge is only ever
	 * shown here, never hidden.
	 */
	private void checkUpdate() {

		new Thread() {

			public void run() {

				mUpdateManager.retrieveVersions();

				SettingActivity.this.runOnUiThread(new Runnable() {

					public void run() {

						if (mUpdateManager.isRequiredUpdate()) {
							findViewById(R.id.new_app).setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.e(TAG, "# __________________ requestCode : " + requestCode);
		Logger.e(TAG, "# __________________ resultCode : " + resultCode);

		// Only RESULT_OK is acted on, so cancelled sub-screens leave this screen as it is. Codes 1
		// and 1005 close it, 1003 starts IntroActivity before closing, and 1008 refreshes the car
		// audio label.
		if (RESULT_OK == resultCode) {
			if (requestCode == 1) {
				finish();
			} else if (requestCode == 1003) {

				Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
				startActivity(intent);
				finish();

			} else if (requestCode == 1005) {

				finish();
			} else if (requestCode == 1008) {
				Logger.e(TAG, "# __________________ Model name : " + prefManager.getString("model", ""));
				// Same four-model check as in onCreate, so the label is only rewritten for models
				// that show the auto-start row.
				if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")
						|| prefManager.getString("model", "").equals("X2000") || prefManager.getString("model", "").equals("GX2000")) {
					mtvCarAudio.setText(prefManager.getString("PREF_KEY_CAR_NAME", "사용 안함"));
				}

			}
		}
	}

	/**
	 * Writes fixed defaults to the nine push-alarm preferences; no other preference is written
	 * here.
	 */
	private void appSettingReset() {
		prefManager.setBoolean("PREF_KEY_SET_PUSH_CAR_POS", true);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_CAM", true);
		prefManager.setInt("PREF_KEY_SET_PUSH_PARKING_TIME", 4);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", true);
		prefManager.setInt("PREF_KEY_SET_PUSH_E_CALL", 0);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_DEPART", false);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_PARKING_EVENT", true);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_UPDATE", true);
		prefManager.setBoolean("PREF_KEY_SET_PUSH_BATTERY", true);

	}

	/**
	 * One-button notice: only the OK label is passed, so the first-button callback closes the
	 * dialog and the second callback is empty.
	 */
	private void showConnectDialog(int messageId) {
		showConfirmDialog(messageId, 0, new FineVuDialogFragment.OnDialogButtonClick() {

			@Override
			public void secondBtnClick(String dialogTag) {

			}

			@Override
			public void firstBtnClick(String dialogTag) {
				closeDialog();
			}
		}, 0, R.string.btn_ok, 0, 0, "");
	}

	/**
	 * Same one-button notice as showConnectDialog but with the parking-mode message, shown instead
	 * of opening the settings screen.
	 */
	private void showParkingModeDialog() {
		showConfirmDialog(R.string.parking_alalrm_dialog, 0, new FineVuDialogFragment.OnDialogButtonClick() {

			@Override
			public void secondBtnClick(String dialogTag) {

			}

			@Override
			public void firstBtnClick(String dialogTag) {
				closeDialog();
			}
		}, 0, R.string.btn_ok, 0, 0, "");
	}

	//gps 사용 여부
	public boolean isGpsOn(){
		try{

			// Reports whether the GPS provider is enabled; a missing location service or any
			// exception yields false.
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(manager != null){
				return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}

		}catch(Exception e){
			e.printStackTrace();

		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception from unregistering is printed and swallowed so teardown continues.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(btReadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
