package com.mivorio.dev391844.app598321;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to outside apps, and opens the app's own screens.
 */
public class IntentHelper {
    public static final String NAVIGATION_PAGE = "com.mivorio.dev391844.app598321.NAVIGATION_PAGE";

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a mivorio://Screen/page link: the app's screen whose class is named Screen, on the
     * page of its assets given by the path. False when no screen of the app has that name.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (uri.getHost() != null && className.endsWith("." + uri.getHost())) {
                return openScreen(activity, className, uri.getPath());
            }
        }
        return false;
    }

    /**
     * Opens one of the app's screens: an Activity by explicit intent, with the page (if any) as
     * its NAVIGATION_PAGE, any other class by creating it and calling its runIntent(Context).
     */
    public static boolean openScreen(Context context, String className, String page) {
        try {
            Class<?> screen = Class.forName(className);
            if (Activity.class.isAssignableFrom(screen)) {
                Intent intent = new Intent(context, screen);
                if (page != null && !page.equals("")) {
                    intent.putExtra(NAVIGATION_PAGE, page);
                }
                context.startActivity(intent);
            } else {
                screen.getMethod("runIntent", Context.class).invoke(screen.getDeclaredConstructor().newInstance(), context);
            }
            return true;
        } catch (ReflectiveOperationException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Writes an SMS to the number of an sms: or smsto: link, with the link's body as its text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
