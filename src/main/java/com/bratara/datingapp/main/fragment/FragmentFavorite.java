/*
 * Lists the logged-in user's favourite members, opens a member's details on tap, and deletes a
 * favourite on the server and in the list. refreshListView replaces the list, shows a wait dialog
 * and posts for the favourites. The reply is parsed off the UI thread into FavoriteInfo objects,
 * and showResult appends them. Each row's delete button keeps its position in its tag; a click
 * posts to the same address with task "Delete" and the row's fav_id, and only an "OK" message
 * removes the row. Every reply reaches the UI through onUiThread, which skips the work once the
 * fragment is detached.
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
import com.bratara.datingapp.main.bean.FavoriteInfo;
import com.bratara.datingapp.main.bean.Profile;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavorite extends Fragment{
	private ListView m_listUsers;

	private FavoriteListAdapter m_listAdapter = null;
	/**
	 * Set to a new list by refreshListView before each request. It only grows through showResult
	 * and only shrinks through a confirmed delete, both on the UI thread.
	 */
	private ArrayList<FavoriteInfo> m_aryFavoriteUsers = null;
	private LayoutInflater m_inflater;
	/**
	 * Shared by the loading wait and the deleting wait; each reply dismisses whichever dialog was
	 * last stored here.
	 */
	private ProgressDialog	m_dlgProgress;
	
	/**
	 * Position of the row whose delete is pending; -1 until the first delete click. The reply
	 * reads it when it arrives.
	 */
	private int m_nSelected;

	public FragmentFavorite() {
		m_listUsers = null;
		m_listAdapter = null;
        m_inflater = null;
        m_dlgProgress = null;
        m_nSelected = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_favorite, container,
				false);

		m_listUsers = (ListView) rootView.findViewById(R.id.lstFavoriteUsers);
		m_aryFavoriteUsers = new ArrayList<FavoriteInfo>();
		m_listAdapter = new FavoriteListAdapter();
		m_listUsers.setAdapter(m_listAdapter);
		m_inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		m_listUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The FavoriteInfo entry itself is handed to the detail screen as a Profile.
				Profile profile = m_aryFavoriteUsers.get(position);
				ActivityMainWindow activity = (ActivityMainWindow) getActivity();
				activity.showFragmentUserDetail(null, profile);
			}
		});

        // Runs on every view creation, so the list is downloaded again each time the screen is
        // shown.
        refreshListView();
		return rootView;
	}

    private void refreshListView() {
        m_dlgProgress = ProgressDialog.show(getActivity(), null, "Downloading.....");
        // Replaced, not cleared, before the request. showResult appends to whichever list is
        // current when the reply runs.
        m_aryFavoriteUsers = new ArrayList<FavoriteInfo>();
        Unirest.post(Global.SEVER_URL + Global.SHOW_FAVORITE_URL)
                .header("accept", "application/json")
                .field("user_id", Global.user_id)
                .field("username", Global.username)
                .asJsonAsync(new Callback<JsonNode>() {

                    public void failed(UnirestException e) {
                        Log.e("ERROR", e.getMessage());
                        showResult(null, "Please, check your Internet connection");
                    }

                    public void completed(HttpResponse<JsonNode> response) {
                        ArrayList<FavoriteInfo> aryFavorites = new ArrayList<FavoriteInfo>();
                        String error = null;
                        try {
                            // A missing "message" array or a bad entry throws JSONException.
                            // Entries read before the throw are still shown, together with the
                            // alert.
                            JSONArray userarray = response.getBody().getObject().getJSONArray("message");
                            for(int i = 0; i < userarray.length(); i++) {
                                JSONObject obj = userarray.getJSONObject(i);
                                FavoriteInfo favoriteinfo = new FavoriteInfo();
                                favoriteinfo.loadFromJSONOject(obj);
                                aryFavorites.add(favoriteinfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = "Error has occured!";
                        }
                        showResult(aryFavorites, error);
                    }

                    public void cancelled() {
                        Log.e("ERROR", "Canceled");
                        showResult(null, "Please, check your Internet connection");
                    }

                });
    }

    // The callback runs off the UI thread, so the list, the wait dialog and any error are handled on it
    private void showResult(final ArrayList<FavoriteInfo> aryFavorites, final String error) {
        onUiThread(new Runnable() {
            public void run() {
                m_dlgProgress.dismiss();
                // A failed request passes null, which leaves the list as it was; the adapter is
                // still notified.
                if (aryFavorites != null) m_aryFavoriteUsers.addAll(aryFavorites);
                m_listAdapter.notifyDataSetChanged();
                if (error != null)
                    new AlertDialog.Builder(getActivity()).setTitle("Oops!").setMessage(error).setPositiveButton("ok", null).create().show();
            }
        });
    }

	// Runs a reply's work on the UI thread, unless the screen has gone meanwhile
	private void onUiThread(final Runnable work) {
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// isAdded is checked when the work runs, not when it is posted, because the
				// fragment can be removed in between.
				if (isAdded()) work.run();
			}
		});
	}

	private class FavoriteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_aryFavoriteUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return m_aryFavoriteUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Rows are recycled: a view is inflated only when none is handed back, and the photo,
			// name, tag and listener below are set again at each bind.
			if (convertView == null)
				vi = m_inflater.inflate(R.layout.list_favorite_item, null);

			Profile profile = m_aryFavoriteUsers.get(position);
			AQuery aq = new AQuery(vi);
            
            // The last argument is the fallback image: exactly "Male" picks photo_male, and any
            // other gender picks photo_female.
            aq.id(R.id.imgFarovitePhoto).image(Global.getRealPhotoPath(profile.photo), true, true, 0, profile.gender.equals("Male")? R.drawable.photo_male:R.drawable.photo_female);
			TextView txtView = (TextView) vi
					.findViewById(R.id.lblFavoriteUserName);
			txtView.setText(profile.username);
			txtView = (TextView) vi
					.findViewById(R.id.btnFavoriteDelete);
			// The tag carries this row's position to the click. A recycled view gets a new tag and
			// a new listener at each bind, so it always points to its current row.
			txtView.setTag(position);
			txtView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is read back as text and parsed. The position goes into the shared
					// field, and the reply later removes that index.
					m_nSelected = Integer.parseInt(v.getTag().toString());
					// fav_id is read at click time, so the request names the row that was tapped.
					final String fav_id = m_aryFavoriteUsers.get(m_nSelected).fav_id;
					
					// Built now with the current activity and reused for whichever message the
					// reply calls for.
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
					

					m_dlgProgress = ProgressDialog.show(getActivity(), null, "Deleting...");
					
					// The reply arrives off the UI thread, so the dialogs and the list are handled on it
					Unirest.post(Global.SEVER_URL + Global.SHOW_FAVORITE_URL)
						.header("accept", "application/json")
						.field("user_id", Global.user_id)
						.field("username", Global.username)
						.field("task", "Delete")
						.field("fav_id", fav_id)
						.asJsonAsync(new Callback<JsonNode>() {

							public void completed(final HttpResponse<JsonNode> returnvalue) {
								onUiThread(new Runnable() {
									public void run() {
										try {
											String strMsg = returnvalue.getBody().getObject().getString("message");
											// Only the exact message "OK" counts as success. For
											// example, with rows 0 to 3 and a delete on row 2, the
											// reply removes index 2 and the old row 3 moves up to
											// 2. Any other message leaves the list unchanged and
											// shows Failed.
											if (strMsg.equals("OK")) {
												m_dlgProgress.dismiss();
												builder.setTitle("") 
										           .setMessage("Deleted to favorite successfully") 
										           .setPositiveButton("OK",  null)
												   .create() 
										           .show(); 
												
												m_aryFavoriteUsers.remove(m_nSelected);
												m_listAdapter.notifyDataSetChanged();							
											}
											else {
												m_dlgProgress.dismiss();
												builder.setTitle("") 
										           .setMessage("Failed") 
										           .setPositiveButton("OK",  null)
												   .create() 
										           .show(); 
											}
										} catch (JSONException e) {
											// A reply without a "message" string is treated as a
											// failed delete, and the row stays.
											m_dlgProgress.dismiss();
											builder.setTitle("") 
									           .setMessage("Failed") 
									           .setPositiveButton("OK",  null)
											   .create() 
									           .show(); 
											Log.e("ERROR", e.getMessage());
										}
									}
								});
							}

							public void failed(final UnirestException e) {
								onUiThread(new Runnable() {
									public void run() {
										// A network failure also dismisses the wait and leaves the
										// row in place.
										m_dlgProgress.dismiss();
										builder.setTitle("") 
								           .setMessage("Failed") 
								           .setPositiveButton("OK",  null)
										   .create() 
								           .show(); 
										Log.e("ERROR", e.getMessage());
									}
								});
							}

							public void cancelled() {
								// A cancel is handled the same way as a network failure.
								failed(new UnirestException("Canceled"));
							}
						});

				}
			});

			return vi;
		}

	}

}
