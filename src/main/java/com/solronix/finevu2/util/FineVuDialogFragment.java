/*
 * Shows an alert dialog whose title, optional sub-message, buttons and "no more see" check box are
 * chosen by a dialog type constant. Instances come from newInstance, which stores string resource
 * ids and the type in the argument bundle. onCreate resolves those ids into text, and onCreateView
 * inflates the layout, wires the buttons to whichever listener has been set, then shows or hides
 * views for the type. Every click is reported with the fragment's tag, so one listener can serve
 * several dialogs.
 */
package com.solronix.finevu2.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solronix.finevu2.R;

public class FineVuDialogFragment extends DialogFragment {

    /**
     * Bundle keys written by setArgument and read back by onCreate; both sides must use the same
     * keys.
     */
    private static final String ARG_RES_TYPE = "type";
    private static final String ARG_MESG = "mesg";
    private static final String ARG_SUB_MESG = "submesg";
    private static final String ARG_TEXT = "msg";
    private static final String ARG_SUB_TEXT = "submsg";
    private static final String ARG_DIALOG_TYPE = "param_type";
    private static final String ARG_FIRST_TEXT = "first_text";
    private static final String ARG_SECOND_TEXT = "second_text";
    private static final String ARG_THIRD_TEXT = "third_text";


    /**
     * Dialog types passed to newInstance. newInstance maps each one to a MesgResType, and
     * onCreateView switches on them to decide which views are visible.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_OK = 0;
    public static final int TYPE_OK_CANCEL = 1;
    public static final int TYPE_OK_CANCEL_ETC = 2;
    public static final int TYPE_SUBSTRING_OK = 3;
    public static final int TYPE_SUBSTRING_OK_CANCEL = 4;
    public static final int TYPE_NO_MORE_SEE = 5;


    private MesgResType mResType;
    private String mMesg;
    private String mText;
    private int mDlgType;
    /**
     * String resource ids for the three button labels; 0 means the label from the layout is kept.
     */
    private int mfirstTextId = 0, msecondTextId = 0, mthirdTextId = 0;
    /**
     * Per button, the two-button listener is consulted first and the check-box listener second,
     * while the triple listener is used only for TYPE_OK_CANCEL_ETC. Each defaults to null, so a
     * click with no listener set does nothing.
     */
    private OnDialogButtonClick mClickListener = null;
    private OnDialogButtonClickTriple mClickTripleListerer = null;
    private OnDialogButtonCbClick mClickCbListener = null;

