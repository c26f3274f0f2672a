/*
 * Manages the device's client keys and certificates and the trusted MDM certificates, saving them
 * as a PKCS12 key store and a BKS trust store in the app's private files. Constructing an instance
 * sets the static context and the two static stores that the instance methods read and rewrite, so
 * it has to happen before any of them is called. The key store password is a random value kept in
 * shared preferences under PRVT_KEYSTORE and generated on first use. Key pairs are paired with a
 * self-signed certificate or sent out as a PEM CSR, and an MDM chain is validated before its first
 * certificate is stored and later used to check hex signatures over MDM data.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class SecurityUtils {

	/**
	 * Implemented in native code; below API 23 the static block loads the OpensslReg library, and
	 * getCertificateChain only calls this on that path.
	 */
	private static native byte[] x509Cert();

	private static native void registerEngine(String nameTag);

	private static native void deregisterEngine();

	private static final String TAG = "MyKNOX:SecurityUtils";

	private static final String KEYSTORE_FILE_NAME = "keystore.p12";

	private static final String TRUSTSTORE_FILE_NAME = "truststore.bks";

	private static final int KEY_SIZE = 2048;

	/**
	 * Shared preferences alias under which getKey keeps the generated key store password.
	 */
	private static final String PRVT_KEYSTORE = "PRVT_KEYSTORE";

	private static final String USER_PRIVATE_KEY = "USRPKEY_";

	private static final String SERVER_TRUSTSTORE = "SERVER_TRUSTSTORE";

	/**
	 * Prefix for trust store aliases; an MDM id of "42" is stored under "CERTIFICATE_42".
	 */
	private static final String CERTIFICATE_ = "CERTIFICATE_";

	private static final String TRUSTSTORE_PASS = "test_verify";

	// length of the generated keystore password
	private static final int PASSWD_SIZE = 6;

	// signature algorithm for MDM data
	private static final String ALGORITHM = "SHA256withRSAandMGF1";

	// minimum TIMA version required
	private static final String MINIMUM_TIMA_VERSION = "3.0";

	// status codes for certificate storage
	private static final int CERT_STORED = 0;
	/**
	 * Negative codes returned by storeMDMCertificate; CERT_STORED (0) marks success.
	 */
	private static final int CERT_NOT_YET_VALID = -1;
	private static final int CERT_EXPIRED = -2;
	private static final int CERT_STORAGE_FAILED = -3;

	// Certificate validity period in ms
	private static final long CERT_VALIDITY_CONST = 788400000000L;

	/**
	 * Static but assigned by the instance constructor, so the latest constructed instance decides
	 * which context every instance and static preference helper uses.
	 */
	private static Context mContext;

	/**
	 * Loaded by the constructor and rewritten to disk by storeStream after each entry change;
	 * shared by all instances.
	 */
	private static KeyStore mKeyStore = null;

	private static KeyStore mTrustStore = null;

	/**
	 * Flags passed to initializeStore and storeStream to pick PKCS12 (true) or BKS (false) as the
	 * store type.
	 */
	private static final boolean KEYSTORE = true;

	private static final boolean TRUSTSTORE = false;

	/**
	 * Name of the private shared preferences file holding generated keys.
	 */
	private static final String NAME_TAG = "TZ_CCM_DATA";

	private SecurityUtils() {

	}

	static {

		// add bouncy castle
		Log.d(TAG, "Adding BC provider...");
		// Registers the SpongyCastle provider, which answers to the name "SC" used for the PKCS12
		// store, certificate signing and signature verification below.
		Security.addProvider(new BouncyCastleProvider());

		// load the openssl lib on platforms less than M ie < API 23
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			Log.d(TAG, "Loading lib...");
			System.loadLibrary("OpensslReg");
		}
	}

	/**
	 * The context has to be set first, because getKey reads and writes shared preferences through
	 * mContext to fetch or create the key store password.
	 */
	public SecurityUtils(Context ctx) {

		mContext = ctx;

		String keyStoreKey = getKey(PRVT_KEYSTORE, PASSWD_SIZE);
		String trustStoreKey = TRUSTSTORE_PASS;

		char[] ks_pass = (keyStoreKey).toCharArray();
		char[] ts_pass = (trustStoreKey).toCharArray();
		// A missing key store file gives an empty store; an existing one is opened with the stored
		// password.
		mKeyStore = initializeStore(KEYSTORE_FILE_NAME, ks_pass, KEYSTORE);

		KeyManagerFactory ks_fact;
		try {
			ks_fact = KeyManagerFactory.getInstance(KeyManagerFactory
					.getDefaultAlgorithm());
			ks_fact.init(mKeyStore, ks_pass);

		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());

		} catch (UnrecoverableKeyException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());

		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		}

		// The trust store always uses the fixed TRUSTSTORE_PASS, which storeMDMCertificate and
		// deleteMDMCertificate also pass when saving it.
		mTrustStore = initializeStore(TRUSTSTORE_FILE_NAME, ts_pass, TRUSTSTORE);

		TrustManagerFactory trust_fact;
		try {

			trust_fact = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			trust_fact.init(mTrustStore);

		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());

		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		}

	}

	/* Cert utils */
	public static boolean registerSSLEngine(String nameTag) {
		// A null tag is refused without calling native code, and the false result tells the caller
		// nothing was registered.
		if (nameTag == null) {
			return false;
		} else {
			registerEngine(nameTag);
			return true;
		}
	}

	public static void deregisterSSLEngine() {

		deregisterEngine();
	}

	/**
	 * Returns null when the PKCS11 store has no chain for the alias or when any exception is
	 * caught on the API 23+ path; the older path throws its exceptions to the caller.
	 */
	public static X509Certificate[] getCertificateChain()
			throws CertificateException, UnsupportedEncodingException {

		Log.d(TAG, "getCertificateChain");

		X509Certificate[] x509Chain = null;

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			CertificateFactory certFactory = null;

			certFactory = CertificateFactory.getInstance("X.509");

			// The native bytes may hold several certificates, and generateCertificates returns
			// every one of them in order.
			byte[] x509Byte = x509Cert();
			ByteArrayInputStream bais = new ByteArrayInputStream(x509Byte);
			Collection<X509Certificate> certs = (Collection<X509Certificate>) certFactory
					.generateCertificates(bais);
			x509Chain = new X509Certificate[certs.size()];

			int j = 0;
			for (Iterator<X509Certificate> i = certs.iterator(); i.hasNext();) {
				x509Chain[j] = i.next();
				Log.d(TAG, "Cert " + j + "received!");
				j++;
			}
			Log.d(TAG, "X509 Chain length: " + certs.size());

		} else {
			try {
				String storeAlias = "Samsung default";
				java.security.KeyStore ks = java.security.KeyStore
						.getInstance("PKCS11", "SECPkcs11");

				if (ks != null) {
					// A PKCS11 store is loaded with null stream and password, since its entries
					// come from the provider and not from a file.
					ks.load(null, null);
					Certificate[] chainCerts = ks.getCertificateChain(storeAlias);
					if (chainCerts != null) {
						x509Chain = new X509Certificate[chainCerts.length];
						for (int i = 0; i < chainCerts.length; i++) {
							x509Chain[i] = (X509Certificate) chainCerts[i];
						}
					}
				}
			} catch (java.security.KeyStoreException e) {
				e.printStackTrace();
			} catch (java.security.NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (java.security.cert.CertificateException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return x509Chain;
	}

	/**
	 * Returns the store as far as it got: on any Throwable the error is logged, and the result may
	 * be an unloaded store or null if getInstance failed.
	 */
	private KeyStore initializeStore(String storeFileName, char[] storepass,
			boolean isKeyStore) {
		KeyStore storeRef = null;
		FileInputStream fIS = null;

		try {
			// choose store type depending on keystore
			if (isKeyStore) {
				storeRef = KeyStore.getInstance("PKCS12", "SC");
			} else {
				storeRef = KeyStore.getInstance("BKS");
			}

			// if file does not exist, load up an empty keystore else load
			// certificates

			if (false == fileExistenceCheck(mContext, storeFileName)) {
				storeRef.load(null, null);
			} else {
				fIS = mContext.openFileInput(storeFileName);
				storeRef.load(fIS, storepass);
				if (fIS != null) {
					fIS.close();
				}
			}

			Log.d(TAG, "Loaded server certificates: " + storeRef.size());
		} catch (Throwable e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (fIS != null) {
					fIS.close();
				}
			} catch (IOException e) {

			}
		}
		return storeRef;
	}

	/**
	 * getFileStreamPath resolves the name inside the app's private files directory, the same place
	 * openFileInput and openFileOutput use.
	 */
	private boolean fileExistenceCheck(Context ctx, String fname) {
		boolean isFile = true;

		// The getFileStreamPath() method requires a file name as parameter
		File file = ctx.getFileStreamPath(fname);

		// and returns an absolute path to the file, that we can use to test
		// existence of the file
		if (file.exists()) {
			isFile = true;
		} else {
			isFile = false;
		}
		return isFile;
	}

	/**
	 * Writes a certificate, CSR or key as PEM text in US-ASCII; closing the writer flushes it into
	 * the byte buffer before the bytes are read.
	 */
	public static byte[] convertToPem(Object o) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(bao, "US-ASCII");
		PEMWriter pw = new PEMWriter(writer);
		pw.writeObject(o);
		pw.close();
		return bao.toByteArray();
	}

	/**
	 * Reverses convertToPem: reads the first PEM object and returns it as the provider's object
	 * type, which callers cast, for example to X509Certificate.
	 */
	public static Object convertToDer(byte[] pemBytes) throws IOException {
		ByteArrayInputStream bio = new ByteArrayInputStream(pemBytes);
		Reader reader = new InputStreamReader(bio, "US-ASCII");
		PEMReader pr = new PEMReader(reader);
		Object o = pr.readObject();
		pr.close();
		return o;
	}

	/* Generate key pair for client */
	public void generateKeyPairClientSelfSigned(String id, String subjectDN,
			String issuerDN) throws NoSuchAlgorithmException,
			KeyStoreException, CertificateEncodingException,
			InvalidKeyException, IllegalStateException,
			NoSuchProviderException, SignatureException {
		// The new certificate goes through PEM text because storeKeyCertPair takes a PEM string;
		// on IOException nothing is stored and the exception is only printed.
		KeyPair keyPair = generateKeyPairClient();
		X509Certificate certificate = generateCertificate(keyPair, subjectDN,
				issuerDN);
		try {
			storeKeyCertPair(id, keyPair, new String(convertToPem(certificate)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Generate an RSA key pair for the client */
	public static KeyPair generateKeyPairClient()
			throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(KEY_SIZE);
		return keyGen.generateKeyPair();
	}

	/* Generate self signed certificate for MyKnox */
	@SuppressWarnings("deprecation")
	private X509Certificate generateCertificate(KeyPair keyPair,
			String subjectDN, String issuerDN)
			throws CertificateEncodingException, InvalidKeyException,
			IllegalStateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		// Builds a self-signed certificate: the subject key's own private key signs it, and both
		// names are given as a bare CN.
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		Random random = new Random();
		long serial = random.nextLong();
		// Redraws until the serial is non-negative, so the BigInteger serial is never negative.
		while (serial < 0)
			serial = random.nextLong();
		certGen.setSerialNumber(BigInteger.valueOf(serial));
		certGen.setSubjectDN(new X509Principal("CN=" + subjectDN));
		certGen.setIssuerDN(new X509Principal("CN=" + issuerDN));
		certGen.setPublicKey(keyPair.getPublic());
		// 788400000000 ms is 25 years of 365 days, so the certificate is valid from 25 years
		// before now to 25 years after now.
		certGen.setNotBefore(new Date(
				System.currentTimeMillis() - CERT_VALIDITY_CONST));
		certGen.setNotAfter(new Date(System.currentTimeMillis()
				+ CERT_VALIDITY_CONST));
		certGen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		PrivateKey signingKey = keyPair.getPrivate();
		return certGen.generate(signingKey, "SC");
	}

	/* To Generate the CSR */
	public static String generateCSR(KeyPair keyPair, String hostname,
			String country, String org_self, String org_owner)
			throws IOException, OperatorCreationException {

		Log.s("CSR inputs ", "Values " + hostname + ":" +country+ ":" +org_self+ ":" + org_owner);

		String principal = null;
		Attribute attribute = null;

        // Only one organisation given picks that one; both or neither set fall back to the
        // hostname. For example org_self "Acme", org_owner null gives "CN=host, OU=Acme, O=Acme,
        // C=country".
        if(org_self != null && org_owner == null) {
			principal = "CN=" + hostname + ", OU=" + org_self + ", O="
					+ org_self + ", C=" + country;
        } else if (org_self == null && org_owner != null) {
			principal = "CN=" + hostname + ", OU=" + org_owner + ", O="
					+ org_owner + ", C=" + country;
        } else {
            org_self = hostname;
			principal = "CN=" + hostname + ", OU=" + org_self + ", O="
					+ org_self + ", C=" + country;
        }

		Log.s("CSR", "principal: " + principal);

		// The hostname goes into the subject alternative name as an rfc822Name entry, carried in
		// the CSR as a PKCS#9 extension request.
		GeneralNames subjectAltName = new GeneralNames(new GeneralName(
				GeneralName.rfc822Name, hostname));
		Vector oids = new Vector();
		Vector values = new Vector();

		oids.add(X509Extensions.SubjectAlternativeName);
		values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

		X509Extensions extensions = new X509Extensions(oids, values);

		// extension request attribute carrying the subject alternative name
		attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
						new DERSet(extensions));

		PKCS10CertificationRequest pkcsReq = null;

		try {
			// The CSR is signed with the pair's private key using SHA256withRSA, so the requester
			// proves it holds that key.
			pkcsReq = new PKCS10CertificationRequest(
									"SHA256withRSA",
									new X500Principal(principal),
									keyPair.getPublic(),
									new DERSet(attribute),
									keyPair.getPrivate());

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return new String(convertToPem(pkcsReq));
	}

	/* Store key pair for myknox */
	public void storeKeyCertPair(String id, KeyPair keyPair, String certificate)
			throws KeyStoreException {
		// The stored chain holds just the one certificate parsed from the PEM string.
		X509Certificate[] certChain = new X509Certificate[1];

		try {
			certChain[0] = ((X509Certificate) convertToDer(certificate
					.getBytes()));
			Log.d(TAG, "Certificate entry for storage received!");
		} catch (IOException e) {
			e.printStackTrace();
		}

		String passwd = getKey(PRVT_KEYSTORE, PASSWD_SIZE);
		// Raised only if getKey gives null, so an entry is never written to the store without a
		// password.
		if (passwd == null) {
			Log.e(TAG, "Password for store null!");
			throw new NullPointerException();
		}
		char[] ks_pass = passwd.toCharArray();
		// The private key entry is protected with the same password as the store, and storeStream
		// then saves the whole store to keystore.p12.
		mKeyStore.setKeyEntry(id, keyPair.getPrivate(), ks_pass, certChain);
		storeStream(passwd, KEYSTORE_FILE_NAME, mKeyStore, KEYSTORE);
	}

	/**
	 * Gives callers the same password getKey uses to open and save keystore.p12, creating it if
	 * none is stored yet.
	 */
	public String getKeyStoreKey(){
		return getKey(PRVT_KEYSTORE, PASSWD_SIZE);
	}
	/* Get the client certificate as byte array */
	public byte[] getClientCertificateBytes(String id) {
		byte[] cert = null;
		try {
			cert = mKeyStore.getCertificate(id).getEncoded();
		} catch (CertificateEncodingException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		}
		return cert;
	}

	/* Returns the client Key Store */
	public KeyStore getClientStore() {
		return mKeyStore;
	}

	/* Get the client certificate as X509Cetificate type */
	public X509Certificate getClientCertificate(String id)
			throws KeyStoreException {
		return ((X509Certificate) mKeyStore.getCertificate(id));
	}

	/* Get the client's publickey from certificate */
	public PublicKey getClientPublicKey(String id) throws KeyStoreException {
		X509Certificate certificate = getClientCertificate(id);
		return certificate.getPublicKey();
	}

	/* Store the MDM certificate */
	public int storeMDMCertificate(String mdmCert, String id) throws Exception {

		int status = -1;

		String certificate_id = CERTIFICATE_ + id;

		if (validateMDMCertificate(mdmCert)) {
			// Only the first certificate of the validated chain has its dates checked and is
			// stored; an existing entry with the same alias is replaced.
			List<X509Certificate> certs = CertificateValidator
					.readCerts(mdmCert);
			try {
				certs.get(0).checkValidity();
			} catch (CertificateExpiredException e) {
				status = CERT_EXPIRED;
				return status;
			} catch (CertificateNotYetValidException e) {
				status = CERT_NOT_YET_VALID;
				return status;
			}

			mTrustStore.setCertificateEntry(certificate_id, certs.get(0));
			storeStream(TRUSTSTORE_PASS, TRUSTSTORE_FILE_NAME, mTrustStore,
					TRUSTSTORE);

			Log.d(TAG, "Stored!!!!!!!!!");
			status = CERT_STORED;
		} else {
			status = CERT_STORAGE_FAILED;
		}
		return status;
	}

	/**
	 * Returns false and leaves the file untouched when no entry exists for the id.
	 */
	public boolean deleteMDMCertificate(String id) throws KeyStoreException {
		boolean successful = false;
		String certificate_id = CERTIFICATE_ + id;
		if (mTrustStore.containsAlias(certificate_id)) {
			mTrustStore.deleteEntry(certificate_id);
			storeStream(TRUSTSTORE_PASS, TRUSTSTORE_FILE_NAME, mTrustStore,
					TRUSTSTORE);
			successful = true;
		}
		return successful;
	}

	/**
	 * The store is written back only when the alias existed, so an unknown id changes nothing on
	 * disk.
	 */
	public boolean deleteClientCertificateEntry(String id)
			throws KeyStoreException {
		boolean success = false;
		if (mKeyStore.containsAlias(id)) {
			success = true;
			String pass = getKey(PRVT_KEYSTORE, PASSWD_SIZE);
			mKeyStore.deleteEntry(id);
			// Saving the keystore again.
			storeStream(pass, KEYSTORE_FILE_NAME, mKeyStore, KEYSTORE);
		}
		return success;
	}

	/**
	 * Overwrites the file in private mode and then reloads it with the same password to check it
	 * reads back, logging the entry count. Failures in both steps are logged and not thrown, so
	 * callers cannot tell whether the save worked.
	 */
	private void storeStream(String pass, String storeFileName,
			KeyStore store, boolean isKeyStore) {
		FileOutputStream fOS = null;
		char[] passwd = null;
		// A null password gives a null char array to store and load.
		if (pass != null) {
			passwd = pass.toCharArray();
		}
		try {
			fOS = mContext.openFileOutput(storeFileName, Context.MODE_PRIVATE);
			store.store(fOS, passwd);
		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (CertificateException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} finally {
			try {
				if (fOS != null) {
					fOS.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "Store written!");

		// reload the written store to check it
		FileInputStream fIS = null;
		try {
			fIS = mContext.openFileInput(storeFileName);
			// choose store type depending on keystore
			KeyStore storeRef = null;
			if (isKeyStore) {
				storeRef = KeyStore.getInstance("PKCS12", "SC");
			} else {
				storeRef = KeyStore.getInstance("BKS");
			}
			storeRef.load(fIS, passwd);
			Log.d(TAG, "Loaded server certificates: " + storeRef.size());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (CertificateException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} finally {
			try {
				if (fIS != null) {
					fIS.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* Get the MDM certificate as byte array */
	public byte[] getMDMCertificateBytes(String id) {
		String certificate_id = CERTIFICATE_ + id;
		byte[] cert = null;
		try {
			Certificate stored = mTrustStore.getCertificate(certificate_id);
			// A missing alias gives null instead of an exception.
			cert = (stored == null) ? null : stored.getEncoded();
		} catch (CertificateEncodingException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		}
		return cert;
	}

	/* Get the MDM certificate as X509Cetificate type */
	public X509Certificate getMDMCertificate(String id)
			throws KeyStoreException {
		String certificate_id = CERTIFICATE_ + id;
		return ((X509Certificate) mTrustStore.getCertificate(certificate_id));
	}

	/* Get the MDM'spublickey from certificate */
	public PublicKey getMDMPublicKey(String id) throws KeyStoreException {
		// Turns a missing entry into a KeyStoreException, which verifyData catches and treats as a
		// failed check.
		X509Certificate certificate = getMDMCertificate(id);
		if (certificate == null) {
			throw new KeyStoreException("No MDM certificate for " + id);
		}
		return certificate.getPublicKey();
	}

	public boolean validateMDMCertificate(String mdmTrustChain)
			throws Exception {
		return CertificateValidator.validateCertificateChain(mdmTrustChain);
	}

	/**
	 * The signature is checked over the Base64 (NO_WRAP) encoding of the data's bytes, not over
	 * the raw bytes, and is given as hex. For "ab" the signed bytes are "YWI=". Any caught error,
	 * such as bad hex or no MDM certificate for the id, returns false.
	 */
	public boolean verifyData(String raw_data, String signature, String mdmId) {

		try {

			byte[] message_bytes = Base64.encode(raw_data.getBytes(), Base64.NO_WRAP);
			// Hex text "0a1b" gives the bytes 0x0A, 0x1B; an odd length or a non-hex character
			// throws DecoderException.
			byte[] signed_bytes = hexStringToByteArray(signature);

			Signature verifier = Signature.getInstance(ALGORITHM, "SC");
			Log.d(TAG, "using provider : "+verifier.getProvider().getName());

			PublicKey mdmPublicKey = getMDMPublicKey(mdmId);

			verifier.initVerify(mdmPublicKey);
			verifier.update(message_bytes);

			return verifier.verify(signed_bytes);

		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (DecoderException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (SignatureException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			Log.e(TAG, "Exception occured: " + e.getMessage());
		}
		return false;
	}

	private byte[] hexStringToByteArray(String hexString)
			throws DecoderException {
		return Hex.decodeHex(hexString.toCharArray());

	}

	/**
	 * Returns null when setup fails, since every exception is caught and only logged or printed.
	 */
	public static SSLContext getSSLContext(String server_url) {
		SSLContext sslContext = null;
		// client-side key manager
		KeyManager[] km = null;
		km = new KeyManager[] { new CustomKeyManager() };

		try {
			sslContext = SSLContext.getInstance("TLS");
			// The trust managers come from Pinning for the given server_url, so certificate checks
			// depend on which server is contacted.
			Pinning pin = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());
			// call the pinning cert store to get trust manager that pins
			// depending on server_url value
			sslContext.init(km, pin.getTrustManagers(server_url), null);
			Log.d(TAG, "SSL Context initialization done!");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "Exception caught @ security utils getSSLContext()");
		}
		return sslContext;
	}

	/* Returns the stored random key for the id, generating it the first time */
	public String getKey(String alias, int length) {
		// An empty stored value counts as missing, so a new random value of the requested length
		// is generated and saved, and later calls return that saved value.
		String rndNum = null;
		rndNum = getStoredDataFromPref(mContext, alias);
		if(null == rndNum) {
			rndNum = CloudMDMSecurity.getSecureRandomNumber(length);
			saveDataInPref(alias, rndNum, mContext);
		}
		return rndNum;
	}

	public void removeKey(String alias) {
		removeDataFromPref(mContext, alias);
	}

	/**
	 * True when a non-empty value is stored for the alias, which getKey creates on first use.
	 */
	public boolean passwordChanged(String alias) {
		return (getStoredDataFromPref(mContext, alias) == null)? false : true;
	}

	/*
	 * check if TIMA is available. Returns true/false
	 */
	public static boolean isTIMAAvailable() {
		boolean tima_available = true;

		// A missing or empty version property makes TIMA count as unavailable without calling
		// isCompatible.
		String timaVersionProp = SystemPropertiesWrapper.getTimaVersion();
		Log.d(TAG, "timaVersion on the device: " + timaVersionProp);

		// call function to check this is a version >= min tima version
		if( null == timaVersionProp || timaVersionProp.isEmpty() || !Utils.isCompatible(MINIMUM_TIMA_VERSION, timaVersionProp)) {
			tima_available = false;
		}

		return tima_available;
	}

	private static void saveDataInPref(String alias, String data, Context context){
		SharedPreferences sharedpreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = (sharedpreferences == null)? null : sharedpreferences.edit();
		if(null != editor){
			editor.putString(alias, data);
			// commit writes synchronously, so the key is on disk before getKey returns it.
			editor.commit();
		}

	}

	private static void removeDataFromPref (Context context, String alias) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = (sharedpreferences == null) ? null : sharedpreferences.edit();
		if (null != editor) {
			editor.remove(alias);
			editor.commit();
		}
	}

	private static String getStoredDataFromPref(Context context, String alias) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
		// A missing key reads as "", and that is then turned into null.
		String data = (sharedpreferences != null)? (sharedpreferences.getString(alias, "")) : null;
		return ((data == null) || (data.isEmpty()))? null : data;
	}

	/**
	 * Converts bytes to an upper-case hex string.
	 */
	public static String getBytesToHex(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
