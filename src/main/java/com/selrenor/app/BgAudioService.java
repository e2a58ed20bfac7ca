/*
 * Plays one audio URL inside a foreground service so playback continues after the app leaves the
 * screen. Callers use the static start, stop and currentPosition methods. start sends an intent
 * whose extras onStartCommand reads. If the URL matches and a player exists, it only seeks;
 * otherwise it builds a new MediaPlayer that seeks to pendingPos once prepared. sLive points at
 * the live instance so static methods can query its player. sLastPos keeps the position saved in
 * onDestroy, and completion resets it to zero before the service stops itself.
 */
package com.selrenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * 后台播放服务：以前台服务 + 原生 MediaPlayer 在 app 切后台/息屏后继续播放音频。
 */
public class BgAudioService extends Service {

    public static final String ACTION_START = "com.selrenor.app.BGAUDIO_START";
    public static final String ACTION_STOP = "com.selrenor.app.BGAUDIO_STOP";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POS = "pos";
    public static final String EXTRA_TITLE = "title";

    private static final String TAG = "YDT_BG_AUDIO";
    private static final String CHANNEL_ID = "ydt_bg_audio";
    private static final int NOTIFY_ID = 7207;

    /**
     * Set in onCreate and cleared in onDestroy; isRunning, stop and currentPosition read it from
     * any thread.
     */
    private static BgAudioService sLive = null; // 当前运行实例
    /**
     * Written in only two places: onDestroy, from the player, and the completion listener, which
     * sets it to 0.
     */
    private static long sLastPos = 0L; // 最近一次已知的播放位置（接续用，service 销毁后仍可读）

    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    private String currentUrl = "";
    private String currentTitle = "依点通 · 正在播放";
    /**
     * Also the seek target when the same URL is started again on a live player.
     */
    private long pendingPos = 0L; // 待 seek 位置（prepare 完成后用）

    /**
     * Calls with a null context or a blank URL are ignored. Negative positions are clamped to 0. A
     * null title becomes empty, which onStartCommand treats as keeping the previous title.
     */
    public static void start(Context ctx, String url, long posMs, String title) {
        if (ctx == null || url == null || url.trim().length() == 0) return;
        try {
            Intent i = new Intent(ctx, BgAudioService.class);
            i.setAction(ACTION_START);
            i.putExtra(EXTRA_URL, url);
            i.putExtra(EXTRA_POS, Math.max(0L, posMs));
            i.putExtra(EXTRA_TITLE, title == null ? "" : title);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) { Log.w(TAG, "start failed", t); }
    }

    /** 停服务并返回最终位置 ms。未运行返回 -1。 */
    public static long stop(Context ctx) {
        // Position and the running flag are captured before stopService, because onDestroy clears
        // both sLive and the player.
        long pos = currentPosition();
        boolean was = sLive != null;
        try {
            if (ctx != null) ctx.stopService(new Intent(ctx, BgAudioService.class));
        } catch (Throwable ignore) {}
        // Example: if the service is running at 42000 ms, this returns 42000; if it is not
        // running, it returns -1 even when sLastPos holds an earlier value.
        return was ? Math.max(0L, pos) : -1L;
    }

    /**
     * Returns the live player's position when one exists; if there is none, or the call throws, it
     * falls back to the last saved position.
     */
    public static long currentPosition() {
        BgAudioService s = sLive;
        if (s != null && s.player != null) {
            try { return s.player.getCurrentPosition(); } catch (Throwable ignore) {}
        }
        return sLastPos;
    }

