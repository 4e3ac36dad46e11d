/*
 * Hosts a WebView built in code as the whole content view and loads whatever pageUrl returns;
 * subclasses change only that URL.
 */
package com.bratara.datingapp.util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.main.activity.ActivityMainWindow;

/**
 * Payment is a billing service and isn't rebuilt here: this screen only opens the backend's
 * PayForIt purchase page, for the amount stored in ActivityMainWindow.payvalue under "payvalue".
 */
public class PurchaseWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(pageUrl());
	}

	protected String pageUrl() {
		// The stored amount becomes the payvalue query value: with 1.50 stored, the result is
		// SEVER_URL + PAYFORIT_URL + "?payvalue=1.50".
		return Global.SEVER_URL + Global.PAYFORIT_URL + "?payvalue=" + ActivityMainWindow.payvalue.getString("payvalue", "");
	}
}
