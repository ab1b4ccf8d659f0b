/*
 * Streams a multipart/form-data POST straight into an HttpURLConnection. The constructor opens the
 * connection and its output stream, each addFormField or addFilePart writes one boundary-delimited
 * part, and finish writes the closing boundary, checks the status and reads the reply. Part
 * headers go through the PrintWriter while file bytes go to the raw outputStream beneath it, so
 * every writer call ends in flush to keep the two in order. Calls must follow that order, and
 * after finish the writer is closed and the connection dropped, so an object serves one request.
 */
package com.cytelix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends one multipart/form-data POST: form fields and file parts as they are added, then finish()
 * closes the form and returns the response body.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * Sent in the Content-Type header and before every part; each object takes its own from the
     * clock at construction.
     */
    private final String boundary = "----CytelixBoundary" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setReadTimeout(RequestClient.READ_TIMEOUT);
        httpConn.setConnectTimeout(RequestClient.CONNECTION_TIMEOUT);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Every header must be set before this line, since getOutputStream connects and later
        // header changes throw IllegalStateException.
        outputStream = httpConn.getOutputStream();
        // Auto-flush acts only on println, printf and format, not on append, so each method below
        // flushes itself.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        // Each header line ends in CRLF, and the blank line separates the part headers from the
        // value.
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
                .append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
                .append(LINE_FEED)
                .append(value).append(LINE_FEED)
                .flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // guessContentTypeFromName can answer null for an unknown extension, which append writes
        // as the text null.
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
                .append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED)
                .append(LINE_FEED)
                .flush();
        // The writer was flushed just above, so the file bytes follow the part headers; copy
        // closes the file stream but leaves outputStream open.
        copy(new FileInputStream(uploadFile), outputStream);
        // This CRLF ends the file content before the next boundary line.
        writer.append(LINE_FEED).flush();
    }

    /**
     * Closes the form and reads the answer; a status other than 200 throws.
     */
    public String finish() throws IOException {
        // The trailing -- marks the last boundary, and close also closes outputStream, ending the
        // request body before the response is read.
        writer.append("--").append(boundary).append("--").append(LINE_FEED).close();
        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200 throws, other 2xx codes included, and the finally block
            // still disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(httpConn.getInputStream(), body);
            // The reply is decoded in the same charset the form was sent in.
            return body.toString(charset);
        } finally {
            httpConn.disconnect();
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and always closes in, even when a write
     * fails; out is flushed but left open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
