/*
 * Exercises the native handlers a page can call over the bridge, each through WebPage.call or
 * answer on a freshly opened page. Their effects are checked where the app leaves them: started
 * intents, toasts, dialogs, the last evaluated JavaScript and rows written to a calendar provider
 * registered here. Also covers what the activity's clients do by themselves: the file chooser with
 * its request codes and results, download links, intent links and web permission requests. Calls
 * from hosts other than the app's are not heard, so most tests open URL.
 */
package com.jalvozo.xunyu.webview;

import static android.Manifest.permission.*;
import static com.jalvozo.xunyu.webview.WebPage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.*;
import android.webkit.*;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.scheme.SchemeDispatcher;
import com.jalvozo.xunyu.utils.permission.PermissionActivity;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * The page sends times as strings; the calendar test expects startTime '1000' to land as
     * dtstart 1000 and remindTime '500' as a reminder of 5 minutes.
     */
    private static final String EVENT = "{'title':'Talk','desc':'About','startTime':'1000','endTime':'2000','remindTime':'500'}";
    /**
     * The status 1 answer the app gives when the calendar permissions are missing, compared as
     * exact text.
     */
    private static final String DENIED = "{\"status\":1,\"msg\":\"添加失败，无权限\"}";
    /**
     * What the file chooser callback was last given; pick resets it first, so null afterwards
     * means the chooser answered with null.
     */
    private Uri[] picked;
    /**
     * The last request pick saw, kept so a test can read the intent the app built, such as its
     * output uri.
     */
    private ShadowActivity.IntentForResult ask;

    @Test
    public void openCloseAndGoHome() throws Exception {
        WebPage page = open(URL);
        // Each JSON key maps to an extra of the started CommonWebActivity: url to web_url, type to
        // webview_type, id to webview_open_id, and hiddenCloseFork as is.
        page.call("openWebView", "{'url':'https://app.example/b','type':1,'id':'b','hiddenCloseFork':true}");
        Intent next = started();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://app.example/b", next.getStringExtra("web_url"));
        assertEquals(1, next.getIntExtra("webview_type", 0));
        assertEquals("b", next.getStringExtra("webview_open_id"));
        assertTrue(next.getBooleanExtra("hiddenCloseFork", false));
        page.call("goBackHome", "{}");
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // goBackHome returns to MainActivity with CLEAR_TOP, and passes tab only when the page
        // gives one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(home.getStringExtra("tab"));
        page.call("goBackHome", "{'tab':'mine'}");
        assertEquals("mine", started().getStringExtra("tab"));

        // A second page opened with open id b; closeWebView with that id finishes it and leaves
        // the caller open, while without an id it finishes the caller.
        WebPage opened = open(URL, "webview_open_id", "b");
        page.call("closeWebView", "{'id':'b'}");
        assertTrue(opened.activity.isFinishing());
        assertFalse(page.activity.isFinishing());
        page.call("closeWebView", "{}");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void userInfoToastNotchAndVibrate() throws Exception {
        // Signed in before the page opens, so getUserInfo reports this bduss.
        signIn("B1");
        WebPage page = open(URL);
        // The answer is JSON text, not an object, so it is parsed again.
        JSONObject info = new JSONObject((String) page.answer("getUserInfo", "{}"));
        assertEquals("B1", info.get("bduss"));
        assertEquals("1.0.0", info.get("appVersion"));
        page.call("nativeToast", "{'toastMessage':'Hi'}");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.answer("getNotchScreenHeigth", "{}"));
        page.call("systemVibrate", "{}");
        // One vibration is recorded, with a single entry in the shadow's pattern.
        assertEquals(1, shadowOf(page.activity.getSystemService(Vibrator.class)).getPattern().length);
    }

    @Test
    public void onlyTheAppsPagesOrTheErrorPageAreHeard() throws Exception {
        // A blank page and a page on another host both call nativeToast, yet no toast appears; the
        // app's local error page is heard like one of its own.
        open("about:blank").call("nativeToast", "{'toastMessage':'No'}");
        open("https://other.example/p").call("nativeToast", "{'toastMessage':'No'}");
        assertNull(ShadowToast.getTextOfLatestToast());
        open("file:///android_asset/web/error.html").call("nativeToast", "{'toastMessage':'Yes'}");
        assertEquals("Yes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLocalPageAndOpenSchemeDispatch() throws Exception {
        WebPage page = open(URL);
        String[] seen = new String[2];
        // Records the method and the from parameter the dispatcher hands to the feedback handler:
        // openLocalPageFromJS sends page as the target and interface as the method, with from
        // among the parameters.
        SchemeDispatcher.getInstance().registerHandler("feedback", (name, method, params) -> {
            seen[0] = method;
            seen[1] = params.get("from");
        });
        page.call("openLocalPageFromJS", "{'page':'feedback','interface':'open','from':'web'}");
        assertArrayEquals(new String[]{"open", "web"}, seen);
        // An open_link scheme opens a page on its decoded link parameter, and the scheme text as
        // given travels in the key_link_with_action JSON.
        String link = "xunyuapp://open_link?link=https%3A%2F%2Fc.example";
        page.call("openScheme", "{'link':'" + link + "'}");
        Intent next = started();
        assertEquals("https://c.example", next.getStringExtra("web_url"));
        assertEquals(link, new JSONObject(next.getStringExtra("key_link_with_action")).get("link"));
    }

    @Test
    public void nativeShareOpensThePanelAndAnswersTheResult() throws Exception {
        WebPage page = open(URL);
        // Each entry completes the text "{'type':" with a share type and its data: text, link, an
        // image with platforms, and last an image path without a scheme.
        String[] shares = {"0,'data':{'content':'hi'}", "2,'data':{'title':'t','targetUrl':'https://t.example'}",
                "3,'data':{'imagePath':'https://t.example/i.png','platforms':'1,3'}", "1,'data':{'imagePath':'bad.png'}"};
        RecyclerView grid = null;
        for (int i = 0; i < shares.length; i++) {
            Thread.sleep(801); // a share within 800 ms of the last is taken for a double tap
            // nativeShare answers nothing at once; it only shows the share panel, and the grid of
            // the last panel is kept.
            assertNull(page.call("nativeShare", "{'type':" + shares[i] + "}"));
            Dialog panel = ShadowDialog.getLatestDialog();
            assertTrue(panel.isShowing());
            grid = panel.findViewById(R.id.rv_share);
        }
        grid.measure(1 << 30 | 480, 1 << 30 | 800); // exactly 480 x 800
        // Laid out so the RecyclerView creates its item views; without this the grid has no child
        // to click.
        grid.layout(0, 0, 480, 800);
        // Clicking the first target of the last panel tries to share bad.png, which the app
        // rejects with code 1 and the path in the message.
        grid.getChildAt(0).performClick();
        // responseData holds JSON as text, so it is parsed again.
        JSONObject result = new JSONObject(page.lastSent().getString("responseData"));
        assertEquals(1, result.get("code"));
        assertEquals("imageUrl is illegal !!bad.png", result.get("errorMsg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setHeaderLeftBtnReplacesTheBackIcon() throws Exception {
        WebPage page = open(URL);
        ImageView back = page.find(R.id.iv_setting_common_back);
        Object icon = back.getDrawable();
        // A label without a color still replaces the back icon's drawable.
        page.call("setHeaderLeftBtn", "{'leftLabelName':'Done','leftLabelColor':'','leftBtnEvent':{'name':'onDone'}}");
        assertNotSame(icon, back.getDrawable());
        page.call("setHeaderLeftBtn", "{'leftLabelName':'Done','leftLabelColor':'#000000','leftBtnEvent':{'name':'onDone'}}");
        // Once a left event is set, tapping back sends its name to the page instead of going back.
        back.performClick();
        assertEquals("onDone", page.sentTo());
        page.call("setHeaderLeftBtn", "{'leftImage':'https://app.example/b.png','leftBtnEvent':{'name':'onB'}}");
        // The system back press follows the same event and leaves the activity open.
        page.activity.onBackPressed();
        assertEquals("onB", page.sentTo());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void imgToBase64AnswersTheImagesEncoded() throws Exception {
        WebPage page = open(URL);
        // Bytes 1, 2, 3 are 24 bits that split into the six-bit groups 0, 16, 8, 3, which encode
        // as AQID.
        Path image = Files.write(Files.createTempFile("img", ".png"), new byte[]{1, 2, 3});
        // Encoded on another thread: the answer may come before the call returns or after.
        JSONObject answer = page.call("imgToBase64", "[{'url':'" + image + "'}]");
        // Polls up to 6000 times at 10 ms, about a minute, idling the main looper so posted work
        // can run.
        for (int i = 0; i < 6000 && answer == null; i++) {
            Thread.sleep(10);
            idle();
            // A last message with no handlerName is a response, and is taken as the answer.
            answer = page.sentTo() == null ? page.lastSent() : null;
        }
        assertNotNull("no answer", answer);
        assertEquals("AQID", new JSONArray(answer.getString("responseData")).getJSONObject(0).get("base64"));
        // An empty list is answered at once, but with no responseData.
        assertNull(page.answer("imgToBase64", "[]"));
    }

    /** Stands in for the phone's calendar provider. */
    public static class Calendars extends ContentProvider {
        /**
         * Inserted rows per table, keyed by the uri's last segment, such as calendars, events or
         * reminders.
         */
        final Map<String, List<ContentValues>> rows = new HashMap<>();
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = rows.computeIfAbsent(uri.getLastPathSegment(), k -> new ArrayList<>());
            table.add(values);
            // The id is the table's row count after the insert, so the first event gets id 1,
            // which the test expects as the reminder's event_id.
            return ContentUris.withAppendedId(uri, table.size());
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // One _id row per inserted row, numbered from 1 by the cursor's count before each add;
            // projection and selection are ignored.
            for (Object row : rows.getOrDefault(uri.getLastPathSegment(), new ArrayList<>())) cursor.addRow(new Object[]{cursor.getCount() + 1});
            return cursor;
        }
    }

    @Test
    public void addCalendarWithThePermissionsAddsTheEvent() throws Exception {
        // Registered under the calendar authority, so the app's calendar inserts and queries reach
        // this provider.
        Calendars calendars = Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        WebPage page = open(URL);
        assertEquals("{\"status\":0,\"msg\":\"添加成功\"}", page.answer("addCalendar", EVENT));
        // The app writes one calendar row along with the event.
        assertEquals(1, calendars.rows.get("calendars").size());
        ContentValues event = calendars.rows.get("events").get(0);
        assertEquals("Talk", event.get("title"));
        assertEquals(1000L, event.get("dtstart"));
        ContentValues reminder = calendars.rows.get("reminders").get(0);
        assertEquals(1L, reminder.get("event_id"));
        assertEquals(5, reminder.get("minutes"));
        // A startTime that is not a number gets no answer.
        assertNull(page.call("addCalendar", "{'startTime':'soon'}"));
    }

    @Test
    public void addCalendarWithoutThemAsksThenLeadsToSettings() throws Exception {
        WebPage page = open(URL);
        // Without the permissions the call answers nothing yet and starts PermissionActivity.
        assertNull(page.call("addCalendar", EVENT));
        Intent request = started();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<PermissionActivity> asking = Robolectric.buildActivity(PermissionActivity.class, request).setup();
        // Denies both permissions (-1 is PERMISSION_DENIED) for the request code used; finishing
        // the activity and idling then delivers DENIED to the page.
        asking.get().onRequestPermissionsResult(0x111, new String[]{READ_CALENDAR, WRITE_CALENDAR}, new int[]{-1, -1});
        asking.pause().stop().destroy();
        idle();
        assertEquals(DENIED, page.lastSent().get("responseData"));

        started(); // the system's permission screen
        // Asked again, the app answers DENIED at once and shows a dialog whose positive button
        // opens this app's details in the system settings.
        assertEquals(DENIED, page.answer("addCalendar", EVENT));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());
    }

    /** A file input opens the chooser, which gives result and data back. */
    private Uri[] pick(WebPage page, int requestCode, String action, boolean capture, String type, int result, Uri data) {
        // Reset so a callback given null can be told from one never called.
        picked = new Uri[0];
        // onShowFileChooser has to return true, meaning the app took the request; the accept type
        // and capture flag decide which intent it starts.
        assertTrue(page.shadow.getWebChromeClient().onShowFileChooser(page.view, value -> picked = value, new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public int getMode() { return MODE_OPEN; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        ask = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        assertEquals(action, ask.intent.getAction());
        // Hands back the result, with a data uri only when one is given, since a camera shot
        // brings none.
        shadowOf(page.activity).receiveResult(ask.intent, result, data == null ? null : new Intent().setData(data));
        return picked;
    }

    @Test
    public void aPickedFileShotOrImageReachesThePageAndOtherResultsTheirRequest() {
        WebPage page = open(URL);
        Uri file = Uri.parse("content://files/1");
        assertArrayEquals(new Uri[]{file}, pick(page, 1, Intent.ACTION_GET_CONTENT, false, "application/pdf", -1, file));
        // A capture for images uses request code 2 and returns no data; the page gets the uri the
        // app set as EXTRA_OUTPUT.
        Uri[] shot = pick(page, 2, MediaStore.ACTION_IMAGE_CAPTURE, true, "image/*", -1, null);
        assertEquals(ask.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot[0]);
        assertArrayEquals(new Uri[]{file}, pick(page, 5, Intent.ACTION_PICK, false, "image/*", -1, file));
        // A cancelled pick (result 0) gives the page null.
        assertNull(pick(page, 5, Intent.ACTION_PICK, false, "image/*", 0, null));

        List<ActivityResult> results = new ArrayList<>();
        // A launcher registered on the same activity still gets its own result, so the chooser's
        // result handling leaves other requests alone.
        page.activity.getActivityResultRegistry().register("other", new ActivityResultContracts.StartActivityForResult(), results::add)
                .launch(new Intent("other"));
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, -1, null);
        assertEquals(1, results.size());
    }

    @Test
    public void aDownloadLinkOpensTheSystemViewer() {
        DownloadListener download = open(URL).shadow.getDownloadListener();
        // A download opens ACTION_VIEW on the file's url.
        download.onDownloadStart("https://app.example/f.zip", "ua", "", "application/zip", 10);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/f.zip", view.getDataString());
        // checkActivities(true) makes a start with no matching activity fail; the second download
        // then starts nothing and does not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here opens it
        download.onDownloadStart("https://app.example/f.zip", "ua", "", "application/zip", 10);
        assertNull(started());
    }

    @Test
    public void anIntentLinkOpensOnlyABrowsableApp() {
        WebPage page = open(URL);
        // A bridge url whose path is ext_open_intent carries an intent uri after the #, and the
        // app starts it with CATEGORY_BROWSABLE added.
        page.client.shouldOverrideUrlLoading(page.view, "yy://__QUEUE_MESSAGE__/ext_open_intent#Intent;action=android.intent.action.VIEW;end");
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void onlyTheAppsPagesGetTheResourcesTheyAskFor() {
        WebChromeClient chrome = open(URL).shadow.getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // A request from the app's host has its video capture granted; one from another host is
        // denied.
        for (String origin : new String[]{"https://app.example/", "https://other.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + resources[0]); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        // The answers are posted to the main looper, so they appear only after idling.
        idle();
        assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny https://other.example/"), answers);
    }
}
