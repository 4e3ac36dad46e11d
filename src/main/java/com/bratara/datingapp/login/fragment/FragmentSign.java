/*
 * Runs the sign-up form. On creation it fills both sex spinners and starts an asynchronous country
 * fetch; when the reply arrives, UIHandler loads the names into the country spinner. Submit
 * requires every field and a country, then posts the form to the sign-up endpoint. Network
 * callbacks never touch views: each outcome becomes a Message, with what set to MSG_ERROR or obj
 * set to "country", "success" or "exists". The handler then dismisses the wait dialog and shows
 * the matching alert on the UI thread.
 */
package com.bratara.datingapp.login.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.adapter.SpinnerAdapter;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSign extends Fragment implements OnClickListener {

	private EditText etBirthDate = null;
	private Button btnSubmit = null;
	private EditText etUserName = null;
	private EditText etPassword = null;
	private EditText etEmail = null;
	private Spinner spinSex1 = null;
	private Spinner spinSex2 = null;
	private EditText etCity = null;
	private EditText etState = null;
	private EditText etZipPostal = null;
	private Spinner spinCountry = null;
	private ProgressDialog dlg_wait = null;
	
	/**
	 * These are parallel arrays: the code at index i belongs to the name at index i. Both stay
	 * null until a successful country reply fills them.
	 */
	private String[] aryCountryCode = null;
	private String[] aryCountryName = null;
	
	private UIHandler ui_msg = new UIHandler();

	private OnDateSetListener listener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, hence the +1. For example, 5 March 1990 is written
			// as "1990/3/5", without zero padding.
			etBirthDate.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sign, container, false);

		btnSubmit = (Button) rootView.findViewById(R.id.btnSignSubmit);
		btnSubmit.setOnClickListener(this);
		
		// -- Birth date --
		etBirthDate = (EditText) rootView.findViewById(R.id.txtSignBirthdate);
		etBirthDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar calendar = Calendar.getInstance();
				// Opens on today's date; Calendar.MONTH is zero-based like the picker expects.
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		// -- User Name --
		etUserName = (EditText) rootView.findViewById(R.id.txtSignUsername);

		// -- Password --
		etPassword = (EditText) rootView.findViewById(R.id.txtSignPassword);

		// -- Email --
		etEmail = (EditText) rootView.findViewById(R.id.txtSignEmail);

		// -- City --
		etCity = (EditText) rootView.findViewById(R.id.txtSignCity);

		// -- State --
		etState = (EditText) rootView.findViewById(R.id.txtSignState);

		// -- Zip / Postal Code --
		etZipPostal = (EditText) rootView.findViewById(R.id.txtSignZipPostal);

		// -- Sex --
		spinSex1 = (Spinner) rootView.findViewById(R.id.spinSignSex1);
		// Both spinners use the same list; spinSex1 is sent as "gender" and spinSex2 as
		// "gender_look".
		SpinnerAdapter adapter1 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Global.sexArray);
		spinSex1.setAdapter(adapter1);

		spinSex2 = (Spinner) rootView.findViewById(R.id.spinSignSex2);
		SpinnerAdapter adapter2 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Global.sexArray);
		spinSex2.setAdapter(adapter2);

		// -- get Country List: the reply fills the spinner through ui_msg --
		getCountry();
		
		// -- Country --
		spinCountry = (Spinner) rootView.findViewById(R.id.spinSignCountry);

		return rootView;
	}

	private void getCountry(){
		
		// spinCountry is assigned after this call without trouble. The reply reaches the spinner
		// only through ui_msg on the main thread, which cannot run before onCreateView returns.
		Unirest.post(Global.SEVER_URL + Global.GET_COUNTRY_URL).header("accept", "application/json")
		.asJsonAsync(new Callback<JsonNode>() {

			@Override
			public void completed(HttpResponse<JsonNode> response) {
				JsonNode body = response.getBody();
				JSONObject result = body.getObject();
				try{
					// Both "type" and "message" must match. Any other reply, or a missing key,
					// falls through to the showError call below.
					if (result != null && "GET_COUNTRY".equals(result.getString("type"))){
						if ("OK".equals(result.getString("message"))){
							JSONArray country_code = result.getJSONArray("country_code"); 
							JSONArray country_name = result.getJSONArray("country_name"); 
							
							aryCountryCode = new String[country_code.length()];
							for (int i=0; i<country_code.length(); i++)
								aryCountryCode[i] = country_code.getString(i);
							
							aryCountryName = new String[country_name.length()];
							for (int i=0; i<country_name.length(); i++)
								aryCountryName[i] = country_name.getString(i);

							// The "country" message is sent only after both arrays are fully
							// built, so the handler never sees them half filled.
							Message msg = Message.obtain(ui_msg);
							msg.obj = "country";
							ui_msg.sendMessage(msg);
							// This return is the only way out of completed that skips the error
							// report below.
							return;
						}
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				showError("Error occured in loading countries");
			}
			@Override
			public void failed(UnirestException e) {
				e.printStackTrace();
				showError("Please, check your Network connection");
			}
			@Override
			public void cancelled() {
				showError("Please, check your Internet connection");
			}
		});
	}

	// -- callbacks run off the UI thread, so errors are shown through the handler --
	private void showError(String err) {
		Message msg = Message.obtain(ui_msg);
		// Only errors set what. Other messages keep the default what of 0 and are told apart by
		// the string in obj.
		msg.what = Global.MSG_ERROR;
		msg.obj = err;
		ui_msg.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		
		// Text fields are checked only for length, so spaces pass. The country check fails until
		// the country list has loaded and an adapter is set.
		if ((etUserName.getText().length() == 0) || (etPassword.getText().length() == 0) ||
			(etEmail.getText().length() == 0) || (etBirthDate.getText().length() == 0) ||
			(etCity.getText().length() == 0) || (etState.getText().length() == 0) ||
			(etZipPostal.getText().length() == 0) || (spinCountry.getSelectedItem() == null)){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Oops!").setMessage("Make sure you enter all items!")
					.setPositiveButton("ok", null);
			builder.create().show();
			return;
		}			
		
		dlg_wait = ProgressDialog.show(getActivity(), "", "Registering user...", true);
		
		HashMap<String, Object> mapUser = new HashMap<String, Object>();
		mapUser.put("username", etUserName.getText().toString());
		mapUser.put("password", etPassword.getText().toString());
		mapUser.put("email", etEmail.getText().toString());
		mapUser.put("gender", spinSex1.getSelectedItem().toString());
		mapUser.put("gender_look", spinSex2.getSelectedItem().toString());
		mapUser.put("birthdate", etBirthDate.getText().toString());
		mapUser.put("zip", etZipPostal.getText().toString());
		// The selected item id is cast to int and used as an index into aryCountryCode. It must
		// equal the row position for the code to match the name shown.
		mapUser.put("country", aryCountryCode[(int) spinCountry.getSelectedItemId()]);
		mapUser.put("state", etState.getText().toString());
		mapUser.put("city", etCity.getText().toString());
		
		// Every map entry is sent as a form field; the result reaches the user only through
		// showError or ui_msg.
		Unirest.post(Global.SEVER_URL + Global.SIGNUP_URL).header("accept", "application/json").fields(mapUser)
		.asJsonAsync(new Callback<JsonNode>() {
			
			@Override
			public void failed(UnirestException e) {
				Log.d("failed", "error sign up");
				showError("Please, check your Network connection");
			}
			@Override
			public void completed(HttpResponse<JsonNode> response) {
				try {

					JsonNode body = response.getBody();

					JSONObject result = body.getObject();

					if (result == null) {
						Log.d("failed", "error sign up");
						showError("Error occured in sign up");
						return;
					}

					// -- Type --
					String data_type = "SIGNUP";

					if (!data_type.equals(result.getString("type"))) {
						showError("Error occured in sign up");
						return;
					}
					
					// -- Response message --
					String message = "OK";

					// Any message other than "OK" is reported to the handler as "exists".
					if (message.equals(result.getString("message"))) {
						
						Message msg = Message.obtain(ui_msg);
						msg.obj = "success";
						ui_msg.sendMessage(msg);
					}
					else{
						Message msg = Message.obtain(ui_msg);
						msg.obj = "exists";
						ui_msg.sendMessage(msg);
					}

				} catch (JSONException ex) {

					Log.d("failed", "error sign up" + ex.getMessage());
					showError("Error occured in sign up");

				} catch (Exception e) {

					Log.d("failed", "error sign up" + e.getMessage());
					showError("Error occured in sign up");
				}
			}
			@Override
			public void cancelled() {
				Log.d("cancelled", "error sign up");
				showError("Please, check your Internet connection");
			}
		});
	}
	
	class UIHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			// -- a reply may come after the form was left --
			if (getActivity() == null)
				return;
			// Every message, including the country list, dismisses the wait dialog if one was
			// shown.
			if (dlg_wait != null)
				dlg_wait.dismiss();
			
			// what is checked first so that an error text is never mistaken for one of the
			// keywords below.
			if (msg.what == Global.MSG_ERROR){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Oops!").setMessage(msg.obj.toString())
						.setPositiveButton("ok", null);
				builder.create().show();
			}
			else if (msg.obj.toString().equals("success")){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Wow!").setMessage("Registered user successful")
						.setPositiveButton("ok", null);
				builder.create().show();				
			}
			else if (msg.obj.toString().equals("exists")){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Register fail").setMessage("Username already exists")
						.setPositiveButton("ok", null);
				builder.create().show();				
			}
			else if (msg.obj.toString().equals("country")){
				
				// Builds a new adapter from aryCountryName each time a "country" message arrives,
				// using 13.0 as the text size.
				SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, aryCountryName);
				adapter.setTextSize(13.0F);
				spinCountry.setAdapter(adapter);
			}
			else{
				// A message matching no keyword is only logged; the user sees nothing.
				Log.d("error", "register  error");
			}
			
			super.handleMessage(msg);
		}
	}
}
