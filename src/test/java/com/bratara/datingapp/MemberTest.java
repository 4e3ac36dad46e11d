/*
 * Drives the member screens of the main window (search, member detail, message box, favourites,
 * who viewed me, chat) through Robolectric against the local backend that TestApp sets up, logging
 * in through the login form and tapping views as a user would. setUp resets the backend to its
 * seed data, so the messages, favourites, chats and sessions one test makes never reach the next.
 * Tests add extra state with direct Unirest posts (call, as), then check both what the screens
 * show and what the backend stored. TestApp's routes control the network: holding delays calls
 * until release, offline and replying force failures, and relay records request forms.
 */
package com.bratara.datingapp;

import static com.bratara.datingapp.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.*;
import com.bratara.datingapp.main.fragment.*;
import com.mashape.unirest.http.Unirest;

import java.io.ByteArrayInputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

@RunWith(AppTestRunner.class)
public class MemberTest {

	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		// backend() starts the server only on its first call and resets its data every time;
		// without the reset, a favourite added earlier would turn "Added to favorite successfully"
		// into the already-added reply.
		backend = backend();
	}

	@Test
	public void searchSendsTheFormListsMatchesAndOpensTheirDetail() throws Exception {
		// Concurrent map because the relay filter writes from the server's executor threads while
		// the test thread reads it.
		Map<String, String> forms = new ConcurrentHashMap<>();
		// Closing in finally clears the interception even when an assertion fails, so the next
		// test's calls are not recorded into this map.
		Route relay = relay(forms);
		try {
			ActivityMainWindow main = login("alice", "alice1");
			click(main, R.id.btnMainSearch);
			Spinner country = (Spinner) main.findViewById(R.id.spinSearchCountry);
			String[] countries = { "All Countries", "United Kingdom", "Ireland", "United States" };
			// The countries come from an asynchronous call, and before they arrive the spinner
			// holds only the "All Countries" entry; waiting for exactly four entries proves the
			// list is filled before it is read.
			waitUntil(() -> country.getCount() == countries.length);
			assertEquals(countries.length, country.getCount());
			for (int i = 0; i < countries.length; i++)
				assertEquals(countries[i], country.getItemAtPosition(i));
			int[] spinners = { R.id.spinSearchSex1, R.id.spinSearchSex2, R.id.spinAgeEnd, R.id.spinSearchMiles, R.id.spinSearchCountry };
			int[] picks = { 1, 0, 102, 2, 3 }; // Female seeking Male, ages 18 to 120 (row 102), 100 miles, United States
			for (int i = 0; i < spinners.length; i++)
				((Spinner) main.findViewById(spinners[i])).setSelection(picks[i]);
			type(main, R.id.txtSearchZipCode, "73301");
			click(main, R.id.btnSearch);
			waitUntil(() -> screen(main) instanceof FragmentSearchResult);
			// The form is compared as a set of raw key=value pairs, so field order does not
			// matter; values are not URL-decoded. The relay keys each form by request path, which
			// is why the lookup adds "/backend/". Country row 3 is sent as its code, US, not as
			// the name the spinner shows.
			assertEquals(Set.of("gender=Female", "gender_look=Male", "age_from=18", "age_to=120", "country=US", "search_mile=100",
					"search_zip=73301"), Set.of(forms.get("/backend/" + Global.SEARCH_URL).split("&")));

			ListView results = list(main, R.id.lstSearchResult, 1);
			// row() asks the adapter for a fresh row view, so these labels are read as the adapter
			// formats them, including the double spaces in the sex line.
			assertEquals(List.of("dave", "Age: 1998/3/3", "Location: Austin, TX, US", "Male  seeking  Female"),
					texts(row(results, 0), R.id.lblSearchUserName, R.id.lblSearchAge, R.id.lblSearchLocation, R.id.lblSearchSex));
			pick(results, 0);
			assertEquals("dave", text(main, R.id.txtDetailName));
			// Back from the detail returns to the result list and from there to the search form,
			// which checks the order the screens were stacked in.
			click(main, R.id.btnDetailBack);
			assertTrue(screen(main) instanceof FragmentSearchResult);
			click(main, R.id.btnBackSearchResult);
			assertTrue(screen(main) instanceof FragmentSearch);
		} finally {
			relay.close();
		}
	}

	/**
	 * Shows that the search form opens before its countries arrive and that a failed search still
	 * ends its wait dialog.
	 */
	@Test
	public void searchOpensBeforeItsCountriesArriveAndEndsAFailedSearch() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		Spinner country;
		// While the hold is in place the country call cannot reach the backend, so the spinner can
		// only show its single built-in entry.
		try (var held = holding()) {
			click(main, R.id.btnMainSearch);
			country = (Spinner) main.findViewById(R.id.spinSearchCountry);
			assertEquals(List.of(1, "All Countries"), List.of(country.getCount(), country.getSelectedItem()));
			held.release();
			waitUntil(() -> country.getCount() == 4);
		}
		Spinner from = (Spinner) main.findViewById(R.id.spinAgeStart);
		from.setSelection(0);
		// Position 0 of the age-start spinner must be the lowest age the app offers.
		assertEquals("18", from.getSelectedItem());
		// With the route offline the search call fails at the connection; after the route closes,
		// the test checks that the Toast reports the failure and that the wait dialog is no longer
		// showing.
		try (var off = offline()) {
			click(main, R.id.btnSearch);
			waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void memberDetailSendsAMessageAWinkAndAddsAFavouriteOnce() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		// The two viewers are listed newest view first, so row 0 is dave.
		ListView viewers = open(main, R.id.btnMainViewed, R.id.lstViewedUsers, 2);
		pick(viewers, 0);
		assertEquals(List.of("dave", "Number : 0744444444", "Male", "1998/3/3", "Austin, TX, US", "Black", "5   Feet   10   Inch",
				"Smoke Socially", "I study computer science and play in a band."),
				texts(screen(main).getView(), R.id.txtDetailName, R.id.txtDIDu, R.id.txtDetailSex, R.id.txtDetailAge, R.id.txtDetailLocation,
						R.id.txtDetailHair, R.id.txtDetailHeight, R.id.txtDetailSmoker, R.id.txtDetailAboutme));

		// The chat icon on the detail screen sends a wink, which the backend stores as a message
		// with the text the dialog shows; the inbox check below finds it.
		click(main, R.id.imgDetailChat);
		waitForDialog("Wink :)");
		assertEquals("Added to favorite successfully", reply(() -> click(main, R.id.imgDetailFavorite)));
		// The second add gets the backend's duplicate answer, and the screen shows its own text
		// for it (the misspelling is the app's).
		assertEquals("You have alrady added this member", reply(() -> click(main, R.id.imgDetailFavorite)));

		click(main, R.id.imgDetailMessage);
		assertEquals("dave", text(main, R.id.lblMessageSendTo));
		type(main, R.id.txtMessageSendContent, "Lunch on Sunday?");
		// The send is refused first with no subject and then with an empty message; reply() waits
		// for the refusal dialog, which shows that nothing was sent either time.
		assertRefused(main);
		type(main, R.id.txtMessageSendSubject, "Lunch?");
		type(main, R.id.txtMessageSendContent, "");
		assertRefused(main);
		type(main, R.id.txtMessageSendContent, "Lunch on Sunday?");
		click(main, R.id.btnMessageSend);
		waitForDialog("Message send successfully");

		// Read directly as dave; the inbox comes newest first, so the message is row 0 and the
		// earlier wink row 1.
		JSONArray inbox = new JSONObject(as("dave", Global.SHOW_MESSAGE_URL)).getJSONArray("message_inbox");
		assertEquals(2, inbox.length());
		assertEquals(List.of("alice", "Lunch?", "Lunch on Sunday?"), strings(inbox.getJSONObject(0), "username", "subject", "message"));
		assertEquals(List.of("alice", "Wink :)"), strings(inbox.getJSONObject(1), "username", "message"));
	}

	/**
	 * Shows that the favourite tap returns before its call is answered.
	 */
	@Test
	public void memberDetailAddsAFavouriteWithoutWaitingForIt() throws Exception {
		ActivityMainWindow main = login("alice", "alice1");
		pick(open(main, R.id.btnMainViewed, R.id.lstViewedUsers, 2), 0);
		try (var held = holding()) {
			click(main, R.id.imgDetailFavorite);
			// holding() lets a call through after at most 3 s; a tap that blocked the main thread
			// would return only after the reply, with the success dialog already showing, and this
			// check would fail.
			assertNotEquals("Added to favorite successfully", dialog());
			held.release();
			waitForDialog("Added to favorite successfully");
		}
	}

	@Test
	public void messageBoxShowsRepliesDeletesAndOpensTheOtherMember() throws Exception {
		// Seeds one inbox message for alice (member 1) and one sent message to carol (member 3);
		// as() logs in first, so each send runs under that member's session.
		as("bob", Global.MESSAGE_SEND_URL, "receiver_id", 1, "parent_id", 0, "subject", "Dinner?", "message", "Friday at eight?");
		as("alice", Global.MESSAGE_SEND_URL, "receiver_id", 3, "parent_id", 0, "subject", "Coffee?", "message", "Tomorrow?");
		ActivityMainWindow main = login("alice", "alice1");
		// One row at first, from the inbox; the sent tab is chosen next.
		ListView box = open(main, R.id.btnMainMessages, R.id.lstMessage, 1);
		click(main, R.id.lblBtnSent);
		assertEquals(List.of("carol", "Coffee?"), texts(row(box, 0), R.id.lblMsgUserName, R.id.lblMsgSubject));
		pick(box, 0);
		assertEquals("carol", text(main, R.id.txtDetailName));
		click(main, R.id.btnDetailBack);

		// The message box is shown anew after Back, so its ListView is looked up again instead of
		// reusing the old reference.
		box = list(main, R.id.lstMessage, 1);
		click(main, R.id.lblBtnInBox);
		assertEquals(List.of("bob"), texts(row(box, 0), R.id.lblMsgUserName));
		// The subject label is tapped, not the row: picking the row opens the other member's
		// detail (as above), while the subject opens the message itself.
		tap(row(box, 0).findViewById(R.id.lblMsgSubject));
		int[] shown = { R.id.lblMessageFrom, R.id.lblMessageTo, R.id.txtMessageSubject, R.id.txtMessageContent, R.id.btnMessageReply };
		assertEquals(List.of("bob", "alice", "Dinner?", "Friday at eight?", "Reply"), texts(screen(main).getView(), shown));
		// The first Reply press turns the view into a compose form: sender and receiver swap, the
		// subject is prefilled "RE: ", the content is cleared and the button becomes Send; the
		// second press at the next step sends it.
		click(main, R.id.btnMessageReply);
		assertEquals(List.of("alice", "bob", "RE: ", "", "Send"), texts(screen(main).getView(), shown));
		type(main, R.id.txtMessageSubject, "RE: Dinner?");
		type(main, R.id.txtMessageContent, "Yes, see you there");
		click(main, R.id.btnMessageReply);
		waitForDialog("Message reply successful");
		// Bob's newest inbox message is row 0, so this is the reply.
		JSONObject reply = new JSONObject(as("bob", Global.SHOW_MESSAGE_URL)).getJSONArray("message_inbox").getJSONObject(0);
		assertEquals(List.of("alice", "RE: Dinner?", "Yes, see you there"), strings(reply, "username", "subject", "message"));

		click(main, R.id.btnMessageBack);
		ListView inbox = list(main, R.id.lstMessage, 1);
		// The delete button asks for confirmation; only the positive button sends the delete,
		// after which both the list and alice's inbox on the backend are empty.
		tap(row(inbox, 0).findViewById(R.id.btnMsgDelete));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> inbox.getCount() == 0);
		assertEquals(0, new JSONObject(as("alice", Global.SHOW_MESSAGE_URL)).getJSONArray("message_inbox").length());
	}

	/**
	 * Shows that the message screens end their wait dialog and report failure when a call fails,
	 * whether the reply lacks its keys or the connection fails.
	 */
	@Test
	public void messageScreensEndTheirWaitAndSayWhenACallFails() throws Exception {
		as("bob", Global.MESSAGE_SEND_URL, "receiver_id", 1, "parent_id", 0, "subject", "Dinner?", "message", "Friday at eight?");
		ActivityMainWindow main = login("alice", "alice1");
		inbox(main, R.id.btnMainMessages);
		tap(row(list(main, R.id.lstMessage, 1), 0).findViewById(R.id.lblMsgSubject));
		click(main, R.id.btnMessageReply);
		type(main, R.id.txtMessageContent, "Yes");
		// Every call is answered with an empty JSON object while this route is open, so both the
		// reply send and the reload after Back get no keys to read.
		try (Route route = replying("{}")) { // replies without their keys
			assertEquals("Message reply fail", reply(() -> click(main, R.id.btnMessageReply)));
			assertLoadFails(main, R.id.btnMessageBack);
		}
		click(main, R.id.btnMessageBoxsBack);
		try (Route route = offline()) {
			// Offline, opening the message box from the menu must also end its wait and show a
			// "failed" Toast.
			assertLoadFails(main, R.id.btnMainMessages);
		}

		ActivityMainWindow again = login("alice", "alice1"); // afresh, on the menu with its balance shown
		inbox(again, R.id.btnMainMessages);
		// Picking the inbox row opens the sender's detail, from which a new message is composed.
		pick(list(again, R.id.lstMessage, 1), 0);
		click(again, R.id.imgDetailMessage);
		type(again, R.id.txtMessageSendSubject, "Hi");
		type(again, R.id.txtMessageSendContent, "Hello");
		try (Route route = replying("{}")) {
			assertEquals("Message send fail", reply(() -> click(again, R.id.btnMessageSend)));
			// The failed send must also close its wait dialog, not only show the failure.
			waitUntil(() -> !waiting());
		}
	}

	@Test
	public void favouritesOpenTheMemberAndDeleteOne() throws Exception {
		// Favourites are added directly for member 1 to members 2 and 4; the backend identifies
		// the owner by the user_id field, so no login is needed.
		call(Global.ADD_FAVOR_URL, "user_id", 1, "receiver_id", 2);
		call(Global.ADD_FAVOR_URL, "user_id", 1, "receiver_id", 4);
		ActivityMainWindow main = login("alice", "alice1");
		ListView favourites = open(main, R.id.btnMainFavorite, R.id.lstFavoriteUsers, 2);
		assertEquals(List.of("bob"), texts(row(favourites, 0), R.id.lblFavoriteUserName));
		pick(favourites, 1);
		assertEquals("dave", text(main, R.id.txtDetailName));
		click(main, R.id.btnDetailBack);

		ListView again = list(main, R.id.lstFavoriteUsers, 2);
		// The row is deleted through the same ListView reference, and the next checks use that
		// reference too, so the screen must drop the row from its adapter in place.
		assertEquals("Deleted to favorite successfully", reply(() -> tap(row(again, 0).findViewById(R.id.btnFavoriteDelete))));
		assertEquals(List.of("dave"), texts(row(again, 0), R.id.lblFavoriteUserName));
		assertEquals(1, again.getCount());
		// The favourites listing puts its rows under the key "message".
		JSONArray left = new JSONObject(call(Global.SHOW_FAVORITE_URL, "user_id", 1, "username", "alice")).getJSONArray("message");
		assertEquals(List.of(1, "dave"), List.of(left.length(), left.getJSONObject(0).getString("username")));
	}

	/**
	 * Shows that the favourites list is filled only when the main looper runs, and that a delete
	 * tap does not wait for its call.
	 */
	@Test
	public void favouritesFillOnTheMainThreadAndDeleteWithoutWaiting() throws Exception {
		call(Global.ADD_FAVOR_URL, "user_id", 1, "receiver_id", 2);
		ActivityMainWindow main = login("alice", "alice1");
		ListView favourites = openOnMainThread(main, R.id.btnMainFavorite, R.id.lstFavoriteUsers, 1);
		try (var held = holding()) {
			// With calls held, the tap must return before the delete reaches the backend; the
			// success dialog appears only after release.
			tap(row(favourites, 0).findViewById(R.id.btnFavoriteDelete));
			assertNotEquals("Deleted to favorite successfully", dialog());
			held.release();
			waitForDialog("Deleted to favorite successfully");
		}
		assertEquals(0, favourites.getCount());
	}

	@Test
	public void whoViewedMeListsViewersWithTheirDates() {
		ActivityMainWindow main = login("alice", "alice1");
		ListView viewers = open(main, R.id.btnMainViewed, R.id.lstViewedUsers, 2);
		// Viewers come newest first; the label adds the "Viewed Date : " prefix to the stored
		// date.
		assertEquals(List.of("dave", "Viewed Date : 2026-12-01"), texts(row(viewers, 0), R.id.lblViewedUserName, R.id.lblviewdate));
		assertEquals(List.of("bob", "Viewed Date : 2026-11-30"), texts(row(viewers, 1), R.id.lblViewedUserName, R.id.lblviewdate));
		pick(viewers, 1);
		assertEquals("bob", text(main, R.id.txtDetailName));
		// The detail location joins city, state and country.
		assertEquals("Manchester, England, GB", text(main, R.id.txtDetailLocation));
	}

	@Test
	public void whoViewedMeFillsItsListOnTheMainThread() throws Exception {
		openOnMainThread(login("alice", "alice1"), R.id.btnMainViewed, R.id.lstViewedUsers, 2);
	}

	@Test
	public void chatListsOnlineMembersAndShowsEachSideOnce() throws Exception {
		// Bob and carol log in through direct calls, so the backend lists them as online in the
		// order they logged in; alice is online too but is left out of her own list.
		call(Global.LOGIN_URL, "username", "bob", "password", "bob1");
		call(Global.LOGIN_URL, "username", "carol", "password", "carol1");
		ActivityMainWindow main = login("alice", "alice1");
		ListView users = open(main, R.id.btnMainChat, R.id.lstChatUsers, 2);
		int[] shown = { R.id.lblChatUserName, R.id.lblChatAge, R.id.lblChatLocation };
		// The age is computed against today's date, so the expected value follows the clock. The
		// location here shows city and country only.
		assertEquals(List.of("bob", "Age: " + Period.between(LocalDate.of(1990, 1, 5), LocalDate.now()).getYears(), "Location: Manchester, GB"),
				texts(row(users, 0), shown));
		assertEquals(List.of("carol"), texts(row(users, 1), R.id.lblChatUserName));

		pick(users, 0);
		// The send button is enabled only once the chat is open.
		waitUntil(() -> main.findViewById(R.id.btnSendChat).isEnabled());
		type(main, R.id.edtChatText, "Hi Bob");
		click(main, R.id.btnSendChat);
		ListView chat = list(main, R.id.lstChatView, 1);
		// Calling the chat URL as bob returns the same chat id as alice's side, since a pair
		// shares one chat; its msg_type is bob's id, so his line can be told apart from alice's.
		JSONObject bobSide = new JSONObject(call(Global.CHAT_URL, "user_id", 2, "username", "bob", "receiver_id", 1, "receiver_name", "alice"));
		call(Global.SEND_CHAT_URL, "chat_id", bobSide.getInt("chat_id"), "message", "Hello Alice", "message_type", bobSide.getString("msg_type"));
		waitUntil(() -> chat.getCount() >= 2);
		// Each round waits for a poll reply to be posted and then runs it; if lines were appended
		// per poll instead of matched by message_id, the count would grow past 2.
		for (int i = 0; i < 3; i++) { // polled again: each message still listed once (by message_id)
			awaitPosted();
			idle();
		}
		assertEquals(2, chat.getCount());
		// Alice's own line is right-aligned in a green bubble under her name; bob's is
		// left-aligned in yellow under his.
		assertLine(row(chat, 0), "Hi Bob", Gravity.RIGHT, R.drawable.bubble_green, R.id.txtMe, "alice");
		assertLine(row(chat, 1), "Hello Alice", Gravity.LEFT, R.drawable.bubble_yellow, R.id.txtYou, "bob");

		// The view polls while shown: end with its next poll queued, never run (Robolectric clears it), and none in flight.
		awaitPosted();
		Thread.sleep(300);
	}

	/**
	 * Shows that opening and sending a chat do not block the main thread, that one member's lines
	 * never show in another's chat, and that a line that fails to send stays in the input.
	 */
	@Test
	public void chatOpensAndSendsWithoutWaitingKeepsAnUnsentLineAndEachChatApart() throws Exception {
		call(Global.LOGIN_URL, "username", "bob", "password", "bob1");
		call(Global.LOGIN_URL, "username", "carol", "password", "carol1");
		// One line from bob and one from carol, each to alice.
		say(2, "bob", "Hello Alice");
		say(3, "carol", "Hi from Carol");
		ActivityMainWindow main = login("alice", "alice1");
		pick(openOnMainThread(main, R.id.btnMainChat, R.id.lstChatUsers, 2), 0);
		list(main, R.id.lstChatView, 1);
		click(main, R.id.btnBackChatView); // its polling ends
		ListView users = list(main, R.id.lstChatUsers, 2);
		try (var held = holding()) {
			pick(users, 1);
			// With the open call held, the new chat view must be empty rather than still listing
			// bob's lines.
			assertEquals(0, ((ListView) main.findViewById(R.id.lstChatView)).getAdapter().getCount()); // nothing of bob's chat
			assertFalse(main.findViewById(R.id.btnSendChat).isEnabled()); // the chat is still being opened
			held.release();
			// Waits until the open reply is posted but does not run it; the next block runs it.
			awaitPosted();
		}
		ListView chat = (ListView) main.findViewById(R.id.lstChatView);
		try (var held = holding()) {
			idle(); // the chat is open: its first poll goes out
			type(main, R.id.edtChatText, "Hi Carol");
			long start = System.currentTimeMillis();
			click(main, R.id.btnSendChat);
			// holding() delays a call for up to 3 s, so a send that waited for its call on the
			// main thread would take longer than the 2 s allowed here.
			assertTrue("the tap waited for its call", System.currentTimeMillis() - start < 2000);
			held.release();
			awaitPosted();
			// awaitPosted returns once the held poll's reply is queued; it has not run yet, so the
			// list is still empty.
			assertEquals(0, chat.getAdapter().getCount()); // the poll's reply is not yet in the list
			// The two lines are carol's and the one just sent; the RESULT log entry shows the
			// send's own reply was handled.
			waitUntil(() -> chat.getCount() == 2 && !ShadowLog.getLogsForTag("RESULT").isEmpty()); // the send's reply is in
		}
		type(main, R.id.edtChatText, "Are you there?");
		try (var off = offline()) {
			click(main, R.id.btnSendChat);
			waitForDialog("Please, check your Internet connection");
		}
		// The line that failed to send stays in the input.
		assertEquals("Are you there?", text(main, R.id.edtChatText));
		awaitPosted(); // ends with its next poll queued, none in flight
		Thread.sleep(300);
	}

	// -- the rules these screens rest on --

	@Test
	public void beansReadTheirOwnKeysOnlyThroughTheirOwnLoad() throws Exception {
		// One row that holds the keys of every bean, so each load below could take any of them.
		JSONObject row = new JSONObject("{user_id:'2',username:'bob',message_id:'7',parent_id:'0',posted_date:'d',message:'m',"
				+ "has_read:'0',poster_id:'2',subject:'s',fav_id:'9',view_date:'2026-12-01',SMSFROM:'07',MESSAGE:'t',TIMESTAMP:'x',ID:'5'}");
		MessageInfo message = new MessageInfo();
		FavoriteInfo favourite = new FavoriteInfo();
		SMSInfo sms = new SMSInfo();
		Profile viewed = new ViewedInfo();
		// The shared Profile load reads only the profile keys: username is set, but each bean's
		// own keys stay empty, except view_date, which ViewedInfo reads in this same load.
		for (Profile bean : new Profile[] { message, favourite, sms, viewed })
			bean.loadFromJSONObject(row);
		assertEquals(List.of("bob", "", "", "", "2026-12-01"),
				List.of(message.username, message.message_id, favourite.fav_id, sms.smsfrom, ((ViewedInfo) viewed).view_date));

		// Each bean's loadFromJSONOject reads its own keys.
		message.loadFromJSONOject(row);
		favourite.loadFromJSONOject(row);
		sms.loadFromJSONOject(row);
		assertEquals(List.of("7", "s", "9", "07", "5"), List.of(message.message_id, message.subject, favourite.fav_id, sms.smsfrom, sms.messageid));
	}

	@Test
	public void chatUserLoadStopsAtANonNumericAge() throws Exception {
		UserInfo user = new UserInfo();
		user.loadFromJSONObject(new JSONObject("{user_id:3,photo:'',gender:'Female',age:'adult',username:'carol',location:'Dublin, IE'}"));
		// The load stops at the age that is not a number: user_id and gender, read before it, are
		// set, age becomes -1, and username and location, read after it, stay empty.
		assertEquals(List.of("3", "Female", "-1", "", ""), List.of("" + user.user_id, user.gender, "" + user.age, user.username, user.location));
	}

	// -- helpers --

	/** A direct call with Unirest's sync client (its own session cookie); the reply's text. */
	private static String call(String url, Object... fields) throws Exception {
		// The fields alternate name and value; an odd count would throw on the last name. A
		// LinkedHashMap keeps the pairs in the given order.
		Map<String, Object> form = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i += 2)
			form.put((String) fields[i], fields[i + 1]);
		// asString returns the body whatever the status, so an error reply comes back as text
		// rather than an exception.
		return Unirest.post(Global.SEVER_URL + url).fields(form).asString().getBody();
	}

	/** call() logged in as that member (password: name + "1"). */
	private static String as(String name, String url, Object... fields) throws Exception {
		// The login sets the session cookie on Unirest's client, so the call that follows runs as
		// that member on endpoints that read the session.
		call(Global.LOGIN_URL, "username", name, "password", name + "1");
		return call(url, fields);
	}

	/** open(), checking that the reply reaches the list on the main thread only, not while the test holds that thread. */
	private static ListView openOnMainThread(ActivityMainWindow main, int button, int list, int count) throws Exception {
		// Runs any earlier work first, so the single task run below is this screen's build.
		idle();
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the screen is built and asks for its list
		ListAdapter rows = ((ListView) main.findViewById(list)).getAdapter();
		Thread.sleep(300); // the reply arrives meanwhile
		// The reply has arrived by now, yet the list is still empty: it is applied only when the
		// main looper runs, and list() below runs it and waits for the rows.
		assertEquals(0, rows.getCount());
		return list(main, list, count);
	}

	/** A chat line from that member to alice (user 1). */
	private static void say(int id, String name, String text) throws Exception {
		// The chat call as that member returns the pair's chat id and that member's msg_type,
		// which the line is then sent under.
		JSONObject side = new JSONObject(call(Global.CHAT_URL, "user_id", id, "username", name, "receiver_id", 1, "receiver_name", "alice"));
		call(Global.SEND_CHAT_URL, "chat_id", side.getInt("chat_id"), "message", text, "message_type", side.getString("msg_type"));
	}

	/** Opens a menu screen and returns its list once it holds count rows. */
	private static ListView open(ActivityMainWindow main, int button, int list, int count) {
		click(main, button);
		return list(main, list, count);
	}

	private static ListView list(ActivityMainWindow main, int id, int count) {
		// The null check covers a fragment whose view is not attached yet; the count must match
		// exactly, so extra rows also end in a timeout.
		waitUntil(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getCount() == count);
		return (ListView) main.findViewById(id);
	}

	private static void pick(ListView list, int i) {
		// The row comes from the adapter and the position doubles as the id; idle() then runs the
		// screen change the click starts.
		list.performItemClick(row(list, i), i, i);
		idle();
	}

	private static List<String> texts(View root, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids)
			texts.add(((TextView) root.findViewById(id)).getText().toString());
		return texts;
	}

	private static List<String> strings(JSONObject row, String... keys) throws Exception {
		List<String> strings = new ArrayList<>();
		for (String key : keys)
			strings.add(row.getString(key));
		return strings;
	}

	/** A wait dialog still shows. */
	private static boolean waiting() {
		// Looks at every dialog shown, not only the newest, so an older wait dialog left open
		// still counts.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The button opens the message box: its load ends its wait (and any before it) and says "failed..." in a Toast. */
	private static void assertLoadFails(ActivityMainWindow main, int button) {
		// The count is taken before the tap, so an earlier "failed" Toast cannot pass; exactly one
		// new Toast is required.
		int toasts = ShadowToast.shownToastCount();
		click(main, button);
		waitUntil(() -> !waiting());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed"));
	}

	/** Opens the message box with that button and shows its inbox once loaded. */
	private static void inbox(ActivityMainWindow main, int button) {
		click(main, button);
		// Waits for the load's dialog to close before choosing the inbox tab, so the tab shows
		// rows that have already arrived.
		waitUntil(() -> !waiting());
		click(main, R.id.lblBtnInBox);
	}

	private static void assertRefused(ActivityMainWindow main) {
		assertEquals("Make sure you enter a subject and message!", reply(() -> click(main, R.id.btnMessageSend)));
	}

	private static void assertLine(View row, String text, int side, int bubble, int nameId, String name) {
		TextView line = (TextView) row.findViewById(R.id.txtChatText);
		assertEquals(text, line.getText().toString());
		// Only the horizontal bits of the gravity are compared, so any vertical gravity on the
		// wrapper does not matter.
		assertEquals(side, ((LinearLayout) row.findViewById(R.id.wrapper)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// The background is identified by the drawable resource it was made from.
		assertEquals(bubble, shadowOf(line.getBackground()).getCreatedFromResId());
		assertEquals(List.of(name), texts(row, nameId));
	}

	/** Waits, without running it, until a network reply has posted work to the main looper. */
	private static void awaitPosted() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The main looper stays idle until a network reply posts work to it; the loop ends then
		// without running that work, with a 10 s limit.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Passes the app's requests on to the backend, keeping each call's form. */
	private static Route relay(Map<String, String> forms) {
		return route((ex, chain) -> {
			// The request body can be read only once; it is copied for the record and put back
			// with setStreams, so the backend handler still gets the whole form.
			byte[] body = ex.getRequestBody().readAllBytes();
			forms.put(ex.getRequestURI().getPath(), new String(body, StandardCharsets.UTF_8));
			ex.setStreams(new ByteArrayInputStream(body), null);
			chain.doFilter(ex);
		});
	}
}
