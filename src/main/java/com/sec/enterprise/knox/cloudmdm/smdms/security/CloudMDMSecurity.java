/*
 * Gives the app one process-wide entry point for its device security operations. Most methods are
 * thin wrappers that delegate to a SecurityUtils object and turn checked exceptions into log lines
 * plus null, false or CERT_STORAGE_FAILED results. getInstance must run first: it creates the
 * SecurityUtils and the instance, and stores the Context in a static field read by the static
 * methods onBindInitiate and getPrivateKey. init registers a default certificate with a service
 * reached through ReflectionContainer, migrating from a stored key when one exists. onBindInitiate
 * readies either a native SSL engine or a platform keystore depending on the Android version,
 * onFinish tears the engine down, and getSSLContext builds a fresh SSLContext for a URL on each
 * call.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.libknoxwrapper.ClientCertificateManagerWrapper;
import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class CloudMDMSecurity {

    private static final String TAG                                 = "MyKNOX:CloudMDMSecurity";

    /**
     * Created by getInstance together with the instance; any method reached before getInstance
     * finds it null.
     */
    private static SecurityUtils mSecurityUtils                     = null;

    /**
     * Result codes for storeMDMCertificate; this class itself produces only CERT_STORAGE_FAILED,
     * when an exception escapes SecurityUtils.
     */
    public static final  int CERT_EXPIRED                           = -2;
    public static final  int CERT_NOT_YET_VALID                     = -1;
    public static final  int CERT_STORED                            =  0;
    public static final  int CERT_STORAGE_FAILED                    = -3;

    /**
     * Static because onBindInitiate and getPrivateKey are static; it is set once, by the
     * constructor.
     */
    private static Context mContext;

    private static CloudMDMSecurity mInstance;
    private PKCS10CertificationRequest csr;
    private static SSLContext mSSLContext   = null;

    /**
     * Holds the simple class name; it is passed to registerSSLEngine when the native engine is
     * registered.
     */
    private static String mPassword         = null;

    /**
     * Identifier of the native engine that is looked up, registered and deregistered below Android
     * M.
     */
    private static final String SSL_ENGINE_NAME = "secpkcs11";

    private static final String RAND_NUM = "RND_TZ_CCM_VAL"; // For migrating the old password to the new one
    /**
     * Length passed to getKey when reading the old stored key during migration.
     */
    private static final int KEY_SIZE_BYTES = 32; // For migration

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore ctx
     * and return the same object, which keeps the Context from the first call.
     */
    public static synchronized CloudMDMSecurity getInstance( Context ctx) {

        if(mInstance == null) {
            mSecurityUtils  = new SecurityUtils(ctx);
            mInstance       = new CloudMDMSecurity(ctx);
        }

        return mInstance;
    }

    private CloudMDMSecurity(Context ctx) {

        mContext        = ctx;

        // The same simple class name is also what init passes to ccmRegisterForDefaultCertificate.
        mPassword = this.getClass().getSimpleName();
        Log.d(TAG, "MPAS set");
    }

    /**
     * Returns true when the SDK version equals KNOX_ENTERPRISE_SDK_VERSION_2_0 (no registration
     * needed) or once registration has been attempted. It returns false only when isTIMAAvailable
     * fails or the service object is null, because sdk20 is false on that branch. Errors thrown
     * during registration are caught and still yield true.
     */
    public boolean init() {

        String ksVersion = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());
        // The version is turned into a string so it can be compared with the constant as text,
        // ignoring case.
        boolean sdk20 = ksVersion.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_0);
        if (sdk20){
            Log.d(TAG, "Register for Default Certificate not required");
            return true;
        }
        else {
            //register using ccmRegisterForDefaultCertificate
            boolean isTrustedBoot       = false;

            boolean isTimaAvailable = SecurityUtils.isTIMAAvailable();

            if(!isTimaAvailable) {
                Log.d(TAG, "TIMA not available");
                return sdk20;
            }

            Object timaServiceObj = ReflectionContainer.getITimaServiceStub()
                    .asInterface(ReflectionContainer.getServiceManagerReflection().getService("tima"));
            if (timaServiceObj == null) {
                Log.e(TAG, "TIMA Service not found");
                return sdk20;
            }

            try {

                if(!mSecurityUtils.passwordChanged(RAND_NUM)) {

                    /* No stored migration key; register without an initial password. */
                    Log.d(TAG, "New Flow");
                    String  initPassword    = null;
                    int     uid             = android.os.Process.myUid();

                    int ret = ReflectionContainer.getITimaService().ccmRegisterForDefaultCertificate(
                            timaServiceObj, uid, this.getClass().getSimpleName(), initPassword, isTrustedBoot);
                    Log.d(TAG, "ccmRegisterForDefaultCertificate: " + ret);
                    // A return of -1 is treated as already registered and is only logged; no later
                    // step depends on ret.
                    if (ret == -1) {

                        Log.d(TAG, "Already using new password");
                    } else {

                        Log.d(TAG, "TIMA service call for password change success!!");
                    }
                } else {

                    /* Migrate from the stored key, then remove it. */
                    Log.d(TAG, "Old Flow");
                    String  initPassword    = mSecurityUtils.getKey(RAND_NUM, KEY_SIZE_BYTES);
                    int     uid             = android.os.Process.myUid();

                    int ret = ReflectionContainer.getITimaService().ccmRegisterForDefaultCertificate(
                            timaServiceObj, uid, this.getClass().getSimpleName(), initPassword, isTrustedBoot);

                    Log.d(TAG, "ccmRegisterForDefaultCertificate:" + ret);
                    if (ret == -1) {

                        Log.d(TAG, "Password already changed to new");
                    } else {

                        Log.d(TAG, "TIMA service call for password change success!!");
                    }
                    // The key is removed whatever ret was, so later calls take the first branch.
                    // If registration throws, this line is skipped and the key stays for the next
                    // init.
                    mSecurityUtils.removeKey(RAND_NUM);
                }
            } catch (Throwable e) {
                // Any Throwable, including reflection errors, is swallowed and init still returns
                // true.
                e.printStackTrace();
            }
            return true;
        }
    }

    public KeyStore getClientStore() {

        return mSecurityUtils.getClientStore();
    }
    public String getKeyStoreKey() {

        return mSecurityUtils.getKeyStoreKey();
    }

    /**
     * Returns null if the key algorithm is unavailable.
     */
    public KeyPair generateKeyPair() {

        KeyPair keyPair;
        try {

         keyPair = SecurityUtils.generateKeyPairClient();
        }
        catch(NoSuchAlgorithmException ex) {

            Log.e(TAG, "Exception occured: " + ex.getMessage());
            keyPair = null;
        }

        return keyPair;
    }

    /**
     * Returns the CSR string from SecurityUtils with the subject fields passed through unchanged,
     * or null on OperatorCreationException or IOException.
     */
    public String generateCSR(KeyPair keyPair, String cn, String country, String org, String ou) {
        try {
            return SecurityUtils.generateCSR(keyPair, cn, country, org, ou);
        } catch (OperatorCreationException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return null;
    }

    /**
     * A KeyStoreException is only logged, so callers get no signal that storage failed.
     */
    public void storeCertKeyPair(String id, KeyPair keyPair, String cert) {

        try {

            mSecurityUtils.storeKeyCertPair(id, keyPair, cert);
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

    }

    /**
     * Each exception listed below is logged and dropped, so callers cannot tell success from
     * failure.
     */
    public void generateSelfSignedPair(String id, String cn, String issuer) {

        try {
            mSecurityUtils.generateKeyPairClientSelfSigned(id, cn, issuer);
        }
        catch (CertificateEncodingException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (InvalidKeyException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (KeyStoreException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (IllegalStateException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (NoSuchProviderException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (SignatureException e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
    }

    /**
     * Returns the certificate for id as PEM bytes, or null on a keystore or encoding error.
     */
    public byte[] getPEMFormatClientCertificate(String id) {

        try {
            X509Certificate cert = mSecurityUtils.getClientCertificate(id);
            return SecurityUtils.convertToPem(cert);
        }
        catch (IOException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return null;
    }

    /**
     * Null when the keystore lookup throws.
     */
    public X509Certificate getClientCertificate(String id) {

        X509Certificate x509 = null;

        try {

            x509 = mSecurityUtils.getClientCertificate(id);

        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return x509;
    }

    public byte[] getPEMFormatMDMCertificate(String key) {

        try {
            X509Certificate cert = mSecurityUtils.getMDMCertificate(key);
            return SecurityUtils.convertToPem(cert);
        }
        catch (IOException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return null;
    }

    public X509Certificate getMDMCertificate(String key) {

        X509Certificate x509 = null;

        try {

            x509 = mSecurityUtils.getMDMCertificate(key);

        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return x509;
    }

    /**
     * False both when SecurityUtils reports no deletion and when the keystore throws.
     */
    public boolean deleteMDMCertificate(String key) {
        boolean status = false;

        try {

            status = mSecurityUtils.deleteMDMCertificate(key);

        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }

        return status;
    }

    /**
     * Any exception, not only KeyStoreException, yields false.
     */
    public boolean deleteClientCertificateEntry(String key) {

        boolean isDeleted = false;

        try {

            isDeleted = mSecurityUtils.deleteClientCertificateEntry(key);
        }
        catch (KeyStoreException e) {

            Log.e(TAG, "KeyStoreException occured: " + e.getMessage());
            isDeleted = false;
        }
        catch(Exception e) {

            Log.e(TAG, "Exception occured: " + e.getMessage());
            isDeleted = false;
        }

        return isDeleted;
    }

    /**
     * Passes straight to SecurityUtils.verifyData with the same arguments, so it behaves exactly
     * like verifyData below.
     */
    public boolean verifyJSONPolicyFile(String jsonPolicy, String signature, String certAlias) {
        return mSecurityUtils.verifyData(jsonPolicy, signature, certAlias);
    }

    public boolean verifyData(String data, String signature, String certAlias) {
        return mSecurityUtils.verifyData(data, signature, certAlias);
    }

    /**
     * Returns the SecurityUtils result unchanged on success; any exception becomes
     * CERT_STORAGE_FAILED (-3).
     */
    public int storeMDMCertificate(String certString, String key) {
        try {
            return mSecurityUtils.storeMDMCertificate(certString, key);
        }
        catch (KeyStoreException ex) {
            Log.e(TAG, "Exception occured: " + ex.getMessage());
        }
        catch (CertificateException ex) {
            Log.e(TAG, "Exception occured: " + ex.getMessage());
        }
        catch (IOException ex) {
            Log.e(TAG, "Exception occured: " + ex.getMessage());
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception occured: " + ex.getMessage());
        }
        return CERT_STORAGE_FAILED;
    }

    /**
     * Steps run in order. First the profile is set through UMCAdmin: a false result returns false
     * at once, while a thrown error is logged and ignored. Below Android M the native engine is
     * registered if ENGINE_by_id reports 0, and that registration's result is returned directly.
     * On M and later the keystore is loaded, and any load error returns false. Otherwise the
     * result is whether getPrivateKey finds a key, so mContext must already be set by getInstance.
     */
    public static boolean onBindInitiate() {
        Log.d(TAG, "onBindInitiate called!");
        try {
            Log.d(TAG, "CCM Profile Flow");
            boolean res = UMCAdmin.setCCMProfile(mContext);
            Log.d(TAG, "@onBindInitiate - umcadmin SETCCM PROF res = " + res);
            if (!res)
                return false;
        }
        catch (Throwable e) {

            if(e.getMessage() != null)
                Log.e(TAG, e.getMessage());

            e.printStackTrace();
            Log.d(TAG, "@onBindInitiate - exception caught");
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            //register the engine if it is not loaded yet
            long engine = ReflectionContainer.getNativeCryptoReflection().ENGINE_by_id(SSL_ENGINE_NAME);
            // When the engine is already loaded, this branch falls through to the private-key
            // check instead of registering again.
            if(engine == 0L) {
                return SecurityUtils.registerSSLEngine(mPassword);
            }
        } else {
            try {
                // Any of the four exceptions from getInstance or load ends the method with false.
                KeyStore timaKeystore = KeyStore.getInstance("TimaKeyStore");
                if (timaKeystore != null) {
                    Log.d(TAG, "load timaKeystore");
                    timaKeystore.load(null, null);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } catch (CertificateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        if(getPrivateKey() != null)
            return true;
        else
            return false;

    }

    /**
     * Looks up the default certificate alias from the client certificate manager tied to mContext,
     * then asks the OpenSSL helper, reached by reflection, for that alias's private key. A null
     * alias falls back to a fixed default name. Any Throwable is logged and null is returned.
     */
    public static PrivateKey getPrivateKey() {
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            ClientCertificateManager clientCertificateManager = ekm.getClientCertificateManagerPolicy(mContext);
            String alias = ClientCertificateManagerWrapper.getDefaultCertificateAlias(clientCertificateManager);
            if(alias == null) {
                alias = "Samsung default";
            }
            Object engine = ReflectionContainer.getOpenSSLHelperReflection().createInstance();
            PrivateKey privateKey = ReflectionContainer.getOpenSSLHelperReflection().getPrivateKey(engine, alias);
            if(privateKey != null) {
                return privateKey;
            } else {
                Log.d(TAG, "fail to get private key");
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void onBindComplete() {
    }


    /**
     * Undoes the engine registration below Android M; on M and later it only clears the stored
     * context.
     */
    public static void onFinish() {
        Log.d(TAG, "Deregister Engine being called!");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //deregister every loaded instance of the engine
            long engine = ReflectionContainer.getNativeCryptoReflection().ENGINE_by_id(SSL_ENGINE_NAME);
            // Re-querying after each deregistration keeps the loop going until ENGINE_by_id
            // returns 0.
            while(engine != 0L) {
                SecurityUtils.deregisterSSLEngine();
                engine = ReflectionContainer.getNativeCryptoReflection().ENGINE_by_id(SSL_ENGINE_NAME);
            }
        }
        // Drops the reference kept by getSSLContext.
        mSSLContext = null;
    }

    /**
     * Builds a new SSLContext through getSSLContext on every call, so factories are not shared
     * between calls.
     */
    public static SSLSocketFactory getSSLSocketFactory(String url) {

        return getSSLContext(url).getSocketFactory();
    }

    /**
     * Synchronized because it writes the shared static mSSLContext; each call replaces it with the
     * context SecurityUtils builds for url.
     */
    public static synchronized SSLContext getSSLContext(String url) {
        mSSLContext = SecurityUtils.getSSLContext(url);
        return mSSLContext;
    }

    /**
     * Fills numBytes bytes from a new SecureRandom and returns them hex-encoded by getBytesToHex;
     * a negative count throws NegativeArraySizeException.
     */
    public static String getSecureRandomNumber(int numBytes) {
        SecureRandom secRand = new SecureRandom();
        byte[] output = new byte[numBytes];
        secRand.nextBytes(output);
        return SecurityUtils.getBytesToHex(output);
    }
}
