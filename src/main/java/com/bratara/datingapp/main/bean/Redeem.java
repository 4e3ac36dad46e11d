/*
 * Holds a redeem response as two strings, the server's message and the credit count, which
 * loadFromJSONObject fills from JSON and leaves as "" when the keys are missing.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Redeem {

	public String message;
	public String credits;
	
	public Redeem() {
		message = "";
		credits = "";
	}
	
	public void loadFromJSONObject(JSONObject o) {
		
		try {
			
			message = o.getString("message");
			credits = o.getString("credits");
			
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
		}
		
	}
	
}
