/*
 * A Profile that also carries a favourite-entry ID. Its loader fills the Profile fields and then
 * reads fav_id.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteInfo extends Profile {
	
	public String fav_id;
	
	public FavoriteInfo() {
		super();

		fav_id = "";
	}
	
	/**
	 * This is a separate method from the inherited loadFromJSONObject, so calling that name fills
	 * only the Profile fields and leaves fav_id empty.
	 */
	public void loadFromJSONOject(JSONObject obj) {
		
		super.loadFromJSONObject(obj);
		
		try {
			fav_id = obj.getString("fav_id");
		} catch (JSONException ex) {
			Log.e(getClass().getName(), ex.getMessage());
		}
	}
}
