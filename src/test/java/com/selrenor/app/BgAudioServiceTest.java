/*
 * Tests BgAudioService under Robolectric, using a shadowed media player registered for one URL.
 * BgAudioService.start only queues an intent. runStarted builds and starts the service from that
 * intent, and play moves the main looper's fake clock so that preparation and playback advance.
 * The tests cover resume position, notification text, the value stop returns, the end of a track,
 * and a blank URL.
 */
package com.selrenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BgAudioServiceTest {
    static final String URL = "http://127.0.0.1/track.mp3";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A 3000 ms track that takes 100 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    // The host's part: runs the intent that start() sent.
    private ServiceController<BgAudioService> runStarted() {
        // startCommand(0, 1) passes no flags and start id 1, which is what the host would pass for
        // a first start.
        return Robolectric.buildService(BgAudioService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static void play(long ms) {
        // idleFor moves the fake clock forward, so media callbacks due within that time run
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsFromPositionAndStopReturnsIt() {
        BgAudioService.start(app, URL, 1000, "第一首");
        ServiceController<BgAudioService> c = runStarted();
        // Preparation takes 100 ms, which leaves about 500 ms of playback from the 1000 ms start,
        // so the position should be at least 1000.
        play(600);
        assertTrue(BgAudioService.isRunning());
        assertTrue(BgAudioService.currentPosition() >= 1000);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("第一首", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(BgAudioService.stop(app) >= 1000);
        c.destroy();
        assertFalse(BgAudioService.isRunning());
        // Once the service is destroyed nothing is playing, and stop reports -1 instead of a
        // position.
        assertEquals(-1L, BgAudioService.stop(app));
    }

    @Test
    public void trackEndStopsServiceAtPositionZero() {
        BgAudioService.start(app, URL, 0, "第一首");
        ServiceController<BgAudioService> c = runStarted();
        // 4000 ms is more than 100 ms of preparation plus the 3000 ms track, so the completion
        // callback fires inside this window.
        play(4000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertFalse(BgAudioService.isRunning());
        assertEquals(0L, BgAudioService.currentPosition());
    }

    @Test
    public void blankUrlStartsNothing() {
        BgAudioService.start(app, "  ", 0, "第一首");
        // A URL that is only whitespace counts as blank, so no service intent is queued at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
