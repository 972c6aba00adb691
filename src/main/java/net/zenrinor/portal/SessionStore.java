package net.zenrinor.portal;

import android.content.Context;
import android.content.SharedPreferences;

/** Menyimpan cookie sesi portal beserta batas berlakunya di SharedPreferences privat. */
final class SessionStore {
    private final SharedPreferences prefs;

    SessionStore(Context context) { prefs = context.getSharedPreferences("portal_session", Context.MODE_PRIVATE); }

    /** The stored cookie, or null when there is none or its expiry has passed. */
    String load() {
        String cookie = prefs.getString("cookie", null);
        if (cookie == null || System.currentTimeMillis() >= prefs.getLong("expiresAt", 0)) return null;
        return cookie;
    }

    void save(String cookie, long expiresAtMillis) { prefs.edit().putString("cookie", cookie).putLong("expiresAt", expiresAtMillis).apply(); }

    void clear() { prefs.edit().clear().apply(); }
}
