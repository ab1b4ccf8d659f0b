/*
 * Shows a server-hosted form in a WebView, building its address from the stored user ID, the API
 * key and the current GPSTracker coordinates. A progress dialog covers the load. It is dismissed
 * when the page first becomes visible, or when a load error is reported, which also shows a toast.
 */
package com.cytelix;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class FormActivity extends AppCompatActivity {

    /**
     * Shown in onCreate before loading starts and dismissed only from the WebViewClient callbacks
     * below.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        WebView webForm = findViewById(R.id.webForm);


        GPSTracker tracker = GPSTracker.getInstance(getApplicationContext());
        // Arguments follow URL_FORM's positional order: user ID, key, latitude, longitude. A
        // missing user ID comes back as null from PrefUtils and is formatted as the text null.
        String strUrl = String.format(Constants.URL_FORM, PrefUtils.getStringPreference(getApplicationContext(), Constants.USER_ID), Constants.API_KEY, tracker.getLatitude(), tracker.getLongitude());
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        webForm.loadUrl(strUrl);

        webForm.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                progressDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressDialog.dismiss();
                Toast.makeText(FormActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        });
    }
}
