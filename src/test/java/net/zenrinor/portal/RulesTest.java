/*
 * Tests the rules the screens rely on: which update notices UpdateInfo accepts, how DisplayFormat
 * renders money and dates or falls back to a dash, and which addresses NavigationPolicy treats as
 * the portal or as allowed outside links. Each test checks good inputs and then a set of bad ones,
 * expecting IllegalArgumentException, a dash or false.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public rules the jobs rest on: update notices, display formats and navigation (job 21). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * SHA is 64 hex characters; its upper-case copy must be accepted too.
     */
    private static final String APK = "https://portal.isp.example/static/downloads/wifiku-0.2.5.apk", SHA = "ab".repeat(32);

    @Test public void updateInfoTakesOnlyPortalApkWithHashAndVersion() {
        PackageInfo installed = new PackageInfo(); installed.versionCode = 24;
        // Newer means a versionCode above the installed 24, so 25 passes and 24 does not.
        assertTrue(UpdateInfo.fromFields(25, "0.2.5", APK, "", SHA.toUpperCase()).newerThan(installed));
        assertFalse(UpdateInfo.fromFields(24, "0.2.4", APK, "", SHA).newerThan(installed));
        // Each row breaks one rule: a zero version code, a blank name, plain http, another host, a
        // path outside /static/downloads/, a file not ending in .apk, a 63-character hash and a
        // non-hex hash.
        String[][] bad = {{"0", "0.2.5", APK, SHA}, {"25", " ", APK, SHA}, {"25", "0.2.5", "http://portal.isp.example/static/downloads/a.apk", SHA},
            {"25", "0.2.5", "https://evil.example/static/downloads/a.apk", SHA}, {"25", "0.2.5", "https://portal.isp.example/files/a.apk", SHA},
            {"25", "0.2.5", "https://portal.isp.example/static/downloads/a.zip", SHA}, {"25", "0.2.5", APK, SHA.substring(1)}, {"25", "0.2.5", APK, "zz" + SHA.substring(2)}};
        for (String[] fields : bad) {
            try { UpdateInfo.fromFields(Integer.parseInt(fields[0]), fields[1], fields[2], "", fields[3]); fail(String.join(" ", fields)); }
            catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void formatsMoneyAndDatesOrShowsDash() {
        // Dots group thousands and a comma marks decimals rounded to two places: 1234.567 becomes
        // Rp 1.234,57, while text with a prefix such as "Rp 10" gives a dash.
        assertEquals("Rp 1.234.567", DisplayFormat.money("1234567"));
        assertEquals("Rp 1.234,57", DisplayFormat.money("1234.567"));
        assertEquals("—", DisplayFormat.money("Rp 10"));
        assertEquals("—", DisplayFormat.money(null));
        assertEquals("01 Des 2026", DisplayFormat.date("2026-12-01"));
        // 20:00 UTC shows as 02 Des, while 23:00 at +07:00 (16:00 UTC) stays on 01 Des. Dates are
        // therefore shown in a zone at least four and under eight hours ahead of UTC.
        assertEquals("02 Des 2026", DisplayFormat.date("2026-12-01T20:00:00Z"));
        assertEquals("01 Des 2026", DisplayFormat.date("2026-12-01T23:00:00+07:00"));
        for (String bad : new String[]{null, "", "null", "2026-12", "kemarin"}) assertEquals("—", DisplayFormat.date(bad));
    }

    @Test public void navigationKnowsPortalAndAllowedLinks() {
        // Host case is ignored and an explicit 443 counts as the same portal. Plain http, another
        // port, user info, a longer host and text that is not an address are all refused.
        assertTrue(NavigationPolicy.isPortal("https://PORTAL.isp.example:443/api/me"));
        for (String other : new String[]{"http://portal.isp.example/", "https://portal.isp.example:8443/", "https://user@portal.isp.example/",
                "https://portal.isp.example.evil.example/", "bukan alamat"}) assertFalse(other, NavigationPolicy.isPortal(other));
        // Allowed links are https wa.me without user info, tel, mailto and whatsapp. http, user
        // info, javascript, relative paths and intent links are rejected.
        for (String link : new String[]{"https://wa.me/6281234567890", "tel:+62812", "mailto:cs@isp.example", "whatsapp://send?phone=62812"})
            assertTrue(link, NavigationPolicy.isExternal(link));
        for (String link : new String[]{"http://wa.me/62", "https://user@wa.me/62", "javascript:alert(1)", "/api/me", "intent://x"})
            assertFalse(link, NavigationPolicy.isExternal(link));
    }
}
