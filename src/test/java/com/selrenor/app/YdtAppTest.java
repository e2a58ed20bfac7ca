/*
 * Checks YdtApp's uncaught-exception handler. A thread that crashes should produce last-crash.txt
 * in the crash folder, naming the thread, the app version and the exception, and the same
 * exception should still reach the handler that was installed before.
 */
package com.selrenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YdtAppTest {
    /**
     * Filled from the crashing thread, so it uses a list that can safely be written from one
     * thread and read from another.
     */
    static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    // In place before the host runs YdtApp.onCreate: with no previous handler YdtApp would end the JVM.
    @BeforeClass
    public static void previousHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @Test
    public void uncaughtExceptionWritesReportAndChains() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YdtApp);
        RuntimeException boom = new RuntimeException("boom");
        Thread t = new Thread(() -> { throw boom; }, "crashing-thread");
        t.start();
        // The handler runs on the crashing thread before that thread ends, so after join the
        // report has already been written.
        t.join();
        File dir = app.getExternalFilesDir("crash");
        // The report is looked for on external storage first, then in internal files if there is
        // no external directory.
        if (dir == null) dir = new File(app.getFilesDir(), "crash");
        String report = new String(Files.readAllBytes(new File(dir, "last-crash.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("thread=crashing-thread"));
        assertTrue(report, report.contains("version=1.0.0"));
        assertTrue(report, report.contains("java.lang.RuntimeException: boom"));
        // The list must hold exactly one throwable, and it must be the same instance that was
        // thrown.
        assertEquals(List.of(boom), passedOn);
    }
}
