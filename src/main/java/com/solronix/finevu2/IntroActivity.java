/*
 * Runs the app's first-run setup on one screen: setViewMode shows or hides a fixed set of layouts
 * for each step and records the step in mnCurViewMode. The Prev and Next buttons call gotoPrev and
 * gotoNext, which branch on that step. The flow covers system and runtime permissions, terms
 * agreement, region and model choice, modem choice, the dashcam serial and modem registration.
 * Choices are saved through PrefManager, and returning users are sent straight on to HomeActivity.
 * Login, QR scanning and the permission notice run as separate activities whose results return
 * through onActivityResult by request code. Server calls run on background threads and post their
 * UI work back with runOnUiThread.
 */
package com.solronix.finevu2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solronix.finevu2.adapter.ModelListAdapter;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.ml.LivePreviewActivity;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.ui.LoginActivity;
import com.solronix.finevu2.ui.PermissionNotiActivity;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {

    private static final String TAG = "IntroActivity";

    /**
     * Message codes posted from onCreate to mHandler. HND_INIT starts the permission and agreement
     * flow; HND_FINISH skips setup for a user who already agreed and stored a model and SN.
     */
    private static final int HND_INIT = 0;
    private static final int HND_FINISH = 1;
    /**
     * Delay in milliseconds that the splash layout stays up before either handler message runs.
     */
    private static final int SHOW_INTRO_TIME = 1000;

    /**
     * Step codes held in mnCurViewMode. gotoNext moves through them in this order: PERMISSION,
     * AGREEMENT, POWER_ON, then a region or insurance popup, then PUT_MODEL, PUT_MODEM,
     * PUT_BBX_SERIAL (serial popup) and PUT_IMEI. The LTE-only models leave PUT_MODEL straight for
     * the login screen.
     */
    private static final int VIEW_PERMISSION = 0;
    private static final int VIEW_AGREEMENT = 1;
    private static final int VIEW_DRIVING_WARN = 2;
    private static final int VIEW_POWER_ON = 3;
    private static final int VIEW_PUT_BBX_SERIAL = 4;
    private static final int VIEW_PUT_MODEL = 5;
    private static final int VIEW_PUT_MODEM = 6;
    private static final int VIEW_PUT_IMEI = 7;

    /**
     * Taken from the application context in onCreate; registerWiFiConfiguration is its only user.
     */
    private WifiManager mWifiManager;

    /**
     * Static and overwritten in each onCreate, so it points at the most recently created instance;
     * both showProgressDlg overloads build their dialog on it.
     */
    public static Context mContext;
    private LinearLayout mlayoutSplash;
    private LinearLayout mlayoutMain;
    private RelativeLayout mlayoutBody;
    private RelativeLayout mlayoutAgree;
    private RelativeLayout mlayoutDriveWarn;
    private RelativeLayout mlayoutPutImei;
    private RelativeLayout mlayoutSelectModem;

    private LinearLayout mlayoutSelectModel;
    private  Button mbtnAppDownload;


    private ImageView mivInfo;
    private TextView mtvInfoWarnTitle;
    private TextView mtvInfoWarn;
    private Button mbtnPrev;
    private Button mbtnNext;
    private CheckBox mcbAgreeAll;
    private  CheckBox mcbAgree14;
    private CheckBox mcbAgreeBasic;
    private CheckBox mcbAgreeBasic2;
    private CheckBox mcbAgreeBasic3;
    private CheckBox mcbAgreeBasic4;
    private  CheckBox mcbAgreeMarketing;
    /**
     * Looked up only when the configuration's country is not KR; in KR these stay null.
     */
    private RelativeLayout mrlMustAgree;
    private  RelativeLayout mrl14Agree;


    /**
     * The single progress dialog; null whenever none is showing, because dismissProgressDlg clears
     * it and each showProgressDlg first dismisses the previous one.
     */
    private ProgressDialog progDlg;
    /**
     * WebView inside the shared terms dialog; each terms button loads its own page into this same
     * view.
     */
    private WebView mWebView;
    private Button mbtnAgreement;

    private Button mBtnAgreeBasic;
    private Button mBtnAgreeBasic2;
    private Button mBtnAgreeBasic3;
    private Button mBtnAgreeBasic4;
    private Button mBtnAgreeMarketing;
    private RelativeLayout mrlPersonal;

    /**
     * Modem registration inputs for the PUT_IMEI step, typed by hand or filled from the scanner
     * result (request 1006).
     */
    private EditText metSnInput;
    private EditText metRegInput;
    private EditText metPwdInput;

    private RelativeLayout mlayoutScan;



    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_RESULT = 102;
    private static final int Q_PERMISSION_RESULT = 103;


    /**
     * The serial dialog currently open; set in showSerialPopup and set to null when that dialog is
     * cancelled.
     */
    AlertDialog mSerialPopup;
    /**
     * Static, so the value outlives a single instance within the process; setViewMode is its only
     * writer and gotoNext and gotoPrev branch on it.
     */
    private static int mnCurViewMode;
    /**
     * Set by a model list click, or from the saved "model" pref when the model step opens. Next
     * stays hidden until one of those happens, so gotoNext's model branch reads a set value.
     */
    private String mModelName;
    /**
     * Filled from the "ids" object of a successful login response; they stay empty when the server
     * omits the keys.
     */
    private String mDriverId = "";
    private String mVehicleId = "";
    private String mSensorId = "";
    private ModelListAdapter mModelListAdapter;
    private LayoutInflater inflater;
    private View convertView;
    private AlertDialog.Builder builder;
    private ListView mlvModel;
    /**
     * True when started with the "model_change" extra; Prev on the model list then finishes the
     * activity instead of going back to the power-on step.
     */
    private boolean mbChangeModel;
    private LinearLayout msvUnsupportedModel;

    // Modem
    private boolean mbUseModem;
    /**
     * Pair of mutually exclusive checkboxes for the modem step; their listeners keep mbUseModem in
     * step with whichever one is checked.
     */
    private CheckBox mbtnUseModem;
    private CheckBox mbtnNotUseModem;
    /**
     * Digits the user entered as the CID in the PUT_IMEI step; fineServer_AddUser compares it with
     * mServerCid.
     */
    private String mUserCid;
    /**
     * CID the server returned at login; it may hold the literal string "null", which
     * fineServer_AddUser treats like no value.
     */
    private String mServerCid;
    private EditText metSerialInput;
    /**
     * Fragment tag shared by showConfirmDialog and closeDialog, so closeDialog finds the most
     * recently shown confirm dialog.
     */
    private String mTagDialog = "dialog";


    private final static int ALL_PERMISSIONS_RESULT = 101;


    /**
     * permissions builds up across permission checks. permissionsToRequest holds the entries not
     * yet granted and is read again after the notice activity and after the system permission
     * prompt. permissionsRejected collects the ones still denied after that prompt.
     */
    ArrayList<String> permissions = new ArrayList<>();
    ArrayList<String> permissionsToRequest;
    ArrayList<String> permissionsRejected = new ArrayList<>();

    private ArrayAdapter<String> mInsuranceListAdapter;
    private ListView mlistInsurance;
    /**
     * Last region, insurance or system-settings alert; dissmissDialog dismisses it.
     */
    private AlertDialog mAlertDialog;
    private View mvLine3;
    private View mvLine4;
    private View row;

    /**
     * Picks the starting step from the launch intent. "model_change" opens the model list
     * directly. "add_modem" opens the modem registration step behind a fresh login. Otherwise the
     * splash shows, and after SHOW_INTRO_TIME either setup begins or a returning user goes on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any progress dialog, since showProgressDlg builds on mContext.
        mContext = this;
        setContentView(R.layout.activity_intro);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Created before initUI and setViewMode, because setViewMode reads region and model prefs.
        prefManager = new PrefManager(getApplicationContext());

        initUI();

        Intent i = getIntent();
        if(i.getBooleanExtra("model_change", false)) {
            mbChangeModel = true;
            setViewMode(VIEW_PUT_MODEL);
        } else if(i.getBooleanExtra("add_modem", false)) {
            prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
            setViewMode(VIEW_PUT_IMEI);
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, 1004);
        } else {
            setViewMode(VIEW_PERMISSION);

            Logger.d(TAG, "# [onCreate] PREF_KEY_AGREE_1806 : " + prefManager.getBoolean("agreement_1806", false));
            Logger.d(TAG, "# [onCreate] PREF_KEY_MODEL : " + prefManager.getString("model", ""));
            Logger.d(TAG, "# [onCreate] PREF_KEY_SN : " + prefManager.getString("SN", "").equals(""));

            // All three must hold for HND_FINISH. For example, an LTE-only model saved with its
            // fixed SN after agreeing passes; a user who agreed but never picked a model gets
            // HND_INIT and repeats setup.
            if( (prefManager.getBoolean("agreement_1806", false) == true) && (prefManager.getString("model", "").equals("") == false) &&
                    (prefManager.getString("SN", "").equals("") == false) ) {
                mHandler.sendEmptyMessageDelayed(HND_FINISH, SHOW_INTRO_TIME);
            } else {
                mHandler.sendEmptyMessageDelayed(HND_INIT, SHOW_INTRO_TIME);
            }
        }
    }

    /**
     * Opened in onCreate on the application context; every step reads and writes its settings
     * here.
     */
    protected PrefManager prefManager;

    protected int webViewLoadCount = 0;

    private void initUI() {
        mlayoutSplash = findViewById(R.id.layout_splash);
        mlayoutMain = findViewById(R.id.layout_main);
        mlayoutBody = findViewById(R.id.layout_body);
        mlayoutAgree = findViewById(R.id.layout_agree);
        mlayoutDriveWarn = findViewById(R.id.layout_drive_warn);
        mlayoutPutImei = findViewById(R.id.layout_put_imei);
        mlayoutSelectModem = findViewById(R.id.layout_select_modem);

        mlayoutSelectModel = findViewById(R.id.layout_select_model);
        mlayoutAgree.setVisibility(View.GONE);
        mlayoutDriveWarn.setVisibility(View.GONE);



        inflater = getLayoutInflater();
        // The terms dialog's view and builder are created once here; the resulting dialog is
        // reused by every terms button below.
        convertView = (View) inflater.inflate(R.layout.dialog_agreement_web, null);

        builder = new AlertDialog.Builder(this);
        builder.setView(convertView);

        mWebView = (WebView) convertView.findViewById(R.id.webAgreement);
        // JavaScript is turned on for the terms pages, and history and cache are cleared once when
        // the dialog is built.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.clearHistory();
        mWebView.clearCache(true);

        // A single AlertDialog for all terms pages; its own button only dismisses it, leaving the
        // checkboxes unchanged.
        final AlertDialog dialog = builder.create();




        mbtnAgreement = (Button) convertView.findViewById(R.id.btn_webAgreement);
        mbtnAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        mivInfo = findViewById(R.id.ivInfo);
        mtvInfoWarnTitle = findViewById(R.id.tvInfoWarnTitle);
        mtvInfoWarn = findViewById(R.id.tvInfoWarn);
        mbtnPrev = (Button)findViewById(R.id.btn_prev);
        mbtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrev();
            }
        });

        mbtnNext = (Button)findViewById(R.id.btn_next);
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext();
            }
        });

        // Agree-all copies its state to all six boxes, marketing included, and sets Next directly
        // instead of through agreementCheck.
        mcbAgreeAll = (CheckBox)findViewById(R.id.cb_agree_all);
        mcbAgreeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mcbAgreeAll.isChecked()) {
                    mcbAgreeBasic.setChecked(true);
                    mcbAgreeBasic2.setChecked(true);
                    mcbAgreeBasic3.setChecked(true);
                    mcbAgreeBasic4.setChecked(true);
                    mcbAgree14.setChecked(true);
                    mcbAgreeMarketing.setChecked(true);
                    mbtnNext.setClickable(true);
                    mbtnNext.setAlpha(1f);
                }
                else {
                    mcbAgreeBasic.setChecked(false);
                    mcbAgreeBasic2.setChecked(false);
                    mcbAgreeBasic3.setChecked(false);
                    mcbAgreeBasic4.setChecked(false);
                    mcbAgree14.setChecked(false);
                    mcbAgreeMarketing.setChecked(false);
                    mbtnNext.setClickable(false);
                    mbtnNext.setAlpha(0.7f);
                }
            }
        });

        // Each individual box re-evaluates through agreementCheck, which also keeps the agree-all
        // box in sync.
        mcbAgreeBasic = (CheckBox)findViewById(R.id.cb_agree_basic_1);
        mcbAgreeBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();
            }
        });

        mcbAgreeBasic2 = (CheckBox)findViewById(R.id.cb_agree_basic_2);
        mcbAgreeBasic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();

            }
        });

        mcbAgreeBasic3 = (CheckBox)findViewById(R.id.cb_agree_basic_3);
        mcbAgreeBasic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();
            }
        });

        mcbAgreeBasic4 = (CheckBox)findViewById(R.id.cb_agree_basic_4);
        mcbAgreeBasic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();
            }
        });

        mcbAgree14 = (CheckBox)findViewById(R.id.cb_agree_14);
        mcbAgree14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();
            }
        });

        mcbAgreeMarketing = (CheckBox)findViewById(R.id.cb_agree_marketing);
        mcbAgreeMarketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheck();
            }
        });

        // Each terms button, and the personal-info row below, shows the shared dialog and then
        // loads its own page into mWebView.
        mBtnAgreeBasic = (Button)findViewById(R.id.btn_agree_basic_1);
        mBtnAgreeBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_1.html");
            }
        });

        mBtnAgreeBasic2 = (Button)findViewById(R.id.btn_agree_basic_2);
        mBtnAgreeBasic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_2.html");
            }
        });

        mBtnAgreeBasic3 = (Button)findViewById(R.id.btn_agree_basic_3);
        mBtnAgreeBasic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_3.html");
            }
        });

        mBtnAgreeBasic4 = (Button)findViewById(R.id.btn_agree_basic_4);
        mBtnAgreeBasic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_4.html");
            }
        });
        mBtnAgreeMarketing = (Button)findViewById(R.id.btn_agree_marketing);
        mBtnAgreeMarketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_5.html");
            }
        });
        mrlPersonal = (RelativeLayout)findViewById(R.id.layout_personal);
        mrlPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                mWebView.loadUrl("http://terms.example:8196/terms/app/terms_6.html");
            }
        });



        // Tapping a row marks it selected in the adapter, redraws the list, reads back the chosen
        // name and reveals Next; nothing is saved until gotoNext.
        mlvModel = (ListView) findViewById(R.id.list_model);
        mModelListAdapter = new ModelListAdapter();
        mlvModel.setAdapter(mModelListAdapter);
        mlvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mModelListAdapter.setSelectedIdx(position);
                mModelListAdapter.notifyDataSetChanged();

                mModelName = mModelListAdapter.getSelectedModelName();
                mbtnNext.setVisibility(View.VISIBLE);

                Logger.d(TAG, "# Selected Model : " + mModelName);
            }
        });

        // Panel hidden by setViewMode when the stored region is anything other than 8.
        msvUnsupportedModel = (LinearLayout) findViewById(R.id.svUnsupportedModel);
        mbtnAppDownload = (Button) findViewById(R.id.btn_app_download);
        // Tries the store app first and falls back to the store's web page when no app handles the
        // market scheme; this activity finishes either way.
        mbtnAppDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solronix.smartfinevu")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.solronix.smartfinevu")));
                }
                finish();
            }
        });

        // Unchecking one box checks the other, so once the user touches either, exactly one stays
        // checked. For example, unchecking "use" checks "not use", whose listener sets mbUseModem
        // false; the resulting setChecked(false) on "use" changes nothing, so the callbacks stop.
        mbtnUseModem = findViewById(R.id.cbUseModem);
        mbtnUseModem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The modem step opens with Next invisible, so any change to either box reveals
                // it.
                mbtnNext.setVisibility(View.VISIBLE);
                if (mbtnUseModem.isChecked()) {
                    mbtnNotUseModem.setChecked(false);
                    mbUseModem = true;
                } else {
                    mbtnNotUseModem.setChecked(true);
                }
            }
        });

        mbtnNotUseModem = findViewById(R.id.cbNotUseModem);
        mbtnNotUseModem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mbtnNext.setVisibility(View.VISIBLE);
                if (mbtnNotUseModem.isChecked()) {
                    mbtnUseModem.setChecked(false);
                    mbUseModem = false;
                } else {
                    mbtnUseModem.setChecked(true);
                }
            }
        });

        // Numeric keyboards for all three modem fields; gotoNext still strips any non-digits
        // before parsing.
        metRegInput = (EditText)findViewById(R.id.et_put_reg);
        metRegInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        metSnInput = (EditText)findViewById(R.id.et_put_sn);
        metSnInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        metPwdInput = (EditText)findViewById(R.id.et_put_pwd);
        metPwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        mlayoutScan = (RelativeLayout) findViewById(R.id.layout_scan);
        // On API 23 and up, the scanner opens only when camera permission is already granted.
        // Otherwise checkCameraPermission asks for it, and onRequestPermissionsResult opens the
        // scanner if the user grants it. The scanner result returns as 1006.
        mlayoutScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkCameraPermission()) {
                        startActivityForResult(new Intent(IntroActivity.this, LivePreviewActivity.class), 1006);
                    }
                } else {
                    startActivityForResult(new Intent(IntroActivity.this, LivePreviewActivity.class), 1006);
                }
            }
        });

        // Uses the resource configuration's country, not Locale.getDefault as elsewhere. Hiding
        // these rows leaves their checkboxes in agreementCheck, which still needs them checked;
        // agree-all checks them.
        String country = getResources().getConfiguration().locale.getCountry();
        if(country.equals("KR") == false) {
            mrlMustAgree = (RelativeLayout)findViewById(R.id.layout_agreement_basic_1);
            mrlMustAgree.setVisibility(View.GONE);
            mrl14Agree = (RelativeLayout)findViewById(R.id.layout_agreement_14);
            mrl14Agree.setVisibility(View.GONE);
        }


    }

    /**
     * Next is enabled only when basic 1 to 4 and the age box are all checked; marketing is
     * optional. For example, everything but marketing checks agree-all and enables Next, while
     * unchecking the age box unchecks agree-all and dims Next to alpha 0.7.
     */
    private void agreementCheck() {
        if(mcbAgreeBasic.isChecked() && mcbAgreeBasic2.isChecked() && mcbAgreeBasic3.isChecked() && mcbAgreeBasic4.isChecked() && mcbAgree14.isChecked()) {
            mcbAgreeAll.setChecked(true);
            mbtnNext.setClickable(true);
            mbtnNext.setAlpha(1f);
        }
        else {
            mcbAgreeAll.setChecked(false);
            mbtnNext.setClickable(false);
            mbtnNext.setAlpha(0.7f);
        }
    }

    /**
     * Only the model and modem steps have a back target; in every other step Prev does nothing,
     * and setViewMode hides it in most of them.
     */
    private void gotoPrev() {
        switch(mnCurViewMode) {
            case VIEW_PUT_MODEL:
                if(mbChangeModel == true) {
                    finish();
                } else {
                    setViewMode(VIEW_POWER_ON);
                }
                break;
            case VIEW_PUT_MODEM:
                setViewMode(VIEW_PUT_MODEL);
                break;
        }
    }

    /**
     * Moves forward from the current step. Steps with extra input hand off to a popup or an
     * activity, which later calls setViewMode or leaves this screen.
     */
    private void gotoNext() {



        switch (mnCurViewMode) {
            case VIEW_PERMISSION:
                setViewMode(VIEW_AGREEMENT);
                break;

            case VIEW_AGREEMENT:
                // Saved under the same key onCreate checks to decide whether setup can be skipped.
                prefManager.setBoolean("agreement_1806", true);
                setViewMode(VIEW_POWER_ON);
                break;

            case VIEW_POWER_ON:
                // Korean language with country KR fixes the region to 8 and asks for an insurance
                // choice; any other locale asks for a region.
                if (Locale.getDefault().getLanguage().equals("ko") ) {
                    if(Locale.getDefault().getCountry().equals("KR") == false) {
                        showRegionPopup();
                    }
                    else {
                        prefManager.setInt("PREF_KEY_SET_REGION", 8);
                        showInsurancePopup();
                    }
                } else {
                    showRegionPopup();
                }
                break;

            case VIEW_PUT_BBX_SERIAL:
                // The serial popup validates the input and picks the next step.
                showSerialPopup();

                break;

            case VIEW_PUT_MODEL:

                // Firmware info prefs are cleared each time a model is confirmed.
                prefManager.setString("PREF_KEY_FW_SERVER_VER", "");
                prefManager.setString("PREF_KEY_FW_FILE_LINK", "");
                prefManager.setString("PREF_KEY_FW_FILE_CRC", "");

                // LTE-only models skip the serial input and go straight to the login
                if(mModelName.equals("LX3000Pro") || mModelName.equals("LX5000 POWER") || mModelName.equals("X900 / X900 POWER") || mModelName.equals("LX5000") ||
                        mModelName.equals("LX7000 POWER") || mModelName.equals("LXQ1000") || mModelName.equals("X2200") || mModelName.equals("LXQ300") ||
                        mModelName.equals("X3000NEW") || mModelName.equals("X500NEW") || mModelName.equals("X3000") || mModelName.equals("LX3000") ||
                        mModelName.equals("X700") || mModelName.equals("GX3000") || mModelName.equals("X2020") || mModelName.equals("X3000UP")) {
                    // Saved under the selected name, marked LTE-only, and given a fixed non-empty
                    // SN so onCreate's SN check passes on the next launch; login then returns as
                    // 1000.
                    prefManager.setString("model", mModelName);
                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", true);
                    prefManager.setString("SN", "00000000");

                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivityForResult(loginIntent, 1000); // Modem
                } else if(mModelName.equals("LX2000 Premium")) {
                    // These two models are saved under shorter strings than their list names;
                    // setViewMode later passes the saved string to setModelIdx.
                    prefManager.setString("model", "LX2000PRE");
                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", true);
                    prefManager.setString("SN", "00000000");
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivityForResult(loginIntent, 1000); // Modem
                } else if(mModelName.equals("GX3000PLATINUM")) {
                    prefManager.setString("model", "GX3000PLA");
                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", true);
                    prefManager.setString("SN", "00000000");
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivityForResult(loginIntent, 1000); // Modem
                } else {
                    // Every other model goes through the modem choice and then the serial popup.
                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", false);
                    setViewMode(VIEW_PUT_MODEM);
                }
                break;

            case VIEW_PUT_MODEM:
                // Records whether the "use modem" box is checked; mbUseModem, set by the same
                // listeners, decides the route after the serial popup.
                prefManager.setBoolean("PREF_KEY_LTE_MODEL", mbtnUseModem.isChecked());
                setViewMode(VIEW_PUT_BBX_SERIAL);
                break;

            case VIEW_PUT_IMEI:
                // Non-digits are stripped before parsing, so "12-34" becomes "1234". An empty
                // result, or one beyond int range, makes parseInt throw, which lands in the catch
                // and shows the error_0 toast.
                mUserCid = metSnInput.getText().toString().replaceAll("[^0-9]", "");
                String modemRegText = metRegInput.getText().toString().replaceAll("[^0-9]", "");
                String pwdText = metPwdInput.getText().toString().replaceAll("[^0-9]", "");
                try {
                    int cid = Integer.parseInt(mUserCid);
                    int reg = Integer.parseInt(modemRegText);
                    // The password is checked against the sum of the registration number and the
                    // CID, not against either one alone; see isValidPwd for a worked value.
                    int cReg = reg + cid;
                    // Zero or negative values get error_0 before the password is checked.
                    if (cid <= 0 || reg <= 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.lte_pwd_error_0), Toast.LENGTH_SHORT).show();
                    } else if (isValidPwd(cReg, pwdText)) {
                        // The registration number and a checked flag are stored for
                        // fineServer_AddUser, which reads the number back from prefs.
                        if (modemRegText.length() > 0) {
                            // Remote Server
                            prefManager.setString("PREF_KEY_MODEM_REG", modemRegText);
                            prefManager.setBoolean("PREF_KEY_MODEM_SN_CHECKED", true);

                            // Uses the non-cancelable overload, so the dialog stays until
                            // fineServer_AddUser dismisses it.
                            showProgressDlg("\ub4f1\ub85d \uc911 \uc785\ub2c8\ub2e4.");
                            fineServer_AddUser();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.lte_pwd_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.lte_pwd_error_0), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Adds the millions part, the thousands part and the last three digits of reg, triples the sum
     * and keeps the last three digits. For example, reg 4568013 gives 4 + 4568 + 13 = 4585, times
     * 3 = 13755, mod 1000 = 755. A pwd of "755" or "0755" matches. A non-numeric pwd makes
     * parseInt throw, and the method returns false.
     */
    private boolean isValidPwd(int reg, String pwd) {
        try {
            int r = reg / 1000000 + reg / 1000 + reg % 1000;
            r *= 3;
            r %= 1000;
            if (Integer.parseInt(pwd) == r) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the step first, then sets visibility for the splash, the body and each step layout in
     * that branch; a code with no case changes only mnCurViewMode.
     */
    private void setViewMode(int mode) {

        mnCurViewMode = mode;

        switch (mode) {
            // Only the splash shows while the handler message is pending and during permission
            // checks.
            case VIEW_PERMISSION:
                mlayoutSplash.setVisibility(View.VISIBLE);
                mlayoutBody.setVisibility(View.GONE);
                break;

            case VIEW_AGREEMENT:
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.GONE);
                mbtnNext.setVisibility(View.VISIBLE);
                mlayoutAgree.setVisibility(View.VISIBLE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);
                // Recomputes Next's enabled state from the current boxes; on a first run all are
                // unchecked, so Next starts dimmed.
                agreementCheck();
                break;

            case VIEW_DRIVING_WARN:
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.VISIBLE);
                mbtnNext.setVisibility(View.VISIBLE);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.VISIBLE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);

                mivInfo.setBackgroundResource(R.drawable.initial_img_1);
                mtvInfoWarnTitle.setText(R.string.setup_info_0);
                mtvInfoWarn.setText(R.string.setup_info_1);
                break;

            case VIEW_POWER_ON:
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.INVISIBLE);
                mbtnNext.setVisibility(View.VISIBLE);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.VISIBLE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);
                // Region 8, which is also the default when nothing is stored, gets the first
                // image; any other region gets the English one.
                if(prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
                    mivInfo.setBackgroundResource(R.drawable.initial_img_2);
                }
                else {
                    mivInfo.setBackgroundResource(R.drawable.initial_img_2_en);
                }

                mtvInfoWarnTitle.setText(R.string.setup_info_2);
                mtvInfoWarn.setText(R.string.setup_info_3);
                break;

            case VIEW_PUT_BBX_SERIAL:
                // Chooses the image by the default locale's language: Korean, Japanese, or English
                // for all others.
                if (Locale.getDefault().getLanguage().equals("ko")) {
                    mivInfo.setBackgroundResource(R.drawable.initial_img_3);
                } else if (Locale.getDefault().getLanguage().equals("ja")) {
                    mivInfo.setBackgroundResource((R.drawable.initial_img_3_jp));
                } else {
                    mivInfo.setBackgroundResource(R.drawable.initial_img_3_en);
                }
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.GONE);
                mbtnNext.setVisibility(View.VISIBLE);
                // Restores Next to fully clickable and opaque, since agreementCheck can leave it
                // disabled.
                mbtnNext.setClickable(true);
                mbtnNext.setAlpha(1f);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.VISIBLE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);

                mtvInfoWarnTitle.setText(R.string.setup_info_4);
                mtvInfoWarn.setText(R.string.setup_info_5);
                break;

            case VIEW_PUT_MODEL:
                // The unsupported-model panel stays visible only for region 8.
                if(prefManager.getInt("PREF_KEY_SET_REGION", 8) != 8) {
                    msvUnsupportedModel.setVisibility(View.GONE);
                }

                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.VISIBLE);
                mbtnNext.setVisibility(View.INVISIBLE);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.GONE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.VISIBLE);

                // A saved model fills mModelName and shows Next, so going back to this step and
                // pressing Next works without a new tap. The saved string, possibly empty, is also
                // handed to the adapter to mark a row.
                String savedModel = prefManager.getString("model", "");
                if (savedModel.length() > 0) {
                    mModelName = savedModel;
                    mbtnNext.setVisibility(View.VISIBLE);
                } else {
                    mbtnNext.setVisibility(View.INVISIBLE);
                }
                mModelListAdapter.setModelIdx(savedModel);
                mModelListAdapter.notifyDataSetChanged();
                break;

            // Next stays invisible until one of the modem checkboxes fires its listener.
            case VIEW_PUT_MODEM:
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.VISIBLE);
                mbtnNext.setVisibility(View.INVISIBLE);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);
                mlayoutSelectModem.setVisibility(View.VISIBLE);

                break;

            // Spaces in the info text become non-breaking spaces so the line does not break
            // between words. Next is relabelled for registration. No other branch hides
            // mlayoutPutImei, so it stays visible once shown.
            case VIEW_PUT_IMEI:
                TextView tv = findViewById(R.id.tv_adduser_info);
                tv.setText(getString(R.string.lte_put_modem_info).replace(" ", "\u00A0"));
                mlayoutMain.setBackgroundColor(Color.rgb(255, 255, 255));
                mlayoutSplash.setVisibility(View.GONE);
                mlayoutBody.setVisibility(View.VISIBLE);
                mbtnPrev.setVisibility(View.INVISIBLE);
                mbtnNext.setVisibility(View.VISIBLE);
                mbtnNext.setText(R.string.lte_add_user);
                mlayoutAgree.setVisibility(View.GONE);
                mlayoutDriveWarn.setVisibility(View.GONE);
                mlayoutSelectModem.setVisibility(View.GONE);
                mlayoutSelectModel.setVisibility(View.GONE);

                mlayoutPutImei.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a new dialog on every call. The first button cancels it; the second accepts only an
     * 8-digit numeric serial.
     */
    private void showSerialPopup() {

        LayoutInflater linf = LayoutInflater.from(this);
        View newView = linf.inflate(R.layout.popup_password, null);

        AlertDialog.Builder serialDialog = new AlertDialog.Builder(this);
        serialDialog.setView(newView);

        metSerialInput = (EditText)newView.findViewById(R.id.edit_pw);
        // Numeric password input, masked by default; the checkbox switches between masked and
        // plain text.
        metSerialInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        metSerialInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        CheckBox cbPwd = (CheckBox)newView.findViewById(R.id.cbShowPwd);
        cbPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // show password
                    metSerialInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else { // hide password
                    metSerialInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        Button btnFirstButton = newView.findViewById(R.id.btn_alert_first);
        btnFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSerialPopup.cancel();
                mSerialPopup = null;
            }
        });

        Button btnSecondButton = newView.findViewById(R.id.btn_alert_second);
        btnSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String serial = metSerialInput.getText().toString();
                    // Requires exactly eight characters that Util.isNumeric accepts; anything
                    // else, or an exception, shows the serial error toast and leaves the dialog
                    // open.
                    if (serial != null && serial.length() == 8 && Util.isNumeric(serial)) {
                        prefManager.setString("model", mModelName);
                        prefManager.setString("SN", serial);
                        // The model and serial are saved before the Wi-Fi entry is built from
                        // them, so setWifiNamePw reads back the model just stored.
                        setWifiNamePw(prefManager.getString("model", ""), serial);

                        // With a modem, the registration step is set up behind a login whose
                        // result returns as 1000. Without one, setup ends and HomeActivity opens.
                        if (mbUseModem) {
                            setViewMode(VIEW_PUT_IMEI);

                            mSerialPopup.cancel();
                            mSerialPopup = null;

                            Intent loginIntent = new Intent(IntroActivity.this, LoginActivity.class);
                            startActivityForResult(loginIntent, 1000);
                        } else {
                            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                            finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_serial_err, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_serial_err, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSerialPopup = serialDialog.create();
        mSerialPopup.show();
    }


    /**
     * Builds the SSID from a fixed prefix, the model and the serial's last three digits. For
     * example, model "X1" and serial "12345678" give prefix + "X1_678". The serial doubles as the
     * Wi-Fi password and is stored again as SN. A null or non-8-length serial returns false with
     * nothing saved.
     */
    private boolean setWifiNamePw(String model, String pw) {
        if (pw == null) {
            Logger.e(TAG, "setWifiNamePw pw is null");
            return false;
        } else if (pw.length() != 8) {
            Logger.e(TAG, "setWifiNamePw pw.length error : " + pw.length());
            return false;
        }

        String wifiSsid = "FINEVu_" + model + "_" + pw.substring(5, 8);

        Logger.d(TAG, "setWifiNamePw name : " + model);
        prefManager.setString("PREF_KEY_WIFI_SSID", wifiSsid);

        prefManager.setString("PREF_KEY_WIFI_PW", pw);
        prefManager.setString("SN", pw);

        // The network is added to the system's saved list before the values are broadcast.
        registerWiFiConfiguration(wifiSsid, pw);

        // Both values are sent as local broadcasts after saving, so listeners see what was stored.
        Util.sendLocalBroadcast(IntroActivity.this, null, "WIFI SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
        Util.sendLocalBroadcast(IntroActivity.this, null, "WIFI PW : " + prefManager.getString("PREF_KEY_WIFI_PW", ""));

        Logger.d(TAG, "WIFI SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
        return true;
    }

    /**
     * WifiConfiguration keeps SSIDs and keys wrapped in double quotes, so they are compared and
     * stored quoted. Any saved entry with the same SSID is disconnected, disabled, removed and
     * saved before the new one is added. addNetwork returns -1 when it fails, and that value is
     * only logged.
     */
    private void registerWiFiConfiguration(String ssid, String pass) {
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                    Logger.e(TAG, "# ssid [" + ssid + "] does already registered. " + i.networkId);
                    mWifiManager.disconnect();
                    Logger.e(TAG, "# ssid [" + ssid + "] disable network. ");
                    mWifiManager.disableNetwork(i.networkId);
                    Logger.e(TAG, "# ssid [" + ssid + "] remove network. ");
                    boolean removeResult = mWifiManager.removeNetwork(i.networkId);
                    if (removeResult) {
                        Logger.e(TAG, "# ssid [" + ssid + "] - removed");
                    } else {
                        Logger.e(TAG, "# ssid [" + ssid + "] - removing failed");
                    }
                    Logger.e(TAG, "# ssid [" + ssid + "] saveConfiguration.");
                    mWifiManager.saveConfiguration();
                }
            }
        }

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        conf.preSharedKey = "\"" + pass + "\"";

        int newInd = mWifiManager.addNetwork(conf);
        Logger.e(TAG, "# Add to wifi configured network : [" + ssid + "] - " + newInd);
    }



    /**
     * Non-cancelable list popup. Tapping a row stores its index as the region, opens the model
     * step and dismisses the popup.
     */
    private void showRegionPopup() {
        LayoutInflater linf = LayoutInflater.from(this);
        View newView = linf.inflate(R.layout.popup_insurance, null);
        // The title comes from an escaped literal for Korean and from a string resource for all
        // other languages.
        if (Locale.getDefault().getLanguage().equals("ko") ) {
            ((TextView) newView.findViewById(R.id.tv_title)).setText("\uc9c0\uc5ed \uc124\uc815");
        } else {
            ((TextView) newView.findViewById(R.id.tv_title)).setText(R.string.popup_region_title);
        }


        AlertDialog.Builder insuranceDialog = new AlertDialog.Builder(this);
        insuranceDialog.setView(newView);

        String[] insuranceList = getResources().getStringArray(R.array.ecall_region);

        mlistInsurance = (ListView) newView.findViewById(R.id.List);
        mInsuranceListAdapter = new ArrayAdapter<>(this, R.layout.list_item_bbx_select, insuranceList);
        mlistInsurance.setAdapter(mInsuranceListAdapter);
        mlistInsurance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                view.setBackgroundResource(R.color.list_selected);

                // The raw list position is stored, so the order of the region array defines the
                // region values setViewMode compares with 8.
                prefManager.setInt("PREF_KEY_SET_REGION", pos);
                setViewMode(VIEW_PUT_MODEL);

                dissmissDialog();

            }
        });
        insuranceDialog.setCancelable(false);
        mAlertDialog = insuranceDialog.create();
        mAlertDialog.show();
    }

    /**
     * Shown only for Korean with KR, after the region is fixed to 8. It stores the chosen row's
     * index under the push e-call key and then opens the model step.
     */
    private void showInsurancePopup() {
        LayoutInflater linf = LayoutInflater.from(this);
        View newView = linf.inflate(R.layout.popup_insurance, null);

        AlertDialog.Builder insuranceDialog = new AlertDialog.Builder(this);
        insuranceDialog.setView(newView);

        String[] insuranceList = getResources().getStringArray(R.array.PushcallArray);

        mlistInsurance = (ListView) newView.findViewById(R.id.List);
        mInsuranceListAdapter = new ArrayAdapter<>(this, R.layout.list_item_bbx_select, insuranceList);
        mlistInsurance.setAdapter(mInsuranceListAdapter);
        mlistInsurance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                view.setBackgroundResource(R.color.list_selected);

                prefManager.setInt("PREF_KEY_SET_PUSH_E_CALL", pos);
                setViewMode(VIEW_PUT_MODEL);

                dissmissDialog();

            }
            });
        insuranceDialog.setCancelable(false);
        mAlertDialog = insuranceDialog.create();
        mAlertDialog.show();
    }



    /**
     * Constructed without a Looper while the activity is being created, so it runs on the main
     * thread and can touch views directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HND_INIT:
                    try {
                        // On API 23 and up, the system-settings write permission is checked first.
                        // Without it, the user is sent to that settings screen; with it, runtime
                        // permissions come next. Older versions go straight to the agreement step.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(getApplicationContext())) {
                                showOpenPermissionAlertDialog(getString(R.string.popup_setup_title), getString(R.string.popup_system));
                            } else {
                                checkPermissionsForAboveMarshmallow();
                            }
                        } else {
                            setViewMode(VIEW_AGREEMENT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case HND_FINISH:
                    // On API 29 and up, these four models also need background location, and
                    // checkPermissionsForAboveQ opens HomeActivity once it is done.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String model = prefManager.getString("model", "");
                        // These models also need the background location permission
                        if(model.equals("GX2000new") || model.equals("GX200")
                                || model.equals("X2000") || model.equals("GX2000")) {
                            checkPermissionsForAboveQ();
                            return;
                        } else {
                            Logger.d(TAG, "# [handleMessage] PREF_KEY_MODEL : " + model);
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);

                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Routes each child activity's result by request code: 1000 and 1004 are logins, 1006 is the
     * scanner and 1007 is the permission notice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After a model or serial login: a stored paused value of 1 (99 when never stored)
            // means the device is already active, so HomeActivity opens with the login extra.
            // Otherwise the server login runs. A cancelled login ends setup.
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    if (prefManager.getInt("PREF_KEY_LTE_PAUSED", 99) == 1) {
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("login", true);

                        startActivity(intent);
                        finish();
                    } else {
                        fineServerLogin();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) finish();
                break;

            // Copies each non-empty scanned value into its field and then runs gotoNext, which in
            // the registration step validates and submits them. RESULT_OK is expected to carry
            // data.
            case 1006:
                if (resultCode == RESULT_OK) {
                    String sn = (String) data.getStringExtra("sn");
                    String reg = (String) data.getStringExtra("reg");
                    String pwd = (String) data.getStringExtra("pwd");

                    if (sn != null && sn.length() > 0)
                        metSnInput.setText(sn);
                    if (reg != null && reg.length() > 0)
                        metRegInput.setText(reg);
                    if (pwd != null && pwd.length() > 0)
                        metPwdInput.setText(pwd);

                    gotoNext();
                }
                break;

            // Login for the "add_modem" launch; any result other than OK ends the activity.
            case 1004: // Modem
                if (resultCode == Activity.RESULT_OK) {
                    fineServerLogin();
                } else finish();
                break;

            // After the notice, the system prompt asks for the permissionsToRequest built by
            // checkPermissionsForAboveMarshmallow, and its answer arrives as
            // ALL_PERMISSIONS_RESULT. If the notice is declined, the agreement step opens without
            // asking.
            case 1007:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "# [onActivityResult] REQUEST_PERMISSION_NOTI");

                    String[] permissions = new String[permissionsToRequest.size()];
                    Logger.d(TAG, "# [onActivityResult] Request " + permissions.length + " permissions");
                    permissions = permissionsToRequest.toArray(permissions);

                    ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS_RESULT);
                } else {
                    setViewMode(VIEW_AGREEMENT);
                }
                break;
        }
    }


    /**
     * Shows a cancelable progress dialog and logs in on a new thread, timed by a Firebase
     * Performance trace whose "success" metric is set to 1 or left at 0. The callback runs off the
     * UI thread. The digits appended to the failure toast tell apart a network failure (1), an
     * empty body (2) and a body that could not be handled (3).
     */
    private void fineServerLogin() {

        showProgressDlg(getString(R.string.lte_server_login), true);

        new Thread() {
            @Override
            public void run() {
                final Trace loginTrace = FirebasePerformance.getInstance().newTrace("fine_server_login");
                loginTrace.start();

                // Login type and tokens are read from prefs on each call; empty strings are passed
                // when missing.
                String type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                String token = prefManager.getString("PREF_KEY_LOGIN_TOKEN", "");
                String fcmToken = prefManager.getString("PREF_KEY_FCM_TOKEN", "");

                RequestData.getInstance().serverLogin(type, token, fcmToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loginTrace.incrementMetric("success", 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginTrace.stop();

                                dismissProgressDlg();
                                showToast(getString(R.string.lte_server_login_fail) + 1);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            loginTrace.incrementMetric("success", 0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginTrace.stop();
                                    dismissProgressDlg();
                                    showToast(getString(R.string.lte_server_login_fail) + 2);
                                }
                            });
                        } else {
                            loginTrace.incrementMetric("success", 1);
                            // On success the trace stops here on the callback thread; the failure
                            // paths stop it on the UI thread.
                            loginTrace.stop();

                            // The body is read on the callback thread before posting, because
                            // string() does blocking I/O and consumes the body once.
                            final String body = response.body().string();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject json = new JSONObject(body);
                                        String status = json.getString("status");
                                        // Status is compared as a string. A missing "status" key
                                        // throws and shows the failure toast with 3.
                                        if (status.equals("200")) {
                                            dismissProgressDlg();

                                            // Each id is optional. An "unpaused" of 1 marks the
                                            // device as an LTE model and opens HomeActivity; every
                                            // other success shows the modem registration step.
                                            if (json.has("ids")) {
                                                JSONObject ids = json.getJSONObject("ids");
                                                if (ids.has("cid"))
                                                    mServerCid = ids.getString("cid");
                                                if (ids.has("driver"))
                                                    mDriverId = ids.getString("driver");
                                                if (ids.has("vehicle"))
                                                    mVehicleId = ids.getString("vehicle");
                                                if (ids.has("sensor"))
                                                    mSensorId = ids.getString("sensor");

                                                if (ids.has("unpaused")) {
                                                    int unPaused = ids.getInt("unpaused");
                                                    prefManager.setInt("PREF_KEY_LTE_PAUSED", unPaused);

                                                    Logger.d(TAG, "### unpaused : " + unPaused);

                                                    if (unPaused == 1) {
                                                        prefManager.setBoolean("PREF_KEY_LTE_MODEL", true);

                                                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                                        finish();
                                                        return;
                                                    }
                                                }
                                            }
                                            setViewMode(VIEW_PUT_IMEI);
                                        } else {
                                            dismissProgressDlg();
                                            // A 403 shows the server's message, or a fallback when
                                            // it is empty, and turns off auto-login. Other
                                            // statuses only dismiss the progress dialog.
                                            if (status.equals("403")) {
                                                if (json.has("message")) {
                                                    String msg = json.getString("message");
                                                    if (msg.length() > 0) {
                                                        showToast(msg);
                                                    } else {
                                                        showToast(getString(R.string.lte_server_login_unknown_user));
                                                    }
                                                }
                                                prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
                                            }
                                        }

                                        Logger.d(TAG, "Body:" + body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        dismissProgressDlg();
                                        showToast(getString(R.string.lte_server_login_fail) + 3);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on a new thread. If the server already reports a different CID, registration is skipped
     * and HomeActivity opens. Otherwise the typed CID and the stored registration number are sent
     * to the server.
     */
    private void fineServer_AddUser() {

        new Thread() {
            @Override
            public void run() {

                String type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                String modemReg = prefManager.getString("PREF_KEY_MODEM_REG", "");


                Logger.d(TAG, "## Adduser type : " + type);
                Logger.d(TAG, "## Adduser mServerCid : " + mServerCid);
                Logger.d(TAG, "## Adduser User input Cid : " + mUserCid);
                Logger.d(TAG, "## Adduser cid(serialNo) : " + mServerCid);

                // The server already knows another device for this account
                if(mServerCid != null && mServerCid.length() > 0 && !mServerCid.equals("null") && !mServerCid.equals(mUserCid)){
                    // The progress dialog from the registration step is closed before the mismatch
                    // toast.
                    dismissProgressDlg();
                    showToast(getString(R.string.connected_info_cid_err));
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    finish();
                    return;
                }
                else{
                    // Sends mUserCid and the registration number gotoNext saved; the reply is
                    // parsed on the UI thread.
                    RequestData.getInstance().addUser(mUserCid, modemReg, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Called on the callback thread; showToast posts the message to the UI
                            // thread.
                            dismissProgressDlg();
                            showToast(getString(R.string.lte_add_user_fail));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The progress dialog is dismissed before the body is checked, so
                            // every branch below starts without it.
                            dismissProgressDlg();
                            if (response.body() == null) {
                                showToast(getString(R.string.lte_add_user_fail));
                            } else {
                                final String body = response.body().string();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject json = new JSONObject(body);
                                            String resCode = json.getString("status");
                                            if (resCode.equals("200")) {
                                                JSONObject ids = json.getJSONObject("ids");
                                                // Defaults to 0, so a reply with no "unpaused" key
                                                // takes the same path as code 0.
                                                int unPaused = 0;
                                                if (ids.has("unpaused")) {
                                                    unPaused = ids.getInt("unpaused");
                                                    Logger.d(TAG, "## Adduser unpaused : " + unPaused);
                                                }
                                                // Code 1 counts as success: it marks the device as
                                                // an LTE model and opens HomeActivity on top of any
                                                // existing instance.
                                                if (unPaused == 1) {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.lte_add_user_success), Toast.LENGTH_SHORT).show();
                                                    prefManager.setBoolean("PREF_KEY_LTE_MODEL", true);

                                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                    startActivity(intent);
                                                    finish();
                                                } else {
                                                    // Any other code is stored and gets its own toast;
                                                    // codes 0 and 2 to 6 have fixed texts and anything
                                                    // else shows "code : n". The error dialog then
                                                    // returns the user to the registration step.
                                                    prefManager.setInt("PREF_KEY_LTE_PAUSED", unPaused);
                                                    if (unPaused == 0) {
                                                        showToast("\ubbf8\uac1c\ud1b5 \ub2e8\ub9d0\uae30");
                                                    } else if (unPaused == 2) {
                                                        showToast("\uc774\uc6a9 \uc815\uc9c0 \ub2e8\ub9d0\uae30");
                                                    } else if (unPaused == 3) {
                                                        showToast("\ud734\uc9c0 \uc815\uc9c0 \ub2e8\ub9d0\uae30");
                                                    } else if (unPaused == 4) {
                                                        showToast("\ud574\uc9c0 \uc815\uc9c0 \ub2e8\ub9d0\uae30");
                                                    } else if (unPaused == 5) {
                                                        showToast("\uc9c1\uad8c \ud574\uc9c0 \ub2e8\ub9d0\uae30");
                                                    } else if (unPaused == 6) {
                                                        showToast("\uc77c\ubc18 \ud574\uc9c0 \ub2e8\ub9d0\uae30");
                                                    } else {
                                                        showToast("code : " + unPaused);
                                                    }
                                                    showModemRegErrDialog(R.string.lte_unpaused_err);
                                                }
                                            } else {
                                                // A non-200 reply shows "status - message", with an
                                                // empty message part when the key is absent.
                                                String msg = resCode + " - " + (json.has("message") ? json.getString("message") : "");
                                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                                dismissProgressDlg();
                                            }

                                            Logger.d(TAG, "Body:" + body);
                                        } catch (Exception e) {
                                            dismissProgressDlg();
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), getString(R.string.lte_add_user_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

            }
        }.start();
    }


    /**
     * Posts to the UI thread, so callback threads may call it; any exception from the toast is
     * only logged.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * One-button dialog; tapping it resets the registration step and closes the dialog. The empty
     * tag keeps the current mTagDialog.
     */
    private void showModemRegErrDialog(int errormsg) {
        showConfirmDialog(errormsg, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                setViewMode(VIEW_PUT_IMEI);
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0, R.string.btn_ok, 0, 0, "");

    }

    /**
     * Closes any dialog under the current tag before showing a new one. A non-empty tag replaces
     * mTagDialog so later closeDialog calls find it. Fragment transactions after state is saved
     * throw IllegalStateException, which is caught and only logged.
     */
    public void showConfirmDialog(int msg, int subMsg, FineVuDialogFragment.OnDialogButtonClick listener, int type, int firstButtonText, int secondButtonText, int linkText, String tag) {
        try {
            closeDialog();

            FineVuDialogFragment fineVuDialogFragment = FineVuDialogFragment.newInstance(msg, subMsg, type, firstButtonText, secondButtonText, linkText);
            fineVuDialogFragment.setOnDialogButtonClick(listener);

            if (!TextUtils.isEmpty(tag))
                mTagDialog = tag;
            fineVuDialogFragment.show(getSupportFragmentManager(), mTagDialog);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses whatever DialogFragment is registered under mTagDialog; nothing happens when none
     * is found.
     */
    protected void closeDialog() {
        try {
            DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag(mTagDialog);
            if (df != null)
                df.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Asks for background location on API 29 and up. When nothing is missing, it opens
     * HomeActivity at once; otherwise it waits for Q_PERMISSION_RESULT, which opens HomeActivity
     * whether or not the user grants it.
     */
    private void checkPermissionsForAboveQ() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.e(TAG, "# [checkPermissionsForAboveQ] Don't call this under SDK " + Build.VERSION_CODES.Q);
            return;
        }
        // Added to the shared list, so entries left from earlier checks are checked again too.
        permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");

        permissionsToRequest = findUnAskedPermissions(permissions);
        Logger.d(TAG, "# [checkPermissionsForAboveQ] permissionsToRequest.size() : " + permissionsToRequest.size());
        if (permissionsToRequest.size() > 0) {
            String[] permissions = new String[permissionsToRequest.size()];
            permissions = permissionsToRequest.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, Q_PERMISSION_RESULT);
        } else {
            // go main activity
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }
    }

    /**
     * Location is always requested; storage is added only below API 29. Missing permissions first
     * get the notice activity (result 1007); when none are missing, the agreement step opens.
     */
    private void checkPermissionsForAboveMarshmallow() {
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionsToRequest = findUnAskedPermissions(permissions);
        Logger.e(TAG, "## permissionsToRequest.size() : " + permissionsToRequest.size());

        if (permissionsToRequest.size() > 0) {
            startActivityForResult(new Intent(this, PermissionNotiActivity.class), 1007);
        } else {
            setViewMode(VIEW_AGREEMENT);
        }
    }

    /**
     * Returns the entries of wanted that hasPermission reports as not granted, in their original
     * order and with any repeats kept.
     */
    private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList result = new ArrayList();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Below API 23 this always returns true, since permissions are granted at install time there
     * and nothing is asked at runtime.
     */
    private boolean hasPermission(String permission) {
        if (canAskPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.e(TAG, "## " + permission + " : " + checkSelfPermission(permission));
                return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return true;
    }

    /**
     * True from API 23 upward, the first level with runtime permission prompts.
     */
    private boolean canAskPermission() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * After the location and storage prompt, the agreement step opens whatever the user chose;
     * denied permissions are only counted and logged. Camera opens the scanner only if granted.
     * The background location result opens HomeActivity either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                setViewMode(VIEW_AGREEMENT);
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }
                Logger.e(TAG, "# [onRequestPermissionsResult] " + permissionsRejected.size() + " rejected");


                break;
            case CAMERA_PERMISSION_RESULT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(this, LivePreviewActivity.class), 1006);
                }
                break;

            case Q_PERMISSION_RESULT:
                // go main activity
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Non-cancelable; confirming finishes this activity and then opens the write-settings screen,
     * so setup starts again on the next launch.
     */
    private void showOpenPermissionAlertDialog(String title, String message) {
        dissmissDialog();

        mAlertDialog = new AlertDialog.Builder(IntroActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        openAndroidPermissionsMenu();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void dissmissDialog() {
        if(mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    /**
     * Opens the system write-settings screen for this package, where the user can grant the
     * permission.
     */
    private void openAndroidPermissionsMenu() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(IntroActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_ok), okListener)
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .create()
                .show();
    }

    /**
     * Replaces any showing progress dialog with an indeterminate one that the user cannot cancel.
     */
    private void showProgressDlg(String message) {

        dismissProgressDlg();

        progDlg = ProgressDialog.show(mContext, "", message, true);
    }

    /**
     * Same as the one-argument form, except the flag decides whether back or an outside tap can
     * cancel it.
     */
    private void showProgressDlg(String message, boolean flag) {

        dismissProgressDlg();

        progDlg = ProgressDialog.show(mContext, "", message, true);
        progDlg.setCancelable(flag);
    }

    /**
     * Reports whether a progress dialog reference is held; dismissProgressDlg clears it.
     */
    private boolean isProgressDlgShowing() {

        return progDlg != null;
    }

    /**
     * Dismissing can throw IllegalArgumentException when the dialog's window is no longer
     * attached; it is caught, and progDlg is not cleared in that case.
     */
    private void dismissProgressDlg() {
        try{
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Check Camera Permission

    private boolean checkCameraPermission() {
        // When the permission is missing, the request is started and false is returned, so the
        // caller does nothing now; onRequestPermissionsResult opens the scanner if it is granted.
        if (ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return false;
        }
        return true;
    }

    /**
     * Requests only the camera; the answer arrives in onRequestPermissionsResult under
     * CAMERA_PERMISSION_RESULT.
     */
    private void requestCameraPermission() {
        String[] uiCameraPermission = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, uiCameraPermission, CAMERA_PERMISSION_RESULT);
    }


}
