/*
 * Shows the bundled license HTML in a WebView under a custom action bar, whose Home button closes
 * the screen. setUpWebView rebuilds the layout both at creation and on each configuration change,
 * which reloads the page and reapplies the orientation-dependent styling.
 */
package com.sec.enterprise.knox.express;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

/**
 * Activity for displaying the license
 * 
 */
public class LicenseActivity extends Activity {
	private String mUrl = "file:///android_asset/license.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(getResources().getInteger(R.integer.defaultOrientation));
		
		// Window features must be requested before any content view is set, which is why this call
		// precedes super.onCreate and setUpWebView.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		Utils.setCustomActionBar(this, getResources().getText(R.string.license));
		
		super.onCreate(savedInstanceState);

		setUpWebView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		/**
		 * Handle action bar item clicks here; the Home/Up button closes the activity.
		 */
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setUpWebView();
	}
	
	private void setUpWebView() {
		setContentView(R.layout.license_view);
		WebView wv = (WebView) findViewById(R.id.licenseView);
		wv.loadUrl(mUrl);
		
		View contentBox = findViewById(R.id.mk_contentbox);
		Configuration currentConfiguration = getResources().getConfiguration();
		RelativeLayout licenseViewMain = (RelativeLayout)findViewById(R.id.licenseViewMain);
		// Landscape shows the content box over a colored background; any other orientation hides
		// the box entirely and uses a transparent background.
		if (currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			licenseViewMain.setBackgroundColor(getResources().getColor(R.color.mk_LandBackground));
			contentBox.setVisibility(View.VISIBLE);
		} else {
			licenseViewMain.setBackgroundColor(Color.TRANSPARENT);
			contentBox.setVisibility(View.GONE);
		}
	}
}
