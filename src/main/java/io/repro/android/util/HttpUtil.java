/*
 * The plain HTTP requests of the library (message list, images, markup, chunk upload). Each
 * blocks, so callers run it on the background queue; an answer outside 2xx is an IOException.
 */
package io.repro.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {
    /**
     * Fallback timeout in milliseconds, used for both connect and read whenever the caller passes
     * zero or a negative value; for example, get(url, 0) waits up to 10 seconds for each.
     */
    private static final int TIMEOUT_MS = 10000;

    public static byte[] get(String url, int timeoutMs) throws IOException {
        return request(url, null, timeoutMs);
    }

    public static byte[] postJson(String url, String body) throws IOException {
        return request(url, body.getBytes(StandardCharsets.UTF_8), TIMEOUT_MS);
    }

    private static byte[] request(String url, byte[] body, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs > 0 ? timeoutMs : TIMEOUT_MS);
            connection.setReadTimeout(timeoutMs > 0 ? timeoutMs : TIMEOUT_MS);
            // A non-null body is what turns the request into a JSON POST; get passes null, so the
            // connection keeps HttpURLConnection's default GET method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // The output stream is closed before getResponseCode so the whole body has been
                // written when the response is requested.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as success; a 404 or 500, for example, becomes an IOException naming
            // the status and URL, and the body is never read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until read returns -1, so the entire response ends up in
                // memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            }
        } finally {
            // Runs on success and when an exception is thrown, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
