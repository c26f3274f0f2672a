/*
 * Downloads two license documents over HTTP for the device locale, parses each one with
 * HtmlCleaner, and hands them to a caller through a callback or a list getter. getEULA(cb) starts
 * an EulaDownloader AsyncTask when the state is not ready. The task's background step runs
 * processEulas, which fetches the documents in a fixed order, and onPostExecute then sets the
 * state and fires the stored callback. All state is static and shared. Each public method
 * re-checks the cached locale, so a locale change discards the ready state and cancels any running
 * download.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Singleton whose state lives in static fields. The state runs NOT_READY, then PROCESSING while a
 * download runs, then READY once both documents are fetched, or NOT_READY again if it fails.
 */
public class EulaManager {
    private static final String TAG = "MyKNOX:EulaManager";

    private static final String GLOBAL_EULA_BASE_URL = "https://eula.example/";
    private static final String CHINA_EULA_BASE_URL = "https://eula-cn.example/";

    public static final int CONNECTION_TIMEOUT = 10000; // In milliseconds
    public static final int READ_TIMEOUT = 20000; // In milliseconds

    private static EulaManager instance = null;

    private static ExpressApp expressApp = null;

    /**
     * Written by getEULA and isEulaReady under the instance lock, and by onPostExecute on the main
     * thread.
     */
    private static EULA_STATE eulaState = EULA_STATE.EULA_IS_NOT_READY;

    public enum EULA_STATE {
        EULA_IS_READY,
        EULA_IS_NOT_READY,
        EULA_IS_PROCESSING,
    }

    /**
     * Each getEULA(cb) call overwrites this field, so when a download finishes only the listener
     * passed by the latest call is told.
     */
    private static EULAEvent callback;

    private static EulaDownloader eulaDownloader;

    /**
     * Filled only by processEulas, with at most two entries in fetch order; getEULA() returns this
     * same list object.
     */
    private static ArrayList<Eula> eulas = new ArrayList<Eula>();

    /**
     * Locale the cached documents were fetched for; it is compared with the current device locale
     * on every readiness check.
     */
    private static String locale = null;

    public static interface EULAEvent {
        public void onSuccess();
        public void onFail();
    }

    /**
     * Non-static inner class, so each instance needs an enclosing EulaManager. getEulaFromHtml
     * fills title and body with the text of the head title and the body, content with the raw
     * HTML, and optional and systemSettingKey from a head element whose id is optional.
     */
    public class Eula
    {
        public String title;
        public String body;
        public String content;
        public String href;
        public boolean optional;
        public String systemSettingKey;
    }

    private EulaManager(ExpressApp core) {
        expressApp = core;
        locale = DeviceInfo.getDefaultDeviceInfo(expressApp).getLocale();
    }

    /**
     * Only the first call's ExpressApp is used; later arguments are ignored once the instance
     * exists.
     */
    public static synchronized EulaManager getInstance(ExpressApp core) {
        if(instance == null) {
            instance = new EulaManager(core);
        }

        return instance;
    }

    /**
     * Besides reporting readiness, this has a side effect. When the device locale differs from the
     * cached one, it cancels the running downloader, stores the new locale and resets the state to
     * not ready, so documents in the old language are not reported as ready.
     */
    private synchronized boolean isEulaReady() {
        boolean result = true;

        String currentLocale = DeviceInfo.getDefaultDeviceInfo(expressApp).getLocale();
        if((locale == null)
                || !locale.equals(currentLocale)) {
            if(eulaDownloader != null) {
                eulaDownloader.cancel(true);
                eulaDownloader = null;
            }

            locale = DeviceInfo.getDefaultDeviceInfo(expressApp).getLocale();
            eulaState = EULA_STATE.EULA_IS_NOT_READY;
        }

        Log.d(TAG, "isEulaReady // state : " + eulaState);

        result = (eulaState == EULA_STATE.EULA_IS_READY);
        return result;
    }

