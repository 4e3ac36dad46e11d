/*
 * Shares one backend server across tests and drives the app's screens through Robolectric.
 * backend() starts the server once, makes its generated certificate trusted through the JSSE
 * trust-store properties and points Unirest at it as a proxy; later calls only reset its data. The
 * view helpers tap or type and then run the main looper, while waitUntil alternates running the
 * looper with checking a condition, so replies from network threads can post back. A route
 * installs the server's single interception filter, and closing it removes the filter, so each
 * route belongs in try-with-resources.
 */
package com.bratara.datingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.datingapp.login.activity.LoginActivity;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.mashape.unirest.http.Unirest;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BackendStub;

/**
 * Starts the backend stand-in (stubs/) once, points the app's HTTP client at it as its proxy, and
 * drives the screens as a user would.
 */
public final class TestApp {

	/**
	 * Set by the first backend() call; route helpers use it, so backend() must run before any
	 * route.
	 */
	private static BackendStub stub;

	private TestApp() {
	}

	/** The backend with its seed data only, and Unirest going through it. */
	public static BackendStub backend() throws IOException {
		if (stub == null) {
			stub = BackendStub.start(0);
			// These must be set before the first TLS connection, because the default SSL context
			// reads them when it is first built.
			System.setProperty("javax.net.ssl.trustStore", stub.keyStore().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", BackendStub.KEY_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			useProxy(stub.port());
		}
		stub.reset();
		return stub;
	}

	/** Sends the app's requests to the HTTP proxy on this machine at that port, on new connections. */
	public static void useProxy(int port) {
		// The app's HTTPS calls reach this address as CONNECT requests, which the server tunnels
		// to its HTTPS side.
		Unirest.setProxy(new HttpHost("127.0.0.1", port));
	}

	/** Runs the main looper until done holds, while network callbacks arrive on their threads. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper runs before each check, so the condition sees work already posted; the 10
			// ms sleep gives network threads time to post, within 10 s in all.
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	public static void tap(View view) {
		view.performClick();
		// performClick runs the listener at once; idle() then runs what it posted, such as screen
		// changes.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of the list, as its adapter makes it, listeners included. */
	public static View row(ListView list, int i) {
		// Passing no view to reuse makes the adapter build a new row each time.
		return list.getAdapter().getView(i, null, list);
	}

	/** The message of the newest dialog, or null. */
	public static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void waitForDialog(String message) {
		waitUntil(() -> message.equals(dialog()));
	}

	/** The message of the next dialog (not a progress one) that the tap brings up. */
	public static String reply(Runnable tap) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap.run();
		waitUntil(() -> {
			AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
			// Matched by identity with the dialog from before the tap; ProgressDialog extends
			// AlertDialog, so a wait dialog would otherwise count as the answer.
			return now != before && !(now instanceof ProgressDialog);
		});
		return dialog();
	}

	/** Presses a button of the newest dialog (AlertDialog.BUTTON_POSITIVE: ok, yes). */
	public static void answerDialog(int which) {
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
	}

	public static LoginActivity loginForm() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Logs in through the login form and returns the main window once it shows the balance. */
	public static ActivityMainWindow login(String name, String password) {
		LoginActivity login = loginForm();
		type(login, R.id.edtUserName, name);
		type(login, R.id.edtUserPwd, password);
		click(login, R.id.btnLogin);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Robolectric only records the started intent, so the main window is built from it here;
		// getNextStartedActivity also removes it from the record.
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityMainWindow main = Robolectric.buildActivity(ActivityMainWindow.class, next).setup().get();
		// The balance line appears only once the profile load has filled it in.
		waitUntil(() -> text(main, R.id.txtBalance).matches("Balance : \\d+"));
		return main;
	}

	/** The fragment shown in the main window's container. */
	public static Fragment screen(ActivityMainWindow main) {
		// Runs pending work first so a screen change that is still queued is committed before the
		// lookup.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** What a route does with each call: answer it, or pass it on to the backend with chain.doFilter(exchange). */
	public interface Step {
		void take(HttpExchange exchange, Filter.Chain chain) throws IOException;
	}

	/** A detour of the app's calls, on their way into the backend, until close(); the session stays. */
	public static final class Route implements AutoCloseable {
		/**
		 * Plain routes get a latch already at zero, so release() does nothing for them.
		 */
		private final CountDownLatch gate;

		private Route(CountDownLatch gate) {
			this.gate = gate;
		}

		/** Lets held calls through. */
		public void release() {
			gate.countDown();
		}

		@Override
		public void close() {
			release();
			// Release comes first, so calls still waiting at the gate go on to the backend before
			// the filter is removed.
			stub.intercept(null);
		}
	}

	public static Route route(Step step) {
		return route(new CountDownLatch(0), step);
	}

	private static Route route(CountDownLatch gate, Step step) {
		// The server holds one interception at a time: a new route replaces the one before it.
		stub.intercept(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				step.take(exchange, chain);
			}

			@Override
			public String description() {
				return "a test's route";
			}
		});
		return new Route(gate);
	}

	/** Each call's connection closes with no answer, as when the network fails. */
	public static Route offline() {
		return route((exchange, chain) -> {
			throw new IOException("no network");
		});
	}

	/** Every call is answered with this body. */
	public static Route replying(String body) {
		return route((exchange, chain) -> {
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			// The chain is never called, so the backend never sees these calls or changes its
			// state.
			exchange.close();
		});
	}

	/**
	 * Every call reaches the backend only once release() is called, or after 3 s: a tap whose
	 * call blocks the main thread returns late, with its reply already handled.
	 */
	public static Route holding() {
		CountDownLatch gate = new CountDownLatch(1);
		return route(gate, (exchange, chain) -> {
			try {
				// The wait ends after 3 s without a release, and the call is then passed on
				// anyway; an interrupt also lets it through, with the interrupt flag restored.
				gate.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			chain.doFilter(exchange);
		});
	}
}
