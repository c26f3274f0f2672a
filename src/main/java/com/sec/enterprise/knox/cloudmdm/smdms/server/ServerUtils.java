/*
 * Collects static helpers for the server layer: JSON mapping through one shared Jackson mapper,
 * HTTP status classification, mock objects read from app assets, file download, random hex and
 * SHA-256 hashing, reflective field dumps, chunked logging of long text, and keystore alias
 * lookup. The JSON methods share the static mapper and rebuild it when it is null. They log the
 * text they handle, passing text of MAX_STR_LEN characters or more to printCompleteString so it is
 * written in pieces. Alias lookup builds a combined profile/device alias and checks it against the
 * CloudMDMSecurity client key store before falling back to the device id alone.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

public class ServerUtils {

	private static final String NAME_TAG = "MyKNOX:ServerUtils";
	private static final int  SC_MULTI_STATUS = 207;

	public static boolean MOCK_ENV  = false;
    public static boolean isProd = !SystemPropertiesWrapper.isProductDev();
    public static boolean DEBUG = true;
    
    /**
     * Serves both as the length at which JSON logging switches to chunked output and as the size
     * of each logged chunk.
     */
    private static int MAX_STR_LEN = 4000;

	/**
	 * Shared by every JSON helper here; createObjectMapper returns null when construction throws,
	 * so each user checks for null and rebuilds the mapper before use.
	 */
	private static ObjectMapper mapper = createObjectMapper();

	/**
	 * Catches both Exception and Error from construction and returns null rather than letting
	 * class initialization fail.
	 */
	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = null;
		try {
			mapper = new ObjectMapper();
		} catch (Exception e) {
			e.printStackTrace();
		} catch(Error er) {
			er.printStackTrace();
		}
		return mapper;
	}

	public static String userAgent = "";
	
	/**
	 * Parses JSON text into an instance of the given class with the shared mapper. A null response
	 * is rejected up front with a JsonParseException, which is an IOException, so callers handle
	 * missing and malformed input alike. Parse failures are logged at debug and error level and
	 * rethrown unchanged.
	 */
	public static <T> T jsonToPojo(String response, Class<T> type) throws IOException, NullPointerException {
		if (response == null) {
			throw new JsonParseException("Cannot parse null json: " + type,
					JsonLocation.NA);
		} else {
			// Text shorter than MAX_STR_LEN goes out as one log line; a 9000-character response is
			// instead split into pieces of 4000, 4000 and 1000.
			if (response.length() < MAX_STR_LEN) {
				Log.s(NAME_TAG, "JSON response" + response);
			} else {
				printCompleteString(response);
			}
		}
		T retval;
		try {
			if (mapper == null) {
				mapper = createObjectMapper();
			}
			retval = mapper.readValue(response, type);
		} catch (IOException e) {
			Log.d(NAME_TAG, "JSON parse exception: " + e);
            Log.e(NAME_TAG, "JSON parse exception: " + Log.getStackTraceString(e));
			throw e;
		} catch(NullPointerException ne) {
			ne.printStackTrace();
			throw ne;
		}
		return retval;
	}

	/**
	 * Follows the same flow as the Class overload, but the TypeReference lets generic targets such
	 * as lists or maps keep their element types.
	 */
	public static <T> T jsonToPojo(String response, TypeReference<T> type) throws IOException, NullPointerException {
		if (response == null) {
			throw new JsonParseException("Cannot parse null json: " + type, JsonLocation.NA);
		} else {
			if (response.length() < MAX_STR_LEN) {
				Log.s(NAME_TAG, "JSON response" + response);
			} else {
				printCompleteString(response);
			}
		}
		T retval;
		try {
			if (mapper == null) {
				mapper = createObjectMapper();
			}
			retval = mapper.readValue(response, type);
		} catch (IOException e) {
			Log.d(NAME_TAG, "JSON parse exception: " + e);
            Log.e(NAME_TAG, "JSON parse exception: " + Log.getStackTraceString(e));
			throw e;
		} catch(NullPointerException ne) {
			ne.printStackTrace();
			throw ne;
		}
		return retval;
	}

	public static String pojoToJson(Object object) throws IOException, NullPointerException {
		String res;
		try {
			if (mapper == null) {
				mapper = createObjectMapper();
			}
	        // This setting changes the shared mapper itself, so indented output stays on for every
	        // later serialization through it.
	        mapper.configure(SerializationFeature.INDENT_OUTPUT, true); 
			res = mapper.writeValueAsString(object);
		} catch (IOException e) {
			Log.d(NAME_TAG, "JSON parse exception " + e);
			throw e;
		} catch(NullPointerException ne) {
			ne.printStackTrace();
			throw ne;
		}
		return res;
	}

	/**
	 * Parses text into a tree and returns null instead of throwing when the text is malformed or
	 * cannot be read, so callers must check for null.
	 */
	public static JsonNode StringToJson(String jsonString) {
		
		JsonParser parser = null;
		JsonNode responseNode = null;
		
		try {
			if (mapper == null) {
				mapper = createObjectMapper();
			}
			JsonFactory factory = mapper.getFactory();
			parser = factory.createJsonParser(jsonString);
			responseNode = mapper.readTree(parser);
		} catch (JsonParseException jpe) {
			Log.e(NAME_TAG, "JSON parse exception: " + Log.getStackTraceString(jpe));
		} catch (IOException ioe) {
			Log.e(NAME_TAG, "IO exception: " + Log.getStackTraceString(ioe));
		}
		return responseNode;
	}

	/**
	 * Treats only 200 through 207 inclusive as success: 204 gives SUCCESS, while 199, 208 or a
	 * redirect such as 302 gives FAILURE.
	 */
	public static NetworkOperation.ReturnCode getNetworkReturnCode(int httpCode) {
		if (httpCode >= HttpURLConnection.HTTP_OK
				&& httpCode <= SC_MULTI_STATUS) {
			return NetworkOperation.ReturnCode.SUCCESS;
		} else {
			return NetworkOperation.ReturnCode.FAILURE;
		}
	}
	
    /**
     * Maps a throwable whose message is exactly "Unauthorized" to 401; any other message, or a
     * null throwable, yields 0.
     */
    public static int getErrorCode(Throwable error) {
        int errorCode = 0;
        if (error != null) {
            if ("Unauthorized".equals(error.getMessage())) {
                errorCode = HttpURLConnection.HTTP_UNAUTHORIZED;
            }
        }
        return errorCode;
    }

	/**
	 * Loads a JSON asset into the given class as mock data. The asset is read into a tree and
	 * turned back into text so it passes through jsonToPojo and its logging. On success the object
	 * is serialized again and both input and output are logged for comparison. Any read or parse
	 * failure is logged and null is returned.
	 */
	public static  <T> T createMockObject(Context ctx, String fileName, Class<T> clazz) {
		AssetManager manager = ctx.getAssets();
		InputStream is;
		T ret = null;
		JsonNode json = null;

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			is = manager.open(fileName);
			json = objectMapper.readTree(is);
			ret = ServerUtils.jsonToPojo(json.toString(), clazz);
			Log.d(NAME_TAG, "json: " + json.toString());

		} catch (IOException ioe) {
			Log.e(NAME_TAG, clazz.getSimpleName() + ":" + ioe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ret == null) {
			Log.d(NAME_TAG, "Null json to parse" );
			ret = null;
		} else {
			Log.d("<INPUT><" + clazz.getSimpleName() + ">", json.toString());
			try {
                String testJsonToPojo = ServerUtils.pojoToJson(ret);
                Log.d("<OUTPUT><" + clazz.getSimpleName() + ">", testJsonToPojo);
            } catch (IOException ioe) {
                Log.e(NAME_TAG, clazz.getSimpleName() + ":" + ioe.getMessage());
            }
		}

		return ret;
	}

	/**
	 * The whole body is buffered in memory before the output file is opened, so a failed read
	 * throws before the file is touched. A failed write is logged and thrown on.
	 */
	public static File downloadData(final String url, final String filelocation) throws Exception {

		File outputFile = new File(filelocation);
		URL u = new URL(url);
		URLConnection conn = u.openConnection();
		DataInputStream stream = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[8192];
			int read;
			// read returns -1 only at end of stream; each pass copies just the bytes actually
			// read, which can be fewer than the 8192-byte chunk.
			while ((read = stream.read(chunk)) != -1) {
				bos.write(chunk, 0, read);
			}
		} finally {
			stream.close();
		}
		byte[] buffer = bos.toByteArray();

		DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
		try {
			fos.write(buffer);
			fos.flush();
		} catch (Exception e) {
			Log.d(NAME_TAG, "Exception in downloadData");
			throw e;
		} finally {
			fos.close();
		}

		return outputFile;
	}

	/**
	 * Returns a new random 64-bit value on each call, written as unsigned hex without leading
	 * zeros, so the length ranges from 1 to 16 characters; for example -1 becomes
	 * "ffffffffffffffff".
	 */
	public static String getRandomNumber() {
		String randomHex = null;
		SecureRandom numGenerator;

		numGenerator = new SecureRandom();

		if(numGenerator != null) {
			Long longValue = numGenerator.nextLong();
			randomHex = Long.toHexString(longValue.longValue());
		}
		return randomHex;
	}

	/**
	 * Hashes the text's bytes in the platform default charset with SHA-256 and returns the 32-byte
	 * digest as 44 Base64 characters with no line breaks. Any failure, including null input, is
	 * logged and yields null.
	 */
	public static String getHash(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(data.getBytes());
			byte[] encodedData = md.digest();

			// encode to base64, no wrapping
			return Base64.encodeToString(encodedData, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			Log.d(NAME_TAG, "error - NoSuchAlgorithmException");
		} catch (Exception e) {
			Log.d(NAME_TAG, "getHash() failed");
		}

		return null;
	}

	/**
	 * Builds one "name: value" line per field declared directly on the object's runtime class, so
	 * inherited fields are left out, then appends "END" and logs the result. Fields are made
	 * accessible so private ones are read too. A non-String field gets an empty value, and a null
	 * field prints as "null".
	 */
	public static String toString(Object object)
    {
        StringBuffer sb = new StringBuffer();

        Field[] fields = object.getClass().getDeclaredFields();
        for ( Field field : fields  )
        {
            try
            {
            	field.setAccessible(true);
                String key = field.getName();
                String value = "";
                
                try {
                    value=(String) field.get(object);
                } catch (ClassCastException cce) {
                }
                
                sb.append(key).append(": ").append(value).append("\n");
            }
            catch ( IllegalArgumentException ex )
            {
                Log.e(NAME_TAG, "IllegalArgumentException: " + Log.getStackTraceString(ex));
            }
            catch ( SecurityException ex )
            {
                Log.e(NAME_TAG, "SecurityException: " + Log.getStackTraceString(ex));
            }
            catch ( IllegalAccessException ex )
            {
                Log.e(NAME_TAG, "IllegalAccessException: " + Log.getStackTraceString(ex));
            }
        }
        sb.append("END");
        Log.d(NAME_TAG, object.getClass().getSimpleName() + ":" + sb);
        return sb.toString();
    }

    /**
     * Logs text in MAX_STR_LEN slices so no single log line exceeds that size. With 9000
     * characters the loop runs for i = 0, 1 and 2 and prints 0–4000, 4000–8000 and 8000–9000, with
     * the last end clamped to the length.
     */
    public static void printCompleteString(String output) {
        int maxLogSize = MAX_STR_LEN;
        Log.s(NAME_TAG, "PrintLongString");
        for(int i = 0; i <= output.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i+1) * maxLogSize;
            end = end > output.length() ? output.length() : end;
            Log.s(NAME_TAG, output.substring(start, end));
        }
    }
    
    /**
     * Joins the two ids with a double underscore, so "p1" and "d9" give "p1__d9"; if either id is
     * null the result is null.
     */
    public static String getKeystoreAlias(String profileId, String deviceId) {
        return (profileId == null || deviceId == null)? null 
                                                      : profileId + "__" + deviceId;
    }

    /**
     * Counts the alias as present only when the client key store returns a private key for it
     * under the key store password; lookup exceptions are printed and treated as absent.
     */
    private static boolean isAliasExists(Context context, String alias) {
        CloudMDMSecurity security = CloudMDMSecurity.getInstance(context);
        PrivateKey privateKey = null;
        
        try {
            privateKey = (PrivateKey) security.getClientStore().getKey(alias, security.getKeyStoreKey().toCharArray());
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return privateKey != null;
    }

    /**
     * Prefers the combined profile/device alias. If no key is stored under it, falls back to a key
     * stored under the device id alone, and otherwise returns null. When either id is null, no key
     * store lookup happens and null is returned.
     */
    public static String getAliasIfExists(Context context, String profileId, String deviceId){
        String alias = getKeystoreAlias(profileId, deviceId);
        
        if (alias != null) {
            if (!isAliasExists(context, alias)) {
                if (isAliasExists(context, deviceId)) {// fall back
                    alias = deviceId;
                } else {
                    alias = null;
                }
            }
            
        }
        return alias;
    }

}
