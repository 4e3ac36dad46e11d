package com.bratara.datingapp;

import static com.bratara.datingapp.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.fragment.*;
import com.bratara.datingapp.util.PaymentsConfig;
import com.bratara.datingapp.util.PurchaseWebView;
import com.bratara.datingapp.util.Subscriptions;
import com.mashape.unirest.http.Unirest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

@RunWith(AppTestRunner.class)
public class CreditTest {

	/**
	 * The backend's single reply for a used, unknown or empty code.
	 */
	private static final String REFUSED = "Invalid or already used code";
	/**
	 * Matches a four-digit year followed by month, day, hours, minutes and seconds of two digits
	 * each, separated by dashes, a space and colons.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		backend = backend();
	}

	@Test
	public void redeemCodeCreditsTheMemberOnce() {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainTopUp);
		click(main, R.id.btnTopUpRedeem);
		assertTrue(screen(main) instanceof FragmentRedeem);
		backend.addRedeemCode("GIFT5", 5);
		assertEquals("Top-up successful: 5 credits added", redeem(main, "GIFT5"));
		assertEquals("Top-UP", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The first use of GIFT5 succeeds, and the same code again is refused, so a code credits
		// only once.
		for (String code : new String[] { "GIFT5", "NOSUCH", "" })
			assertEquals(REFUSED, redeem(main, code));
		click(main, R.id.btnRedeemBack);
		// Back at the menu the balance is read again: 0 plus the 5 redeemed.
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 5"));
	}

	@Test
	public void smsBoxListsInboxAndSentAndDeletes() throws Exception {
		// Member 2 sends alice one SMS and alice sends two; each sms call pays for itself with one
		// credit.
		sms(2, "0711111111", "Hello alice");
		sms(1, "0733333333", "Hi carol");
		sms(1, "0744444444", "Hi dave");
		ActivityMainWindow main = login("alice", "alice1");
		ListView list = openSmsBox(main);
		// Inbox rows show the sender's number, here member 2's.
		assertEquals(List.of("0722222222|Hello alice"), rows(list)); // the inbox, shown at once
		click(main, R.id.lblBtnInBox2);
		assertEquals(List.of("0722222222|Hello alice"), rows(list));
		assertTrue(cell(list, 0, R.id.lblSmsTime).matches(TIME));
		click(main, R.id.lblBtnSent2);
		// Sent rows show the recipient, newest first: dave was sent after carol.
		assertEquals(List.of("0744444444|Hi dave", "0733333333|Hi carol"), rows(list));

		View second = row(list, 1);
		second.findViewById(R.id.btnSmsDelete).performClick();
		assertEquals("Are you sure want to delete SMS?", dialog());
		// Cancel only closes the dialog, so both rows stay.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		second.findViewById(R.id.btnSmsDelete).performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// The removal finishes in the background, hence the wait.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("0744444444|Hi dave"), rows(list));

		click(main, R.id.btnSMSBack);
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 0"));
		ListView again = openSmsBox(main);
		click(main, R.id.lblBtnSent2);
		// Reopening reads from the backend, so the deletion persisted.
		assertEquals(List.of("0744444444|Hi dave"), rows(again));
		click(main, R.id.lblBtnInBox2);
		assertEquals(List.of("0722222222|Hello alice"), rows(again));
	}

	@Test
	public void smsScreensEndTheirWaitAndSayWhenACallFails() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainSendSms);
		try (Route route = replying("{}")) { // a reply without its keys
			// Such a reply counts as a failed send and gets the same message as a bad number.
			assertEquals("SMS sending failed. Please check your destination number.", sendSms(main, "0722222222", "Hi bob"));
		}
		click(main, R.id.btnBackMessage);
		try (Route route = offline()) {
			int toasts = ShadowToast.shownToastCount();
			openSmsBox(main);
			// Exactly one toast per failed load, and openSmsBox returning shows that its loading
			// dialog was closed.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed"));
		}
	}

	@Test
	public void sendSmsChargesOneCreditAndReachesTheNumbersOwner() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainSendSms);
		String empty = "Make sure you enter a number in format 07XXXXXXXX and message!";
		// Either field empty gives the same format message.
		assertEquals(empty, sendSms(main, "0722222222", ""));
		assertEquals(empty, sendSms(main, "", "Hi bob"));
		// With a zero balance, even a valid number is refused.
		assertEquals("Not enough credit. Please check your balance.", sendSms(main, "0722222222", "Hi bob"));
		credit(1, 2);
		// After two credits, a malformed number still fails.
		assertEquals("SMS sending failed. Please check your destination number.", sendSms(main, "12345", "Hi bob"));
		// One credit is charged for the sent SMS, so the balance goes from 2 to 1.
		assertEquals("SMS sent successfully.", sendSms(main, "0722222222", "Hi bob"));

		click(main, R.id.btnBackMessage);
		ListView sent = openSmsBox(main);
		click(main, R.id.lblBtnSent2);
		assertEquals(List.of("0722222222|Hi bob"), rows(sent));
		click(main, R.id.btnSMSBack);
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 1")); // the bad number cost nothing

		ActivityMainWindow bob = login("bob", "bob1");
		ListView inbox = openSmsBox(bob);
		click(bob, R.id.lblBtnInBox2);
		// Bob's inbox shows alice's number as the sender, so the SMS reached the number's owner.
		assertEquals(List.of("0711111111|Hi bob"), rows(inbox));
	}

	@Test
	public void topUpMenuOpensThePaymentPagesWithoutCrediting() {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainTopUp);
		assertTrue(screen(main) instanceof FragmentTopUp);
		click(main, R.id.btnTopUpPayForIt);
		assertTrue(screen(main) instanceof FragmentPayForIt);
		click(main, R.id.btnPayForItAmounts);
		assertTrue(screen(main) instanceof FragmentPaymentSettingsPF);
		click(main, R.id.btnPF150);
		// 1.50 is the amount stored for btnPF150, passed in the page's query.
		assertEquals(Global.SEVER_URL + Global.PAYFORIT_URL + "?payvalue=1.50", page(main, PurchaseWebView.class));
		click(main, R.id.btnPFBack);
		// Opening the page credits nothing; the balance stays 0.
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 0"));

		click(main, R.id.btnMainTopUp);
		click(main, R.id.btnTopUpPayPal);
		assertEquals(Global.SEVER_URL + Global.PAYPAL_URL, page(main, PaymentsConfig.class));
		// The top-up screen is still current, because Robolectric doesn't run the started
		// activity.
		click(main, R.id.btnTopUpSubscriptions);
		assertEquals(Global.SEVER_URL + Global.SUBSCRIPTIONS_URL, page(main, Subscriptions.class));
		click(main, R.id.btnTopUpBack);
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 0"));
	}

	// -- the rules these screens rest on --

	@Test
	public void eachAmountButtonOpensThePageForTheAmountOnItsLabel() {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainTopUp);
		click(main, R.id.btnTopUpPayForIt);
		click(main, R.id.btnPayForItAmounts);
		int[] amounts = { R.id.btnPF25, R.id.btnPF50, R.id.btnPF1, R.id.btnPF150, R.id.btnPF300, R.id.btnPF500, R.id.btnPF900,
				R.id.btnPF10 };
		for (int id : amounts) {
			String label = ((Button) main.findViewById(id)).getText().toString(); // "£0.25"
			click(main, id);
			// substring(1) drops the currency sign, so "£0.25" gives payvalue=0.25; the label is
			// the failure message.
			assertEquals(label, Global.SEVER_URL + Global.PAYFORIT_URL + "?payvalue=" + label.substring(1),
					page(main, PurchaseWebView.class));
		}
	}

	// -- helpers --

	/** Gives the member credit the only way there is: a code added to the backend and redeemed. */
	private void credit(int userId, int credits) throws Exception {
		// nanoTime makes each code new, so repeated calls are never refused as already used.
		String code = "C" + userId + "-" + System.nanoTime();
		backend.addRedeemCode(code, credits);
		// Posts straight to the redeem endpoint, skipping the UI; the reply isn't checked.
		Unirest.post(Global.SEVER_URL + Global.REDEEM_URL).field("user_id", "" + userId).field("code", code).asJson();
	}

