package com.mivorio.dev391844.app598321;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's services under Robolectric as the phone would: binds, and the services the app starts. */
public class TestServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    /** Creates the service and hands its binder to the app's binds with these actions (after the package name). */
    public <T extends Service> T bind(Class<T> type, String... actions) {
        T service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        for (String action : actions) {
            Intent intent = new Intent("com.mivorio.dev391844.app598321." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    /** Runs the services the app started, one instance per class, an IntentService's work at once; then the main looper. */
    public void runStarted() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
