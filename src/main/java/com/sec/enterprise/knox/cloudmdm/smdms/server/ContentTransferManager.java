/*
 * Routes downloads by URL scheme to FtpService or OkHttpService, both built with the same job id
 * and callback. The user agent and headers gathered by setUserAgent and addHeader are handed to
 * the chosen service only inside download or downloadWithAuth, so they must be set before that
 * call. FTP targets are placed under the app's files directory, while the HTTP service gets the
 * bare file name. Response-info tags and HEAD requests go only to the HTTP service.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentTransferManager {
	
	public static final String USER_AGENT = "USER_AGENT";
	private FtpService mFtpService;
	private OkHttpService mHttpService;
	private Context mContext;
	private Map<String, Object> mCredentials = new HashMap<String, Object>();
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private List<String> mResponseInfoTags = null;
	private static String TAG = "MyKNOX:ContentTransferManager";
	private String filesDirPath;
	
	public ContentTransferManager(Context ctx, long jobIdReference,
			ContentTransferManagerCallback cb) {
		// Both services are created before the checks below, so they are built even when the
		// constructor then throws.
		mHttpService = new OkHttpService(ctx, jobIdReference, cb);
		mFtpService = new FtpService(jobIdReference,cb);	
		
		if(ctx == null || cb == null) {
			Log.d(TAG, "ContentTransferManager: Invalid Input");
			throw new RuntimeException();
		}
		
		// A negative job id is only logged, not rejected.
		if(jobIdReference < 0) {
			Log.d(TAG, "job id cannot be less than 0");
		}
		mContext = ctx;
		filesDirPath = mContext.getFilesDir().getPath().toString() + "/";
	}
	
	public void setUserAgent(String agent) {
		mCredentials.put(USER_AGENT, agent);
	}
	
	public void addHeader(String header, String value) {
		if( header == null || header.isEmpty() || value == null ) {
			Log.d(TAG, "addHeader: Invalid Input");
			return;
		}
		mHeaders.put(header, value);
	}

	
	public void download(String localFileName, String remoteUrl)
				throws MalformedURLException {
		
		// Prefix matching means any URL starting with "ftp", ftps included, takes this branch.
		if ( remoteUrl.startsWith("ftp") || remoteUrl.startsWith("ftps") ) {
			mFtpService.updateCredentials(mCredentials, mHeaders);
			
			// No username and password for a plain download
			mFtpService.setAuthCredentials(null, null);
			mFtpService.download(filesDirPath + localFileName, remoteUrl);
		} else if ( remoteUrl.startsWith("http") || remoteUrl.startsWith("https") ) {
			mHttpService.updateCredentials(mCredentials, mHeaders);
			mHttpService.download(localFileName, remoteUrl);
		} else {
			// Any other scheme, such as "file:", is rejected here.
			throw new MalformedURLException();
		}
	}
	
	public void downloadWithAuth(String localFileName, String remoteUrl, 
			String username, String password) throws MalformedURLException{
		if ( remoteUrl.startsWith("ftp") || remoteUrl.startsWith("ftps") ) {
			mFtpService.updateCredentials(mCredentials, mHeaders);
			mFtpService.setAuthCredentials(username, password);
			mFtpService.download(filesDirPath + localFileName, remoteUrl);
		} else if ( remoteUrl.startsWith("http") || remoteUrl.startsWith("https") ) {
			// Only the FTP branch receives the username and password; the HTTP download runs
			// exactly as in download.
			mHttpService.updateCredentials(mCredentials, mHeaders);
			mHttpService.download(localFileName, remoteUrl);
		} else {
			throw new MalformedURLException();
		}
	}
	
	
	public void addTagsToResponseInfo(String tag) {
		mHttpService.addTagsToResponseInfo(tag);
	}
	
	public List<String> getTagsFromResponseInfo() {
		return mHttpService.getTagsFromResponseInfo();
	}
	
	
	public void head(String url, String localFile) {
		mHttpService.head(url, localFile);
	}
}
