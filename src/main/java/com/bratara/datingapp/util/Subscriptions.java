/*
 * Inherits PurchaseWebView's screen and loading; overriding pageUrl changes only the target, to
 * the subscriptions address.
 */
package com.bratara.datingapp.util;

import com.bratara.datingapp.Global;

/**
 * Opens the backend's subscriptions page; the payment itself isn't rebuilt here.
 */
public class Subscriptions extends PurchaseWebView {

	@Override
	protected String pageUrl() {
		return Global.SEVER_URL + Global.SUBSCRIPTIONS_URL;
	}
}
