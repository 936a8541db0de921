package com.mivorio.dev476632.app660591;

import android.net.Uri;

/**
 * Cleans the links of the web page before another app is asked to open them.
 */
public final class UriSanitizer {

    private UriSanitizer() {
    }

    /**
     * Cleans a link as browsers do: drops the blanks around it and the line breaks and tabs inside it, and
     * encodes the spaces left inside it.
     *
     * @param uri The link that was clicked.
     * @param kind The caller's kind of link; the cleaning is the same for all kinds.
     * @return The cleaned URI, never null.
     */
    static Uri sanitize(Uri uri, int kind) {
        return Uri.parse(uri.toString().trim().replaceAll("[\t\n\r]", "").replace(" ", "%20"));
    }

    /**
     * Turns a link that only an app opens into the web address a browser shows for it.
     *
     * @throws IllegalArgumentException If the link has no web address.
     */
    static Uri toBrowserUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("intent".equals(scheme)) {
            String fallback = uri.getFragment();
            int start = fallback == null ? -1 : fallback.indexOf("S.browser_fallback_url=");
            if (start >= 0) {
                String value = fallback.substring(start + "S.browser_fallback_url=".length());
                return Uri.parse(value.split(";", 2)[0]);
            }
        }
        throw new IllegalArgumentException("No web address for " + uri);
    }
}
