package com.selrenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start command, left out of the test run:
 * mvn test -Dtest=LaunchApp -Dydt.base=http://127.0.0.1:8765 -Dydt.token=alice [-Dydt.seconds=300]
 * Does the host's part: logs in as the app's login would, launches MainActivity, runs the services it
 * starts, and prints each notification as it is posted, until the push service stops or time is up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(NotifyService.PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(NotifyService.KEY_BASE, System.getProperty("ydt.base", "http://127.0.0.1:8765"))
                .putString(NotifyService.KEY_TOKEN, System.getProperty("ydt.token", "")).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("ydt.seconds", 300);
        while (System.currentTimeMillis() < end) {
            Intent it;
            while ((it = shadowOf(app).getNextStartedService()) != null) {
                String name = it.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), it).create();
                    services.put(name, c);
                } else c.withIntent(it);
                c.startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (printed.add(n)) System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // A kick stops the service; a refused token is removed and ends the worker.
            if (!NotifyService.isRunning()) {
                boolean kicked = shadowOf(services.get(NotifyService.class.getName()).get()).isStoppedBySelf();
                for (ServiceController<? extends Service> c : services.values()) {
                    if (shadowOf(c.get()).isStoppedBySelf()) c.destroy();
                }
                System.out.println("push ended: " + (kicked ? "NotifyService stopped" : "token refused"));
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("time is up");
    }
}
