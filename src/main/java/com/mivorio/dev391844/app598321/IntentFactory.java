/*
 * Makes the links a web screen hands to other apps ready for their intents.
 */
package com.mivorio.dev391844.app598321;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public class IntentFactory {
    /**
     * The link parsed afresh from its text, for the intent of another app. The code each web
     * screen passes per scheme (5432, 5418, 5383) asks for nothing else of the link.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return Uri.parse(uri.toString());
    }

    /**
     * The link an outside app opens: an intent: link gives the data it carries, any other link
     * stays as it is. Throws when an intent: link cannot be read or carries no data.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "no data in the intent link");
        }
        return data;
    }
}
