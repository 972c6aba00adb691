/*
 * Shows the QRIS payment screen for a bill. On start it asks the portal for a charge, then draws
 * the returned QR string as a bitmap along with the code, amount and expiry, and lets the user
 * check the charge's status until it is paid or expired. Every portal call goes through fetch,
 * which runs it on the single background executor and hands the answer to the UI thread. There
 * each screen state rebuilds the one vertical layout held in page from scratch. A failure replaces
 * the page with a retry button that repeats the failed step, except a 401, which just finishes the
 * screen.
 */
package net.zenrinor.portal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static net.zenrinor.portal.MainActivity.BG;
import static net.zenrinor.portal.MainActivity.INK;
import static net.zenrinor.portal.MainActivity.MUTED;
import static net.zenrinor.portal.MainActivity.TEAL;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Pembayaran tagihan dengan QRIS: membuat kode, menampilkan QR, dan memeriksa statusnya. */
public final class QrisActivity extends Activity {
    /** One background thread, as in MainActivity, so portal calls run one after another. */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    /**
     * Built in onCreate from the application context and called only inside the Job lambdas, so
     * its requests run on the executor thread.
     */
    private PortalApi api;
    /**
     * Holds the bill answer that header reads amount, periodMonths and the pu object from. When
     * the extra cannot be parsed it becomes an empty object, so the optString defaults apply
     * instead of a crash.
     */
    private JSONObject quote;
    /**
     * Root of every page: each screen state clears it and then adds views in order, so the order
     * of helper calls is the order on screen.
     */
    private LinearLayout page;

