/*
 * Lists the members who viewed the signed-in user, fetched from the server each time the view is
 * created, and opens a member's detail screen on tap. refreshListView shows a progress dialog and
 * posts the user's id and name asynchronously. The callback parses the "message" array into
 * ViewedInfo items and hands them, with any error text, to showResult. showResult moves to the UI
 * thread, where it dismisses the dialog, appends the items to m_aryViewedUsers and refreshes the
 * adapter, which reads that same list for its rows.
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
import com.bratara.datingapp.main.bean.Profile;
import com.bratara.datingapp.main.bean.ViewedInfo;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentViewed extends Fragment {

	private ListView m_listUsers = null;
	private ViewedListAdapter m_listAdapter = null;
	/**
	 * Backing list shared by the adapter and the click handler; positions in the ListView index
	 * straight into it.
	 */
	private ArrayList<ViewedInfo> m_aryViewedUsers = null;
	private LayoutInflater m_inflater = null;
	private ProgressDialog m_dlgProgress = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_viewed, container, false);
		m_listUsers = (ListView)rootView.findViewById(R.id.lstViewedUsers);		
		// Created before the adapter, which reads this field for every count and row.
		m_aryViewedUsers = new ArrayList<ViewedInfo>();
		m_listAdapter = new ViewedListAdapter();
		m_listUsers.setAdapter(m_listAdapter);
		m_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		m_listUsers.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// ViewedInfo is assignable to Profile, so the tapped row's item, picked by
				// position, goes to the detail screen directly.
				Profile profile =  m_aryViewedUsers.get(position);
				ActivityMainWindow activity = (ActivityMainWindow)getActivity();
				activity.showFragmentUserDetail(null, profile);				
			}
		});
		refreshListView();
		return rootView;
	}
	
	private void refreshListView() {
		m_dlgProgress = ProgressDialog.show(getActivity(), null, "Downloading.....");
		// Replaced with a fresh empty list before the request; the adapter reads the field each
		// time, so it follows the new list.
		m_aryViewedUsers = new ArrayList<ViewedInfo>();
		Unirest.post(Global.SEVER_URL + Global.SHOW_VIEWEDME_URL).header("accept", "application/json")
         .field("user_id", Global.user_id)
         .field("username", Global.username)
         .asJsonAsync(new Callback<JsonNode>() {
        	 
        	 @Override
        	 public void cancelled() {
        		 Log.e("ERROR", "Canceled");
        		 showResult(null, "Please, check your Internet connection");
        	 }
        
        	 @Override
        	 public void completed(HttpResponse<JsonNode> response) {
        		 ArrayList<ViewedInfo> aryViewed = new ArrayList<ViewedInfo>();
        		 String error = null;
        		 try {
	        		JsonNode body = response.getBody();
	        		JSONObject result = body.getObject();	
	        		// The members arrive as an array under "message"; if that key is absent the
	        		// loop never runs and only the error dialog shows.
	        		JSONArray userarray = result.getJSONArray("message");
	        		int nLen = userarray.length();
	        		for(int i = 0 ; i < nLen ; i++) {
	        			JSONObject obj = userarray.getJSONObject(i);
	        			ViewedInfo viewedinfo = new ViewedInfo();
	        			viewedinfo.loadFromJSONObject(obj);
	        			aryViewed.add(viewedinfo);
	        		}	        		  
        		} catch (JSONException e) {
        			e.printStackTrace();
        			error = "Error has occured!";
        		}
        		showResult(aryViewed, error);
        	 }
        
        	 @Override
        	 public void failed(UnirestException e) {
        		 Log.e("ERROR", e.getMessage());
        		 showResult(null, "Please, check your Internet connection");
        	 }
         });		
	}

	// The callback runs off the UI thread, so the list, the wait dialog and any error are handled on it
	private void showResult(final ArrayList<ViewedInfo> aryViewed, final String error) {
		final Activity activity = getActivity();
		// With no activity the fragment is detached, so the result is dropped.
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// Checked again because the Runnable runs later, when the fragment may already be
		    	// gone.
		    	if (!isAdded()) return;
		    	m_dlgProgress.dismiss();
		    	// A null list, from a failure or cancellation, leaves the rows as they are, and
		    	// only the error dialog is shown.
		    	if (aryViewed != null) m_aryViewedUsers.addAll(aryViewed);
		    	m_listAdapter.notifyDataSetChanged();
		    	if (error != null)
		    		new AlertDialog.Builder(activity).setTitle("Oops!").setMessage(error).setPositiveButton("ok", null).create().show();
		    }
		});
	}
	

	private class ViewedListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return m_aryViewedUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return m_aryViewedUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View vi;
			// Reuses a recycled row when one is given, and inflates list_viewed_item otherwise.
			if (convertView == null) {
				vi = m_inflater.inflate(R.layout.list_viewed_item, null);
			}
			else {
				vi = convertView;
			}
			final ViewedInfo viewedinfo = m_aryViewedUsers.get(position);	

			AQuery aq = new AQuery(vi);
			// Cached in memory and on file; the placeholder is the male drawable only when gender
			// is exactly "Male".
			aq.id(R.id.imgViewedPhoto).image(Global.getRealPhotoPath(viewedinfo.photo), true, true, 0, viewedinfo.gender.equals("Male")? R.drawable.photo_male : R.drawable.photo_female);	
				        	      
			TextView lblUserName = (TextView)vi.findViewById(R.id.lblViewedUserName);
			lblUserName.setText(viewedinfo.username);
			TextView lblviewdate = (TextView) vi.findViewById(R.id.lblviewdate);
			lblviewdate.setText("Viewed Date : " + viewedinfo.view_date);
			lblviewdate.setTag(position);
					
			return vi;
		}		 
	 }
}
