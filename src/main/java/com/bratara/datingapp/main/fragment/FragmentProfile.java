/*
 * Shows and edits the current user's profile. On view creation it fills sixteen choice spinners
 * and asks the server for the profile; when the reply arrives, the text fields and spinner
 * selections are set from it. Saving posts the spinner texts and the about-me text after a
 * confirmation dialog. Tapping the photo opens an image picker and uploads the chosen file. All
 * three requests are asynchronous Unirest calls whose callbacks run off the UI thread, so each
 * outcome becomes a Message for UIHandler, which closes the wait dialogs and touches the views.
 */
package com.bratara.datingapp.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.adapter.SpinnerAdapter;
import com.bratara.datingapp.main.bean.Profile;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {
	/**
	 * Created together with the fragment, so the no-argument Handler is bound to the looper of the
	 * thread that built it. Every network callback posts here instead of touching views directly.
	 */
	private UIHandler ui_msg = new UIHandler();
	private View rootView = null;
	private TextView error_text = null;
	/**
	 * Written by the load callback on the network thread and read by loadProfile only after
	 * MSG_LOAD_SUCCESS reaches the handler.
	 */
	private Profile profile = null; // profile information of current user
	/**
	 * Rebuilt on every loadProfile call around the current rootView.
	 */
	private AQuery aq = null;

	// spinner controls
	private Spinner spinHair = null;
	private Spinner spinEyes = null;
	private Spinner spinBody = null;
	private Spinner spinHeightFeet = null;
	private Spinner spinHeightInch = null;
	private Spinner spinLanguage = null;
	private Spinner spinEthnicity = null;
	private Spinner spinReligion = null;
	private Spinner spinOccupation = null;
	private Spinner spinEducation = null;
	private Spinner spinIncome = null;
	private Spinner spinDrinker = null;
	private Spinner spinSmoker = null;
	private Spinner spinStatus = null;
	private Spinner spinHaveChildren = null;
	private Spinner spinWantChildren = null;

	// controls
	private TextView txtName = null;
	private TextView txtAge = null;
	private TextView txtSex = null;
	private TextView txtLocation = null;
	private TextView txtAboutMe = null;
	private TextView txtDID = null;

	/**
	 * Used only by the photo upload. It is created just before that request and dismissed by
	 * handler case 5.
	 */
	private ProgressDialog m_ProgressDlg = null;
	/**
	 * Shared by the load and update requests, and cleared through dlgHide. A second show
	 * overwrites the reference without dismissing the first dialog.
	 */
	private ProgressDialog dlg_wait = null;
	/**
	 * Holds the last picked photo's local path, which is the file later attached to the upload.
	 */
	private String filePath;

	/**
	 * The order matters. The spinners need adapters before readProfile, because the success path
	 * later calls setSelection on them. A new empty Profile replaces any old one each time the
	 * view is inflated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		initSpinnerControl();

		error_text = (TextView) rootView.findViewById(R.id.lblProfileError);
		txtAboutMe = (TextView) rootView.findViewById(R.id.txtProfileAboutme);

		profile = new Profile();

		// Returns at once. The fields stay at their layout defaults until the handler receives
		// MSG_LOAD_SUCCESS or MSG_ERROR.
		readProfile();

		Button btn = (Button) rootView.findViewById(R.id.btnProfileUpdate);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("confirm updating").setMessage("Are you sure want to update profile?")
						.setCancelable(false).setPositiveButton("yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								updateProfile();
							}
						})
						.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel re-runs loadProfile, which sets every field back from the
								// last loaded profile and so drops unsaved edits.
								loadProfile();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		ImageView iv = (ImageView) rootView.findViewById(R.id.imgProfilePhoto);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chosen image comes back in onActivityResult under
				// Global.REQ_CODE_PICK_PICTURE.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), Global.REQ_CODE_PICK_PICTURE);
			}
		});

		return rootView;
	}

	/**
	 * Sends the form as it stands on screen. When the fragment is not visible, nothing is sent and
	 * no wait dialog appears.
	 */
	private void updateProfile() { // update profile
		if (isVisible() == false)
			return;

		dlg_wait = ProgressDialog.show(getActivity(), "", "Updating my profile...", true);

		HashMap<String, Object> mapProfile = new HashMap<String, Object>();
		// Each value is the selected item's text, sent as is. A spinner with no selection would
		// make getSelectedItem return null, and this line would throw before any request is made.
		mapProfile.put("hair", spinHair.getSelectedItem().toString());
		mapProfile.put("eyes", spinEyes.getSelectedItem().toString());
		mapProfile.put("body_type", spinBody.getSelectedItem().toString());
		mapProfile.put("height_feet", spinHeightFeet.getSelectedItem().toString());
		mapProfile.put("height_inch", spinHeightInch.getSelectedItem().toString());
		mapProfile.put("languages", spinLanguage.getSelectedItem().toString());
		mapProfile.put("ethnicity", spinEthnicity.getSelectedItem().toString());
		mapProfile.put("religion", spinReligion.getSelectedItem().toString());
		mapProfile.put("occupation", spinOccupation.getSelectedItem().toString());
		mapProfile.put("education", spinEducation.getSelectedItem().toString());
		mapProfile.put("income", spinIncome.getSelectedItem().toString());
		mapProfile.put("drinking", spinDrinker.getSelectedItem().toString());
		mapProfile.put("smoking", spinSmoker.getSelectedItem().toString());
		mapProfile.put("relationship", spinStatus.getSelectedItem().toString());
		mapProfile.put("have_children", spinHaveChildren.getSelectedItem().toString());
		mapProfile.put("want_children", spinWantChildren.getSelectedItem().toString());
		mapProfile.put("description", txtAboutMe.getText().toString());

		// The map goes out as form fields. The request counts as a success only when the reply's
		// type is UPDATE_ME and its message is OK. Any other reply leads to MSG_ERROR, whose text
		// the handler puts in error_text.
		Unirest.post(Global.SEVER_URL + Global.UPLOAD_ME_URL).header("accept", "application/json").fields(mapProfile)
				.asJsonAsync(new Callback<JsonNode>() {

					public void failed(UnirestException e) {
						Log.d("post state", "fail");
						Message msg = Message.obtain(ui_msg);
						msg.what = Global.MSG_ERROR;
						msg.obj = "Please, check your Network connection";
						ui_msg.sendMessage(msg);
					}

					public void completed(HttpResponse<JsonNode> response) {
						try {
							JsonNode body = response.getBody();
							JSONObject result = body.getObject();
							// A reply whose object is null reports an error. For a reply such as
							// {"type":"UPDATE_ME","message":"FAIL"}, the inner else branch reports
							// the same text.
							if (result == null) {
								Message msg = Message.obtain(ui_msg);
								msg.what = Global.MSG_ERROR;
								msg.obj = "Error occured in updating profile";
								ui_msg.sendMessage(msg);
							} else {
								// getString throws JSONException when the key is absent. The catch
								// below then turns that into MSG_ERROR.
								if ("UPDATE_ME".equals(result.getString("type"))) { // update response
									if ("OK".equals(result.getString("message"))) {
										Message msg = Message.obtain(ui_msg);
										msg.what = Global.MSG_UPDATE_SUCCESS;
										ui_msg.sendMessage(msg);
									} else {
										Message msg = Message.obtain(ui_msg);
										msg.what = Global.MSG_ERROR;
										msg.obj = "Error occured in updating profile";
										ui_msg.sendMessage(msg);
									}
								} else {
									Message msg = Message.obtain(ui_msg);
									msg.what = Global.MSG_ERROR;
									msg.obj = "Error occured in updating profile";
									ui_msg.sendMessage(msg);
								}
							}
						} catch (JSONException ex) {
							Message msg = Message.obtain(ui_msg);
							msg.what = Global.MSG_ERROR;
							msg.obj = "Error occured in upating profile";
							ui_msg.sendMessage(msg);
						} catch (Exception e) {
							Message msg = Message.obtain(ui_msg);
							msg.what = Global.MSG_ERROR;
							msg.obj = "Error occured in updating profile";
							ui_msg.sendMessage(msg);
						}
					}

					public void cancelled() {
						Log.d("post state", "cancel");
						Message msg = Message.obtain(ui_msg);
						msg.what = Global.MSG_ERROR;
						msg.obj = "Please, check your Internet connection";
						ui_msg.sendMessage(msg);
					}
				});
	}

	/**
	 * Each spinner gets a SpinnerAdapter over one Global array. loadProfile looks up selection
	 * indexes in those same arrays, so a spinner and its array must stay paired.
	 */
	private void initSpinnerControl() {
		spinHair = (Spinner) rootView.findViewById(R.id.spinProfileHair);
		SpinnerAdapter sa1 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Global.hairArray);
		spinHair.setAdapter(sa1);

		spinEyes = (Spinner) rootView.findViewById(R.id.spinProfileEyes);
		SpinnerAdapter sa2 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Global.eyesArray);
		spinEyes.setAdapter(sa2);

		spinBody = (Spinner) rootView.findViewById(R.id.spinProfileBodytype);
		SpinnerAdapter sa3 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Global.bodyArray);
		spinBody.setAdapter(sa3);

		spinHeightFeet = (Spinner) rootView.findViewById(R.id.spinProfileHeightFeet);
		SpinnerAdapter sa4 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.heightFeetArray);
		spinHeightFeet.setAdapter(sa4);

		spinHeightInch = (Spinner) rootView.findViewById(R.id.spinProfileHeightInch);
		SpinnerAdapter sa5 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.heightInchArray);
		spinHeightInch.setAdapter(sa5);

		spinLanguage = (Spinner) rootView.findViewById(R.id.spinProfileLanguage);
		SpinnerAdapter sa6 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.languageArray);
		spinLanguage.setAdapter(sa6);

		spinEthnicity = (Spinner) rootView.findViewById(R.id.spinProfileEthnicity);
		SpinnerAdapter sa7 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.ethnicityArray);
		spinEthnicity.setAdapter(sa7);

		spinReligion = (Spinner) rootView.findViewById(R.id.spinProfileReligion);
		SpinnerAdapter sa8 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.religionArray);
		spinReligion.setAdapter(sa8);

		spinOccupation = (Spinner) rootView.findViewById(R.id.spinProfileOccupation);
		SpinnerAdapter sa9 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.occupationArray);
		spinOccupation.setAdapter(sa9);

		spinEducation = (Spinner) rootView.findViewById(R.id.spinProfileEducation);
		SpinnerAdapter sa10 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.educationArray);
		spinEducation.setAdapter(sa10);

		spinIncome = (Spinner) rootView.findViewById(R.id.spinProfileIncome);
		SpinnerAdapter sa11 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.incomeArray);
		spinIncome.setAdapter(sa11);

		spinDrinker = (Spinner) rootView.findViewById(R.id.spinProfileDrinker);
		SpinnerAdapter sa12 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.drinkerArray);
		spinDrinker.setAdapter(sa12);

		spinSmoker = (Spinner) rootView.findViewById(R.id.spinProfileSmoker);
		SpinnerAdapter sa13 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.smokerArray);
		spinSmoker.setAdapter(sa13);

		spinStatus = (Spinner) rootView.findViewById(R.id.spinProfileStatus);
		SpinnerAdapter sa14 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.statusArray);
		spinStatus.setAdapter(sa14);

		spinHaveChildren = (Spinner) rootView.findViewById(R.id.spinProfileHavechildren);
		SpinnerAdapter sa15 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.haveChildrenArray);
		spinHaveChildren.setAdapter(sa15);

		spinWantChildren = (Spinner) rootView.findViewById(R.id.spinProfileWantchildren);
		SpinnerAdapter sa16 = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				Global.wantChildrenArray);
		spinWantChildren.setAdapter(sa16);
	}

	/**
	 * Posts with no fields. A reply of type MYPROFILE carries the profile as a nested JSON object
	 * under "message".
	 */
	private void readProfile() { // load profile from server
		dlg_wait = ProgressDialog.show(getActivity(), "", "Loading my profile...", true);

		Unirest.post(Global.SEVER_URL + Global.PROFILE_URL).header("accept", "application/json")
				.asJsonAsync(new Callback<JsonNode>() {

					public void cancelled() {
						// callbacks run off the UI thread, so report through the handler
						Message msg = Message.obtain(ui_msg);
						msg.what = Global.MSG_ERROR;
						msg.obj = "Please, check your Internet connection";
						ui_msg.sendMessage(msg);
					}

					public void completed(HttpResponse<JsonNode> response) {
						try {
							JsonNode body = response.getBody();
							JSONObject result = body.getObject();
							if (result == null) {
								Message msg = Message.obtain(ui_msg);
								msg.what = Global.MSG_ERROR;
								msg.obj = "Error occured in loading porfile";
								ui_msg.sendMessage(msg);
							} else {
								if ("MYPROFILE".equals(result.getString("type"))) { // successfully
																					// read
									JSONObject row = result.getJSONObject("message");
									// The bean is filled on the callback thread before the message
									// is sent, so loadProfile, which runs after the handler
									// receives it, reads the filled values.
									profile.loadFromJSONObject(row);

									Message msg = Message.obtain(ui_msg);
									msg.what = Global.MSG_LOAD_SUCCESS;
									ui_msg.sendMessage(msg);
								} else {
									Message msg = Message.obtain(ui_msg);
									msg.what = Global.MSG_ERROR;
									msg.obj = "Error occured in loading profile";
									ui_msg.sendMessage(msg);
								}
							}
						} catch (JSONException ex) {
							Message msg = Message.obtain(ui_msg);
							msg.what = Global.MSG_ERROR;
							msg.obj = "Error occured in loading profile";
							ui_msg.sendMessage(msg);
						} catch (Exception e) {
							Message msg = Message.obtain(ui_msg);
							msg.what = Global.MSG_ERROR;
							msg.obj = "Error occured in loading profile";
							ui_msg.sendMessage(msg);
						}
					}

					public void failed(UnirestException e) {
						Message msg = Message.obtain(ui_msg);
						msg.what = Global.MSG_ERROR;
						msg.obj = "Please, check your Network connection";
						ui_msg.sendMessage(msg);
					}
				});
	}

	/**
	 * Closes only the load/update wait dialog. Handler case 5 closes the upload dialog itself
	 * before calling here.
	 */
	private void showProfileResult(String err) {
		dlgHide();
		error_text.setText(err);
	}

	/**
	 * Copies the profile bean into the views and then closes the loading dialog. It runs both
	 * after a successful load and when an update is cancelled.
	 */
	private void loadProfile() { // show profile contents
		String photoUrl = "";
		// Only a non-empty stored photo name is turned into a full address through
		// Global.getRealPhotoPath.
		if (profile.photo.length() != 0)
			photoUrl = Global.getRealPhotoPath(profile.photo);
		aq = new AQuery(rootView);
		// Uses AQuery with memory and file caching on, and target width 0. The fallback picture
		// depends on gender: exactly "Male" gives photo_male, and any other value, even "male",
		// gives photo_female.
		aq.id(R.id.imgProfilePhoto).image(photoUrl, true, true, 0,
				profile.gender.equals("Male") ? R.drawable.photo_male : R.drawable.photo_female);

		txtName = (TextView) rootView.findViewById(R.id.txtProfileName);
		txtName.setText(profile.username);

		txtDID = (TextView) rootView.findViewById(R.id.txtDID);
		// The label is built by string concatenation, so a null didnumber shows as "Number :
		// null".
		txtDID.setText("Number : " + profile.didnumber);

		txtSex = (TextView) rootView.findViewById(R.id.txtProfileSex);
		txtSex.setText(profile.gender);
		txtAge = (TextView) rootView.findViewById(R.id.txtProflieAge);
		txtAge.setText(profile.birthdate);

		txtLocation = (TextView) rootView.findViewById(R.id.txtProfileLocation);
		// For example, city "Austin", state "TX" and country "USA" give "Austin, TX, USA". Empty
		// parts still leave their commas.
		txtLocation.setText(profile.city + ", " + profile.state + ", " + profile.country);
		// Looks up the same view that onCreateView already stored, so updateProfile reads the text
		// shown here.
		txtAboutMe = (TextView) rootView.findViewById(R.id.txtProfileAboutme);
		txtAboutMe.setText(profile.description);

		// Each index comes from Global.getSpinnerStrId, searched in the same array the spinner's
		// adapter was built from.
		spinHair.setSelection(Global.getSpinnerStrId(Global.hairArray, profile.hair));
		spinEyes.setSelection(Global.getSpinnerStrId(Global.eyesArray, profile.eyes));
		spinBody.setSelection(Global.getSpinnerStrId(Global.bodyArray, profile.body_type));
		spinHeightFeet.setSelection(Global.getSpinnerStrId(Global.heightFeetArray, profile.height_feet));
		spinHeightInch.setSelection(Global.getSpinnerStrId(Global.heightInchArray, profile.height_inch));
		spinLanguage.setSelection(Global.getSpinnerStrId(Global.languageArray, profile.languages));
		spinEthnicity.setSelection(Global.getSpinnerStrId(Global.ethnicityArray, profile.ethnicity));
		spinReligion.setSelection(Global.getSpinnerStrId(Global.religionArray, profile.religion));
		spinOccupation.setSelection(Global.getSpinnerStrId(Global.occupationArray, profile.occupation));
		spinEducation.setSelection(Global.getSpinnerStrId(Global.educationArray, profile.education));
		spinIncome.setSelection(Global.getSpinnerStrId(Global.incomeArray, profile.income));
		spinDrinker.setSelection(Global.getSpinnerStrId(Global.drinkerArray, profile.drinking));
		spinSmoker.setSelection(Global.getSpinnerStrId(Global.smokerArray, profile.smoking));
		spinStatus.setSelection(Global.getSpinnerStrId(Global.statusArray, profile.relationship));
		spinHaveChildren.setSelection(Global.getSpinnerStrId(Global.haveChildrenArray, profile.have_children));
		spinWantChildren.setSelection(Global.getSpinnerStrId(Global.wantChildrenArray, profile.want_children));

		TextView balanceText = (TextView) rootView.findViewById(R.id.txtBalance);
		// The credit value is appended as plain text, with no formatting.
		balanceText.setText("Balance : " + profile.credit);

		// Closes the "Loading" dialog. After a cancelled update there is none, and the call does
		// nothing.
		dlgHide();
	}

	/**
	 * The null check makes repeated calls harmless. Clearing the field stops the same dialog from
	 * being dismissed twice.
	 */
	private void dlgHide() {
		if (dlg_wait != null) {
			dlg_wait.dismiss();
			dlg_wait = null;
		}
	}

	/**
	 * Runs on the handler's looper. It owns every UI change caused by the network replies.
	 */
	class UIHandler extends Handler {
		public void handleMessage(Message msg) {
			// Read once so the dialog cases can skip building an AlertDialog without an Activity.
			Activity activity = getActivity(); // null once the screen was left before the reply came
			switch (msg.what) {
			case Global.MSG_ERROR:
				// Every MSG_ERROR sender sets obj to a String, so toString is never called on null
				// here.
				showProfileResult(msg.obj.toString());
				break;
			case Global.MSG_LOAD_SUCCESS:
				loadProfile();
				break;
			case Global.MSG_UPDATE_SUCCESS:
				dlgHide();
				if (activity == null)
					break;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Wow!").setMessage("Profile Saved successfully").setPositiveButton("ok", null);
				builder.create().show();
				break;
			case Global.MSG_NO_JPEG_TYPE:
				if (activity == null)
					break;
				AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
				builder2.setTitle("Oop!").setMessage("no jpg type").setPositiveButton("ok", null);
				builder2.create().show();
				break;
			// The bare value 5 must match the one set in uploadEnded. Its obj is null when the
			// upload succeeded or the type-error dialog already covers it.
			case 5: // the photo upload ended; obj is the error to show, if any
				// Always non-null here, because the upload dialog is created before the request
				// that leads to this message.
				m_ProgressDlg.dismiss();
				if (msg.obj != null)
					showProfileResult(msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the picture-picker request is handled. Other request codes, or any result other
		// than RESULT_OK, do nothing.
		switch (requestCode) {

		case Global.REQ_CODE_PICK_PICTURE:

			if (resultCode == Activity.RESULT_OK) {

				// The picker returns a Uri. A file Uri is used by its path directly, while a
				// content Uri is first copied to the cache.
				Uri selectedImageUri = data.getData();

				try {
					String selectedImagePath = selectedImageUri.getPath();
					// a content URI names no file: its photo is copied to one first
					if ("content".equals(selectedImageUri.getScheme()))
						selectedImagePath = copyToCache(selectedImageUri);
					if (selectedImagePath != null) {

						// The check below looks at the fourth character from the end.
						// "/x/photo.jpg" passes. "/x/photo.jpeg" fails, because that position
						// holds 'j'. "/x/photo" fails too.
						filePath = selectedImagePath;

						// only paths ending in a three-letter extension are accepted
						if (filePath.length() < 4 || '.' != filePath.charAt(filePath.length() - 4)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oop!").setMessage("No usable photo type").setPositiveButton("ok", null);
							builder.create().show();
							// Leaves the switch, so no upload starts for a rejected path.
							break;
						}

						// BitmapFactory.decodeFile returns null for a file it cannot decode, which
						// clears the preview. The upload still proceeds.
						Bitmap bm = BitmapFactory.decodeFile(filePath);
						ImageView iv = (ImageView) rootView.findViewById(R.id.imgProfilePhoto);
						iv.setImageBitmap(bm);

						m_ProgressDlg = new ProgressDialog(getActivity());
						m_ProgressDlg.setMessage("Photo Uploading...");
						m_ProgressDlg.show();

						// Attaching a File makes this a multipart request with user_id, the media
						// type "Photo", and the file under "image0".
						Unirest.post(Global.SEVER_URL + Global.MEDIA_UPLOAD_URL)
								.header("accept", "application/json")
								.field("user_id", Global.user_id)
								.field("media_type", "Photo")
								.field("image0", new File(filePath))
								.asJsonAsync(new Callback<JsonNode>() {

									public void completed(HttpResponse<JsonNode> response) {
										// Starts out as the failure text. Only a recognised
										// MEDIA_UPLOAD reply clears it.
										String err = "Error occured in uploading photo";
										try {
											Log.d("Json response", "test1");
											JsonNode body = response.getBody();
											JSONObject result = body.getObject();
											if ("MEDIA_UPLOAD".equals(result.getString("type"))) {
												// The server's type-rejection text triggers its own
												// dialog. err becomes null so that case 5 only
												// closes the progress dialog. The type-error message
												// is queued first, so it is handled before case 5.
												if (result.getString("message").endsWith(" is not a valid file type")) {
													Message msg = Message.obtain(ui_msg);
													msg.what = Global.MSG_NO_JPEG_TYPE;
													ui_msg.sendMessage(msg);
													err = null;
												} else if ("OK".equals(result.getString("message")))
													err = null;
											}

											Log.d("Json response", "test1");
										} catch (Exception e) {
											// a malformed reply keeps err
										}
										// Called exactly once per completed reply, whatever
										// happened above, so the progress dialog always closes.
										uploadEnded(err);
									}

									public void failed(UnirestException e) {
										uploadEnded("Please, check your Network connection");
									}

									public void cancelled() {
										uploadEnded("Please, check your Internet connection");
									}
								});
					} else {
						Toast.makeText(getActivity(), "Unknown path", Toast.LENGTH_LONG).show();
						Log.e("Bitmap", "Unknown path");
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Internal error", Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}

			}
		}
	}

	// callbacks run off the UI thread, so the upload's end is reported through the handler
	private void uploadEnded(String err) {
		// obj may be null, meaning there is nothing to display. Handler case 5 checks for that
		// before showing it.
		Message msg = Message.obtain(ui_msg);
		msg.what = 5;
		msg.obj = err;
		ui_msg.sendMessage(msg);
	}

	// the picked photo's bytes go to a cache file named with the extension of its type
	private String copyToCache(Uri uri) throws IOException {
		// Needs an attached Activity for both the resolver and the cache directory. The file name
		// depends only on the extension, so each pick overwrites the previous file of that type.
		ContentResolver resolver = getActivity().getContentResolver();
		String type = resolver.getType(uri);
		// For example, "image/png" gives "png" and the file photo.png. An unknown or null type
		// gives plain "photo", which the caller's extension check then rejects.
		String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		File file = new File(getActivity().getCacheDir(), ext == null ? "photo" : "photo." + ext);
		InputStream in = resolver.openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop. Each pass writes
			// exactly the n bytes read.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			// Both streams are closed even when a read or write throws, and the exception still
			// reaches the caller's catch.
			in.close();
			out.close();
		}
		return file.getPath();
	}

	/**
	 * Compresses the bitmap as JPEG at quality 100. With Base64.DEFAULT, the encoded text is
	 * broken into lines.
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

		Log.e("LOOK", imageEncoded);
		return imageEncoded;
	}

}
