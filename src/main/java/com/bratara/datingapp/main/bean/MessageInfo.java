/*
 * A Profile extended with message fields, which MessageListAdapter shows as username, posted_date
 * and subject. Its loader first fills the Profile part from the same JSON object and then reads
 * the message keys.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo extends Profile {
 
	public String message_id;
	public String parent_id;
	public String posted_date;
	public String message;
	public String has_read;
	public String poster_id;
	public String subject;
	
	public MessageInfo() {
		super();

		message_id = "";
		parent_id = "";
		posted_date = "";
		message = "";
		has_read = "";
		poster_id = "";
		subject = "";
	}
	
	/**
	 * Differs in name from the inherited loadFromJSONObject, so only this call also reads the
	 * message keys. A missing message key stops the reading there; the Profile part is already
	 * loaded.
	 */
	public void loadFromJSONOject(JSONObject obj) {
		
		super.loadFromJSONObject(obj);
		
		try {
			message_id = obj.getString("message_id");
			parent_id = obj.getString("parent_id");
			posted_date = obj.getString("posted_date");
			message = obj.getString("message");
			has_read = obj.getString("has_read");
			poster_id = obj.getString("poster_id");
			subject = obj.getString("subject");
		} catch (JSONException ex) {
			Log.e(getClass().getName(), ex.getMessage());
		}
	}
	
}
