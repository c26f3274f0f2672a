/*
 * Downloads one file from an FTP server named inside a URL and reports progress, failure and
 * success through a callback tied to a job id. FtpService holds the credentials and the job.
 * download takes the host from the URL, cuts out the path after it, and hands both to an
 * FTPOperationDownload. That operation connects, logs in when credentials were set, streams the
 * remote file into a local file and reports byte counts as it writes. setAuthCredentials has to be
 * called before download for a login to be attempted.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

class FtpService {

    private String user;
    private String pass;
    private String server;

    private final ContentTransferManagerCallback mCb;
    private final long mJobId;

    FtpService(long jobId, ContentTransferManagerCallback cb){
        mCb = cb;
        mJobId = jobId;
    }

    void setAuthCredentials(String username, String password){
        this.user= username;
        this.pass = password;
    }

    void setServer(String serverName){
        this.server = serverName;
    }


    private static String getDomainName(String url) {
        String domain = null;
        URI uri;
        try {
            uri = new URI(url);
            domain = uri.getHost();
            if (domain.startsWith("www."))
                return domain.substring(4);
            else
                return domain;
        } catch (Exception e) {
            Log.e("FtpService","Url exception in getDomainName");
            e.printStackTrace();
        }
        return domain;

    }


    public void download(String localFile, String remoteFileUrl) {

        // Null or empty URLs, and URLs whose host could not be found, end the call before any
        // operation is created, so no callback fires.
        if (remoteFileUrl == null || remoteFileUrl.length() == 0)
            return;

        setServer(getDomainName(remoteFileUrl));

        if (server == null || server.length() == 0)
            return;

        // remote path starts after the host, any port, and the following separator
        int index = remoteFileUrl.indexOf(server);
        int offset = remoteFileUrl.indexOf('/', index + server.length()) + 1;
        String remoteFileWithoutDomain = remoteFileUrl.substring(offset);

        FTPOperation ftp = new FTPOperationDownload(server, user, pass,
                localFile, remoteFileWithoutDomain, mCb, mJobId);
        ftp.execute();

    }

    static class FTPOperationDownload extends FTPOperation{

        FTPOperationDownload(String server, String user, String pass , String localfile, String remotefile, ContentTransferManagerCallback cb, long jobId){
            super(server, user, pass, localfile, remotefile, cb, jobId);
        }

        /**
         * Lists the given path and takes a size only when the listing holds exactly one entry and
         * that entry is a regular file. A missing path, a directory or several matches give 0,
         * which makes the reported percentage 0 and the progress total 0.
         */
        private long getFileSize(FTPClient ftpClient, String fileUrl) throws Exception{
            long fileSize = 0;
            FTPFile[] ftpFiles = ftpClient.listFiles(fileUrl);
            if(ftpFiles.length == 1 && ftpFiles[0].isFile()){
                fileSize = ftpFiles[0].getSize();
            }
            Log.i(TAG, "File size = " +fileSize);
            return fileSize;

        }

        @Override
        protected Integer doInBackground(Void... params) {

            FTPClient ftp = new FTPClient();
            FTPClientConfig conf = new FTPClientConfig();
            boolean error = false;
            FileOutputStream localFileStream = null;

            try {

                ftp.connect(server);
                Log.i(TAG,ftp.getReplyString());
                int reply = ftp.getReplyCode();

                // The early return still passes through the finally block, but it skips the
                // onSuccess check at the end.
                if(!FTPReply.isPositiveCompletion(reply)) {
                    ftp.disconnect();
                    Log.e(TAG,"FTP server refused connection.");
                    mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId, reply));
                    return -1;
                }

                // Login is attempted only when a user or password was set; with both null the
                // session goes on without logging in. A failed login sets error, so only onFailure
                // with the server's reply code is reported.
                if((user != null || pass != null) && !ftp.login(user, pass)) {
                    Log.e(TAG, "Wrong user/pass to login");
                    error = true;
                    mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId, ftp.getReplyCode()));
                } else {
                    Log.i(TAG,ftp.getReplyString());

                    // Binary mode keeps the file bytes unchanged, and passive mode has the client
                    // open the data connection to the server.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.enterLocalPassiveMode();
                    ftp.setAutodetectUTF8(true);

                    filesize = (int) getFileSize(ftp, remotefile);
                    Log.i(TAG, "Filesize:"+filesize);

                    InputStream ftpFileStream = ftp.retrieveFileStream(remotefile);
                    Log.i(TAG, ftp.getReplyString());

                    localFileStream = new FileOutputStream(new File(localfile));

                    // super.beforeWrite adds n to the count, so getCount here already includes the
                    // chunk about to be written; e.g. after 512 of 2048 bytes the integer
                    // percentage is 51200/2048 = 25.
                    CountingOutputStream cos = new CountingOutputStream(localFileStream) {
                        @Override
                        protected void beforeWrite(int n) {
                            super.beforeWrite(n);
                            int percentage = filesize > 0 ? Math.round(getCount()*100/filesize) : 0;
                            Log.i(TAG,"downloading:"+percentage);
                            mCb.onProgress(mJobId, getCount(), filesize);
                        }
                    };
                    IOUtils.copy(ftpFileStream, cos);
                    localFileStream.flush();
                    IOUtils.closeQuietly(localFileStream);
                    IOUtils.closeQuietly(ftpFileStream);
                    ftp.logout();
                }


            }
            catch (IOException e){
                // Any IOException, from connecting, listing or copying, is reported with the
                // NetworkOperation.CONNECTION_TIMEOUT code, while other exceptions report HTTP
                // 500; both set error so onSuccess is skipped.
                error = true;
                e.printStackTrace();
                mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId, NetworkOperation.CONNECTION_TIMEOUT));
            }
            catch (Exception e) {
                error = true;
                e.printStackTrace();
                mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId, HttpURLConnection.HTTP_INTERNAL_ERROR));
            }
            finally {
                // Runs on every path, including the early return, so the control connection is
                // closed and the local file stream released even after a failure.
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException ignored) {
                        // do nothing
                    }
                }
                if (localFileStream != null) {
                    try {
                        localFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // onSuccess is sent only when no branch set error, so a run reports either success or
            // failure, not both.
            if(!error){
                mCb.onSuccess(new ContentTransferManagerResponseInfo(mJobId, HttpURLConnection.HTTP_OK));
            }

            return error ? -1:0;
        }
    }


    public void updateCredentials(Map<String, Object> credentials, Map<String, String> headers) {
    }
}
