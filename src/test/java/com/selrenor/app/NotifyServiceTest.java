/*
 * Runs NotifyService against a local EventServer. setUp points KEY_BASE at the server's port.
 * connect then stores a token, starts the service through the single reused controller, and waits
 * until the server holds exactly one open stream. After that, each event the server sends is
 * checked as a notification, a token removal or a stop. MainActivity's static flags are shared
 * with the service, so each test resets them.
 */
package com.selrenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    Application app;
    NotificationManager nm;
    SharedPreferences prefs;
    EventServer server;
    ServiceController<NotifyService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        prefs = app.getSharedPreferences(NotifyService.PREFS, Context.MODE_PRIVATE);
        // Port 0 lets the system choose a free port. Only the token "alice" gets a stream; any
        // other token is answered with 401.
        server = new EventServer(0, "alice");
        prefs.edit().putString(NotifyService.KEY_BASE, "http://127.0.0.1:" + server.port()).apply();
    }

    // The stream is ended before the service is destroyed, so its disconnect does not wait on a blocked read.
    @After
    public void tearDown() throws Exception {
        server.stop();
        if (service != null) service.destroy();
        // The test waits up to 5 s for each push worker thread to finish, so a worker from one
        // test cannot post into the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("ydt-notify-sse")) t.join(5000);
        // These fields are static and outlive the test instance, so they are reset by hand.
        MainActivity.foreground = false;
        MainActivity.activeChat = "";
    }

    // The host's part: runs the intent that NotifyService sent, in the one service instance.
    private void runStarted() {
        Intent it = shadowOf(app).getNextStartedService();
        // withIntent swaps the intent on the existing controller, so a later start reaches the
        // same service instance, just as a repeated startService would.
        if (service == null) service = Robolectric.buildService(NotifyService.class, it).create();
        else service.withIntent(it);
        service.startCommand(0, 1);
    }

    private void connect(String token) throws Exception {
        prefs.edit().putString(NotifyService.KEY_TOKEN, token).apply();
        NotifyService.start(app);
        runStarted();
        // send only reaches streams that are already open, so an event sent before this point
        // would be lost.
        waitFor(() -> server.openStreams() == 1);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which gives about 5 s. The assertion after the
        // loop fails the test if the condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private Notification messageFor(String chatId) {
        // Masking the sign bit keeps the remainder non-negative, so ids fall between 2000 and
        // 11999. For example, "c1".hashCode() is 3118, which gives id 5118.
        return shadowOf(nm).getNotification(2000 + (chatId.hashCode() & 0x7fffffff) % 10000);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" rather than throwing, so a wrong value
        // shows up as a failed comparison.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void messagesPostOneNotificationPerChatExceptTheOpenChat() throws Exception {
        connect("alice");
        MainActivity.foreground = true;
        // With the app in front and c1 open, only c1's message should be left without a
        // notification.
        MainActivity.activeChat = "c1";
        server.send("{\"type\":\"message\",\"chatId\":\"c1\",\"fromName\":\"Ann\",\"text\":\"seen\"}");
        server.send("{\"type\":\"message\",\"chatId\":\"c2\",\"fromName\":\"Ann\",\"text\":\"hi\"}");
        server.send("{\"type\":\"message\",\"chatId\":\"c3\",\"image\":\"a.png\"}");
        // c3 is sent last, and the test treats its notification as the sign that the two earlier
        // events have been handled.
        waitFor(() -> messageFor("c3") != null);
        assertNull(messageFor("c1"));
        assertEquals("Ann", text(messageFor("c2"), Notification.EXTRA_TITLE));
        assertEquals("hi", text(messageFor("c2"), Notification.EXTRA_TEXT));
        // c3 has no fromName and only an image, so the title and text fall back to fixed strings.
        assertEquals("依点通", text(messageFor("c3"), Notification.EXTRA_TITLE));
        assertEquals("[图片]", text(messageFor("c3"), Notification.EXTRA_TEXT));
    }

    @Test
    public void kickRemovesTokenAndStops() throws Exception {
        connect("alice");
        server.send("{\"type\":\"kick\"}");
        waitFor(() -> !NotifyService.isRunning());
        assertFalse(prefs.contains(NotifyService.KEY_TOKEN));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedTokenIsRemovedAndANewLoginStreamsAgain() throws Exception {
        // The server does not accept "mallory", so its stream request is refused.
        prefs.edit().putString(NotifyService.KEY_TOKEN, "mallory").apply();
        NotifyService.start(app);
        runStarted();
        // Once the refused token has been removed, connect shows that a new login streams again
        // through the same controller.
        waitFor(() -> !prefs.contains(NotifyService.KEY_TOKEN));
        connect("alice");
    }

    @Test
    public void mediaModeShowsLabelAndOffWithoutTokenStops() {
        NotifyService.setMedia(app, true, "正在播放：晚安曲");
        runStarted();
        // 7101 is the id of the service's own notification, and in media mode it shows the label
        // that was passed in.
        assertEquals("正在播放：晚安曲", text(shadowOf(nm).getNotification(7101), Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        NotifyService.setMedia(app, false, "");
        runStarted();
        assertEquals("后台消息服务正在运行", text(shadowOf(nm).getNotification(7101), Notification.EXTRA_TEXT));
        // With media off and no token saved in prefs, the service falls back to the default text
        // and stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void messageSoundChangesTheChannelMessagesUse() throws Exception {
        connect("alice");
        NotifyService.setMsgSound(app, "ding");
        assertEquals("ding", NotifyService.getMsgSound(app));
        server.send("{\"type\":\"message\",\"chatId\":\"c1\",\"text\":\"one\"}");
        waitFor(() -> messageFor("c1") != null);
        // The expected sound is the raw resource's android.resource URI, built from the package
        // name and the resource id.
        Uri ding = Uri.parse("android.resource://com.selrenor.app/" + R.raw.msg_ding);
        assertEquals(ding, nm.getNotificationChannel(messageFor("c1").getChannelId()).getSound());

        NotifyService.setMsgSound(app, "none");
        server.send("{\"type\":\"message\",\"chatId\":\"c1\",\"text\":\"two\"}");
        // The same chat reuses one notification id, so the test waits for the text to change from
        // "one" to "two".
        waitFor(() -> text(messageFor("c1"), Notification.EXTRA_TEXT).equals("two"));
        // The check reads whatever channel the new notification uses; the sound setting "none"
        // must give that channel no sound.
        assertNull(nm.getNotificationChannel(messageFor("c1").getChannelId()).getSound());

        NotifyService.setMsgSound(app, "trumpet");
        // A sound name that is not recognised is read back as "system".
        assertEquals("system", NotifyService.getMsgSound(app));
    }
}
