/*
 * Classifies URI strings for navigation. isPortal accepts only an https address on the portal host
 * with no user-info and the default port. isExternal accepts any https URI that has a host and no
 * user-info, plus tel, mailto and whatsapp links. Any parse failure yields false in both.
 */
package net.zenrinor.portal;

import java.net.URI;
import java.util.Locale;

/** Kebijakan navigasi: mengenali alamat portal dan tautan eksternal yang diizinkan. */
public final class NavigationPolicy {
    public static final String HOME = "https://portal.isp.example/";
    private NavigationPolicy() {}

    public static boolean isPortal(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    "portal.isp.example".equalsIgnoreCase(uri.getHost()) &&
                    uri.getRawUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isExternal(String value) {
        try {
            URI uri = new URI(value);
            // A relative URI has no scheme, so toLowerCase throws on null and the catch below
            // turns that into false.
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            switch (scheme) {
                case "https": return uri.getHost() != null && uri.getRawUserInfo() == null;
                case "tel":
                case "mailto":
                case "whatsapp": return true;
                default: return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
