/*
 * Displays one legal document chosen by the mode extra: four modes load a remote terms page into
 * the WebView, and the license mode reads a bundled asset into the TextView, hiding the other view
 * in each case. getWebView prepares the WebView and installs a client that reloads the same page
 * after a load error, with one retry counter for the activity. getStringFromAssets reads an asset
 * file line by line into a string.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solronix.finevu2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SettingTextActivity extends BaseActivity {

	private WebView mWebView;
	private TextView textView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_text);
		
		// TOP bar
		topBarRBtn.setVisibility(View.INVISIBLE);
		topBarLBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleImg.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);
		
		mWebView = (WebView) findViewById(R.id.web_page);
		textView = (TextView) findViewById(R.id.text_page);
		
		/**
		 * Show the terms page or the license text for the selected mode
		 */
		if (getIntent().getStringExtra("mode").equals("role")) {
			titleText.setText(getString(R.string.setting_main_row8));
			mWebView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			getWebView(1);
			
		} else if (getIntent().getStringExtra("mode").equals("license")) {
			titleText.setText(getString(R.string.setting_main_row9));
			textView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			// A missing or unreadable asset yields an empty string, so the page is left blank
			// rather than failing.
			textView.append(getStringFromAssets("licenses/opensource.txt"));
			
		} else if (getIntent().getStringExtra("mode").equals("app")) {
			titleText.setText(getString(R.string.setting_role_row1));
			mWebView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			getWebView(2);
			
		} else if (getIntent().getStringExtra("mode").equals("location")) {
			titleText.setText(getString(R.string.setting_role_row2));
			mWebView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			getWebView(3);
			
		} else if (getIntent().getStringExtra("mode").equals("personal")) {
			titleText.setText(getString(R.string.setting_role_row3));
			mWebView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);	
			getWebView(4);
		} 
	}
	
	/**
	 * Counts reloads after load errors; it is checked before incrementing, so values 0 through 3
	 * pass and at most four reloads follow the first load.
	 */
	protected int webViewLoadCount = 0;

	private void getWebView(int caseNum) {
		// JavaScript is enabled, and history and cache are cleared before loading, so the page is
		// fetched again rather than served from a stored copy.
		mWebView.getSettings().setJavaScriptEnabled(true); 
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.clearHistory();
		mWebView.clearCache(true);
		switch(caseNum){
		
		case 1:
			
			// On a load error the same locale-chosen page is requested again while the counter
			// allows. For example, with the counter at 3 one more reload runs and raises it to 4,
			// after which further errors are ignored.
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (webViewLoadCount <= 3) {
						webViewLoadCount++;
						if (Locale.getDefault().getLanguage().equals("ko")){
							mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms.html");
						} else if (Locale.getDefault().getLanguage().equals("ja")) {
							mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_jpn.html");
						} else {
							mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_eng.html");
						}
					}
				}
			});

			// The language code picks the page: ko and ja have their own pages, and every other
			// language gets the English one.
			if (Locale.getDefault().getLanguage().equals("ko")){
				mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms.html");
			} else if (Locale.getDefault().getLanguage().equals("ja")) {
				mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_jpn.html");
			} else {
				mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_eng.html");
			}
			
			break;
		
		case 2:
			
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (webViewLoadCount <= 3) {
						webViewLoadCount++;
						mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_1.html");
					}
				}
			});
			
			mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_1.html");
			
			break;
			
		case 3:
			
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (webViewLoadCount <= 3) {
						webViewLoadCount++;
						mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_2.html");
					}
				}
			});
			
			mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_2.html");
			
			break;
			
		case 4:
			
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (webViewLoadCount <= 3) {
						webViewLoadCount++;
						mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_6.html");
					}
				}
			});
			
			mWebView.loadUrl("http://terms.vendor.example:8196/terms/app/terms_6.html");
			
			break;
		
		}
		
	}
	
	/**
	 * Returns the whole asset as UTF-8 text, or an empty string if opening, reader setup or
	 * reading fails. readLine strips each line terminator and a single newline is appended
	 * instead, so non-empty content always ends with a newline and CRLF files come back with LF
	 * only.
	 */
	private String getStringFromAssets(final String filename) {

		StringBuilder stringBuilder = new StringBuilder();
		InputStream inputStream;

		try {

			inputStream = getAssets().open(filename);

		} catch (IOException e) {

			e.printStackTrace();
			return "";
		}

		BufferedReader r;

		try {

			r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			return "";
		}

		try {

			String line;

			while ((line = r.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append("\n");
			}

			r.close();

		} catch (IOException e) {

			e.printStackTrace();
			return "";
		}

		return stringBuilder.toString();
	}
}
