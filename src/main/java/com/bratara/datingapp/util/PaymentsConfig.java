/*
 * Reuses PurchaseWebView's onCreate and WebView; only the URL changes, built from two Global
 * constants.
 */
package com.bratara.datingapp.util;

import com.bratara.datingapp.Global;

/**
 * Opens the backend's PayPal payment page; the payment itself isn't rebuilt here.
 */
public class PaymentsConfig extends PurchaseWebView {

	@Override
	protected String pageUrl() {
		return Global.SEVER_URL + Global.PAYPAL_URL;
	}
}
