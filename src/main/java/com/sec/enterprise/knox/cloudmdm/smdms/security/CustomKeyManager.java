/*
 * Acts as a TLS client key manager that offers one fixed alias, loads the certificate chain from
 * SecurityUtils and asks an OpenSSL engine for the private key. chooseClientAlias also stores the
 * alias in mAlias, which getClientAliases reads. Both server-side methods return null, so only the
 * client side is served. Failures are printed and give null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.os.Build;

import com.android.org.conscrypt.OpenSSLEngine;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class CustomKeyManager implements X509KeyManager {

	private static final String TAG = "MyKNOX:CustomKeyManager";
	private static final String ENTRY_ALIAS = "Digital Signature";
	/**
	 * Set only by chooseClientAlias, so getClientAliases returns an array holding null until that
	 * method has run.
	 */
	private String mAlias;

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		Log.d(TAG, "~~~chooseClientAlias~~~");
		mAlias = ENTRY_ALIAS;
		return ENTRY_ALIAS;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		Log.d(TAG, "~~~chooseServerAlias~~~");
		// A null alias means no server key is offered.
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Log.d(TAG, "~~~getCertificateChain~~~");
		X509Certificate[] certificates = null;

		try {
			// The alias argument is not used, so every alias gets the same chain; either caught
			// exception leaves the result null.
			certificates = SecurityUtils.getCertificateChain();
			Log.d(TAG, "Cert chain received!");
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return certificates;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		Log.d(TAG, "~~~getClientAliases~~~");
		return new String[] { mAlias };
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		Log.d(TAG, "~~~getPrivateKey~~~");
		PrivateKey pk = null;
		try {
			// Before Android M the key comes from the secpkcs11 engine, later through the reflection helper
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				final OpenSSLEngine engine = OpenSSLEngine.getInstance("secpkcs11");
				// The alias string is passed straight through as the key id.
				pk = engine.getPrivateKeyById(alias);
			} else {
				final Object engine = ReflectionContainer.getOpenSSLHelperReflection().createInstance();
				pk = ReflectionContainer.getOpenSSLHelperReflection().getPrivateKey(engine, alias);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pk;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		Log.d(TAG, "~~~GET getServerAliases~~~");
		return null;
	}
}
