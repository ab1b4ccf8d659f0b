/*
 * Drives HomeActivity under Robolectric against the running SurveyPortal. Button labels must
 * follow the stored check-in and break flags, a check-in goes through the camera intent and
 * uploads the photo, break start and end send the current location, refusals and unreachable hosts
 * show error dialogs, and logout clears the stored state. Every test gets its activity from
 * openHome, which stores user id 7 first. The request tests then wait on the main looper until a
 * label changes or a dialog appears, since the portal answers on another thread. Event indexes in
 * portal.events() follow the order in which the test sends its requests.
 */
package com.cytelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void labelsFollowStoredState() {
        HomeActivity home = openHome();
        assertEquals("Check in", home.btnCheckin.getText().toString());
        assertEquals("Break start", home.btnBreak.getText().toString());

        PrefUtils.setBooleanPreference(app, Constants.CHECKIN_VALUE, true);
        PrefUtils.setBooleanPreference(app, Constants.BREAK_VALUE, true);
        // A new activity is built so that the flags stored just above are read when it is set up.
        home = openHome();
        assertEquals("Check out", home.btnCheckin.getText().toString());
        assertEquals("Break end", home.btnBreak.getText().toString());
    }

    @Test
    public void checkInWithPhotoThenCheckOut() throws Exception {
        HomeActivity home = openHome();
        checkIn(home);

        // The first accepted event is the check-in, and its text names the file the portal wrote
        // the photo to.
        String checkin = portal.events().get(0);
        assertTrue(checkin, checkin.startsWith("checkin user=7 lat=52.52 lng=13.405; photo saved as "));
        // temp.jpg in external storage holds the photo the app sent, and the bytes the portal
        // saved must be identical to it.
        byte[] sent = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "temp.jpg").toPath());
        // The saved path is cut from the event text between " as " and " (", the part before the
        // byte count.
        byte[] kept = Files.readAllBytes(Paths.get(checkin.substring(checkin.indexOf(" as ") + 4, checkin.lastIndexOf(" ("))));
        assertTrue(sent.length > 0);
        assertArrayEquals(sent, kept);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // After a check-in, a job for LocationJobService must be pending.
        assertEquals(LocationJobService.class.getName(), jobs.get(0).getService().getClassName());

        home.btnCheckin.performClick();
        // The label switching back shows that the check-out answer has been handled.
        waitFor(() -> home.btnCheckin.getText().toString().equals("Check in"));
        assertEquals("checkout user=7 lat=52.52 lng=13.405", portal.events().get(1));
        // The default is true, so the assertion also fails if the flag is missing rather than
        // false.
        assertFalse(PrefUtils.getBooleanPreference(app, Constants.CHECKIN_VALUE, true));
    }

    @Test
    public void breakStartThenEndFlipsLabelAndSendsLocation() throws Exception {
        HomeActivity home = openHome();
        checkIn(home);
        // Moving the device after check-in shows that the break requests use the location at click
        // time.
        deviceAt(48.85, 2.35);

        home.btnBreak.performClick();
        waitFor(() -> home.btnBreak.getText().toString().equals("Break end"));
        home.btnBreak.performClick();
        waitFor(() -> home.btnBreak.getText().toString().equals("Break start"));
        // Index 0 is the check-in, so the break events are at 1 and 2.
        assertEquals("breakstart user=7 lat=48.85 lng=2.35", portal.events().get(1));
        assertEquals("breakend user=7 lat=48.85 lng=2.35", portal.events().get(2));
    }

    @Test
    public void breakRefusedOrUnansweredShowsDialog() throws Exception {
        HomeActivity home = openHome();
        // The user is not checked in, so the portal answers error 3 (out of order), which appears
        // in the dialog title.
        home.btnBreak.performClick();
        AlertDialog refused = waitForErrorDialog(null);
        assertEquals("Error : 3", shadowOf(refused).getTitle().toString());
        assertEquals("Can't breakstart while checked out", shadowOf(refused).getMessage().toString());
        assertEquals("Break start", home.btnBreak.getText().toString());

        // With the proxy repointed, the next request cannot connect, and
        // waitForErrorDialog(refused) waits for a dialog other than the first.
        pointAppAt(closedPort());
        home.btnBreak.performClick();
        assertEquals("Can't connect to host this time. Please try again.",
                shadowOf(waitForErrorDialog(refused)).getMessage().toString());
        // A failed break request must leave the break flag unset.
        assertFalse(PrefUtils.getBooleanPreference(app, Constants.BREAK_VALUE, false));
    }

    @Test
    public void logoutClearsStateAndOpensLogin() {
        // Both flags are set first so the test shows that logout clears them.
        PrefUtils.setBooleanPreference(app, Constants.LOGIN_VALUE, true);
        PrefUtils.setBooleanPreference(app, Constants.CHECKIN_VALUE, true);
        HomeActivity home = openHome();
        home.btnLogout.performClick();

        assertNull(PrefUtils.getStringPreference(app, Constants.USER_ID));
        assertFalse(PrefUtils.getBooleanPreference(app, Constants.LOGIN_VALUE, false));
        assertFalse(PrefUtils.getBooleanPreference(app, Constants.CHECKIN_VALUE, false));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private HomeActivity openHome() {
        // Every test acts as user 7, the id that appears in the expected event lines.
        PrefUtils.setStringPreference(app, Constants.USER_ID, "7");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Check in: the camera app hands back a thumbnail, and the portal's answer is handled. */
    private void checkIn(HomeActivity home) throws InterruptedException {
        home.btnCheckin.performClick();
        // The click must start the camera for a result; the test answers it itself through
        // receiveResult.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Filled with one colour so the returned photo has real image data.
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // The bitmap goes in the "data" extra, where an image-capture result returns its thumbnail
        // when no output file is given.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor(() -> home.btnCheckin.getText().toString().equals("Check out"));
    }
}
