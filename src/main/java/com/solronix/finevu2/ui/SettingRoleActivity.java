/*
 * Shows the terms menu and routes each of its four rows to SettingTextActivity, passing a mode
 * extra that selects which document that screen displays. Only the license row also logs an
 * analytics event.
 */
package com.solronix.finevu2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FirebaseEventAPI;

public class SettingRoleActivity extends BaseActivity {
	
	/**
	 * The four menu rows; each is looked up and given its click handler in onCreate.
	 */
	private View appView, locationVeiw, personalView, licenseView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_role);
		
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
		titleText.setText(getString(R.string.setting_main_row8));
		appView = findViewById(R.id.app_service_view);
		locationVeiw = findViewById(R.id.location_service_view);
		personalView = findViewById(R.id.personal_role_view);
		licenseView = findViewById(R.id.license_view);
		appView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getApplicationContext(), SettingTextActivity.class);
				// The mode string must match a value SettingTextActivity compares against: app,
				// location and personal load web pages there, license loads a bundled text file.
				intent.putExtra("mode", "app");
				startActivity(intent);
			}
		});
		
		personalView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingTextActivity.class);
				intent.putExtra("mode", "personal");
				startActivity(intent);
			}
		});
		
		locationVeiw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingTextActivity.class);
				intent.putExtra("mode", "location");
				startActivity(intent);
			}
		});
		
		licenseView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//오픈소스 라이선스
				FirebaseEventAPI.sendFirebaseLog("BTN_SET_OPENSOURCE");
				// Logs under the settings screen's tag rather than a tag of its own.
				Log.d("SettingActivity", "오픈소스 라이선스 누름");
				Intent intent = new Intent(getApplicationContext(), SettingTextActivity.class);
				intent.putExtra("mode", "license");
				startActivity(intent);
			}
		});
	}
}
