/*
 * Base activity that puts each subclass layout inside a shared frame with a three-button top bar.
 * onCreate installs the frame, and the overridden setContentView and findViewById then inflate
 * into and search only the subclass content. Subclasses must therefore call super.onCreate before
 * setContentView and reach frame views through the public button fields. Confirm and timed dialogs
 * share one fragment tag, and progress dialogs share one held reference, so showing a new dialog
 * closes the previous one. The toast helpers post to the UI thread, so any thread may call them.
 */
package com.solronix.finevu2.ai;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.PrefManager;

public class BaseBtnActivity extends AppCompatActivity
{
    private LinearLayout mMainLayout = null;
    private View mMainContentmenuLayout = null;

    public ProgressDialog progDlg = null;
    public LinearLayout mllTopBtn;
    protected PrefManager prefManager;

    /**
     * Tag of the current dialog fragment. A non-empty tag passed to any show method replaces it
     * for all later calls, so after a dialog is shown with "exit", a later null-tag call and
     * closeDialog both use "exit".
     */
    private String mTagDialog = "dialog";

    public Button topBarLBtn,topBarCBtn,topBarRBtn;

    Handler runnableHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super is used here and below because this class overrides setContentView and
        // findViewById to work on the subclass content, not the frame.
        super.setContentView(R.layout.activity_base_btn);

        prefManager = new PrefManager(getApplicationContext());

        mMainLayout = super.findViewById(R.id.hmx_main_layout);

        mllTopBtn = super.findViewById(R.id.top_btn_layout);
        topBarLBtn = super.findViewById(R.id.left_btn);
        topBarCBtn = super.findViewById(R.id.btn_center);
        topBarRBtn = super.findViewById(R.id.right_btn);
    }

    public void setContentView(int layoutResID)
    {
        // Inflated without a parent, so the root's XML layout params are lost and MATCH_PARENT is
        // set explicitly. Each call appends another view, and findViewById searches only the
        // latest one.
        mMainContentmenuLayout = LayoutInflater.from(this).inflate(layoutResID, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMainContentmenuLayout.setLayoutParams(params);
        mMainLayout.addView(mMainContentmenuLayout);
    }

    /**
     * Searches only the content added by setContentView, so it must not be called before that, and
     * frame views such as the top bar are not found here.
     */
    public View findViewById(int id)
    {
        return mMainContentmenuLayout.findViewById(id);
    }

    /**
     * The three overloads differ only in the listener type. Each first closes the dialog under the
     * current tag, and a show refused by the fragment manager, for example after state is saved,
     * is logged instead of thrown.
     */
    public void showConfirmDialog(int header, int msgId, FineVuDialogFragment.OnDialogButtonClickTriple listener, int type, int btnLeftText, int btnCenterText, int btnRightText, String tag)
    {
        try
        {
            closeDialog();
            FineVuDialogFragment confirmDialog = FineVuDialogFragment.newInstance(header,msgId,type,btnLeftText,btnCenterText,btnRightText);
            confirmDialog.setOnDialogButtonTripleClick(listener);
            if(!TextUtils.isEmpty(tag))
                mTagDialog = tag;

            confirmDialog.show(getSupportFragmentManager(), mTagDialog);
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }


    public void showConfirmDialog(int header, int msgId, FineVuDialogFragment.OnDialogButtonClick listener, int type, int btnLeftText, int btnCenterText, int btnRightText, String tag)
    {
        try
        {
            closeDialog();
            FineVuDialogFragment confirmDialog = FineVuDialogFragment.newInstance(header,msgId,type,btnLeftText,btnCenterText,btnRightText);
            confirmDialog.setOnDialogButtonClick(listener);
            if(!TextUtils.isEmpty(tag))
                mTagDialog = tag;

            confirmDialog.show(getSupportFragmentManager(), mTagDialog);
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    public void showConfirmDialog(int header, int msgId, FineVuDialogFragment.OnDialogButtonCbClick listener, int type, int btnLeftText, int btnCenterText, int btnRightText, String tag)
    {
        try
        {
            closeDialog();
            FineVuDialogFragment confirmDialog = FineVuDialogFragment.newInstance(header,msgId,type,btnLeftText,btnCenterText,btnRightText);
            confirmDialog.setOnDialogButtonCbClick(listener);
            if(!TextUtils.isEmpty(tag))
                mTagDialog = tag;

            confirmDialog.show(getSupportFragmentManager(), mTagDialog);
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 지정된 시간 동안 문자열을 표시하다가 자동으로 사라지는 다이얼로그를 표시한다.<br>
     * 문자열이 사라질 때 action 이 null 아니면 그 액션이 실행된다.
     * @param msgId
     * @param lastingMillis
     * @param tag
     */
    public void showTimedAlertDialog(int msgId, long lastingMillis, String tag, final Runnable action)
    {
        closeDialog();
        FineVuDialogFragment confirmDialog = FineVuDialogFragment.newInstance(msgId,0,-1,0,0,0);
        Log.d("===========", "showTimedAlertDialog type : " + -1);
        confirmDialog.setOnDialogButtonClick(new FineVuDialogFragment.OnDialogButtonClick()
        {
            @Override
            public void firstBtnClick(String tag)
            {

            }

            @Override
            public void secondBtnClick(String tag)
            {

            }
        });
        if(!TextUtils.isEmpty(tag))
            mTagDialog = tag;

        // The dismiss below is scheduled even if the activity is finishing or show failed, so
        // action still runs after lastingMillis, e.g. 2000 ms later.
        if(!isFinishing()) {
            try {
                confirmDialog.show(getSupportFragmentManager(), mTagDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runnableHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Skips a dialog that was never added or was already removed, for instance by
                    // a later closeDialog.
                    if (confirmDialog.isAdded()) {
                        confirmDialog.dismiss();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if(action != null)
                {
                    action.run();
                }
            }
        }, lastingMillis);
    }

    protected void closeDialog()
    {
        try {
            DialogFragment confirmDialog = (DialogFragment) super.getSupportFragmentManager().findFragmentByTag(mTagDialog);
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Indeterminate progress dialog with an empty title; any dialog already held is dismissed
     * first so only one is tracked.
     */
    public void showProgressDlg(String msg)
    {
        dismissProgressDlg();

        progDlg = ProgressDialog.show(this, "", msg, true);
    }

    public void showProgressDlg(String msg, boolean cancle)
    {
        dismissProgressDlg();

        progDlg = ProgressDialog.show(this, "", msg, true);
        progDlg.setCancelable(cancle);
    }

    public boolean isProgressDlgShowing()
    {
        // True only while a held dialog is actually showing. Only
        // dismissProgressDlg clears it.
        return progDlg != null && progDlg.isShowing();
    }

    public void dismissProgressDlg()
    {
        try {
            if(progDlg != null)
            {
                // progDlg is cleared only after dismiss returns, so if dismiss throws, the
                // reference is kept.
                progDlg.dismiss();
                progDlg = null;
            }
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }


    public void showToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * time is passed to Toast as its duration, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG, not milliseconds.
     */
    public void showToast(final String msg, final int time)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Toast.makeText(getApplicationContext(), msg, time).show();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

}
