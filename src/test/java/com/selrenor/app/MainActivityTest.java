/*
 * Drives MainActivity through its lifecycle with Robolectric. It checks that the label shows the
 * package version, that the static foreground flag follows resume and pause, and that launching
 * queues a start of NotifyService.
 */
package com.selrenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsVersionTracksForegroundAndStartsPush() {
        // setup runs create, start and resume, so foreground is already true when it returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView version = c.get().findViewById(R.id.splash_version);
        assertEquals("1.0.0", version.getText().toString());
        assertTrue(MainActivity.foreground);
        c.pause();
        assertFalse(MainActivity.foreground);
        // getNextStartedService returns the intent that onCreate queued; the service itself has
        // not been created at this point.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
    }
}
