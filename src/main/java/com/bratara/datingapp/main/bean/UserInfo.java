/*
 * Holds a short user summary with numeric ID and age, parsed from JSON by loadFromJSONObject.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	public int user_id;
	public String photo;
	public String gender;
	public int age;
	public String username;
	public String location;
	
	public UserInfo() {
		user_id = -1;
		photo = "";
		gender = "";
		// -1 stays as the age if loading stops before the "age" key.
		age = -1;
		username = "";
		location = "";
	}
	
	public void loadFromJSONObject(JSONObject obj) {
		
		try {
			
			// getInt accepts numbers and numeric strings; a key that is missing or not numeric
			// stops loading at that key, and the rest keep their defaults.
			user_id = obj.getInt("user_id");
			photo = obj.getString("photo");
			gender = obj.getString("gender");
			age = obj.getInt("age");
			username = obj.getString("username");
			location = obj.getString("location");
			
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
		}
		
	}
	
}
