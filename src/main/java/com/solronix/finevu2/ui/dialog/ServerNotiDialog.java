/*
 * Displays a server notice text in a dialog with a checkbox that suppresses that notice version
 * and a confirm button. Both stored versions are read once at construction. Checking the box
 * writes the current server version as the blocked version, and unchecking restores the blocked
 * version read at construction, so toggling never loses the earlier value.
 */
package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.PrefManager;

public class ServerNotiDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private PrefManager mPrefManager;
    private TextView mtvText;
    private CheckBox mcbNoMoreSee;
    private String mText;
    private String mServerNotiVer;
    private String mBlockNotiVer;

    public ServerNotiDialog(Context context, String strText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 뒷 배경 투명하게
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mContext = context;
        mText = strText;
        mPrefManager = new PrefManager(context);
        // Read before the checkbox can change it, so it keeps the value to restore on uncheck.
        mBlockNotiVer = mPrefManager.getString("PREF_KEY_BLOCK_NOTI_VER","");
        mServerNotiVer = mPrefManager.getString("PREF_KEY_SERVER_NOTI_VER","");

        init_UI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init_UI() {
        setContentView(R.layout.dialog_server_noti);

        mtvText = (TextView) findViewById(R.id.tvText);
        mtvText.setText(mText);
        mcbNoMoreSee = (CheckBox)findViewById(R.id.cb_no_more_see);
        mcbNoMoreSee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // For example, with stored block version "3" and server version "5", checking
                    // writes "5" and unchecking writes "3" back.
                    mPrefManager.setString("PREF_KEY_BLOCK_NOTI_VER", mServerNotiVer);
                } else {
                    mPrefManager.setString("PREF_KEY_BLOCK_NOTI_VER", mBlockNotiVer);
                }
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // Dismissing does not undo the checkbox; the preference was already written when
                // it was toggled.
                dismiss();
                break;
        }
    }
}
