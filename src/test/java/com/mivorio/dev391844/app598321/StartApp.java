/*
 * Works as a command-line explorer rather than an assertion test. The launcher activity is
 * resolved from the package manager, built, and dumped by walking its view tree. When -Dopen
 * matches an entry, that list item is clicked, and the intent it starts decides the next step.
 * In-app screens are built with audio services bound and with a local feed server whose path comes
 * from the screen's class name; the @After hook closes that server.
 */
package com.mivorio.dev391844.app598321;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app's launcher under Robolectric through the manifest's MAIN/LAUNCHER intent, prints
 * what it shows, and opens the entry named by -Dopen (its title or class name):
 * mvn -q test -Dtest=StartApp -Dopen="Facebook page"
 * A screen of the app gets a sample feed served at its feed URL on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private LocalHttpServer server;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity in this package; with none, get(0) throws.
        ResolveInfo launcherInfo = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The resolved class is set on the intent, so the launcher receives an explicit intent
        // naming itself.
        main.setClassName(app, launcherInfo.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(launcher);

        String entry = System.getProperty("open");
        // Without -Dopen the run ends after the launcher is printed.
        if (entry == null || entry.isEmpty()) {
            return;
        }
        AdapterView<?> list = launcher.findViewById(R.id.launcher_list);
        // List positions are taken to line up with this class-name array, so index i links a title
        // to its class.
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Matches either the visible title, ignoring case, or the simple class name; for
            // example, -Dopen=Facebook59810 matches a class ending in .Facebook59810. Every match
            // is clicked, not only the first.
            if (entry.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i))) || classes[i].endsWith("." + entry)) {
                System.out.println("\n> open \"" + list.getItemAtPosition(i) + "\"");
                list.performItemClick(null, i, 0);
            }
        }
        // Only the next started activity is read, so when several entries matched, the earliest
        // click's intent is the one followed.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("Nothing opened for \"" + entry + "\"");
        } else if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            // A short class name starts with a dot, so .Facebook59810 yields /facebook59810, and
            // the feed is served at /facebook59810/feed.xml with two episode URLs under the same
            // path.
            String path = "/" + next.getComponent().getShortClassName().substring(1).toLowerCase();
            server = new LocalHttpServer().serve(path + "/feed.xml", "application/rss+xml",
                    LocalHttpServer.feed(LocalHttpServer.BASE + path + "/1.mp3", LocalHttpServer.BASE + path + "/2.mp3"));
            TestServices services = new TestServices();
            // The binders are registered before the screen is built, so any bind the screen makes
            // during setup finds them.
            services.bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
            services.bind(AudioCacheService.class, "AudioCache.action.START");
            // Async tasks run inline on the calling thread, so their work finishes during setup
            // instead of on a background executor.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Services the screen started run only after setup, with the looper idled between
            // them, so their results are posted before printing.
            services.runStarted();
            show(screen);
        } else {
            System.out.println("Handed to an outside app: " + next.getAction() + " " + next.getDataString());
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Prints the screen's texts, list entries and web page, in the order of its views. */
    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not visible, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The branch order matters. A list prints its items rather than its child views, and a
        // non-empty TextView prints its text; only other view groups are walked recursively.
        if (view instanceof WebView) {
            System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + (i + 1) + ". " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
