package com.jalvozo.xunyu.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private Uri[] picked;
    private WebPage page;

    private static WebChromeClient.FileChooserParams input(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public int getMode() { return MODE_OPEN; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The page's file input opens the chooser; gives what the app asked for. */
    private ShadowActivity.IntentForResult choose(WebChromeClient.FileChooserParams params) {
        picked = new Uri[]{Uri.EMPTY};
        assertTrue(page.shadow.getWebChromeClient().onShowFileChooser(page.view, value -> picked = value, params));
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    @Test
    public void aPickedFileAShotOrAPickedImageReachesThePageAndCancelHandsBackNull() {
        page = WebPage.open(WebPage.URL);
        ShadowActivity activity = shadowOf(page.activity);
        Uri file = Uri.parse("content://files/1");

        ShadowActivity.IntentForResult ask = choose(input(false, "application/pdf"));
        assertEquals(1, ask.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        assertEquals("application/pdf", ask.intent.getType());
        activity.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked);

        ask = choose(input(true, "image/*"));
        assertEquals(2, ask.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.intent.getAction());
        Uri shot = ask.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(shot);
        activity.receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{shot}, picked);

        ask = choose(input(false, "image/png", "image/jpeg"));
        assertEquals(5, ask.requestCode);
        assertEquals(Intent.ACTION_PICK, ask.intent.getAction());
        activity.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked);

        ask = choose(input(false, "image/*"));
        activity.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked);
    }

    @Test
    public void aDownloadLinkOpensTheSystemViewer() {
        page = WebPage.open(WebPage.URL);
        page.shadow.getDownloadListener().onDownloadStart("https://app.example/f.zip", "ua", "", "application/zip", 10);
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/f.zip", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
