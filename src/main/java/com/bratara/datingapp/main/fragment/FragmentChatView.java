/*
 * Shows one chat between the logged-in user and the member in Global's receiver fields, and keeps
 * it current by polling. onCreateView posts to open the chat; the reply supplies chat_id and this
 * side's message_type, enables sending and starts getChatMessages. Each poll reply merges new
 * messages by message_id into a copy of the list, swaps the copy in on the UI thread and sends the
 * next poll, so only one poll is out at a time. Every callback goes through onUiThread, which
 * drops work once the fragment is detached or its view is replaced, and that is what ends the
 * polling loop.
 */
package com.bratara.datingapp.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.ChatMessage;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChatView extends Fragment {

	private ListView 		m_lstChatView;
	private ChatViewAdapter m_adtChatView;
	/**
	 * Replaced as a whole by each successful poll and never edited in place; the adapter reads
	 * whichever list is current.
	 */
	private ArrayList<ChatMessage>	m_aryChatList;
	private EditText		m_edtChatText;

	/**
	 * Stays -1 until the open-chat reply arrives. Sends and polls pass it as a form field.
	 */
	private int chat_id;
	/**
	 * This side's type, taken from the open-chat reply. The adapter compares each message's type
	 * with it to decide whose message a row shows.
	 */
	private String message_type;

	public FragmentChatView() {
		m_lstChatView = null;
		m_adtChatView = null;
		m_aryChatList = new ArrayList<ChatMessage>();
		m_edtChatText = null;
		chat_id = -1;
		message_type = "";
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, 
		ViewGroup container,
        Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_chat_view, container, false);
        // The fragment is kept for the next chat, which may be with another member
        m_aryChatList = new ArrayList<ChatMessage>();
        chat_id = -1;
        
        m_lstChatView = (ListView)rootView.findViewById(R.id.lstChatView);
        // Captured by every callback started from this view, so onUiThread can tell whether the
        // view that asked is still the one shown.
        final ListView lstChatView = m_lstChatView;
        m_adtChatView = new ChatViewAdapter();
        m_lstChatView.setAdapter(m_adtChatView);
        m_edtChatText = (EditText) rootView.findViewById(R.id.edtChatText);
        
        Button	btnBackChatView = (Button)rootView.findViewById(R.id.btnBackChatView);
        btnBackChatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainWindow activity = (ActivityMainWindow) getActivity();
				activity.onBack();
			}
        });
        
        final Button	btnSendChat = (Button)rootView.findViewById(R.id.btnSendChat);
        btnSendChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty box sends nothing; text made only of spaces is still sent.
				if (m_edtChatText.getText().toString().length() == 0) return;
            	
				final ChatMessage message = new ChatMessage();
				message.chat_id = chat_id;
				message.message_type = message_type;
				message.message = m_edtChatText.getText().toString();
				// The local time stays in this object only. The message is not added to the list
				// here; the list grows only from poll replies.
				message.creation_time = Calendar.getInstance().getTime().toString();
            	
				// The box is cleared before the request finishes, and failed puts the text back.
				m_edtChatText.setText("");
				Unirest.post(Global.SEVER_URL + Global.SEND_CHAT_URL)
					 	.header("accept", "application/json")
					 	.field("chat_id", ""+chat_id)
					 	.field("message", message.message)
					 	.field("message_type", message.message_type)
					 	.asStringAsync(new Callback<String>() {

					public void completed(HttpResponse<String> response) {
						String strText = response.getBody();
						Log.d("RESULT", strText);
					}

					// An unsent message goes back in the box, and the user is told
					public void failed(UnirestException e) {
						Log.e("ERROR", e.getMessage());
						onUiThread(lstChatView, new Runnable() {
							public void run() {
								// The text is inserted at the start, so anything typed since the
								// send follows the restored text.
								m_edtChatText.getText().insert(0, message.message);
								showError();
							}
						});
					}

					public void cancelled() {
						// A cancel is handled the same way as a failure.
						failed(new UnirestException("Canceled"));
					}
				});
			}
		});
        
        // The chat is opened off the UI thread: sending waits for it, and its reply starts the polling
        btnSendChat.setEnabled(false);
        Unirest.post(Global.SEVER_URL + Global.CHAT_URL)
				.header("accept", "application/json")
				.field("user_id", ""+Global.user_id)
				.field("username", Global.username)
				.field("receiver_id", ""+Global.receiver_id)
				.field("receiver_name", Global.receiver_name)
				.asJsonAsync(new Callback<JsonNode>() {

			public void completed(final HttpResponse<JsonNode> response) {
				onUiThread(lstChatView, new Runnable() {
					public void run() {
						try {
							JSONObject result = response.getBody().getObject();
							// If the reply lacks chat_id or msg_type, the button stays disabled
							// and an alert is shown. chat_id keeps -1 unless it was read before
							// the error.
							chat_id = result.getInt("chat_id");
							message_type = result.getString("msg_type");
							btnSendChat.setEnabled(true);
						} catch (JSONException e) {
							Log.e("ERROR", e.getMessage());
							showError();
						}
						// Polling starts whether or not the chat opened, and from here on each
						// poll schedules the next.
						getChatMessages();
					}
				});
			}

			public void failed(UnirestException e) {
				Log.e("ERROR", e.getMessage());
				onUiThread(lstChatView, new Runnable() {
					public void run() {
						showError();
						// After a failed open, the send button stays disabled but polling still
						// starts, with chat_id -1.
						getChatMessages();
					}
				});
			}

			public void cancelled() {
				failed(new UnirestException("Canceled"));
			}
		});
        
        return rootView;
	}

	// Runs a reply's work on the UI thread while the chat view that asked is shown: once it is left, polling ends
	private void onUiThread(final ListView lstChatView, final Runnable work) {
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Both checks are needed. isAdded covers detachment, and the identity check
				// catches a re-created view, whose new polling loop would otherwise run beside the
				// old one.
				if (isAdded() && lstChatView == m_lstChatView) work.run();
			}
		});
	}

	private void showError() {
		new AlertDialog.Builder(getActivity()).setTitle("Oops!").setMessage("Please, check your Internet connection").setPositiveButton("ok", null).create().show();
	}
	
	private void getChatMessages() {
		// Captured for each call, so the reply is tied to this view's loop.
		final ListView lstChatView = m_lstChatView;
		Unirest.post(Global.SEVER_URL + Global.GET_CHAT_URL)
			.header("accept", "application/json")
		 	.field("chat_id", chat_id)
		 	.field("user_id", ""+Global.user_id)
		 	.field("username", Global.username)
		 	.asJsonAsync(new Callback<JsonNode>() {
		 		
		 		public void failed(UnirestException e) {
				    	onUiThread(lstChatView, new Runnable() {
		 					
		 					@Override
		 					public void run() {
		 						// On failure nothing changes, and the next poll is sent at once
		 						// with no delay between attempts.
		 						m_adtChatView.notifyDataSetChanged();
								getChatMessages();
		 					}
		 				});
				    }

				    public void completed(HttpResponse<JsonNode> response) {
				    		// a copy is filled here, off the UI thread; the adapter gets it on the UI thread
				    		final ArrayList<ChatMessage> aryChatList = new ArrayList<ChatMessage>(m_aryChatList);
				    		try {
				    			JSONArray aryMessages = response.getBody().getObject().getJSONArray("message");
				    			for (int i = 0; i < aryMessages.length(); i++) {
				    				JSONObject jsonMessage = aryMessages.getJSONObject(i);
				    				ChatMessage objMessage = new ChatMessage();
				    				objMessage.loadFromJSONObject(jsonMessage);
				    				
				    				// check the message already added //
				    				boolean isIn = false;
				    				// A linear scan by message_id. With ids 5 and 6 held and a
				    				// reply of 6 and 7, only 7 is appended, so polls that return
				    				// the whole chat add nothing twice.
				    				for (int j = 0; j < aryChatList.size(); j++) {
				    					if (aryChatList.get(j).message_id == objMessage.message_id)
				    						isIn = true;
				    				}
				    				if (isIn == false) {
				    					aryChatList.add(objMessage);
				    				}
				    			}
				    			onUiThread(lstChatView, new Runnable() {
				 					
				 					@Override
				 					public void run() {
				 						// The swap happens on the UI thread just before notify, so
				 						// the adapter's count and items always come from one list.
				 						m_aryChatList = aryChatList;
				 						m_adtChatView.notifyDataSetChanged();
										getChatMessages();
				 					}
				 				});
				    		} catch (JSONException e) {
				    			// A bad reply keeps the old list; messages parsed before the error
				    			// are thrown away with the copy.
				    			Log.e("ERROR", e.getMessage());
				    			onUiThread(lstChatView, new Runnable() {
				 					
				 					@Override
				 					public void run() {
				 						m_adtChatView.notifyDataSetChanged();
										getChatMessages();
				 					}
				 				});
				    		};
				    	
				    }

				    public void cancelled() {
				    	onUiThread(lstChatView, new Runnable() {
		 					
		 					@Override
		 					public void run() {
		 						m_adtChatView.notifyDataSetChanged();
								getChatMessages();
		 					}
		 				});
				    }

				});
	}
	public class ChatViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_aryChatList.size();
		}

		@Override
		public Object getItem(int index) {
			return m_aryChatList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row;
			// A fresh row is inflated on every call and convertView is ignored, so nothing from a
			// previous row carries over.
			row = inflater.inflate(R.layout.list_chat_view_item, parent, false);
			
			LinearLayout wrapper = (LinearLayout)row.findViewById(R.id.wrapper);
			ChatMessage chatmessage = m_aryChatList.get(position);
			
			TextView txtChatText =(TextView) row.findViewById(R.id.txtChatText);
			txtChatText.setText(chatmessage.message);
			
			// Rows whose type differs from this side's belong to the other member and are drawn
			// yellow and on the left; matching rows are green and on the right.
			txtChatText.setBackgroundResource(chatmessage.message_type.equals(message_type) == false ? R.drawable.bubble_yellow : R.drawable.bubble_green);
			
			wrapper.setGravity(chatmessage.message_type.equals(message_type) == false ? Gravity.LEFT : Gravity.RIGHT);
			
			TextView txtCreatedTime =(TextView) row.findViewById(R.id.txtCreatedTime);
			// Times show only on rows 0, 3, 6 and so on; other rows blank the field.
			if (position % 3 == 0) txtCreatedTime.setText(chatmessage.creation_time); else txtCreatedTime.setText("");
			
			AQuery aq = new AQuery(row);
			// Only the speaker's half of the row is filled; the other half's image and name keep
			// what the layout gives them.
			if (chatmessage.message_type.equals(message_type) == false) {
				aq.id(R.id.imgYou).image(Global.getRealPhotoPath(Global.receiver_photo), true, true, 0, Global.receiver_gender.equals("Male") ? R.drawable.photo_male:R.drawable.photo_female);

				TextView txtUser =(TextView) row.findViewById(R.id.txtYou);
				txtUser.setText(Global.receiver_name);
			} else {
				// The user's own photo, gender placeholder and name come from the logged-in user's
				// Global fields.
				aq.id(R.id.imgMe).image(Global.getRealPhotoPath(Global.photo), true, true, 0, Global.gender.equals("Male") ? R.drawable.photo_male:R.drawable.photo_female);
				
				TextView txtUser =(TextView) row.findViewById(R.id.txtMe);
				txtUser.setText(Global.username);
			}
			
			return row;
		}
		
		public Bitmap decodeToBitmap(byte[] decodedByte) {
			   // BitmapFactory returns null when the bytes are not a decodable image.
			   return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		 }
		
	}

}
