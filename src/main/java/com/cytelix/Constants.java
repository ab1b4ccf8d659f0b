/*
 * Holds the shared string constants. These are the action type values sent to the server, the
 * request templates for the login, form, break and check-in calls, and the SharedPreferences keys
 * that PrefUtils reads and writes.
 */
package com.cytelix;

public interface Constants {
    String API_KEY = "YOUR_API_KEY";

    String ACTION_TYPE_CHECKIN = "checkin";
    String ACTION_TYPE_CHECKOUT = "checkout";
    String ACTION_TYPE_BREAK_START = "breakstart";
    String ACTION_TYPE_BREAK_END = "breakend";
    String ACTION_TYPE_GEO = "geo";
    String REQUEST_METHOD_POST = "post";

    /**
     * The templates use positional specifiers, so String.format fills %1$s, %2$s and the rest by
     * argument order, and every caller must pass its values in exactly that order.
     */
    String URL_LOGIN = "http://survey-portal.example/portal/api-login.php?username=%1$s&password=%2$s&api_key=%3$s";
    String URL_FORM = "http://survey-portal.example/portal/api-form.php?userid=%1$s&api_key=%2$s&lat=%3$s&lng=%4$s ";
    String URL_BREAK = "http://survey-portal.example/portal/api-breakin.php?userid=%1$s&type=%2$s&api_key=%3$s&lat=%4$s&lng=%5$s";
    String URL_ACTIVITY = "http://survey-portal.example/portal/api-checkin.php?userid=%1$s&type=%2$s&api_key=%3$s&lat=%4$s&lng=%5$s";
    String URL_ACTIVITY_POST = "http://survey-portal.example/portal/api-checkin.php";


    /**
     * These are the preference keys; logging out clears all of them at once.
     */
    String USER_ID = "iduser";
    String CHECKIN_VALUE = "checkinvalue";
    String LOGIN_VALUE = "loginvalue";
    String BREAK_VALUE = "breakvalue";

}
