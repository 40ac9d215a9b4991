/*
 * A loading dialog with no title and a transparent window that shows text supplied by the caller.
 * Touches outside do not close it. The back key goes to the listener instead of closing the
 * dialog, so closing on back is up to the listener's onCancel. show and dismiss only delegate to
 * Dialog.
 */
package com.solronix.finevu2.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finevu2.R;

public class LoadingDialog extends Dialog {

    private String showText;
    private Context context;

    private TextView loadingText;
    private ImageView imageView;

    private ILoadingDialogEventListener iLoadingDialogEventListener;

    public interface ILoadingDialogEventListener {
        void onCancel();
    }

    public LoadingDialog(Context context, String showText, ILoadingDialogEventListener iLoadingDialogEventListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false);

        this.context = context;
        this.showText = showText;

        this.iLoadingDialogEventListener = iLoadingDialogEventListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        loadingText = findViewById(R.id.loading_dialog_tv);
        // The text is applied when the dialog is created, so it must be given to the constructor.
        loadingText.setText(showText);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onBackPressed() {

        // super is not called, so back never dismisses by itself; a null listener throws here.
        iLoadingDialogEventListener.onCancel();
    }
}
