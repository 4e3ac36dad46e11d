/*
 * Runs the app's main screen: one container view, R.id.container, whose content the show methods
 * swap between fragments, while the payment and subscription screens open as separate activities
 * through Intents. On first creation it adds a main-window fragment and asks the server for the
 * user's profile. The Unirest reply is parsed on a background thread into the shared profile
 * field. The outcome reaches the main thread as a UIHandler message, which either writes the
 * balance text or shows an error dialog. The back button is overridden to send the task to the
 * background, so stacked fragments are popped only through onBack.
 */
package com.bratara.datingapp.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.login.activity.LoginActivity;
import com.bratara.datingapp.main.bean.MessageInfo;
import com.bratara.datingapp.main.bean.MessageSend;
import com.bratara.datingapp.main.bean.Profile;
import com.bratara.datingapp.main.fragment.FragmentChatUsers;
import com.bratara.datingapp.main.fragment.FragmentChatView;
import com.bratara.datingapp.main.fragment.FragmentFavorite;
import com.bratara.datingapp.main.fragment.FragmentMainWindow;
import com.bratara.datingapp.main.fragment.FragmentMessageBoxs;
import com.bratara.datingapp.main.fragment.FragmentMessageSend;
import com.bratara.datingapp.main.fragment.FragmentMessageShow;
import com.bratara.datingapp.main.fragment.FragmentPayForIt;
import com.bratara.datingapp.main.fragment.FragmentPaymentSettingsPF;
import com.bratara.datingapp.main.fragment.FragmentProfile;
import com.bratara.datingapp.main.fragment.FragmentRedeem;
import com.bratara.datingapp.main.fragment.FragmentSMS;
import com.bratara.datingapp.main.fragment.FragmentSearch;
import com.bratara.datingapp.main.fragment.FragmentSearchResult;
import com.bratara.datingapp.main.fragment.FragmentSendSms;
import com.bratara.datingapp.main.fragment.FragmentTopUp;
import com.bratara.datingapp.main.fragment.FragmentUserDetail;
import com.bratara.datingapp.main.fragment.FragmentViewed;
import com.bratara.datingapp.util.PaymentsConfig;
import com.bratara.datingapp.util.PurchaseWebView;
import com.bratara.datingapp.util.Subscriptions;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMainWindow extends FragmentActivity {
    /**
     * Static, so a single Bundle is shared by every instance of this activity and outlives any one
     * of them.
     */
    public static Bundle payvalue = new Bundle();

	/**
	 * Each fragment field starts null and is set by its show method. fragMain, fragProfile,
	 * fragMessageBoxs, fragSearch, fragSearchResult, fragChatView and fragUserDetail are created
	 * once and reused. The others get a new instance on each call.
	 */
	public FragmentMainWindow fragMain = null;
	public FragmentProfile fragProfile = null;
	public FragmentMessageBoxs fragMessageBoxs = null;         
	public FragmentUserDetail fragUserDetail = null;
	public FragmentSearch fragSearch = null;
	public FragmentSearchResult fragSearchResult = null;
	public FragmentChatUsers fragChat = null;
	public FragmentChatUsers fragChatUsers = null;
	public FragmentChatView fragChatView = null;
	public FragmentFavorite fragFavorite = null;
	public FragmentViewed fragViewed = null;
	public FragmentMessageShow fragMessage = null;
	public FragmentMessageSend fragMessageSend = null;	
    public FragmentPaymentSettingsPF fragPFS = null; 		
	public FragmentRedeem fragRcode = null;						
	public FragmentTopUp fragtopup = null;
	public FragmentSMS fragsms = null;
	public FragmentSendSms fragsendsms = null;
	public FragmentPayForIt fragpayforit =null;
	public Context context=null;
	/**
	 * showPayPal, showPayForIt and showFragmentSubscriptions set these with objects built by new.
	 * The screens the user then sees are other instances, which Android builds from each Intent.
	 */
	public PaymentsConfig pconfig =null;
	public PurchaseWebView pwebview =null;
	public Subscriptions psubscriptions =null;
	/**
	 * One object is reused for every refresh. The network callback writes it off the main thread,
	 * and loadProfile reads it on the main thread after MSG_LOAD_SUCCESS.
	 */
	private Profile profile = new Profile();
	
	/**
	 * Built with the no-argument Handler constructor during activity construction, so it binds to
	 * the main thread's Looper. Messages posted from the Unirest callbacks are therefore handled
	 * on the main thread.
	 */
	private UIHandler ui_msg = new UIHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_window);

		// On recreation, for example after rotation, the FragmentManager restores the fragment
		// itself, and adding another would stack a duplicate. The profile is not re-read in that
		// case, so the balance text waits for the next backMainWindow.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new FragmentMainWindow()).commit();
			readProfile();	
		}
	}
	/**
	 * Must run on the main thread, which is why it is reached only through MSG_LOAD_SUCCESS. The balance
	 * shows only if R.id.txtBalance is in the current layout: another screen may have replaced the
	 * menu before the reply came.
	 */
	private void loadProfile() {
		TextView balanceText = (TextView) findViewById(R.id.txtBalance);
		// With profile.credit equal to 25, the text becomes "Balance : 25".
		if (balanceText != null)
			balanceText.setText("Balance : " + profile.credit);
	}
	public void sendSMS(){
	}

	/**
	 * Asynchronous POST with no body. The callbacks run off the main thread, and the balance is
	 * refreshed only when the reply reaches MSG_LOAD_SUCCESS.
	 */
	private void readProfile() {
		// The URL is the plain concatenation of the two Global constants. The accept header asks
		// for JSON, which asJsonAsync then parses into a JsonNode.
		Unirest.post(Global.SEVER_URL + Global.PROFILE_URL)
				.header("accept", "application/json").asJsonAsync(new Callback<JsonNode>() {
                    @Override
                    public void cancelled() {
                        // Cancelled and failed replies skip the handler and call showProfileResult
                        // directly, which then moves onto the main thread itself.
                        showProfileResult("Please, check your Internet connection");
                    }

                    @Override
                    public void completed(HttpResponse<JsonNode> response) {
                        try {
                            JsonNode value = response.getBody();
                            JSONObject result = value.getObject();
                            // A null object goes to the same error path as a wrong "type", but
                            // with its own message text.
                            if (result == null) {
                                Message msg = Message.obtain(ui_msg);
                                msg.what = Global.MSG_ERROR;
                                msg.obj = "Error occured in loading porfile";
                                ui_msg.sendMessage(msg);
                            } else {
                                // getString throws JSONException when "type" is absent, which the
                                // catch below turns into MSG_ERROR.
                                String cmd = result.getString("type");
                                // Putting the literal first means a null cmd takes the else branch
                                // instead of throwing.
                                if ("MYPROFILE".equals(cmd)) {
                                    // getJSONObject throws when "message" is absent or not an
                                    // object, so that also ends in MSG_ERROR. profile is filled
                                    // before MSG_LOAD_SUCCESS is sent, so loadProfile reads the
                                    // new values.
                                    JSONObject prf =result.getJSONObject("message");
                                    profile.loadFromJSONObject(prf);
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
                        } catch (Exception ex) {
                            Message msg = Message.obtain(ui_msg);
                            msg.what = Global.MSG_ERROR;
                            msg.obj = "Error occured in loading profile";
                            ui_msg.sendMessage(msg);

                        }
                    }

                    @Override
                    public void failed(UnirestException e) {
                        showProfileResult("Please, check your Network connection");
                    }
                });
	}
	
	/**
	 * Called from the handler and straight from the network callbacks, so the dialog is shown
	 * through runOnUiThread.
	 */
	private void showProfileResult(final String err) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainWindow.this);
				builder.setTitle("Oops!").setMessage(err).setPositiveButton("ok", null);
				builder.create().show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_window, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any item, so every menu selection is consumed and nothing happens.
		return true;
	}
	/**
	 * fragMain is still null on first launch, because onCreate adds its own FragmentMainWindow
	 * without storing it. The first call therefore builds a second instance, and later calls reuse
	 * it.
	 */
	public void backMainWindow(View v) {
		if (fragMain == null) {
			fragMain = new FragmentMainWindow();
		}
		// The right-side animations run in the opposite direction to the left-side ones used by
		// the other show methods. No back-stack entry is added, so this replaces whatever screen
		// is showing.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.slide_in_right,
						R.animator.slide_out_right)
				.replace(R.id.container, fragMain).commit();
		// The balance text is updated later, when MSG_LOAD_SUCCESS arrives.
		readProfile();
	}


	/**
	 * Cached and not added to the back stack. Returning from here goes through backMainWindow or
	 * another show method.
	 */
	public void showFragmentProfile(View v) {
		if (fragProfile == null) {
			fragProfile = new FragmentProfile();
		}
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.slide_in_left,
						R.animator.slide_out_left)
				.replace(R.id.container, fragProfile).commit();
	}

	/**
	 * Same pattern as showFragmentProfile: the instance is built once, no back-stack entry is
	 * added, and it uses the left-side animation.
	 */
	public void showFragmentMessageBoxs(View v) {		
		if (fragMessageBoxs == null) {
			fragMessageBoxs = new FragmentMessageBoxs();
		}
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.slide_in_left,
						R.animator.slide_out_left)
				.replace(R.id.container, fragMessageBoxs).commit();
	}
	 public void showFragmentSearch(View v) {		
	        if (fragSearch == null) {
	            fragSearch = new FragmentSearch();
	        }
	        getSupportFragmentManager()
	                .beginTransaction()
	                .setCustomAnimations(R.animator.slide_in_left,
	                        R.animator.slide_out_left)
	                .replace(R.id.container, fragSearch).commit();
	    }
	 /**
	  * setUserList runs before commit, so the list is in place before the fragment builds its
	  * view. The cached instance receives the new list on every search.
	  */
	 public void showFragmentSearchResult(View v, ArrayList<Profile> data) {		
	        if (fragSearchResult == null) {
	        	fragSearchResult = new FragmentSearchResult();
	        }
	        fragSearchResult.setUserList(data);
	        // addToBackStack records the transaction, but because onBackPressed is overridden, it
	        // is popped only when onBack is called.
	        getSupportFragmentManager()
	                .beginTransaction()                
	                .setCustomAnimations(R.animator.slide_in_left,
	                        R.animator.slide_out_left)
	                .replace(R.id.container, fragSearchResult).addToBackStack(null).commit();
	    }
	 /**
	  * A new instance on every call with no back-stack entry, so any state held in the previous
	  * chat-user list is dropped.
	  */
	 public void showFragmentChatUsers(View v) {		
		 fragChatUsers = new FragmentChatUsers();
		 getSupportFragmentManager()
		 .beginTransaction()                
		 .setCustomAnimations(R.animator.slide_in_left,
				 R.animator.slide_out_left)
				 .replace(R.id.container, fragChatUsers).commit();
	 }
	 /**
	  * Reused like fragSearchResult, but no data is passed in here. What it shows depends on state
	  * the fragment keeps or loads itself.
	  */
	 public void showFragmentChatView(View v) {		
	        if (fragChatView == null) {
	            fragChatView = new FragmentChatView();
	        }
	        getSupportFragmentManager()
	                .beginTransaction()                
	                .setCustomAnimations(R.animator.slide_in_left,
	                        R.animator.slide_out_left)
	                .replace(R.id.container, fragChatView).addToBackStack(null).commit();
	    }
	 /**
	  * A fresh fragment on each call, pushed onto the back stack so that onBack can return to the
	  * previous screen.
	  */
	 public void showFragmentFavorite(View v) {		
	 		fragFavorite = new FragmentFavorite();		 	
	    	getSupportFragmentManager()
	                .beginTransaction()                
	                .setCustomAnimations(R.animator.slide_in_left,
	                        R.animator.slide_out_left)
	                .replace(R.id.container, fragFavorite).addToBackStack(null).commit();
	    }
	 public void showFragmentViewed(View v) {		
       fragViewed = new FragmentViewed();		 	
   	getSupportFragmentManager()
               .beginTransaction()                
               .setCustomAnimations(R.animator.slide_in_left,
                       R.animator.slide_out_left)
               .replace(R.id.container, fragViewed).addToBackStack(null).commit();
	 }
	 /**
	  * The profile parameter shadows the field of the same name. The passed profile goes to the
	  * detail fragment, and the logged-in user's profile field is left untouched.
	  */
	 public void showFragmentUserDetail(View  v, Profile profile) {
		 if(fragUserDetail == null){
			 fragUserDetail = new FragmentUserDetail();
		 }		 
		 fragUserDetail.setProfile(profile);		 	
	    	getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragUserDetail).addToBackStack(null).commit();
	 }
	 /**
	  * msgType is passed through to the fragment with msgInfo. This replacement is not added to
	  * the back stack, unlike showFragmentMessageSend.
	  */
	 public void showFragmentMessage(View  v, MessageInfo msgInfo, int msgType) {
		 fragMessage = new FragmentMessageShow();
		 fragMessage.setMsgInfo(msgInfo, msgType);
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragMessage).commit();
	 }	
	 public void showFragmentMessageSend(View  v, MessageSend msgSend) {
		 fragMessageSend = new FragmentMessageSend();
		 fragMessageSend.setMessageSend(msgSend);
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragMessageSend).addToBackStack(null).commit();
	 }	
	 
	 /**
	  * showFragmentRcode, showFragmenttopup, showFragmentSMS, showFragmentPayFlist,
	  * showFragmentsendsms and showFragmentPayForIt share one shape: a new fragment, the left-side
	  * animation, and a back-stack entry.
	  */
	 public void showFragmentRcode(View  v) {		
		 fragRcode = new FragmentRedeem(); 
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragRcode).addToBackStack(null).commit();
	 }
	 public void showFragmenttopup(View  v) {	
		 
		 fragtopup = new FragmentTopUp(); 
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragtopup).addToBackStack(null).commit();
	 }
	 
	 public void showFragmentSMS(View  v) {	
		 fragsms = new FragmentSMS(); 
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragsms).addToBackStack(null).commit();
	 }
	 
	 public void showFragmentPayFlist(View  v) {	
		 fragPFS = new FragmentPaymentSettingsPF(); 
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragPFS).addToBackStack(null).commit();
	 }
	 
	 public void showFragmentsendsms(View  v) {	
		 fragsendsms = new FragmentSendSms(); 
			getSupportFragmentManager()
	    	.beginTransaction()                
	    	.setCustomAnimations(R.animator.slide_in_left,
	    			R.animator.slide_out_left)
	    			.replace(R.id.container, fragsendsms).addToBackStack(null).commit();
	 }
	 public void showFragmentPayForIt(View v) {		
	 		fragpayforit = new FragmentPayForIt();		 	
	    	getSupportFragmentManager()
	                .beginTransaction()                
	                .setCustomAnimations(R.animator.slide_in_left,
	                        R.animator.slide_out_left)
	                .replace(R.id.container, fragpayforit).addToBackStack(null).commit();
	   }
	 /**
	  * The PaymentsConfig built here is stored in pconfig. The Intent starts its own activity on
	  * top of this one, which stays in the back stack.
	  */
	 public void showPayPal(View v){
		 pconfig = new PaymentsConfig();
		 Intent intent =new Intent(this, PaymentsConfig.class);
		 startActivity(intent);
		
	 }
	 
	 /**
	  * The same pattern as showPayPal, for the PurchaseWebView activity.
	  */
	 public void showPayForIt(View v){
		 pwebview = new PurchaseWebView();
		 Intent webintent = new Intent(this, PurchaseWebView.class);
		 startActivity(webintent);
		
		
	 }
	 public void showFragmentSubscriptions(View v){
	     psubscriptions = new Subscriptions();
	     Intent webintent =new Intent(this, Subscriptions.class);
	     startActivity(webintent);
	
	   }
	 /**
	  * finish removes this activity after LoginActivity starts, so pressing back on the login
	  * screen does not return here.
	  */
	 public void logOut(View v) {
		 Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		 startActivity(i);
		 finish();
	 }
	 /**
	  * Gives callers the default FragmentActivity behaviour: pop the top back-stack entry if there
	  * is one, otherwise finish the activity.
	  */
	 public void onBack(){	
		super.onBackPressed();
	}
	 
	 /**
	  * Moves the whole task to the background instead of popping fragments or finishing. The
	  * activity and its fragment stack stay alive until the system or logOut ends them.
	  */
	 @Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
	}
	/**
	 * Message codes are Global.MSG_ERROR for a profile read error (obj is a String), MSG_LOAD_SUCCESS for a
	 * loaded profile, MSG_UPDATE_SUCCESS and MSG_NO_JPEG_TYPE for their dialogs, which carry no obj.
	 */
	class UIHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Codes not listed fall through to super.handleMessage with no other effect.
			switch(msg.what){
			case Global.MSG_ERROR:	//error on read profile
				// Requires a non-null obj. Every MSG_ERROR sent in readProfile sets one.
				showProfileResult(msg.obj.toString());
				break;
			case Global.MSG_LOAD_SUCCESS://profile was successfully loaded			
				loadProfile();
				break;
			// Sent by no code shown here. This case and MSG_NO_JPEG_TYPE only build and show a
			// fixed dialog.
			case Global.MSG_UPDATE_SUCCESS:
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainWindow.this);
				builder.setTitle("Wow!").setMessage("Profile Saved successfully").setPositiveButton("ok",null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			case Global.MSG_NO_JPEG_TYPE:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityMainWindow.this);
				builder1.setTitle("Oop!").setMessage("no jpg type").setPositiveButton("ok",null);
				AlertDialog dlg1 = builder1.create();
				dlg1.show();
				break;
				
			}
			super.handleMessage(msg);
		}
	}
}
