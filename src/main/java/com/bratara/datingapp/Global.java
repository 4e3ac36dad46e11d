/*
 * Holds the app's shared constants and state. It stores the backend endpoint names, which call
 * sites append to SEVER_URL. It also keeps the logged-in user and message receiver as mutable
 * static fields, the request and message codes, and the fixed option lists behind the profile
 * spinners. LoginActivity fills the user fields from the login reply before it opens the main
 * window. Two helpers turn a stored value back into a spinner index and build a photo URL from a
 * stored file name.
 */
package com.bratara.datingapp;

public class Global {

	// -- Server URL --
	public static final String SEVER_URL = "https://www.service.example/backend/";
	/**
	 * FILE_PATH is not joined to SEVER_URL; getRealPhotoPath uses it as the base for photo
	 * addresses.
	 */
	public static final String FILE_PATH = "https://www.service.example/files/photo";
	/**
	 * Endpoint names are relative and are concatenated at each call, e.g. SEVER_URL + LOGIN_URL
	 * gives the full login address.
	 */
	public static final String LOGIN_URL = "back_login.php";
	public static final String SIGNUP_URL = "back_signup.php";
	public static final String GET_COUNTRY_URL = "back_getcountry.php";
	public static final String PROFILE_URL = "back_profile.php";
	public static final String SHOW_MESSAGE_URL = "back_messagebox.php";
	public static final String MESSAGE_SEND_URL = "back_message_save.php";
	public static final String DEL_MESSAGE_URL = "back_del_message.php";
	public static final String UPLOAD_ME_URL = "back_updateMe.php";
	public static final String MEDIA_UPLOAD_URL = "back_upload_media.php";
	public static final String SHOW_FAVORITE_URL = "back_show_fav.php";
	public static final String ADD_FAVOR_URL = "back_fav_add.php";
	public static final String SMS_SEND_URL = "back_sms_send.php";
	public static final String SEARCH_URL = "back_search.php";
	public static final String SHOW_SMS_URL = "back_smsbox.php";
	public static final String DEL_SMS_URL = "back_del_sms.php";
	public static final String SHOW_VIEWEDME_URL = "back_who_viewed.php";
	public static final String SEND_CHAT_URL = "back_send_chat.php";
	public static final String CHAT_URL = "back_chat.php";
	public static final String GET_CHAT_URL = "back_get_chat.php";
	public static final String CHAT_USER_URL = "back_chat_user.php";
	public static final String LOGOUT_CHAT_URL = "back_logout_chat.php";
	public static final String REDEEM_URL = "back_redeem_code.php";
	public static final String PAYFORIT_URL = "payforit.php";
	public static final String PAYPAL_URL = "paypal.php";
	public static final String SUBSCRIPTIONS_URL = "subscriptions.php";

	// -- Current User --
	public static int user_id = -1;
	/**
	 * The user fields keep these start values until a successful login reply overwrites all four
	 * in LoginActivity's request callback.
	 */
	public static String username = "";
	public static String gender = "";
	public static String photo = "";

	// -- Message Receiver --
	public static int receiver_id = -1;
	public static String receiver_name = "";
	public static String receiver_photo = "";
	public static String receiver_gender = "";

	public static final int MSG_TYPE_INBOX = 1;
	public static final int MSG_TYPE_SENT = 2;

	// -- Media REQ CODE --
	public static final int REQ_CODE_PICK_PICTURE = 1;

	// -- Message Constant -
	public final static int MSG_ERROR = 1;
	/**
	 * MSG_ERROR is what FragmentSign sets in Message.what to pick its error dialog. These codes
	 * share values with REQ_CODE_PICK_PICTURE and MSG_TYPE_INBOX but are read in separate places,
	 * so they don't clash.
	 */
	public final static int MSG_LOAD_SUCCESS = 2;
	public final static int MSG_UPDATE_SUCCESS = 3;
	public final static int MSG_NO_JPEG_TYPE = 4;

	// -- Profile option lists --
	public static String[] hairArray = { "Auburn / Red", "Black", "Blonde", "Dark Blonde", "Light Brown", "Dark Brown", "Salt and pepper grey",
			"White/Grey", "Other", "Tell you later" };

