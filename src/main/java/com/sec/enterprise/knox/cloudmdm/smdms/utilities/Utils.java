package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.FloatingFeatureWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PersonaManagerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only field written after class load is the power-saver dialog
 * reference.
 */
public final class Utils {

    private static final String TAG = "MyKNOX:Utils";
    
    private static final String KNOXTNC = "KNOXTNC";
    
    public static final String ELM = "ELM";

    public static final String KLM = "KLM";
    
    public static final String BUILD_TYPE_USER = "user";
    
    /**
     * Holds the dialog most recently shown by showPowerSaverModeOnDialog, so other code can read
     * it through getPowerDialogBox or close it with dismissAndResetAlertDialogBox. Showing a
     * second dialog replaces the reference without dismissing the first.
     */
    private static AlertDialog mPowerSaverOnAlertDialog = null;

    //INTENTS
    public static String ACTION_POWER_MODE_CHANGE = "com.samsung.android.sm.POWER_MODE_CHANGE";
    public static String EXTRA_APP_SECRET = "com.sec.enterprise.knox.intent.extra.APP_SECRET";
    
    public static final String JSON_TAG_ACCESS_TOKEN = "accessToken";

    private static final String USER_AGENT_NAME_PREFIX = "MyKNOX/";
    
    private static final String KNOX_NAME_PREFIX = " KNOX-";

    private static final String SAFE_NAME_PREFIX = " SAFE-";
    
    /**
     * Stripped from the platform's version name in getKnoxVersion; for example
     * KNOX_ENTERPRISE_SDK_VERSION_2_7 becomes 2_7 and then 2.7.
     */
    private static final String KNOX_VERSION_PREFIX = "KNOX_ENTERPRISE_SDK_VERSION_";

    private static final String SAFE_VERSION_PREFIX = "ENTERPRISE_SDK_VERSION_";
    
    /**
     * Case-insensitive. Group 1 captures the scheme, its colon, one or more // or backslash
     * separators and the run of allowed characters that follows, so getKnoxConatinerEula can reuse
     * it as $1 in its replacement. Whitespace is not in the character set, so a match ends at the
     * first space or newline.
     */
    public static final String URL_PATTERN = "(?i)((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

    /**
     * Pseudo-URLs for agreement text assembled on the device; getLocalEulaForPath compares a
     * requested href to each of these four with exact, case-sensitive equals.
     */
    public static final String ELM_PATH = "local://ELM";
    public static final String KLM_PATH = "local://KLM";
    public static final String KNOXTNC_PATH = "local://KNOXTNC";
    public static final String CHINA_PATH = "local://CHINA";
    
    /**
     * Keys in Settings.Secure, not in app preferences, holding 1 once the matching agreement has
     * been shown; readers treat a missing key as 0.
     */
    private static final String KNOX_CONTAINER_EULA_SHOWN = "knox_container_eula_shown";
    
    private static final String KLM_EULA_SHOWN = "klm_eula_shown";
    
    /**
     * Installed packages whose string resources supply the agreement texts; if a needed one is
     * missing, the builder that needs it returns null.
     */
    private static final String ELM_AGENT_PACKAGE_NAME = "com.sec.esdk.elm";    
    private static final String KLMS_AGENT_PACKAGE_NAME = "com.samsung.klmsagent";    

    /**
     * Resource names looked up by getIdentifier inside the agent packages; eula_comment is read
     * from both agents, the href only from the ELM agent.
     */
    private static final String ELM_AGENT_EULA_KEY = "eula_comment";
    private static final String ELM_AGENT_EULA_HREF_KEY = "eula_href_url";

    /**
     * Settings.Secure key holding a comma-separated list of package names, appended to by
     * setElmEulaShown.
     */
    private static final String ELM_EULA_SHOWN_PACKAGES = "elm_eula_shown_packages";
    private static final String KLMS_AGENT_EULA_OPTIONAL_TITLE = "eula_optional_title";

    private static final String KLMS_AGENT_EULA_OPTIONAL_INFO = "eula_optional_Info";

    private static final String KLMS_AGENT_EULA_TC = "t_c_complete_string";

    private static final String KLMS_AGENT_EULA_USAGE_CONSENT = "consent_of_usages";
    
    private static final String STRING_RESOURCE_NAME = "string";
    
    /**
     * Each name serves both as the SharedPreferences file name and as the boolean key inside that
     * file.
     */
    private static final String DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network";
    private static final String DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT = "download_on_mobilenetwork_mdmagent";
    
    // Unlike Patterns.EMAIL_ADDRESS, also accepts domains without a "."
    public static final Pattern EMAIL_ADDRESS_WITHOUT_DOT_IN_DOMAIN = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*$");

    /**
     * Expects rootView to contain both header views; textID is resolved through the passed textR,
     * while imageID is resolved by the ImageView itself.
     */
    public static void setHeaderImageAndText(View rootView, final Resources textR, int imageID, int textID) {
        ImageView headerImageView = (ImageView) rootView.findViewById(R.id.mk_headers_imageView);
        headerImageView.setImageResource(imageID);
        TextView headerTextView = (TextView) rootView.findViewById(R.id.mk_headers_TextView);
        headerTextView.setText(textR.getString(textID));
    }

