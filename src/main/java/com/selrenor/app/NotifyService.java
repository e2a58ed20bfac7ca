/*
 * Keeps a server-sent-events connection open from a background service and turns message events
 * into system notifications. It also manages a sound-specific message channel and an ongoing
 * service notification. onCreate builds the channels and goes foreground. onStartCommand either
 * toggles media mode or, when a token is stored, starts a worker thread that runs streamLoop. That
 * loop reconnects with backoff and passes each data line to handleEvent. The static running flag,
 * runningToken and the volatile conn are shared between the main thread and the worker.
 * onStartCommand disconnects conn to force a reconnect, and onDestroy clears running and
 * disconnects to end the loop.
 */
package com.selrenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 后台常驻服务（后台消息推送）
 *
 * 职责：
 *   - 让 app 切后台 / 锁屏后，仍保持与服务端的 SSE 长连接，
 *     收到「新消息」时弹出系统通知
 *   - 后台常驻媒体模式开启时，常驻通知显示媒体文案，并把前台服务升为 mediaPlayback 类型
 */
public class NotifyService extends Service {

    // SharedPreferences 名与 key
    public static final String PREFS = "ydt_push";
    /**
     * Login token in the PREFS file. When it is absent, the service or loop stops; a 401 response
     * or a kick event removes it.
     */
    public static final String KEY_TOKEN = "token";
    /**
     * Server base URL; trailing slashes are stripped before /api/events is appended.
     */
    public static final String KEY_BASE = "base";

    private static final String BG_CHANNEL = "ydt_bg_service";
    // 消息通知渠道 id 前缀。Android 通知音在渠道创建后就不能再改了，删除后用同一 id 重建也会恢复旧设置，
    // 所以渠道 id 带上所用的声音，每种提示音一个渠道（见 msgChannel、setMsgSound）。
    private static final String MSG_CHANNEL = "ydt_message";
    private static final int SERVICE_NOTIFY_ID = 7101; // 常驻小通知固定 id

    public static final String KEY_SOUND = "msg_sound";
    private static final String KEY_SOUND_APPLIED = "msg_sound_applied"; // 当前渠道实际应用的提示音（区分渠道是否需要重建）

    // 后台常驻媒体模式。
    // 开启时常驻通知的正文换成媒体文案。
    public static final String ACTION_MEDIA = "com.selrenor.app.MEDIA";
    public static final String EXTRA_MEDIA_ON = "media_on";
    public static final String EXTRA_MEDIA_LABEL = "media_label";
    /**
     * Written by onStartCommand from setMedia intents and read when the notification is built.
     * onDestroy resets it to false, but mediaLabel keeps its last value.
     */
    private static volatile boolean mediaMode = false;
    private static volatile String mediaLabel = "";

    /** 保存用户选择的消息提示音（system/ding/chime/pop/soft/none），并确保通知渠道已按该声音建好。 */
    public static void setMsgSound(Context ctx, String sound) {
        if (ctx == null) return;
        // Unknown or null values become system, so the stored key is always one of the six
        // supported sounds.
        String key = normalizeSound(sound);
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Saved before the API check, so platforms without channels still keep the choice.
        prefs.edit().putString(KEY_SOUND, key).apply();
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The lookup uses the key recorded as applied, not the new one, so the old channel is
        // still found right after the preference changes.
        String applied = prefs.getString(KEY_SOUND_APPLIED, "");
        NotificationChannel ch = nm.getNotificationChannel(msgChannel(applied));
        // Example: choosing ding while ding is applied and its channel exists returns here.
        // Choosing chime instead deletes ydt_message_ding and creates ydt_message_chime.
        if (ch != null && key.equals(applied)) return; // 渠道已是该声音，无需重建
        // Android 不允许修改渠道的提示音：删掉旧声音的渠道，按新声音建新渠道。
        if (ch != null) nm.deleteNotificationChannel(msgChannel(applied));
        // createMessageChannel reads the key just stored above and records it as applied.
        createMessageChannel(ctx);
    }

