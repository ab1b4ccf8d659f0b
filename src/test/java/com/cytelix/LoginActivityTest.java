/*
 * Drives LoginActivity under Robolectric. Opened with its permissions denied, it must ask for them
 * with request code 101 and start location updates only after a granted result. Its options menu
 * must carry Settings. A right password stores the user id and login flag and opens HomeActivity;
 * a wrong password or an unreachable portal shows an error dialog; an empty field shows a toast
 * and starts no request. Every login goes through logIn, which builds a fresh activity, fills both
 * fields and clicks the button, and the network cases then wait on the main looper for the answer.
 */
package com.cytelix;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    @Test
    public void opensAsksForPermissionsAndStartsTrackerOnceGranted() {
        // Denied here, overriding AppTestBase's grant, so the activity has to ask.
        shadowOf(app).denyPermissions(PERMISSIONS);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.btn_login));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // After a denied result the LocationManager must still have no update listener.
        activity.onRequestPermissionsResult(101, PERMISSIONS, new int[]{DENIED, DENIED, DENIED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The grant is recorded in the application as well as in the result array, matching what
        // the system holds after the user agrees.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(101, PERMISSIONS, new int[]{GRANTED, GRANTED, GRANTED});
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void optionsMenuHoldsSettings() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A RoboMenu is filled directly by onCreateOptionsMenu, outside the activity's own menu
        // set-up.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // True means the activity handled the Settings item itself.
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void goodPasswordStoresUserAndOpensHome() throws Exception {
        LoginActivity activity = logIn("alice@survey.test", "secret");
        // The started activity appears only after the portal's answer has been handled on the main
        // looper.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The id is stored as a string, here "7".
        assertEquals("7", PrefUtils.getStringPreference(app, Constants.USER_ID));
        assertTrue(PrefUtils.getBooleanPreference(app, Constants.LOGIN_VALUE, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordOrNoAnswerShowsDialog() throws Exception {
        // Error 2 is the portal's code for a wrong user name or password.
        logIn("alice@survey.test", "wrong");
        AlertDialog refused = waitForErrorDialog(null);
        assertEquals("Error : 2", shadowOf(refused).getTitle().toString());
        assertEquals("Wrong user name or password", shadowOf(refused).getMessage().toString());
        // A refused login must store no user id.
        assertNull(PrefUtils.getStringPreference(app, Constants.USER_ID));

        pointAppAt(closedPort());
        // A fresh activity with the right password, so only the failed connection can cause the
        // second dialog.
        logIn("alice@survey.test", "secret");
        assertEquals("Can't connect to host this time. Please try again.",
                shadowOf(waitForErrorDialog(refused)).getMessage().toString());
    }

    @Test
    public void emptyFieldShowsToastAndSendsNothing() {
        logIn("", "secret");
        assertEquals("enter a valid email address", ShadowToast.getTextOfLatestToast());
        logIn("alice@survey.test", "");
        assertEquals("enter a valid password address", ShadowToast.getTextOfLatestToast());
        // No dialog at all shows that neither click opened the progress dialog of a request.
        assertNull("no request in progress", ShadowDialog.getLatestDialog());
    }

    /**
     * Builds a new activity on every call, so successive logins in one test share no field
     * contents.
     */
    private LoginActivity logIn(String userName, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText(userName);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }
}
