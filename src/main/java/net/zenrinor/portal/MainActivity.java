/*
 * Builds every screen of the customer portal in code on one activity: a login form, then a shell
 * with a title bar, a refresh button and a five-item bottom bar around a scrollable page that each
 * screen clears and refills. Network calls go through PortalApi on one background thread, and
 * fetch hands each JSON result back to a renderer on the UI thread. A shared generation counter is
 * bumped by every navigation and request, and a result is drawn only while its task id still
 * matches, so late answers for screens the user has left are dropped. reloadAction remembers how
 * to rebuild the current screen for the refresh and retry buttons, and a 401 from any fetch
 * returns to login.
 */
package net.zenrinor.portal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native customer portal: login, dashboard, WiFi/ONT, service plan switching,
 * billing/invoices, Toko Digital, QRIS payment, messages, profile, update notice, and logout.
 */
public final class MainActivity extends Activity {
    /**
     * Text and accent colours are package-private so other classes in the package can share the
     * same palette.
     */
    static final int INK = Color.rgb(22, 45, 57), MUTED = Color.rgb(100, 120, 132), TEAL = Color.rgb(0, 128, 152);
    static final int BG = Color.rgb(243, 247, 249);
    private static final int ORANGE = Color.rgb(255, 145, 36);
    /**
     * The tab order here must match the switch in shell and the symbols array there. Index 2 is
     * drawn as the raised pay button rather than a normal tab.
     */
    private static final String[] TABS = {"Home", "WiFi", "Bayar", "Toko", "Profil"};