    private static SpannableStringBuilder mMesgSpannable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, which holds when the fragment comes from newInstance.
        // Only RES_TYPE_SUB also resolves a sub-message, so mText stays null for the other kinds.
        if (getArguments().getInt(ARG_RES_TYPE) == FineVuDialogFragment.MesgResType.RES_TYPE_TITLE.resType()) {
            mMesg = getString(getArguments().getInt(ARG_MESG));
            mResType = FineVuDialogFragment.MesgResType.RES_TYPE_TITLE;
        } else if (getArguments().getInt(ARG_RES_TYPE) == FineVuDialogFragment.MesgResType.RES_TYPE_SUB.resType()) {
            mMesg = getString(getArguments().getInt(ARG_MESG));
            mText = getString(getArguments().getInt(ARG_SUB_MESG));
            mResType = FineVuDialogFragment.MesgResType.RES_TYPE_SUB;
        } else if (getArguments().getInt(ARG_RES_TYPE) == FineVuDialogFragment.MesgResType.RES_NO_BUTTON.resType()) {
            mMesg = getString(getArguments().getInt(ARG_MESG));
            mResType = FineVuDialogFragment.MesgResType.RES_NO_BUTTON;
        }
        // The type and all three label ids are always present, because setArgument writes all four
        // for every kind.
        mDlgType = getArguments().getInt(ARG_DIALOG_TYPE);
        mfirstTextId = getArguments().getInt(ARG_FIRST_TEXT);
        msecondTextId = getArguments().getInt(ARG_SECOND_TEXT);
        mthirdTextId = getArguments().getInt(ARG_THIRD_TEXT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // Removes the window title and makes the window background transparent, so only the
            // layout's own background is drawn. A failure here is logged and the default dialog is
            // still returned.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the dialog type to a resource kind; for example, type 4 (TYPE_SUBSTRING_OK_CANCEL)
     * becomes RES_TYPE_SUB, so both message ids are stored. Only TYPE_OK_CANCEL_ETC keeps
     * thirdText, and the other types pass 0. TYPE_NO_MORE_SEE, TYPE_NONE and any other value fall
     * through to RES_NO_BUTTON.
     */
    public static FineVuDialogFragment newInstance(int mStringRes, int msubString, int type, int firstText, int secontText, int thirdText) {

        Log.d("=============", "type : " + type);
        if (type == TYPE_OK || type == TYPE_OK_CANCEL) {
            return setArgument(FineVuDialogFragment.MesgResType.RES_TYPE_TITLE, mStringRes, msubString, null, null, type, 0, firstText, secontText, 0);
        } else if (type == TYPE_OK_CANCEL_ETC) {
            return setArgument(FineVuDialogFragment.MesgResType.RES_TYPE_TITLE, mStringRes, msubString, null, null, type, 0, firstText, secontText, thirdText);
        } else if (type == TYPE_SUBSTRING_OK || type == TYPE_SUBSTRING_OK_CANCEL) {
            return setArgument(FineVuDialogFragment.MesgResType.RES_TYPE_SUB, mStringRes, msubString, null, null, type, 0, firstText, secontText, 0);
        } else {
            return setArgument(FineVuDialogFragment.MesgResType.RES_NO_BUTTON, mStringRes, msubString, null, null, type, 0, firstText, secontText, 0);
        }
    }

    /**
     * Writes the resource kind, the message id (plus the sub-message id for RES_TYPE_SUB), the
     * dialog type and the three label ids into a new bundle. setArguments attaches that bundle,
     * and it is kept when the framework recreates the fragment.
     */
    private static FineVuDialogFragment setArgument(FineVuDialogFragment.MesgResType mResType, int mStringRes, int msubString, String mMesgString, SpannableStringBuilder msbss, int type, int confirmMsgId, int firstText, int secontText, int thirdText) {
        FineVuDialogFragment mFragment = new FineVuDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RES_TYPE, mResType.resType());
        switch (mResType) {
            case RES_TYPE_TITLE:
                args.putInt(ARG_MESG, mStringRes);
                break;
            case RES_TYPE_SUB:
                args.putInt(ARG_MESG, mStringRes);
                args.putInt(ARG_SUB_MESG, msubString);
                break;
            case RES_NO_BUTTON:
                args.putInt(ARG_MESG, mStringRes);
                break;
            default:
                break;
        }
        args.putInt(ARG_DIALOG_TYPE, type);
        args.putInt(ARG_FIRST_TEXT, firstText);
        args.putInt(ARG_SECOND_TEXT, secontText);
        args.putInt(ARG_THIRD_TEXT, thirdText);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Finds every view up front so the type switch below can toggle any of them.
        View rootView = inflater.inflate(R.layout.fragment_alert, container, false);
        final TextView mTitle = (TextView) rootView.findViewById(R.id.tv_alert_title);
        final Button mFirstBtn = (Button) rootView.findViewById(R.id.btn_alert_first);
        final Button mSecontBtn = (Button) rootView.findViewById(R.id.btn_alert_second);
        final Button mThirdBtn = (Button) rootView.findViewById(R.id.btn_alert_third);
        final ImageView mArrowImg = (ImageView) rootView.findViewById(R.id.iv_third);
        final ImageView mIconImg = (ImageView) rootView.findViewById(R.id.icon_disconnect);
        final TextView mTextView = (TextView) rootView.findViewById(R.id.tv_progress_register);
        final LinearLayout mLinearLayout = (LinearLayout) rootView.findViewById(R.id.li_bottom_bg);
        final CheckBox mNoMoreSeeChk = (CheckBox) rootView.findViewById(R.id.cb_no_more_see);

        mTitle.setText(mMesg);
        // Default wiring for the first two buttons: the two-button listener wins when set,
        // otherwise the check-box listener receives the click. For TYPE_OK_CANCEL_ETC, both are
        // replaced further down.
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.firstBtnClick(getTag());
                } else {
                    if (mClickCbListener != null) {
                        mClickCbListener.firstBtnClick(getTag());
                    }
                }
            }
        });
        mSecontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.secondBtnClick(getTag());
                } else {
                    if (mClickCbListener != null) {
                        mClickCbListener.secondBtnClick(getTag());
                    }
                }
            }
        });

        // Reports each change of the check box with its new state and the tag; the box is made
        // visible only for TYPE_NO_MORE_SEE.
        mNoMoreSeeChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mClickCbListener != null) {
                    mClickCbListener.checkBtnClick(getTag(), isChecked);
                }
            }
        });

        // Starts from the layout as inflated and changes only what differs per type.
        // TYPE_OK_CANCEL and any unmatched value keep the layout unchanged.
        switch (mDlgType) {
            case TYPE_OK:
                mSecontBtn.setVisibility(View.GONE);
                break;
            case TYPE_OK_CANCEL_ETC:
                mThirdBtn.setVisibility(View.VISIBLE);
                mArrowImg.setVisibility(View.VISIBLE);
                // Replaces the default listeners so all three buttons report only to the triple
                // listener. If that listener is not set, clicks on these buttons do nothing.
                mFirstBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickTripleListerer != null) {
                            mClickTripleListerer.firstBtnClick(getTag());
                        }
                    }
                });
                mSecontBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickTripleListerer != null) {
                            mClickTripleListerer.secondBtnClick(getTag());
                        }
                    }
                });
                mThirdBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickTripleListerer != null) {
                            mClickTripleListerer.thirdBtnClick(getTag());
                        }
                    }
                });
                break;
            // Hides the second button and shows mText, the sub-message resolved in onCreate.
            case TYPE_SUBSTRING_OK:
                mSecontBtn.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(mText);
                break;
            // Same as TYPE_SUBSTRING_OK, but keeps the second button.
            case TYPE_SUBSTRING_OK_CANCEL:
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(mText);
                break;
            case TYPE_NO_MORE_SEE:
                mNoMoreSeeChk.setVisibility(View.VISIBLE);
                break;
            // Hides both buttons and the bottom area, leaving the title. Execution then continues
            // into default, which does nothing.
            case TYPE_NONE:
                mFirstBtn.setVisibility(View.GONE);
                mSecontBtn.setVisibility(View.GONE);
                mLinearLayout.setVisibility(View.GONE);
                mTextView.setText(mText);
            default:
                break;
        }
        // Custom labels are applied after the switch, so they override the layout text for every
        // type. An id of 0 keeps the layout's label; for example, thirdText is 0 for every type
        // except TYPE_OK_CANCEL_ETC.
        if (mfirstTextId > 0) mFirstBtn.setText(getString(mfirstTextId));
        if (msecondTextId > 0) mSecontBtn.setText(getString(msecondTextId));
        if (mthirdTextId > 0) mThirdBtn.setText(getString(mthirdTextId));
        return rootView;
    }

    /**
     * Listeners are held in fields, not in the argument bundle, so they must be set on the same
     * instance that is shown.
     */
    public void setOnDialogButtonClick(FineVuDialogFragment.OnDialogButtonClick mClickListener) {
        this.mClickListener = mClickListener;
    }

    public void setOnDialogButtonTripleClick(FineVuDialogFragment.OnDialogButtonClickTriple mClickTripleListerer) {
        this.mClickTripleListerer = mClickTripleListerer;
    }

    public void setOnDialogButtonCbClick(FineVuDialogFragment.OnDialogButtonCbClick mClickListener) {
        this.mClickCbListener = mClickListener;
    }

    /**
     * Callback for the first and second buttons; tag is the fragment tag given to show.
     */
    public interface OnDialogButtonClick {
        void firstBtnClick(String tag);

        void secondBtnClick(String tag);
    }

    /**
     * Callback used only by TYPE_OK_CANCEL_ETC dialogs, one method per button.
     */
    public interface OnDialogButtonClickTriple {
        void firstBtnClick(String tag);

        void secondBtnClick(String tag);

        void thirdBtnClick(String tag);
    }

    /**
     * Receives button clicks when no OnDialogButtonClick is set, and receives every check box
     * change with the new checked state.
     */
    public interface OnDialogButtonCbClick {
        void firstBtnClick(String tag);

        void secondBtnClick(String tag);

        void checkBtnClick(String tag, boolean check);
    }

    /**
     * Kinds of message resources, kept in the bundle as their int code. onCreate compares these
     * codes to decide which strings to resolve.
     */
    private enum MesgResType {
        RES_TYPE_TITLE(0),
        RES_TYPE_SUB(1),
        RES_NO_BUTTON(2);
        private final int resType;

        MesgResType(int resType) {
            this.resType = resType;
        }

        public int resType() {
            return resType;
        }
    }

}
