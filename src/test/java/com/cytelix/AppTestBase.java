/*
 * Prepares every Robolectric test. Before each test it takes the fresh application, grants the
 * location and storage permissions, clears GPSTracker's singleton, places the simulated device at
 * LAT/LNG and starts a SurveyPortal on a free port, which the JVM's HTTP proxy properties then
 * point to. After each test one method stops the portal and another fails the test if any log
 * message holds "password=" or the API key. The static helpers let a test repoint the app, pick a
 * port nobody listens on, and run the main looper until an asynchronous answer has been handled.
 */
package com.cytelix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import portal.SurveyPortal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test: a new app whose user has granted the permissions, a device at LAT/LNG, and the
 * survey portal's stand-in behind the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final double LAT = 52.52;
    static final double LNG = 13.405;

    Application app;
    SurveyPortal portal;

    @Before
    public void setUpAppAndPortal() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so GPSTracker.start can register; a test that needs
        // the denied path revokes them itself.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // the tracker is one per process; each test has a new app
        Field tracker = GPSTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // A null instance makes the next getInstance build a tracker on this test's
        // LocationManager, instead of reusing one whose started flag and manager belong to an
        // earlier test.
        tracker.set(null, null);
        deviceAt(LAT, LNG);
        portal = new SurveyPortal(Constants.API_KEY, Paths.get("stubs/users.txt"));
        // start(0) picks a free port, and that port becomes the proxy port, so the app's
        // plain-http requests reach this server.
        pointAppAt(portal.start(0));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @After
    public void logHoldsNoPasswordOrApiKey() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The message itself is the failure text, so a failing test shows which log line
            // matched.
            assertFalse(item.msg, item.msg.contains("password=") || item.msg.contains(Constants.API_KEY));
        }
    }

    void deviceAt(double latitude, double longitude) {
        // The fix is stamped with the current time, so GPSTracker's time comparison counts it as
        // newer than any earlier simulated fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle(); // delivers the update to the listeners
    }

    static void pointAppAt(int port) {
        // System properties hold for every later plain-http connection in this JVM until another
        // call changes them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A port that nothing listens on: the portal does not answer. */
    static int closedPort() throws IOException {
        // Binding to port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the answer of a request has been handled. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; each round sleeps 20 ms so background requests can progress, then runs
        // whatever they posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for an error dialog other than the given one and returns it. */
    static AlertDialog waitForErrorDialog(AlertDialog earlier) throws InterruptedException {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded here; passing an
            // earlier error dialog makes the wait require a newer one.
            return latest != null && latest != earlier && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
