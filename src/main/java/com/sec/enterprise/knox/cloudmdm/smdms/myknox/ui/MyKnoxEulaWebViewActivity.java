/*
 * Shows one EULA as HTML in a WebView, chosen by an index passed in the launching intent. onCreate
 * and onConfigurationChanged ask EulaManager for the EULA list with a callback, and a
 * non-cancelable progress dialog covers the wait while the state is not ready. Success runs
 * setUpWebView, which inflates the layout, sets the title, adapts the layout to orientation and
 * loads the stored HTML. Failure shows an error dialog that closes the screen. The back key and
 * menu items step back through WebView history before finishing, and an inner AsyncTask can fetch
 * HTML over HTTP for a TextView or WebView.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.express.R;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.EulaManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyKnoxEulaWebViewActivity extends Activity {

    private static final String TAG = "MyKNOX:" + MyKnoxEulaWebViewActivity.class.getSimpleName();

    /**
     * Intent extra key holding the position of the EULA in the list returned by em.getEULA(); when
     * the extra is absent, eulaIndex keeps its default of -1.
     */
    static final String BUNDLE_EXTRA_EULA_INDEX = "bundle.eula_index";

    // Index of the EULA to show.
    private int eulaIndex = -1;

    // WebView
    private WebView webView;

    /**
     * Non-null only while a wait dialog is showing; removeWaitDialog sets it back to null.
     */
    private ProgressDialog waitingDialog;

    /**
     * Text last passed to loadHtmlStringToWebview, after " EMM" is stripped; back navigation
     * reloads it.
     */
    private String webViewText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Orientation comes from an integer resource, so it can vary by resource qualifier rather
        // than being fixed here.
        setRequestedOrientation(getResources().getInteger(R.integer.defaultOrientation));
        // Window features must be requested before any content view is set, so this runs before
        // setContentView in setUpWebView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            eulaIndex = b.getInt(BUNDLE_EXTRA_EULA_INDEX, -1);
        }

        // em must be set here before onConfigurationChanged or setUpWebView use it.
        em = EulaManager.getInstance(ExpressApp.getInstance());

        final EulaManager.EULAEvent ev = new EulaManager.EULAEvent() {

            @Override
            public void onSuccess() {
                // prepare webview and show
                MyKnoxEulaWebViewActivity.this.setUpWebView();
            }

            @Override
            public void onFail() {
                // inform user
                MyKnoxEulaWebViewActivity.this.showEulaFailedBox();
            }
        };

        // When the EULAs are not ready yet, the generic terms title is shown and a blocking dialog
        // waits for the callback; when they are ready, only a leftover dialog is cleared here.
        if (em.getEULA(ev) != EulaManager.EULA_STATE.EULA_IS_READY) {
            Utils.setCustomActionBar(this,
                    getString(com.sec.enterprise.knox.express.R.string.eula_terms_and_conditions));
            // Preparing Progress waiting bar
            if (waitingDialog == null) {
                waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(com.sec.enterprise.knox.express.R.string.pleasewait));
                waitingDialog.setCancelable(false);
                waitingDialog.show();
            }
        }
        else {
            removeWaitDialog();
        }
    }

    /**
     * Runs from the EULA callback: clears the wait dialog, inflates the layout, then configures
     * the WebView before loading the chosen EULA's content.
     */
    private void setUpWebView() {

        removeWaitDialog();

        setContentView(com.sec.enterprise.knox.express.R.layout.eula_web_view);
        // Set title
        EulaManager.Eula eula = null;
        List<EulaManager.Eula> latestEULAs = em.getEULA();
        int latestEULAsSize = latestEULAs.size();
        // An index past the end is rejected, e.g. index 3 with 3 EULAs gives 3 > 2, so the error
        // box is shown and no content is loaded because eula stays null.
        if (eulaIndex > latestEULAsSize - 1) {
            Log.d(TAG, "The most recent eula list is inconsistent! Show error!");
            showEulaFailedBox();
        } else {
            Log.d(TAG, "Most recent eula is consistent :)");
            eula = em.getEULA().get(eulaIndex);
            String title = eula.title;
            if (title != null) {
                // replace name in title
                title = title.replaceAll("(?i)KNOX",
                        getResources().getString(com.sec.enterprise.knox.express.R.string.app_name));
                Utils.setCustomActionBar(this, title);
            }
        }

        final View contentBox = findViewById(com.sec.enterprise.knox.express.R.id.mk_contentbox);
        Configuration currentConfiguration = getResources().getConfiguration();
        RelativeLayout webViewMainLayout = (RelativeLayout)findViewById(com.sec.enterprise.knox.express.R.id.mk_eula_web_view);
        // Landscape gets a colored background with the content box shown; any other orientation
        // gets a transparent background with the box removed from layout.
        if(currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            webViewMainLayout.setBackgroundColor(getResources().getColor(R.color.mk_LandBackground));
            contentBox.setVisibility(View.VISIBLE);
        }
        else {
            webViewMainLayout.setBackgroundColor(Color.TRANSPARENT);
            contentBox.setVisibility(View.GONE);
        }
        // This repeats the visibility choice made just above.
        findViewById(com.sec.enterprise.knox.express.R.id.mk_contentbox).setVisibility(currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE
          : View.GONE);
        webView = (WebView) findViewById(com.sec.enterprise.knox.express.R.id.eulaWebView);
        webView.setBackgroundColor(getResources().getColor(R.color.mk_webview_background));
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.eula_webview_font_size));
        webView.getSettings().setFixedFontFamily(getResources().getString(com.sec.enterprise.knox.express.R.string.Roboto_regular));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "WebViewClient loaded NOW AT" + System.currentTimeMillis());
                // With no history, the EULA itself is showing and is laid out at device width;
                // after navigating, the page gets a wide viewport zoomed out to fit.
                boolean canGoBack = view.canGoBack();
                if(!canGoBack){
                    view.getSettings().setUseWideViewPort(false);
                    view.getSettings().setLoadWithOverviewMode(false);
                }
                else{
                    view.getSettings().setUseWideViewPort(true);
                    view.getSettings().setLoadWithOverviewMode(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.d(TAG, "Launch eula link url :" + url);
                try {
                    Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webintent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(),
                      getResources().getString(com.sec.enterprise.knox.express.R.string.no_applications), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        if (eula != null){
            loadHtmlStringToWebview(webView, eula.content);
        }
    }

    /**
     * Density is truncated to an int before dividing, so 2.75 becomes 2 and 300 px gives 150.
     */
    private int pixelToDp(int pixel)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int logicalDensity = (int)metrics.density;
        return pixel / logicalDensity;
    }

    /**
     * Setting the field to null lets later calls do nothing and lets a new dialog be created; any
     * exception from dismiss is printed rather than thrown.
     */
    private void removeWaitDialog() {
        try {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                this.waitingDialog = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadHtmlStringToWebview(WebView webView, String html) {
        // Every " EMM" (with its leading space) is removed, and the result is kept in webViewText
        // so back navigation can show the same text again.
        webViewText = html.replaceAll(" EMM", "");
        String mime = "text/html";
        String encoding = "utf-8";
        String htmlData = "<link rel=\"stylesheet\" type=\"text/css\" />" + webViewText;
        // JavaScript is turned off before loading, and the asset base URL makes relative
        // references in the HTML resolve against the app's bundled assets.
        webView.getSettings().setJavaScriptEnabled(false);
        String baseUrl = "file:///android_asset/";
        webView.loadDataWithBaseURL(baseUrl, htmlData, mime, encoding, null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Any menu item, including the action bar home button, acts as back: it steps back in
        // history if possible and otherwise finishes.
        if(webView.canGoBack()){

                webView.goBack();

                // Once no history is left behind, the saved EULA text is loaded again rather than
                // relying on the history entry.
                if(!webView.canGoBack()){
                    loadHtmlStringToWebview(webView,webViewText);
                }

        }
        else{
            finish();
        }

        return false;
    }

    /**
     * Both the OK button and any other dismissal finish the activity, so the user does not stay on
     * a screen with no EULA.
     */
    private void showEulaFailedBox() {
       this.removeWaitDialog();
       AlertDialog.Builder builder = new AlertDialog.Builder(MyKnoxEulaWebViewActivity.this);
       builder.setTitle(com.sec.enterprise.knox.express.R.string.error_title_general);
       builder.setMessage(R.string.error_msg_network);
       builder.setPositiveButton(com.sec.enterprise.knox.express.R.string.ok_button, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               MyKnoxEulaWebViewActivity.this.finish();
           }
       });
       builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
           public void onDismiss(DialogInterface dialog) {
               MyKnoxEulaWebViewActivity.this.finish();
           }
       });
       builder.show();
    }


    /**
     * Takes URLs or raw HTML strings and returns the first usable text, or the literal "fail"; the
     * constructor used decides whether the result goes to a TextView or a WebView.
     */
    class AsyncDownloader extends AsyncTask<String, Void, String> {

        private TextView textView;
        private WebView webView;

        AsyncDownloader(TextView textView) {
            this.textView = textView;
        }

        AsyncDownloader(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected String doInBackground(String... strings) {

            for (String input : strings) {
                String responseBody = "";

                Log.i(TAG, "Testing this:" + input);

                try {
                    // Only used as a parse check: a string that is not a valid URL, such as
                    // "<p>Terms</p>", is treated as ready content and returned unchanged.
                    new URL(input);
                } catch (Exception e) {
                    Log.e(TAG, "This is not a url so im returning data");
                    return input;
                }

                OkHttpClient client = new OkHttpClient();
                Request.Builder requestBuilder = new Request.Builder().url(input);
                // Both connect and read time out after 20 seconds.
                client.setConnectTimeout(20000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(20000, TimeUnit.MILLISECONDS);

                Request request = requestBuilder.build();
                // Defaults for the IOException path: responseBody stays "" and responseCode stays 0,
                // so the loop moves on to the next input.
                int responseCode = 0;
                InputStreamReader inputStreamReader;
                InputStream inputStream = null;
                inputStreamReader = null;
                try {
                    long start = System.currentTimeMillis();
                    Response response = client.newCall(request).execute();
                    responseCode = response.code();
                    boolean isSuccessFull = response.isSuccessful();
                    if (isSuccessFull) {
                        inputStream = response.body().byteStream();
                        inputStreamReader = new InputStreamReader(inputStream);
                        StringBuilder builder = new StringBuilder();
                        // The body is read in 4096-character chunks until the reader returns -1.
                        char[] buffer = new char[4096];
                        int readSize;
                        while ((readSize = inputStreamReader.read(buffer, 0, buffer.length)) != -1) {
                            builder.append(buffer, 0, readSize);
                        }
                        responseBody = builder.toString();
                        long end = System.currentTimeMillis();
                        Log.i(TAG, "Time Taken : " + (end - start));
                    } else {

                        // A non-success status sets the body to null, so the finally block below
                        // logs it and moves on to the next input.
                        responseBody = null;
                    }

                } catch (IOException e) {
                    Log.d(TAG, "IOException caught");
                } finally {
                    if (inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IO Exception" + e.getMessage());
                        }
                    }

                    // A body is returned only with status exactly 200; another success code such
                    // as 204 has its body read but discarded, and the next input is tried.
                    if (responseBody == null) {
                        Log.e(TAG, "Response is null, connection timed out");
                    } else if (responseCode == 200) {
                        return responseBody;
                    }
                }
            }

            // Reached when no input gave a 200 response; a downloaded body that is literally
            // "fail" would be treated the same way by onPostExecute.
            return "fail";

        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);

            // The sentinel string triggers the error box, which finishes the activity when closed.
            if (string.equals("fail")) {
                try {
                    showEulaFailedBox();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                if (textView != null) {
                    textView.setText(Html.fromHtml(string));
                }

                if (webView != null) {
                    loadHtmlStringToWebview(webView, string);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {


        // Same history walk as onOptionsItemSelected; when nothing is behind the current page, the
        // activity finishes and the default back handling still runs.
        if(webView.canGoBack()){

            webView.goBack();

            if(!webView.canGoBack()){
                loadHtmlStringToWebview(webView,webViewText);
            }
            // The page went back, so the screen stays open.
            return;

        }
        else{

            finish();
        }

        super.onBackPressed();


    }

    /**
     * Set in onCreate and used by setUpWebView and onConfigurationChanged.
     */
    EulaManager em;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        // Picks up the WebView from the layout currently shown; this stays null if setUpWebView
        // has not run yet.
        webView = (WebView) findViewById(com.sec.enterprise.knox.express.R.id.eulaWebView);
        Log.d(TAG, "create view again!");
        final EulaManager.EULAEvent ev = new EulaManager.EULAEvent() {

            @Override
            public void onSuccess() {
                // prepare webview and show
                MyKnoxEulaWebViewActivity.this.setUpWebView();
            }

            @Override
            public void onFail() {
                // inform user
                MyKnoxEulaWebViewActivity.this.showEulaFailedBox();
            }
        };

        if (em.getEULA(ev) != EulaManager.EULA_STATE.EULA_IS_READY) {
            Utils.setCustomActionBar(this,
                    getString(com.sec.enterprise.knox.express.R.string.eula_terms_and_conditions));
            // Preparing Progress waiting bar
            if (waitingDialog == null) {
                waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(com.sec.enterprise.knox.express.R.string.pleasewait));
                waitingDialog.setCancelable(false);

                waitingDialog.show();
            }
        }
        else {
            removeWaitDialog();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is null when the layout was never set up, e.g. when the EULA request failed
        // first.
        if(webView != null) {
            webView.destroy();
        }
    }
}
