/*
 * Main screen after login; it toggles the user's check-in and break state with the server, opens
 * the form, or logs out. The booleans under CHECKIN_VALUE and BREAK_VALUE in SharedPreferences are
 * the only record of that state: they pick the button labels and the action string sent, and they
 * are flipped only when the server answers with error 0. Checking in needs a camera photo first,
 * which onActivityResult saves to a file and passes to checkIn as a POST. Checking out and break
 * changes send the action in the query string instead.
 */
package com.cytelix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed with the camera intent; onActivityResult ignores any result that does
     * not carry it.
     */
    private static final int REQUEST_CAMERA = 1001;
    /**
     * Shared by all three request flows; each onPreExecute replaces it with a new dialog and the
     * matching onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    private String TAG = HomeActivity.class.getSimpleName();
    //ui controls
    Button btnCheckin, btnBreak, btnForm, btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initUI();
    }

    /**
     * Looks up the four buttons and routes all of their clicks to onClick.
     */
    private void initUI() {
        btnCheckin = findViewById(R.id.btnCheckin);
        btnBreak = findViewById(R.id.btnBreak);
        btnForm = findViewById(R.id.btnForm);
        btnLogout = findViewById(R.id.btnLogout);

        // Labels come from the stored flags, so after a restart the buttons still offer the
        // opposite of the saved state: when checked in the first button reads checkout, and during
        // a break the second reads break end.
        btnCheckin.setText(getString(PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false) ? R.string.checkout : R.string.checkin));
        btnBreak.setText(getString(PrefUtils.getBooleanPreference(getApplicationContext(), Constants.BREAK_VALUE, false) ? R.string.break_end : R.string.break_start));

        btnCheckin.setOnClickListener(this);
        btnBreak.setOnClickListener(this);
        btnForm.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == btnCheckin) {
            startCameraForCheckinCheckout();
        } else if (view == btnBreak) {
            breakStartEnd();
        } else if (view == btnForm) {
            startForm();
        } else if (view == btnLogout) {
            logout();
        }
    }

    /**
     * Takes a photo only when not yet checked in; if the flag is already true it goes straight to
     * checkOut, and no photo is taken.
     */
    private void startCameraForCheckinCheckout() {
        if (PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false)) {
            checkOut();
        } else {
            // The result arrives in onActivityResult under REQUEST_CAMERA; no output location is
            // given, so the image comes back inside the returned intent.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);

        }
    }

    /**
     * Clearing every preference drops the user ID, the login flag and both state flags together;
     * finish() removes this screen so Back does not return to it.
     */
    private void logout() {
        PrefUtils.clear(getApplicationContext());
        startActivity(new Intent(HomeActivity.this, LoginActivity.class));
        finish();
    }

    private void startForm() {
        startActivity(new Intent(HomeActivity.this, FormActivity.class));
    }

    /**
     * Sends break start or break end depending on the stored flag, and flips the flag only after a
     * successful response.
     */
    private void breakStartEnd() {

        // A false flag means no break is running, so the request asks to start one; a true flag
        // asks to end it.
        String strBreakValue = PrefUtils.getBooleanPreference(getApplicationContext(), Constants.BREAK_VALUE, false) ? Constants.ACTION_TYPE_BREAK_END : Constants.ACTION_TYPE_BREAK_START;

        GPSTracker tracker = GPSTracker.getInstance(getApplicationContext());
        String strUrl = String.format(Constants.URL_BREAK, PrefUtils.getStringPreference(getApplicationContext(), Constants.USER_ID), strBreakValue, Constants.API_KEY, tracker.getLatitude(), tracker.getLongitude());
        // Only the part before '?' is logged, which keeps the user ID, key and coordinates out of
        // the log.
        Log.i(TAG, strUrl.split("\\?")[0]);

        new RequestClient() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Processing...");
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                progressDialog.dismiss();
                JSONObject jsonObject = null;

                // A null or empty body and unparsable JSON both count as a connection failure and
                // leave jsonObject null.
                try {
                    if (s != null && !s.isEmpty()) {
                        jsonObject = new JSONObject(s);
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                }
                if (jsonObject != null) {
                    String message = jsonObject.optString("msg");
                    // The server reports success with error 0; any other code is shown together
                    // with the server's msg text.
                    int errorCode = Integer.parseInt(jsonObject.optString("error"));

                    if (errorCode == 0) {
                        // The flag is flipped rather than set, so it follows the request that was
                        // just confirmed, and the label is then re-read from the stored value.
                        // Example: the flag is false, breakstart succeeds, the flag becomes true,
                        // and the button reads break end.
                        PrefUtils.setBooleanPreference(getApplicationContext(), Constants.BREAK_VALUE, !PrefUtils.getBooleanPreference(getApplicationContext(), Constants.BREAK_VALUE, false));
                        btnBreak.setText(getString(PrefUtils.getBooleanPreference(getApplicationContext(), Constants.BREAK_VALUE, false) ? R.string.break_end : R.string.break_start));
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, errorCode, message);
                    }
                } else {
                    Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                }
            }
        }.execute(strUrl);
    }

    /**
     * Sends whichever action matches the current flag. It is reached from onActivityResult after a
     * photo is saved, and the camera is only started while checked out, so in that path the action
     * is checkin.
     */
    private void checkIn(String absolutePath) {
        String strAction = PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false) ? Constants.ACTION_TYPE_CHECKOUT : Constants.ACTION_TYPE_CHECKIN;

        GPSTracker tracker = GPSTracker.getInstance(getApplicationContext());
        // Unlike checkOut, this uses the POST endpoint, and the values travel as extra execute
        // arguments instead of in a query string.
        String strUrl = Constants.URL_ACTIVITY_POST;
        Log.i(TAG, strUrl);

        // Arguments to execute are, in order: the endpoint, the post method marker, user ID,
        // action, key, latitude and longitude as text, and the saved photo path.
        new RequestClient() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Processing...");
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                progressDialog.dismiss();
                JSONObject jsonObject = null;

                try {
                    if (s != null && !s.isEmpty()) {
                        jsonObject = new JSONObject(s);
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                }

                if (jsonObject != null) {
                    String message = jsonObject.optString("msg");
                    int errorCode = Integer.parseInt(jsonObject.optString("error"));

                    if (errorCode == 0) {
                        PrefUtils.setBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, !PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false));
                        // Utils.scheduleJob runs on every successful change, in or out;
                        // LocationJobService itself checks the flag and stops rescheduling once it
                        // is false.
                        Utils.scheduleJob(getApplicationContext());
                        btnCheckin.setText(getString(PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false) ? R.string.checkout : R.string.checkin));
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, errorCode, message);
                    }
                }
            }
        }.execute(strUrl, Constants.REQUEST_METHOD_POST, PrefUtils.getStringPreference(getApplicationContext(), Constants.USER_ID), strAction, Constants.API_KEY, tracker.getLatitude() + "", tracker.getLongitude() + "", absolutePath);
    }

    /**
     * Only called from startCameraForCheckinCheckout when the flag is true, so strAction resolves
     * to checkout here. The action goes in the URL_ACTIVITY query and no photo is sent.
     */
    private void checkOut() {
        String strAction = PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false) ? Constants.ACTION_TYPE_CHECKOUT : Constants.ACTION_TYPE_CHECKIN;

        GPSTracker tracker = GPSTracker.getInstance(getApplicationContext());
        String strUrl = String.format(Constants.URL_ACTIVITY, PrefUtils.getStringPreference(getApplicationContext(), Constants.USER_ID), strAction, Constants.API_KEY, tracker.getLatitude(), tracker.getLongitude());
        Log.i(TAG, strUrl.split("\\?")[0]);


        new RequestClient() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Processing...");
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                progressDialog.dismiss();
                JSONObject jsonObject = null;

                try {
                    if (s != null && !s.isEmpty()) {
                        jsonObject = new JSONObject(s);
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(HomeActivity.this, 0, "Can't connect to host this time. Please try again.");
                }

                if (jsonObject != null) {
                    String message = jsonObject.optString("msg");
                    int errorCode = Integer.parseInt(jsonObject.optString("error"));

                    if (errorCode == 0) {
                        // Same toggle as in checkIn: on error 0 the true flag becomes false, and
                        // the button switches back to check in.
                        PrefUtils.setBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, !PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false));
                        Utils.scheduleJob(getApplicationContext());
                        btnCheckin.setText(getString(PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false) ? R.string.checkout : R.string.checkin));
                    } else {
                        Utils.showErrorDialog(HomeActivity.this, errorCode, message);
                    }
                }
            }
        }.execute(strUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // All four conditions must hold; a cancelled capture, or a result without the data extra,
        // does nothing and leaves the stored state unchanged.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null && data.hasExtra("data")) {
            // This extra holds the small image the camera returns when no output file was
            // requested.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 90 on the 0 to 100 scale; the JPEG bytes stay in memory until they are
            // written below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

            // The file name is fixed, so each capture overwrites the previous photo.
            File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");


            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bos.toByteArray());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write returns here, so no check-in request is ever sent without a saved
                // photo.
                Utils.showErrorDialog(HomeActivity.this, 0, "Can't save the photo. Please try again.");
                return;
            }

            checkIn(file.getAbsolutePath());
        }
    }
}
