/*
 * Hosts the login and sign-up fragments in one container and switches between them with slide
 * animations. Login validates the two fields, shows a modal wait dialog and posts the credentials
 * asynchronously. An OK reply stores the user in Global, dismisses the dialog and replaces this
 * activity with the main window. Every failure path instead posts a text to UIHandler, which
 * dismisses the dialog and shows the text in txtLoginError.
 */
package com.bratara.datingapp.login.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.login.fragment.FragmentLog;
import com.bratara.datingapp.login.fragment.FragmentSign;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LoginActivity extends FragmentActivity {

	/**
	 * Both fragments are created on first use and then reused, so switching back and forth
	 * replaces the container with the same instances.
	 */
	private FragmentLog log = null;
	private FragmentSign sign = null;

	/**
	 * Set by loginProc and cleared by whichever of showLoginResult or onLoginSuccess runs first;
	 * the null checks there avoid dismissing twice.
	 */
	private ProgressDialog dlg_wait = null;
	private TextView error_text = null;
	/**
	 * Created during field initialisation on the main thread, so its messages run there and may
	 * touch views.
	 */
	private UIHandler ui_msg = new UIHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		log = new FragmentLog();
		getSupportFragmentManager().beginTransaction().add(R.id.container, log).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public void onClickSignUp(View v){

		if (sign == null) {
			sign = new FragmentSign();
		}
		// Going forward slides in from the left; onClickBack uses the right-hand animations for
		// the reverse move.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left).replace(R.id.container, sign)
				.commit();
	}

	public void onClickLogin(View v) {

		// -- Username --
		error_text = (TextView) findViewById(R.id.txtLoginError);
		EditText tv = (EditText) findViewById(R.id.edtUserName);
		// The name is trimmed, so an entry of only spaces counts as empty and no request is sent.
		String user = tv.getText().toString().trim();
		if ("".equals(user)) {
			error_text.setText("Please, input your name");

			if (tv.requestFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
			}
			return;
		}

		// -- Password --
		tv = (EditText) findViewById(R.id.edtUserPwd);
		// The password is not trimmed: spaces count as input and are sent as typed.
		String pwd = tv.getText().toString();
		if ("".equals(pwd)) {
			error_text.setText("Please, input your password");

			// Focus is moved to the empty field and the soft keyboard is requested, so the user
			// can type straight away.
			if (tv.requestFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
			}
			return;
		}

		// -- User Check --
		loginProc(user, pwd);
	}

	public void onClickBack(View v) {

		if (log == null) {
			log = new FragmentLog();
		}
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right).replace(R.id.container, log)
				.commit();
	}

	private void loginProc(String user, String pwd) {

		// Indeterminate and modal; it stays up until a reply, failure or cancel reaches
		// showLoginResult or onLoginSuccess.
		dlg_wait = ProgressDialog.show(this, "", "User checking...", true);

		error_text = (TextView) findViewById(R.id.txtLoginError);

		// Both values go as form fields, and the reply is handled in the callbacks below, off the
		// UI thread.
		Unirest.post(Global.SEVER_URL + Global.LOGIN_URL).header("accept", "application/json").field("username", user).field("password", pwd)
				.asJsonAsync(new Callback<JsonNode>() {

					public void failed(UnirestException e) {
						// -- runs off the UI thread, so report through the handler --
						Message msg = Message.obtain(ui_msg);
						msg.obj = "Please, check your internet connection";
						ui_msg.sendMessage(msg);
					}

					public void completed(HttpResponse<JsonNode> response) {

						try {

							JsonNode body = response.getBody();

							JSONObject result = body.getObject();

							if (result == null) {

								Message msg = Message.obtain(ui_msg);
								msg.obj = "Error occured in login";
								ui_msg.sendMessage(msg);
								return;
							}

							// -- Type --
							String data_type = "LOGIN";

							// A missing "type" or "message" key makes getString throw
							// JSONException, which ends in the same generic error as a wrong type.
							if (!data_type.equals(result.getString("type"))) {
								Message msg = Message.obtain(ui_msg);
								msg.obj = "Error occured in login";
								ui_msg.sendMessage(msg);
								return;
							}

							// -- Response message --
							String message = "OK";

							// Any message other than "OK" is reported as bad credentials.
							if (message.equals(result.getString("message"))) {

								// -- Save User --
								Global.user_id = result.getInt("user_id");
								Global.username = result.getString("username");
								Global.gender = result.getString("gender");
								Global.photo = result.getString("photo");

								onLoginSuccess();

							} else {

								Message msg = Message.obtain(ui_msg);
								msg.obj = "Your name or password is invalid";
								ui_msg.sendMessage(msg);
								return;
							}

						} catch (JSONException ex) {

							Message msg = Message.obtain(ui_msg);
							msg.obj = "Error occured in login";
							ui_msg.sendMessage(msg);

						} catch (Exception e) {

							Message msg = Message.obtain(ui_msg);
							msg.obj = "Error occured in login";
							ui_msg.sendMessage(msg);
						}
					}

					public void cancelled() {
						Message msg = Message.obtain(ui_msg);
						msg.obj = "The request has been cancelled";
						ui_msg.sendMessage(msg);
					}
				});
	}

	private void showLoginResult(String error) {

		if (dlg_wait != null) {
			dlg_wait.dismiss();
			dlg_wait = null;
		}
		// error_text was looked up in loginProc, so it is set before any reply can arrive here.
		error_text.setText(error);
	}

	private void onLoginSuccess() {

		if (dlg_wait != null) {
			dlg_wait.dismiss();
			dlg_wait = null;
		}

		// -- move Main Window --
		Intent i = new Intent(getApplicationContext(), ActivityMainWindow.class);
		startActivity(i);
		// Finishing removes the login screen, so Back from the main window does not return to it.
		finish();
	}

	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Every sender stores a String in obj, so toString gives the text to show.
			showLoginResult(msg.obj.toString());
			super.handleMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {

		// Back sends the whole task to the background instead of popping fragments. Leaving the
		// sign-up form therefore needs onClickBack.
		moveTaskToBack(true);
	}
}
