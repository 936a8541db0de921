package com.mivorio.dev476632.app660591;

import android.net.Uri;

/**
 * Helpers for the links the web page screen routes.
 */
public final class UriUtils {

    private static final int MAX_SHORT_URL_LENGTH = 40;

    private UriUtils() {
    }

    /**
     * @return Whether the URI opens a screen of this app, e.g. mivorio://Audio185650.
     */
    static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * @return The URI as a person reads it: decoded, without a trailing slash.
     */
    static String getDisplayUrl(Uri uri) {
        String url = Uri.decode(uri.toString());
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return A tel: URI holding only the number's dialable characters, without parameters such as ;ext= or ?.
     */
    static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder dial = new StringBuilder();
        for (int i = 0; number != null && i < number.length(); i++) {
            char c = number.charAt(i);
            if (c == ';' || c == '?') {
                break;
            }
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#' || c == ',') {
                dial.append(c);
            }
        }
        return Uri.fromParts("tel", dial.toString(), null);
    }

    /**
     * @return Whether the web view shows the URI itself (web pages, local files, blank page).
     */
    static boolean canOpenInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /**
     * @return The URL cut to a length that fits a toast.
     */
    static String shortenUrl(String url) {
        if (url.length() <= MAX_SHORT_URL_LENGTH) {
            return url;
        }
        return url.substring(0, MAX_SHORT_URL_LENGTH - 1) + "\u2026";
    }
}
