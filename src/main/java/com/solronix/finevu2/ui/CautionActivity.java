/*
 * Shows a static caution page inside the shared frame, with a back button that closes it and a
 * settings row string as the title.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.view.View;

import com.solronix.finevu2.R;

public class CautionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caution);

		topBarLBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// INVISIBLE keeps the right button's space in the top bar, unlike GONE.
		topBarRBtn.setVisibility(View.INVISIBLE);
		titleImg.setVisibility(View.GONE);
		
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(getString(R.string.setting_main_row7));
	}

}