    /**
     * The returned state tells the caller what happened: READY means the callback was already
     * invoked synchronously, and PROCESSING means it fires later from onPostExecute.
     */
    public synchronized EULA_STATE getEULA(EULAEvent cb) {
        callback = cb;
        boolean isReady = isEulaReady();
        if(isReady) {
            if(callback != null) {
                callback.onSuccess();
            }
        } else {
            // A new task starts only from NOT_READY. A call made while PROCESSING starts no task
            // and only replaces the callback, which the running task will then notify.
            if(eulaState == EULA_STATE.EULA_IS_NOT_READY) {
                eulaState = EULA_STATE.EULA_IS_PROCESSING;
                eulaDownloader = new EulaDownloader();
                eulaDownloader.execute();
            }
        }
        return eulaState;
    }

    /**
     * Returns null unless ready. The same locale check applies, so after a locale change this
     * yields null and the next getEULA(cb) refetches.
     */
    public synchronized ArrayList<Eula> getEULA() {
        ArrayList<Eula> result = null;

        if(isEulaReady()) {
            result = eulas;
        }

        return result;
    }

    class EulaDownloader extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread. The state is normally PROCESSING here, so this returns
            // false and the fetch proceeds, but the locale check is still applied first.
            boolean isReady = EulaManager.this.isEulaReady();
            if(isReady) {
                return true;
            } else {
                return EulaManager.this.processEulas();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Log.d(TAG, "onPostExecute : result : " + result);

            // The state moves to READY on success; a failure drops it back to NOT_READY, so the
            // next getEULA(cb) starts a new download.
            if(result) {
                eulaState = EULA_STATE.EULA_IS_READY;
            } else {
                eulaState = EULA_STATE.EULA_IS_NOT_READY;
            }

            if(callback != null) {
                if(result) {
                    Log.d(TAG, "result : true");
                    callback.onSuccess();
                } else {
                    Log.d(TAG, "result : false");
                    callback.onFail();
                }
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
        }
    }

    /**
     * Requires both non-blank body text and non-blank raw content; a page whose body holds only
     * whitespace fails.
     */
    private boolean isValidEula(Eula eula) {
        boolean result = true;

        if((eula == null)
                || (eula.body == null)
                || (eula.body.isEmpty())
                || (eula.body.trim().isEmpty())
                || (eula.content == null)
                || (eula.content.isEmpty())
                || (eula.content.trim().isEmpty())) {
            result = false;
        }

        return result;
    }

    private boolean processEulas() {
        boolean result = false;

        // Cleared first so a retry does not append to entries from an earlier attempt; after a
        // failure the list may still hold the first document alone.
        eulas.clear();

        String baseUrl = GLOBAL_EULA_BASE_URL;
        if(Utils.isChina(expressApp.getApplicationContext())) {
            baseUrl = CHINA_EULA_BASE_URL;
        }

        // The second document is fetched only when the first is valid, and both must be valid for
        // true.
        Eula eula = getRemoteEulaTitleContent(baseUrl + "EULA/KNOXTNC");
        if (isValidEula(eula)) {
            eulas.add(eula);

            eula = getRemoteEulaTitleContent(baseUrl + "EULA/KLMS");
            if (isValidEula(eula)) {
                eulas.add(eula);
                result = true;
            }
        }

        return result;
    }

