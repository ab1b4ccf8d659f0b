/*
 * Login screen; on start it checks location and storage permissions, then sends the typed user ID
 * and password to the login endpoint. On a response with error 0 it stores the login flag and the
 * returned user ID, which the other screens read, and replaces itself with HomeActivity. Any other
 * code, an empty body or bad JSON shows an error dialog instead. GPSTracker is obtained only once
 * the permissions are granted.
 */
package com.cytelix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";

    /**
     * Created in the login task's onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;

    Button _loginButton;
    EditText _userId;
    EditText _passwordText;

    TextView _signupLink;

    private static final int REQUEST_SIGNUP = 0;

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _userId = findViewById(R.id.input_email);
        _passwordText = findViewById(R.id.input_password);

        _loginButton = findViewById(R.id.btn_login);

        _signupLink = findViewById(R.id.link_signup);

        _loginButton.setOnClickListener(this);
        _signupLink.setOnClickListener(this);
        checkLocationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == _loginButton) {
            login();
        } else if (view == _signupLink) {

        }

    }

    /**
     * Both fields must be non-empty before a request is sent, and otherwise a toast names the
     * first empty field. The anonymous task holds this activity, and the lint warning for that is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private void login() {
        String strUsername = _userId.getText().toString();
        String strPassword = _passwordText.getText().toString();

        if (strUsername.isEmpty()) {
            Toast.makeText(LoginActivity.this, "enter a valid email address", Toast.LENGTH_SHORT).show();
        } else if (strPassword.isEmpty()) {
            Toast.makeText(LoginActivity.this, "enter a valid password address", Toast.LENGTH_SHORT).show();
        } else {
            // Credentials are encoded so characters like '+' or '&' reach the server unchanged
            String strUrl = String.format(Constants.URL_LOGIN, Uri.encode(strUsername), Uri.encode(strPassword), Constants.API_KEY);
            // onPreExecute shows the dialog when the request starts, and onPostExecute handles the
            // response string once it arrives.
            new RequestClient() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(LoginActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Authenticating...");
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    progressDialog.dismiss();

                    if (s != null && !s.isEmpty()) {
                        try {
                            progressDialog.dismiss();

                            Log.i(TAG, "Login Result : " + s);
                            JSONObject jsonObject = new JSONObject(s);
                            String message = jsonObject.optString("msg");
                            // get throws JSONException when error is missing, and the catch below
                            // turns that into the generic connection message.
                            int errorCode = Integer.parseInt(jsonObject.get("error").toString());
                            // optString yields an empty string when the response has no id.
                            String id = jsonObject.optString("id");
                            if (errorCode == 0) {
                                // USER_ID is formatted into every later check-in, break, form and
                                // geo request.
                                PrefUtils.setBooleanPreference(getApplicationContext(), Constants.LOGIN_VALUE, true);
                                PrefUtils.setStringPreference(getApplicationContext(), Constants.USER_ID, id);
                                // finish() removes the login screen, so Back from HomeActivity
                                // does not return here.
                                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                finish();
                            } else {
                                Utils.showErrorDialog(LoginActivity.this, errorCode, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showErrorDialog(LoginActivity.this, 0, "Can't connect to host this time. Please try again.");
                        }
                    } else {
                        Utils.showErrorDialog(LoginActivity.this, 0, "Can't connect to host this time. Please try again.");
                    }
                }
            }.execute(strUrl);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            GPSTracker.getInstance(getApplicationContext());
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked before obtaining GPSTracker; if it is
        // denied, GPSTracker stays unobtained until the activity is created again.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            GPSTracker.getInstance(getApplicationContext());
        }
    }
}
