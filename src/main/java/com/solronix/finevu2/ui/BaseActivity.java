/*
 * Gives every screen a shared frame: onCreate installs a base layout holding a top bar and a
 * container, and the overridden setContentView inflates the subclass layout into that container.
 * Subclasses must therefore call super.onCreate before setContentView. Because findViewById only
 * searches the inflated content, top bar views are reached through the public fields instead. The
 * dialog helpers keep one tagged FineVuDialogFragment in view by dismissing whatever sits under
 * the current tag before showing the next. The progress helpers keep a single ProgressDialog in
 * progDlg, and toasts are posted to the UI thread so any thread may call them.
 */
package com.solronix.finevu2.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.PrefManager;

public class BaseActivity extends AppCompatActivity {
	private LinearLayout mMainLayout = null;
	private View mMainContentmenuLayout = null;
	private String imgUrl = "http://cdn.example/app/ad_1440_230.jpg";
	private String mAadUrl = "http://m.example";
	public ProgressDialog progDlg = null;
	public Button topBarLBtn, topBarRBtn;
	public ImageView titleImg;
	public TextView titleText;
	private String mTagDialog = "dialog";

	/**
	 * Created during construction on the main thread, so delayed runnables posted here run on the
	 * UI thread.
	 */
	Handler runnableHandler= new Handler();

	protected PrefManager prefManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calls the superclass version because this class's own override would try to add into
		// mMainLayout, which is still null here.
		super.setContentView(R.layout.base);

		prefManager = new PrefManager(getApplicationContext());

		// super.findViewById is needed because the override below searches only the content view,
		// which does not exist yet.
		mMainLayout = (LinearLayout) super.findViewById(R.id.hmx_main_layout);

		topBarLBtn = (Button) super.findViewById(R.id.left_btn);
		topBarRBtn = (Button) super.findViewById(R.id.right_btn);
		titleImg = (ImageView)super.findViewById(R.id.title_img);
		titleText = (TextView) super.findViewById(R.id.title_text);
	}

	// Inflates the given layout into the content area below the common top bar
	@Override  
	public void setContentView(int res) {  
		// Inflating with a null parent drops the root's XML layout params, which is why
		// MATCH_PARENT params are set explicitly next.
		mMainContentmenuLayout = LayoutInflater.from(this).inflate(res, null);
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		mMainContentmenuLayout.setLayoutParams(layout);
		// Each call appends another child to the container, so calling it twice leaves both
		// layouts stacked.
		mMainLayout.addView(mMainContentmenuLayout);
	}  

	// Looks up views only inside the content area
	@Override  
	public <T extends View> T findViewById(int id) {  
		// Must run after setContentView, since mMainContentmenuLayout is null until then.
		return mMainContentmenuLayout.findViewById(id);
	}  

	/**
	 * The three overloads differ only in which listener type is attached to the dialog.
	 */
	public void showConfirmDialog(int msgId, int subMsgId, FineVuDialogFragment.OnDialogButtonClickTriple listener, int type, int firstText, int secondText, int thirdText, String tag) {
		FineVuDialogFragment dialog;
		try {
			closeDialog();
			dialog = FineVuDialogFragment.newInstance(msgId, subMsgId, type, firstText, secondText, thirdText);
			dialog.setOnDialogButtonTripleClick(listener);
			// A null or empty tag keeps the previous tag, so the tag persists across calls and
			// closeDialog later looks up whichever tag was set last.
			if (!TextUtils.isEmpty(tag)) {
				mTagDialog = tag;
			}
			dialog.show(getSupportFragmentManager(), mTagDialog);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	public void showConfirmDialog(int msgId, int subMsgId, FineVuDialogFragment.OnDialogButtonClick listener, int type, int firstText, int secondText, int thirdText, String tag) {
		FineVuDialogFragment dialog;
		try {
			closeDialog();
			dialog = FineVuDialogFragment.newInstance(msgId, subMsgId, type, firstText, secondText, thirdText);
			dialog.setOnDialogButtonClick(listener);
			if (!TextUtils.isEmpty(tag)) {
				mTagDialog = tag;
			}
			dialog.show(getSupportFragmentManager(), mTagDialog);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void showConfirmDialog(int msgId, int subMsgId, FineVuDialogFragment.OnDialogButtonCbClick listener, int type, int firstText, int secondText, int thirdText, String tag) {
		FineVuDialogFragment dialog;
		try {
			closeDialog();
			dialog = FineVuDialogFragment.newInstance(msgId, subMsgId, type, firstText, secondText, thirdText);
			dialog.setOnDialogButtonCbClick(listener);
			if (!TextUtils.isEmpty(tag)) {
				mTagDialog = tag;
			}
			dialog.show(getSupportFragmentManager(), mTagDialog);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void showTimedAlertDialog(int titleId, long lastingMillis, String tag, final Runnable action) {
		final FineVuDialogFragment dialog;
		closeDialog();
		// Type -1 with no sub message or button texts; the button callbacks below do nothing.
		dialog = FineVuDialogFragment.newInstance(titleId, 0, -1, 0, 0, 0);
		Log.d("===========", "showTimedAlertDialog type : -1");
		dialog.setOnDialogButtonClick(new FineVuDialogFragment.OnDialogButtonClick() {

			@Override
			public void firstBtnClick(String tag) {

			}

			@Override
			public void secondBtnClick(String tag) {

			}
		});
		if (!TextUtils.isEmpty(tag)) {
			mTagDialog = tag;
		}
		// Skipped while finishing, yet the delayed dismiss and action below are still scheduled.
		if (!isFinishing()) {
			try {
				dialog.show(getSupportFragmentManager(), mTagDialog);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// Example: a lastingMillis of 3000 dismisses the dialog about three seconds later and then
		// runs action, which runs even if the dialog was never shown or was already closed.
		runnableHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog.isAdded()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (action != null) {
					action.run();
				}
			}
		}, lastingMillis);
	}


	protected void closeDialog() {
		DialogFragment dialog;
		try {
			// Any exception is printed and ignored, including a cast failure when a non-dialog
			// fragment holds this tag.
			dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(mTagDialog);
			if(dialog != null) {
				dialog.dismiss();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}      
	}

	public void showProgressDlg(String message) {
		// Dismissing first keeps only one progress dialog referenced by progDlg.
		dismissProgressDlg();
		// Shows an indeterminate spinner with an empty title.
		progDlg = ProgressDialog.show(BaseActivity.this, "", message, true);
	}



	public void showProgressDlg(String message, boolean cancelable) {
		dismissProgressDlg();
		progDlg = ProgressDialog.show(BaseActivity.this, "", message, true);
		progDlg.setCancelable(cancelable);
	}

	public void setProgressDlgMessage(String msg) {
		if(null!=progDlg) {
			progDlg.setMessage(msg);

		}
	}

	public boolean isProgressDlgShowing() {
		if(progDlg!=null && progDlg.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	public void dismissProgressDlg() {
		try {

			if(null!=progDlg) {
				progDlg.dismiss();
				// Nulling the field lets isProgressDlgShowing and setProgressDlgMessage treat the
				// dialog as gone.
				progDlg = null;
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	public void showToast(final String message) {
		// Posting through runOnUiThread lets background threads call this, and the application
		// context keeps the toast independent of this activity.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {       
			@Override
			public void run() {
				try {
					// duration is passed straight to Toast, which expects LENGTH_SHORT or
					// LENGTH_LONG.
					Toast.makeText(getApplicationContext(), message, duration).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
