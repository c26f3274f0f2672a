package com.sec.enterprise.knox.cloudmdm.smdms.install;

import android.content.Context;
import android.provider.Settings;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.PackageInstallerListener;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SettingsWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponse;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Downloads an APK into the files folder, retrying a failed download up to the given count, then
 * runs onPreInstall and onInstall. The install result ends in onHandleSuccess or onHandleFail with
 * -1 (download), -2 (install) or 8801 (pinning).
 */
public class InstallManager extends ContentTransferManagerResponse {

    private static final String TAG = "MyKNOX:InstallManager";
    public static final String PACKAGE_VERIFIER_ENABLE = SettingsWrapper.Global.PACKAGE_VERIFIER_ENABLE;
    private static long sJobId = 0;

    private final Context mContext;
    private String mUrl;
    private String mFileName;
    private int mRetriesLeft;

    public InstallManager(Context context) {
        mContext = context;
    }

    public void start(String url, String fileName, int operation, int maxRetry, boolean isSilentAppDownload) {
        mUrl = url;
        mFileName = fileName;
        mRetriesLeft = maxRetry;
        download();
    }

    private void download() {
        ContentTransferManager transfer = new ContentTransferManager(mContext, ++sJobId, this);
        transfer.setUserAgent(ServerUtils.userAgent);
        try {
            transfer.download(getFile().getAbsolutePath(), mUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "download: bad url " + mUrl);
            onHandleFail(-1);
        }
    }

    private File getFile() {
        return new File(mContext.getFilesDir(), mFileName);
    }

    @Override
    public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
        onPreInstall();
        onInstall();
    }

    @Override
    public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
        if (responseInfo.status != AsyncNetworkClient.PINNING_ERROR_CODE && mRetriesLeft-- > 0) {
            Log.d(TAG, "download failed, retrying");
            download();
        } else {
            onHandleFail(responseInfo.status == AsyncNetworkClient.PINNING_ERROR_CODE ? AsyncNetworkClient.PINNING_ERROR_CODE : -1);
        }
    }

    public void onPreInstall() {
    }

    /**
     * Installs the downloaded file with the package verifier off, and turns it back on when it was.
     */
    public void onInstall() {
        File apk = getFile();
        if (!apk.exists()) {
            Log.e(TAG, "onInstall: no file " + apk);
            onHandleFail(-2);
            return;
        }
        final boolean verifierOn = Settings.Global.getInt(
                mContext.getContentResolver(), PACKAGE_VERIFIER_ENABLE, 1) == 1;
        if (verifierOn) {
            Settings.Global.putInt(mContext.getContentResolver(), PACKAGE_VERIFIER_ENABLE, 0);
        }
        PackageInstallerWrapper.install(mContext, apk.getAbsolutePath(), new PackageInstallerListener() {
            @Override
            public void onResult(boolean result) {
                if (verifierOn) {
                    Settings.Global.putInt(mContext.getContentResolver(), PACKAGE_VERIFIER_ENABLE, 1);
                }
                if (result) {
                    onHandleSuccess();
                } else {
                    onHandleFail(-2);
                }
            }
        });
    }

    public void onHandleSuccess() {
        Log.d(TAG, "installed " + mFileName);
    }

    public void onHandleFail(int errorCode) {
        Log.e(TAG, "install of " + mFileName + " failed: " + errorCode);
    }
}
