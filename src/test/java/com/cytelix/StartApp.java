/*
 * Runs the app without a device. main starts a SurveyPortal on a free port, points the JVM proxy
 * at it and runs this class through JUnit, so that Robolectric sets up Android and calls start.
 * start finds the package's launcher activity from the manifest, takes it through its full set-up
 * and prints its class name, title and view tree, one indented line per view with its text or
 * hint. Failures are printed with their traces, and the exit code is 0 only when the run
 * succeeded.
 */
package com.cytelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import portal.SurveyPortal;

/**
 * The start command, not a test: with the survey portal's stand-in behind the JVM's proxy
 * settings, it opens the manifest's launcher activity under Robolectric and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        SurveyPortal portal = new SurveyPortal(Constants.API_KEY, Paths.get("stubs/users.txt"));
        AppTestBase.pointAppAt(portal.start(0));
        // JUnit's runner is how Robolectric opens its Android sandbox
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        portal.stop();
        // Exit code 1 on any failure lets a calling script tell a broken start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the activity class, and asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + " \"" + activity.getTitle() + "\"");
        // android.R.id.content is the frame that holds the layout the activity set.
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text prints the hint instead, as (hint "..."); a null hint prints as the word
            // null.
            text = textView.getText().length() > 0 ? " \"" + textView.getText() + "\"" : " (hint \"" + textView.getHint() + "\")";
        }
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            // Children are printed depth-first, each level indented two more spaces than its
            // parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
