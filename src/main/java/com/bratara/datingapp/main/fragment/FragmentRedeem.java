/*
 * Lets the user redeem a top-up code. A button click reads the code field and posts it, with the
 * global user id and username, to the redeem endpoint. The server's "message" text is then shown
 * in an alert. The request runs synchronously inside the click handler, so the alert appears only
 * after the reply or the error. The UIHandler turns "success" or "error" messages posted to it
 * into alerts.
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
import com.bratara.datingapp.main.bean.MessageSend;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRedeem extends Fragment {

	private View rootView = null;
	
	private EditText etSubject = null;
	private EditText etMessage = null;
	
	private ProgressDialog dlg_wait = null;
	/**
	 * Holds the reply text shown in the alert. It is only overwritten when the reply parses, so
	 * after a failed request the alert repeats whatever the previous click left here.
	 */
	private String message = "";
	private int credits = 0;
	private MessageSend msgSend = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_redeem, container, false);
		
		Button btnRcode = (Button)rootView.findViewById(R.id.btnRcode);
			
		btnRcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				EditText et = (EditText) rootView.findViewById(R.id.edtRcode);
        		// The code is sent as typed, with no trimming and no check for emptiness, so an
        		// empty field is still posted.
        		String codetxt = et.getText().toString();
        		
        		try {
					
					// asJson blocks until the server answers, so the whole request runs on the
					// thread delivering the click, before the alert below is built.
					HttpResponse<JsonNode> jsonResponse = Unirest.post(Global.SEVER_URL + Global.REDEEM_URL) 
								.header("accept", "application/json")  
								  .field("user_id" , ""+Global.user_id)
								  .field("username", Global.username)
								  .field("code",""+codetxt)
								 .asJson();
					
					// Only the "message" string is read. A reply without it throws JSONException
					// and leaves message unchanged.
					JSONObject result=	jsonResponse.getBody().getObject();
								  message=result.getString("message");
	              }
				catch (UnirestException e) {
		        	
					// Both failures are only logged. Control still falls through to the alert, so
					// every click ends in a dialog.
					Log.e("ERROR", e.getMessage());						        
		      	} catch (JSONException e) {
		        	
					Log.e("ERROR", e.getMessage());						        
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(FragmentRedeem.this.getActivity());
				builder.setTitle("Top-UP")
					.setMessage(message)
					.setPositiveButton("ok", null);
				builder.create().show();
			}
		});
		
		return rootView;
	}
	
	/**
	 * The Handler is created along with the fragment, so it binds to the looper of the thread that
	 * constructs the fragment, and handleMessage runs there.
	 */
	private UIHandler ui_msg = new UIHandler();
	
	private void messageSend()
	{
		if(isVisible()){
			
		  dlg_wait = ProgressDialog.show(getActivity(), "", "Validating ...", true);
			
			  HashMap<String,Object> mapMessage = new HashMap<String, Object>();
			  mapMessage.put("receiver_id", msgSend.getReceiver_id());
			  mapMessage.put("parent_id", msgSend.getParent_id());
			  mapMessage.put("subject", etSubject.getText());
			  mapMessage.put("message", etMessage.getText());
			  
			  Unirest.post("http://www.dating-backend.example/backend/back_message_save.php") 
						.header("accept", "application/json")  
						  .fields(mapMessage) 
						.asJsonAsync(new Callback<JsonNode>() 
						{
							public void failed(UnirestException e) {
								Log.d("message send", "fail");
								dlg_wait.dismiss();
							}

							public void completed(HttpResponse<JsonNode> response) {
								try
								{
									JsonNode body = response.getBody();
									JSONObject result= body.getObject(); 
									if( "SEND_MESSAGE".equals(result.getString("type")) )
									{
										if("OK".equals(result.getString("message")))
										{
											Message msg = Message.obtain(ui_msg);
											msg.obj = "success";
											ui_msg.sendMessage(msg);
											dlg_wait.dismiss();
										}else{
											Message msg = Message.obtain(ui_msg);
											msg.obj	= "error";
											ui_msg.sendMessage(msg);
											dlg_wait.dismiss();
										}
									}else{
										dlg_wait.dismiss();
									}
									
								}catch(org.json.JSONException e)
								{
									Log.d("message send", "not valid");
								}catch(Exception e)
								{
									Log.d("message send", "error");
								}
							}	

							public void cancelled() {
								Log.d("message send", "cancel");
							}
							
						});
					}
	}
	
	class UIHandler extends Handler
	{
		@Override  
        public void handleMessage(Message msg) {
			// msg.obj must be non-null here. Only the strings "success" and "error" produce an
			// alert; any other value is just logged.
			if(msg.obj.toString().equals("success"))
            {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Top-Up")
					.setMessage("Top Up successfull")
					.setPositiveButton("ok", null);
				builder.create().show();
			
            }else if(msg.obj.toString().equals("error"))
            {
			
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
   			 
				builder.setTitle("error")
					.setMessage("Top-UP failed please check your code")
					.setPositiveButton("ok", null);
				builder.create().show();
            }else{
            	Log.d("error","register  error");
            }
			super.handleMessage(msg);
		}
	}
}