    /**
     * One worker thread runs requests one at a time in submission order, so a slow call delays
     * every later one. onDestroy shuts it down.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private PortalApi api;
    /**
     * Starts as an empty object rather than null so reads made before any login cannot fail.
     */
    private JSONObject customer = new JSONObject();
    /**
     * root is the activity's top column, rebuilt by createRoot. page is the scrollable content
     * column inside it, and every renderer clears and refills it.
     */
    private LinearLayout root, page;
    private TextView heading;
    /**
     * selected is the tab index that back and the refresh fallback use. generation is the counter
     * that each new screen or request increments and that stale compares against.
     */
    private int selected, generation;
    /**
     * signedIn decides what back does and whether returning from the QRIS screen reloads the bill.
     * updateChecked limits the update check to once per activity instance.
     */
    private boolean signedIn, updateChecked;
    /**
     * Set by each sub-screen (bill, invoices, products, inbox, message) so refresh and "Coba lagi"
     * rebuild that sub-screen. Screens that never set it keep the tab reload that shell stored.
     */
    private Runnable reloadAction;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new PortalApi(getApplicationContext());
        // On API 33 and later back gestures arrive through this callback. Older versions reach the
        // same back() through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // Startup always goes through checkSession, which either shows login at once or validates
        // the stored session first.
        checkSession();
    }

    /**
     * Validates a stored session against the server before showing the shell. While the request
     * runs, a placeholder page is shown.
     */
    private void checkSession() {
        // With no stored session there is nothing to check, so the login form is shown without a
        // network call.
        if (!api.hasSession()) { login(null); return; }
        createRoot();
        page = scrollPage(root);
        title(page, "Menghubungkan akun…", 24); note(page, "Memeriksa sesi portal pelanggan.");
        // Taking a fresh generation means that if the user leaves this screen, for example by
        // choosing another account, the answer is ignored.
        int taskId = ++generation;
        requests.execute(() -> {
            try {
                JSONObject result = api.get("/api/me");
                runOnUiThread(() -> {
                    if (stale(taskId)) return;
                    // A reply whose authenticated flag is missing or false counts as signed out.
                    // The stored session is then cleared, so the next start goes straight to
                    // login.
                    if (result.optBoolean("authenticated")) {
                        customer = object(result, "customer"); shell(0);
                    } else { api.clearSession(); login(null); }
                });
            } catch (Exception error) {
                // A network or server error keeps the stored session, because the failure may be
                // temporary. Retrying repeats the whole check, while the second button discards
                // the session.
                runOnUiThread(() -> { if (stale(taskId)) return;
                    page.removeAllViews(); title(page, "Belum terhubung", 24); note(page, error(error));
                    button(page, "Coba lagi", v -> checkSession(), true);
                    button(page, "Masuk dengan akun lain", v -> { api.clearSession(); login(null); }, false);
                });
            }
        });
    }

    /**
     * Builds the login form. A non-null notice, such as the session-expired text from failure, is
     * shown in the status line.
     */
    private void login(String notice) {
        // Incrementing generation here makes every in-flight request from the signed-in screens
        // stale, so none of them can redraw over the form.
        signedIn = false; generation++; createRoot(); page = scrollPage(root);
        LinearLayout welcome = column(); welcome.setGravity(Gravity.CENTER);
        welcome.setPadding(0, dp(14), 0, dp(12));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.portal_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Layanan Portal Pelanggan");
        welcome.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(150))); page.addView(welcome);
        title(page, "Selamat datang", 28);
        note(page, "Masuk untuk melihat layanan dan tagihan internet Anda.");
        gap(page, 20);
        LinearLayout form = card(page); label(form, "Kode pelanggan");
        EditText code = field(form, "Masukkan kode pelanggan", InputType.TYPE_CLASS_TEXT);
        code.setId(R.id.login_code); code.setSingleLine(true);
        code.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        gap(form, 12); label(form, "Password");
        EditText secret = field(form, "Masukkan password",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // With saving disabled, the password is not kept in the view's saved state when the
        // activity is recreated.
        secret.setId(R.id.login_password); secret.setSaveEnabled(false);
        secret.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        CheckBox showPassword = new CheckBox(this);
        showPassword.setText("Tampilkan password");
        showPassword.setTextSize(13); showPassword.setTextColor(MUTED); form.addView(showPassword);
        showPassword.setOnCheckedChangeListener((buttonView, checked) -> {
            // A null transformation shows the typed characters. Putting the password method back
            // hides them again. Resetting the selection keeps the cursor at the end after the
            // change.
            secret.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
            secret.setSelection(secret.length());
        });
        TextView status = text(form, notice == null ? "" : notice, 14, MUTED);
        // The polite live region lets screen readers announce errors and connection results
        // written here.
        status.setId(R.id.connection_status); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button signIn = button(form, "Masuk", null, true);
        signIn.setId(R.id.login_submit);
        signIn.setOnClickListener(v -> {
            String customerCode = code.getText().toString().trim(); String password = secret.getText().toString();
            // Both fields must be filled before anything is sent. The code is trimmed, but the
            // password is sent exactly as typed.
            if (customerCode.isEmpty() || password.isEmpty()) {
                status.setText("Isi kode pelanggan dan password terlebih dahulu."); return; }
            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(secret.getWindowToken(), 0);
            // The button stays disabled until a failure re-enables it, which prevents duplicate
            // login requests while one is in flight.
            signIn.setEnabled(false); signIn.setText("Menghubungkan…"); status.setText("");
            int taskId = ++generation;
            requests.execute(() -> {
                try {
                    JSONObject request = new JSONObject().put("customer_code", customerCode).put("password", password);
                    // After the post returns, the password entry is removed from the request
                    // object. The password field is cleared only after a successful login.
                    JSONObject result = api.post("/api/login", request); request.remove("password");
                    runOnUiThread(() -> { if (stale(taskId)) return; secret.setText("");
                        // On success, the customer object from the login reply becomes the shared
                        // customer and the Home tab opens. Any exception re-enables the button and
                        // shows the message from error().
                        customer = object(result, "customer"); shell(0); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (stale(taskId)) return; signIn.setEnabled(true); signIn.setText("Masuk");
                        status.setText(error(error)); });
                }
            });
        });
        button(page, "Periksa koneksi portal", v -> {
            // The health check reads the current generation without incrementing it. A later login
            // attempt or any navigation therefore makes this result stale, and it will not
            // overwrite the newer status.
            status.setText("Memeriksa koneksi…"); int taskId = generation;
            requests.execute(() -> { try { api.get("/api/health");
                runOnUiThread(() -> { if (!stale(taskId)) status.setText("Portal terhubung. Silakan masuk dengan akun Anda."); });
            } catch (Exception error) { runOnUiThread(() -> { if (!stale(taskId)) status.setText(error(error)); }); } });
        }, false);
        TextView support = text(page, "Lupa password? Hubungi admin", 14, TEAL); support.setGravity(Gravity.CENTER);
        gap(page, 22); TextView footer = text(page, "ACME © 2026 EXAMPLENET", 12, MUTED); footer.setGravity(Gravity.CENTER);
        // Also called from shell, but updateChecked lets only the first call per activity reach
        // the network.
        checkForUpdate();
    }

    /**
     * Rebuilds the whole signed-in frame for a tab: header, refresh button, page and bottom bar.
     * It then shows a spinner and starts that tab's request.
     */
    private void shell(int tab) {
        // Bumping generation drops results still pending from the previous tab before this tab's
        // fetch bumps it again.
        signedIn = true; selected = tab; generation++; createRoot();
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(20), dp(12), dp(12), dp(10));
        LinearLayout titleBox = column();
        TextView small = text(titleBox, getString(R.string.app_name), 11, TEAL); small.setLetterSpacing(0.12f);
        heading = text(titleBox, TABS[tab], 22, INK); heading.setTypeface(null, Typeface.BOLD);
        top.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button refresh = new Button(this);
        refresh.setText("↻"); refresh.setTextSize(25);
        refresh.setContentDescription("Muat ulang data");
        refresh.setTextColor(TEAL);
        refresh.setBackgroundColor(Color.TRANSPARENT);
        // The default reload for this frame re-runs the same tab. Sub-screens opened later replace
        // it with their own reload.
        reloadAction = () -> shell(tab);
        top.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The null fallback to the selected tab covers the case where no reload has been stored.
        refresh.setOnClickListener(v -> { if (reloadAction != null) reloadAction.run(); else shell(selected); });
        root.addView(top);
        page = scrollPage(root); page.setId(R.id.page_content);
        LinearLayout nav = new LinearLayout(this); nav.setPadding(dp(4), 0, dp(4), dp(7));
        nav.setGravity(Gravity.BOTTOM); nav.setBackgroundColor(Color.WHITE);
        String[] symbols = {"⌂", "≋", "▦", "▣", "○"};
        for (int i = 0; i < TABS.length; i++) {
            int index = i; LinearLayout item = column(); item.setGravity(Gravity.CENTER);
            // The pay item gets no top padding so its 58dp circle fits in the taller 78dp slot,
            // while the other items are 64dp high.
            item.setPadding(0, index == 2 ? 0 : dp(7), 0, dp(5));
            if (index == 2) {
                TextView pay = text(item, symbols[i], 30, Color.WHITE); pay.setGravity(Gravity.CENTER);
                pay.setBackground(round(Color.rgb(238, 35, 73), 28));
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(58), dp(58));
                buttonParams.gravity = Gravity.CENTER; pay.setLayoutParams(buttonParams);
                TextView name = text(item, TABS[i], 10, Color.rgb(238, 35, 73)); name.setGravity(Gravity.CENTER);
                item.setContentDescription("Bayar tagihan QRIS");
                // The pay button calls openQrisFromLatestBill instead of shell(2), so the current
                // frame and bottom bar stay in place while the bill is fetched.
                item.setOnClickListener(v -> openQrisFromLatestBill());
                nav.addView(item, new LinearLayout.LayoutParams(0, dp(78), 1));
            } else {
                if (i == tab) item.setBackground(round(Color.rgb(228, 246, 248), 18));
                TextView icon = text(item, symbols[i], 22, i == tab ? TEAL : MUTED); icon.setGravity(Gravity.CENTER);
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                TextView name = text(item, TABS[i], 10, i == tab ? TEAL : MUTED); name.setGravity(Gravity.CENTER);
                // Each normal item rebuilds the shell for its index. The icon is hidden from
                // accessibility, so the description carries the tab name.
                item.setContentDescription(TABS[i]); item.setOnClickListener(v -> shell(index));
                nav.addView(item, new LinearLayout.LayoutParams(0, dp(64), 1));
            }
        }
        // The spinner replaces the empty page until fetch delivers the tab's data or failure shows
        // an error.
        root.addView(nav); loading(); checkForUpdate();
        switch (tab) {
            case 0: fetch(() -> api.get("/api/dashboard"), this::dashboard); break;
            case 1: fetch(() -> api.get("/api/devices"), this::wifiOrPlans); break;
            case 2: fetch(() -> api.get("/api/pay-bill"), this::openQris); break;
            // The store catalog uses getLenient while every other tab uses get.
            case 3: fetch(() -> api.getLenient("/api/netflazz/catalog"), this::store); break;
            case 4: fetch(() -> api.get("/api/profile"), this::profile); break;
            default: break;
        }
    }

    /**
     * Renders the Home tab from the dashboard reply. Missing sub-objects become empty objects
     * through object(), so each field shows a dash instead of failing.
     */
    private void dashboard(JSONObject data) {
        page.removeAllViews(); JSONObject user = object(data, "customer"), billing = object(data, "billingInfo");
        LinearLayout hero = card(page);
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{TEAL, Color.rgb(2, 74, 97)}));
        text(hero, "Selamat datang,", 14, Color.WHITE);
        text(hero, value(user, "full_name"), 25, Color.WHITE).setTypeface(null, Typeface.BOLD);
        text(hero, "ID " + value(user, "customer_code"), 13, Color.rgb(200, 235, 241));
        gap(hero, 12); text(hero, "Layanan utama", 12, Color.rgb(200, 235, 241));
        text(hero, value(billing, "service_name"), 18, Color.WHITE);
        title(page, "Ringkasan layanan", 19); LinearLayout service = card(page);
        row(service, "Biaya paket per periode", money(billing, "total_amount"));
        row(service, "Jatuh tempo", DisplayFormat.date(value(billing, "next_billing_date")));
        row(service, "Pembayaran terakhir", DisplayFormat.date(value(billing, "last_payment_date")));
        note(service, "Nominal yang perlu dibayar tersedia pada menu Tagihan.");
        button(service, "Lihat tagihan", v -> showBill(), true);
        JSONArray accounts = data.optJSONArray("pppoeAccounts");
        // A missing account array counts as zero linked services.
        note(page, (accounts == null ? 0 : accounts.length()) + " layanan terhubung dengan akun Anda.");
        // Shows the service list from the dashboard data already loaded, with no new request. It
        // marks the WiFi tab as selected, so back returns to Home.
        button(page, "Lihat layanan", v -> { selected = 1; if (heading != null) heading.setText("Layanan"); services(data); }, false);
        title(page, "Pembayaran terbaru", 19); JSONArray payments = data.optJSONArray("recentBillPayments");
        if (payments == null || payments.length() == 0) empty("Belum ada riwayat pembayaran yang ditampilkan.");
        else for (int i = 0; i < payments.length(); i++) { JSONObject payment = payments.optJSONObject(i);
            if (payment == null) continue; LinearLayout item = card(page); label(item, value(payment, "payment_code"));
            // isNull is also true for a missing key, so payments without total_amount fall back to
            // the amount field.
            text(item, money(payment, payment.isNull("total_amount") ? "amount" : "total_amount"), 22, TEAL);
            row(item, "Status", status(value(payment, "status")));
            note(item, DisplayFormat.date(value(payment, "paid_at")));
        }
    }

    /**
     * Opens the bill under the WiFi tab index and stores itself as the reload, so refresh and
     * retry fetch the bill again.
     */
    private void showBill() {
        selected = 1; reloadAction = this::showBill; if (heading != null) heading.setText("Tagihan"); loading();
        fetch(() -> api.get("/api/pay-bill"), this::bill);
    }
    private void bill(JSONObject data) {
        // The service block is read from the key pu. Its absence only turns the Paket and account
        // rows into dashes.
        page.removeAllViews(); JSONObject service = object(data, "pu"), status = object(data, "billingStatus");
        LinearLayout bill = card(page); text(bill, "TAGIHAN ANDA", 12, MUTED); text(bill, money(data, "amount"), 34, TEAL).setTypeface(null, Typeface.BOLD);
        row(bill, "Status", value(status, "label")); row(bill, "Paket", value(service, "plan_name"));
        row(bill, "Akun layanan", value(service, "username")); row(bill, "Periode", value(data, "periodMonths") + " bulan");
        note(page, "Informasi tagihan berasal dari portal pelanggan dan mengikuti akun layanan yang dipilih sistem.");
        button(page, "Riwayat invoice", v -> invoices(0), true); button(page, "Bayar dengan QRIS", v -> {
            // The full bill reply is passed to QrisActivity as a JSON string. Request code 501 is
            // the one onActivityResult checks in order to reload the bill.
            Intent payment = new Intent(this, QrisActivity.class); payment.putExtra("quote", data.toString());
            startActivityForResult(payment, 501); }, true);
    }
    /**
     * The page check guards loading(), which clears the page. The reply is handed straight to the
     * payment screen without being drawn here.
     */
    private void openQrisFromLatestBill() { selected = 2; if (heading != null) heading.setText("Bayar"); if (page != null) loading(); fetch(() -> api.get("/api/pay-bill"), this::openQris); }
    /**
     * Launches the payment screen with the whole reply as its quote. Unlike bill, nothing is drawn
     * on the page, so the spinner stays until the user returns.
     */
    private void openQris(JSONObject data) { Intent payment = new Intent(this, QrisActivity.class); payment.putExtra("quote", data.toString()); startActivityForResult(payment, 501); }

    /**
     * Shows one page of up to 20 invoices starting at offset. The offset is stored in
     * reloadAction, so refresh reloads the same page.
     */
    private void invoices(int offset) {
        reloadAction = () -> invoices(offset); heading.setText("Riwayat invoice"); loading();
        fetch(() -> api.get("/api/invoices?limit=20&offset=" + offset), data -> {
            page.removeAllViews(); JSONArray list = data.optJSONArray("invoices");
            if (list == null || list.length() == 0) empty("Belum ada invoice pada halaman ini.");
            else for (int i = 0; i < list.length(); i++) { JSONObject invoice = list.optJSONObject(i);
                if (invoice == null) continue; LinearLayout card = card(page);
                label(card, value(invoice, "invoice_number")); text(card, money(invoice, "total_amount"), 24, TEAL);
                row(card, "Paket", value(invoice, "plan_name")); row(card, "Status", status(value(invoice, "status")));
                row(card, "Tanggal", DisplayFormat.date(value(invoice, "created_at")));
            }
            // Steps back by 20 but never below zero. For example, offset 20 goes to 0, and the
            // button is not shown at offset 0.
            if (offset > 0) button(page, "Halaman sebelumnya", v -> invoices(Math.max(0, offset - 20)), false);
            // The server's hasMore flag decides whether a next page exists. Without a pagination
            // object, a full page of exactly 20 entries is taken as a sign that more may follow.
            JSONObject pagination = data.optJSONObject("pagination"); if (pagination != null ? pagination.optBoolean("hasMore", false) : list != null && list.length() == 20)
                button(page, "Halaman berikutnya", v -> invoices(offset + 20), false);
            button(page, "Kembali ke tagihan", v -> showBill(), false);
        });
    }

    /**
     * Lists each linked internet account from data that is already loaded. A null entry in the
     * array is skipped rather than drawn as an empty card.
     */
    private void services(JSONObject data) {
        page.removeAllViews(); note(page, "Semua layanan internet yang terhubung dengan akun Anda.");
        JSONArray accounts = data.optJSONArray("pppoeAccounts");
        if (accounts == null || accounts.length() == 0) { empty("Belum ada layanan internet terdaftar."); return; }
        for (int i = 0; i < accounts.length(); i++) { JSONObject account = accounts.optJSONObject(i); if (account == null) continue;
            LinearLayout card = card(page); label(card, value(account, "service_plan_name")); text(card, value(account, "username"), 14, MUTED);
            // flag accepts true or 1, so a boolean or numeric active field both show as active.
            row(card, "Status akun", flag(account, "is_active") ? "Aktif" : "Tidak aktif"); row(card, "Pembayaran", status(value(account, "payment_status")));
            row(card, "Download / upload", value(account, "download_speed") + " / " + value(account, "upload_speed"));
            row(card, "Jatuh tempo", DisplayFormat.date(value(account, "next_billing_ymd")));
            // The ONT row appears only when the serial field is present and not null.
            if (!account.isNull("ont_serial_number")) row(card, "Perangkat ONT", value(account, "ont_serial_number"));
        }
    }

    /**
     * When the account has no devices, the WiFi tab falls through to the service plan list instead
     * of showing an empty device list.
     */
    private void wifiOrPlans(JSONObject data) {
        JSONArray devices = data.optJSONArray("devices");
        if (devices == null || devices.length() == 0) { if (heading != null) heading.setText("Service Plan");
            loading(); fetch(() -> api.get("/api/service-plans"), this::servicePlans); return; }
        page.removeAllViews(); if (heading != null) heading.setText("WiFi");
        note(page, "WiFi / ONT mengikuti data perangkat pada portal web.");
        for (int i = 0; i < devices.length(); i++) { JSONObject device = devices.optJSONObject(i); if (device == null) continue;
            LinearLayout card = card(page); label(card, value(device, "ont_serial_number")); row(card, "Username", value(device, "username"));
            row(card, "Paket", value(device, "service_plan_name")); if (!device.isNull("download_speed")) row(card, "Kecepatan", value(device, "download_speed") + " / " + value(device, "upload_speed"));
            if (!device.isNull("assigned_ip")) row(card, "IP PPPoE", value(device, "assigned_ip"));
            // Without the device's genieacs object, the status rows are replaced by a note, so
            // only devices that have it show online state, signal and SSIDs.
            JSONObject genie = device.optJSONObject("genieacs"); if (genie != null) { row(card, "Status ONT", genie.optBoolean("online") ? "Online" : "Offline");
                // The unit is appended only to real values. A missing reading stays a bare dash
                // instead of "— dBm".
                row(card, "RX Power", value(genie, "rxPower").equals("—") ? "—" : value(genie, "rxPower") + " dBm");
                row(card, "Suhu", value(genie, "temp").equals("—") ? "—" : value(genie, "temp") + " °C");
                row(card, "PON", value(genie, "pon")); row(card, "Client aktif", String.valueOf(genie.optInt("activeDevices", 0)));
                JSONArray ssids = genie.optJSONArray("ssidList"); if (ssids != null && ssids.length() > 0) { gap(card, 8); label(card, "SSID");
                    // An SSID without an enabled field is shown as active, because the default
                    // here is true.
                    for (int j = 0; j < ssids.length(); j++) { JSONObject ssid = ssids.optJSONObject(j); if (ssid != null)
                        row(card, value(ssid, "name"), ssid.optBoolean("enabled", true) ? "Aktif" : "Nonaktif"); }
                }
            } else note(card, "Data GenieACS belum tersedia untuk ONT ini.");
        }
        button(page, "Service Plan", v -> { if (heading != null) heading.setText("Service Plan"); loading(); fetch(() -> api.get("/api/service-plans"), this::servicePlans); }, false);
    }

    /**
     * Lists the customer's accounts and then every plan, with prices including tax from planPrice.
     */
    private void servicePlans(JSONObject data) {
        page.removeAllViews(); note(page, "Paket aktif dan opsi upgrade dari portal web.");
        JSONArray accounts = data.optJSONArray("pppoeAccounts"), plans = data.optJSONArray("servicePlans"); title(page, "Akun Internet Saya", 19);
        if (accounts == null || accounts.length() == 0) empty("Belum ada akun internet."); else for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i); if (account == null) continue; LinearLayout card = card(page);
            label(card, value(account, "service_plan_name")); note(card, value(account, "username"));
            row(card, "Status", flag(account, "is_active") ? "Aktif" : "Tidak aktif"); row(card, "Jatuh tempo", DisplayFormat.date(value(account, "next_billing_date")));
            row(card, "Download / upload", value(account, "download_speed") + " / " + value(account, "upload_speed"));
        }
        title(page, "Daftar Service Plan", 19);
        if (plans == null || plans.length() == 0) empty("Tidak ada paket yang dapat ditampilkan.");
        else for (int i = 0; i < plans.length(); i++) { JSONObject plan = plans.optJSONObject(i); if (plan == null) continue;
            LinearLayout card = card(page); label(card, value(plan, "name")); text(card, planPrice(plan), 22, TEAL);
            row(card, "Download / upload", value(plan, "download_speed") + " / " + value(plan, "upload_speed"));
            // Switching is offered only when exactly one account exists, because the request needs
            // a single account id. It also needs a plan with an id, and both ids must be positive.
            if (accounts != null && accounts.length() == 1 && !plan.isNull("id")) {
                JSONObject account = accounts.optJSONObject(0);
                long pppoeId = account == null ? 0 : account.optLong("id", 0); long planId = plan.optLong("id", 0);
                if (pppoeId > 0 && planId > 0) button(card, "Switch Plan", v -> confirmSwitchPlan(pppoeId, planId, value(plan, "name")), false);
            }
        }
    }
    /**
     * Asks for confirmation, then posts the chosen plan id to the account's switch-plan endpoint.
     * The server's message, or a default text, confirms the request.
     */
    private void confirmSwitchPlan(long pppoeId, long planId, String planName) {
        new AlertDialog.Builder(this).setTitle("Switch Plan?")
            .setMessage("Ajukan perubahan paket ke " + planName + "?")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Ajukan", (d, w) -> { loading();
            fetch(() -> api.post("/api/pppoe/" + pppoeId + "/switch-plan", new JSONObject().put("service_plan_id", planId)), result -> {
                    page.removeAllViews(); title(page, "Pengajuan terkirim", 23); note(page, result.optString("message", "Permintaan switch plan sudah diproses."));
                    button(page, "Kembali ke Service Plan", v2 -> { if (heading != null) heading.setText("Service Plan"); loading(); fetch(() -> api.get("/api/service-plans"), this::servicePlans); }, true);
                });
            }).show();
    }

    /**
     * Renders the store catalog. A reply whose ok flag is missing or false shows the server's
     * error and a contact button in place of categories.
     */
    private void store(JSONObject data) {
        page.removeAllViews();
        if (!data.optBoolean("ok", false)) { title(page, "Toko belum aktif", 23); note(page, data.optString("error", "Layanan Toko Digital belum aktif.")); button(page, "Hubungi Admin", v -> contactAdmin(), true); return; }
        JSONArray categories = data.optJSONArray("categories"); title(page, "Toko Digital", 23); note(page, data.optInt("total", 0) + " produk siap dibeli melalui portal.");
        if (categories == null || categories.length() == 0) { empty("Belum ada kategori produk."); return; }
        for (int i = 0; i < categories.length(); i++) { JSONObject category = categories.optJSONObject(i); if (category == null) continue;
            LinearLayout card = card(page); label(card, category.optString("label", category.optString("name", "Layanan")));
            note(card, category.optString("description", "Pilih kategori untuk melihat produk."));
            // Categories without an id get no button, since the id is needed for the product
            // request.
            String categoryId = category.optString("id", ""); if (!categoryId.isEmpty()) button(card, "Lihat produk", v -> storeProducts(categoryId, category.optString("label", category.optString("name", "Produk"))), false);
        }
    }

    /**
     * Loads products for one category and stores itself as the reload. The category is
     * URL-encoded, so spaces and symbols survive the query string.
     */
    private void storeProducts(String category, String title) {
        reloadAction = () -> storeProducts(category, title); if (heading != null) heading.setText("Toko"); loading();
        fetch(() -> api.getLenient("/api/netflazz/products?category=" + URLEncoder.encode(category, "UTF-8")), data -> {
            page.removeAllViews(); title(page, title, 23); JSONArray products = data.optJSONArray("products");
            if (products == null || products.length() == 0) { empty(data.optString("error", "Produk belum tersedia.")); return; }
            // At most 40 products are drawn, whatever the server returns.
            for (int i = 0; i < Math.min(products.length(), 40); i++) { JSONObject product = products.optJSONObject(i); if (product == null) continue;
                LinearLayout card = card(page); label(card, product.optString("name", product.optString("product_name", "Produk")));
                // Each field falls back to an alternative key, so replies that use either naming
                // render the same. For example, a missing sell_price uses price, and if both are
                // missing the price is 0.
                text(card, DisplayFormat.money(product.optString("sell_price", product.optString("price", "0"))), 21, TEAL);
                row(card, "Kode", product.optString("buyer_sku_code", product.optString("sid", "—"))); row(card, "Status", product.optBoolean("buyer_product_status", true) ? "Aktif" : "Gangguan");
                note(card, "Checkout native akan mengikuti tahap berikutnya. Untuk transaksi penuh, gunakan portal web sementara.");
            }
            button(page, "Kembali ke Toko", v -> shell(3), false);
        });
    }
    /**
     * Fetches /api/me only for the support number, then opens a wa.me link. Every non-digit is
     * removed first, so "+12 345-678" becomes "12345678".
     */
    private void contactAdmin() {
        fetch(() -> api.get("/api/me"), data -> {
            // An empty or missing number stops with a toast instead of opening a link with no
            // number.
            String whatsapp = data.optString("supportWhatsapp", ""); if (whatsapp.isEmpty()) { Toast.makeText(this, "Nomor admin belum tersedia.", Toast.LENGTH_LONG).show(); return; }
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + whatsapp.replaceAll("\\D", "")))); }
            catch (Exception error) { Toast.makeText(this, "Belum dapat membuka WhatsApp.", Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Renders the inbox and makes refresh reload it. Messages without a positive id get no read
     * button.
     */
    private void inbox(JSONObject data) {
        reloadAction = this::reloadInbox;
        page.removeAllViews(); note(page, data.optInt("unreadCount", 0) + " pesan belum dibaca"); JSONArray messages = data.optJSONArray("messages");
        if (messages == null || messages.length() == 0) { empty("Belum ada pesan dari pengelola layanan."); return; }
        for (int i = 0; i < messages.length(); i++) { JSONObject message = messages.optJSONObject(i); if (message == null) continue; long id = message.optLong("id", -1);
            LinearLayout card = card(page); text(card, flag(message, "is_read") ? "SUDAH DIBACA" : "PESAN BARU", 10, flag(message, "is_read") ? MUTED : TEAL);
            label(card, value(message, "title")); note(card, DisplayFormat.date(value(message, "created_at")));
            if (id > 0) button(card, "Baca pesan", v -> readMessage(id), false);
        }
    }
    private void reloadInbox() { if (heading != null) heading.setText("Pesan"); loading(); fetch(() -> api.get("/api/inbox"), this::inbox); }
    /**
     * Opens one message and stores itself as the reload. A message with an empty body falls back
     * to its message field, then to a dash.
     */
    private void readMessage(long id) {
        reloadAction = () -> readMessage(id); heading.setText("Pesan"); loading();
        fetch(() -> api.get("/api/inbox/" + id), data -> {
            page.removeAllViews(); JSONObject message = object(data, "message"); LinearLayout card = card(page); title(card, value(message, "title"), 22);
            note(card, value(message, "sender_name") + " · " + DisplayFormat.date(value(message, "created_at"))); String body = message.optString("body", "");
            // The HTML body is converted to plain text before display, so tags and entities become
            // readable text.
            if (body.isEmpty()) body = message.optString("message", "—"); gap(card, 12); text(card, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString(), 16, INK).setTextIsSelectable(true);
            button(page, "Kembali ke pesan", v -> { if (heading != null) heading.setText("Pesan"); loading(); fetch(() -> api.get("/api/inbox"), this::inbox); }, false);
        });
    }

    /**
     * Renders the Profile tab. It also replaces the shared customer object with the profile's
     * customer data.
     */
    private void profile(JSONObject data) {
        page.removeAllViews(); JSONObject user = object(data, "customer"); customer = user;
        LinearLayout card = card(page); title(card, value(user, "full_name"), 24); note(card, "ID " + value(user, "customer_code")); gap(card, 12);
        row(card, "Telepon", value(user, "phone")); row(card, "WhatsApp", value(user, "whatsapp")); row(card, "Email", value(user, "email"));
        row(card, "Alamat", value(user, "address")); row(card, "Kabupaten/kota", value(user, "regency_name")); row(card, "Saldo akun", money(user, "balance"));
        // The flag only adds a note; the app has no profile form.
        if (user.optBoolean("profile_incomplete")) note(card, "Data profil Anda belum lengkap. Silakan lengkapi melalui portal web.");
        button(page, "Pesan dari pengelola", v -> { if (heading != null) heading.setText("Pesan"); loading(); fetch(() -> api.get("/api/inbox"), this::inbox); }, false);
        // Logging out needs confirmation in a dialog, and only the positive button calls logout.
        button(page, "Keluar dari akun", v -> new AlertDialog.Builder(this).setTitle("Keluar dari akun?")
            .setMessage("Anda dapat masuk kembali menggunakan kode pelanggan dan password.")
            .setNegativeButton("Batal", null).setPositiveButton("Keluar", (d, w) -> logout()).show(), false);
        note(page, getString(R.string.app_name) + " 0.2.4 · Native Android"); note(page, "ACME © 2026 EXAMPLENET");
    }

    /**
     * Checks a static version manifest once per activity instance on the worker thread. A notice
     * is shown only when the manifest is newer than the installed package and that version code
     * was not dismissed before.
     */
    private void checkForUpdate() {
        if (updateChecked) return;
        updateChecked = true;
        requests.execute(() -> {
            try {
                JSONObject manifest = api.getStaticJson("/static/downloads/wifiku-version.json");
                UpdateInfo update = UpdateInfo.parse(manifest);
                PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
                // newerThan compares the manifest with the installed package information, and an
                // equal or older version ends the check silently.
                if (!update.newerThan(current)) return;
                SharedPreferences prefs = getSharedPreferences(
                        "wifiku_update_notice", MODE_PRIVATE);
                // The stored code blocks its own version and anything older. For example, with 13
                // stored, version 13 is skipped while 14 is shown.
                if (prefs.getInt("dismissedVersionCode", 0) >= update.versionCode) return;
                runOnUiThread(() -> showUpdateNotice(update, prefs));
            } catch (Exception ignored) {
                // Update notices are optional; failures are ignored.
            }
        });
    }

    /**
     * Either button records the version code, so the notice for that version is not shown again.
     * Only Download opens the link.
     */
    private void showUpdateNotice(UpdateInfo update, SharedPreferences prefs) {
        // The check runs in the background, so the activity may already be closing when the result
        // arrives, and a dialog then could not be shown.
        if (isFinishing() || isDestroyed()) return;
        String message = update.notes.isEmpty() ? "Versi baru WifiKu sudah tersedia."
                : "Versi baru WifiKu sudah tersedia.\n\n" + update.notes;
        new AlertDialog.Builder(this)
                .setTitle("Update WifiKu " + update.versionName)
                .setMessage(message)
                .setNegativeButton("Nanti", (d, w) -> prefs.edit()
                        .putInt("dismissedVersionCode", update.versionCode).apply())
                .setPositiveButton("Download", (d, w) -> {
                    prefs.edit().putInt("dismissedVersionCode", update.versionCode).apply();
                    try {
                        // A device with no app for the link's URL raises
                        // ActivityNotFoundException, and the catch turns it into a toast.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(this, "Browser tidak tersedia untuk membuka link update.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Ends the session on the server and then on the device. The local session is cleared in
     * finally, so a failed server call still signs the user out here.
     */
    private void logout() {
        loading(); int taskId = ++generation;
        requests.execute(() -> { boolean remote = true; try { api.post("/api/logout", new JSONObject()); }
            catch (Exception ignored) { remote = false; } finally { api.clearSession(); }
            // The extra notice appears only when the server call failed. It tells the user the
            // server session will expire on its own.
            boolean confirmed = remote; runOnUiThread(() -> { if (!stale(taskId)) { login(confirmed ? null : "Anda telah keluar pada perangkat ini. Sesi server akan mengikuti masa berlakunya."); } });
        });
    }

    /**
     * Job may throw any exception, so URL encoding, JSON building and network errors all reach the
     * same error path.
     */
    private interface Job { JSONObject run() throws Exception; }
    private interface Done { void accept(JSONObject data) throws Exception; }
    /**
     * The runner for the signed-in screens: it takes a fresh generation, runs the job off the UI
     * thread, and passes the result to the renderer only if nothing newer has started. Both job
     * and renderer exceptions go to failure.
     */
    private void fetch(Job job, Done done) { int taskId = ++generation; requests.execute(() -> {
        try { JSONObject data = job.run(); runOnUiThread(() -> { if (stale(taskId)) return; try { done.accept(data); } catch (Exception error) { failure(error); } }); }
        catch (Exception error) { runOnUiThread(() -> { if (!stale(taskId)) failure(error); }); }
    });}
    private void failure(Exception error) {
        // Status 401 means the session is no longer valid, so every screen that uses fetch returns
        // to login with an expiry notice.
        if (error instanceof PortalApi.ApiException && ((PortalApi.ApiException) error).status == 401) { login("Sesi berakhir. Silakan masuk kembali."); return; }
        page.removeAllViews(); title(page, "Belum dapat memuat data", 23); note(page, error(error));
        // Retry repeats the current sub-screen through reloadAction, or else reloads the selected
        // tab.
        button(page, "Coba lagi", v -> { if (reloadAction != null) reloadAction.run(); else shell(selected); }, true);
    }
    /**
     * A task is stale once the activity is closing or destroyed, or once any later screen or
     * request has changed generation.
     */
    private boolean stale(int taskId) { return isFinishing() || isDestroyed() || taskId != generation; }
    /**
     * Server errors show their own message. Any other exception, such as a lost connection or a
     * parse failure, gets the generic connection text.
     */
    static String error(Exception error) { return error instanceof PortalApi.ApiException ? error.getMessage() : "Koneksi belum berhasil. Periksa internet lalu coba kembali."; }
    /**
     * From any tab but Home, back returns to Home. From Home or the login form, the task moves to
     * the background and the activity is not finished.
     */
    private void back() { if (signedIn && selected != 0) shell(0); else moveTaskToBack(true); }
    @Override @SuppressWarnings("deprecation")
    public void onBackPressed() { back(); }
    /**
     * Returning from the payment screen with code 501 reloads the bill whatever the result code,
     * so the status shown matches the server after paying.
     */
    @Override public void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 501 && signedIn) showBill(); }
    /**
     * Bumping generation first makes callbacks already queued on the UI thread stale. shutdownNow
     * then interrupts the running request and drops queued ones.
     */
    @Override protected void onDestroy() { generation++; requests.shutdownNow(); super.onDestroy(); }

    private void createRoot() {
        // Pad the activity root by the system bar, cutout and keyboard insets
        // so content and the bottom navigation are not hidden behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // The focusable root takes initial focus through requestFocus below, so no input field is
        // focused automatically when a screen is built.
        root = column(); root.setBackgroundColor(BG); root.setFocusableInTouchMode(true);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
            // The insets are returned unchanged after padding, so child views can still see them.
            return insets;
        });
        setContentView(root); root.requestFocus();
    }
    /**
     * Wraps a padded column in a ScrollView that takes all remaining height, with weight 1 and
     * height 0. The bottom bar added after it stays at the bottom.
     */
    private LinearLayout scrollPage(LinearLayout parent) { ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); LinearLayout content = column(); content.setPadding(dp(20), dp(12), dp(20), dp(24)); scroller.addView(content);
        parent.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); return content; }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * A white rounded card with margins, added to the parent. Its inner column is returned for
     * content.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(round(Color.WHITE, 20)); card.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, dp(12)); parent.addView(card, params); return card; }
    private GradientDrawable round(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setLineSpacing(dp(3), 1); parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return view; }
    private void title(LinearLayout parent, String value, int size) { TextView view = text(parent, value, size, INK); view.setTypeface(null, Typeface.BOLD); view.setPadding(0, dp(6), 0, dp(6)); }
    private void label(LinearLayout parent, String value) { TextView view = text(parent, value, 16, INK); view.setTypeface(null, Typeface.BOLD); }
    private void note(LinearLayout parent, String value) { TextView view = text(parent, value, 13, MUTED); view.setPadding(0, dp(6), 0, dp(6)); }
    /**
     * A label and value pair with a gap above. The value is selectable, so users can copy codes
     * and numbers.
     */
    private void row(LinearLayout parent, String name, String value) { gap(parent, 8); text(parent, name, 12, MUTED); text(parent, value, 16, INK).setTextIsSelectable(true); }
    private void gap(LinearLayout parent, int heightDp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp))); }
    private Button button(LinearLayout parent, String value, View.OnClickListener listener, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(15);
        button.setTextColor(primary ? Color.WHITE : TEAL);
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? TEAL : Color.rgb(228, 242, 245)));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        params.setMargins(0, dp(9), 0, dp(4)); parent.addView(button, params); return button; }
    private EditText field(LinearLayout parent, String hint, int type) {
        // Single line first: setSingleLine after a password input type would show the password in plain text.
        EditText input = new EditText(this); input.setHint(hint); input.setTextSize(16); input.setSingleLine(true); input.setInputType(type);
        input.setPadding(dp(12), dp(10), dp(12), dp(10)); input.setTextColor(INK); input.setBackground(round(BG, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
        params.setMargins(0, dp(8), 0, dp(4)); parent.addView(input, params); return input; }
    /**
     * Replaces the page content with a spinner and a loading note. It must be called only after
     * page exists.
     */
    private void loading() { page.removeAllViews(); ProgressBar bar = new ProgressBar(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(36)); params.gravity = Gravity.CENTER;
        params.setMargins(0, dp(30), 0, dp(12)); page.addView(bar, params); note(page, "Memuat data dari portal…"); }
    /**
     * Shows an empty-state message in a card on the current page.
     */
    private void empty(String message) { LinearLayout card = card(page); note(card, message); }
    /**
     * Converts dp to pixels using the screen density. For example, 48dp at density 2.75 is 132
     * pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A missing or non-object entry becomes an empty object, so the value lookups that follow
     * return dashes instead of failing.
     */
    private static JSONObject object(JSONObject parent, String key) { JSONObject value = parent.optJSONObject(key); return value == null ? new JSONObject() : value; }
    /**
     * Missing keys, JSON null and empty strings all display as a dash, which lets callers compare
     * against that dash to detect absent readings.
     */
    private static String value(JSONObject parent, String key) { return parent.isNull(key) || !parent.has(key) || parent.optString(key).isEmpty() ? "—" : parent.optString(key); }
    private static String money(JSONObject parent, String key) { return DisplayFormat.money(value(parent, key)); }
    /**
     * Only the string forms true and 1 count as set. false, 0, missing and other values count as
     * unset.
     */
    private static boolean flag(JSONObject parent, String key) { String value = parent.optString(key); return value.equals("true") || value.equals("1"); }
    /**
     * Uses price, or selling_price when price is missing or not a number, then adds the tax
     * percent and rounds. For example, base 100000 with 11 percent gives 100000 + 11000 = 111000.
     */
    private static String planPrice(JSONObject plan) {
        double base = plan.optDouble("price", plan.optDouble("selling_price", 0));
        double ppn = plan.optDouble("ppn_percent", 0); return DisplayFormat.money(String.valueOf(Math.round(base + (base * ppn / 100.0)))); }
    /**
     * Maps server status codes to Indonesian labels, ignoring letter case. Unknown codes,
     * including the dash for a missing status, are returned unchanged.
     */
    static String status(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "paid": case "success": return "Lunas"; case "unpaid": case "sent": return "Belum lunas";
            case "pending": return "Menunggu"; case "expired": return "Kedaluwarsa"; default: return value;
        }
    }
}
