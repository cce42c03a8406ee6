/*
 * Sends form-encoded data by HTTP POST and returns the status code with the response text. It
 * returns null when anything fails, from a bad URL to a timeout. Once a connection is opened, it
 * is disconnected in every case.
 */
package com.netease.nis.bugrpt.util;

import android.util.Pair;

import com.netease.nis.bugrpt.user.AbstractNetClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpNetClient implements AbstractNetClient {

    @Override
    public Pair<Integer, String> send(String url, String data, int timeoutMillis) {
        Pair<Integer, String> pair = null;
        HttpURLConnection conn = null;
        try {
            // Content-Length is set from these bytes, taken in the platform default charset, so it
            // matches what is written below even for non-ASCII text.
            byte[] postData = data.getBytes();
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            // The same timeout, in milliseconds, bounds both connecting and each read.
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length",
                    String.valueOf(postData.length));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData);
            }

            int code = conn.getResponseCode();
            // an error status has its body, if any, on the error stream
            InputStream body = code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? conn.getInputStream() : conn.getErrorStream();
            // A 404 whose error stream is null, for instance, gives the pair (404, "").
            String result = body == null ? "" : readStreamToString(body);

            pair = new Pair<Integer, String>(code, result);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return pair;

    }

    /**
     * Reads in 1024-byte chunks and decodes the whole with the default charset. A read error
     * yields an empty string, and the stream is closed in every case.
     */
    private static String readStreamToString(InputStream is) {
        String readString = "";
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            readString = new String(outStream.toByteArray());
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readString;
    }
}
