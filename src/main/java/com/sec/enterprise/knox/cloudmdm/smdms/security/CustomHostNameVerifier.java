/*
 * Delegates each hostname check to the verifier HttpsURLConnection currently holds as its default,
 * so replacing that default changes this class's answers.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

 public class CustomHostNameVerifier implements HostnameVerifier {

     @Override
     public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
     }

 }
