/*
 * Shows the profiles from a search in a list. Tapping a row opens that profile's detail view
 * through ActivityMainWindow, and the back button asks the activity to go back. The list must be
 * supplied with setUserList before the view is created, because onCreateView hands it to the
 * adapter only once. A later call changes the field but not what is shown.
 */
package com.bratara.datingapp.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.adapter.SearchListAdapter;
import com.bratara.datingapp.main.bean.Profile;

import java.util.ArrayList;

public class FragmentSearchResult extends Fragment {
	private View rootView = null;
	private ListView searchList = null;
	private ArrayList<Profile> userList = null;
	private SearchListAdapter sAdapter = null;
	
	public void setUserList(ArrayList<Profile> data)
	{
		userList = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
		
		searchList = (ListView)rootView.findViewById(R.id.lstSearchResult);
		
		sAdapter = new SearchListAdapter(FragmentSearchResult.this);
		 
		searchList.setAdapter(sAdapter);			
		// The adapter refers to this same list object rather than a copy.
		sAdapter.data = userList;
		sAdapter.notifyDataSetChanged();
		
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes the adapter's list directly, so rows and list
				// entries must stay in the same order.
				Profile user = sAdapter.data.get(position);
				
				ActivityMainWindow main = (ActivityMainWindow)getActivity();
				main.showFragmentUserDetail(null, user);
			}
		});

		Button btnBack = (Button)rootView.findViewById(R.id.btnBackSearchResult);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainWindow main = (ActivityMainWindow)getActivity();
				main.onBack();
			}
		});
		
		return rootView;
	}
	
}
