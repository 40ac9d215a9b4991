/*
 * Shows a permission notice layout whose confirm button returns RESULT_OK to the caller and closes
 * the activity.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.R;

public class PermissionNotiActivity extends AppCompatActivity implements View.OnClickListener {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init_UI();
    }

    private void init_UI(){
        setContentView(R.layout.dialog_permission_noti);

        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnConfirm:
                // No other view is handled here. Leaving through back navigation sets no result,
                // so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;

        }
    }
}
