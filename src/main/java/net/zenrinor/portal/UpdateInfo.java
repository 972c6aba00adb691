/*
 * Turns an update description, given as a JSON object or as separate fields, into an immutable
 * value, and throws IllegalArgumentException on any invalid part. parse reads optional keys with
 * defaults and passes them to fromFields, which trims, checks and builds the instance; newerThan
 * then compares it with the installed package.
 */
package net.zenrinor.portal;

import android.content.pm.PackageInfo;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateInfo {
    final int versionCode;
    final String versionName;
    final String url;
    final String notes;
    final String sha256;

    private UpdateInfo(int versionCode, String versionName, String url, String notes, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.notes = notes;
        this.sha256 = sha256;
    }

    /**
     * A missing versionCode defaults to 0, which fromFields rejects.
     */
    static UpdateInfo parse(JSONObject data) {
        return fromFields(
            data.optInt("versionCode", 0),
            data.optString("versionName", ""),
            data.optString("apkUrl", ""),
            data.optString("notes", ""),
            data.optString("sha256", "")
        );
    }

    static UpdateInfo fromFields(int versionCode, String versionName, String url, String notes, String sha256) {
        String cleanName = String.valueOf(versionName).trim();
        String cleanUrl = String.valueOf(url).trim();
        String cleanNotes = String.valueOf(notes).trim();
        // Lowercasing lets an uppercase hex digest pass the 64-character check below.
        String cleanSha = String.valueOf(sha256).trim().toLowerCase(Locale.ROOT);
        if (versionCode <= 0 || cleanName.isEmpty() || !NavigationPolicy.isPortal(cleanUrl)) {
            throw new IllegalArgumentException("Info update belum valid.");
        }
        String path;
        try {
            path = new URI(cleanUrl).getPath();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Link update belum valid.");
        }
        // For example, a portal URL with the path /static/downloads/app.apk passes.
        if (path == null || !path.startsWith("/static/downloads/") || !path.endsWith(".apk")) {
            throw new IllegalArgumentException("Link update belum valid.");
        }
        if (!cleanSha.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Hash update belum valid.");
        }
        return new UpdateInfo(versionCode, cleanName, cleanUrl, cleanNotes, cleanSha);
    }

    boolean newerThan(PackageInfo currentInfo) {
        // The comparison is strict, so an equal version code is not newer.
        return versionCode > currentInfo.versionCode;
    }
}
