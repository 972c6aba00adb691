/*
 * Checks PortalApi directly against the local portal, using a SessionStore on the Robolectric
 * application. The tests cover the cookie saved after login and cleared by logout or by a 401, the
 * error message thrown for an answer without ok and getLenient returning that answer, and the
 * refusal of paths outside /api/ with its own message.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PortalApi against the stand-in portal: the session cookie, errors and the paths it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PortalApiTest {
    private final SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());

    @Test public void keepsSessionFromCookieUntilLogoutOrUnknownToPortal() throws Exception {
        Launcher.startPortal(); PortalApi api = new PortalApi(store);
        api.post("/api/login", new JSONObject().put("customer_code", "C2002").put("password", "sandi2002"));
        assertNotNull(store.load());
        api.post("/api/logout", new JSONObject()); assertFalse(api.hasSession()); assertNull(store.load());
        // Saves a cookie the portal does not know but that is locally valid for a minute; the
        // resulting 401 must clear it from both the api object and the store.
        store.save("portal.sid=tidak-dikenal", System.currentTimeMillis() + 60_000); api = new PortalApi(store);
        try { api.get("/api/dashboard"); fail(); } catch (PortalApi.ApiException expected) { assertEquals(401, expected.status); }
        assertFalse(api.hasSession()); assertNull(store.load());
    }

    @Test public void answerWithoutOkThrowsItsErrorUnlessLenient() throws Exception {
        Launcher.startPortal(); PortalApi api = new PortalApi(store);
        api.post("/api/login", new JSONObject().put("customer_code", "C2002").put("password", "sandi2002"));
        try { api.get("/api/netflazz/catalog"); fail(); }
        catch (PortalApi.ApiException expected) { assertEquals("Toko Digital belum aktif untuk akun Anda. Hubungi admin untuk aktivasi.", expected.getMessage()); }
        assertFalse(api.getLenient("/api/netflazz/catalog").optBoolean("ok", true));
    }

    @Test public void refusesPathsOutsideTheApi() throws Exception {
        PortalApi api = new PortalApi(store);
        // Covers another prefix, a dot segment, a fragment, a backslash and a missing leading
        // slash. No portal is started here, so only the exact message shows that the path itself
        // was refused.
        for (String path : new String[]{"/static/downloads/other.json", "/api/../admin", "/api/me#x", "/api\\me", "api/me"}) {
            try { api.get(path); fail(path); } catch (IOException expected) { assertEquals("Alamat API tidak valid.", expected.getMessage()); }
        }
    }
}
