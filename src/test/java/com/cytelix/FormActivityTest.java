/*
 * Checks that HomeActivity's form button opens FormActivity, that its WebView loads the portal
 * form URL built from the stored user id, the API key and the device location, and that the
 * progress dialog shown while the page loads closes once the page is committed.
 */
package com.cytelix;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormActivityTest extends AppTestBase {

    @Test
    public void formButtonLoadsFormForUserAndLocation() {
        PrefUtils.setStringPreference(app, Constants.USER_ID, "7");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.btnForm.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), opened.getComponent().getClassName());
        FormActivity form = Robolectric.buildActivity(FormActivity.class, opened).setup().get();
        WebView web = form.findViewById(R.id.webForm);
        String url = shadowOf(web).getLastLoadedUrl();
        // Latitude and longitude come from AppTestBase's LAT and LNG, and the string must match
        // character for character, trailing space included.
        assertEquals("http://survey-portal.example/portal/api-form.php?userid=7&api_key=" + Constants.API_KEY
                + "&lat=52.52&lng=13.405 ", url);

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Robolectric's WebView records the URL but loads nothing, so the test calls
        // onPageCommitVisible itself to reach the code that hides the dialog.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
        assertFalse(progress.isShowing());
    }
}
