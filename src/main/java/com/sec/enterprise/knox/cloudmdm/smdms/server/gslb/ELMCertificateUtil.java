/*
 * Keeps one shared instance that loads a public key from a keystore file in the app assets and
 * caches it. The asset path and keystore password come from SecureDataLoader. Assets are read
 * through a static context that either overload of getELMCertificateUtil fills in, falling back to
 * the application instance. Load failures are logged through ELMLog and leave the key null, so a
 * later call tries again.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

import android.content.Context;
import android.content.res.AssetManager;

import com.sec.enterprise.knox.express.ExpressApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public class ELMCertificateUtil {

    public static final String SIGNINGALGORITHM = "SHA1WithRSA";
    private static ELMCertificateUtil elmCertificateFactory = null;
    private static Context certResContext = null;
    /**
     * Null until a load succeeds or the setter fills it. Once it is set, the getter returns it
     * without touching the keystore.
     */
    private PublicKey elmKeyDecryptPubllicKey = null;//this is lazy load with key cache

    private ELMCertificateUtil() {

    }

    /**
     * Creates the instance on first call, and sets the context to the application instance only
     * when none is set yet.
     */
    public static ELMCertificateUtil getELMCertificateUtil() {
        if (elmCertificateFactory == null) {
            elmCertificateFactory = new ELMCertificateUtil();
        }
        if(certResContext == null){
            certResContext = ExpressApp.getInstance();
        }
        return elmCertificateFactory;
    }

    /**
     * Unlike the no-argument form, always replaces the stored context, so later loads read assets
     * through this one.
     */
    public static ELMCertificateUtil getELMCertificateUtil(Context context) {
        if (elmCertificateFactory == null) {
            elmCertificateFactory = new ELMCertificateUtil();
        }
        certResContext = context;
        return elmCertificateFactory;
    }

    public void setElmKeyDecryptPubllicKey(PublicKey k) {
        this.elmKeyDecryptPubllicKey = k;
    }

    /**
     * Loads the key on the first successful call and serves the cached key after that.
     */
    public PublicKey getElmKeyDecryptPubllicKey() {

        InputStream fInStream = null;
        if(certResContext == null){
            certResContext = ExpressApp.getInstance();
        }

        AssetManager am = certResContext.getAssets();

        if (this.elmKeyDecryptPubllicKey != null) {// just return
            return this.elmKeyDecryptPubllicKey;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String licensePubPKCSPath = SecureDataLoader.getLicensePubPKCSPath();
            fInStream = am.open(licensePubPKCSPath);
            String pubPD = SecureDataLoader.getPubPD();
            // A missing password is raised as a plain Exception, so the generic catch logs it and
            // the key stays unset.
            if (pubPD == null) {
                throw new Exception();
            }
            keyStore.load(fInStream, pubPD.toCharArray());
            Enumeration<String> aliasEnum = keyStore.aliases();
            // Every alias is visited and each one overwrites the key, so with several certificates
            // the last alias enumerated wins.
            while (aliasEnum.hasMoreElements()) {
                String keyName = (String) aliasEnum.nextElement();
                Certificate cert = keyStore.getCertificate(keyName);
                this.elmKeyDecryptPubllicKey = cert.getPublicKey();
            }

        } catch (KeyStoreException e) {
            ELMLog.e("Certificate : KeyStore Exception" + e);
        } catch (FileNotFoundException e) {
            ELMLog.e("Certificate : FileNotFoundException" + e);
        } catch (NoSuchAlgorithmException e) {
            ELMLog.e("Certificate : NoSuchAlgorithmException" + e);
        } catch (CertificateException e) {
            ELMLog.e("Certificate : CertificateException" + e);
        } catch (IOException e) {
            ELMLog.e("Certificate : IOException" + e);
        } catch (Exception e) {
            ELMLog.e("Certificate : Exception" + e);
        } finally{
            // The asset stream is closed whether or not loading succeeded.
            try {
                if(fInStream != null){
                    fInStream.close();
                }
            } catch (IOException e) {
                ELMLog.e("Certificate : IOException" + e);
            }
        }

        return this.elmKeyDecryptPubllicKey;
    }

}
