/*
 * Runs a web payment flow in a WebView, opening it only when a stored session cookie exists and
 * passing that value to the page as sid. Pages that open new windows get a child WebView built in
 * onCreateWindow. Its client keeps http, https and javascript URLs inside and hands any other
 * scheme to an external app, falling back to the app store when that app is missing. The child
 * window also exposes onPayDone to page scripts as fineapp, and that call closes the activity.
 */
package com.solronix.finevu2.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

import java.net.URISyntaxException;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class ConnectedPayActivity extends BaseActivity {

	// URL schemes are matched case-insensitively against intent schemes, and the package ids build
	// store links when the matching app is absent.
	public class PaymentScheme {
		public static final String ISP = "ispmobile";
		public static final String BANKPAY = "kftc-bankpay";
		public static final String MOBIPAY = "cloudpay";
		public static final String HYUNDAI_APPCARD = "hdcardappcardansimclick";
		public static final String LOTTE_APPCARD = "lotteappcard";
		public static final String SAMSUNG_APPCARD = "mpocket.online.ansimclick";
		public static final String KB_APPCARD = "kb-acp";
		public static final String NH_APPCARD = "nhappcardansimclick";
		public static final String PACKAGE_ISP = "kvp.jjy.MispAndroid320";
		public static final String PACKAGE_BANKPAY = "com.kftc.bankpay.android";
		public static final String PACKAGE_HYUNDAI = "com.hyundaicard.appcard";
		public static final String PACKAGE_LOTTE = "com.lcacApp";
		public static final String PACKAGE_SAMSUNG = "kr.co.samsungcard.mpocket";
	}
	
	// Bridge whose methods page scripts call; its context is this activity, so its toasts show on
	// this screen.
	public class WebViewJavaScriptInterface{
		 
        private Context context;
     
        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

		@JavascriptInterface
        public void onPayDone(boolean done, String msg) {
			Logger.e(TAG, "################## onPayDone : "+done+", message : " + msg);
        	if(!done) {
        		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        	}
        	finish();
        }
    }

	private WebView mWebView;
	private static final String TAG = ConnectedPayActivity.class.getSimpleName();
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connected_pay);
		
		topBarRBtn.setVisibility(View.INVISIBLE);
		topBarLBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleImg.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);
		mWebView = (WebView)findViewById(R.id.web_page);
		titleText.setText(getString(R.string.connected_pay_title));
		openWebView();
	}

	private void openWebView() {
		String cookie = prefManager.getString("PREF_COOKIE", "");
		// An empty value means no session was saved; the screen then sets the app-wide
		// mbNeedPsKill flag, shows a restart notice and finishes before any WebView setup.
		if(cookie.length() <= 0) {
			Logger.d(TAG, "Unable to pay : Session ID is empty");
			Toast.makeText(getApplicationContext(), "사용자 확인을 위해 파인뷰 앱을 재실행 해주세요.", Toast.LENGTH_LONG).show();
			FinevuApp.mbNeedPsKill = true;
			finish();
			return;
		}
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// History and cache are cleared so each opening loads the payment page fresh.
		mWebView.clearHistory();
		mWebView.clearCache(true);

		mWebView.dispatchWindowFocusChanged(true);
		mWebView.dispatchSetSelected(true);
		mWebView.setFocusable(true);

		mWebView.setFocusableInTouchMode(false);
		mWebView.setVerticalFadingEdgeEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows supported, window.open calls reach onCreateWindow below instead of
		// replacing the current page.
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				Logger.d(TAG, "# onCreateWindow");

				// Removing earlier children keeps at most one popup attached directly to the
				// parent view.
				view.removeAllViews();

				Context context = view.getContext();
				final WebView childView = new WebView( context );
				childView.getSettings().setJavaScriptEnabled( true );
				childView.getSettings().setDomStorageEnabled(true);
				childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

				// The mixed content and third-party cookie settings need API 21, so older devices
				// skip them.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					childView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);  // 일부 웹뷰 mixed content 대응을 위해..
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.setAcceptThirdPartyCookies(childView,true);
				}
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
					childView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}

				// Reusing this client means windows opened from the popup are nested into it in
				// the same way.
				childView.setWebChromeClient( this );
				childView.setFocusable(true);
				childView.setFocusableInTouchMode(true);
				childView.setVerticalFadingEdgeEnabled(false);
				childView.setVerticalScrollBarEnabled(true);
				childView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

				childView.setWebViewClient( new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("http://") || url.startsWith("HTTP://") ||
								url.startsWith("https://") || url.startsWith("HTTPS://") || url.startsWith("javascript:")) {
							// 웹페이지 내부에서 이동을 원하는 경우 url에 http:// 또는 https://를 붙임.
							// 여기에 작성되지 않으면 앱내장웹뷰에서는 새창(인터넷앱)이 뜸.
							return false;
						} else {
							Intent intent = null;
							try {
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								final String dataString = intent.getDataString();
								// Without data there is nothing to launch, so the WebView loads
								// the URL itself.
								if (dataString == null) return false;
								final Uri uri = Uri.parse(dataString);
								childView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));    // App 설치 및 실행
								return true;
							} catch (URISyntaxException ex) {
								// Falls through to return false, which leaves the URL to the
								// WebView.
								Logger.e("<INIPAYMOBILE>", "URI syntax error : " + url + ":" + ex.getMessage());
							} catch (ActivityNotFoundException e) {
								if (intent == null)  return false;

								try {
									// Known payment schemes map to fixed store packages; otherwise
									// an intent URL that names a package opens that package's
									// store page.
									if (handleNotFoundPaymentScheme(childView.getContext(), intent.getScheme()))
										return true;

									String packageName = intent.getPackage();
									if (packageName != null) {
										childView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
										return true;
									}
								} catch (ActivityNotFoundException ignored) {
								}
							}
							return false;
						}
					}
				});

				// Only the popup gets the bridge; the main page loaded below does not.
				childView.addJavascriptInterface(new WebViewJavaScriptInterface(ConnectedPayActivity.this), "fineapp");

				view.addView(childView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Handing the new view to the transport and sending the message completes window
				// creation, and returning true tells WebView that a window was made.
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(childView);
				resultMsg.sendToTarget();
				return true;
			}
		});

		// The session value travels as the sid query parameter.
		mWebView.loadUrl("http://prepay.example/mobile/select?sid="+cookie);
	}

	// Returns true after opening the store page for a recognized scheme and false otherwise,
	// including for a null scheme; the caller catches the exception if no store app exists.
	protected boolean handleNotFoundPaymentScheme(Context context, String scheme) {
		// 결제를 위해 설치가 필요한 앱으로 이동하도록 합니다.
		if (PaymentScheme.ISP.equalsIgnoreCase(scheme)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_ISP)));
			return true;
		} else if (PaymentScheme.BANKPAY.equalsIgnoreCase(scheme)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_BANKPAY)));
			return true;
		} else if (PaymentScheme.HYUNDAI_APPCARD.equalsIgnoreCase(scheme)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_HYUNDAI)));
			return true;
		} else if (PaymentScheme.LOTTE_APPCARD.equalsIgnoreCase(scheme)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_LOTTE)));
			return true;
		} else if (PaymentScheme.SAMSUNG_APPCARD.equalsIgnoreCase(scheme)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_SAMSUNG)));
			return true;
		}
		return false;
	}
}
