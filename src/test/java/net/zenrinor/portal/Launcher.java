/*
 * Runs the app under Robolectric as a scriptable device. start builds MainActivity, and step
 * applies one type, tap or back action. settle then runs the main looper and the activities'
 * request executors until nothing is pending, following any activity the app starts and feeding
 * back its result. screen flattens visible texts into lines, which JobsTest asserts on and run
 * prints. Static fields hold the main and child controllers, the child's request code, the last
 * external link and the portal process, so only one app and one child exist at a time.
 */
package net.zenrinor.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, and runs the steps given in -Dsteps, printing the
 * screen after each: mvn -q test -Dtest=Launcher -Dsteps="type login_code C1001; tap Masuk; back".
 * Steps: "type ID TEXT" types into the field with that id name, "tap TEXT" taps the button, tab or
 * dialog button with that text, "back" presses back. Tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Set only when this class launched the portal itself; stopPortal and the shutdown hook
     * destroy only that process.
     */
    private static Process portal;
    private static ActivityController<MainActivity> app;
    /**
     * At most one started activity is followed; while it is set, top returns it, so steps act on
     * it.
     */
    private static ActivityController<? extends Activity> child;
    /**
     * Request code of the child, or -1 when it was started without asking for a result; it is
     * passed back through onActivityResult.
     */
    private static int childRequest;
    /** The last link (an intent to another app) that the app opened. */
    static String opened;

    static { Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (portal != null) portal.destroy(); })); }

    /**
     * Entry point for -Dsteps. Each step resets opened, so a printed [membuka ...] line belongs
     * only to that step.
     */
    @Test public void run() throws Exception {
        startPortal(); start(); System.out.println(screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            opened = null; step(step.trim());
            System.out.println("\n> " + step.trim() + (opened == null ? "" : "\n[membuka " + opened + "]") + "\n" + screen());
        }
    }

    /** Starts MainActivity as Android would. */
    static MainActivity start() throws Exception {
        // The previous MainActivity goes through pause, stop and destroy before a new one is
        // built, as in a fresh launch.
        if (app != null) app.pause().stop().destroy();
        child = null; opened = null;
        app = Robolectric.buildActivity(MainActivity.class).setup(); settle(); return app.get();
    }

    static void steps(String steps) throws Exception { for (String step : steps.split(";")) if (!step.isBlank()) step(step.trim()); }

    static void step(String step) throws Exception {
        // The limit of 3 keeps spaces in the typed text, so "type login_password a b" types "a b";
        // tap instead takes everything after "tap ".
        String[] words = step.split(" ", 3);
        Dialog dialog = dialog();
        if (words[0].equals("type")) {
            ((EditText) top().findViewById(top().getResources().getIdentifier(words[1], "id", top().getPackageName()))).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("tap")) {
            String target = step.substring(4);
            // An open dialog owned by the top activity is searched first, then the activity's
            // window, and an IllegalArgumentException is thrown when neither has the text.
            if (!(dialog != null && tap(dialog.getWindow().getDecorView(), target)) && !tap(top().getWindow().getDecorView(), target))
                throw new IllegalArgumentException("Tidak ada yang bertuliskan \"" + target + "\"");
        } else if (words[0].equals("back")) {
            // Back cancels an open dialog before the activity sees it.
            if (dialog != null) dialog.cancel(); else top().onBackPressed();
        } else throw new IllegalArgumentException("Langkah tidak dikenal: " + step);
        // Every step ends in settle, so the next step and screen see the results of all requests
        // it caused.
        settle();
    }

    /** The visible texts of the screen, then of an open dialog, one a line. */
    static String screen() {
        // Hidden views and their children are skipped, and a dialog's texts follow a [dialog]
        // marker that tests look for.
        List<String> texts = new ArrayList<>(); collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = dialog(); if (dialog != null) { texts.add("[dialog]"); collect(dialog.getWindow().getDecorView(), texts); }
        return String.join("\n", texts);
    }

    static Activity top() { return child != null ? child.get() : app.get(); }

    /** Runs the UI thread until every portal answer has arrived, following started activities. */
    static void settle() throws Exception {
        // Each round does one kind of work and loops again: drain background requests, run the
        // main looper, return a finished child's result, or follow one started intent. It returns
        // only when all of these are idle; after 200 rounds it fails instead of spinning forever.
        for (int round = 0; round < 200; round++) {
            drain(app.get()); if (child != null) drain(child.get());
            if (!shadowOf(Looper.getMainLooper()).isIdle()) { shadowOf(Looper.getMainLooper()).idle(); continue; }
            if (child != null && child.get().isFinishing()) {
                ShadowActivity shadow = shadowOf(child.get());
                int code = shadow.getResultCode(); Intent data = shadow.getResultIntent();
                child.pause().stop().destroy(); child = null;
                // The child is torn down before its result is delivered, so top already points at
                // MainActivity when onActivityResult runs.
                shadowOf(app.get()).callOnActivityResult(childRequest, code, data); continue;
            }
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next == null) return;
            // An intent with no component targets another app, so it is recorded as its data
            // string and not started.
            if (next.getComponent() == null) { opened = next.getDataString(); continue; }
            ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
            childRequest = forResult == null ? -1 : forResult.requestCode;
            // The child is built from the same intent, so its extras, such as the bill text that
            // QrisActivity reads, arrive as sent.
            child = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        }
        throw new IllegalStateException("Layar tidak kunjung tenang.");
    }

    /** Starts the stand-in portal anew, with its data fresh, unless one not started here answers. */
    static void startPortal() throws Exception {
        // If something still answers on port 443 after stopPortal, it was not started here and is
        // used as it is. Otherwise node runs stubs/portal.js, and startup polls up to 100 times at
        // 100 ms for the port to open.
        stopPortal();
        if (portalAnswers()) return;
        portal = new ProcessBuilder("node", "stubs/portal.js").redirectErrorStream(true)
            .redirectOutput(new File("target/portal.log")).start();
        for (int i = 0; i < 100 && !portalAnswers(); i++) Thread.sleep(100);
    }

    static void stopPortal() throws Exception { if (portal != null) { portal.destroy(); portal.waitFor(); portal = null; } }

    private static boolean portalAnswers() {
        // A TCP connect to loopback port 443 with a 500 ms timeout is the whole check; any
        // exception counts as not answering.
        try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 500); return true; }
        catch (Exception closed) { return false; }
    }

    /**
     * Only the latest dialog counts, and only while it is showing and owned by the top activity.
     * Its context is unwrapped through ContextWrapper layers until it equals top or no wrapper
     * remains.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && owner != top()) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? dialog : null;
    }

    /**
     * Finds executor fields by reflection and waits up to 60 seconds for an empty task to run. On
     * a single-thread executor, that means every earlier request has finished and posted its
     * answer. Executors already shut down are skipped.
     */
    private static void drain(Activity activity) throws Exception {
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true); ExecutorService requests = (ExecutorService) field.get(activity);
            if (!requests.isShutdown()) requests.submit(() -> { }).get(60, TimeUnit.SECONDS);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Fields show as [text], or as [hint] when empty, which is why tests look for [Masukkan
        // password]; plain text views with no text are left out.
        if (view instanceof EditText) texts.add("[" + (((EditText) view).length() > 0 ? ((EditText) view).getText() : ((EditText) view).getHint()) + "]");
        else if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static boolean tap(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // A view matches by its exact text or content description. The click goes to the view
        // itself or its nearest clickable ancestor, so text inside a card or tab still triggers
        // it. Children are searched depth-first and the first hit wins.
        boolean match = view instanceof TextView && target.contentEquals(((TextView) view).getText()) || target.contentEquals(String.valueOf(view.getContentDescription()));
        for (View clickable = view; match && clickable != null; clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null)
            if (clickable.isClickable()) { clickable.performClick(); return true; }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tap(((ViewGroup) view).getChildAt(i), target)) return true;
        return false;
    }
}
