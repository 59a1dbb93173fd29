package com.jalvozo.xunyu.webview;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.jalvozo.xunyu.utils.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final String EVENT = "{\"title\":\"Talk\",\"desc\":\"About\",\"startTime\":\"1000\",\"endTime\":\"2000\",\"remindTime\":\"500\"}";
    private static final String NO_PERMISSION = "{\"status\":1,\"msg\":\"添加失败，无权限\"}";

    /** Stands in for the phone's calendar provider: the rows inserted, by table. */
    public static class Calendars extends ContentProvider {
        final Map<String, List<ContentValues>> rows = new HashMap<>();

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = rows.computeIfAbsent(uri.getLastPathSegment(), k -> new ArrayList<>());
            table.add(values);
            return ContentUris.withAppendedId(uri, table.size());
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            for (int i = 1; i <= rows.getOrDefault(uri.getLastPathSegment(), new ArrayList<>()).size(); i++) cursor.addRow(new Object[]{i});
            return cursor;
        }
    }

    @Test
    public void withThePermissionsTheEventIsAddedWithAFiveMinuteReminder() throws Exception {
        Calendars calendars = Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        WebPage page = WebPage.open(WebPage.URL);
        assertEquals("{\"status\":0,\"msg\":\"添加成功\"}", page.call("addCalendar", EVENT).get("responseData"));
        ContentValues event = calendars.rows.get("events").get(0);
        assertEquals("Talk", event.get("title"));
        assertEquals("About", event.get("description"));
        assertEquals(1000L, event.get(CalendarContract.Events.DTSTART));
        assertEquals(2000L, event.get(CalendarContract.Events.DTEND));
        ContentValues reminder = calendars.rows.get("reminders").get(0);
        assertEquals(1L, reminder.get(CalendarContract.Reminders.EVENT_ID));
        assertEquals(5, reminder.get(CalendarContract.Reminders.MINUTES));
        assertEquals(1, calendars.rows.get("calendars").size());
        assertNull(page.call("addCalendar", "{\"startTime\":\"soon\"}"));
    }

    @Test
    public void withoutThemItAsksFirstThenLeadsToTheSettings() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        WebPage page = WebPage.open(WebPage.URL);
        assertNull(page.call("addCalendar", EVENT));
        Intent ask = app.getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<PermissionActivity> request = Robolectric.buildActivity(PermissionActivity.class, ask).setup();
        request.get().onRequestPermissionsResult(0x111, new String[]{READ_CALENDAR, WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        request.pause().stop().destroy();
        WebPage.idle();
        assertEquals(NO_PERMISSION, page.lastSent().get("responseData"));

        app.clearNextStartedActivities();
        assertEquals(NO_PERMISSION, page.call("addCalendar", EVENT).get("responseData"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebPage.idle();
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());
    }
}
