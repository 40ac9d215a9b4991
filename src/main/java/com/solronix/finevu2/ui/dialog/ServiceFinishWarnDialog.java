/*
 * Warning dialog whose message and "don't show again" preference depend on a type chosen through
 * setType. The close button only dismisses. btn_no_more_see also stores a true flag under the
 * preference key for the current type and then dismisses.
 */
package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.PrefManager;

public class ServiceFinishWarnDialog extends Dialog implements View.OnClickListener {
    public static final int TYPE_PRE = 0;
    public static final int TYPE_RESET = 1;
    public static final int TYPE_SCORE_FINISH = 2;
    private Context mContext;
    private TextView mtvText;
    private PrefManager mPrefManager;
    /**
     * Defaults to 0, which equals TYPE_PRE, so without setType the opt-out button still sets the
     * TYPE_PRE flag while the text keeps its layout default.
     */
    private int mType;

    public ServiceFinishWarnDialog(Context context) {
        super(context);
        this.mContext = context;
        mPrefManager = new PrefManager(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_driving_history_warn);

        mtvText = findViewById(R.id.tvText);
        findViewById(R.id.btn_no_more_see).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    public void setType(int type){
        this.mType = type;
        // Values other than the three constants leave the text unchanged.
        if(type == TYPE_PRE){
            mtvText.setText(mContext.getString(R.string.noti_driving_reset_pre));
        } else if(type == TYPE_RESET){
            mtvText.setText(mContext.getString(R.string.noti_driving_reset));
        }else if(type == TYPE_SCORE_FINISH){
            mtvText.setText(mContext.getString(R.string.noti_score_finish));
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_no_more_see) {
            // Each type maps to its own key, so opting out of one warning does not hide the
            // others; an unknown type only dismisses.
            if(mType == TYPE_PRE){
                mPrefManager.setBoolean("PREF_KEY_220321_NOTI", true);
            }else if(mType == TYPE_RESET){
                mPrefManager.setBoolean("PREF_KEY_220404_NOTI", true);
            } else if(mType == TYPE_SCORE_FINISH){
                mPrefManager.setBoolean("PREF_KEY_220323_NOTI", true);
            }
            dismiss();
        } else if (id == R.id.btn_close) {
            dismiss();
        }
    }
}
