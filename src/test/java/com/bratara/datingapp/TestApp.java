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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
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

	private static BackendStub stub;

	private TestApp() {
	}

	/** The backend with its seed data only, and Unirest going through it. */
	public static BackendStub backend() throws IOException {
		if (stub == null) {
			stub = BackendStub.start(0);
			useProxy(stub.port());
		}
		stub.reset();
		return stub;
	}

	/** Sends the app's requests to the HTTP proxy on this machine at that port. */
	public static void useProxy(int port) {
		Unirest.setProxy(new HttpHost("127.0.0.1", port));
	}

	/** Runs the main looper until done holds, while network callbacks arrive on their threads. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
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
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of the list, as its adapter makes it, listeners included. */
	public static View row(ListView list, int i) {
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
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityMainWindow main = Robolectric.buildActivity(ActivityMainWindow.class, next).setup().get();
		waitUntil(() -> text(main, R.id.txtBalance).matches("Balance : \\d+"));
		return main;
	}

	/** The fragment shown in the main window's container. */
	public static Fragment screen(ActivityMainWindow main) {
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Where the app's calls go instead of straight to the backend, until close(). */
	public static final class Route implements AutoCloseable {
		private final HttpServer server;
		private final CountDownLatch gate = new CountDownLatch(1);

		private Route(HttpServer server) {
			this.server = server;
		}

		/** Lets held calls through. */
		public void release() {
			gate.countDown();
		}

		@Override
		public void close() {
			release();
			if (server != null)
				server.stop(0);
			useProxy(stub.port());
		}
	}

	/** The app's calls meet a closed port, as with no network. */
	public static Route offline() throws IOException {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		useProxy(closed.getLocalPort());
		return new Route(null);
	}

	/** Every call is answered with this body. */
	public static Route replying(String body) throws IOException {
		return route(exchange -> answer(exchange, 200, body.getBytes()));
	}

	/**
	 * Every call reaches the backend only once release() is called, or after 3 s: a tap whose
	 * call blocks the main thread returns late, with its reply already handled.
	 */
	public static Route holding() throws IOException {
		return route(null);
	}

	private static Route route(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		Route route = new Route(server);
		server.createContext("/", handler != null ? handler : exchange -> {
			try {
				route.gate.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			forward(exchange);
		});
		server.start();
		useProxy(server.getAddress().getPort());
		return route;
	}

	/** Passes the call on to the backend, session cookie included both ways. */
	private static void forward(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		HttpURLConnection to = (HttpURLConnection) ex.getRequestURI().toURL()
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", stub.port())));
		to.setRequestMethod(ex.getRequestMethod());
		for (String header : new String[] { "Cookie", "Content-Type" })
			if (ex.getRequestHeaders().containsKey(header))
				to.setRequestProperty(header, ex.getRequestHeaders().getFirst(header));
		if (body.length > 0) {
			to.setDoOutput(true);
			to.getOutputStream().write(body);
		}
		if (to.getHeaderField("Set-Cookie") != null)
			ex.getResponseHeaders().add("Set-Cookie", to.getHeaderField("Set-Cookie"));
		answer(ex, to.getResponseCode(), to.getInputStream().readAllBytes());
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Every call is held as with holding(), then answered with this body: a session call needs no session. */
	public static Route holding(String body) throws IOException {
		Route[] held = { null };
		held[0] = route(exchange -> {
			try {
				held[0].gate.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, 200, body.getBytes());
		});
		return held[0];
	}
}
