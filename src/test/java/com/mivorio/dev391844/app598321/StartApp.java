package com.mivorio.dev391844.app598321;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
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
        ResolveInfo launcherInfo = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcherInfo.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(launcher);

        String entry = System.getProperty("open");
        if (entry == null || entry.isEmpty()) {
            return;
        }
        AdapterView<?> list = launcher.findViewById(R.id.launcher_list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (entry.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i))) || classes[i].endsWith("." + entry)) {
                System.out.println("\n> open \"" + list.getItemAtPosition(i) + "\"");
                list.performItemClick(null, i, 0);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("Nothing opened for \"" + entry + "\"");
        } else if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            String path = "/" + next.getComponent().getShortClassName().substring(1).toLowerCase();
            server = new LocalHttpServer().serve(path + "/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>Sample show</title>"
                    + "<item><title>First episode</title><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"" + LocalHttpServer.BASE + path + "/1.mp3\"/></item>"
                    + "<item><title>Second episode</title><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"" + LocalHttpServer.BASE + path + "/2.mp3\"/></item>"
                    + "</channel></rss>");
            bindServices(app);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            runStartedServices(app);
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

    /** Creates the player and cache services and hands their binders to the screens' binds. */
    private static void bindServices(Application app) {
        IBinder player = Robolectric.setupService(AudioService.class).onBind(null);
        for (String action : new String[] {"START", "PLAY"}) {
            bind(app, new Intent("com.mivorio.dev391844.app598321.audio.action." + action, null, app, AudioService.class), player);
        }
        bind(app, new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, app, AudioCacheService.class),
                Robolectric.setupService(AudioCacheService.class).onBind(null));
    }

    /** Runs the services the screen started (its playlist manager's load or expand), as the phone would. */
    private static void runStartedServices(Application app) throws Exception {
        Map<String, Service> services = new HashMap<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String type = intent.getComponent().getClassName();
            Service service = services.get(type);
            if (service == null) {
                services.put(type, service = Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get());
            }
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static void bind(Application app, Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Prints the screen's texts, list entries and web page, in the order of its views. */
    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
