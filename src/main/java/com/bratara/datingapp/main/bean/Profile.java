/*
 * Holds a full user profile as strings and is the base class of the message, favourite, SMS and
 * viewed-profile beans. The constructor sets every field to "", so callers such as the adapters
 * can call photo.length() or gender.equals without a null check. loadFromJSONObject then copies
 * the server's keys into the fields in a fixed order.
 */
package com.bratara.datingapp.main.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	public String user_id;
	public String username;
	public String password;
	public String email;
	/**
	 * The adapters compare this to exactly "Male" to pick a placeholder photo; any other value
	 * counts as female.
	 */
	public String gender;
	public String gender_look;
	public String birth_month;
	public String birth_day;
	public String birth_year;
	/**
	 * Shown as is after "Age: " in search results, separately from the birth_month, birth_day and
	 * birth_year parts.
	 */
	public String birthdate;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String creation_time;
	public String online;
	public String astrological;
	public String hair;
	public String eyes;
	public String body_type;
	public String height_feet;
	public String height_inch;
	public String languages;
	public String ethnicity;
	public String religion;
	public String occupation;
	public String education;
	public String income;
	public String drinking;
	public String smoking;
	public String relationship;
	public String have_children;
	public String want_children;
	public String yourself;
	public String yourmatch;
	/**
	 * Empty means no photo; a non-empty value is turned into a URL by Global.getRealPhotoPath
	 * before loading.
	 */
	public String photo;
	public String description;
	public String last_active;
	public String pending;
	public String enabled;
	public String active;
	public String in_chat;
	public String hits;
	public String credit;
	public String ip;
	/**
	 * Filled from the JSON key "DID", not from a key matching its name.
	 */
	public String didnumber;
	
	public Profile() {
		
		user_id = "";
		username = "";
		password = "";
		email = "";
		gender = "";
		gender_look = "";
		birth_month = "";
		birth_day = "";
		birth_year = "";
		birthdate = "";
		city = "";
		state = "";
		zip = "";
		country = "";
		creation_time = "";
		online = "";
		astrological = "";
		hair = "";
		eyes = "";
		body_type = "";
		height_feet = "";
		height_inch = "";
		languages = "";
		ethnicity = "";
		religion = "";
		occupation = "";
		education = "";
		income = "";
		drinking = "";
		smoking = "";
		relationship = "";
		have_children = "";
		want_children = "";
		yourself = "";
		yourmatch = "";
		photo = "";
		description = "";
		last_active = "";
		pending = "";
		enabled = "";
		active = "";
		in_chat = "";
		hits = "";
		credit = "";
		ip = "";
		didnumber = "";
		
	}
	
	/**
	 * Android's JSONObject.getString turns numbers and booleans into their text form, so numeric
	 * server values still fit these String fields. A null obj throws NullPointerException, which
	 * this method does not catch.
	 */
	public void loadFromJSONObject(JSONObject obj) {
		
		// The first missing key throws and ends the block: for example, if "zip" is absent, the
		// fields up to state hold new values and zip onward keep their previous contents.
		try {
		
			user_id = obj.getString("user_id");
			username = obj.getString("username");
			password = obj.getString("password");
			email = obj.getString("email");
			gender = obj.getString("gender");
			gender_look = obj.getString("gender_look");
			birth_month = obj.getString("birth_month");
			birth_day = obj.getString("birth_day");
			birth_year = obj.getString("birth_year");
			birthdate = obj.getString("birthdate");
			city = obj.getString("city");
			state = obj.getString("state");
			zip = obj.getString("zip");
			country = obj.getString("country");
			creation_time = obj.getString("creation_time");
			online = obj.getString("online");
			astrological = obj.getString("astrological");
			hair = obj.getString("hair");
			eyes = obj.getString("eyes");
			body_type = obj.getString("body_type");
			height_feet = obj.getString("height_feet");
			height_inch = obj.getString("height_inch");
			languages = obj.getString("languages");
			ethnicity = obj.getString("ethnicity");
			religion = obj.getString("religion");
			occupation = obj.getString("occupation");
			education = obj.getString("education");
			income = obj.getString("income");
			drinking = obj.getString("drinking");
			smoking = obj.getString("smoking");
			relationship = obj.getString("relationship");
			have_children = obj.getString("have_children");
			want_children = obj.getString("want_children");
			yourself = obj.getString("yourself");
			yourmatch = obj.getString("yourmatch");
			photo = obj.getString("photo");
			description = obj.getString("description");
			last_active = obj.getString("last_active");
			pending = obj.getString("pending");
			enabled = obj.getString("enabled");
			active = obj.getString("active");
			in_chat = obj.getString("in_chat");
			hits = obj.getString("hits");
			credit = obj.getString("credit");
			ip = obj.getString("ip");
			didnumber = obj.getString("DID");
			
		} catch (JSONException ex) {
			// getClass() gives the runtime class, so a failure while loading a subclass is logged
			// under that subclass's name.
			Log.e(getClass().getName(), ex.getMessage());
		} 
	}
}
