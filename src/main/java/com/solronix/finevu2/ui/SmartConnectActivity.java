/*
 * Shows the activity_smartconnect screen, sets the inherited top bar so its left button closes the
 * activity and its right button is hidden, then looks up six text views from the layout.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.R;

public class SmartConnectActivity extends BaseActivity {
    /**
     * Each field is filled by findViewById only after setContentView, so they stay null until
     * onCreate reaches those lines.
     */
    private TextView inputVoltTV, parkingVoltTV, parkingAlramTV, parkingTimeTV, parkingLocTV, parkingControlTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View -> Layout설정
        setContentView(R.layout.activity_smartconnect);

        // Top Bar 버튼 설정
        topBarLBtn.setText("< 이전");
        topBarRBtn.setVisibility(View.GONE);
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        inputVoltTV = (TextView) findViewById(R.id.inputVoltTV);
        parkingVoltTV = (TextView) findViewById(R.id.parkingVoltTV);
        parkingAlramTV = (TextView) findViewById(R.id.parkingAlramTV);
        parkingTimeTV = (TextView) findViewById(R.id.parkingTimeTV);
        parkingLocTV = (TextView) findViewById(R.id.parkingLocTV);
        parkingControlTV = (TextView) findViewById(R.id.parkingControlTV);
    }
}
