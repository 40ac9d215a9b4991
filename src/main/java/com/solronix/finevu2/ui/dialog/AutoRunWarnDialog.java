/*
 * Shows a warning dialog with a link to a fixed web page, a checkbox to stop the popup and a
 * confirm button. The checkbox writes PREF_KEY_AUTO_RUN_POPUP as soon as it is toggled, so the
 * choice is saved even if the dialog is closed some other way. The confirm button only dismisses
 * the dialog.
 */
package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.PrefManager;

public class AutoRunWarnDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private PrefManager mPrefManager;
    private TextView mtvText;
    private TextView mtvShowLink;
    private CheckBox mcbNoMoreSee;
    private String mText;

    public AutoRunWarnDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this call precedes init_UI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 뒷 배경 투명하게
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mContext = context;
        mPrefManager = new PrefManager(context);

        // Views are built in the constructor, so they exist before show is called, and onCreate
        // adds nothing.
        init_UI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init_UI() {
        setContentView(R.layout.dialog_auto_run_warn);

        mtvText = (TextView) findViewById(R.id.tvText);
        mtvShowLink = (TextView) findViewById(R.id.tvShowLink);
        mtvShowLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.android.com/about/versions/10/privacy/changes?hl=ko"));
                // Opens the page in whichever app handles ACTION_VIEW for that URL.
                mContext.startActivity(intent);
            }
        });
        mcbNoMoreSee = (CheckBox)findViewById(R.id.cb_no_more_see);
        mcbNoMoreSee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking writes false back, so toggling twice leaves the stored flag false.
                if(isChecked) {
                    mPrefManager.setBoolean("PREF_KEY_AUTO_RUN_POPUP", true);
                } else {
                    mPrefManager.setBoolean("PREF_KEY_AUTO_RUN_POPUP", false);
                }
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener; any other id falls through
        // with no effect.
        switch (v.getId()) {
            case R.id.btnConfirm:
                dismiss();
                break;
        }
    }
}
