/*
 * Shows one message from the inbox or the sent box and lets the user reply to it on the same
 * screen. setMsgInfo must supply the message and its box before the view is built, since
 * onCreateView fills the from, to, subject and body fields from them. The reply button works in
 * two steps tracked by btnState: the first press turns the read-only view into an empty reply
 * form, and the second sends it. The send result reaches UIHandler as "success" or "error", which
 * shows the matching alert.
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
import com.bratara.datingapp.main.bean.MessageInfo;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMessageShow extends Fragment {

	/**
	 * Decides which label gets the other user's name and which branch the reply button takes.
	 */
	private int msgType;
	private MessageInfo msgInfo = null;
	private View rootView = null;
	
	private ProgressDialog dlg_wait = null;

	private TextView tvFrom = null;
	private TextView tvTo = null;
	private EditText etSubject = null;
	private EditText etContent = null;
	private Button btnReply = null;
	/**
	 * true while reading, false once the reply form is open; reset in onCreateView, so a rebuilt
	 * view always starts read-only.
	 */
	private boolean btnState = true;
	
	private UIHandler ui_msg = new UIHandler();
	
	public void setMsgInfo(MessageInfo msgInfo, int inType) {
		this.msgInfo = msgInfo;
		this.msgType = inType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_message_show, container, false);
				
		btnState = true;
		
		// For an inbox message the other user is the sender; for a sent message the other user is
		// the receiver and the current user the sender.
		if (msgType == Global.MSG_TYPE_INBOX) {
			tvFrom = (TextView)rootView.findViewById(R.id.lblMessageFrom);
			tvFrom.setText(msgInfo.username);
			
			tvTo = (TextView)rootView.findViewById(R.id.lblMessageTo);
			tvTo.setText(Global.username);
				
		}
		else if (msgType == Global.MSG_TYPE_SENT) {
			tvFrom = (TextView)rootView.findViewById(R.id.lblMessageFrom);
			tvFrom.setText(Global.username);
			
			tvTo = (TextView)rootView.findViewById(R.id.lblMessageTo);
			tvTo.setText(msgInfo.username);
		}
		
		etSubject = (EditText)rootView.findViewById(R.id.txtMessageSubject);
		etSubject.setText(msgInfo.subject);
		
		etContent = (EditText)rootView.findViewById(R.id.txtMessageContent);
		etContent.setText(msgInfo.message);
		
		
		btnReply = (Button)rootView.findViewById(R.id.btnMessageReply);
		btnReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// First press opens the reply form and relabels the button "Send"; the next press
				// calls messageReply.
				switch (msgType) {
				case Global.MSG_TYPE_INBOX:
					if (btnState == true) {
						// The labels swap because the reply goes from the current user back to the
						// original sender, and the subject is prefilled with "RE: ".
						tvFrom.setText(Global.username);
						tvTo.setText(msgInfo.username);
						etSubject.setEnabled(true);
						etSubject.setText("RE: ");
						etContent.setEnabled(true);
						etContent.setText("");
						btnReply.setText("Send");
						btnState = false;
					}
					else {
						messageReply();
					}
					break;

				case Global.MSG_TYPE_SENT:
					// A sent message already shows the current user as sender and the other user
					// as receiver, so only the fields are cleared and enabled.
					if (btnState == true) {
						etSubject.setText("");
						etSubject.setEnabled(true);
						etSubject.requestFocus();
						
						etContent.setEnabled(true);
						etContent.setText("");
						btnReply.setText("Send");
						btnState = false;
					}
					else {
						messageReply();
					}
					break;
				}				
			}
			
		});	
					
		// Returns to the message boxes rather than popping back.
		Button btnBack = (Button)rootView.findViewById(R.id.btnMessageBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityMainWindow mainWindow = (ActivityMainWindow)getActivity();
				mainWindow.showFragmentMessageBoxs(null);
			}
			
		});
	    return rootView;
	}
	
	private void messageReply() {
		// When the fragment is not visible, nothing is sent and no wait dialog appears.
		if (isVisible() == false)
			return;
		
		dlg_wait = ProgressDialog.show(getActivity(), "", "Sending message...", true);
		
		HashMap<String, Object> mapMessage = new HashMap<String, Object>();
		// The reply always goes to msgInfo.user_id with parent_id fixed to "0", whichever box the
		// message came from.
		mapMessage.put("receiver_id", msgInfo.user_id);
		mapMessage.put("parent_id", "0");
    	mapMessage.put("subject", etSubject.getText());
    	mapMessage.put("message", etContent.getText());
    	  		
		Unirest.post(Global.SEVER_URL + Global.MESSAGE_SEND_URL)
		  .header("accept", "application/json")
		  .fields(mapMessage)
		  .asJsonAsync(new Callback<JsonNode>() {
			
			@Override
			public void failed(UnirestException e) {
		    	Log.d("message reply","fail");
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

					
					// Only type "SEND_MESSAGE" with message "OK" counts as success; any other
					// reply, a parse error or a cancel ends in the error alert.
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
					Log.d("message reply","fail");
					failed(new UnirestException(e));
				}
				catch (Exception e) {
			    	Log.d("message reply","error");					
			    	failed(new UnirestException(e));
				}
			}
			
			@Override
			public void cancelled() {
		        Log.d("message reply","fail");
		        failed(new UnirestException("cancelled"));
			}
		});		
	}

	
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!isAdded()) // the screen was left while the call was on its way
				return;
			// The callbacks only ever post "success" or "error"; any other value falls through
			// without an alert.
			if(msg.obj.toString().equals("success")){
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Wow!").setMessage("Message reply successful").setPositiveButton("ok", null);
				alert.create().show();	
			}
			else if (msg.obj.toString().equals("error")){
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("error").setMessage("Message reply fail").setPositiveButton("ok", null);
				alert.create().show();	
			}
			super.handleMessage(msg);
		}
		
	}
	
	
}
