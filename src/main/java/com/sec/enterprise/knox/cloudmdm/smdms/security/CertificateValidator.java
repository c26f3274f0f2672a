/*
 * Parses PEM certificate text into X509Certificate objects and decides whether a server's
 * certificate chain is acceptable. readCerts flattens the text to one line, splits it at each
 * BEGIN marker and hands every piece to readPem, which strips the markers through readPemBytes and
 * lets the X.509 CertificateFactory parse the Base64 body. validateCertificateChain treats the
 * first parsed certificate as the server certificate and first compares it with the certificate
 * bundled in the app assets. If they differ, it builds and validates a PKIX path from the server
 * certificate to a CA in the Android system store, using the whole list as the source of
 * intermediates. Revocation checking is off in both the build step and the validation step.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.util.Base64;

import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateValidator {

    private static final String TAG = "MyKNOX:CertificateValidator";

    static final String BEGIN   = "-----BEGIN CERTIFICATE-----";
    static final String END     = "-----END CERTIFICATE-----";
    static final String CERT    = "^-----BEGIN CERTIFICATE-----.*-----END CERTIFICATE-----";

    /**
     * Asset file read during pinning; only the first certificate parsed from it is compared.
     */
    private static final String MYKNOX_CHINA_SERVER_CERT = "MYKNOX_CHINA_SERVER_CERT.PEM";

    /**
     * Decodes only the first line of certStr, so callers must pass a certificate with no line
     * breaks. A leading BEGIN marker is cut off, and so is everything from END onward; the rest is
     * trimmed and Base64-decoded. For example "-----BEGIN CERTIFICATE-----XYZ-----END
     * CERTIFICATE-----tail" decodes just "XYZ". Returns null for an empty string, because readLine
     * then yields null.
     */
    private static byte[] readPemBytes(final String certStr) throws IOException {

        StringReader certStrReader = new StringReader(certStr);
        BufferedReader pemReader = new BufferedReader(certStrReader);

        String line = pemReader.readLine();
        byte [] decoded = null;
        if (line != null) {
            if (line.startsWith(BEGIN)) {
                line = line.substring(BEGIN.length());
            }
            if (line.endsWith(END) || line.contains(END)) {
                line = line.substring(0, line.indexOf(END));
            }
            decoded = Base64.decode(line.trim(), Base64.DEFAULT);
        }

        return decoded;
    }

    /**
     * Returns null instead of throwing when the input is null, when it decodes to nothing, or when
     * the factory rejects the bytes; IOException from the reader still propagates. Callers such as
     * readCerts can therefore receive, and store, null entries.
     */
    public static X509Certificate readPem(String certStr) throws IOException, CertificateException {

        Log.d(TAG, "Cert readPem!");

        X509Certificate cert = null;

        if(certStr == null) {
            Log.e(TAG, "Cert String is Null!");
            return cert;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] byteArray = readPemBytes(certStr);
            if (byteArray != null) {
                ByteArrayInputStream certStream = new ByteArrayInputStream(byteArray);
                cert = (X509Certificate) cf.generateCertificate(certStream);
            }
        }
        catch(CertificateException e) {

            Log.e(TAG, "Exception: " + e.getMessage());
            cert = null;
        }

        return cert;
    }

    /**
     * Splits concatenated PEM certificates into a list in input order; certStr must not be null.
     * Removing every newline first turns a multi-line bundle into one line, so the outer loop
     * normally runs once. Example: "BEGIN A END BEGIN B END" splits into an empty leading piece
     * (skipped), "A END" and "B END", giving two certificates. Entries are null where a piece
     * fails to parse, and the whole result is null if the X.509 factory cannot be obtained.
     */
    public static List<X509Certificate> readCerts(String certStr) throws CertificateException, IOException {

        List<X509Certificate> list      = new ArrayList<X509Certificate>();

        String s = certStr.replaceAll("\n", "");

        try {
            CertificateFactory.getInstance("X.509");
            StringReader certStrReader = new StringReader(s);
            BufferedReader pemReader = new BufferedReader(certStrReader);

            String line = "";
            for (;(line = pemReader.readLine())!= null;) {

                // BEGIN is used as a regular expression here; its dashes, letters and space have
                // no special meaning, so it matches literally.
                String [] multilines = line.split(BEGIN);

                for(String multiline: multilines) {

                    if(multiline != null && !multiline.isEmpty()) {

                        list.add(readPem(multiline));
                    }
                }
            }

        }
        catch(CertificateException ex){

            Log.e(TAG, "Exception: " + ex.getMessage());
            list = null;
        }

        return list;
    }

    /**
     * Returns true if the first certificate matches the pinned asset certificate or chains to a
     * system CA. Every failure inside the try, including an empty list or a null result from
     * readCerts, ends as false. IOException raised while reading certStr occurs before the try and
     * propagates to the caller.
     */
    public static boolean validateCertificateChain(String certStr) throws Exception {

        List<X509Certificate> certs     = readCerts(certStr);
        boolean isValid                 = false;

        try {

            // Index 0 must be the server (leaf) certificate; an empty list throws here and is
            // caught below as false.
            X509Certificate serverCert  = certs.get(0);
            // A first certificate that did not parse leaves no server certificate to check.
            if (serverCert == null) {
                return isValid;
            }

            // The Android system CA store; loading it with nulls needs no stream or password.
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");

            /* Intialize the keystore */
            ks.load(null, null);

            //generate list of trusted CA certificates
            Enumeration<String> aliases     = ks.aliases();
            // Every alias in the store becomes a trust anchor below, so each system CA is accepted
            // as a root.
            HashSet<X509Certificate> trustedRootCerts      = new HashSet<X509Certificate>();

            for (; aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                trustedRootCerts.add((X509Certificate) ks.getCertificate(alias));
            }

            /* Pinning: accept the server certificate directly if it equals the one bundled in the assets. */
            try{

                // A failure to read or parse the asset is caught and logged, and control falls
                // through to normal chain validation instead of rejecting.
                InputStream fis = ExpressApp.getInstance().getApplicationContext().getAssets().open (MYKNOX_CHINA_SERVER_CERT);
                String myKnoxChinaServerCert = Utils.readFile(fis);
                List<X509Certificate> myKnoxChinaCerts = readCerts(myKnoxChinaServerCert);

                X509Certificate myKnoxChinaServerCert_x509 = myKnoxChinaCerts.get (0);

                // A match returns true at once, and none of the PKIX building or validation steps
                // below run.
                if(myKnoxChinaServerCert_x509.equals(serverCert)) {

		            Log.d(TAG, "SAME :)");
		            isValid = true;
                    return isValid;
                }
		        else
		            Log.d(TAG, "NOT SAME :(");
            }
            catch(Exception e){
                Log.d(TAG, "Exception caught in pinning...");
                e.printStackTrace();
            }

            /* Certificate pinning ends here */

            X509CertSelector selector   = new X509CertSelector();
            // The selector fixes the path's target to exactly the server certificate, so the
            // builder cannot start from another certificate in the list.
            selector.setCertificate(serverCert);

            Set<TrustAnchor> trustAnchors   = new HashSet<>();
            for (X509Certificate trustedRootCert : trustedRootCerts) {
                trustAnchors.add(new TrustAnchor(trustedRootCert, null));
            }

            PKIXBuilderParameters pkixParams    = new PKIXBuilderParameters(trustAnchors, selector);
            // No CRL or OCSP lookup is made while building.
            pkixParams.setRevocationEnabled(false);

            // All parsed certificates, the server's included, form the collection the builder
            // searches for intermediates, so their order in certStr does not matter here.
            CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs));

            pkixParams.addCertStore(intermediateCertStore);

            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
            // Throws CertPathBuilderException when no path reaches an anchor; that is caught below
            // and yields false.
            CertPathBuilderResult buildResult = builder.build(pkixParams);
            CertPath theCertPath = ((PKIXCertPathBuilderResult)buildResult).getCertPath();

            // Validation re-checks the built path (signatures, validity dates, constraints)
            // against trust anchors taken from the trusted entries of the same keystore.
            PKIXParameters params = new PKIXParameters(ks);
            params.setRevocationEnabled(false);
            CertPathValidator cpv       = CertPathValidator.getInstance("PKIX");
            PKIXCertPathValidatorResult res = (PKIXCertPathValidatorResult)cpv.validate(theCertPath, params);
            // validate throws on failure rather than returning null, so reaching this line
            // effectively means the path is valid.
            isValid =  (res != null);
            Log.d(TAG, "Server Cert validation!");
        }
        catch (CertPathBuilderException ex) {

            Log.d(TAG, "@validateCertificateChain - CertPathBuilderException ---> validateCertificateChain fails");
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
        catch(Exception ex) {

            Log.d(TAG, "@validateCertificateChain - Other exception caught!");
            Log.e(TAG, "Exception: " + ex.getMessage());
        }

        return isValid;
    }
}
