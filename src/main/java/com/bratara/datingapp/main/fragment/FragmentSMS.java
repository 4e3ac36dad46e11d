/*
 * Shows the user's inbox and sent messages in one list and switches between them with two tab
 * labels. On creation it posts to the SMS list endpoint and fills aryInMessage and arySentMessage
 * from the reply's "message_inbox" and "message_sent" arrays. It then points the shared
 * SMSListAdapter, on the UI thread, at whichever list curPage selects. removeMessage deletes one
 * entry of the adapter's current list on the server and drops it locally on an OK reply. A
 * progress dialog covers the load and is closed through dlgHide on success, failure or
 * cancellation.
 */
package com.bratara.datingapp.main.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.adapter.SMSListAdapter;
import com.bratara.datingapp.main.bean.SMSInfo;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSMS extends Fragment implements View.OnClickListener{
	
	private View rootView;
	private ArrayList<SMSInfo> aryInMessage = null; 
	private ArrayList<SMSInfo> arySentMessage = null;
	private SMSListAdapter messageAdapter = null;
	private ProgressDialog dlg_wait = null;
	
	/**
	 * This field is static, so the last chosen tab outlives this fragment and is reused when the
	 * list reloads. Any value other than MSG_TYPE_SENT, including the initial 0, shows the inbox.
	 */
	public static int curPage; //1. inbox, 2. sent

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_sms, container, false);
		ListView listMsg2 = (ListView)rootView.findViewById(R.id.lstMessageSMS);
		
		// One adapter serves both tabs. showInbox and showSent swap its data list and msgType
		// instead of creating a new adapter.
		messageAdapter = new SMSListAdapter(FragmentSMS.this);
		
		listMsg2.setAdapter(messageAdapter);

        // The load starts before the tab listeners are set. Its reply arrives asynchronously, so
        // the list starts empty and fills when the request completes.
        loadMessageList();
       
		TextView inboxTextView = (TextView)rootView.findViewById(R.id.lblBtnInBox2);
		inboxTextView.setOnClickListener(this);
		
		TextView sentTextView = (TextView)rootView.findViewById(R.id.lblBtnSent2);
		sentTextView.setOnClickListener(this);
		
		return  rootView;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.lblBtnInBox2:
				showInbox();
				break;
			case R.id.lblBtnSent2:
				showSent();
				break;
		}
	}
	
	private void showInbox()
	{
		curPage = Global.MSG_TYPE_INBOX;
		// The adapter now refers to the same list object, so entries added or removed later appear
		// after notifyDataSetChanged.
		messageAdapter.data = aryInMessage;
		messageAdapter.msgType = Global.MSG_TYPE_INBOX;
		messageAdapter.notifyDataSetChanged();
	}
	
	private void showSent()
	{
		curPage = Global.MSG_TYPE_SENT;
		messageAdapter.data = arySentMessage;
		messageAdapter.msgType = Global.MSG_TYPE_SENT;
		messageAdapter.notifyDataSetChanged();
	}
	
	private void loadMessageList()
	{
		dlg_wait = ProgressDialog.show(getActivity(), "", "Loading message...", true);
		
		  // Fresh lists are made on every load, so a reload never mixes in rows from a previous
		  // reply.
		  aryInMessage = new ArrayList<SMSInfo>();
          arySentMessage= new ArrayList<SMSInfo>();
          
          Unirest.post(Global.SEVER_URL + Global.SHOW_SMS_URL) 
			.header("accept", "application/json")  
			.asJsonAsync(new Callback<JsonNode>() 
			{
				public void failed(final UnirestException e) 
				{
					final Activity activity = getActivity();
					// getActivity is null once the fragment is detached. The callback then returns
					// without touching the UI.
					if(activity == null)
						return;
					activity.runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(activity, "failed"+e.getMessage(), Toast.LENGTH_SHORT).show();
							dlgHide();
						}
					});
				}

				public void completed(HttpResponse<JsonNode> response) 
				{
					
					JSONObject result;
					try 
					{
					
						JsonNode body = response.getBody();
						result = body.getObject();
					
						JSONArray aryIn = null;
						JSONArray arySent = null;

						// A reply of another type leaves both lists empty. The UI step below still
						// runs, showing an empty list and closing the dialog.
						if( "MESSAGE".equals(result.getString("type")) ) 
						{
							aryIn = result.getJSONArray("message_inbox");
							arySent = result.getJSONArray("message_sent");
							JSONObject row;
							
							for(int i =0;i <aryIn.length(); ++i)
						        {
						        	row = aryIn.getJSONObject(i);
									SMSInfo msg = new SMSInfo();	
									msg.loadFromJSONOject(row);
									aryInMessage.add(msg);
							}
							for(int i =0;i <arySent.length(); ++i)
							{
								row = arySent.getJSONObject(i);
								SMSInfo msg = new SMSInfo();
								msg.loadFromJSONOject(row);
								arySentMessage.add(msg);
							}
							
							dlgHide();
						}
						Activity activity = getActivity();
						if(activity == null)
							return;
						activity.runOnUiThread(new Runnable() {

							public void run() {
								if(curPage == Global.MSG_TYPE_SENT)
									showSent();
								else
									showInbox();
								dlgHide();
							}
						});
		    				
					}catch(org.json.JSONException e)
		      			{
		      				Log.d("JSONException", e.getMessage());
		      				// A malformed reply is routed to failed, which shows the toast and
		      				// closes the dialog.
		      				failed(new UnirestException(e));
					}
				}
				
				public void cancelled() 
				{	
					final Activity activity = getActivity();
					if(activity == null)
						return;
					activity.runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(activity, "cancelled", Toast.LENGTH_SHORT).show();
							if(dlg_wait != null)
							{
								dlg_wait.dismiss();
								dlg_wait = null;
							}
						}
					});
				}
			});
	}
	
	public void removeMessage(int index)
	{
		// The list is captured at call time, and index must be valid in it or list.get throws. The
		// delete request carries that message's id.
		final ArrayList<SMSInfo> list = messageAdapter.data;
		final SMSInfo message = list.get(index);
        Unirest.post(Global.SEVER_URL + Global.DEL_SMS_URL) 
		.header("accept", "application/json")  
		.field("message_id" ,message.messageid)
		.asJsonAsync(new Callback<JsonNode>() 
		{
			public void failed(final UnirestException e) 
			{
				final Activity activity = getActivity();
				if(activity == null)
					return;
				activity.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(activity, "failed"+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void completed(HttpResponse<JsonNode> response) 
			{
			 	try
			 	{
			 		JsonNode body = response.getBody();
					JSONObject obj = body.getObject();
			 		// Only a DEL_MESSAGE reply whose message is "OK" removes the entry. Any other
			 		// reply leaves the list unchanged, with no notice to the user.
			 		if("DEL_MESSAGE".equals(obj.getString("type")))
			 		{
			 			if("OK".equals(obj.getString("message")))
			 			{
			 				Activity activity = getActivity();
			 				if(activity == null)
			 					return;
			 				activity.runOnUiThread(new Runnable() {

			 					  public void run() {
			 						  // Removal is by object, not by index, so it still finds the
			 						  // right entry if the list shifted while the request was
			 						  // pending.
			 						  list.remove(message);
			 						  messageAdapter.notifyDataSetChanged();
			 					  }
			 					});
			 				
			 			}
			 		}
			 	}catch(org.json.JSONException e)
			 	{
					Log.d("error", "remove error: "+e.toString());
				}
			}
			public void cancelled() {
					
			}
		});
	}
	
	private void dlgHide()
	{
		// The null check and reset let several paths call this for the same load; only the first
		// call dismisses the dialog.
		if(dlg_wait != null)
		{
			dlg_wait.dismiss();
			dlg_wait = null;
		}
	}
	
}
