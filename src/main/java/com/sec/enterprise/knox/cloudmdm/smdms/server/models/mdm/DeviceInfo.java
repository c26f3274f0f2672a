/*
 * Collects identifying and environment data about the device into a bean that JSON mapping can
 * read and write. getDefaultDeviceInfo fills every field except pushId from system properties,
 * telephony, locale and the user handle. Its deviceId comes from getDeviceIdInternal, which reuses
 * the first line of the app-private deviceName file or writes a fresh value built by
 * getConsistentDeviceId. That builder classifies the telephony ID, then getSmallHashForDeviceId
 * salts it with the user ID and hashes it with SHA-1 via toUtf8 and encode, and getHexString keeps
 * a short hex prefix. getHash is a separate SHA-256 Base64 helper.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.UserHandleWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Unknown properties in incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {
	private static final String TAG = "MyKNOX:DeviceInfo";

	private String deviceSerialNumber;
	private String deviceUserId;
	private String modelNumber;
	private String phoneNumber;
	private String knoxSdkVersion;
	private String androidOsVersion;
	/**
	 * Stable ID read from or written to the deviceName file, for example "SEC1" plus 12 hex
	 * characters, or "SEC" plus milliseconds when no telephony ID was available.
	 */
	private String deviceId;
	private String pushId;
	private String locale;
	/**
	 * Holds the telephony device ID, or the serial number when that ID is null or empty.
	 */
	private String meidNumber;

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceUserId() {
		return deviceUserId;
	}

	public void setDeviceUserId(String deviceUserId) {
		this.deviceUserId = deviceUserId;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getKnoxSdkVersion() {
		return knoxSdkVersion;
	}

	public void setKnoxSdkVersion(String knoxSdkVersion) {
		this.knoxSdkVersion = knoxSdkVersion;
	}

	public String getAndroidOsVersion() {
		return androidOsVersion;
	}

	public void setAndroidOsVersion(String androidOsVersion) {
		this.androidOsVersion = androidOsVersion;
	}

	public String getMeidNumber() {
		return meidNumber;
	}

	public void setMeidNumber(String meidNumber) {
		this.meidNumber = meidNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and encodes them as Base64 without
	 * line breaks, so the 32-byte digest becomes a 44-character string. Any exception, including
	 * the one a null value throws inside the try, returns null.
	 */
	public static String getHash(Context context, String value) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			digester.update(value.getBytes());
			String hash = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);
			Log.s(TAG, "hashed imei: " + hash);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static DeviceInfo getDefaultDeviceInfo(Context context) {
		DeviceInfo devInfo = new DeviceInfo();
		// Without the phone-state permission the telephony ID and number stay null.
		boolean phoneState = true;
		// Runtime permission checks exist only from API 23, so on older releases phoneState stays
		// true because the permission is granted at install.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				phoneState = false;
			}

		}

		devInfo.androidOsVersion = SystemPropertiesWrapper.getBuildRelease();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		devInfo.meidNumber = phoneState ? tm.getDeviceId() : null;

		try {
			// If reading or writing the ID file fails, the time-based ID set in the catch applies
			// to this object only and is not stored, so a later call can produce a different one.
			devInfo.deviceId = getDeviceIdInternal(context);
		} catch (Exception e) {
			Log.e(TAG, "getDefaultDeviceInfo failed: " + Log.getStackTraceString(e));
			devInfo.deviceId = "SEC" + System.currentTimeMillis();
		}

		devInfo.phoneNumber = phoneState ? tm.getLine1Number() : null;
		devInfo.knoxSdkVersion = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());
		// For example "en_US"; a locale with no country gives "en_".
		devInfo.locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

		try {
			// getISO3Country throws MissingResourceException when no three-letter code exists, and
			// the catch keeps that from affecting anything but this log line.
			Log.d(TAG, Locale.getDefault().getISO3Country() + "==" + Locale.getDefault().getCountry() + "=="
					+ tm.getSimCountryIso());
		} catch (MissingResourceException mre) {
			Log.e(TAG, "MissingResourceException : " + mre.getMessage());
		}

		devInfo.modelNumber = SystemPropertiesWrapper.getModel();
		devInfo.deviceUserId = UserHandleWrapper.myUserId() + "";

		// Build.SERIAL is used only when the property wrapper returns null.
		String rilSerial = SystemPropertiesWrapper.getDeviceSerialNumber();
		if (rilSerial != null)
			devInfo.setDeviceSerialNumber(rilSerial);
		else
			devInfo.setDeviceSerialNumber(android.os.Build.SERIAL);

		// Fall back to the serial number when no MEID/IMEI is available
		if ((devInfo.meidNumber == null) || devInfo.meidNumber.isEmpty()) {
			devInfo.setMeidNumber(devInfo.getDeviceSerialNumber());
		}

		return devInfo;

	}

	public void printDeviceInfo() {
		Log.s(TAG, "deviceinfo " + androidOsVersion + ":" + meidNumber + ":" + phoneNumber + ":" + locale);
	}

	private static final String UNKNOWN = "unknown";

	private static final String PLATFORM_VER_SYS_PROP_KEY = "ro.build.version.release";

	public static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * This returns the internally stored Device ID if it already exists, or
	 * calls {@link #getConsistentDeviceId(Context)} to generate one if it
	 * doesn't. The generated ID is stored in the App's internal file called
	 * deviceName. Erasing the deviceName file will cause its regeneration.
	 * 
	 * @param context
	 * @return the stored or generated Device ID.
	 */
	private static String getDeviceIdInternal(Context context) throws IOException {

		if (context == null)
			throw new IllegalStateException("getDeviceId requires a Context");

		// The name resolves inside the app's private files directory, so the ID survives restarts
		// but is regenerated after the app's data is cleared.
		File idFile = context.getFileStreamPath("deviceName");

		if (idFile.exists()) {
			if (idFile.canRead()) {
				BufferedReader reader = null;
				String id = null;
				try {
					reader = new BufferedReader(new FileReader(idFile), 128);
					// Only the first line counts. On an empty file readLine returns null, so the
					// file is deleted and a new ID is written below.
					id = reader.readLine();
				} finally {
					if (reader != null)
						reader.close();
				}
				if (id != null)
					return id;
				if (!idFile.delete())
					Log.e(TAG, "Can't delete null deviceName file; try overwrite.");
			} else {
				Log.w(TAG, idFile.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
				if (!idFile.delete()) {
					Log.w(TAG, "Remove failed. Tring to overwrite.");
				}
			}

		}

		// FileWriter creates or truncates the file, so a file that could not be deleted is
		// overwritten. A time-based fallback from getConsistentDeviceId is also written here, and
		// from then on it is reused like any other ID.
		BufferedWriter writer = new BufferedWriter(new FileWriter(idFile), 128);
		try {
			String id = getConsistentDeviceId(context);
			writer.write(id);
			writer.flush();
			return id;
		} finally {
			writer.close();
		}

	}

	/**
	 * Builds an ID of the form "SEC" + type + short hash of the telephony
	 * device ID, where type is 1 for GSM-like, 3 for 14-digit and 2 for other
	 * IDs. If the telephony device ID is unavailable, "SEC" followed by the
	 * current time in milliseconds is returned instead.
	 * 
	 * @param context
	 * @return the consistent Device ID or a time based fallback ID.
	 */
	private static String getConsistentDeviceId(Context context) {
		String deviceID;
		int idType;

		try {

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				Log.e(TAG, "TelephonyManager is null in getConsistentDeviceId");
				return "SEC" + System.currentTimeMillis();
			}

			deviceID = tm.getDeviceId();
			if (deviceID == null) {
				Log.e(TAG, "tm.getDeviceId() is null in getConsistentDeviceId");
				return "SEC" + System.currentTimeMillis();
			}

			// The type digit is derived as follows. GSM gives 1. CDMA gives 3 for a 14-character
			// ID, otherwise 2. Any other phone type gives 1 for 15 characters, 3 for 14, and 2 for
			// any other length, such as 8.
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				idType = 1;
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				if (deviceID.length() == 14) {
					idType = 3;
				} else {
					idType = 2;
				}
			} else {
				if (deviceID.length() == 15) {
					idType = 1;
				} else if (deviceID.length() == 14) {
					idType = 3;
				} else {
					idType = 2;
				}

			}

		} catch (Exception e) {
			Log.e(TAG, "Exception in getConsistentDeviceId");
			e.printStackTrace();

			return "SEC" + System.currentTimeMillis();
		}

		deviceID = getSmallHashForDeviceId(deviceID);
		Log.s(TAG, "return unique deviceID : " + "SEC" + idType + deviceID);
		// After hashing, deviceID is 12 hex characters, so a CDMA phone with a 14-character ID
		// yields "SEC3" followed by 12 characters, 16 in all.
		return "SEC" + idType + deviceID;
	}

	private static String getSmallHashForDeviceId(String id) {
		int userId = UserHandleWrapper.myUserId();
		Log.d(TAG, "myUserId : " + userId);
		// User 0 hashes the raw ID, while user 10 hashes the ID with "10" appended, so each user
		// on the same hardware gets its own ID.
		if (userId != 0) {
			id += userId;
		}

		String sha1 = null;
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return sha1;
		}
		byte[] bytes = toUtf8(id);
		if (bytes != null) {
			digester.update(bytes);
		}
		sha1 = getHexString(digester.digest());

		return sha1;
	}

	/**
	 * Keeps only the first 6 digest bytes, which yields 12 uppercase hex characters, and SHA-1
	 * supplies 20 bytes. The & 0xFF makes byte -1 format as "ff" rather than a sign-extended
	 * value, and upper-casing then turns it into "FF".
	 */
	private static String getHexString(byte[] bytes) {
		String sha1 = "";
		for (int i = 0; i < 6; i++) {
			int value = bytes[i] & 0xFF;
			sha1 += String.format("%02x", value);
		}
		sha1 = sha1.toUpperCase();
		return sha1;
	}

	private static byte[] toUtf8(String s) {
		return encode(UTF_8, s);
	}

	private static byte[] encode(Charset charset, String s) {
		byte[] bytes = null;
		if (s != null) {
			// The buffer returned by Charset.encode may have a backing array larger than its
			// content, so exactly limit() bytes are copied. A null input returns null, and
			// getSmallHashForDeviceId then digests no bytes at all.
			ByteBuffer buffer = charset.encode(CharBuffer.wrap(s));
			bytes = new byte[buffer.limit()];
			buffer.get(bytes);
		}
		return bytes;
	}
}