    /**
     * Tries candidate URLs in order and returns the first parsed page with non-empty content, or
     * null if none qualifies. An exception on one URL is logged and the next URL is tried.
     */
    private Eula getRemoteEulaTitleContent(String eulaUrl) {

        Context ctx = expressApp.getApplicationContext();
        if (ctx == null) {
            Log.d(TAG, "activity destroyed");
            return null;
        }

        String locale = DeviceInfo.getDefaultDeviceInfo(ctx).getLocale();
        String localizedUrl = eulaUrl + "/" + locale + ".html";
        // Assumes the locale string has at least two characters. For "en_US" the order is
        // .../en_US.html, then .../en.html, then .../default.html.
        String languageUrl = eulaUrl + "/" + locale.substring(0, 2) + ".html";
        String baseUrl = eulaUrl + "/default.html";
        String[] tryThese = {localizedUrl, languageUrl, baseUrl};
        // On devices whose country code is KOREA, a Korea-specific page is tried before the other
        // three.
        tryThese = conditionalUrlAddForKoreanDevices(ctx, eulaUrl, tryThese);

        Eula eula = null;
        for (String url : tryThese) {
            try {
                long start = System.currentTimeMillis();
                eula = getEulaFromHtml(url);
                long stop = System.currentTimeMillis();
                Log.i(TAG, "Time Taken : " + ((stop - start)));

                if (eula != null)
                    Log.i (TAG, eula.title);

                // Only content is checked here, and the body check is left to isValidEula. A page
                // with content but blank body is therefore returned, and the remaining URLs are
                // not tried.
                if (eula != null && eula.content != null && !eula.content.isEmpty()) {
                    return eula;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the input array unchanged unless the country code is KOREA. In that case it builds a
     * new array one longer with the Korean page first, e.g. korea_ko.html, ko_KR.html, ko.html,
     * default.html for locale ko_KR. Any exception keeps the original array.
     */
    private String[] conditionalUrlAddForKoreanDevices(Context context, String baseUrl, String[] urls) {
        String[] result = urls;

        try {
            boolean isKorModel = "KOREA".equals(SystemPropertiesWrapper.getCountryCode());
            if(isKorModel) {
                String url = null;
                if (DeviceInfo.getDefaultDeviceInfo(context).getLocale().equals("ko_KR")) {
                    url = baseUrl+"/korea_ko.html";
                    result = new String[urls.length + 1];
                    result[0] = url;
                } else {
                    url = baseUrl+"/korea_en.html";
                    result = new String[urls.length + 1];
                    result[0] = url;
                }
                // Copies the original candidates to index 1 onward, keeping their order behind the
                // Korean page.
                System.arraycopy(urls, 0, result, 1, urls.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when connecting or reading fails or the response is empty. Otherwise it returns
     * an Eula even if the title or body was not found, leaving those fields null.
     */
    private final Eula getEulaFromHtml(String href) {
        Eula eula = null;

        HttpURLConnection urlConnection = null;
        InputStreamReader isReader = null;
        try {

            urlConnection = (HttpURLConnection) new URL(href).openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            // Start Reading
            isReader = new InputStreamReader(urlConnection.getInputStream());
            StringBuilder stringBuilder = new StringBuilder();
            int charRead;
            // Reads in chunks of 8096 chars until end of stream; the InputStreamReader uses the
            // platform default charset.
            char[] inputBuffer = new char[8096];
            while ((charRead = isReader.read(inputBuffer, 0, 8096)) != -1) {
                stringBuilder.append(inputBuffer, 0, charRead);
            }

            // Stop Reading
            String data = stringBuilder.toString();
            if ((data != null) && (!data.isEmpty())) {
                // Start parsing
                HtmlCleaner htmlCleaner = new HtmlCleaner();
                CleanerProperties props = htmlCleaner.getProperties();
                props.setAllowHtmlInsideAttributes(false);
                props.setAllowMultiWordAttributes(true);
                props.setRecognizeUnicodeChars(true);
                props.setOmitComments(true);

                // The XPath expressions below are evaluated against the returned root node, e.g.
                // /head/title selects the title under head.
                TagNode tagNode = htmlCleaner.clean(data);

                eula = new Eula();

                // Title
                Object[] result = tagNode.evaluateXPath("/head/title");
                if (result.length > 0) {
                    eula.title = ((TagNode) (result[0])).getText().toString();
                }

                // Body
                result = tagNode.evaluateXPath("/body");
                if (result.length > 0) {
                    eula.body = ((TagNode) (result[0])).getText().toString();
                }

                // Content
                eula.content = data;

                // Href
                eula.href = href;

                // Is optional
                result = tagNode.evaluateXPath("/head[@id='optional']");
                // A head element with id="optional" marks the document optional; its content
                // attribute becomes systemSettingKey, or null if that attribute is absent.
                if (result.length > 0) {
                    TagNode resultNode = (TagNode) result[0];
                    eula.systemSettingKey = resultNode.getAttributeByName("content");
                    eula.optional = true;
                } else {
                    eula.optional = false;
                }

            }
        } catch (Exception e) {
            System.out.println("GetTitle.GetTitle - error opening or reading URL: " + e);
        }
        finally {
            // Disconnect and close run whether or not reading succeeded; a close failure is only
            // logged and does not change the returned value.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Close reader
            if (null != isReader) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return eula;
    }
}
