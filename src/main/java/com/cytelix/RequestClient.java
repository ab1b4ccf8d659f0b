/*
 * Runs one HTTP request off the main thread and returns the response body as a string, or null
 * when the request fails. The first argument is the URL. If the second argument equals the POST
 * constant, the remaining values go to uploadImage, which sends them as a multipart form through
 * MultipartUtility. Otherwise a plain GET is made and the body is read line by line. The fields
 * hold only constants, so no state is shared between calls.
 */
package com.cytelix;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestClient extends AsyncTask<String, Integer, String> {

    public static final String TAG = "RequestClient";

    /**
     * Both timeouts are in milliseconds, so each allows 15 seconds.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
    public static final String REQUEST_METHOD = "GET";

    @Override
    protected String doInBackground(String... strings) {

        // The first argument is the full URL, including any query string.
        String path = strings[0];

        // The query holds the password and API key, so only the address before it is logged.
        Log.i(TAG, "Url : " + path.split("\\?")[0]);

        String methodType = null;
        String userId = null;
        String typeValue = null;
        String apiKey = null;
        String lat = null;
        String lng = null;
        String imagePath = null;
        // When extra arguments are given, they are read by fixed position: 1 method, 2 user id, 3
        // type, 4 API key, 5 latitude, 6 longitude and 7 image path.
        if (strings.length >= 2) {
            methodType = strings[1];
            userId = strings[2];
            typeValue = strings[3];
            apiKey = strings[4];
            lat = strings[5];
            lng = strings[6];
            imagePath = strings[7];
        }
        // Any other method value, including none, falls through to the GET branch.
        if (methodType != null && methodType.equals(Constants.REQUEST_METHOD_POST)) {
            return uploadImage(path, imagePath, userId, typeValue, apiKey, lat, lng);
        } else {
            String result = null;
            try {
                URL url = new URL(path);

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(REQUEST_METHOD);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.connect();

                // Create Input Stream Reader
                InputStreamReader inStream = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inStream);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line endings, so a body of "a\nb" comes back as "ab".
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                inStream.close();
                result = stringBuilder.toString();
            } catch (IOException e) {
                // On an IOException, result stays null, and null is logged and returned.
                e.printStackTrace();
            }
            Log.i(TAG, "Result : " + result);
            return result;
        }
    }

    private String uploadImage(String path, String imagePath, String userId, String typeValue, String apiKey, String lat, String lng) {
        String resultImg = null;
        try {
            /** Create Object for MultipartUtility. */
            MultipartUtility multipartUtility = new MultipartUtility(path, "UTF-8");
            multipartUtility.addFormField("userid", userId);
            multipartUtility.addFormField("type", typeValue);
            multipartUtility.addFormField("api_key", apiKey);
            multipartUtility.addFormField("lat", lat);
            multipartUtility.addFormField("lng", lng);
            // The API key is masked here, while the other form values are logged as sent.
            Log.i(TAG, "userId : " + userId + ", type : " + typeValue + ", api_key : ***"
                    + ", lat : " + lat + ", lng : " + lng);
            // Without an image path, only the five text fields are sent.
            if (imagePath != null) {
                multipartUtility.addFilePart("image", new File(imagePath));
            }

            /** Finish the request and get the response. */
            resultImg = multipartUtility.finish();
            Log.i(TAG, "Result :" + resultImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultImg;
    }
}
