/*
 * Collects a destination number and message text, posts them with the signed-in user's id and name
 * to the server's SMS endpoint, and reports the outcome in a dialog. The send button checks only
 * that both fields are non-empty. SmsSend then shows a blocking wait dialog and starts an
 * asynchronous Unirest request. Its callback runs off the UI thread and reduces every reply or
 * failure to one of the tokens "success", "nocredit" or "error", passing it to UIHandler, which
 * turns the token into a dialog.
 */
package com.bratara.datingapp.main.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSendSms extends Fragment {

	private View rootView = null;
	private EditText etSubject = null;
	private EditText etsmsto = null;
	private EditText etSMSMessage = null;
	private ProgressDialog dlg_wait = null;
	/**
	 * Created with the fragment, so the no-argument Handler constructor binds it to the looper of
	 * the thread that builds the fragment; handleMessage and its dialogs run there.
	 */
	private UIHandler ui_msg = new UIHandler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sms_send, container, false);
		
		etsmsto = (EditText)rootView.findViewById(R.id.txtSMSSendTo);
		etsmsto.setText("");
		
		etSMSMessage = (EditText)rootView.findViewById(R.id.txtSMSSendContent);
		etSMSMessage.setText("");
		
		Button btnSend = (Button)rootView.findViewById(R.id.btnSmsSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only emptiness is checked: any non-empty text in both fields is sent, whatever
				// its format.
				if(etsmsto.getText().length() == 0   || etSMSMessage.getText().length() == 0 )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Oops!").setMessage("Make sure you enter a number in format 07XXXXXXXX and message!").setCancelable(true).setPositiveButton("ok", null);
					builder.create().show();
				}
				else {
					SmsSend();
				}	
			}
		});
		
		Button btnBack = (Button)rootView.findViewById(R.id.btnBackMessage);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainWindow activity = (ActivityMainWindow)getActivity();
				activity.onBack();
			}
		});
		
		return rootView;
	}
	
	
	/**
	 * Maps each token from the network callback to a dialog title and text; a token other than the
	 * three known ones only writes a log line.
	 */
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			if (!isAdded()) // the screen was left while the call was on its way
				return;
			String strMsg = msg.obj.toString();
			if(strMsg.equals("success")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Dating App").setMessage("SMS sent successfully.").setPositiveButton("ok", null);
				builder.create().show();
			}
			else if(strMsg.equals("nocredit")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("error").setMessage("Not enough credit. Please check your balance.").setPositiveButton("ok", null);
				builder.create().show();
			}
			else if(strMsg.equals("error")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("error").setMessage("SMS sending failed. Please check your destination number.").setPositiveButton("ok", null);
				builder.create().show();
			}
			else {
				Log.d("error", "register  error");
			}
			super.handleMessage(msg);
		}
	}
	
	private void SmsSend() {
		// When the fragment is not visible the call does nothing: no wait dialog and no request.
		if(this.isVisible())
		{
			this.dlg_wait = ProgressDialog.show(this.getActivity(), "", "Sending message...", true);
			// Form fields for the POST: smsto and message hold the Editable values returned by
			// getText, while user and username come from Global.
			HashMap<String,Object> mapMessage = new HashMap<String, Object>();
			mapMessage.put("smsto", etsmsto.getText());
			mapMessage.put("message", etSMSMessage.getText());
			mapMessage.put("user", Global.user_id);
			mapMessage.put("username", Global.username);				
			
			
			final Callback<JsonNode> callback = new Callback<JsonNode>() {

				@Override
				public void cancelled() {
					Log.d("message send", "cancel");
					// Cancellation is reported the same way as a network failure, so the user sees
					// the "error" dialog and the wait dialog is still dismissed.
					failed(new UnirestException("cancelled"));
				}

				@Override
				public void completed(HttpResponse<JsonNode> response) {
					try
					{
						JsonNode body = response.getBody();
						JSONObject jsonresponse = body.getObject();
						String type = jsonresponse.getString("type");
						// Only a reply of type SEND_MESSAGE with message OK counts as sent;
						// NOCREDIT gets its own dialog, and any other message or any other type
						// becomes "error".
						if("SEND_MESSAGE".equals(type)){
							String message = jsonresponse.getString("message");
							if("OK".equals(message)){
								Message msg = Message.obtain(ui_msg);
								msg.obj = "success";
								ui_msg.sendMessage(msg);
								dlg_wait.dismiss();
							}
							else if("NOCREDIT".equals(message))
							{		
								Message msg = Message.obtain(ui_msg);
								msg.obj = "nocredit";
								ui_msg.sendMessage(msg);
								dlg_wait.dismiss();
							}
							else {
								Message msg = Message.obtain(ui_msg);
								msg.obj = "error";
								ui_msg.sendMessage(msg);
								dlg_wait.dismiss();
							}
						}
						else {
							Message msg = Message.obtain(ui_msg);
							msg.obj = "error";
							ui_msg.sendMessage(msg);
							dlg_wait.dismiss();
						}						
					}
					catch(JSONException e)
					{
						Log.d("message send", "fail");
						failed(new UnirestException(e));
					}
					catch(Exception e)
					{
						Log.d("message send", "error");
						failed(new UnirestException(e));
					}
				}

				@Override
				public void failed(UnirestException e) {
					Log.d("message send", "fail");
					Message msg = Message.obtain(ui_msg);
					msg.obj = "error";
					ui_msg.sendMessage(msg);
					dlg_wait.dismiss();
				}	
			};
			
			
			// asJsonAsync returns at once and the outcome arrives through callback on another
			// thread, so the wait dialog stays up until one of the callback's three methods
			// dismisses it.
			Unirest.post(Global.SEVER_URL + Global.SMS_SEND_URL).header("accept", "application/json").fields(mapMessage).asJsonAsync(callback);
		}
	}

}
