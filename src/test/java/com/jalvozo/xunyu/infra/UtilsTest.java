/*
 * Exercises the app's utility layer under Robolectric: app info and user-agent strings, toasts,
 * the double-click guard, file logging with size-based rotation, calendar event insertion,
 * vibration, cutout height and text bitmaps. Each test calls the utilities with the Robolectric
 * application as context and reads results back through shadows or the files written. The log file
 * is polled with Wait.until, which also idles the paused main looper between polls. The nested
 * Calendar provider keeps inserted rows per table so the calendar test can inspect what the helper
 * wrote.
 */
package com.jalvozo.xunyu.infra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.Toast;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.utils.*;
import com.jalvozo.xunyu.utils.logging.*;
import com.jalvozo.xunyu.utils.toast.CompatToast;
import com.orhanobut.logger.Logger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // the phone's calendar provider: rows per table, ids from 1; a rejecting one answers null
    public static class Calendar extends ContentProvider {
        final Map<String, List<ContentValues>> tables = new HashMap<>();
        /**
         * Starts true so the first addCalendarEvent call gets null from both query and insert.
         */
        boolean rejecting = true;

        /**
         * Tables are keyed by the URI's first path segment, so inserts to .../events and
         * .../reminders land in separate lists, created empty on first use.
         */
        List<ContentValues> table(Uri uri) { return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>()); }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            // One _id row per stored row, numbered 1..n; an empty table yields a cursor with no
            // rows, and rejecting returns null whatever the table holds.
            for (int i = 1; i <= table(uri).size(); i++) cursor.addRow(new Object[] {i});
            return rejecting ? null : cursor;
        }

        public Uri insert(Uri uri, ContentValues values) {
            if (rejecting) return null;
            table(uri).add(values);
            // The returned id is the new size, so the first event is id 1, which is why the
            // reminder's event_id is expected to be 1.
            return ContentUris.withAppendedId(uri, table(uri).size());
        }
    }

    @Test
    public void appInfoAgentToastTap() throws Exception {
        assertEquals("10000 1.0.0 1", AppInfoUtils.getChannel(app) + " " + AppInfoUtils.getVersionName(app) + " " + AppInfoUtils.getVersionCode(app));
        assertTrue(AppInfoUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(AppInfoUtils.isPackageInstalled(app, "com.example.absent"));
        // Build fields are overwritten by reflection so the user agent shows how model and brand
        // are escaped.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", " Pixel 8/Pro ");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Big Brand");
        // The model is expected trimmed and URL-encoded (" Pixel 8/Pro " gives Pixel+8%2FPro)
        // while the brand's space becomes an underscore; build/ ends with an empty value.
        assertEquals(" model/Pixel+8%2FPro brand/Big_Brand os/android_" + Build.VERSION.RELEASE + " xunyuapp/1.0.0 build/",
                UserAgentUtils.getUserAgent());

        SystemUtils.showToast(app, "hi");
        // Captured before the next toast replaces the latest one.
        String hi = ShadowToast.getTextOfLatestToast();
        SystemUtils.showToast(app, R.string.core_app_name);
        assertEquals("hi Xunyu", hi + " " + ShadowToast.getTextOfLatestToast());
        Toast compat = CompatToast.makeText(app, "long", Toast.LENGTH_SHORT);
        compat.setDuration(Toast.LENGTH_LONG);
        compat.setGravity(Gravity.TOP, 0, 0);
        compat.show();
        Toast shown = ShadowToast.getLatestToast();
        // The compat wrapper must hand duration and gravity to the shown toast: LENGTH_LONG is 1
        // and Gravity.TOP is 48.
        assertEquals("long 1 48", ShadowToast.getTextOfLatestToast() + " " + shown.getDuration() + " " + shown.getGravity());
        compat.cancel();
        assertTrue(shadowOf(shown).isCancelled());

        // The guard keeps the time of its previous call, so the order of these three calls
        // matters.
        assertFalse(SystemUtils.isFastDoubleClick());
        Thread.sleep(5);
        assertTrue(SystemUtils.isFastDoubleClick()); // within 800 ms
        // 810 ms clears the 800 ms window with a little margin.
        Thread.sleep(810);
        assertFalse(SystemUtils.isFastDoubleClick());
    }

    private static String read(File f) throws Exception {
        // A missing file reads as "", so polling can start before the logger creates the file.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    // app.log one byte past 10 MiB and backups .1 to .9 holding their number: a line rotates them
    private void rotate(File log, String line) throws Exception {
        // Each backup .1 to .9 holds its own number as text, so the checks can tell where each
        // moved.
        for (int i = 1; i < 10; i++) Files.write(new File(log + "." + i).toPath(), ("" + i).getBytes());
        // 10485761 is one byte over 10 MiB (10485760); setLength pads the file with zero bytes.
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(10485761); }
        Logger.d(line);
        // The new line lands in a fresh app.log once the oversized one has been rotated away.
        Wait.until(() -> read(log).contains(line));
        // The padded log became .1, keeping its full length.
        assertEquals(10485761, new File(log + ".1").length());
        // Every backup shifted up by one, so the old .8 is now .9 and holds "8".
        assertEquals("8", read(new File(log + ".9")));
    }

    @Test
    public void fileLogging() throws Exception {
        File log = new File(LogFileManager.getInstance().getLogFilePath(app));
        Logger.t("Push").d("hello");
        Wait.until(() -> read(log).contains("hello"));
        // The log line must read: timestamp with milliseconds, pid-tid, package name, DEBUG, then
        // the XunyuApp- prefixed tag and the message; (?s) and the optional lead let earlier lines
        // come first.
        assertTrue(read(log).matches("(?s)(.*\n)?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+-\\d+/"
                + "com.jalvozo.xunyu DEBUG/XunyuApp-Push:hello\n.*"));
        // By default the line goes to the file but not to logcat.
        assertTrue(ShadowLog.getLogsForTag("XunyuApp-Push").isEmpty());
        rotate(log, "ten");
        // In the default mode the old .9 is not kept as .10.
        assertFalse(new File(log + ".10").exists());

        // The preference is read when LogManager initialises, so adapters are cleared and init
        // runs again before logging.
        PreferenceUtils.putPreference(app, "debug_large_log", true);
        Logger.clearLogAdapters();
        LogManager.getInstance().init(true);
        Logger.t("Push").e("shown");
        assertFalse(ShadowLog.getLogsForTag("XunyuApp-Push").isEmpty());
        // With debug_large_log on, rotation keeps more backups, so the old .9 moves to .10 holding
        // "9".
        rotate(log, "two hundred");
        assertEquals("9", read(new File(log + ".10")));
    }

    @Test
    public void calendarEvent() {
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        // The rejecting provider answers null, and the helper is expected to report false.
        assertFalse(CalendarHelper.instance.addCalendarEvent(app, "t", "d", 0, 1000, 2000));
        calendar.rejecting = false;
        assertTrue(CalendarHelper.instance.addCalendarEvent(app, "Meeting", "desc", 0, 1000, 2000));
        ContentValues event = calendar.tables.get("events").get(0), reminder = calendar.tables.get("reminders").get(0);
        // calendar_id 1 is the calendar the helper inserted itself into the empty calendars table
        // before writing the event.
        assertEquals("Meeting 1 1000 2000", event.get("title") + " " + event.get("calendar_id") + " " + event.get("dtstart") + " " + event.get("dtend"));
        // One reminder tied to event 1, set 5 minutes ahead.
        assertEquals("1 5", reminder.get("event_id") + " " + reminder.get("minutes"));
        // The calendars table started empty and ends with one row.
        assertEquals(1, calendar.tables.get("calendars").size());
    }

    /**
     * Native graphics so text measurement and bitmap sizes come from real rendering.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vibrationNotchBitmap() {
        VibratorUtil.instance.vibrateTick(app);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertNotEquals(5, vibrator.getMilliseconds()); // the tick effect, not the 5 ms fallback
        // A plain activity without a display cutout is expected to give height 0.
        assertEquals(0, NotchUtils.getCutoutHeight(Robolectric.buildActivity(Activity.class).setup().get()));

        TextPaint paint = new TextPaint();
        paint.setTextSize(40f);
        Bitmap bitmap = TextBitmapUtils.createTextBitmap("返回", 0xff000000, 40f, 2f);
        // The bitmap width is the measured text width rounded up, e.g. 80.4 px gives 81, at the
        // same 40 px size.
        assertEquals((int) Math.ceil(paint.measureText("返回")), bitmap.getWidth());
        // The height is the line height descent minus ascent, also rounded up; the last argument
        // does not change the size.
        assertEquals((int) Math.ceil(paint.descent() - paint.ascent()), bitmap.getHeight());
    }
}
