/*
 * Plays the system's part around the app under Robolectric: it creates each service once, gives
 * bindService calls their binders and hands started intents to the services. One Host keeps one
 * instance per service class, so what a test inspects is what deliver drives. Intents a screen
 * starts wait in ShadowApplication until deliver runs.
 */
package com.veldetro.boobamusique;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: it creates the app's services, answers
 * bindService with their binders and hands started intents to them, as the system would.
 * IntentServices handle each intent on the calling thread; their CANCEL goes to onStartCommand.
 */
final class Host
{
    /**
     * One service per class for this Host; a new Host means new services.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();

    /** Creates the service and lets every bindService call reach it; the screens' cache bind reaches AudioCacheService. */
    @SuppressWarnings("unchecked")
    <S extends Service> S bind(Class<S> type)
    {
        S service = service(type);
        IBinder binder = service.onBind(new Intent(app, type));
        // Registered per component, so any bindService for that component gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        Intent cache = new Intent("com.veldetro.boobamusique.AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache bind is matched by the whole intent, action included.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
        return service;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S)service;
    }

    /** Hands every started intent to its service until none is left, running the main looper between. */
    void deliver()
    {
        ShadowApplication shadow = shadowOf(app);
        // The main looper is idled before each take, so work it posts that starts more services is
        // delivered within the same call.
        for (Intent intent = next(shadow); intent != null; intent = next(shadow)) {
            Service service = service(serviceClass(intent));
            // A null action becomes the text null and is handled normally; CANCEL goes to
            // onStartCommand so it takes effect at once instead of waiting behind queued work.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                handle((IntentService)service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static Intent next(ShadowApplication shadow)
    {
        ShadowLooper.idleMainLooper();
        return shadow.getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try {
            // Intents must be explicit; the service class comes from the component's class name.
            return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(IntentService service, Intent intent)
    {
        try {
            // getDeclaredMethod searches only the concrete class, which must declare
            // onHandleIntent itself; it is protected in IntentService, hence setAccessible.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
