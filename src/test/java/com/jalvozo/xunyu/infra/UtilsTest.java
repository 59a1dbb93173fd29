package com.jalvozo.xunyu.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.os.Vibrator;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.CalendarHelper;
import com.jalvozo.xunyu.utils.NotchUtils;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.TextBitmapUtils;
import com.jalvozo.xunyu.utils.UserAgentUtils;
import com.jalvozo.xunyu.utils.VibratorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Plays the phone's calendar provider: rows kept per table, ids from 1. */
    public static class CalendarProvider extends ContentProvider {
        final Map<String, List<ContentValues>> tables = new HashMap<>();
        boolean rejecting = true;

        List<ContentValues> table(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (rejecting) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            for (int i = 1; i <= table(uri).size(); i++) cursor.addRow(new Object[] {i});
            return cursor;
        }

        public Uri insert(Uri uri, ContentValues values) {
            if (rejecting) return null;
            table(uri).add(values);
            return ContentUris.withAppendedId(uri, table(uri).size());
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void appInfoAndUserAgent() {
        assertEquals("10000", AppInfoUtils.getChannel(app));
        assertEquals("1.0.0", AppInfoUtils.getVersionName(app));
        assertEquals(1, AppInfoUtils.getVersionCode(app));
        assertTrue(AppInfoUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(AppInfoUtils.isPackageInstalled(app, "com.example.absent"));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", " Pixel 8/Pro ");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Big Brand");
        assertEquals(" model/Pixel+8%2FPro brand/Big_Brand os/android_" + Build.VERSION.RELEASE + " xunyuapp/1.0.0 build/",
                UserAgentUtils.getUserAgent());
    }

    @Test
    public void doubleClickToastAndPreferences() throws Exception {
        assertFalse(SystemUtils.isFastDoubleClick());
        Thread.sleep(5);
        assertTrue(SystemUtils.isFastDoubleClick());
        Thread.sleep(810);
        assertFalse(SystemUtils.isFastDoubleClick());

        SystemUtils.showToast(app, "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        SystemUtils.showToast(app, R.string.core_app_name);
        assertEquals("Xunyu", ShadowToast.getTextOfLatestToast());

        PreferenceUtils.putPreference(app, "s", "v");
        PreferenceUtils.putPreference(app, "n", 3L);
        PreferenceUtils.putPreference(app, "set", Collections.singleton("x"));
        assertEquals("v", PreferenceUtils.getPreference(app, "s", ""));
        assertEquals(3L, (long) PreferenceUtils.getPreference(app, "n", 0L));
        assertEquals(Collections.singleton("x"), PreferenceUtils.getPreference(app, "set", Collections.emptySet()));
        PreferenceUtils.removePreference(app, "s");
        assertEquals("d", PreferenceUtils.getPreference(app, "s", "d"));
    }

    @Test
    public void calendarEventGetsAFiveMinuteReminder() {
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        assertFalse(CalendarHelper.instance.addCalendarEvent(app, "t", "d", 0, 1000, 2000));
        calendar.rejecting = false;
        assertTrue(CalendarHelper.instance.addCalendarEvent(app, "Meeting", "desc", 0, 1000, 2000));
        ContentValues event = calendar.tables.get("events").get(0);
        assertEquals("Meeting", event.getAsString("title"));
        assertEquals(1, (int) event.getAsInteger("calendar_id"));
        assertEquals(1000, (long) event.getAsLong("dtstart"));
        assertEquals(2000, (long) event.getAsLong("dtend"));
        ContentValues reminder = calendar.tables.get("reminders").get(0);
        assertEquals(1, (long) reminder.getAsLong("event_id"));
        assertEquals(5, (int) reminder.getAsInteger("minutes"));
        assertEquals(1, calendar.tables.get("calendars").size());
    }

    @Test
    public void vibrationAndNotch() {
        VibratorUtil.instance.vibrateTick(app);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertNotEquals(5, vibrator.getMilliseconds()); // the tick effect, not the 5 ms fallback
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, NotchUtils.getCutoutHeight(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textBitmapIsAsLargeAsTheText() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(40f);
        Bitmap bitmap = TextBitmapUtils.createTextBitmap("返回", 0xff000000, 40f, 2f);
        assertEquals((int) Math.ceil(paint.measureText("返回")), bitmap.getWidth());
        assertEquals((int) Math.ceil(paint.descent() - paint.ascent()), bitmap.getHeight());
    }
}