    /**
     * Lays content out behind the status bar, ORs the 0x80000c00 bits into the window's attribute
     * flags in place and marks the window fullscreen. A null window is ignored.
     */
    public static void setIndicatorTransparency(final Window thisWindow) {
        if (thisWindow != null)
        {
            thisWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowManager.LayoutParams wmLp = thisWindow.getAttributes();
            wmLp.flags |= 0x80000c00;
            thisWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Undoes setIndicatorTransparency in part: it clears the 0xc00 bits and the fullscreen flag,
     * while the top bit of the 0x80000c00 mask and the layout-fullscreen UI visibility stay as
     * they were. A null window is ignored.
     */
    public static void restoreIndicatorTransparency(final Window thisWindow) {
        if (thisWindow != null)
        {
            WindowManager.LayoutParams wmLp = thisWindow.getAttributes();
            wmLp.flags &= ~0xc00;
            thisWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Replaces the activity's action bar contents with the mk_webview_title layout: title, logo,
     * up and home displays are turned off and only the custom view is shown. Its image button
     * calls onBackPressed on the activity and its text view shows titleString; setSelected(true)
     * is what lets a TextView marquee run if the layout enables one.
     */
    public static void setCustomActionBar(final Activity webViewActivity, CharSequence titleString) {

        ActionBar actionBar = webViewActivity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.mk_webview_title);
        RelativeLayout customTitle = (RelativeLayout)actionBar.getCustomView();
        // The custom view's parent is cast to Toolbar to zero its content insets; where the
        // Toolbar class is absent the error is logged and the bar keeps its default insets.
        try {
            // provide compatibility to all the versions
            ((Toolbar) customTitle.getParent()).setContentInsetsAbsolute(0, 0);
        } catch (NoClassDefFoundError e) {
            Log.d(TAG, "Toolbar is not supported this model");
        }        
        ImageButton backButton = (ImageButton)customTitle.findViewById(R.id.webview_title_image);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                webViewActivity.onBackPressed();
            }
        });

        TextView titleText= (TextView)customTitle.findViewById(R.id.webview_title_text);
        titleText.setText(titleString);
        titleText.setSelected(true);
    }
    
