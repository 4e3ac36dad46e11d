/*
 * Holds one chat message parsed from a server JSON object. The constructor sets defaults, and
 * loadFromJSONObject then overwrites them field by field, reading ints and strings.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

	public int message_id;
	public int chat_id;
	public String message;
	public String message_type;
	public int sender_read;
	public int receiver_read;
	public String creation_time;
	
	public ChatMessage() {
		// The -1 IDs and empty strings stay in place for any field that the loader does not reach.
		message_id = -1;
		chat_id = -1;
		message = "";
		message_type = "";
		sender_read = 0;
		receiver_read = 0;
		creation_time = "";
	}
	
	/**
	 * getInt and getString throw on the first missing or unconvertible key; fields read before
	 * that keep their new values, later ones keep their defaults, and the error is only logged.
	 */
	public void loadFromJSONObject(JSONObject obj) {

		try {
			message_id = obj.getInt("message_id");
			chat_id = obj.getInt("chat_id");
			message = obj.getString("message");
			message_type = obj.getString("message_type");
			sender_read = obj.getInt("sender_read");
			receiver_read = obj.getInt("receiver_read");
			creation_time = obj.getString("creation_time");
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
		}
		
	}
	
}
