/*
 * Downloads the list of chat members each time the view is created, shows it in a list, and opens
 * the chat with a member when one is tapped. onCreateView builds the list and adapter, shows a
 * wait dialog and starts an asynchronous GET. The callback parses the reply's "message" array into
 * UserInfo objects off the UI thread and hands them to showResult, which appends them on the UI
 * thread and refreshes the adapter. The tapped member is passed on through Global's receiver
 * fields, which the chat view reads, so those fields must be set before showFragmentChatView is
 * called.
 */
package com.bratara.datingapp.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.UserInfo;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChatUsers extends Fragment {
	
	private ListView m_listUsers;

	private OnlineUsersAdapter m_listAdapter = null;
	/**
	 * Backs the adapter. It is replaced with an empty list in each onCreateView, and only
	 * showResult appends to it, on the UI thread.
	 */
	private ArrayList<UserInfo> m_aryOnlineUsers = null;
	
	private LayoutInflater m_inflater = null;
	private ProgressDialog	m_dlgProgress;

	
	public FragmentChatUsers() {
		m_listUsers = null;
		m_listAdapter = null;
		m_aryOnlineUsers = null;
        m_inflater = null;
        m_dlgProgress = null;
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, 
		ViewGroup container,
        Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_chat_users, container, false);

		// Must exist before the adapter is set, since getCount reads its size. A new list here
		// means a re-created view starts empty instead of adding the members a second time.
		m_aryOnlineUsers = new ArrayList<UserInfo>();        
        m_listUsers = (ListView) rootView.findViewById(R.id.lstChatUsers);
        m_listAdapter = new OnlineUsersAdapter();
        m_listUsers.setAdapter(m_listAdapter);
		m_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		m_listUsers.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The position indexes the same list the adapter draws from, so the tapped row and
            	// the stored member match.
            	UserInfo receiver = m_aryOnlineUsers.get(position);
            	Global.receiver_id = receiver.user_id;
            	Global.receiver_name = receiver.username;
            	Global.receiver_photo = receiver.photo;
            	Global.receiver_gender = receiver.gender;
            	
                // Assumes the host activity is ActivityMainWindow; any other host makes this cast
                // throw ClassCastException.
                ActivityMainWindow activity = (ActivityMainWindow) getActivity();
                activity.showFragmentChatView(null);
            }
        });
		
		// get chat users //
		m_dlgProgress = ProgressDialog.show(getActivity(), null, "Downloading.....");
		// Runs asynchronously, so this method returns the view at once, with an empty list under
		// the wait dialog.
		Unirest.get(Global.SEVER_URL + Global.CHAT_USER_URL)
		  .header("accept", "application/json")
		  .asJsonAsync(new Callback<JsonNode>() {

		    public void failed(UnirestException e) {
		    	Log.e("ERROR", e.getMessage());
		    	showResult(null, "Please, check your Internet connection");
		    }

		    public void completed(HttpResponse<JsonNode> response) {
				ArrayList<UserInfo> aryUsers = new ArrayList<UserInfo>();
				String error = null;
				try {
					 // The reply must be an object holding a "message" array; a missing key or a
					 // non-object entry throws JSONException. Users parsed before the throw are
					 // kept, so a bad third entry still shows the first two along with the error
					 // alert.
					 JSONArray userarray = response.getBody().getObject().getJSONArray("message");
					 for(int i = 0; i < userarray.length(); i++) {
						 JSONObject obj = userarray.getJSONObject(i);
						 UserInfo user = new UserInfo();
						 user.loadFromJSONObject(obj);
						 aryUsers.add(user);
					 }
				} catch (JSONException e) {
					e.printStackTrace();
					error = "Error has occured!";
				}
				showResult(aryUsers, error);
		    }

		    public void cancelled() {
		      Log.e("ERROR", "Canceled");
		      showResult(null, "Please, check your Internet connection");
		    }

		});
		
        return rootView;
    }

	// The callback runs off the UI thread, so the list, the wait dialog and any error are handled on it
	private void showResult(final ArrayList<UserInfo> aryUsers, final String error) {
		final Activity activity = getActivity();
		// No activity means the fragment was detached before the reply came, so the result is
		// dropped.
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked again when the work runs, because the fragment can be removed between
				// posting and running.
				if (!isAdded()) return;
				m_dlgProgress.dismiss();
				// On failure aryUsers is null and the list stays as it was. The notify call still
				// runs so the view matches the data.
				if (aryUsers != null) m_aryOnlineUsers.addAll(aryUsers);
				m_listAdapter.notifyDataSetChanged();
				if (error != null)
					new AlertDialog.Builder(activity).setTitle("Oops!").setMessage(error).setPositiveButton("ok", null).create().show();
			}
		});
	}

    private class OnlineUsersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_aryOnlineUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return m_aryOnlineUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
	        // Rows are recycled: a view is inflated only when none is handed back, and every field
	        // below is set again so no earlier member's data remains.
	        if(convertView==null)
	            vi = m_inflater.inflate(R.layout.list_chat_user_item, null);

	        UserInfo user = m_aryOnlineUsers.get(position);
	        
	        TextView txtView = (TextView)vi.findViewById(R.id.lblChatUserName);
	        txtView.setText(user.username);
	        
	        txtView = (TextView)vi.findViewById(R.id.lblChatAge);
	        txtView.setText("Age: " + user.age);
	        
	        txtView = (TextView) vi.findViewById(R.id.lblChatLocation);
	        txtView.setText("Location: " + user.location);
	        
	        AQuery aq = new AQuery(vi);
	        // The last argument is the fallback image, chosen by gender: exactly "Male" picks
	        // photo_male, and any other value picks photo_female.
	        aq.id(R.id.imgChatPhoto).image(Global.getRealPhotoPath(user.photo), true, true, 0, user.gender.equals("Male")? R.drawable.photo_male:R.drawable.photo_female);
	        
			return vi;
		}
    	
    }
}
