/*
 * Shows the signed-in user's messages as two switchable boxes, inbox and sent, in one list. When
 * the view is created it fetches both boxes with a single async request and fills two lists. It
 * then points the shared adapter at the box named by the static curPage. Tapping a row opens that
 * message through the host activity. removeMessage deletes a message on the server, then drops it
 * from whichever list the adapter holds. Unirest callbacks run off the UI thread, so every view
 * change is posted back with runOnUiThread, after checking that the fragment still has an
 * activity.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.adapter.MessageListAdapter;
import com.bratara.datingapp.main.bean.MessageInfo;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMessageBoxs extends Fragment implements View.OnClickListener{

	private View rootView = null;
	

	// 0 or 1 = inbox, 2 = sent
	public static int curPage;

	/**
	 * Both lists are replaced by fresh empty lists on every load and filled by the network
	 * callback. The adapter is given a reference to one of them, not a copy, so a removal through
	 * messageAdapter.data also changes the list held here.
	 */
	private ArrayList<MessageInfo> aryInMessage;
	private ArrayList<MessageInfo> arySentMessage;
	
	/**
	 * Created in onCreateView; showInbox and showSent swap its public data and msgType fields, and
	 * removeMessage reads data back.
	 */
	private MessageListAdapter messageAdapter = null;
	/**
	 * Non-null only while the loading dialog is up; both dlgHide and the cancelled path null it,
	 * so a second dismiss attempt does nothing.
	 */
	private ProgressDialog dlg_wait = null;
	
	
	public FragmentMessageBoxs() {
		aryInMessage = null;
		arySentMessage = null;
		
		messageAdapter = null;
		dlg_wait = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    rootView = inflater.inflate(R.layout.fragment_message_boxs, container, false);

        ListView listMsg = (ListView)rootView.findViewById(R.id.lstMessage);
        messageAdapter = new MessageListAdapter(FragmentMessageBoxs.this);
        listMsg.setAdapter(messageAdapter);
        
        listMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes messageAdapter.data, which is whichever box is currently shown,
				// so the tap opens the message from the visible box.
				MessageInfo mInfo = messageAdapter.data.get(position);
				((ActivityMainWindow)getActivity()).showFragmentUserDetail(null, mInfo);
			}
        	
        });
	    // The list stays empty until the load callback runs showInbox or showSent; the tab labels
	    // work meanwhile but only swap between empty lists.
	    loadMessageList();
	    
	    
		
		TextView lblBtnInBox = (TextView)rootView.findViewById(R.id.lblBtnInBox);
		lblBtnInBox.setOnClickListener(this);
		
		TextView lblBtnSent = (TextView)rootView.findViewById(R.id.lblBtnSent);
		lblBtnSent.setOnClickListener(this);
		
	    return rootView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lblBtnInBox:
			showInbox();
			break;
		case R.id.lblBtnSent:
			showSent();
			break;
		default:
			break;
		}
	}

	/**
	 * Records the choice in the static curPage, so the next load, even from a new instance,
	 * reopens the same box.
	 */
	private void showInbox() {
		curPage = Global.MSG_TYPE_INBOX;
		messageAdapter.data = aryInMessage;
		messageAdapter.msgType = Global.MSG_TYPE_INBOX;
		messageAdapter.notifyDataSetChanged();		
	}

	private void showSent() {
		curPage = Global.MSG_TYPE_SENT;
		messageAdapter.data = arySentMessage;
		messageAdapter.msgType = Global.MSG_TYPE_SENT;
		messageAdapter.notifyDataSetChanged();		
	}

	/**
	 * Shows a non-cancelable wait dialog, resets both lists and posts the request; the lists are
	 * filled on the callback thread before the UI is told to show them.
	 */
	private void loadMessageList() {
		dlg_wait = ProgressDialog.show(this.getActivity(), "", "Loading message...", true);
    	
		aryInMessage = new ArrayList<MessageInfo>();
    	arySentMessage = new ArrayList<MessageInfo>();
    	    	
		Unirest.post(Global.SEVER_URL + Global.SHOW_MESSAGE_URL)
		  .header("accept", "application/json")
		  .asJsonAsync(new Callback<JsonNode>() {
			
			@Override
			public void failed(final UnirestException e) {
				final Activity act = getActivity();
				if (act == null)
					return;
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(act, "failed" + e.getMessage(), Toast.LENGTH_SHORT).show();
						dlgHide();
					}
					
				});
			}
			
			@Override
			public void completed(HttpResponse<JsonNode> response) {
				try {
					JsonNode node = response.getBody();
					JSONObject jsonObject = node.getObject();
					
					// If the reply's type is not "MESSAGE", both loops are skipped and the empty
					// lists are still shown below.
					if ("MESSAGE".equals(jsonObject.getString("type"))) {
						JSONArray aryIn = jsonObject.getJSONArray("message_inbox");
						JSONArray arySent = jsonObject.getJSONArray("message_sent");
						
						for (int i = 0; i < aryIn.length(); i++) {
							JSONObject msg = aryIn.getJSONObject(i);
							MessageInfo mInfo = new MessageInfo();
							mInfo.loadFromJSONOject(msg);
							aryInMessage.add(mInfo);
						}

						for (int i = 0; i < arySent.length(); i++) {
							JSONObject msg = arySent.getJSONObject(i);
							MessageInfo mInfo = new MessageInfo();
							mInfo.loadFromJSONOject(msg);
							arySentMessage.add(mInfo);
						}
				    	dlgHide();
					}
				
					Activity act = getActivity();
					if (act == null)
						return;
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// curPage is a static int with default 0, so on the first load, before
							// any tab was chosen, the inbox is shown; after showSent has set
							// curPage to MSG_TYPE_SENT, a reload reopens Sent.
							if ((curPage == Global.MSG_TYPE_INBOX) || (curPage == 0))
								showInbox();
							else
								showSent();
				    		dlgHide();
						}
						
					});
					
				} catch (JSONException e) {
					Log.d("JSONException", e.getMessage());
					// A malformed reply is reported through the same path as a network failure: a
					// toast, then the wait dialog is hidden.
					failed(new UnirestException(e));
				}
			}
			
			@Override
			public void cancelled() {
				final Activity act = getActivity();
				if (act == null)
					return;
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(act, "cancelled", Toast.LENGTH_SHORT).show();
						if (dlg_wait != null) {
							dlg_wait.dismiss();
							dlg_wait = null;
						}
					}
					
				});
			}
		});	    	
	}
	
	/**
	 * position must index the list currently shown. The list and message are captured now, so the
	 * callback acts on that same object even if the user has switched boxes meanwhile. The local
	 * list changes only when the server answers type "DEL_MESSAGE" with message "OK"; any other
	 * reply, or a failure, leaves it as it was.
	 */
	public void removeMessage(int position) {
		final ArrayList<MessageInfo> list = messageAdapter.data;
		final MessageInfo msg = list.get(position);
		    	
		Unirest.post(Global.SEVER_URL + Global.DEL_MESSAGE_URL)
		  .header("accept", "application/json")
		  .field("message_id", msg.message_id )
		  .asJsonAsync(new Callback<JsonNode>() {
			
			@Override
			public void failed(final UnirestException e) {
				final Activity act = getActivity();
				if (act == null)
					return;
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(act, "failed" + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
				});
			}
			
			@Override
			public void completed(HttpResponse<JsonNode> response) {
				try {
					JsonNode node = response.getBody();
					JSONObject jsonObject = node.getObject();
					
					if ("DEL_MESSAGE".equals(jsonObject.getString("type")) && "OK".equals(jsonObject.getString("message"))) {
						
						Activity act = getActivity();
						if (act == null)
							return;
						act.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Removes by object rather than by index, so the right row goes
								// even if the list shifted since the tap.
								list.remove(msg);
								messageAdapter.notifyDataSetChanged();
							}
							
						});
					}
				} catch (JSONException e) {
					Log.d("error", "remove error: " + e.toString());
				}
			}
			
			@Override
			public void cancelled() {
				
			}
		});	    	
	}

	
	/**
	 * Can be called any number of times; only the first call after a load dismisses the dialog.
	 */
	private void dlgHide() {
    	if (dlg_wait != null) {
    		dlg_wait.dismiss();
    		dlg_wait = null;
    	}
	}
}
