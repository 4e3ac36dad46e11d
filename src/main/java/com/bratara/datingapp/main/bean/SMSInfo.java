/*
 * A Profile with the fields of one SMS. Its loader fills the Profile part first and then reads the
 * upper-case SMS keys from the same object.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSInfo extends Profile {
	
	public String smsfrom;
	public String smsmessage;
	public String timestamp;
	public String messageid;
	
	public SMSInfo() {
		super();
		
		smsfrom = "";
		smsmessage = "";
		timestamp = "";
		messageid = "";
	}
	
	public void loadFromJSONOject(JSONObject obj) {
		
		super.loadFromJSONObject(obj);
		
		try {
			
			// The keys are upper case and differ from the field names; if "SMSFROM" is missing,
			// none of the four SMS fields is set.
			smsfrom = obj.getString("SMSFROM");
			smsmessage = obj.getString("MESSAGE");
			timestamp = obj.getString("TIMESTAMP");
			messageid = obj.getString("ID");
			
		} catch (JSONException ex) {
			Log.e(getClass().getName(), ex.getMessage());
		}
	}

}
