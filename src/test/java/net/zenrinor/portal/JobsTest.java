/*
 * Runs each user-facing job end to end under Robolectric. Each test starts from MainActivity,
 * drives the app only through Launcher's text steps, and then asserts on the flattened screen
 * text. freshPortal calls Launcher.startPortal before every test, which restarts the portal
 * process Launcher launched, so changes such as a plan switch or a paid bill start over. signIn
 * clears the stored session so every sign-in goes through the form. find locates the first view of
 * a type anywhere in the top window.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job of ../shared/jobs.md, each from the app's start against a fresh stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Heading of the login screen; tests tell whether the app sent the user to sign in by whether
     * this text is present or absent.
     */
    private static final String LOGIN = "Masuk untuk melihat layanan";

    @Before public void freshPortal() throws Exception { Launcher.startPortal(); }

    /**
     * Clearing the session store keeps a cookie from an earlier sign-in from skipping the form. An
     * update dialog, if shown, is dismissed with Nanti so the typing reaches the login fields.
     */
    private static void signIn(String code, String password) throws Exception {
        new SessionStore(RuntimeEnvironment.getApplication()).clear();
        Launcher.start(); if (Launcher.screen().contains("[dialog]")) Launcher.step("tap Nanti");
        Launcher.steps("type login_code " + code + "; type login_password " + password + "; tap Masuk");
    }

    /**
     * Each missing text fails with the whole screen in the message, so a failing step shows what
     * was actually on screen.
     */
    private static void shows(String... texts) {
        String screen = Launcher.screen();
        for (String text : texts) assertTrue("\"" + text + "\" tidak tampil:\n" + screen, screen.contains(text));
    }

    private static void hides(String text) { assertFalse(Launcher.screen().contains(text)); }

    /**
     * With the portal stopped and no session, the login screen must still appear. The absence of
     * Belum terhubung is what this test takes as no request having been made, and the logo check
     * needs an ImageView that has a drawable.
     */
    @Test public void startWithoutSessionShowsLoginWithoutRequest() throws Exception {
        Launcher.stopPortal(); Launcher.start();
        shows(LOGIN, "[Masukkan kode pelanggan]", "[Masukkan password]", "Masuk", "Periksa koneksi portal"); hides("Belum terhubung");
        assertNotNull(find(ImageView.class).getDrawable());
    }

    @Test public void checksPortalConnection() throws Exception {
        Launcher.start(); Launcher.step("tap Periksa koneksi portal"); shows("Portal terhubung.");
        Launcher.stopPortal(); Launcher.step("tap Periksa koneksi portal"); shows("Koneksi belum berhasil.");
    }

    /**
     * Three attempts on one screen: empty fields are refused with a prompt, a wrong password keeps
     * the login heading, and the right one reaches the dashboard.
     */
    @Test public void signsInAndRefusesEmptyFieldOrWrongPassword() throws Exception {
        Launcher.start(); Launcher.step("tap Masuk"); shows("Isi kode pelanggan dan password terlebih dahulu.");
        Launcher.steps("type login_code C1001; type login_password salah; tap Masuk"); shows("Kode pelanggan atau password salah.", LOGIN);
        Launcher.steps("type login_password rahasia123; tap Masuk"); shows("Budi Santoso"); hides(LOGIN);
    }

    /**
     * Toggling works through the transformation method: a password method while hidden, null while
     * shown, and a password method again after the second tap.
     */
    @Test public void showsAndHidesPassword() throws Exception {
        Launcher.start(); EditText password = Launcher.top().findViewById(R.id.login_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Launcher.step("tap Tampilkan password"); assertNull(password.getTransformationMethod());
        Launcher.step("tap Tampilkan password"); assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Starting again reuses the stored cookie. After the portal restarts it no longer knows that
     * session, so the next start lands on login.
     */
    @Test public void resumesStoredSessionUntilPortalDropsIt() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.start(); shows("Budi Santoso"); hides(LOGIN);
        Launcher.startPortal(); Launcher.start(); shows(LOGIN);
    }

    /**
     * The portal is stopped for both starts. A cookie whose expiry has passed is dropped by
     * SessionStore.load, so login shows without Belum terhubung. A cookie still valid for a minute
     * is used, its request fails, and Belum terhubung appears.
     */
    @Test public void storedSessionPastItsExpiryIsNotUsed() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        Launcher.stopPortal();
        store.save("portal.sid=lama", System.currentTimeMillis() - 1_000); Launcher.start(); shows(LOGIN); hides("Belum terhubung");
        store.save("portal.sid=lama", System.currentTimeMillis() + 60_000); Launcher.start(); shows("Belum terhubung");
    }

    @Test public void homeShowsDashboard() throws Exception {
        signIn("C1001", "rahasia123");
        // Money and dates appear here as DisplayFormat renders them, for example Rp 222.000 and 05
        // Jan 2027.
        shows("Budi Santoso", "ID C1001", "Rumah 30 Mbps", "Rp 222.000", "05 Jan 2027", "05 Nov 2026", "1 layanan terhubung", "PAY-20261004-0031", "Lunas");
    }

    @Test public void listsLinkedServices() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap Lihat layanan");
        // The trailing newline in "Layanan\n" requires a screen line that ends in Layanan, rather
        // than the word appearing anywhere in a text.
        shows("Layanan\n", "Rumah 30 Mbps", "budi.sukajadi", "Aktif", "Belum lunas", "30 Mbps / 15 Mbps", "05 Jan 2027", "ZTEGC8A1B2C3");
        Launcher.step("back"); shows("Lihat tagihan");
    }

    @Test public void showsBill() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap Lihat tagihan");
        shows("TAGIHAN ANDA", "Rp 222.000", "Belum lunas", "Rumah 30 Mbps", "budi.sukajadi", "1 bulan");
    }

    @Test public void pagesInvoices() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.steps("tap Lihat tagihan; tap Riwayat invoice");
        // Counts occurrences of INV-: splitting with limit -1 keeps trailing empty pieces, so the
        // number of pieces minus one equals the number of matches. The two pages hold 20 and 5
        // invoices.
        assertEquals(20, Launcher.screen().split("INV-", -1).length - 1); shows("Halaman berikutnya"); hides("Halaman sebelumnya");
        Launcher.step("tap Halaman berikutnya");
        assertEquals(5, Launcher.screen().split("INV-", -1).length - 1); shows("Halaman sebelumnya"); hides("Halaman berikutnya");
        Launcher.step("tap Kembali ke tagihan"); shows("TAGIHAN ANDA");
    }

    /**
     * For C1001 the WiFi tab shows a device with its readings and two networks. For C2002 the same
     * tab shows the plan list for its two accounts instead, with no Switch Plan button.
     */
    @Test public void showsDevicesOrPlansWithoutThem() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap WiFi");
        shows("ZTEGC8A1B2C3", "Online", "-19.5 dBm", "48 °C", "BUDI-WIFI\nAktif", "BUDI-WIFI-5G\nNonaktif");
        signIn("C2002", "sandi2002"); Launcher.step("tap WiFi");
        shows("Daftar Service Plan", "siti.griya", "siti.toko"); hides("Switch Plan");
    }

    /**
     * The switch is followed to the end: the confirmation dialog, Ajukan sending it, and the plan
     * list then showing the new plan as current.
     */
    @Test public void switchesPlan() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.steps("tap WiFi; tap Service Plan");
        shows("Akun Internet Saya\nRumah 30 Mbps", "Rp 166.500", "Rp 222.000", "Rp 333.000");
        Launcher.step("tap Switch Plan"); shows("Ajukan perubahan paket ke Rumah 20 Mbps?");
        Launcher.step("tap Ajukan"); shows("Pengajuan terkirim", "diubah ke Rumah 20 Mbps");
        Launcher.step("tap Kembali ke Service Plan"); shows("Akun Internet Saya\nRumah 20 Mbps");
    }

    /**
     * Pays through the whole loop. The QR must hold a real bitmap, the payment code is cut from
     * the screen, and the test itself posts the portal's callback marking that code paid before
     * tapping the status check.
     */
    @Test public void paysBillByQris() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap Bayar");
        shows("Bayar dengan QRIS", "Nominal\nRp 222.000", "Status: Menunggu");
        assertNotNull(((BitmapDrawable) find(ImageView.class).getDrawable()).getBitmap());
        // Splitting on the label and then on the first newline takes the value line that
        // QrisActivity.row places directly under it.
        String screen = Launcher.screen(), code = screen.split("Kode pembayaran\n")[1].split("\n")[0];
        HttpURLConnection callback = (HttpURLConnection) new URL(NavigationPolicy.HOME + "api/qris/callback").openConnection();
        callback.setRequestMethod("POST"); callback.setDoOutput(true); callback.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = callback.getOutputStream()) { out.write(new JSONObject().put("payment_code", code).put("status", "paid").toString().getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, callback.getResponseCode());
        Launcher.step("tap Cek status pembayaran"); shows("Pembayaran berhasil");
        Launcher.step("tap Selesai"); shows("TAGIHAN ANDA", "Status\nLunas");
        // Once paid, the bill needs no payment, so a second QRIS attempt fails at charge creation
        // and QrisActivity shows its failure page with Coba lagi; Tutup returns to the bill.
        Launcher.step("tap Bayar dengan QRIS"); shows("Tidak ada tagihan yang perlu dibayar.", "Coba lagi");
        Launcher.step("tap Tutup"); shows("TAGIHAN ANDA");
    }

    /**
     * A customer with the store active sees its products; one without sees the notice. Hubungi
     * Admin opens a WhatsApp link, which Launcher records in opened instead of leaving the app.
     */
    @Test public void listsStoreOrContactsAdmin() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap Toko"); shows("Toko Digital", "3 produk siap dibeli", "Pulsa", "Paket Data");
        signIn("C2002", "sandi2002"); Launcher.step("tap Toko"); shows("Toko belum aktif", "Toko Digital belum aktif untuk akun Anda.");
        Launcher.step("tap Hubungi Admin"); assertEquals("https://wa.me/6281234567890", Launcher.opened);
    }

    @Test public void listsStoreProducts() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.steps("tap Toko; tap Lihat produk");
        // "ISAT25\nStatus\nGangguan" checks that the status row comes directly after that
        // product's code.
        shows("Telkomsel 10.000", "Rp 11.500", "TSEL10", "Indosat 25.000", "Rp 26.200", "ISAT25\nStatus\nGangguan");
        Launcher.step("tap Kembali ke Toko"); shows("Toko Digital");
    }

    @Test public void showsProfile() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap Profil");
        shows("0812-1111-2222", "budi.santoso@contoh.id", "Jl. Merdeka No. 17", "Kota Bandung", "Saldo akun\nRp 25.000", "WifiKu 0.2.4");
    }

    @Test public void readsMessage() throws Exception {
        // Reading one message lowers the unread count from 2 to 1, and its body must show as text
        // with no raw <b> tag.
        signIn("C1001", "rahasia123"); Launcher.steps("tap Profil; tap Pesan dari pengelola"); shows("2 pesan belum dibaca");
        Launcher.step("tap Baca pesan"); shows("NOC Zenrinor", "Pemeliharaan jaringan pada 12 Desember 2026 pukul"); hides("<b>");
        Launcher.step("tap Kembali ke pesan"); shows("1 pesan belum dibaca");
    }

    /**
     * Logout is tried twice. With the portal running, it shows no device-only notice and a restart
     * stays logged out. After a portal restart has forgotten the session, logout still signs out
     * on this device and says so.
     */
    @Test public void logsOutEvenWhenPortalFails() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.steps("tap Profil; tap Keluar dari akun; tap Keluar"); shows(LOGIN); hides("Anda telah keluar");
        Launcher.start(); shows(LOGIN);
        signIn("C1001", "rahasia123"); Launcher.step("tap Profil"); Launcher.startPortal();
        Launcher.steps("tap Keluar dari akun; tap Keluar"); shows(LOGIN, "Anda telah keluar pada perangkat ini.");
    }

    /**
     * The update notice shows until Nanti is tapped, and that dismissal survives a restart.
     * Clearing the wifiku_update_notice preferences brings it back, so Download can be tapped and
     * its APK link checked.
     */
    @Test public void offersUpdateUntilDismissed() throws Exception {
        Launcher.start(); shows("Update WifiKu 0.2.5", "Perbaikan tampilan tagihan");
        Launcher.step("tap Nanti"); hides("[dialog]"); Launcher.start(); hides("[dialog]");
        Launcher.top().getSharedPreferences("wifiku_update_notice", 0).edit().clear().commit();
        Launcher.start(); Launcher.step("tap Download");
        assertEquals("https://portal.isp.example/static/downloads/wifiku-0.2.5.apk", Launcher.opened);
    }

    /**
     * With the portal stopped, reload fails with a retry page. Restarting the portal forgets the
     * session, so Coba lagi gets a 401 and sends the user to login with the session-ended message.
     */
    @Test public void retriesAndSendsExpiredSessionToLogin() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.stopPortal(); Launcher.step("tap Muat ulang data");
        shows("Belum dapat memuat data", "Koneksi belum berhasil.");
        Launcher.startPortal(); Launcher.step("tap Coba lagi"); shows(LOGIN, "Sesi berakhir. Silakan masuk kembali.");
    }

    /**
     * The first back from a tab returns home; the second moves the task to the background instead
     * of finishing it.
     */
    @Test public void backGoesHomeThenToBackground() throws Exception {
        signIn("C1001", "rahasia123"); Launcher.step("tap WiFi"); Launcher.step("back"); shows("Lihat tagihan");
        assertFalse(shadowOf(Launcher.top()).isTaskMovedToBack());
        Launcher.step("back"); assertTrue(shadowOf(Launcher.top()).isTaskMovedToBack());
    }

    private static <T> T find(Class<T> type) { return find(Launcher.top().getWindow().getDecorView(), type); }
    /**
     * Searches depth-first: the view itself first, then each child in order, so the first match in
     * layout order wins, and null comes back when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
        return null;
    }
}
