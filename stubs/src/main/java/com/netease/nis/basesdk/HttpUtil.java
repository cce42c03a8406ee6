/*
 * Stand-in for the maker's base SDK HTTP helper (com.netease.nis.basesdk), which is not served:
 * an asynchronous form POST that calls back onSuccess with the body on HTTP 200, onError otherwise.
 */
package com.netease.nis.basesdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpUtil {

    public interface ResponseCallBack {
        void onSuccess(String response);

        void onError(int code, String msg);
    }

    public static void doPostRequestByForm(final String url, final Map<String, String> params,
                                           final Map<String, String> headers, final ResponseCallBack callBack) {
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code == 200) {
                    callBack.onSuccess(read(conn.getInputStream()));
                } else {
                    callBack.onError(code, conn.getResponseMessage());
                }
            } catch (Exception e) {
                callBack.onError(-1, e.toString());
            }
        }, "basesdk-http").start();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
