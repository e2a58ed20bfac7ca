/*
 * Shows the installed version on the splash screen, asks for the notification permission on API 33
 * and later, and starts NotifyService. The push thread reads the static foreground flag, which is
 * set on resume and cleared on pause.
 */
package com.selrenor.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 启动页：显示版本号，记录前台状态与当前打开的会话（NotifyService 据此不弹通知），并启动后台消息服务。
 */
public class MainActivity extends Activity {

    // NotifyService 的推送线程读取，所以是 static volatile
    public static volatile boolean foreground = false;
    public static volatile String activeChat = ""; // 用户正打开的会话；没有为 ""

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        TextView version = findViewById(R.id.splash_version);
        // If the package lookup throws, the error is dropped and the label keeps whatever text the
        // layout gives it.
        try { version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (Exception ignore) {}
        // API 33 起发通知要先拿到 POST_NOTIFICATIONS 授权
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        NotifyService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is set in onResume rather than onCreate, so the flag turns true again every time
        // the activity comes back to the front.
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }
}
