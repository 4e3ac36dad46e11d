/*
 * Binds search-result Profile objects to list rows. FragmentSearchResult fills the public data
 * list, and for each visible row the list calls getView, which reuses the given row view or
 * inflates a new one, then sets its text and photo. No click handling is set up here.
 */
package com.bratara.datingapp.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.bean.Profile;
import com.bratara.datingapp.main.fragment.FragmentSearchResult;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {

		public ArrayList<Profile> data = null;
		/**
		 * Static, so each adapter's constructor replaces the inflater that all instances share.
		 */
		private static LayoutInflater inflater = null;
		
		private Profile user = null;
		
    public SearchListAdapter(FragmentSearchResult fragment) {
    	inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	data = new ArrayList<Profile>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow slots, not profiles.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	View vi = convertView;
        // Inflating only when there is no row to reuse keeps scrolling cheap; reused rows get
        // every field overwritten below.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.list_search_item, null);
        }
        
        user = data.get(position);
        
        TextView txtAge = (TextView) vi.findViewById(R.id.lblSearchAge);
        TextView txtUserName = (TextView) vi.findViewById(R.id.lblSearchUserName);
        TextView txtLocation = (TextView) vi.findViewById(R.id.lblSearchLocation);
        TextView txtSex = (TextView) vi.findViewById(R.id.lblSearchSex);
        

        txtUserName.setText(user.username);
        // Shows the birthdate string as it is after the label; no age is computed here.
        txtAge.setText("Age: " + user.birthdate);
        // Empty parts still get their commas; for example, a profile with only country "Peru"
        // shows "Location: , , Peru".
        txtLocation.setText("Location: " + user.city + ", " + user.state + ", " + user.country);
        // For example, gender "Male" and gender_look "Female" show "Male  seeking  Female", with
        // two spaces on each side.
        txtSex.setText(user.gender + "  seeking  " + user.gender_look);

        // Set user photo.
        AQuery aq = new AQuery(vi);
        String realPhotoPath = "";
        // An empty photo leaves the path empty, so AQuery falls straight back to the placeholder.
        if (user.photo.length() != 0)
        	realPhotoPath = Global.getRealPhotoPath(user.photo);
        // Caches in memory and on disk with target width 0; the fallback is male only for exactly
        // "Male", otherwise female.
        aq.id(R.id.imgSearchPhoto).image(realPhotoPath, true, true, 0, 
				(user.gender.equals("Male") == true) ? R.drawable.photo_male : R.drawable.photo_female);
        
        return vi;
    }
}