    public static boolean isRunning() { return sLive != null; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so isRunning and currentPosition see this instance even if later setup
        // fails.
        sLive = this;
        ensureChannel();
        // Goes foreground at once with placeholder text, because startForegroundService requires
        // it; onStartCommand later replaces the text with the title.
        startForegroundCompat("准备播放");
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ydt:bg_audio");
                // Not reference counted, so the single release in onDestroy frees it.
                wakeLock.setReferenceCounted(false);
                // Held for at most 600000 ms (10 * 60 * 1000). The player's own wake mode, set
                // below, covers the time it is actually playing.
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which has no URL to resume, so the service
        // stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        String url = intent.getStringExtra(EXTRA_URL);
        long pos = intent.getLongExtra(EXTRA_POS, 0L);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (url == null || url.trim().length() == 0) { stopSelf(); return START_NOT_STICKY; }
        // A blank title keeps the earlier one, so the notification text survives starts that carry
        // no title.
        if (title != null && title.trim().length() > 0) currentTitle = title;
        pendingPos = Math.max(0L, pos);
        startForegroundCompat(currentTitle);

        // Same URL with a live player: only seek and resume, with no new prepare. If either call
        // throws, execution falls through and the player is rebuilt.
        if (player != null && url.equals(currentUrl)) {
            // 同一 url 再次 start：续播到指定位置
            try {
                // The int cast limits the seek target to Integer.MAX_VALUE milliseconds.
                player.seekTo((int) pendingPos);
                player.start();
                return START_STICKY;
            } catch (Throwable ignore) { /* 落到下面重建 */ }
        }
        // The old player is released before currentUrl changes, so no player is left running for a
        // previous URL.
        releasePlayer();
        currentUrl = url;
        try {
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(url);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer p) {
                    try {
                        // pendingPos is read when preparation finishes, not when the listener is
                        // set; a position of 0 skips the seek.
                        if (pendingPos > 0) p.seekTo((int) pendingPos);
                        p.start();
                    } catch (Throwable ignore) {}
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    // 播完：位置归零，先释放播放器（onDestroy 就不会再存下结尾位置），停服务
                    sLastPos = 0L;
                    // Releasing here leaves player null, so onDestroy skips its position save and
                    // sLastPos stays 0 for the next resume.
                    releasePlayer();
                    stopSelf();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener; onDestroy then saves the position.
                    Log.w(TAG, "media error " + what + "/" + extra + " url=" + currentUrl);
                    stopSelf();
                    return true;
                }
            });
            // Returns before any audio loads; playback begins only in the prepared listener.
            mp.prepareAsync();
        } catch (Throwable e) {
            Log.w(TAG, "prepare failed", e);
            stopSelf();
        }
        // After the system kills the service it is restarted with a null intent, which the first
        // check turns into a stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Saved before release so a later start can resume from it through currentPosition.
            try { sLastPos = player.getCurrentPosition(); } catch (Throwable ignore) {}
        }
        releasePlayer();
        if (wakeLock != null) { try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignore) {} wakeLock = null; }
        sLive = null;
        try { stopForeground(true); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player == null) return;
        // Each step has its own guard, so a failure in stop or reset still reaches release and the
        // field is cleared.
        try { if (player.isPlaying()) player.stop(); } catch (Throwable ignore) {}
        try { player.reset(); } catch (Throwable ignore) {}
        try { player.release(); } catch (Throwable ignore) {}
        player = null;
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Low importance with no sound, so refreshing the ongoing notice does not chime.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "后台播放", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("依点通切到后台后继续播放音频");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    private void startForegroundCompat(String contentText) {
        try {
            Intent ai = new Intent(this, MainActivity.class);
            ai.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notice brings MainActivity forward; CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance instead of stacking a new one.
            PendingIntent pi = PendingIntent.getActivity(this, 0, ai, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("依点通 · 后台播放")
                    .setContentText(contentText == null ? "正在播放" : contentText)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
            // On API 31 and later, shows the notice immediately instead of after the
            // foreground-service display delay.
            if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    // Declares the media playback type; if this throws, the untyped overload is
                    // retried with the same id.
                    startForeground(NOTIFY_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } catch (Throwable t) {
                    Log.w(TAG, "typed foreground failed, fallback", t);
                    startForeground(NOTIFY_ID, b.build());
                }
            } else {
                startForeground(NOTIFY_ID, b.build());
            }
        } catch (Throwable e) {
            // Failures are only logged, so the service may keep playing without being in the
            // foreground.
            Log.w(TAG, "foreground failed", e);
        }
    }
}
