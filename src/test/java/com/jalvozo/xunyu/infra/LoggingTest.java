package com.jalvozo.xunyu.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.logging.LogFileManager;
import com.jalvozo.xunyu.utils.logging.LogManager;
import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File log = new File(LogFileManager.getInstance().getLogFilePath(app));

    private String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Makes app.log one byte past 10 MiB with backups .1 to .9 holding their number, then logs a line. */
    private void rotate(String line) throws Exception {
        for (int i = 1; i < 10; i++) Files.write(new File(log + "." + i).toPath(), ("" + i).getBytes());
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            f.setLength(10 * 1024 * 1024 + 1);
        }
        Logger.d(line);
        Wait.until(() -> read(log).contains(line));
        assertEquals(10 * 1024 * 1024 + 1, new File(log + ".1").length());
        assertEquals("8", read(new File(log + ".9")));
    }

    @Test
    public void loggerLinesGoToAppLogAndToLogcatOnlyWhenEnabled() throws Exception {
        List<Object> path = new ArrayList<>();
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger().invokeFromDart(
                "com.baidu.FlutterDataChannel", "getLogFilePath", null, new MethodChannel.Result() {
                    public void success(Object result) {
                        path.add(result);
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        assertEquals(Collections.singletonList(Collections.singletonMap("data", log.getPath())), path);

        Logger.t("Push").d("hello");
        Wait.until(() -> read(log).contains("hello"));
        String line = Arrays.stream(read(log).split("\n")).filter(l -> l.contains("hello")).findFirst().get();
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+-\\d+/"
                + app.getPackageName() + " DEBUG/XunyuApp-Push:hello"));
        assertTrue(ShadowLog.getLogsForTag("XunyuApp-Push").isEmpty());

        rotate("ten");
        assertFalse(new File(log + ".10").exists());

        PreferenceUtils.putPreference(app, "debug_large_log", true);
        Logger.clearLogAdapters();
        LogManager.getInstance().init(true);
        Logger.t("Push").e("shown");
        assertFalse(ShadowLog.getLogsForTag("XunyuApp-Push").isEmpty());
        rotate("two hundred");
        assertEquals("9", read(new File(log + ".10")));
    }
}