    /**
     * These let background work and UI handlers throw checked exceptions, so fetch can send any
     * failure, from either side, to the retry page.
     */
    private interface Job { JSONObject run() throws Exception; }
    private interface Done { void accept(JSONObject data) throws Exception; }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new PortalApi(getApplicationContext());
        // The bill answer from /api/pay-bill, passed by MainActivity as JSON text.
        try { quote = new JSONObject(String.valueOf(getIntent().getStringExtra("quote"))); } catch (Exception ignored) { quote = new JSONObject(); }
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setBackgroundColor(BG);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroller.addView(page); setContentView(scroller);
        // The charge is requested at once, so the first page is the bill header with a waiting
        // note until the answer arrives.
        createCharge();
    }

    private void createCharge() {
        header(); note("Membuat kode QRIS…");
        // Posts an empty body. The retry is createCharge itself, which redraws the header and
        // posts a new charge rather than repeating a half-finished one.
        fetch(() -> api.post("/api/pay-bill/qris", new JSONObject()), this::showCharge, this::createCharge);
    }

    private void header() {
        // Every page starts with removeAllViews here. A missing pu object becomes an empty one, so
        // plan and username fall back to a dash.
        page.removeAllViews(); JSONObject service = quote.optJSONObject("pu"); if (service == null) service = new JSONObject();
        text("Bayar dengan QRIS", 23, INK).setTypeface(null, Typeface.BOLD);
        text(DisplayFormat.money(quote.optString("amount", "")), 32, TEAL).setTypeface(null, Typeface.BOLD);
        row("Paket", service.optString("plan_name", "—")); row("Akun layanan", service.optString("username", "—"));
        row("Periode", quote.optString("periodMonths", "—") + " bulan");
    }

    private void showCharge(JSONObject data) throws Exception {
        // getJSONObject and getString throw when payment, payment_code or qr_string is absent.
        // fetch catches that throw from done.accept and shows the failure page, whose retry
        // creates a new charge.
        JSONObject payment = data.getJSONObject("payment"); String code = payment.getString("payment_code");
        // The bitmap is 240 dp square inside a view 260 dp tall, which leaves a margin above and
        // below the code.
        header(); ImageView qr = new ImageView(this); qr.setImageBitmap(qrImage(payment.getString("qr_string"), dp(240)));
        qr.setContentDescription("Kode QRIS " + code); page.addView(qr, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260)));
        row("Kode pembayaran", code); row("Nominal", DisplayFormat.money(payment.optString("amount", "")));
        row("Berlaku sampai", DisplayFormat.date(payment.optString("expires_at", "")));
        note("Pindai QR dengan aplikasi bank atau e-wallet, lalu periksa status pembayaran.");
        // The status view is kept and handed to checkStatus, so a still-pending answer only
        // rewrites this line instead of rebuilding the page.
        TextView status = text("Status: " + MainActivity.status(payment.optString("status", "pending")), 15, INK);
        button("Cek status pembayaran", v -> checkStatus(code, status), true);
        button("Tutup", this::close, false);
    }

    private void checkStatus(String code, TextView status) {
        status.setText("Memeriksa status pembayaran…");
        // The payment code goes straight into the path. On failure the retry runs this same check
        // again with the same code and view.
        fetch(() -> api.get("/api/pay-bill/qris/" + code), data -> {
            String state = data.getJSONObject("payment").optString("status", "");
            // There are three outcomes. Paid replaces the page with a success message whose button
            // returns RESULT_OK. Expired redraws the header and offers a new charge. Any other
            // state, including a missing one read as empty, only rewrites the status line.
            if (state.equals("paid")) {
                page.removeAllViews(); text("Pembayaran berhasil", 23, INK).setTypeface(null, Typeface.BOLD);
                note("Terima kasih, pembayaran " + code + " sudah diterima.");
                button("Selesai", v -> { setResult(RESULT_OK); finish(); }, true);
            } else if (state.equals("expired")) {
                header(); note("Status: " + MainActivity.status(state) + ". QRIS " + code + " tidak berlaku lagi, buat QRIS baru untuk membayar.");
                button("Buat QRIS baru", v -> createCharge(), true); button("Tutup", this::close, false);
            } else status.setText("Status: " + MainActivity.status(state) + ". Pembayaran belum diterima.");
        }, () -> checkStatus(code, status));
    }

    /** Encodes the QRIS payload as a black-on-white QR bitmap. */
    private static Bitmap qrImage(String payload, int size) throws Exception {
        // QRCodeWriter scales the modules to fill a size-by-size matrix. For 240 dp at density 2,
        // size is 480, and the pixel array holds 480 × 480 = 230,400 ints.
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        // Pixels are stored row by row: (x, y) lands at y * size + x, so x = 3, y = 2 with size
        // 480 goes to index 963.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /** Runs job in the background; done or the failure page runs only while the screen is alive. */
    private void fetch(Job job, Done done, Runnable retry) { requests.execute(() -> {
        // Both the answer and the failure are handled only while alive(), so nothing is drawn once
        // the screen is finishing or destroyed. An exception thrown inside done.accept reaches the
        // same failure page as a failed request.
        try { JSONObject data = job.run(); runOnUiThread(() -> { if (alive()) try { done.accept(data); } catch (Exception error) { failure(error, retry); } }); }
        catch (Exception error) { runOnUiThread(() -> { if (alive()) failure(error, retry); }); }
    });}
    private void failure(Exception error, Runnable retry) {
        // A 401 ends the screen; the bill reload in MainActivity then leads to the login screen.
        if (error instanceof PortalApi.ApiException && ((PortalApi.ApiException) error).status == 401) { finish(); return; }
        // Other errors show the text from MainActivity.error, with a retry that reruns exactly the
        // step that failed and a close button.
        page.removeAllViews(); text("Belum dapat memproses pembayaran", 23, INK).setTypeface(null, Typeface.BOLD); note(MainActivity.error(error));
        button("Coba lagi", v -> retry.run(), true);
        button("Tutup", this::close, false);
    }
    private void close(View button) { setResult(RESULT_CANCELED); finish(); }
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * shutdownNow drops queued requests and interrupts a running one, so no job outlives the
     * screen. Answers already posted to the UI thread are stopped by the alive check instead.
     */
    @Override protected void onDestroy() { requests.shutdownNow(); super.onDestroy(); }

    /**
     * Adds a full-width text view to page and returns it, so callers can bold it or keep it, as
     * showCharge does with the status line.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4)); page.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return view; }
    private void note(String value) { text(value, 13, MUTED); }
    /**
     * Label and value are two stacked views, so the screen text reads the label on one line and
     * its value on the next.
     */
    private void row(String name, String value) { text(name, 12, MUTED); text(value, 16, INK); }
    private void button(String value, View.OnClickListener listener, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(15);
        button.setTextColor(primary ? Color.WHITE : TEAL);
        // Primary buttons are teal with white text; secondary ones have a pale tint with teal
        // text.
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? TEAL : Color.rgb(228, 242, 245)));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        params.setMargins(0, dp(9), 0, dp(4)); page.addView(button, params); }
    /**
     * Converts dp to pixels with rounding: 20 dp at density 2.625 gives 52.5, which rounds to 53.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
