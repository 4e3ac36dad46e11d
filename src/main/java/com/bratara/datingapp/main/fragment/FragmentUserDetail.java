/*
 * Shows one member's profile and offers three actions on it: opening the message composer, sending
 * a wink, and adding the member to favourites. setProfile must be called before the view is
 * created, because showUserDetail fills every field from m_profile during onCreateView and the
 * click handlers read it later. The wink and favourite requests go out asynchronously through
 * Unirest. Their callbacks never touch views directly but hand results to ui_msg, either as a
 * token message for UIHandler or as a posted Runnable.
 */
package com.bratara.datingapp.main.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.MessageSend;
import com.bratara.datingapp.main.bean.Profile;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserDetail extends Fragment {

	/**
	 * Member whose details are shown; read while building the view and again inside later click
	 * handlers.
	 */
	private Profile m_profile = null;
	private View rootView = null;
	
	public void setProfile(Profile m_profile)
	{
		this.m_profile = m_profile;
	}
	private ImageView imgMessage = null;
	private ImageView imgChat = null;
	private ImageView imgFavorite = null;
	/**
	 * Rebuilt on every tap of the message icon from the profile's id and name, then handed to the
	 * activity.
	 */
	private MessageSend messageSend = null;
	/**
	 * Created with the fragment, so the no-argument Handler constructor binds it to the creating
	 * thread's looper; both UIHandler messages and the favourite Runnables run there.
	 */
	private UIHandler ui_msg = new UIHandler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user_detail, container, false);
		showUserDetail();
		
		imgMessage = (ImageView)rootView.findViewById(R.id.imgDetailMessage);
		imgMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMainWindow activity = (ActivityMainWindow)getActivity();
				messageSend = new MessageSend(m_profile.user_id , m_profile.username);
				// The activity switches to the message composer; the first argument is passed as
				// null and the MessageSend carries the receiver.
				activity.showFragmentMessageSend(null, messageSend);
			}
		});
		
		imgChat = (ImageView)rootView.findViewById(R.id.imgDetailChat);
		imgChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reply handling for the wink: only type SEND_MESSAGE produces a token, "success"
				// for message OK and "error" for anything else.
				Callback<JsonNode> callback = new Callback<JsonNode>() {
					
					@Override
					public void cancelled() {
						// Cancellation is only logged; unlike failed, it sends no token, so the
						// user sees no dialog.
						Log.d("message send", "cancel");
					}
					
					@Override
					public void completed(HttpResponse<JsonNode> response) {
						try
						{
							JsonNode body = response.getBody();
							JSONObject jsonresponse = body.getObject();
							String type = jsonresponse.getString("type");
							if("SEND_MESSAGE".equals(type)){
								String message = jsonresponse.getString("message");
								if("OK".equals(message)){
									Message msg = Message.obtain(ui_msg);
									msg.obj = "success";
									ui_msg.sendMessage(msg);
								}
								else {
									Message msg = Message.obtain(ui_msg);
									msg.obj = "error";
									ui_msg.sendMessage(msg);
								}
							}
						}
						catch(JSONException e)
						{
							Log.d("message send", "fail");
						}
						catch(Exception e)
						{
							Log.d("message send", "error");
						}
					}
					
					@Override
					public void failed(UnirestException e) {
						Log.d("message send", "fail");
						Message msg = Message.obtain(ui_msg);
						msg.obj = "error";
						ui_msg.sendMessage(msg);
					}
				};
				// The wink goes to the message endpoint as a form with is_wink set to "1";
				// receiver_id becomes a string by prefixing an empty string.
				Unirest.post(Global.SEVER_URL + Global.MESSAGE_SEND_URL).header("accept", "application/json")
				.field("user_id", Global.user_id)
				.field("username", Global.username)
				.field("receiver_id", "" + m_profile.user_id)
				.field("is_wink", "1")
				.asJsonAsync(callback);
			}
		});
		
		imgFavorite = (ImageView)rootView.findViewById(R.id.imgDetailFavorite);
		imgFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFavorite();
			}
		});
		
		Button btnBack = (Button)rootView.findViewById(R.id.btnDetailBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainWindow main = (ActivityMainWindow)getActivity();
				main.onBack();
			}
		});
		
		return rootView;
	}
	/**
	 * Any token other than "success" gets the generic error dialog, so "error" and an unexpected
	 * token look the same to the user.
	 */
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			String strMsg = msg.obj.toString();
			// The reply may come once the screen has gone: no dialog then
			if(strMsg.equals("success") && isAdded()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Wow!").setMessage("Wink :)").setPositiveButton("ok", null);
				builder.create().show();
			}
			else if(isAdded()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Oops!").setMessage("Error has occured!").setPositiveButton("ok", null);
				builder.create().show();
			}
			super.handleMessage(msg);
		}
	}
	private void addFavorite() {
		// Built here, on the calling thread and with the current activity, before the request
		// starts; the callback only sets a title and message and hands the builder to
		// showFavorite.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		Unirest.post(Global.SEVER_URL + Global.ADD_FAVOR_URL).header("accept", "application/json")
			.field("user_id", Global.user_id)
			.field("receiver_id", m_profile.user_id)
			.asJsonAsync(new Callback<JsonNode>() {

			@Override
			public void completed(HttpResponse<JsonNode> response) {
				try {
					JsonNode body = response.getBody();
					JSONObject result = body.getObject();
					String type = result.getString("type");
					// Both conditions must hold: a reply of type ADD_FAVORITE whose message is
					// anything but OK gets the already-added dialog, and so does a reply of any
					// other type.
					if("ADD_FAVORITE".equals(type) && "OK".equals(result.getString("message"))){
						showFavorite(builder.setTitle("Wow!").setMessage("Added to favorite successfully"));
					}
					else {
						showFavorite(builder.setTitle("Oops!").setMessage("You have alrady added this member"));
						Log.d("error", "don't add favority");
					}
				} catch (JSONException ex) {
					showFavorite(builder.setTitle("Oops!").setMessage("Error has occured!"));
					Log.e("ERROR", ex.getMessage());
				}
			}

			@Override
			public void failed(UnirestException ex) {
				showFavorite(builder.setTitle("Oops!").setMessage("Error has occured!"));
				Log.e("ERROR", ex.getMessage());
			}

			@Override
			public void cancelled() {
				showFavorite(builder.setTitle("Oops!").setMessage("Error has occured!"));
			}
		});
	}

	// The reply arrives off the UI thread, so its dialog is shown through ui_msg, while the screen is there
	private void showFavorite(final AlertDialog.Builder builder) {
		ui_msg.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) builder.setPositiveButton("Ok", null).create().show();
			}
		});
	}
	
	private void showUserDetail() {
		AQuery aq = new AQuery(rootView);	
		// An empty photo string yields an empty URL, so AQuery shows only the fallback drawable;
		// otherwise Global.getRealPhotoPath builds the address.
		String photoUrl = (m_profile.photo.length() != 0) ? Global.getRealPhotoPath(m_profile.photo) : "";
		// Memory and file caching are on, with no target width. The fallback is the male drawable
		// only when gender is exactly "Male", so "male" or an empty gender gets the female one.
		aq.id(R.id.imgDetailPhoto).image(photoUrl, true, true, 0, m_profile.gender.equals("Male")?R.drawable.photo_male:R.drawable.photo_female);
		TextView tv;
        tv = (TextView) rootView.findViewById(R.id.txtDetailName);
        tv.setText(m_profile.username);
        tv = (TextView) rootView.findViewById(R.id.txtDIDu);
        tv.setText("Number : " + m_profile.didnumber);
        tv = (TextView) rootView.findViewById(R.id.txtDetailSex);
        tv.setText(m_profile.gender);
        tv = (TextView) rootView.findViewById(R.id.txtDetailAge);
        // The birthdate string is shown unchanged in the age field; no age is computed.
        tv.setText(m_profile.birthdate);
        tv = (TextView) rootView.findViewById(R.id.txtDetailLocation);
        // Location parts are joined with commas: city Austin, state TX and country USA give
        // "Austin, TX, USA". Empty parts still leave their separators.
        tv.setText(m_profile.city + ", " + m_profile.state + ", " + m_profile.country);
        tv = (TextView) rootView.findViewById(R.id.txtDetailHair);
        tv.setText(m_profile.hair);
        tv = (TextView) rootView.findViewById(R.id.txtDetailEyes);
        tv.setText(m_profile.eyes);
        tv = (TextView) rootView.findViewById(R.id.txtDetailBodytype);
        tv.setText(m_profile.body_type);
        tv = (TextView) rootView.findViewById(R.id.txtDetailHeight);
        // Feet 5 and inch 10 give "5   Feet   10   Inch", with three spaces around each unit word.
        tv.setText(m_profile.height_feet + "   Feet   " + m_profile.height_inch + "   Inch");
        tv = (TextView) rootView.findViewById(R.id.txtDetailLanguage);
        tv.setText(m_profile.languages);
        tv = (TextView) rootView.findViewById(R.id.txtDetailEthnicity);
        tv.setText(m_profile.ethnicity);
        tv = (TextView) rootView.findViewById(R.id.txtDetailReligion); 
        tv.setText(m_profile.religion);
        tv = (TextView) rootView.findViewById(R.id.txtDetailOccupation);
        tv.setText(m_profile.occupation);
        tv = (TextView) rootView.findViewById(R.id.txtDetailEducation);
        tv.setText(m_profile.education);
        tv = (TextView) rootView.findViewById(R.id.txtDetailIncome);
        tv.setText(m_profile.income);
        tv = (TextView) rootView.findViewById(R.id.txtDetailDrinker);
        tv.setText(m_profile.drinking);
        tv = (TextView) rootView.findViewById(R.id.txtDetailSmoker);
        tv.setText(m_profile.smoking);
        tv = (TextView) rootView.findViewById(R.id.txtDetailStatus);
        tv.setText(m_profile.relationship);
        tv = (TextView) rootView.findViewById(R.id.txtDetailHavechildren);
        tv.setText(m_profile.have_children);
        tv = (TextView) rootView.findViewById(R.id.txtDetailWantchildren);
        tv.setText(m_profile.want_children);
        tv = (TextView) rootView.findViewById(R.id.txtDetailAboutme);
        tv.setText(m_profile.description);
	}

}