    /**
     * Runs handleSoftKeyboard after delayTime milliseconds. The no-argument Handler binds to the
     * calling thread's Looper, so this must be called from a thread that has one, usually the main
     * thread, and the posted task runs on that thread.
     */
    public static void handleSoftkeyboardDelayed(final Activity activity, final boolean show, 
            int delayTime, final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleSoftKeyboard(activity, show, view);
            }
        }, delayTime);
    }
    
    /**
     * Shows the keyboard for view with SHOW_FORCED, or hides it using view's window token. A null
     * activity does nothing; hiding needs a non-null view because its window token is read.
     */
    public static void handleSoftKeyboard(final Activity activity, final boolean show,
            final View view) {
        if (activity != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (show)
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                else {
                    // Hide the soft keyboard.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
        }
    }
    
    /**
     * True only when the country code read through SystemPropertiesWrapper equals China in any
     * letter case; a null code gives false.
     */
    public static boolean isChina(Context ctx){
        // Get the country code information for the phone
        return "China".equalsIgnoreCase(SystemPropertiesWrapper.getCountryCode()); 
    }
    
    /**
     * Reads the user's mobile-download choice, defaulting to false when nothing was ever stored;
     * setDownloadOnMobileNetworkAllowed writes the same file and key.
     */
    public static boolean isDownloadOnMobileNetworkAllowed(Context ctx){
        // Get the download on mobile network information for  
        // download on mobile network
        SharedPreferences prefs = ctx.getSharedPreferences(
                DOWNLOAD_ON_MOBILE_NETWORK, Context.MODE_PRIVATE);
        return prefs.getBoolean(DOWNLOAD_ON_MOBILE_NETWORK, false);
    }
    
    /**
     * Method for checking whether the current platform supports easy removal of
     * MyKNOX (this API is available starting KNOX SDK version 2.7 onwards)
     * 
     * @return true: if the platform version supports easy removal of MyKNOX
     *         false: if the platform version does not support easy removal of
     *         MyKNOX
     */
    public static final boolean isEasyRemoveSupportedPlatform() {
        // Starts false so that any exception from the version lookup reports the feature as
        // unsupported.
        boolean result = false;

        try {
            // Get the KNOX version on the device
            String knoxVer = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());

            // Works by exclusion: any version string other than NONE and the older versions listed
            // here, including names not known to this code, counts as supported. A value naming
            // 2.7 passes every check and sets result to true, while 2.6 fails the last check and
            // leaves it false.
            if (!knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_NONE) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_1) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_2) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_1_0) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_2_0) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_0) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_1) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_2) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_3) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_4) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_4_1) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_5) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_5_1) &&
                    !knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_6)) {
                Log.i(TAG, "knoxVer = " + knoxVer.toString());
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        return result;
    }
    
    /**
     * Stores the choice with commit, which writes synchronously and returns whether the write
     * reached storage; that result is passed back to the caller.
     */
    public static boolean setDownloadOnMobileNetworkAllowed(Context ctx, boolean value){
        // Set/reset the policy according to the user input
        
    	Log.d(TAG,"DOWNLOAD_ON_MOBILENETWORK " + value);
    	
        // Save preference
        SharedPreferences settings = ctx.getSharedPreferences(
                DOWNLOAD_ON_MOBILE_NETWORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DOWNLOAD_ON_MOBILE_NETWORK, value);
        return editor.commit();
    }
    
    /**
     * Same scheme as isDownloadOnMobileNetworkAllowed but for the MDM agent, kept in a separate
     * file so the two choices are independent; defaults to false.
     */
    public static boolean isDownloadOnMobileNetworkAllowedMdmAgent(Context ctx){
        // Get the download on mobile network information for  
        // download on mobile network
        SharedPreferences prefs = ctx.getSharedPreferences(
                DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT, Context.MODE_PRIVATE);
        return prefs.getBoolean(DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT, false);
    }
    
    /**
     * Writer for the MDM agent flag; returns commit's result.
     */
    public static boolean setDownloadOnMobileNetworkAllowedMdmAgent(Context ctx, boolean value){
        // Set/reset the policy according to the user input
    	
        Log.d(TAG,"DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT " + value);
    	
        // Save preference
        SharedPreferences settings = ctx.getSharedPreferences(
                DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DOWNLOAD_ON_MOBILE_NETWORK_MDMAGENT, value);
        return editor.commit();
    }

    
    /**
     * Returns null when packageName is null, the package is unknown, or resolving the label
     * throws. The label CharSequence is cast to String, and a failed cast is caught by the same
     * handler.
     */
    public static String getApplicationName(Context ctx, String packageName) {
        String  appName=null;
        
        try {
            if (packageName!=null) {
                ApplicationInfo appInfo = getAppInfo(ctx, packageName);
                if (appInfo!=null) {
                    appName = (String) ctx.getPackageManager().getApplicationLabel(appInfo);                    
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        
        return appName;
    }
    
    /**
     * GET_UNINSTALLED_PACKAGES lets the lookup also find packages that were uninstalled with their
     * data kept. An unknown package is logged and yields null, as does a null name.
     */
    public static ApplicationInfo getAppInfo(Context ctx, String packageName) {
        ApplicationInfo appInfo = null;
        if (packageName!=null) { 
            try {
                appInfo = ctx.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Exception = " + e);
            }
        }
                            
        return appInfo;
    }
    
    /**
     * Shows a non-cancelable dialog whose only exits are its two buttons, and stores it in
     * mPowerSaverOnAlertDialog. Cancel finishes the activity and resets MyKnoxManager's current
     * state; Settings opens a power screen without finishing the activity.
     */
    public static void showPowerSaverModeOnDialog(final Activity activity) {
        // Create and show the dialog box

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.power_saver_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.power_saver_message);
        builder.setNegativeButton(R.string.mk_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if (activity != null) {
                            activity.finish();
                        }
                        if (MyKnoxManager.getInstance() != null){
                            MyKnoxManager.getInstance().resetCurrentState();
                        }
                    }
                });
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Launch Battery Saver Options activity
                String powerSetting;
                // Prefers the power-mode screen of the smart manager package when its activity
                // resolves and is enabled; otherwise falls back to the platform battery saver
                // settings.
                if (isSmartManagerPowerModeSupported(activity))
                    powerSetting = ACTION_POWER_MODE_CHANGE;
                else
                    powerSetting = android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS;

                Intent intent = new Intent();
                intent.setAction(powerSetting);
                activity.startActivity(intent);
            }
        });

        mPowerSaverOnAlertDialog = builder.show();
    }

    /**
     * May return a dialog that a button has already dismissed, since only
     * dismissAndResetAlertDialogBox clears the field.
     */
    public static AlertDialog getPowerDialogBox(){
        return mPowerSaverOnAlertDialog;
    }

    /**
     * Does nothing when no dialog is stored; otherwise dismisses it and clears the field, so a
     * second call in a row does nothing.
     */
    public static void dismissAndResetAlertDialogBox(){
        if(mPowerSaverOnAlertDialog != null){
            mPowerSaverOnAlertDialog.dismiss();
            mPowerSaverOnAlertDialog = null;
        }
    }

    /**
     * Returns false when there is no Power saver mode.</br> Returns true when it is in the Power
     * saver mode.
     * 
     * checkPowerSaverMode.
     * 
     * @return boolean
     */
    public static boolean checkPowerSaverMode() {
        // Gets PowerManager through the application singleton, so no caller context is needed.
        PowerManager powerManager = (PowerManager) ExpressApp.getInstance().getSystemService(
                Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    /**
     * Resolves ACTION_POWER_MODE_CHANGE restricted to the smart manager package; true only if an
     * activity matches and that activity is enabled.
     */
    public static boolean isSmartManagerPowerModeSupported(Context context) {
        boolean supported = false;

        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(ACTION_POWER_MODE_CHANGE);
        i.setPackage(getSmartManagerPkgName());
        ResolveInfo rInfo = pm.resolveActivity(i, 0);
        if (rInfo != null) {
            if (rInfo.activityInfo.isEnabled() == true) {
                Log.d(TAG, "isSmartManagerSupported() true");
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Reads the package name from a floating-feature setting, falling back to the default given
     * here when the setting is absent.
     */
    public static String getSmartManagerPkgName() {
            return FloatingFeatureWrapper.getString(
                "SEC_FLOATING_FEATURE_SMARTMANAGER_CONFIG_PACKAGE_NAME",
                "com.samsung.android.sm");
    }	

	/**
	 * Check if the device is connected to a Data network
	 * @return true if network is connected else false
	 */
	public static boolean isDataConnectionAvailable() {
		// Looks only at the active network: true when it reports connected, false when there is no
		// connectivity service or no active network. The network type is logged but not checked,
		// so Wi-Fi and mobile count alike.
		ConnectivityManager conMgr = (ConnectivityManager) ExpressApp.getInstance().getSystemService
				(Context.CONNECTIVITY_SERVICE);
	
		if (conMgr != null) {
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();            
	
			if (networkInfo != null) {
                    Log.d(TAG, "isDataConnectionAvailable:  " + networkInfo.isConnected());
                    Log.d(TAG, "GetNetwork Type:  " + networkInfo.getType());
                    return networkInfo.isConnected();
			} else {
                Log.d(TAG, "No active Network available");
			}
		}
		return false;
	}
    
    /**
     * Returns the installed versionName, "" when the package is not found, and whatever
     * versionName holds otherwise, which can be null if the package declares none.
     */
    public static String getPackageVersion(Context context, String packageName) {
        String version="";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }
        return version;
    }
    
    /**
     * Joins three description strings with HTML breaks and a dash bullet, then passes the result
     * through String.format with the app name as its single argument.
     */
    public static String getChinaEula(Context ctx){
        return String.format(ctx.getString(R.string.eula_china_description_1)
                +"<br><br>- "+ctx.getString(R.string.eula_china_description_2)
                +"<br><br>"+ctx.getString(R.string.eula_china_description_3),
                ctx.getString(R.string.app_name));
    }
    
    /**
     * Builds the ELM agent's agreement from its eula_comment and eula_href_url strings, returning
     * null if the agent package is not installed. A missing resource name makes getIdentifier
     * return 0 and getString throw, and that is not caught here.
     */
    public static String getElmEula(Context ctx){
        String finalEulaString = null;
        Resources res = null;
        try {
            res = ctx.getPackageManager().getResourcesForApplication(ELM_AGENT_PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }
        
        if (res != null) {
            int resId = res.getIdentifier(ELM_AGENT_EULA_KEY, STRING_RESOURCE_NAME, ELM_AGENT_PACKAGE_NAME);
            String eula = res.getString(resId);
            
            resId = res.getIdentifier(ELM_AGENT_EULA_HREF_KEY, STRING_RESOURCE_NAME, ELM_AGENT_PACKAGE_NAME);
            String href = res.getString(resId);
            String elmEula = "";
            // The text is first formatted with the link twice; if that throws it is retried with
            // one link, and if that throws as well elmEula stays empty and the method returns "".
            try {    
                elmEula = String.format(eula, href, href);
            } catch(Exception e) {
                try {    
                    elmEula = String.format(eula, href);
                } catch(Exception ee) {
                    // do nothing
                }    
            }
            finalEulaString = convertNewlinestoHtmlLineBreaks(elmEula);
        }
       return finalEulaString;
    }
    
    /**
     * Needs both agents installed: the agreement text is the KLMS agent's eula_comment string and
     * the link is the ELM agent's href; otherwise null. The text is formatted with the link once,
     * and a format error is not caught here.
     */
    public static String getKlmEula(Context ctx){
        String finalEulaString = null;
        Resources klmRes = null;
        Resources elmRes = null;

        try {
            klmRes = ctx.getPackageManager().getResourcesForApplication(KLMS_AGENT_PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }

        try {
            elmRes = ctx.getPackageManager().getResourcesForApplication(ELM_AGENT_PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }
        
        if ((klmRes != null) && (elmRes != null)) {
            int resId = klmRes.getIdentifier(ELM_AGENT_EULA_KEY, STRING_RESOURCE_NAME, KLMS_AGENT_PACKAGE_NAME);
            String eula = klmRes.getString(resId);
            
            resId = elmRes.getIdentifier(ELM_AGENT_EULA_HREF_KEY, STRING_RESOURCE_NAME, ELM_AGENT_PACKAGE_NAME);
            String href = elmRes.getString(resId);
            
            String klmEula = String.format(eula, href);
            finalEulaString = convertNewlinestoHtmlLineBreaks(klmEula);
        }
        
       return finalEulaString;
    }
    
    /**
     * Builds the container agreement from four KLMS agent strings in the order terms, usage
     * consent, optional title and optional info, with a blank line before the info. URLs become
     * anchors while the text still has plain newlines, which the URL pattern cannot match, so each
     * link ends at the line end; only then do newlines become <br>. Returns null if the agent is
     * not installed.
     */
    public static String getKnoxConatinerEula(Context ctx){
        String finalEulaString = null;
        Resources res = null;
        try {
            res = ctx.getPackageManager().getResourcesForApplication(KLMS_AGENT_PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }
        
        if (res != null) {
            int resId = res.getIdentifier(KLMS_AGENT_EULA_TC, STRING_RESOURCE_NAME, KLMS_AGENT_PACKAGE_NAME);
            String tc = res.getString(resId);
            
            resId = res.getIdentifier(KLMS_AGENT_EULA_USAGE_CONSENT, STRING_RESOURCE_NAME, KLMS_AGENT_PACKAGE_NAME);
            String pp = res.getString(resId);
            
            resId = res.getIdentifier(KLMS_AGENT_EULA_OPTIONAL_INFO, STRING_RESOURCE_NAME, KLMS_AGENT_PACKAGE_NAME);
            String op = res.getString(resId);
            
            resId = res.getIdentifier(KLMS_AGENT_EULA_OPTIONAL_TITLE, STRING_RESOURCE_NAME, KLMS_AGENT_PACKAGE_NAME);
            String optitle = res.getString(resId);
            
            String klmEula = tc + pp + optitle + "\n\n" + op;
            
            try {
                // Turn URLs in the text into HTML links
                String replacedKlmEulaString = klmEula.replaceAll(URL_PATTERN, "<a href=\"$1\">$1</a>");

                klmEula = replacedKlmEulaString;
            } catch (Exception e) {
                Log.e(TAG, "Exception = " + e);
            }

            finalEulaString = convertNewlinestoHtmlLineBreaks(klmEula);
        }
       return finalEulaString;
    }
    
    /**
     * True only when the stored value is exactly 1; a missing key reads as 0.
     */
    public static boolean isKnoxContainerEulaShown(Context ctx) {
        // Get preference
        int result = Settings.Secure.getInt(ctx.getContentResolver(), 
                KNOX_CONTAINER_EULA_SHOWN, 0);
        
        Log.d(TAG,"isKnoxContainerEulaShown " + (result==1));
        
        return result==1;
    }
    
    /**
     * Replaces every newline with <br>; a null string throws. Carriage returns are left in place,
     * so "a\r\nb" becomes "a\r<br>b".
     */
    public static final String convertNewlinestoHtmlLineBreaks(String s){
        return s.replaceAll("\n", "<br>");
    }
    
    /**
     * Writes 1 or 0 under the container key in Settings.Secure and returns the provider's success
     * flag.
     */
    public static boolean setKnoxContainerEulaShown(Context ctx, boolean value){
        
        Log.d(TAG,"setKnoxContainerEulaShown " + value);
        
        // Save preference
        return Settings.Secure.putInt(ctx.getContentResolver(), 
                KNOX_CONTAINER_EULA_SHOWN, value ? 1 : 0);
    }
    
    /**
     * Same encoding as isKnoxContainerEulaShown, under the KLM key.
     */
    public static boolean isKlmEulaShown(Context ctx) {
        // Get preference
        int result = Settings.Secure.getInt(ctx.getContentResolver(), 
                KLM_EULA_SHOWN, 0);
        
        Log.d(TAG,"isKlmEulaShown " + (result==1));
        
        return result==1;
    }
    
    public static boolean setKlmEulaShown(Context ctx, boolean value){
        
        Log.d(TAG,"setKlmEulaShown " + value);
        
        // Save preference
        return Settings.Secure.putInt(ctx.getContentResolver(), 
                KLM_EULA_SHOWN, value ? 1 : 0);
    }
    
    /**
     * Returns the raw comma-separated list, or null when nothing has been stored yet.
     */
    public static String getElmEulaShown(Context ctx) {
        // Get preference
        String result = Settings.Secure.getString(ctx.getContentResolver(), 
                ELM_EULA_SHOWN_PACKAGES);
        
        Log.d(TAG,"getElmEulaShown " + result);
        
        return result;
    }
    
    /**
     * Appends value to the stored list unless the list already contains it. The check is a
     * substring test, so a stored "com.a.b" makes value "com.a" count as present and return true
     * without writing. A first call stores value alone; with "p1" stored, adding "p2" writes
     * "p1,p2".
     */
    public static boolean setElmEulaShown(Context ctx, String value){
        
        Log.d(TAG,"setElmEulaShown " + value);

        String result = getElmEulaShown(ctx);
        
        if(result!=null) {
            if(result.contains(value))
                return true;
            result = result + "," + value; 
        } else 
            result = value;
        
        // Save preference
        return Settings.Secure.putString(ctx.getContentResolver(), 
                ELM_EULA_SHOWN_PACKAGES, result);
    }

    /**
     * Boolean writer for any Settings.Secure key, stored as 1 or 0 like the agreement flags, so
     * getSecureSetting can read it back.
     */
    public static boolean setSecureSetting(Context ctx, String key, boolean value){

        Log.d(TAG,
                new StringBuilder().append("setSecureSetting ").append(key).append(" ").append(value)
                        .toString());

        // Save preference
        return Settings.Secure.putInt(ctx.getContentResolver(),
                key, value ? 1 : 0);
    }
    
    /**
     * Any value other than 1, or a missing key, reads as false; the log line reports the result
     * but not the key.
     */
    public static boolean getSecureSetting(Context ctx, String key) {
        // Get preference
        int result = Settings.Secure.getInt(ctx.getContentResolver(), 
                key, 0);

        Log.d(TAG,new StringBuilder().append("getSecureSetting ").append(result==1).toString());

        return result==1;
    }
    
    /**
     * Assembles the user agent as MyKNOX/ plus the app version, the model in parentheses, the SAFE
     * and KNOX versions and the locale, each separated by a space, e.g. "MyKNOX/1.0 (M1) SAFE-5.1
     * KNOX-2.7 en_US". A step that fails leaves its part out, so if the SDK call throws, the SAFE
     * part is missing and the rest still follows in the same order.
     */
    public static final String getUserAgentString(Context context) {
        StringBuilder sb = new StringBuilder(
                USER_AGENT_NAME_PREFIX);
        
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            sb.append(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception = " + e);
        }
        
        sb.append(" (");
        String model = SystemPropertiesWrapper.getModel(); 
        sb.append(model);
        sb.append(")");
        
        getSafeVersion(context, sb);
        
        getKnoxVersion(context, sb);

        String locale = DeviceInfo.getDefaultDeviceInfo(context).getLocale(); 
        sb.append(' ');
        sb.append(locale);
        
        return sb.toString();
    }
    
    /**
     * Appends " SAFE-" plus the SDK version name with its ENTERPRISE_SDK_VERSION_ prefix removed
     * and underscores turned into dots, so ENTERPRISE_SDK_VERSION_5_1 becomes " SAFE-5.1". Any
     * exception is logged and nothing is appended.
     */
    private static void getSafeVersion(Context context, StringBuilder sb) {
        try {
            EnterpriseDeviceManager edm =
                    new EnterpriseDeviceManager(context);

            String safeVer = edm.getEnterpriseSdkVer().toString();
            safeVer = safeVer.replace(SAFE_VERSION_PREFIX, "");
            safeVer = safeVer.replaceAll("_", ".");
            sb.append(SAFE_NAME_PREFIX).append(safeVer);
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
    }

    /**
     * Same transformation for the Knox version: the KNOX_ENTERPRISE_SDK_VERSION_ prefix is removed
     * and underscores become dots before " KNOX-" and the result are appended. getInstance is
     * called first with its result dropped, so an exception there also skips the append.
     */
    private static void getKnoxVersion(Context context, StringBuilder sb) {
        try {
            EnterpriseKnoxManager.getInstance();
            String knoxVer = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());
            knoxVer = knoxVer.replace(KNOX_VERSION_PREFIX, "");
            knoxVer = knoxVer.replaceAll("_", ".");
            sb.append(KNOX_NAME_PREFIX).append(knoxVer);
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
    }
    
    /**
     * Check the device is knox enable or not
     * 
     * @return true if we retrieved the knox version
     */
    public static final boolean isKnoxDevice() {
        // Starts true and turns false only when getInstance or getVersion throws an Exception; the
        // version value itself is not inspected.
        boolean isKnox = true;
        try {
            EnterpriseKnoxManager.getInstance();
            EnterpriseKnoxManagerWrapper.getVersion();
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
            isKnox = false;
        }
        return isKnox;
    }
    
	/**
	 * Starts an uninstall through the installer wrapper and blocks the calling thread until the
	 * listener's finished flag is true, waiting on the listener's monitor. The loop only exits
	 * after the listener sets finished and notifies on itself; interrupts are swallowed and the
	 * wait resumes. The listener's result is returned.
	 */
	public static boolean deletePackage(Context ctx, String packageName) {
        PackageInstallerWrapper wrapper = new PackageInstallerWrapper();
        PackageInstallerWrapper.PackageInstallerListenerImpl obs = wrapper.new PackageInstallerListenerImpl();
        PackageInstallerWrapper.remove(ctx, packageName, obs);

        synchronized (obs) {
            while (!obs.finished) {
                try {
                    obs.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return obs.result;
    }

    /**
     * Finds the package's device-admin receiver by querying broadcast receivers for
     * ACTION_DEVICE_ADMIN_ENABLED, disabled ones included, and activates the first one found
     * through the reflection helper. Activation errors are logged; a package with no such receiver
     * is logged and left alone.
     */
    public static void activateAdminInPackage(Context ctx, String packageName) {

        Log.d(TAG, "@activateAdminInPackage - " + packageName);

        Intent resolveIntent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> infos = ctx.getPackageManager().queryBroadcastReceivers(resolveIntent,
                PackageManager.GET_META_DATA
                        | PackageManager.GET_DISABLED_COMPONENTS);
        if (infos != null && infos.size() > 0) {
            String receiverName = infos.get(0).activityInfo.name;
            ComponentName adminComponent = new ComponentName(packageName, receiverName);
            EnterpriseDeviceManager edm =
                    new EnterpriseDeviceManager(ctx);

            try {
                ReflectionContainer.getEnterpriseDeviceManagerReflection().setActiveAdmin(edm,
                        adminComponent, false);
            } catch (Exception e) {
                Log.e(TAG, "@activateAdminInPackage - Exception = " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Admin not found in package " + packageName);
        }
    }

    /**
     * Activates the admin only when it is not active yet, then marks it non-removable for
     * packageName even if it was already active. An exception in either step is logged and the
     * rest of the try block is skipped.
     */
    public static void activateAdminInPackageAndNotRemovable(Context ctx, String packageName) {

        Intent resolveIntent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> infos = ctx.getPackageManager().queryBroadcastReceivers(resolveIntent,
                PackageManager.GET_META_DATA
                        | PackageManager.GET_DISABLED_COMPONENTS);
        if (infos != null && infos.size() > 0) {
            String receiverName = infos.get(0).activityInfo.name;
            ComponentName adminComponent = new ComponentName(packageName, receiverName);
            EnterpriseDeviceManager edm =
                    new EnterpriseDeviceManager(ctx);

            try {
                if (edm.isAdminActive(adminComponent) == false) {
                    Log.d(TAG, "@activateAdminInPackageAndNotRemovable - admin not yet active, now activating");
                    ReflectionContainer.getEnterpriseDeviceManagerReflection().setActiveAdmin(edm,
                            adminComponent, false);
                }
                boolean res = edm.setAdminRemovable(false, packageName);
                Log.d(TAG, "@activateAdminInPackageAndNotRemovable - " + packageName + ", result = " + res);
            } catch (Exception e) {
                Log.d(TAG, "Exception = " + e);
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Admin not found in package " + packageName);
        }
    }

    /**
     * Looks up the receiver the same way and removes it as active admin; exceptions and a missing
     * receiver are only logged.
     */
    public static void deactivateAdminInPackage(Context ctx, String packageName) {

        Intent resolveIntent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> infos = ctx.getPackageManager().queryBroadcastReceivers(resolveIntent,
                PackageManager.GET_META_DATA
                        | PackageManager.GET_DISABLED_COMPONENTS);

        if (infos != null && infos.size() > 0) {
            String receiverName = infos.get(0).activityInfo.name;
            ComponentName adminComponent = new ComponentName(packageName, receiverName);
            EnterpriseDeviceManager edm =
                    new EnterpriseDeviceManager(ctx);
            try {
                ReflectionContainer.getEnterpriseDeviceManagerReflection().removeActiveAdmin(edm,
                        adminComponent);
            } catch (Exception e) {
                Log.e(TAG, "Exception = " + e);
            }
        } else {
            Log.e(TAG, "Admin not found in package " + packageName);
        }
    }

    /**
     * False when the package has no admin receiver; otherwise the result of isAdminActive for the
     * first receiver found. An exception from isAdminActive is not caught here.
     */
    public static boolean isAdminActiveInPackage(Context ctx, String packageName) {
        boolean isitactive = false;

        Intent resolveIntent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> infos = ctx.getPackageManager().queryBroadcastReceivers(resolveIntent,
                PackageManager.GET_META_DATA
                        | PackageManager.GET_DISABLED_COMPONENTS);
        if (infos != null && infos.size() > 0) {
            String receiverName = infos.get(0).activityInfo.name;
            ComponentName adminComponent = new ComponentName(packageName, receiverName);
            EnterpriseDeviceManager edm =
                    new EnterpriseDeviceManager(ctx);

            isitactive = edm.isAdminActive(adminComponent);
            Log.d(TAG, "@isAdminActiveInPackage (" + packageName + ") : " + isitactive);
        } else {
            Log.e(TAG, "Admin not found in package " + packageName);
        }
        return isitactive;
    }

    public static final String getLocalEulaForPath(final Context context, String href)
    {
        String s = null;
        
        if(href != null){
            if(href.equals(Utils.ELM_PATH)){
                s = Utils.getElmEula(context);
            } else if(href.equals(Utils.KLM_PATH)){
                s = Utils.getKlmEula(context);
            } else if(href.equals(Utils.KNOXTNC_PATH)){
                s = Utils.getKnoxConatinerEula(context);
            } else if(href.equals(Utils.CHINA_PATH)) {
                s = Utils.getChinaEula(context);
            }
        }
        return s;
    }

    
    /**
     * Copies each map entry into a new JSON object under the same key; a null map throws.
     */
    public static final JSONObject buildUserCredsObject(HashMap<String, String> uiMap) throws JSONException {
        JSONObject creds = new JSONObject();
        for(Map.Entry<String, String> entry : uiMap.entrySet()) {
            creds.put(entry.getKey(), entry.getValue());
        }
        return creds;
    }
    
    /**
     * Wraps the token under the accessToken key, giving for example {"accessToken":"abc"}.
     */
    public static final JSONObject buildAccessTokenObject(String accessToken) throws JSONException {
        JSONObject creds = new JSONObject();
        creds.put(JSON_TAG_ACCESS_TOKEN, accessToken);
        return creds;
    }
    
    /**
     * Compares dot-separated numeric versions part by part up to the shorter length, and the first
     * differing part decides. If all shared parts match, latest wins only when it has more parts:
     * "1.2.1" against "1.2" is true, "1.2" against "1.2.0" is false, "1.10" against "1.9" is true.
     * A non-numeric part throws NumberFormatException.
     */
    public static boolean isUpdateAvailable(String latest, String current) {
        boolean updateAvailable = true;
        String latestParts[] = latest.trim().split("\\.");
        String currentParts[] = current.trim().split("\\.");

        int len = latestParts.length < currentParts.length ? latestParts.length : currentParts.length;

        for (int i = 0; i < len; i++) {
            int l = Integer.parseInt(latestParts[i]);
            int c = Integer.parseInt(currentParts[i]);

            if (l > c)
                return true;
            else if (l < c)
                return false;
        }
        if (latestParts.length > currentParts.length)
            updateAvailable = true;
        else
            updateAvailable = false;
        return updateAvailable;
    }

    /**
     * Same part-wise comparison with the roles reversed: current passes when its first differing
     * part is higher, and on a tie it passes only if it has at least as many parts. So "2.1.3"
     * meets minimum "2.1" and "2.1" meets "2.1", but "2.1" does not meet "2.1.0".
     */
    public static boolean isCompatible(String minimum, String current) {
        boolean compatible = true;
        String minimumParts[] = minimum.trim().split("\\.");
        String currentParts[] = current.trim().split("\\.");

        int len = minimumParts.length < currentParts.length ? minimumParts.length : currentParts.length;

        for (int i = 0; i < len; i++) {
            int m = Integer.parseInt(minimumParts[i]);
            int c = Integer.parseInt(currentParts[i]);

            if (c > m)
                return true;
            else if (c < m)
                return false;
        }
        if (currentParts.length >= minimumParts.length)
            compatible = true;
        else
            compatible = false;
        return compatible;
    }

    /**
     * Returns "" for user builds and when the build type is null, otherwise an underscore plus the
     * type, e.g. "_userdebug".
     */
    public static final String getBuildTypePostFix() {
        String postFix = "";
        String type = SystemPropertiesWrapper.getBuildType();

        if(type != null){
            if(type.equals("user"))
            {
                // Do nothing for user builds
            }
            else
            {
                // For userdebug, engg or any future build type
                postFix = "_" + type;
            }
        }
        return postFix;
    }

    /**
     * Checks whether the top activity of the single top running task belongs to this app's
     * package; a null or empty task list gives false.
     */
    public static boolean isAppVisible(Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo topTask = tasks.remove(0);
            Log.v(TAG, "checkAppScreen() : " + topTask.topActivity.getPackageName());
            if (topTask.topActivity.getPackageName().equals(context.getPackageName())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Scans running processes for one whose pid is this process and whose name equals the package
     * name, so it is true only when called from the app's main process; a process named with a
     * suffix such as package:remote does not match.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null && processes.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appInfo : processes) {
                if (appInfo.pid == android.os.Process.myPid()
                        && context.getPackageName().equals(appInfo.processName)) {
                    Log.d(TAG, "Running");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public static final void showToast(final Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs under the class tag, with the given tag as the first message, then both the kernel
     * thread id and the Java thread id, which are separate numbers.
     */
    public static final void printThreadInfo(String tag) {
        Log.d(TAG, tag);
        Log.d(TAG, "Thread ID (android.os.Process.myTid()): " + android.os.Process.myTid());
        Log.d(TAG, "Thread ID (Thread.currentThread().getId()): " + Thread.currentThread().getId());
        Log.d(TAG, "Thread Name : " + Thread.currentThread().getName());
        Log.d(TAG, "Thread Priority : " + Thread.currentThread().getPriority());
        Log.d(TAG, "Thread State : " + Thread.currentThread().getState().toString());
    }

    public static final void showToast(final Context context, int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns null for null input. Otherwise returns the original permissions followed by extra
     * admin policy names: seven for each entry containing the MDM security permission and one for
     * each entry containing the hardware control permission. With one of each the result has 2 + 7
     * + 1 = 10 entries; matching is by substring and duplicates are not removed.
     */
    public static String[] formFinalAdminPermissions(String[] elmPermissions){
        if(elmPermissions == null)
            return null;
        
        List<String> permission_knox = new ArrayList<>();
        for(int i = 0; i < elmPermissions.length; i++){
            String permission = elmPermissions[i];
            if(permission.contains("android.permission.sec.MDM_SECURITY")){
                permission_knox.add("limit-password");
                permission_knox.add("watch-login");
                permission_knox.add("expire-password");
                permission_knox.add("force-lock");
                permission_knox.add("reset-password");
                permission_knox.add("wipe-data");
                permission_knox.add("encrypted-storage");
            }
            if(permission.contains("android.permission.sec.MDM_HW_CONTROL")){
                permission_knox.add("disable-camera");
            }
        }
        return ArrayUtils.addAll(elmPermissions, permission_knox.toArray(new String[permission_knox.size()]));
    }

    /**
     * Builds a PersonaManagerWrapper before calling its static query and returns the wrapper's int
     * result unchanged.
     */
    public static int isMyKnoxContainerCreated(Context ctx) {
        new PersonaManagerWrapper(ctx);
        return PersonaManagerWrapper.isMyKnoxContainerCreated();
    }

    /**
     * Null gives false; the whole input must match, so "a.b@host" passes while "a..b@host" and
     * "a@" fail.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return EMAIL_ADDRESS_WITHOUT_DOT_IN_DOMAIN.matcher(target).matches();
    }
    
    /**
     * Null gives false; otherwise the whole input must match the platform's address pattern.
     */
    public static final boolean isValidEmailAndroid(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();        
    }
    /**
     * Returns the certificates of the APK at path as Signatures, or null when the archive cannot
     * be parsed or has no certificates.
     */
    public static Signature[] getSignatureFromPackage(Context ctx, String path) {
        PackageManager pm = ctx.getPackageManager();
        File f = new File(path);

        return _getPackageArchiveInfo(pm, f, path, PackageManager.GET_SIGNATURES);
    }

    /**
     * Parses the archive with GET_SIGNATURES removed from the flags, so packageInfo.signatures
     * stays null and, when the caller asked for signatures, they are filled in by getSignatures
     * reading the archive directly. A parse that throws or returns null yields null; an
     * IOException from getSignatures leaves signatures null.
     */
    private static Signature[] _getPackageArchiveInfo(PackageManager pm, File apk, String path, int flags) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags & ~PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo != null && packageInfo.signatures == null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            try {
                packageInfo.signatures = getSignatures(apk);
            } catch (IOException e) {
                Log.e(TAG, "Error retrieving signatures of " + apk + ".", e);
            }
        }

        Signature[] signatures = null;
        if (packageInfo == null) {
            Log.e(TAG, "packageInfo is null");
        } else
            signatures = packageInfo.signatures;

        return signatures;
    }

    /**
     * Reads the certificates that sign the AndroidManifest.xml entry and wraps each encoded
     * certificate in a Signature; a certificate that cannot be encoded leaves a null slot in the
     * array. Returns null when no certificates are found, while an IOException from opening the
     * file propagates.
     */
    public static Signature[] getSignatures(File apk) throws IOException {
        Signature[] signatures = null;
        JarFile jarFile = new JarFile(apk);
        JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
        Certificate[] certs;

        certs = loadCertificates(jarFile, jarEntry);
        jarFile.close();
        if (certs != null && certs.length > 0) {
            signatures = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) {
                try {
                    signatures[i] = new Signature(certs[i].getEncoded());
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "Package has no certificates!");
        }

        return signatures;

    }

    /**
     * Returns null instead of throwing: I/O and runtime errors are logged. getCertificates itself
     * gives null for an entry that is not signed.
     */
    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je) {
        byte[] readBuffer = new byte[1024];
        try {
            // The entry must be read completely before its certificates are available
            InputStream is = jarFile.getInputStream(je);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            is.close();
            return je.getCertificates();
        } catch (IOException e) {
            Log.w(TAG, "Exception reading " + je.getName() + " in "
                    + jarFile.getName(), e);
        } catch (RuntimeException e) {
            Log.w(TAG, "Exception reading " + jarFile.getName(), e);
        }
        return null;
    }

    /**
     * Collects one Signature per .SF file: for each base name it reads the matching .RSA block,
     * else .DSA, else .EC, and skips the name when none exists. Returns an empty array when
     * nothing is found and null on an IOException.
     */
    private static Signature[] loadSignaturesLollipop(File apk, String path) {
        Signature[] signatures = null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(apk);
            List<Signature> signatureList = new ArrayList<Signature>();
            for (String certFileName : getSignatureFileNames(apk, path)) {
                // Base names keep their directory, so META-INF/CERT from META-INF/CERT.SF leads to
                // the entry META-INF/CERT.RSA.
                ZipEntry rsaEntry = zip.getEntry(certFileName + ".RSA");
                ZipEntry dsaEntry = zip.getEntry(certFileName + ".DSA");
                ZipEntry ecEntry = zip.getEntry(certFileName + ".EC");
                InputStream in = null;
                int skip = 0;
                // Offset of the certificate length inside the signature block
                if (rsaEntry != null) {
                    in = zip.getInputStream(rsaEntry);
                    skip = 54;
                } else if (dsaEntry != null) {
                    in = zip.getInputStream(dsaEntry);
                    skip = 54;
                } else if (ecEntry != null) {
                    in = zip.getInputStream(ecEntry);
                    skip = 58;
                }
                // The finally closes each block stream even when reading or building the Signature
                // fails.
                if (in != null) {
                    try {
                        byte[] bytes = readCertificate(in, skip);
                        Signature signature = new Signature(bytes);
                        signatureList.add(signature);
                    } finally {
                        in.close();
                    }
                }
            }
            zip.close();
            signatures = signatureList.toArray(new Signature[signatureList.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return signatures;
    }

    /**
     * Skips the fixed offset, reads a two-byte big-endian length and then exactly that many bytes;
     * the bytes 0x03 0x20 give a length of 800. IOUtils.skipFully and readFully throw EOFException
     * if the stream ends early.
     */
    private static byte[] readCertificate(InputStream in, int skip) throws IOException {
        IOUtils.skipFully(in, skip);
        int length = (in.read() << 8) | in.read();
        byte[] bytes = new byte[length];
        IOUtils.readFully(in, bytes, 0, length);
        return bytes;
    }

    /**
     * Lists the base names of all .SF entries, in archive order, by streaming the archive's
     * entries. Each entry name is first resolved against destPath, and one that resolves outside
     * it aborts the listing with an IOException, so no names are returned.
     */
    private static List<String> getSignatureFileNames(File apk, String destPath) throws IOException {
        List<String> certNames = new ArrayList<String>(1);
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(apk)));
        try {
            // to	avoid	directory	traversal	attack
            String canonicalDestPath = new File(destPath).getCanonicalPath();
            while (true) {
                ZipEntry	entry	=	zip.getNextEntry();
                if	(entry	==	null)	{
                    break;
                }
                String name	=	entry.getName();
                //	to	avoid	directory	traversal	attack
                File	file	=	new File(destPath,	name);
                String	canonicalPath	=	file.getCanonicalPath();
                if	(!canonicalPath.startsWith(canonicalDestPath))	{
                    throw	new	IOException("Directory traversal attack!");
                }
                // Matching is case-insensitive, so .sf and .SF both count; the suffix is cut by
                // its length.
                if (endsWithIgnoreCase(name, ".SF")) {
                    certNames.add(name.substring(0, name.length() - ".SF".length()));
                }
            }
        } finally {
            zip.close();
          }

        return certNames;
    }

    /**
     * When suffix is longer than s the start offset is negative and regionMatches returns false.
     */
    private static boolean endsWithIgnoreCase(String s, String suffix) {
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * A method used for printing the thread ID and Name on which the method is being called
     * @param tag the log tag to print with.
     */
    public static void logCurrentThreadInfo(String tag) {
        // Unlike printThreadInfo, the caller's tag is the log tag here, so these lines appear
        // under the caller's filter.
        Log.d(tag, "============================ Printing the current thread info ============================");
        Log.d(tag, "Below log is running in the thread id : " + Thread.currentThread().getId());
        Log.d(tag, "Below log is running in the thread name : " + Thread.currentThread().getName());
        Log.d(tag, "Priority : " + Thread.currentThread().getPriority());
        Log.d(tag, "============================ ================================ ============================");

    }

    /**
     * Logs the message in 1000-character slices between start and end markers. A 2500-character
     * message gives slices 0–1000, 1000–2000 and 2000–2500; a length that is an exact multiple of
     * 1000, or an empty message, ends with an empty slice. A null message throws.
     */
    public static void superLog(String tag, String verylongmessage) {
        Log.d(tag, "@superLog ###################################################################");
        int maxLogSize = 1000;
        for (int i = 0; i <= verylongmessage.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > verylongmessage.length() ? verylongmessage.length() : end;
            Log.d(tag, verylongmessage.substring(start, end));
        }
        Log.d(tag, "@superLog END ###################################################################");

    }

    /**
     * True when the package manager knows the package; only NameNotFoundException maps to false.
     */
    public static boolean isPackageExisted(Context ctx, String packageName) {
        final PackageManager packageManager = ctx.getApplicationContext().getPackageManager();

        boolean packageInstalled = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            packageInstalled = false;
        }

        return packageInstalled;
    }

    /**
     * Creates a wrapper for ctx and returns its list of names as given.
     */
    public static ArrayList<String> getKnoxName(Context ctx) {
        PersonaManagerWrapper personaWrapper = new PersonaManagerWrapper(ctx);
        return personaWrapper.getKnoxName(ctx);
    }
}
