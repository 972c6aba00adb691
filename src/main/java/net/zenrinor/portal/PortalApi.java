/*
 * Sends JSON requests to the portal over HTTPS and keeps the portal.sid session cookie between
 * them. The cookie is loaded from SessionStore at construction and sent on each request. It is
 * replaced and saved when a successful reply sets portal.sid, and cleared on a 401 or when
 * portal.sid arrives empty or with Max-Age 0. All public methods are synchronized and funnel into
 * request, so one call at a time touches the cookie field. get and post also demand "ok": true,
 * while the other two accept any JSON reply below status 400.
 */
package net.zenrinor.portal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Klien HTTP ke API portal, termasuk pengambilan sesi dari header Set-Cookie. */
final class PortalApi {
    /**
     * Carries the HTTP status alongside a user-facing message.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    private final SessionStore store;
    private String cookie;

    PortalApi(Context context) { this(new SessionStore(context)); }

    PortalApi(SessionStore store) {
        this.store = store;
        this.cookie = store.load();
    }

    synchronized boolean hasSession() { return cookie != null; }
    synchronized void clearSession() { cookie = null; store.clear(); }

    synchronized JSONObject get(String path) throws Exception {
        return request("GET", path, null, true);
    }

    synchronized JSONObject getLenient(String path) throws Exception {
        return request("GET", path, null, false);
    }

    /** A static file has no "ok" flag, so that check is skipped here too. */
    synchronized JSONObject getStaticJson(String path) throws Exception {
        return request("GET", path, null, false);
    }

    synchronized JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body, true);
    }

    private JSONObject request(String method, String path, JSONObject body, boolean requireOk) throws Exception {
        // Only /api/ paths and the one version file pass. "..", "#" and backslashes are refused
        // before the URL is built, so the path cannot step out of those prefixes or add a
        // fragment.
        if ((!path.startsWith("/api/") && !path.equals("/static/downloads/wifiku-version.json")) ||
                path.contains("..") || path.contains("#") || path.contains("\\"))
            throw new IOException("Alamat API tidak valid.");
        URL url = new URL(NavigationPolicy.HOME.substring(0, NavigationPolicy.HOME.length() - 1) + path);
        if (!NavigationPolicy.isPortal(url.toString())) throw new IOException("Alamat API tidak diizinkan.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            // Redirects are not followed; any 3xx becomes an ApiException below, so a request
            // never lands on an unchecked host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.4-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Not in streaming mode, which makes the JVM's HttpURLConnection drop the body of a 401.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) { out.write(encoded); }
            }

            int status = connection.getResponseCode();
            // The session is dropped on 401 before any other check, so it is gone even if the body
            // turns out unreadable.
            if (status == 401) clearSession();
            if (status >= 300 && status < 400) throw new ApiException(status, "Alamat layanan berubah. Silakan hubungi admin.");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new ApiException(status, "Respons portal belum dapat dibaca. Coba lagi nanti.");
            }
            // Error statuses use getErrorStream, which can be null and is caught just below.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new ApiException(status, "Portal tidak memberikan respons.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = stream) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Caps the body at 2,097,152 bytes. For example, 2,095,000 bytes already
                    // buffered plus a full 8,192-byte chunk gives 2,103,192 and aborts.
                    if (buffer.size() + read > 2_097_152) throw new IOException("Respons terlalu besar.");
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // Status 400 or above always fails with the server's "error" text. With requireOk set,
            // a 200 body lacking "ok": true fails too.
            if (status >= 400 || (requireOk && !json.optBoolean("ok", false))) {
                throw new ApiException(status, json.optString("error", "Permintaan belum berhasil."));
            }

            // Reached only when no exception was thrown above, so a failed reply never updates the
            // stored cookie.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String rawCookie : header.getValue()) {
                    for (HttpCookie received : HttpCookie.parse(rawCookie)) {
                        if (!received.getName().equals("portal.sid")) continue;
                        if (received.getValue().isEmpty() || received.getMaxAge() == 0) {
                            clearSession();
                        } else {
                            cookie = "portal.sid=" + received.getValue();
                            // A negative Max-Age (no expiry given) is kept for 86,400 s, and
                            // larger values are capped at 31,536,000 s. For example, Max-Age 3600
                            // stores an expiry of now + 3,600,000 ms.
                            long maxSeconds = received.getMaxAge() < 0 ? 86_400 : Math.min(received.getMaxAge(), 31_536_000);
                            store.save(cookie, System.currentTimeMillis() + maxSeconds * 1_000L);
                        }
                    }
                }
            }
            return json;
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }
}
