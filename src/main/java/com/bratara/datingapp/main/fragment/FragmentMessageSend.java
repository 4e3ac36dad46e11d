/*
 * Lets the user write a new message to one receiver and send it to the server. The caller supplies
 * receiver, parent and display name through setMessageSend before the view is built. The Send
 * button checks that subject and body are both filled, then posts them with a wait dialog. The
 * async callback reduces every outcome to the string "success" or "error" and posts it to
 * UIHandler, which shows the matching alert on the handler's thread.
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
import android.widget.TextView;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.MessageSend;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMessageSend extends Fragment  {
	
	private View rootView = null;
	private EditText etSubject = null;
	private EditText etMessage = null;
	
	private ProgressDialog dlg_wait = null;
	
	/**
	 * Must be set before onCreateView, which reads the receiver's name from it; messageSend later
	 * reads the receiver and parent ids.
	 */
	private MessageSend msgSend = null;
	/**
	 * Built at field initialisation with no Looper argument, so it binds to the Looper of the
	 * thread that creates the fragment; network callbacks post to it instead of showing dialogs
	 * themselves.
	 */
	private UIHandler ui_msg = new UIHandler();
	
	public void setMessageSend(MessageSend msgSend) {
		this.msgSend = msgSend;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_message_send, container, false);
		TextView lblMessageSendTo = (TextView)rootView.findViewById(R.id.lblMessageSendTo);
		lblMessageSendTo.setText(msgSend.getUserName());
		
		etSubject = (EditText)rootView.findViewById(R.id.txtMessageSendSubject);
		etSubject.setText("");
		etMessage = (EditText)rootView.findViewById(R.id.txtMessageSendContent);
		etMessage.setText("");
		
		Button btnSend = (Button)rootView.findViewById(R.id.btnMessageSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields must hold at least one character; for example, subject "Hi" with an
				// empty body shows the alert and sends nothing.
				if ((etSubject.getText().length() == 0) || (etMessage.getText().length() == 0)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Oops!")
					.setMessage("Make sure you enter a subject and message!")
					.setCancelable(true)
					.setPositiveButton("ok", null);
					alert.create().show();
				}
				else
					messageSend();
			}
			
		});
		
		Button btnBack = (Button)rootView.findViewById(R.id.btnMessageSendBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityMainWindow mainWindow = (ActivityMainWindow)getActivity();
				mainWindow.onBack();
			}
			
		});
		return rootView;
	}
	
	private void messageSend() {
		// When the fragment is not visible, nothing is sent and no wait dialog appears.
		if (isVisible() == false)
			return;
		
		dlg_wait = ProgressDialog.show(getActivity(), "", "Sending message...", true);
		
		// The four entries become the form fields of the POST; receiver and parent come from
		// msgSend, and the text is taken as it stands when Send is pressed.
		HashMap<String, Object> mapMessage = new HashMap<String, Object>();
		mapMessage.put("receiver_id", msgSend.getReceiver_id());
		mapMessage.put("parent_id", msgSend.getParent_id());
    	mapMessage.put("subject", etSubject.getText());
    	mapMessage.put("message", etMessage.getText());
    	  		
		Unirest.post(Global.SEVER_URL + Global.MESSAGE_SEND_URL)
		  .header("accept", "application/json")
		  .fields(mapMessage)
		  .asJsonAsync(new Callback<JsonNode>() {
			
			@Override
			public void failed(UnirestException e) {
		    	Log.d("message send","fail");
		    	Message ui_process = Message.obtain(ui_msg);
		    	ui_process.obj = "error";
		    	ui_msg.sendMessage(ui_process);
		    	dlg_wait.dismiss();
			}
			
			@Override
			public void completed(HttpResponse<JsonNode> response) {
				try {
					JsonNode node = response.getBody();
					JSONObject jsonObject = node.getObject();

					
					// Only type "SEND_MESSAGE" with message "OK" counts as success; any other type
					// or message is reported as "error".
					if ("SEND_MESSAGE".equals(jsonObject.getString("type"))) {
						if ("OK".equals(jsonObject.getString("message"))) {
							Message ui_process = Message.obtain(ui_msg);
	    					ui_process.obj = "success";
	    					ui_msg.sendMessage(ui_process);
					    	dlg_wait.dismiss();
						}
						else {
							Message ui_process = Message.obtain(ui_msg);
	    					ui_process.obj = "error";
	    					ui_msg.sendMessage(ui_process);
					    	dlg_wait.dismiss();
						}
					}
					else {
						Message ui_process = Message.obtain(ui_msg);
						ui_process.obj = "error";
						ui_msg.sendMessage(ui_process);
				    	dlg_wait.dismiss();
					}
					
				} catch (JSONException e) {
					Log.d("message send","fail");
					failed(new UnirestException(e));
				}
				catch (Exception e) {
			    	Log.d("message send","error");					
			    	failed(new UnirestException(e));
				}
			}
			
			@Override
			public void cancelled() {
		        Log.d("message send","cancel");
		        // A cancelled request is treated as a failure, so the user sees the error alert.
		        failed(new UnirestException("cancelled"));
			}
		});		
	}

	
	class UIHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			if (!isAdded()) // the screen was left while the call was on its way
				return;
			// The callbacks only post "success" or "error"; any other value is just logged.
			if(msg.obj.toString().equals("success")){
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Wow!").setMessage("Message send successfully").setPositiveButton("ok", null);
				alert.create().show();	
			}
			else if (msg.obj.toString().equals("error")){
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("error").setMessage("Message send fail").setPositiveButton("ok", null);
				alert.create().show();	
			}			
			else {
				Log.d("error", "register  error");
			}
			super.handleMessage(msg);
		}
		
	}
	
	
}
