package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to outside apps.
 */
public class IntentHelper {
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
