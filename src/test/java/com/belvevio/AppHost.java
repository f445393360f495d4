/*
 * Services live in a map keyed by class name and are created on first use by service(). bind,
 * start and deliverStartedServices all go through it, so each sees the same instance. runUntil
 * alternates main-looper idling with delivery of queued startService intents, so work a service
 * posts or starts is processed while the test polls its condition. record registers receivers that
 * close() later unregisters.
 */
package com.belvevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Android system's part under Robolectric: each service intent the app starts is handed
 * to that service's one live instance (created on its first start, as the system does), and the
 * main looper runs until a condition holds. close() destroys what it created, so no receiver of
 * one test hears the next one's broadcasts.
 */
final class AppHost {
    interface Condition {
        boolean holds();
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * LinkedHashMap keeps creation order, so close() destroys services in the order they were
     * first used.
     */
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * Counts across all services and is not reset by close(), so each onStartCommand gets a new
     * id, starting at 1.
     */
    private int startId;

    /** The service's live instance, created the first time. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once; later lookups reuse the instance until close() clears
            // the map.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Binds as the app does: the LocalBinder hands out the service itself. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) {
        // The cast requires onBind to return a LocalBinder; anything else fails with
        // ClassCastException.
        return ((LocalBinder<T>) service(type).onBind(new Intent(app, type))).getService();
    }

    /** startService: onStartCommand of the intent's service. */
    void start(Intent intent) {
        try {
            // The intent must name its component explicitly, as the tests' intents do; the service
            // class is resolved from that name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands on every service intent started since the last call. */
    void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every one is delivered
        // once, and intents started during delivery are picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    void runUntil(Condition condition) {
        // Waits up to 20 seconds. Each pass idles the main looper first so posted work runs before
        // the check, then sleeps 5 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the app");
    }

    /** Records the local broadcasts of the given actions, in order. */
    List<Intent> record(String... actions) {
        // Copy-on-write, so iterating the list in a condition never clashes with an add.
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        // A filter with the default category still matches intents that carry no category, and
        // also those that carry only that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    /** Waits for a recorded broadcast of the action and returns the first. */
    Intent await(final List<Intent> recorded, final String action) {
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return find(recorded, action) != null;
            }
        });
        // Returns the first match even if several have arrived.
        return find(recorded, action);
    }

    /**
     * Neither waits nor removes anything; returns null when no recorded intent has the action.
     */
    static Intent find(List<Intent> recorded, String action) {
        for (Intent intent : recorded) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    void close() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Clearing the map makes the next service() or bind() build a fresh instance.
        services.clear();
    }
}
