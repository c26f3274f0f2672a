/*
 * Decides whether agent packages can be trusted by comparing their signing certificates with a
 * bundled PEM asset or with the platform's "android" package, and registers the verified agent in
 * a client-certificate-manager profile and exempt list. It is a single process-wide instance whose
 * stored context backs every asset, package-manager and policy call. applyUmcAgentPolicies and
 * revokeUmcAgentPolicies both lead to the same verification-and-registration step. Other members
 * pick the agent package name by region, build its download URL, report install and admin state,
 * and define a handler that deactivates the admin and uninstalls a package, checking again every
 * two seconds until the package is gone.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.knox.libknoxwrapper.ClientCertificateManagerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AgentManager {

    // Intent action to be part of the Intent filter for enroll intent receivers
    // in the Enrollment Package.
    public static final String ENROLL_INTENT_ACTION =
            "com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT";

    // Intent action to be a part of the Intent filter for unenroll intent
    // receivers in the Enrollment Package.
    public static final String UNENROLL_INTENT_ACTION =
            "com.sec.enterprise.knox.cloudmdm.smdms.agent.UNENROLLMENT_INTENT";

    // Key to be used in the Intent extra of enroll/unenroll intent
    public static final String INTENT_EXTRA =
            "com.sec.enterprise.knox.cloudmdm.smdms.agent.EXTRA_ENROLLMENT_INFO";

    // Package Name of the agent
    public static final String MY_KNOX_AGENT_PACKAGE_NAME =
            "com.sec.enterprise.knox.cloudmdm.smdms.agent.myknox";

    /**
     * Returned by getMyKnoxAgentPackageName whenever Utils.isChina reports false.
     */
    public static final String MY_KNOX_GLOBAL_AGENT_PACKAGE_NAME =
            "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";

    /**
     * Package whose signing certificates stand for the platform key in compareSystemSignature.
     */
    private static final String SYSTEM_PACKAGE_NAME = "android";

    private static final String TAG = "MyKNOX:AgentManager";

    // Agent Certificate asset file.
    private static final String UMC_JS_AGENT_CERT = "UMC_JS_AGENT_CERT.PEM";

    // Singleton instance of AgentManager
    private static AgentManager sInstance = null;

    // Context
    private Context mContext;

    // Handler used to perform the cleanup of the agent apps
    private Handler mHandler;

    /**
     * Gets the singleton instance of the AgentManager.
     * 
     * @param context
     *            Context
     * @return AgentManager instance
     */
    public synchronized static AgentManager getInstance(Context context) {
        // Created lazily under the class lock, so concurrent first calls get one instance; the
        // context passed on the first call is kept and contexts from later calls are ignored.
        if (sInstance == null) {
            sInstance = new AgentManager(context);
        }
        return sInstance;
    }

    /**
     * Private constructor.
     * 
     * @param context
     *            Context
     */
    private AgentManager(Context context) {
        mContext = context;
        // The no-argument Handler constructor binds to the current thread's Looper and throws if
        // that thread has none, so the first getInstance call must come from a thread with a
        // Looper.
        mHandler = new CleanUpHandler(mContext);
    }

    /**
     * Returns true only when the set of certificates in the asset equals the set of package
     * signatures, e.g. asset {A, B} and package {A} gives false; order and duplicates do not
     * matter, and a null pkgSignature gives false.
     */
    public boolean compareAgentSignature(Signature[] pkgSignature)
            throws IOException, CertificateException {

        Log.e(TAG, "compareAgentSignature");

        boolean isEqual = false;

        // AssetManager.open throws IOException when the asset is missing, and that exception
        // propagates to the caller.
        InputStream fis = mContext.getAssets().open(UMC_JS_AGENT_CERT);

        if (fis == null) {
            Log.e(TAG, "Could not Read Agent Cert info");
        }

        // generateCertificates reads every certificate in the stream; malformed content throws
        // CertificateException out of this method.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates = cf.generateCertificates(fis);
        Iterator<? extends Certificate> iterator = certificates.iterator();

        // Sized to the certificate count so the loop fills every slot; each DER encoding becomes a
        // Signature that can be compared with package signatures.
        Signature[] agentSignature = new Signature[certificates.size()];
        int index = 0;
        while (iterator.hasNext()) {
            Certificate cert = iterator.next();
            agentSignature[index++] = new Signature(cert.getEncoded());
        }

        if (agentSignature != null && pkgSignature != null) {
            HashSet<Signature> localSignature = new HashSet<Signature>();
            for (Signature s : agentSignature)
                localSignature.add(s);

            HashSet<Signature> appSignature = new HashSet<Signature>();
            for (Signature s : pkgSignature) {
                appSignature.add(s);
            }

            // HashSet equality compares contents only, so a package signed with the same
            // certificates in another order still matches.
            if (localSignature.equals(appSignature)) {
                isEqual = true;
            }
        }

        return isEqual;
    }

    /**
     * Same set comparison as compareAgentSignature, but against the signatures of the "android"
     * package; a missing package surfaces as NameNotFoundException.
     */
    public boolean compareSystemSignature(Signature[] pkgSignature)
            throws PackageManager.NameNotFoundException {

        boolean isEqual = false;

        // fetching package information
        PackageInfo pi = mContext.getPackageManager().getPackageInfo(SYSTEM_PACKAGE_NAME,
                PackageManager.GET_SIGNATURES);

        if (pi == null) {
            Log.e(TAG, "Could not Read package info");
        }

        // A missing signature array on either side leaves the result false instead of failing.
        if (pi != null && pi.signatures != null && pkgSignature != null) {
            HashSet<Signature> localSignature = new HashSet<Signature>();
            for (Signature s : pi.signatures)
                localSignature.add(s);

            HashSet<Signature> appSignature = new HashSet<Signature>();
            for (Signature s : pkgSignature)
                appSignature.add(s);

            if (localSignature.equals(appSignature)) {
                isEqual = true;
            }
        }

        return isEqual;
    }

    /**
     * Whitelists My KNOX Agent.
     */
    private synchronized void whitelistAgentApplications() {
        // Ends up holding at most the agent package, added only when it is installed and passes
        // either signature check.
        List<String> packages = new ArrayList<String>();

        // Set Whitelist List for Agents
        ApplicationInfo appInfo = Utils
                .getAppInfo(mContext, MY_KNOX_AGENT_PACKAGE_NAME);
        if (appInfo != null) {

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                        MY_KNOX_AGENT_PACKAGE_NAME,
                        PackageManager.GET_SIGNATURES);

                // Either check is enough; an exception from either (missing asset, bad
                // certificate) is caught below, which leaves the agent out of the list while the
                // profile is still applied.
                if (compareAgentSignature(packageInfo.signatures) ||
                        compareSystemSignature(packageInfo.signatures)) {
                    packages.add(MY_KNOX_AGENT_PACKAGE_NAME);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs even when the list is empty, so the profile is then set with no packages while this
        // app's own package is still added to the exempt list.
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

            ClientCertificateManager client_certificate_manager =
                    ekm.getClientCertificateManagerPolicy(mContext);
            CCMProfile profile = new CCMProfile();
            profile.packageList = packages;
            ClientCertificateManagerWrapper.setCCMProfile(client_certificate_manager, profile);
            ClientCertificateManagerWrapper.addPackageToExemptList(client_certificate_manager,
                    mContext.getPackageName());
            for (String packageName : packages) {
                ClientCertificateManagerWrapper.addPackageToExemptList(client_certificate_manager,
                        packageName);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (java.lang.Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Applies UMC Agent policies by whitelisting the agent applications
     * 
     * @param umcAgentPkgName
     *            UMC Agents package name
     * @param mdmAgentPkgName
     *            MDM Agents package name
     */
    public void applyUmcAgentPolicies(String umcAgentPkgName, String mdmAgentPkgName) {

        // The two uids are only logged; the work proceeds only when both named packages are
        // installed.
        int authorizedUid = 0;
        int adminUid = 0;

        // Authorize the caller
        ApplicationInfo appInfo = Utils.getAppInfo(mContext, umcAgentPkgName);
        if (appInfo != null) {
            authorizedUid = appInfo.uid;
            Log.d(TAG, "authorizedUid : " + authorizedUid);

            appInfo = Utils.getAppInfo(mContext, mdmAgentPkgName);
            if (appInfo != null) {
                adminUid = appInfo.uid;
                Log.d(TAG, "adminUid : " + adminUid);

                // The packages verified and registered are fixed by whitelistAgentApplications and
                // do not depend on the two names passed in.
                whitelistAgentApplications();
            }
        }
    }

    /**
     * Binder.getCallingUid gives the remote caller only during an incoming binder call; otherwise
     * it is this process's own uid.
     */
    public boolean checkIfCallerIsAgent() throws PackageManager.NameNotFoundException,
            CertificateException,
            IOException {

        boolean isEqual = false;

        int authorizedUid = Binder.getCallingUid();

        String[] pkgNames =
                mContext.getPackageManager().getPackagesForUid(authorizedUid);

        Log.d(TAG, "agentUid : " + authorizedUid);
        // When several packages share the uid, only the first one listed is checked.
        Log.d(TAG, "agent Pkg Name : " + pkgNames[0]);

        PackageInfo packageInfo =
                mContext.getPackageManager().getPackageInfo(pkgNames[0], PackageManager.GET_SIGNATURES);

        // The caller counts as an agent when its signatures match the bundled asset certificates
        // or the platform's signatures.
        if (compareAgentSignature(packageInfo.signatures) ||
                compareSystemSignature(packageInfo.signatures)) {
            isEqual = true;
        } else {
            Log.e(TAG, "Agent Signature Verification Failed");
        }

        return isEqual;
    }

    /**
     * China maps to MY_KNOX_AGENT_PACKAGE_NAME and every other case to the global name; both
     * branches overwrite the initial value.
     */
    public synchronized String getMyKnoxAgentPackageName() {
        String agentPackageName = MY_KNOX_AGENT_PACKAGE_NAME;
        if (Utils.isChina(mContext)) {
            agentPackageName = MY_KNOX_AGENT_PACKAGE_NAME;
        } else {
            agentPackageName = MY_KNOX_GLOBAL_AGENT_PACKAGE_NAME;
        }

        return agentPackageName;
    }

    public synchronized String getMyKnoxAgentUrl() {

        // Appends "/myknox" to the URL that GSLBManager stored under the "umc-cdn" key.
        String baseUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
        return baseUrl + "/myknox";

    }

    /**
     * Checks if Agent is already enrolled or not.
     */
    public synchronized boolean isAgentEnrolled(String packageName) {

        // A null package name, or a package that is not installed, gives false without the admin
        // check being made.
        boolean result = false;
        ApplicationInfo appInfo;
        if (null != packageName) {
            // Check if package is already installed
            appInfo = Utils.getAppInfo(mContext, packageName);
            if (appInfo != null) {
                result = Utils.isAdminActiveInPackage(mContext, packageName);
            }

        }

        return result;
    }

    /**
     * Checks if the given myknox agent package is installed on the device.
     */
    public synchronized boolean isAnyAgentInstalled(String packageName) {

        boolean packageFound = false;

        Log.d(TAG, "Package Name : " + packageName);

        // Check if package is already installed
        ApplicationInfo appInfo = Utils.getAppInfo(mContext, packageName);
        // True exactly when Utils.getAppInfo finds the package; admin state is not considered.
        if (appInfo != null) {
            packageFound = true;
        }

        return packageFound;
    }

    /**
     * Revoke UMC Agent policies by whitelisting the agent applications again
     * 
     * @param umcAgentUid
     *            UMC Agents uid.
     */
    public void revokeUmcAgentPolicies(int umcAgentUid) {

        // The uid is only logged; the call repeats the same verification and profile setup as
        // applyUmcAgentPolicies.
        Log.d(TAG, "agentUid : " + umcAgentUid);

        // Whitelist Agent Application
        whitelistAgentApplications();
    }

    /**
     * This is the handler used to clean up the agent apps.
     */
    private static class CleanUpHandler extends Handler {

        /**
         * Context used by handleMessage to check admin and install state for each retry.
         */
        Context mContext;

        /**
         * The only message id acted on; any other id is logged and ignored.
         */
        private static final int MSG_CLEANUP_PACKAGE = 1;

        // Interval before retrying the cleanup of an agent app.
        private static final int MSG_INTERVAL = 2000;

        public CleanUpHandler(Context context) {
            mContext = context;
        }

        /**
         * Blocks the calling thread, here the handler's looper thread, until the listener marks
         * itself finished, and returns the listener's result.
         */
        public boolean deletePackage(Context context,
                String packageName) {
            PackageInstallerWrapper app = new PackageInstallerWrapper();
            PackageInstallerWrapper.PackageInstallerListenerImpl obs = app.new PackageInstallerListenerImpl();

            PackageInstallerWrapper.remove(context, packageName, obs);

            synchronized (obs) {
                // Checking the flag in a loop means wait is skipped if removal has already
                // finished, and waiting resumes after spurious wakeups or an InterruptedException,
                // which is swallowed.
                while (!obs.finished) {
                    try {
                        obs.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return obs.result;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Msg Id : " + msg.what);
            switch (msg.what) {
                case MSG_CLEANUP_PACKAGE:

                    // msg.obj must carry the package name as a String, otherwise the cast throws
                    // ClassCastException.
                    String packageName = (String) msg.obj;

                    // One cleanup needs at least three passes two seconds apart: deactivate the
                    // admin, then uninstall, then find the package gone and stop, about four
                    // seconds in total.
                    if (Utils.isAdminActiveInPackage(mContext, packageName)) {
                        Log.d(TAG, "Admin is active, deactivating Admin for " + packageName);
                        Utils.deactivateAdminInPackage(mContext, packageName);
                        // Give interval time to make sure agent app
                        // will be uninstalled in the next try
                        sendMessageDelayed(obtainMessage(MSG_CLEANUP_PACKAGE, packageName),
                                MSG_INTERVAL);
                    }
                    else {
                        ApplicationInfo appInfo = Utils.getAppInfo(mContext, packageName);

                        if (appInfo != null) {

                            Log.d(TAG, "Uninstall " + packageName);
                            // The boolean result is ignored; the delayed recheck decides whether
                            // the package is gone, and the handler keeps retrying every two
                            // seconds while it is still installed.
                            deletePackage(mContext, packageName);

                            // Check again after the interval whether the
                            // agent app is gone
                            sendMessageDelayed(obtainMessage(MSG_CLEANUP_PACKAGE, packageName),
                                    MSG_INTERVAL);
                        }
                        else {
                            // The package is neither admin-active nor installed, so no further
                            // message is posted and the cycle ends.
                            Log.d(TAG, "Clean Up Complete");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
