package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Builds the signature data of a request: the key info (data format, package, IMEI or MAC, time)
 * and a digest of the data, encrypted with the licence public key of ELMCertificateUtil.
 * Without that key it throws, and the caller sends the request without its signed body.
 */
public class SecureDataGenerator {

    private static final byte DATA_FORMAT_ID = 1;

    public String getSignatureData(String data, String packageName, String imeiOrMac, long timestamp)
            throws GeneralSecurityException {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setDataFormatId(DATA_FORMAT_ID);
        keyInfo.setPackageName(packageName);
        keyInfo.setIMEIorMAC(imeiOrMac);
        keyInfo.setTimestamp(timestamp != 0 ? timestamp : System.currentTimeMillis());

        PublicKey key = ELMCertificateUtil.getELMCertificateUtil().getElmKeyDecryptPubllicKey();
        if (key == null) {
            throw new GeneralSecurityException("no licence public key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((keyInfo.toString() + data).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(keyInfo.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.doFinal(digest), Base64.NO_WRAP);
    }
}
