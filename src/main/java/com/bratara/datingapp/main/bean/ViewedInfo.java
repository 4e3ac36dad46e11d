/*
 * A Profile that also records when it was viewed. It overrides the inherited loader, so any call
 * to loadFromJSONObject fills both parts.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewedInfo extends Profile {
	
	public String view_date;
	
	public ViewedInfo() {
		super();
		view_date = "";
	}
	
	/**
	 * The Profile fields are read before view_date, and a missing "view_date" only leaves that one
	 * field empty.
	 */
	@Override
	public void loadFromJSONObject(JSONObject obj) {

		super.loadFromJSONObject(obj);
		
		try {
			view_date = obj.getString("view_date");
		} catch (JSONException ex) {
			Log.e(getClass().getName(), ex.getMessage());
		}
	}
}
