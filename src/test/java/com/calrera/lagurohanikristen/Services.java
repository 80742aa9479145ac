package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs services as the host does: one live instance per class gets each start, an IntentService's
 * worker is waited for, a service that stopped itself is destroyed, and broadcasts are delivered.
 */
final class Services {

    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    // Each test has its own application, and so its own services:
    private static Object application;

    private Services() {
    }

    /** Starts the service with the intents and returns the instance that handled them. */
    static <T extends Service> T start(Class<T> type, Intent... intents) {
        T service = begin(type, intents);
        idle(service);
        if (shadowOf(service).isStoppedBySelf()) {
            live.remove(type).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Gives the intents to the live instance (made if none) without waiting for its worker. Two or
     * more all reach onStartCommand before an IntentService's worker takes the first.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T begin(Class<T> type, Intent... intents) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            live.clear();
        }
        ServiceController<T> controller = (ServiceController<T>) live.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intents[0]).create();
            live.put(type, controller);
        }
        T service = controller.get();
        Looper worker = intents.length > 1 && service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
        if (worker != null) {
            shadowOf(worker).pause();
        }
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        if (worker != null) {
            shadowOf(worker).unPause();
        }
        return service;
    }

    /** Waits for an IntentService's worker to finish what it was given, then delivers broadcasts. */
    static void idle(Service service) {
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service that the app has started, and those they start, until none is left. */
    static void runStarted() throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
        }
    }
}
