/*
 * Handles login and logout for the app. loginUser sends a login tag, the email and the password
 * through JSONParser and returns the parsed reply. isUserLoggedIn counts any stored
 * DatabaseHandler row as a logged-in user. logoutUser reads the stored email and asks the server
 * to destroy that user's registration token. It then deletes the cache directory and clears all of
 * the app's data through ActivityManager.
 */
package library;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserFunctions {

	private JSONParser jsonParser;

	private static String loginURL = "https://www.jobs-portal.example/mobile/login_android.php";
	private static String registerURL = "";

	private static String login_tag = "login";

	// constructor
	public UserFunctions() {
		jsonParser = new JSONParser();
	}

	/**
	 * function make Login Request
	 * 
	 * @param email
	 * @param password
	 * */
	public JSONObject loginUser(String email, String password) {

		// Building Parameters
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		params.add(new Pair<String, String>("tag", login_tag));
		params.add(new Pair<String, String>("email", email));
		params.add(new Pair<String, String>("password", password));

		// getting JSON Object
		JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);

		// return json
		return json;
	}

	/**
	 * Function get Login status
	 * */
	public boolean isUserLoggedIn(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);
		int count = db.getRowCount();
		// Any row counts as logged in, and an empty table means logged out.
		if (count > 0) {
			// user logged in
			return true;
		}
		return false;
	}

	/**
	 * Function to logout user Reset Database
	 * */
	public boolean logoutUser(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		String destroy_tkn_url = "https://www.jobs-portal.example/fcm/destroy_registration_token.php";
		HashMap<String, String> user = db.getUserDetails();
		String email = user.get("email");
		params.add(new Pair<String, String>("email", email));

		JSONParser jsonParser = new JSONParser();
		// The server reply is ignored, so logout continues whatever the token request returns.
		jsonParser.getJSONFromUrl(destroy_tkn_url, params);

		deleteCache(context);
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// This erases the app's stored data, including the DatabaseHandler rows isUserLoggedIn
		// counts.
		activityManager.clearApplicationUserData();
		return true;
	}


	public static void deleteCache(Context context){
		// Exceptions are caught and printed, so a failed cache deletion does not stop the logout.
		try{
			File dir = context.getCacheDir();
			deleteDir(dir);
		}catch(Exception e){ e.printStackTrace();}
	}

	/**
	 * Deletes depth-first, children before their parent, so each directory is empty when deleted.
	 * The first failure returns false and leaves the rest in place. A null or nonexistent path
	 * returns false.
	 */
	public static boolean deleteDir(File dir){
		if(dir != null && dir.isDirectory()){
			String[] children = dir.list();
			for(int i = 0; i < children.length; i++){
				boolean success = deleteDir(new File(dir, children[i]));
				if(!success){
					return false;
				}
			}
			return dir.delete();
		}else if(dir != null && dir.isFile()){
			return dir.delete();
		}else{
			return false;
		}
	}
}
