/*
 * Keeps one ServiceController per service class name, created on demand by controller() and shared
 * by bindable() and run(), so a bound instance and a started one are the same object. run() drains
 * Robolectric's queue of started services: it skips intents that filterEquals a bind intent, and
 * records and starts the rest with rising start ids. destroy() and destroyAll() drop controllers,
 * so the next use creates a fresh instance.
 */
package com.mivorio.dev886230.app1021315;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test starts. Robolectric only records startService and
 * startForegroundService; run() hands each recorded intent to one live instance per service class,
 * as the system does, so a later intent (such as a cancel) reaches the instance at work.
 * Robolectric records bindService as a start too; run() skips the intents given to bindable().
 * Call destroyAll() in @After.
 */
final class StartedServices {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /** Every intent run() has started, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Start ids rise across all services from 1 and are not reset when an instance is destroyed.
     */
    private int startId;

    StartedServices(Application app) {
        this.app = app;
    }

    /** The live instance of cls, created if needed; bindService(intent) then delivers its binder. */
    <T extends Service> T bindable(Class<T> cls, Intent intent) {
        T service = cls.cast(controller(cls.getName()).get());
        bindIntents.add(intent);
        // onBind is called once here; every later bindService with this intent gets that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Starts every recorded intent on its service, including those started meanwhile. */
    void run() {
        Intent intent;
        // Polling until null also picks up intents recorded by services started inside this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) continue;
            started.add(intent);
            // Needs an explicit component; the class name picks the instance.
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean isBind(Intent intent) {
        // filterEquals ignores extras, so a bind with other extras still counts as a bind.
        for (Intent bind : bindIntents) if (bind.filterEquals(intent)) return true;
        return false;
    }

    /** TestSupport.waitFor that also runs the services started while waiting. */
    void waitFor(String what, BooleanSupplier condition) {
        // Running services inside the condition lets intents posted by looper work start before
        // each check.
        TestSupport.waitFor(what, () -> {
            run();
            return condition.getAsBoolean();
        });
    }

    /** Destroys the instance of cls, as the system does when it stops; a later start makes a new one. */
    void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = controllers.remove(cls.getName());
        // Does nothing for a class that was never created.
        if (controller != null) controller.destroy();
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : controllers.values()) controller.destroy();
        controllers.clear();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = controllers.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e) {
                // A missing class fails the test instead of surfacing as a checked exception.
                throw new AssertionError(e);
            }
            controllers.put(className, controller);
        }
        return controller;
    }
}