	/** An SMS sent by that member, given one credit for it. */
	private void sms(int userId, String to, String text) throws Exception {
		credit(userId, 1);
		// The send endpoint takes the sender's id as user, plus smsto and message; any reply other
		// than OK fails the test.
		String reply = Unirest.post(Global.SEVER_URL + Global.SMS_SEND_URL).field("user", "" + userId).field("smsto", to)
				.field("message", text).asJson().getBody().getObject().getString("message");
		assertEquals("OK", reply);
	}

	private static String redeem(ActivityMainWindow main, String code) {
		type(main, R.id.edtRcode, code);
		// The click's outcome is read back through reply as a string.
		return reply(() -> click(main, R.id.btnRcode));
	}

	private static String sendSms(ActivityMainWindow main, String to, String text) {
		type(main, R.id.txtSMSSendTo, to);
		type(main, R.id.txtSMSSendContent, text);
		return reply(() -> click(main, R.id.btnSmsSend));
	}

	/** Opens the SMS box from the menu and waits until its "Loading message..." is gone. */
	private static ListView openSmsBox(ActivityMainWindow main) {
		click(main, R.id.btnMainSMS);
		assertTrue(screen(main) instanceof FragmentSMS);
		// The loading dialog must already be showing right after the click for this to catch it.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> !loading.isShowing());
		return (ListView) main.findViewById(R.id.lstMessageSMS);
	}

	private static String cell(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	/** "number|text" of each row shown. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(cell(list, i, R.id.lblSmsFrom) + "|" + cell(list, i, R.id.lblSmsMessage));
		return rows;
	}

	/** The URL the WebView of the activity just started opens. */
	private static String page(Activity from, Class<? extends Activity> cls) {
		// getNextStartedActivity consumes the intent, so each call sees the next start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Robolectric doesn't launch started activities, so the intent is used to build and set
		// one up here.
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		// setContentView(webView) makes the WebView the only child of the content frame.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}
}
