/*
 * Tests and texts for the links a web screen meets: the app's own mivorio: links, links that load
 * in the WebView, the text naming a link in a message, and tel: links made ready to dial.
 */
package com.mivorio.dev391844.app598321;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 40;

    /** A link into the app itself, such as mivorio://Custompage596341/about.html. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A web page, or a page shipped in the app's assets: these load in the WebView. */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || ("file".equals(scheme) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/")
                        && !(uri.getPath() + "/").contains("/../"));
    }

    /** The link without its scheme: host and path, or the part after the scheme's colon. */
    public static String getDisplayText(Uri uri) {
        if (uri.getHost() != null) {
            return uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
        }
        String text = uri.getSchemeSpecificPart();
        return text != null ? text : uri.toString();
    }

    /** The text cut to a length that fits a message, ending in an ellipsis when cut. */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: link with the number's separators (spaces, dashes, brackets) taken out. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
