/*
 * Runs one FTP transfer in the background as an AsyncTask. The constructor stores the server,
 * credentials, and local and remote paths for a subclass's doInBackground, and reports the job as
 * started through the callback right away.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.AsyncTask;

abstract class FTPOperation extends AsyncTask<Void,Void,Integer> {
    protected final ContentTransferManagerCallback mCb;
    protected final long mJobId;
    protected String server;
    protected String user;
    protected String pass;
    protected String localfile;
    protected String remotefile;
    protected int filesize;

    protected String TAG = "MyKNOX:FTPOperation";
    public static final int UPLOAD_METHOD = 0, DOWNLOAD_METHOD = 1;

    FTPOperation(String server, String user, String pass , String localfile, String remotefile,ContentTransferManagerCallback cb, long jobId){
        this.server = server;
        this.user = user;
        this.pass = pass;
        this.localfile = localfile;
        this.remotefile = remotefile;
        this.mCb = cb;
        this.mJobId = jobId;

        // onStart fires while the object is being built, before execute, so the callback hears of
        // the job even if the task is never run. mCb must be non-null here.
        mCb.onStart(mJobId);
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Integer result){

    }

    @Override
    protected void onProgressUpdate(Void... values){

    }
}