	/**
	 * Like hairArray, every profile list here except the two height lists ends with "Tell you
	 * later". getSpinnerStrId's fallback to the last index therefore selects that entry when a
	 * stored value matches nothing.
	 */
	public static String[] eyesArray = { "Black", "Blue", "Brown", "Grey", "Green", "Hazel", "Tell you later" };

	public static String[] bodyArray = { "Slim / Slender", "Average", "Athletic", "A few extra pounds", "Disabled", "Large", "Other", "Tell you later" };

	/**
	 * The height lists have no "Tell you later" entry, so an unmatched value falls back to "9"
	 * feet or "11" inches.
	 */
	public static String[] heightFeetArray = { "3", "4", "5", "6", "7", "8", "9" };

	public static String[] heightInchArray = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };

	public static String[] languageArray = { "Arbic", "Chinese", "Dutch", "English", "Finnish", "French", "Germeny", "Hindi", "Italian", "Japanese",
			"Korean", "Malay", "Norwegian", "Polish", "Portuguese", "Russian", "Spanish", "Swedish", "Tagalog", "Turkish", "Urdu", "Tell you later" };

	public static String[] ethnicityArray = { "Asian", "Black / African descent", "Latino / Hispanic", "East Indian", "Islander", "Middel Eastern",
			"Native American", "White / Caucasian", "Other", "Tell you later" };

	public static String[] religionArray = { "Agnostic", "Atheist", "Buddhist / Taoist", "Christian / Catholic", "Christian / Prptestamt", "Christian - other",
			"Hidu", "Muslim / Islam", "Jewish", "Sipiritual, but not religious", "Other", "Tell you later" };

	public static String[] occupationArray = { "Administrative / Secretarial", "Artistic / Musical / Writer", "Executive / Management", "Finance",
			"Food Services", "Labor / Construction", "Legan", "Medical / Dental", "Political / Govenment", "Retired", "Sales / Marketing", "Self Employeed",
			"Student", "Teacher / Professor", "Technical / Science / Engineering", "Transportation", "Other", "Tell you later" };

	public static String[] educationArray = { "High School", "Some Colledge", "Associates degree", "Bachelor degree", "Graduate degree", "PhD / Post Doctoral",
			"Tell you later" };

	public static String[] incomeArray = { "Less than $24,999", "$25,000 to $34,999", "$35,000 to $49,999", "$50,000 to $74,999", "$75,000 to $99,999",
			"$100,000 to $149,999", "$150,000+", "Tell you later" };

	public static String[] drinkerArray = { "Don't Drink", "Dring Socially / Occasionally", "Drink Regulary", "Tell you later" };

	public static String[] smokerArray = { "Don't Smoke", "Smoke Socially", "Smoke Daily", "Tell you later" };

	public static String[] statusArray = { "Never married", "Divorced", "Widowed", "Separated", "Tell you later" };

	public static String[] haveChildrenArray = { "No", "Yes, living at home", "Yes, not living at home", "Yes, living somethims at home", "Tell you later" };

	public static String[] wantChildrenArray = { "Yes", "No", "Undecided", "Tell you later" };

	// -- Sex option --
	public static String[] sexArray = { "Male", "Female" };

	/**
	 * Returns the index of the first exact, case-sensitive match, or the last index when nothing
	 * matches. For eyesArray, "Blue" gives 1, but "blue" or a null title gives 6, "Tell you
	 * later". An empty array gives -1.
	 */
	public static int getSpinnerStrId(String[] fromData, String strTitle) {

		for (int i = 0; i < fromData.length; i++) {
			if (fromData[i].equals(strTitle))
				return i;
		}
		return fromData.length - 1; // fall back to the last entry
	}

	// -- get Photo Real Path --
	public static String getRealPhotoPath(String strPhoto) {

		// A name shorter than four characters has no extension to strip and is returned as is,
		// without the FILE_PATH prefix.
		if (strPhoto.length() < 4)
			return strPhoto;

		StringBuilder strPhotoPath = new StringBuilder();
		// The last four characters are dropped to get a folder name, and the full name is then
		// prefixed with "s_" inside it. For example, "abc.jpg" becomes FILE_PATH +
		// "/abc/s_abc.jpg".
		strPhotoPath.append(Global.FILE_PATH).append("/").append(strPhoto.substring(0, strPhoto.length() - 4));
		strPhotoPath.append("/s_").append(strPhoto);

		return strPhotoPath.toString();
	}
}
