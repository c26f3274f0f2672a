/*
 * Serves per-caller launch values from the private ContentProviderPreference file through queries
 * on two URIs. Each stored key is the calling package name, a question mark and a field name, so
 * query returns only the values saved for the package making the call. The insert, update and
 * delete overrides change nothing and report no change. The static save and remove methods write
 * and drop the UMC agent entry.
 */
package com.sec.enterprise.knox.express;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class MyKnoxExpressContentProvider extends ContentProvider{
	
	private static final String TAG = "MyKNOX:MyKnoxExpressContentProvider";

	/**
	 * Matches the launchparam path under the provider authority to LAUNCH_PARAM and the
	 * umcagentparam path to LAUNCH_UMC_AGENT_PARAM; any other path yields NO_MATCH.
	 */
	private static final UriMatcher URI_MATCHER;
	private static final int LAUNCH_PARAM = 8;
	private static final int LAUNCH_UMC_AGENT_PARAM = 9;

	private static final String CP_PREFERENCE = "ContentProviderPreference";
	
	/**
	 * Joins caller and field in preference keys; for example, a caller named com.example.agent
	 * that reads KEY_APP_SECRET looks up com.example.agent?KEY_APP_SECRET.
	 */
	private static final String SEPARATOR = "?";
	
	public static final class MyProviderContract
	{
		public static final String THEAUTHORITY = "com.sec.enterprise.knox.express.provider";
		public static final String MDM_AGENT_URI = "launchparam";
		public static final String UMC_AGENT_URI = "umcagentparam";
		public static final String KEY_USER_CREDENTIALS = "KEY_USER_CREDENTIALS";
		public static final String KEY_APP_PAYLOAD = "KEY_APP_PAYLOAD";
		public static final String KEY_APP_SECRET = "KEY_APP_SECRET";
		public static final String KEY_UMC_AGENT_ENROLLMENT_INFO = "KEY_UMC_AGENT_ENROLLMENT_INFO";
	}
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(MyProviderContract.THEAUTHORITY, MyProviderContract.MDM_AGENT_URI, LAUNCH_PARAM);
		URI_MATCHER.addURI(MyProviderContract.THEAUTHORITY, MyProviderContract.UMC_AGENT_URI, LAUNCH_UMC_AGENT_PARAM);
	}
	
	public static final String READ_PERMISSION = Manifest.permission.READ;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "@delete");
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		Log.d(TAG, "@getType");
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "@insert");
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "@onCreate");				
		return false;
	}

	@Override
	public Cursor query(Uri uri, String projection[], String selection, String[] selectionArgs,
			String sortOrder) {

		Log.d(TAG, "-------- @query START --------");
		MatrixCursor result = null;
		
		try{
			Log.d(TAG, "uri : " + uri.toString());
		// An unmatched URI, or any exception inside the switch, leaves result null, so callers get
		// a null cursor rather than an empty one.
		switch (URI_MATCHER.match(uri)) {
		case LAUNCH_PARAM: {
			Log.d(TAG, "@query - get LAUNCH_PARAM case");
			// If the caller's package cannot be determined, this is null, and string concatenation
			// then builds keys that start with the text null.
			String callingPackage = this.getCallingPackage();
			Log.d(TAG, "callingPackage - " + callingPackage);
			//get preference file
			SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences(CP_PREFERENCE, Context.MODE_PRIVATE);
			Log.d(TAG, "@query - querying....");
			String userCred = prefs.getString(callingPackage + SEPARATOR + MyProviderContract.KEY_USER_CREDENTIALS, null);
			String appPayload = prefs.getString(callingPackage + SEPARATOR + MyProviderContract.KEY_APP_PAYLOAD, null);
			String appSecret = prefs.getString(callingPackage + SEPARATOR + MyProviderContract.KEY_APP_SECRET, null);
			// This case returns exactly one row, and fields that were never stored appear as null
			// values in it.
			result = new MatrixCursor(new String[] {MyProviderContract.KEY_USER_CREDENTIALS, MyProviderContract.KEY_APP_PAYLOAD, MyProviderContract.KEY_APP_SECRET});
			Object[] firstrow = {userCred, appPayload, appSecret};
			
			result.addRow(firstrow);

			Log.d(TAG, "@query - querying....successful !!");			
			break;
		}
		case LAUNCH_UMC_AGENT_PARAM: {
			Log.d(TAG, "@query - get LAUNCH_UMC_AGENT_PARAM case");
			String callingPackage = this.getCallingPackage();
			SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences(CP_PREFERENCE, Context.MODE_PRIVATE);
			Log.d(TAG, "callingPackage - " + callingPackage);
			String info = prefs.getString(callingPackage + SEPARATOR + MyProviderContract.KEY_UMC_AGENT_ENROLLMENT_INFO, null);
			result = new MatrixCursor(new String[] {MyProviderContract.KEY_UMC_AGENT_ENROLLMENT_INFO});
			Object[] firstrow = {info};
			result.addRow(firstrow);
			Log.d(TAG, "@query - UMC agent querying....successful !!");
			break;
		}
		default:
			Log.d(TAG, "@query - default case, do nothing");
				break;
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "@query - exception caught!");
			e.printStackTrace();
		}	
		Log.d(TAG, "-------- @query END --------");
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "@update");
		return 0;
	}
	
	public static void saveUmcAgentEnrollInfo(Context appctx, String callingPackage, String info)
	{
		Log.d(TAG, "@saveUmcAgentEnrollInfo");
		Log.d(TAG, "UMC agent enrollment info: " + (info != null ? "<present>" : "null"));
		SharedPreferences prefs = appctx.getApplicationContext().getSharedPreferences(CP_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Under SharedPreferences rules, passing null for info removes the key, so a later query
		// returns a null value for this caller.
		editor.putString(callingPackage + SEPARATOR + MyProviderContract.KEY_UMC_AGENT_ENROLLMENT_INFO, info);
		editor.commit();
	}
	
	public static void removeUmcAgentEnrollInfo(Context appctx, String callingPackage) {
		SharedPreferences prefs = appctx.getApplicationContext().getSharedPreferences(CP_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the UMC agent entry for this package is removed; the launchparam fields stored
		// under the same prefix stay in place.
		editor.remove(callingPackage + SEPARATOR + MyProviderContract.KEY_UMC_AGENT_ENROLLMENT_INFO);
		editor.commit();
	}
	
}