    /** 读取当前选择的消息提示音 key（system/ding/chime/pop/soft/none）。 */
    public static String getMsgSound(Context ctx) {
        if (ctx == null) return "system";
        return normalizeSound(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOUND, "system"));
    }

    /** 按声音 key 得到消息渠道 id。 */
    private static String msgChannel(String key) { return MSG_CHANNEL + "_" + key; }

    private static String normalizeSound(String key) {
        if (key == null) return "system";
        // Trims and lowercases the value, so " Ding " maps to ding; any value outside the five
        // named sounds maps to system.
        String k = key.trim().toLowerCase();
        if (k.equals("ding") || k.equals("chime") || k.equals("pop") || k.equals("soft") || k.equals("none")) return k;
        return "system";
    }

    /** 把内置音频 raw 名映射成资源 Uri；system/none 不走 resource（返回 null）。 */
    private static Uri soundUri(Context ctx, String key) {
        int resId;
        if ("ding".equals(key)) resId = R.raw.msg_ding;
        else if ("chime".equals(key)) resId = R.raw.msg_chime;
        else if ("pop".equals(key)) resId = R.raw.msg_pop;
        else if ("soft".equals(key)) resId = R.raw.msg_soft;
        else return null;
        // Builds an android.resource URI from the package name and the numeric resource id.
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId);
    }

    /**
     * 创建「新消息」渠道。渠道一旦建好，通知提示音不可再改。
     * 按用户偏好注册到对应 raw（ding/chime/pop/soft），system 用系统默认通知音，none 静音。
     * 切换设置后删旧声音的渠道、按新声音建新渠道（见 setMsgSound）。
     */
    private static void createMessageChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The key comes from preferences rather than a parameter, so callers must store the choice
        // first, as setMsgSound does.
        String key = normalizeSound(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOUND, "system"));
        // IMPORTANCE_HIGH → 有声、可横幅
        NotificationChannel ch = new NotificationChannel(msgChannel(key), "依点通消息", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("聊天新消息提醒");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        if ("none".equals(key)) {
            ch.setSound(null, null); // 静音
        } else {
            // For system, no sound is set, so the channel keeps the platform default notification
            // sound.
            Uri uri = soundUri(ctx, key); // null = 系统默认通知音
            if (uri != null) {
                ch.setSound(uri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
        }
        nm.createNotificationChannel(ch);
        // Recording the applied key lets setMsgSound later find and delete exactly this channel.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SOUND_APPLIED, key).apply();
    }

    /**
     * The connection the worker is currently using. The main thread takes and disconnects it to
     * unblock a pending request or read.
     */
    private volatile HttpURLConnection conn = null;
    /**
     * Replaced only when a start finds running false and launches a new thread.
     */
    private Thread worker = null;
    /**
     * Static, so it outlives any one instance. The worker loops while it is true, and
     * onStartCommand starts a worker only when it is false.
     */
    private static volatile boolean running = false;
    /**
     * The token the current loop was started or last switched with; a different stored token
     * triggers a reconnect.
     */
    private static volatile String runningToken = "";

    /** 启动本服务。在 onCreate 里完成常驻前台通知，在 onStartCommand 里启动 SSE 长连接。 */
    public static void start(Context ctx) {
        if (ctx == null) return;
        Intent it = new Intent(ctx, NotifyService.class);
        // Start failures are swallowed, so callers learn nothing; isRunning reflects only the
        // stream loop.
        try { ctx.startService(it); } catch (Exception ignore) {}
    }

    /**
     * 开/关后台常驻媒体模式。
     * 开启：把前台服务升为 mediaPlayback 类型，常驻通知正文改为媒体文案；
     * 关闭：通知回到原「后台消息服务正在运行」样式。
     */
    public static void setMedia(Context ctx, boolean on, String label) {
        if (ctx == null) return;
        Intent it = new Intent(ctx, NotifyService.class);
        it.setAction(ACTION_MEDIA);
        it.putExtra(EXTRA_MEDIA_ON, on);
        // A null label becomes empty, which serviceNotification treats as having no label and
        // shows its default text.
        it.putExtra(EXTRA_MEDIA_LABEL, label == null ? "" : label);
        try { ctx.startService(it); } catch (Exception ignore) {}
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        try { ctx.stopService(new Intent(ctx, NotifyService.class)); } catch (Exception ignore) {}
    }

    /**
     * Reports whether the stream loop is meant to run, not whether the service exists; it is false
     * while media mode alone keeps the service alive.
     */
    public static boolean isRunning() { return running; }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // 建通道失败也不能拖垮整个服务
        try { createChannels(); } catch (Exception ignore) {}
        Notification n = null;
        try { n = serviceNotification(); } catch (Exception ignore) {}
        if (n == null) return;  // 构建常驻通知本身失败 → 无法前台化
        // startForeground 使用 dataSync 类型；系统拒绝时逐级降级，绝不崩。
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29 and later the declared type is dataSync; the catch retries untyped
                // and, failing that, only posts the notification.
                startForeground(SERVICE_NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SERVICE_NOTIFY_ID, n);
            }
        } catch (Throwable ignore) {
            // 降级：typed 失败就用兼容重载再试一次；仍失败则放弃前台化。
            try { startForeground(SERVICE_NOTIFY_ID, n); } catch (Throwable ignore2) {
                // 最后只把这条常驻通知发到通知栏，不崩。
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(SERVICE_NOTIFY_ID, n);
                } catch (Throwable ignore3) {}
            }
        }
    }

    /**
     * 后台常驻模式开启时调用：把前台服务升到 mediaPlayback 类型。
     * 仍使用同一条常驻通知与同一 SERVICE_NOTIFY_ID，只换 serviceType。
     */
    private void promoteMediaForeground() {
        if (Build.VERSION.SDK_INT < 29) return; // 带类型的 startForeground 自 API 29 才有
        try {
            Notification n = serviceNotification();
            if (n == null) return;
            // Uses the same id, so the ongoing notice is replaced in place. mediaMode is set
            // before this call, so the text already reflects it.
            startForeground(SERVICE_NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (Throwable ignore) {
            // 升类型失败：只刷新同一通知，不崩。
            try { updateServiceNotification(); } catch (Throwable ignore2) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as a plain start with an empty action.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_MEDIA.equals(action)) {
            // 切常驻媒体模式：改标志 → 必要时升前台类型 → 刷新常驻通知
            mediaMode = intent != null && intent.getBooleanExtra(EXTRA_MEDIA_ON, false);
            mediaLabel = intent == null ? "" : intent.getStringExtra(EXTRA_MEDIA_LABEL);
            if (mediaMode) promoteMediaForeground(); // 开媒体：升 mediaPlayback 前台类型
            updateServiceNotification();
            // 开媒体即便未登录也让服务留着；未登录且媒体已关才收掉服务。
            String t = prefs().getString(KEY_TOKEN, "");
            // Example: media off with no token stops the service, while media on keeps it alive
            // even without a token.
            if (!mediaMode && (t == null || t.length() == 0)) { stopSelf(); return START_NOT_STICKY; }
            return START_STICKY;
        }
        String token = prefs().getString(KEY_TOKEN, "");
        if (token == null || token.length() == 0) {
            // 未登录不启后台收消息连接；但媒体常驻开着就让服务留着。
            if (!mediaMode) { stopSelf(); return START_NOT_STICKY; }
            updateServiceNotification();
            return START_STICKY;
        }
        // The first start with a token launches the worker; later starts with the same token leave
        // it alone.
        if (!running) {
            running = true;
            runningToken = token;
            worker = new Thread(new Runnable() { @Override public void run() { streamLoop(); } }, "ydt-notify-sse");
            worker.start();
        } else if (!token.equals(runningToken)) {
            // token 变了（登录态切换）→ 主动断开让循环用新 token 重连
            runningToken = token;
            // Disconnecting makes the blocked request or read fail, so streamLoop sleeps for its
            // backoff and reconnects using the token it re-reads from preferences.
            HttpURLConnection c = conn; conn = null;
            if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
        }
        return START_STICKY; // 被系统杀掉后自动重建，保持接收消息
    }

    @Override
    public void onDestroy() {
        // streamLoop checks this after each read line and after each attempt, so it ends once its
        // current read or sleep returns.
        running = false;
        runningToken = "";
        mediaMode = false; // 服务一死，常驻模式标志也清掉
        // Disconnecting unblocks a read in progress, and the interrupt cuts short a backoff sleep,
        // so the worker sees running as false promptly.
        HttpURLConnection c = conn; conn = null;
        if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
        if (worker != null) worker.interrupt();
        try { stopForeground(true); } catch (Exception ignore) {}
        super.onDestroy();
    }

    // ----- 内部实现 -----

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 消息提示音渠道（按用户设置的声音建，只建一次；切换由 setMsgSound 删旧建新）
        if (nm.getNotificationChannel(msgChannel(getMsgSound(this))) == null) createMessageChannel(this);
        // 常驻前台通知（IMPORTANCE_LOW：不响铃）
        NotificationChannel ch = new NotificationChannel(BG_CHANNEL, "后台消息服务",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("保持后台接收新消息，不响铃");
        ch.setShowBadge(false);
        // Runs on every onCreate with the same id; for an existing channel the platform only
        // updates its name and description.
        nm.createNotificationChannel(ch);
    }

    // 常驻前台通知；后台常驻媒体模式开启且有文案时正文显示媒体文案，
    // 否则是「后台消息服务正在运行」。两种样式共用同一 SERVICE_NOTIFY_ID。
    private Notification serviceNotification() {
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, BG_CHANNEL)
                : new Notification.Builder(this);
        b.setContentTitle("依点通")
                .setContentText(mediaMode && mediaLabel.length() > 0 ? mediaLabel : "后台消息服务正在运行")
                .setSmallIcon(R.drawable.ic_notify)
                .setOngoing(true)        // 常驻不可滑掉
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(appIntent(0));
        return b.build();
    }

    // 刷新常驻前台通知（媒体模式切换时调用，无需重建服务）
    private void updateServiceNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reposting under SERVICE_NOTIFY_ID replaces the foreground notice's content without
            // restarting the service.
            if (nm != null) nm.notify(SERVICE_NOTIFY_ID, serviceNotification());
        } catch (Exception ignore) {}
    }

    private PendingIntent appIntent(int reqCode) {
        Intent it = new Intent(this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the notification id, so each chat notification gets its own
        // PendingIntent rather than sharing one.
        return PendingIntent.getActivity(this, reqCode, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 长连接 + 断线重连（保持后台收消息）。
     * 指数退避 1s→30s 封顶；登录态失效（401）则清 token 并退出循环；token 切换由 onStartCommand 主动断开重连。
     */
    private void streamLoop() {
        // Delay in ms before the next attempt: 1000, 2000, 4000, 8000, 16000, then capped at
        // 30000; reset to 1000 after a 200 response.
        int backoff = 1000;
        while (running) {
            // Token and base are re-read on every attempt, so a changed or removed token takes
            // effect at the next connect.
            String token = prefs().getString(KEY_TOKEN, "");
            String base = prefs().getString(KEY_BASE, "https://server.example");
            if (token == null || token.length() == 0) { running = false; break; }
            if (base == null || base.length() == 0) base = "https://server.example";
            // Strips trailing slashes so the path joins with exactly one slash.
            base = base.replaceAll("/+$", "");
            HttpURLConnection c = null;
            BufferedReader reader = null;
            try {
                // The token is sent URL-encoded as a query parameter.
                URL url = new URL(base + "/api/events?token=" + URLEncoder.encode(token, "UTF-8"));
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                // Zero disables the read timeout, so an idle stream stays open; only a disconnect,
                // an error or the server closing the stream ends the read.
                c.setReadTimeout(0); // 读不设超时
                c.setRequestProperty("Accept", "text/event-stream");
                c.setRequestProperty("Cache-Control", "no-cache");
                // Published before getResponseCode, so onStartCommand or onDestroy can abort even
                // the initial request.
                conn = c;
                int sc = c.getResponseCode();
                // On 401 running is cleared, the token is removed and the loop exits with no retry.
                // The next start stops if it finds no token, or starts a new worker after a login.
                if (sc == 401) { running = false; prefs().edit().remove(KEY_TOKEN).apply(); }
                else if (sc == 200) {
                    backoff = 1000; // 一旦连上，重置退避
                    reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    String line;
                    while (running && (line = reader.readLine()) != null) {
                        // Each data: line is parsed on its own, and multi-line data fields are not
                        // joined, so every line must hold one complete JSON object.
                        if (!line.startsWith("data:")) continue; // 只处理 data: 行
                        String data = line.substring(5).trim();
                        if (data.length() == 0) continue;
                        handleEvent(data);
                    }
                } else {
                    // Any other status is turned into an exception so it shares the backoff path
                    // with network errors.
                    throw new IOException("http " + sc);
                }
            } catch (Exception e) {
                // 网络断开/服务端关流 → 退避后重连
            } finally {
                if (reader != null) try { reader.close(); } catch (Exception ignore) {}
                // Cleared so onStartCommand and onDestroy no longer act on this finished
                // connection.
                conn = null;
                if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
            }
            // Stops without sleeping after a 401, a kick or onDestroy.
            if (!running) break;
            // An interrupt only shortens the sleep; the loop condition decides whether to retry.
            try { Thread.sleep(backoff); } catch (Exception ie) { /* 被 interrupt：由 running 决定是否继续 */ }
            backoff = Math.min(30000, backoff * 2);
        }
    }

    // 收到一条服务端推送事件
    private void handleEvent(String data) {
        try {
            JSONObject m = new JSONObject(data);
            String type = m.optString("type");
            if ("kick".equals(type)) {
                // 被踢下线 → 清登录态、停服务
                prefs().edit().remove(KEY_TOKEN).apply();
                running = false;
                // Runs on the worker thread; stopSelf leads to onDestroy, which disconnects the
                // stream this loop is reading.
                stopSelf();
                return;
            }
            if (!"message".equals(type)) return; // 其他类型不弹通知
            String cid = m.optString("chatId");
            // 用户正停在该会话前台 → 不弹
            if (MainActivity.foreground && cid != null && cid.length() > 0 && cid.equals(MainActivity.activeChat)) return;
            String preview = m.optString("text");
            if (preview == null || preview.length() == 0) {
                // Preview fallback order: text, then image, then video, then a generic line.
                if (m.optString("image").length() > 0) preview = "[图片]";
                else if (m.optString("video").length() > 0) preview = "[视频]";
                else preview = "收到一条新消息";
            }
            String title = m.optString("fromName");
            if (title == null || title.length() == 0) title = "依点通";
            // Maps each chat id to a value in 2000..11999. The hash is masked to non-negative,
            // reduced mod 10000 and offset by 2000, so one chat keeps one id; chats whose results
            // collide share a notification.
            int id = 2000 + (((cid == null ? 0 : cid.hashCode()) & 0x7fffffff) % 10000);
            showMessageNotify(id, title, preview);
        } catch (Exception ignore) {}
    }

    // 发一条「新消息」系统通知（同会话复用同 id，新的一条替换旧的）
    private void showMessageNotify(int id, String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, msgChannel(getMsgSound(this)))
                    : new Notification.Builder(this);
            b.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setAutoCancel(true)
                    .setContentIntent(appIntent(id))
                    .setDefaults(Notification.DEFAULT_ALL) // 声音+震动（8.0+ 以渠道声音为准）
                    .setPriority(Notification.PRIORITY_HIGH); // 尽量横幅弹出
            b.setColor(Color.parseColor("#2F6BFF"));
            // Posting again with the same id replaces the earlier notification for that chat.
            nm.notify(id, b.build());
        } catch (Exception ignore) {}
    }
}
