/*
 * A test builds one Host with the classes the app binds, calls settle after each action so queued
 * starts and IntentService workers run, and calls stop to end every service. service and settle
 * share the live map: settle drops an IntentService once its worker has been drained, so the next
 * use builds a new instance. ShadowPreparingActivity takes effect only in tests that configure it
 * as a shadow.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test host: plays Android's part for the app's services, which Robolectric does not run on its
 * own. It keeps one live instance per service class, binds the classes it is given to that
 * instance, delivers every started service intent to it and, as Android does, ends an
 * IntentService once its worker has handled all its intents.
 */
public class Host {

    private final Application app;
    /**
     * Keyed by service class. Entries for IntentServices leave after each settle pass that drains
     * them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Grows across all services, so every delivered start gets a new startId, starting at 1.
     */
    private int lastStartId;

    /**
     * @param boundClasses The services the app binds
     */
    @SafeVarargs
    public Host(Application app, Class<? extends Service>... boundClasses) {
        this.app = app;
        // Unbinding does not call onServiceDisconnected on Android.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each bound class is created now, and its onBind binder is registered, so bindService
        // returns it directly.
        for (Class<? extends Service> cls : boundClasses) {
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    service(cls).onBind(intent));
        }
    }

    /** The live instance of the service class, created on first use. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        // Built lazily with an intent naming only the class, and created but not started.
        ServiceController<? extends Service> controller = live.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            live.put(cls, controller);
        }
        return controller;
    }

    /**
     * Runs the main looper, the started services and their workers until nothing is left to do.
     */
    public void settle() throws ClassNotFoundException {
        // Repeats while the last pass delivered at least one started intent, because handling one
        // may queue more.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                controller(cls).withIntent(intent).startCommand(0, ++lastStartId);
                busy = true;
            }
            // Iterates over a copy of the keys because the loop removes entries.
            for (Class<?> cls : new ArrayList<>(live.keySet())) {
                Service service = live.get(cls).get();
                if (service instanceof IntentService) {
                    // Reads IntentService's mServiceLooper field. Idling it runs every queued
                    // onHandleIntent before the service is destroyed.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    live.remove(cls).destroy();
                }
            }
        }
    }

    /** Ends every live service, as when the app's process ends. */
    public void stop() {
        // The map is cleared before destroying, so any later service call builds fresh instances,
        // as after a process restart.
        List<ServiceController<? extends Service>> controllers = new ArrayList<>(live.values());
        live.clear();
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
    }

    /**
     * Test host: Robolectric keeps managed dialogs apart from the Activity; Android's own Activity
     * code prepares them on every showDialog and saves and restores them across a recreate.
     */
    @Implements(Activity.class)
    public static class ShadowPreparingActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @ForType(Activity.class)
        interface ManagedDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }
}
