/*
 * Records a crash report when any thread dies from an uncaught exception, then lets the crash
 * proceed. onCreate installs a default handler that calls writeCrash before passing the exception
 * to whichever handler was set before it.
 */
package com.selrenor.app;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YdtApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // The old handler must be read before the new one is set, or the chain would point back at
        // itself.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // 记录崩溃信息后交给原有处理器，没有则直接结束进程
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                writeCrash(t, e);
                if (previous != null) previous.uncaughtException(t, e);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            }
        });
    }
    /**
     * Builds the whole report in memory, then writes it, swallowing every failure so the handler
     * always goes on to the next step.
     */
    private void writeCrash(Thread t, Throwable e) {
        FileOutputStream fos = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            pw.println("thread=" + (t != null ? t.getName() : "?"));
            pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL);
            pw.println("android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT);
            // Kept in its own try so a failed package lookup drops only these lines.
            try { pw.println("package=" + getPackageName()); pw.println("version=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (Throwable ig) {}
            pw.println();
            if (e != null) e.printStackTrace(pw);
            pw.flush();
            // External storage may be unavailable and return null, so app-internal storage is the
            // fallback.
            File base = getExternalFilesDir("crash");
            if (base == null) base = new File(getFilesDir(), "crash");
            if (!base.exists()) base.mkdirs();
            File f = new File(base, "last-crash.txt");
            // Append is false, so each crash overwrites the file and only the latest survives.
            fos = new FileOutputStream(f, false);
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable ignore) {
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ig) {}
        }
    }
}
