package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void welcomeScreenShowsGetStartedAndOpensTheLicenceFromItsLink() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals("Get Started", ((Button) welcome.findViewById(R.id.start)).getText().toString());
        welcome.findViewById(R.id.tv_open_source_license).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((TextView) welcome.findViewById(R.id.tv_open_source_license)).getText().length() > 0);
    }

    @Test
    public void licenceScreenShowsTheLicencePageAndUpClosesIt() {
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        WebView page = licence.findViewById(R.id.licenseView);
        assertEquals("file:///android_asset/license.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(licence).clickMenuItem(android.R.id.home);
        assertTrue(licence.isFinishing());
    }
}
