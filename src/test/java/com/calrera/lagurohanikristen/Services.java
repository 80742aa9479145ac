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

    /** Starts the service with the intent and returns the instance that handled it. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        T service = begin(type, intent);
        idle(service);
        if (shadowOf(service).isStoppedBySelf()) {
            live.remove(type).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Gives the intent to the live instance (made if none) without waiting for its worker. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T begin(Class<T> type, Intent intent) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            live.clear();
        }
        ServiceController<T> controller = (ServiceController<T>) live.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            live.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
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
