/*
 * Shows a dialog-style countdown that ends the activity with RESULT_OK when time runs out or when
 * the finish-now button is pressed. The continue button ends it with RESULT_CANCELED instead. A
 * Handler message ticks once per second, updating the text and decrementing closeCount.
 */
package com.solronix.finevu2.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.PrefManager;

public class DisconnectActivity extends Activity {
	private static final int COUNT_TIME = 1000;
	private TextView message = null;
	private Button positive = null;
	private Button negative = null;
	/**
	 * Holds the seconds left; onResume does not reset it, so returning to the screen resumes from
	 * the remaining count.
	 */
	private int closeCount = 60;

	private Handler countHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PrefManager prefManager = new PrefManager(getApplicationContext());
			// Regions 8 and 5 use the localized message, others the English one
			if (prefManager.getInt("PREF_KEY_SET_REGION", 8) != 8
					&& prefManager.getInt("PREF_KEY_SET_REGION", 8) != 5) {
				message.setText("It will automatically shut down after " + closeCount
						+ "seconds.\nAre you sure you want to exit now?");
			} else {
				message.setText(closeCount
						+ getString(R.string.popup_auto_finish));
			}
			// Example: starting at 60, the text counts from 60 down to 0 over 61 ticks, so the
			// activity finishes about 60 seconds after its first resume.
			if (closeCount <= 0) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				closeCount--;
				countHandler.sendEmptyMessageDelayed(0, COUNT_TIME);
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFinishOnTouchOut() {
		// Stops taps outside the dialog from closing it without a result.
		setFinishOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(Build.VERSION.SDK_INT ==26){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.dialog_connect);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOut();
		}

		message = (TextView) findViewById(R.id.dialog_message);
		positive = (Button) findViewById(R.id.btn_extend);
		negative = (Button) findViewById(R.id.dialog_negative);

		positive.setText(getString(R.string.popup_continue));
		negative.setText(getString(R.string.popup_finish_now));

		positive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing the pending tick first keeps a single chain, so repeated resumes cannot make
		// the countdown run faster.
		countHandler.removeMessages(0);
		countHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ticks keep running while the activity is paused and are stopped only here, so no tick
		// touches the destroyed activity.
		if (countHandler != null)
			countHandler.removeMessages(0);
		super.onDestroy();
	}
}
