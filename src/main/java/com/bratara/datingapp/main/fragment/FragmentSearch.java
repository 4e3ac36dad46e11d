/*
 * Builds the user search form and sends its choices to the search endpoint. initControl fills the
 * spinners with ages 18 to 120 and default selections. It also starts getCountry, whose reply
 * replaces the one-entry country list with "All" plus the server's countries. searchUser posts
 * gender, wanted gender, age range, country code, miles and zip code. It turns the "message" array
 * of the reply into Profile objects and hands them to ActivityMainWindow, which shows the results
 * fragment. Every reply comes back to the UI thread through onUiThread, which drops the work once
 * the fragment is no longer added.
 */
package com.bratara.datingapp.main.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.adapter.SpinnerAdapter;
import com.bratara.datingapp.main.bean.Profile;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch extends Fragment {

	private String[] sexArray = {"Male", "Female"};
	private String[] milesArray = {"15", "50", "100", "200", "500"};
	private String[] ageArray;
	
	private View rootView = null;
	
	// "All" only, until the country list arrives
	private String [] aryCountryCode = {"All"};
	private String [] aryCountryName = {"All Countries"};
	
	private Spinner spinMiles = null;
	private Spinner spinSex1 = null;
	private Spinner spinSex2 = null;
	private Spinner spinAgeStart = null;
	private Spinner spinAgeEnd = null;
	private Spinner spinCountry = null;
	
	private EditText txtZipcode = null;
	private EditText txtName = null;
	
	private CheckBox chkShowPhoto = null;
	
	private ProgressDialog dlg_wait = null;
	/**
	 * Each search replaces this list and the reply callback fills it before passing it on, so the
	 * results fragment always gets the latest search.
	 */
	private ArrayList<Profile> searchResult = null; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		initControl();
		
		Button btnSearch = (Button)rootView.findViewById(R.id.btnSearch);
		
		btnSearch.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) {
				searchUser();
			}
		});

		return rootView;
	}
	
	private void searchUser()
	{
		HashMap<String, Object> searchMap = new HashMap<String, Object>();
		
		// Spinner texts are sent as shown, so the server receives labels such as "Female" and
		// "35", not positions.
		searchMap.put("gender", spinSex1.getSelectedItem().toString());
		searchMap.put("gender_look", spinSex2.getSelectedItem().toString());
		searchMap.put("age_from", spinAgeStart.getSelectedItem().toString());
		searchMap.put("age_to", spinAgeEnd.getSelectedItem().toString());
		// item 0 is "All", sent as an empty country
		if(spinCountry.getSelectedItemId() != 0){
			// The selected id indexes aryCountryCode, which is one ahead of the server's array.
			// For example, id 3 sends aryCountryCode[3], the server's country_code entry at
			// position 2. Names and codes must therefore keep the same length and order.
			int iCountry = (int)spinCountry.getSelectedItemId();
			searchMap.put("country", aryCountryCode[iCountry]);
		}else{
			searchMap.put("country", "");
		}		
		
		searchMap.put("search_mile", spinMiles.getSelectedItem().toString());
		searchMap.put("search_zip", txtZipcode.getText().toString());
		
		// Each search overwrites the dialog field, and every callback path below dismisses it.
		dlg_wait = ProgressDialog.show(getActivity(), "", "Searching user...", true);
		
		searchResult = new ArrayList<Profile>();
		
		Unirest.post(Global.SEVER_URL + Global.SEARCH_URL) 
				.header("accept", "application/json")  
				.fields(searchMap) 
				.asJsonAsync(new Callback<JsonNode>() {

					// The callbacks run off the UI thread, so the dialog, the Toast and the results go to it
					public void failed(final UnirestException e) {
						onUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "failed"+e.getMessage(), Toast.LENGTH_SHORT).show();
								dlg_wait.dismiss();
							}
						});
					}

					public void completed(HttpResponse<JsonNode> response) {
						
						JSONObject result;
						try 
						{
						
							JsonNode body = response.getBody();
							result = body.getObject();
							
							// A SEARCH reply with an empty array still opens the results fragment,
							// with an empty list.
							if( "SEARCH".equals(result.getString("type")) ) 
							{
								JSONArray aryUser = result.getJSONArray("message");
								
								JSONObject row;
								for(int i =0;i < aryUser.length(); ++i)
							        {
							        	row = aryUser.getJSONObject(i);
										Profile user = new Profile();	
										user.loadFromJSONObject(row);
										searchResult.add(user);
								}
								
								onUiThread(new Runnable() {
									public void run() {
										// The host activity must be ActivityMainWindow, or this
										// cast throws.
										ActivityMainWindow main = (ActivityMainWindow)getActivity();
										main.showFragmentSearchResult(null, searchResult);
										
										dlg_wait.dismiss();
									}
								});
								// Returning here skips the failure call below. That call only runs
								// for replies of another type or ones that fail to parse.
								return;
							}
			      			
						}catch(org.json.JSONException e)
			      			{
			      				// After logging, control falls through to the failure call. Its
			      				// toast joins "failed" with the exception text, giving "failed to
			      				// read the results".
			      				Log.d("JSONException", e.getMessage());
						}
						// a reply with no results in it ends the wait too
						failed(new UnirestException(" to read the results"));
					}

					public void cancelled() {	
						onUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "cancelled", Toast.LENGTH_SHORT).show();
								dlg_wait.dismiss();
							}
						});
					}
					
				});
		
	}
	
	@SuppressLint("WrongViewCast") 
	private void initControl()
	{
		// The 103 slots hold ages 18 through 120, each at index age minus 18, so age 18 is item 0
		// and age 120 is item 102.
		ageArray = new String[103];
		for( int c = 18; c < 121; c++)
		{
			ageArray[c - 18] = Integer.toString(c);
		}
		
		txtZipcode = (EditText)rootView.findViewById(R.id.txtSearchZipCode);
		txtName = (EditText)rootView.findViewById(R.id.txtUserame);
		
		spinMiles = (Spinner)rootView.findViewById(R.id.spinSearchMiles);
		SpinnerAdapter adapterMiles = new SpinnerAdapter(getActivity(),
				android.R.layout.simple_spinner_item, milesArray);
		spinMiles.setAdapter(adapterMiles);
		
		spinMiles.setSelection(0);
		
		spinSex1 = (Spinner)rootView.findViewById(R.id.spinSearchSex1);
		SpinnerAdapter adapter1 = new SpinnerAdapter(getActivity(),
				android.R.layout.simple_spinner_item, sexArray);
		spinSex1.setAdapter(adapter1);	
		spinSex1.setSelection(0);
		
		spinSex2 = (Spinner)rootView.findViewById(R.id.spinSearchSex2);
		SpinnerAdapter adapter2 = new SpinnerAdapter(getActivity(),
				android.R.layout.simple_spinner_item, sexArray);
		spinSex2.setAdapter(adapter2);
		// Index 1 makes "Female" the default wanted gender, while spinSex1 defaults to "Male".
		spinSex2.setSelection(1);
		
		spinAgeStart = (Spinner)rootView.findViewById(R.id.spinAgeStart);
		SpinnerAdapter adapter4 = new SpinnerAdapter(getActivity(),
				android.R.layout.simple_spinner_item, ageArray);
		spinAgeStart.setAdapter(adapter4);
		spinAgeStart.setSelection(0);
		
		spinAgeEnd = (Spinner)rootView.findViewById(R.id.spinAgeEnd);
		// Both age spinners share one adapter. The end spinner defaults to index 17, which holds
		// "35".
		spinAgeEnd.setAdapter(adapter4);		
		spinAgeEnd.setSelection(35 - 18);
		
		// The request starts before spinCountry is looked up. This works because the reply's work
		// is posted to the UI thread, so it runs only after initControl has returned.
		getCountry();
		
		spinCountry = (Spinner)rootView.findViewById(R.id.spinSearchCountry);
		
		// Until the reply arrives, the spinner shows only "All Countries".
		SpinnerAdapter adapter3 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, aryCountryName);
		adapter3.setTextSize(13.0F);

		spinCountry.setAdapter(adapter3);
		
	}
	
	private void getCountry()
	{
		Unirest.post(Global.SEVER_URL + Global.GET_COUNTRY_URL) 
							 .header("accept", "application/json")
							 .asJsonAsync(new Callback<JsonNode>() {

			// The reply arrives off the UI thread, so the country list is filled on it
			public void completed(final HttpResponse<JsonNode> jsonResponse) {
				onUiThread(new Runnable() {
					public void run() {
						JsonNode body = jsonResponse.getBody();
						JSONObject result = body.getObject();
						
						try {
							
							if( "GET_COUNTRY".equals(result.getString("type")) )
							{
								if("OK".equals(result.getString("message")))
								{
									JSONArray countryCode = result.getJSONArray("country_code");
									JSONArray countryName = result.getJSONArray("country_name");

									// Each array gets one extra slot so that index 0 stays "All".
									// For example, three countries give arrays of length 4, with
									// the server's entries at indexes 1 to 3.
									aryCountryCode = new String[countryCode.length() + 1];
									aryCountryCode[0] = "All";
									for(int i=1; i <= countryCode.length(); i++)
									{
										aryCountryCode[i] = countryCode.getString(i-1);
									}

									aryCountryName = new String[countryName.length() + 1];
									aryCountryName[0] = "All Countries";
									for(int i=1; i <= countryName.length(); i++)
									{
										aryCountryName[i] = countryName.getString(i-1);
									}

									SpinnerAdapter adapter3 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, aryCountryName);
									adapter3.setTextSize(13.0F);
									// A new adapter is needed because the earlier one was built on
									// the old array, which this method replaced rather than
									// changed.
									spinCountry.setAdapter(adapter3);
									return;
								}
							}
							
						} catch (JSONException e1) {
							
							e1.printStackTrace();
						}
						// This is reached when the type or message is unexpected or parsing fails.
						// The spinner then keeps the list it already shows.
						failed(new UnirestException(" to read the countries"));
					}
				});
			}

			public void failed(final UnirestException e) {
				e.printStackTrace();
				onUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), "failed"+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void cancelled() {
				// A cancelled request is reported the same way as a failed one.
				failed(new UnirestException(" to read the countries"));
			}
		});
	}

	// Runs a reply's work on the UI thread, unless the screen has gone meanwhile
	private void onUiThread(final Runnable work) {
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// isAdded is checked again when the work actually runs, because the fragment can
				// be removed between posting and running.
				if (isAdded()) work.run();
			}
		});
	}

}
