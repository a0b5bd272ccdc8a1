package com.valterio.broery_marantika.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the tests: runs started services, binds, and waits on the main looper. */
final class Host {
    /**
     * Robolectric gives each test a new application; service() clears the maps below when it
     * changes.
     */
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Classes passed to bind(); await() does not start their action-less bindService intents.
     */
    private static final Set<String> bound = new HashSet<>();
    /**
     * Never reset, so start ids keep rising across tests in one run.
     */
    private static int startId;

    /** The running instance of a service, created on first use, as the system keeps one. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T service(Class<T> type) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            bound.clear();
        }
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // onCreate runs once; later starts and binds reach this instance, so its state carries
            // over within a test.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService calls reach the running instance of the service. */
    static <T extends Service> T bind(Class<T> type) {
        T service = service(type);
        bound.add(type.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        return service;
    }

    /** Delivers an intent to its service as startService does. */
    @SuppressWarnings("unchecked")
    static void start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; an implicit intent throws NullPointerException here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(type).onStartCommand(intent, 0, ++startId);
    }

    /** Runs started services and the main looper until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric lists bindService's intent among the started ones.
                if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName())) {
                    start(intent);
                }
            }
            // Local broadcasts are posted to the main looper, so they reach their receivers here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after a pass, so one pass runs even if the condition already holds.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must hold all of an intent's categories, so this also admits broadcasts
        // carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
