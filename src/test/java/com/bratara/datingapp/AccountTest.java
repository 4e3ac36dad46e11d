package com.bratara.datingapp;

import static com.bratara.datingapp.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.os.Looper;
import android.widget.Spinner;

import com.bratara.datingapp.login.activity.LoginActivity;
import com.bratara.datingapp.login.fragment.FragmentLog;
import com.bratara.datingapp.login.fragment.FragmentSign;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.Profile;
import com.bratara.datingapp.main.fragment.*;
import com.mashape.unirest.http.Unirest;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BackendStub;

@RunWith(AppTestRunner.class)
public class AccountTest {

	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		// Kept so that tests can read its port; the runner loads stubs outside the sandbox, so
		// this is the one instance the app talks to.
		backend = backend();
	}

	@Test
	public void loginFormAsksForNameThenPassword() {
		LoginActivity login = loginForm();
		// Validation runs before any call, so the message is there at once; the name is checked
		// first, and the password message appears only once a name is typed.
		click(login, R.id.btnLogin);
		assertEquals("Please, input your name", text(login, R.id.txtLoginError));
		type(login, R.id.edtUserName, "alice");
		click(login, R.id.btnLogin);
		assertEquals("Please, input your password", text(login, R.id.txtLoginError));
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = loginForm();
		type(login, R.id.edtUserName, "alice");
		type(login, R.id.edtUserPwd, "bob1");
		click(login, R.id.btnLogin);
		// The refusal comes back from the backend asynchronously, hence the wait; no started
		// activity proves the main window never opened.
		waitUntil(() -> text(login, R.id.txtLoginError).equals("Your name or password is invalid"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginOpensMainMenuWithBalance() {
		ActivityMainWindow main = login("alice", "alice1");
		// Login stores the member's id, name and gender in Global statics, and the menu shows
		// alice's balance from the backend, 0.
		assertEquals("Balance : 0", text(main, R.id.txtBalance));
		assertEquals(1, Global.user_id);
		assertEquals("alice", Global.username);
		assertEquals("Female", Global.gender);
		assertTrue(screen(main) instanceof FragmentMainWindow);
	}

	@Test
	public void callsCrossTheNetworkOnlyEncrypted() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the tap local.
		try (ServerSocket tap = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> { // a proxy in between that keeps what the app sends
				try {
					while (true) {
						// Opens one backend connection per accepted app connection; two threads
						// copy each direction, and only the bytes going from app to backend are
						// kept in wire.
						Socket app = tap.accept(), proxy = new Socket("127.0.0.1", backend.port());
						new Thread(() -> pipe(proxy, app, new ByteArrayOutputStream())).start();
						new Thread(() -> pipe(app, proxy, wire)).start();
					}
				} catch (IOException closed) {
				}
			}).start();
			// From here the app's calls go to the tap; the finally block points them back at the
			// backend, so later tests aren't left on a closed socket.
			useProxy(tap.getLocalPort());
			ActivityMainWindow main = login("alice", "alice1");
			click(main, R.id.btnMainViewed);
			// Two viewed users on screen prove the request really crossed the tap.
			waitUntil(() -> main.findViewById(R.id.lstViewedUsers) != null
					&& ((ListView) main.findViewById(R.id.lstViewedUsers)).getCount() == 2);
		} finally {
			useProxy(backend.port());
		}
		// ISO-8859-1 maps each byte to one char, so any bytes decode and substring checks work on
		// the raw stream.
		String sent = wire.toString(StandardCharsets.ISO_8859_1);
		// The app must first open a CONNECT tunnel to port 443; after that the traffic must be
		// encrypted, so the password, form field names and endpoint name never appear.
		assertTrue(sent.startsWith("CONNECT www.service.example:443 "));
		for (String clear : new String[] { "alice1", "username=", "user_id=", "back_who_viewed" })
			assertFalse(clear, sent.contains(clear));
	}

	private static void pipe(Socket from, Socket to, ByteArrayOutputStream copy) {
		byte[] buffer = new byte[8192];
		// Closing both sockets when either side ends makes the opposite pipe's read fail too, so
		// both threads finish.
		try (from; to) {
			// read blocks until data arrives and returns -1 at end of stream, which ends the loop.
			for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
				copy.write(buffer, 0, n);
				to.getOutputStream().write(buffer, 0, n);
			}
		} catch (IOException closed) {
		}
	}

	@Test
	public void signUpRegistersAMemberWhoCanLogIn() {
		LoginActivity login = loginForm();
		click(login, R.id.btnSignUp);
		Spinner country = (Spinner) login.findViewById(R.id.spinSignCountry);
		waitUntil(() -> country.getCount() > 0); // the list comes in the background
		assertEquals(3, country.getCount());
		assertEquals("Ireland", country.getItemAtPosition(1));

		click(login, R.id.btnSignSubmit);
		// An empty form is refused locally with a dialog, before any request.
		assertEquals("Make sure you enter all items!", dialog());

		type(login, R.id.txtSignUsername, "erin");
		type(login, R.id.txtSignPassword, "erin1");
		type(login, R.id.txtSignEmail, "erin@example.com");
		type(login, R.id.txtSignBirthdate, "1996/5/6");
		type(login, R.id.txtSignCity, "Cork");
		type(login, R.id.txtSignState, "Munster");
		type(login, R.id.txtSignZipPostal, "T12");
		country.setSelection(1);
		click(login, R.id.btnSignSubmit);
		waitForDialog("Registered user successful");
		// Submitting the same form again shows that the backend rejects a duplicate username.
		click(login, R.id.btnSignSubmit);
		waitForDialog("Username already exists");

		click(login, R.id.btnSignBack);
		assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentLog);
		// The new member can log in straight away and starts with no credit.
		assertEquals("Balance : 0", text(login("erin", "erin1"), R.id.txtBalance));
	}

	@Test
	public void signUpLoadsCountriesInTheBackgroundAndReportsFailure() throws Exception {
		LoginActivity login = loginForm();
		// Opening sign-up while offline reports the failed country load in a dialog.
		try (Route offline = offline()) {
			click(login, R.id.btnSignUp);
			waitForDialog("Please, check your Network connection");
		}
		for (int id : new int[] { R.id.txtSignUsername, R.id.txtSignPassword, R.id.txtSignEmail, R.id.txtSignBirthdate,
				R.id.txtSignCity, R.id.txtSignState, R.id.txtSignZipPostal })
			type(login, id, "x");
		// Every text field is filled but there is no country to pick, and the form is still
		// refused: the country counts as an item.
		click(login, R.id.btnSignSubmit);
		assertEquals("Make sure you enter all items!", dialog());

		click(login, R.id.btnSignBack);
		try (Route held = holding()) {
			click(login, R.id.btnSignUp);
			Spinner country = (Spinner) login.findViewById(R.id.spinSignCountry);
			// Right after the click the spinner is empty while the reply is held, proving the
			// screen doesn't wait on the call.
			assertEquals(0, country.getCount());
			held.release();
			waitUntil(() -> country.getCount() == 3);
		}
	}

	@Test
	public void recreatedMainWindowStillUpdatesTheBalance() throws Exception {
		login("alice", "alice1");
		// Builds a second main window directly; its first balance read must land before recreate.
		ActivityController<ActivityMainWindow> controller = Robolectric.buildActivity(ActivityMainWindow.class).setup();
		waitUntil(() -> text(controller.get(), R.id.txtBalance).equals("Balance : 0"));
		// recreate destroys that activity and builds a new one, as on a configuration change; a
		// balance read started from the new instance must fill its own view.
		ActivityMainWindow main = controller.recreate().get();
		main.backMainWindow(null);
		waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 0"));

		try (Route held = holding()) { // it comes once another screen is shown
			main.backMainWindow(null);
			click(main, R.id.btnMainTopUp);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu's slide-out ends
			held.release();
			// No assertion follows: the test passes if the held reply, arriving after the menu was
			// replaced, throws nothing on the main thread while waitUntil pumps for a second.
			long end = System.currentTimeMillis() + 1000;
			waitUntil(() -> System.currentTimeMillis() > end);
		}
	}

	@Test
	public void menuOpensEachScreenAndItsBackButtonReturns() {
		ActivityMainWindow main = login("alice", "alice1");
		// Three parallel arrays: the menu button, the fragment it must show and that screen's back
		// button, matched by index.
		int[] buttons = { R.id.btnMainProfile, R.id.btnMainMessages, R.id.btnMainSearch, R.id.btnMainChat, R.id.btnMainFavorite,
				R.id.btnMainViewed, R.id.btnMainSMS, R.id.btnMainSendSms, R.id.btnMainTopUp };
		Class<?>[] screens = { FragmentProfile.class, FragmentMessageBoxs.class, FragmentSearch.class, FragmentChatUsers.class,
				FragmentFavorite.class, FragmentViewed.class, FragmentSMS.class, FragmentSendSms.class, FragmentTopUp.class };
		int[] backs = { R.id.btnProfileBack, R.id.btnMessageBoxsBack, R.id.btnSearchBack, R.id.btnChatUsersBack, R.id.btnFavoriteBack,
				R.id.btnViewedBack, R.id.btnSMSBack, R.id.btnBackMessage, R.id.btnTopUpBack };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(screens[i], screen(main).getClass());
			screen(main).getView().findViewById(backs[i]).performClick();
			assertTrue(screen(main) instanceof FragmentMainWindow);
			if (backs[i] != R.id.btnBackMessage) // backMainWindow re-reads the balance; Send SMS pops the back stack
				waitUntil(() -> text(main, R.id.txtBalance).equals("Balance : 0"));
		}
		click(main, R.id.btnMainLogout);
		// Logout starts the login screen and finishes the main window, so it isn't left
		// underneath.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void failedProfileReadIsShownOnTheMainWindow() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		try (Route offline = offline()) {
			// backMainWindow re-reads the member from the backend, so its failure surfaces as the
			// network dialog.
			main.backMainWindow(null);
			waitForDialog("Please, check your Network connection");
		}
	}

	@Test
	public void profileShowsAndSavesTheMember() {
		ActivityMainWindow main = login("alice", "alice1");
		click(main, R.id.btnMainProfile);
		waitUntil(() -> text(main, R.id.txtProfileName).equals("alice"));
		assertEquals("Number : 0711111111", text(main, R.id.txtDID));
		assertEquals("Female", text(main, R.id.txtProfileSex));
		assertEquals("1995/4/12", text(main, R.id.txtProflieAge));
		assertEquals("London, England, GB", text(main, R.id.txtProfileLocation));
		assertEquals("Balance : 0", text(main, R.id.txtBalance));
		Spinner hair = (Spinner) main.findViewById(R.id.spinProfileHair);
		String storedHair = (String) hair.getSelectedItem();
		// The stored hair value is selected, not the "Tell you later" entry.
		assertNotEquals("Tell you later", storedHair);

		hair.setSelection(1);
		type(main, R.id.txtProfileAboutme, "Likes hiking");
		click(main, R.id.btnProfileUpdate);
		// Update first asks for confirmation; only the positive button sends the save.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("Profile Saved successfully");

		click(main, R.id.btnProfileBack);
		click(main, R.id.btnMainProfile);
		// Reopening the profile reads it from the backend again, so these checks show the save
		// persisted.
		waitUntil(() -> text(main, R.id.txtProfileAboutme).equals("Likes hiking"));
		assertEquals(Global.hairArray[1], ((Spinner) main.findViewById(R.id.spinProfileHair)).getSelectedItem());
	}

	@Test
	public void pickedPhotoIsUploadedAndServed() throws Exception {
		ActivityMainWindow main = login("bob", "bob1");
		click(main, R.id.btnMainProfile);
		waitUntil(() -> text(main, R.id.txtProfileName).equals("bob"));
		click(main, R.id.imgProfilePhoto);
		// The photo tap starts a chooser; its intent is reused to deliver results to that same
		// request.
		Intent chooser = shadowOf(main).getNextStartedActivity();

		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = "photo bytes".getBytes();
		Files.write(photo.toPath(), bytes);
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		AlertDialog uploading = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> !uploading.isShowing());

		// Logging in again over plain Unirest returns the member record, whose photo field names
		// the stored file.
		JSONObject me = Unirest.post(Global.SEVER_URL + Global.LOGIN_URL).field("username", "bob").field("password", "bob1").asJson()
				.getBody().getObject();
		String stored = me.getString("photo");
		assertTrue(stored.endsWith(".jpg"));
		// getRealPhotoPath turns that name into the download address, and the served bytes must
		// match what was picked.
		assertArrayEquals(bytes, Unirest.get(Global.getRealPhotoPath(stored)).asBinary().getBody().readAllBytes());

		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/tmp/photo"))));
		// A file with no extension is refused with a dialog shown at once.
		assertEquals("No usable photo type", dialog());
	}

	@Test
	public void profileUpdateReportsFailureAndOutlivesTheScreen() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		// A reply missing every key makes the profile load fail into lblProfileError.
		try (Route bad = replying("{}")) {
			click(main, R.id.btnMainProfile);
			waitUntil(() -> text(main, R.id.lblProfileError).equals("Error occured in loading profile"));
		}
		try (Route offline = offline()) {
			click(main, R.id.btnProfileUpdate);
			answerDialog(AlertDialog.BUTTON_POSITIVE);
			AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
			waitUntil(() -> text(main, R.id.lblProfileError).equals("Please, check your Network connection"));
			// The wait dialog must be closed when the call fails, not left on screen.
			assertFalse(wait.isShowing());
		}
		try (Route held = holding()) {
			click(main, R.id.btnProfileUpdate);
			answerDialog(AlertDialog.BUTTON_POSITIVE);
			AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
			main.backMainWindow(null); // the screen is left before the reply comes
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its slide-out ends
			held.release();
			// Leaving the screen mid-call must neither keep the dialog open nor crash when the
			// late reply arrives.
			waitUntil(() -> !wait.isShowing());
		}
	}

	@Test
	public void photoPickedAsContentIsUploadedInTheBackground() throws Exception {
		ActivityMainWindow main = login("bob", "bob1");
		click(main, R.id.btnMainProfile);
		waitUntil(() -> text(main, R.id.txtProfileName).equals("bob"));
		click(main, R.id.imgProfilePhoto);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// A file URI without an extension is rejected before any upload.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///p")));
		assertEquals("No usable photo type", dialog());

		Uri picked = Uri.parse("content://photos/media/42");
		byte[] bytes = "gallery bytes".getBytes();
		// Registers Photos under the photos authority so that the resolver reports image/jpeg for
		// the picked URI, while registerInputStream supplies its bytes.
		Robolectric.setupContentProvider(Photos.class, "photos");
		shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
		try (Route held = holding()) {
			shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
			AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog is already showing while the reply is held, so the upload runs
			// off the main thread.
			assertTrue(wait instanceof ProgressDialog && wait.isShowing());
			held.release();
			waitUntil(() -> !wait.isShowing());
		}
		JSONObject me = Unirest.post(Global.SEVER_URL + Global.LOGIN_URL).field("username", "bob").field("password", "bob1").asJson()
				.getBody().getObject();
		assertArrayEquals(bytes, Unirest.get(Global.getRealPhotoPath(me.getString("photo"))).asBinary().getBody().readAllBytes());
	}

	/** A gallery that says its pictures are JPEGs. */
	public static class Photos extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The MIME type the resolver reports for every URI of this authority.
		 */
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * These only satisfy ContentProvider's abstract methods.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// -- the rules these screens rest on --

	@Test
	public void spinnerFallsBackToTheLastEntry() {
		// Female is index 1 of sexArray; an unknown value such as Violet falls back to the last
		// index.
		assertEquals(1, Global.getSpinnerStrId(Global.sexArray, "Female"));
		assertEquals(Global.eyesArray.length - 1, Global.getSpinnerStrId(Global.eyesArray, "Violet"));
	}

	@Test
	public void photoPathDropsTheExtensionForItsFolder() {
		// For p2_1.jpg the folder is the base name and the file gets an s_ prefix; a name without
		// a dot comes back unchanged.
		assertEquals(Global.FILE_PATH + "/p2_1/s_p2_1.jpg", Global.getRealPhotoPath("p2_1.jpg"));
		assertEquals("abc", Global.getRealPhotoPath("abc"));
	}

	@Test
	public void profileLoadStopsAtTheFirstMissingKey() throws Exception {
		Profile profile = new Profile();
		// gender is present yet stays empty, so some key read after username and before gender is
		// missing here and stops the load; username, read earlier, is kept.
		profile.loadFromJSONObject(new JSONObject("{\"user_id\":\"7\",\"username\":\"x\",\"password\":\"\",\"gender\":\"Male\"}"));
		assertEquals("x", profile.username);
		assertEquals("", profile.gender);
	}

	@Test
	public void loginReplyOfAnotherTypeIsAnError() throws Exception {
		// The reply says OK but carries type SIGNUP; login must check the type and report an error
		// instead of opening the menu.
		try (Route other = replying("{\"type\":\"SIGNUP\",\"message\":\"OK\"}")) {
			LoginActivity login = loginForm();
			type(login, R.id.edtUserName, "alice");
			type(login, R.id.edtUserPwd, "alice1");
			click(login, R.id.btnLogin);
			waitUntil(() -> text(login, R.id.txtLoginError).equals("Error occured in login"));
		}
	}
}
