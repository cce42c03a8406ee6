/*
 * Stand-in for the maker's servers, which cannot be had here:
 * - the crash collector: form POSTs to /uploadCrashLogInfo.do and /client/api/uploadStartUpInfo.do
 *   on crash.example, reports.example and bugreport.example; answers 200 and keeps each report;
 * - the OCR licence server (verify.api.example/v1/ocr/business_status): always refuses, HTTP 403.
 * HTTPS on 127.0.0.1:443 with the key pair this module's build makes; the hosts file and trust
 * store made beside it point the code's own URLs here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String LICENCE_PATH = "/v1/ocr/business_status";

    /** One POST the collector received: its form fields, the data field decoded. */
    public static final class Report {
        public final String host;
        public final String path;
        public final Map<String, String> form;
        public final String head;
        public final String data;

        Report(String host, String path, Map<String, String> form) {
            this.host = host;
            this.path = path;
            this.form = form;
            this.head = form.getOrDefault("head", "");
            this.data = decode(form.getOrDefault("data", ""), head);
        }

        /** Host and path; for a crash report also its exception type and first line (needs org.json). */
        public String summary() {
            return path.equals("/uploadCrashLogInfo.do") ? host + path + "\n  " + CrashData.firstLine(data) : host + path;
        }

        @Override
        public String toString() {
            return host + path + "\n  head: " + head + "\n  data: " + data;
        }
    }

    /** Kept apart from Report, so that the server runs without org.json on its class path. */
    private static final class CrashData {
        static String firstLine(String data) {
            try {
                org.json.JSONObject report = new org.json.JSONObject(data);
                return report.optString("exceptiontype") + ": " + report.optString("crashinfo").split("\n")[0];
            } catch (org.json.JSONException e) {
                return data;
            }
        }
    }

    private static final List<Report> reports = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private static boolean print;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String keystore = System.getProperty("stubs.keystore", "stubs/target/tls/server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StandInServer::handle);
        s.start();
        server = s;
    }

    /** Stops the server; until the next start every upload fails to connect. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static List<Report> reports() {
        return reports;
    }

    public static void clear() {
        reports.clear();
    }

    /** Waits up to millis for a report that matches; null if none came. */
    public static Report await(Predicate<Report> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Report r : reports) {
                if (match.test(r)) {
                    return r;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The first crash report whose decoded data has that exception type; null after 15 s. */
    public static Report awaitCrash(String exceptionType) throws InterruptedException {
        return await(r -> r.path.equals("/uploadCrashLogInfo.do")
                && r.data.contains("\"exceptiontype\":\"" + exceptionType + "\""), 15000);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        if (path.equals(LICENCE_PATH)) {
            status = 403;
        } else if ("POST".equals(exchange.getRequestMethod())
                && (path.equals("/uploadCrashLogInfo.do") || path.equals("/client/api/uploadStartUpInfo.do"))) {
            Report report = new Report(exchange.getRequestHeaders().getFirst("Host"), path,
                    parseForm(new String(body, StandardCharsets.UTF_8)));
            reports.add(report);
            if (print) {
                System.out.println("collector received " + report);
            }
            status = 200;
        } else {
            status = 404;
        }
        byte[] answer = (status == 200 ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * The data field as text: with head isencoded 1, Base64 of AES under the key that the SDK makes
     * from its blank key text (the text's UTF-8 bytes zero-padded to 16); else as sent.
     */
    static String decode(String data, String head) {
        if (!head.replace(" ", "").contains("\"isencoded\":\"1\"") || data.isEmpty()) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(new byte[0], 16), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
    }

    /** Runs the stand-in until killed, printing each report it receives. */
    public static void main(String[] args) throws Exception {
        print = true;
        start();
        System.out.println("stand-in servers listening on https://127.0.0.1:443");
    }
}
