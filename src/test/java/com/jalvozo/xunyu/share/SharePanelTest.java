/*
 * Tests the share panel and ShareManager through the ShareRun fixture run, which holds the host
 * activity, the share provider, the panel labels and a results list of callback outcomes recorded
 * as code and message. Sharing opens a panel dialog; picking an item starts TransferActivity,
 * which performs the share, finishes and reports to the callback. Native graphics mode lets the
 * preview bitmap's pixels be read. Tests check the panel contents, the failures for missing apps
 * or bad images, link copying, SMS, platform availability and saving to the album after the
 * storage permission answer.
 */
package com.jalvozo.xunyu.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.utils.permission.PermissionActivity;
import com.jalvozo.xunyu.webview.CommonWebActivity;
import com.jalvozo.xunyu.webview.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePanelTest {
    final ShareRun run = new ShareRun();

    @Test
    public void textPanelEndsNotInstalledWithoutTheAppsAndCancelCloses() {
        run.provider.shareText(run.host, "hello");
        assertEquals("微信 朋友圈 微博", run.labels());
        // With no platform apps the text panel shows three items in a three-column grid.
        assertEquals(3, ((GridLayoutManager) run.grid().getLayoutManager()).getSpanCount());
        run.pick(0);
        assertTrue(run.transfer().isFinishing());
        assertEquals("您没有安装对应app", ShadowToast.getTextOfLatestToast());
        // A failed share finishes the transfer, shows the missing-app toast and clears the static
        // callback.
        assertNull(ShareManager.shareCallback);
        run.provider.shareText(run.host, "hello");
        run.pick(2);
        assertTrue(run.transfer().isFinishing());
        // Each failed pick adds one code 1 result.
        assertEquals("[1 The application is not install, 1 The application is not install]", run.results.toString());

        run.provider.shareText(run.host, "hello");
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.share_dialog_cancel_btn).performClick();
        assertFalse(panel.isShowing());
        // Cancel closes the panel, starts nothing and adds no result.
        assertNull(run.next());
        assertEquals(2, run.results.size());
    }

    @Test
    public void imagePanelPlatformsPreviewMessageAndBadBase64() {
        String png = ShareRun.base64Png();
        // A null platform list shows the image panel's default four items.
        run.provider.shareImage(run.host, null, png, true, "");
        assertEquals("微信 朋友圈 微博 保存到相册", run.labels());
        ImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_schematic_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview shows the decoded image, whose top-left pixel is red.
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        // An explicit platform list {1, 7} narrows the panel to two items.
        run.provider.shareImage(run.host, new int[]{1, 7}, png, false, "");
        assertEquals("微信 保存到相册", run.labels());
        Dialog shown = ShadowDialog.getLatestDialog();
        run.provider.shareImage(run.host, null, "", true, "");
        // An empty image opens no new panel.
        assertSame(shown, ShadowDialog.getLatestDialog());

        run.provider.shareImage(run.host, null, png, false, "Ended");
        run.pick(0);
        // The last argument is shown as a toast after the pick.
        assertEquals("Ended", ShadowToast.getTextOfLatestToast());
        // An empty base64 body, base64 that yields no bitmap and a non-HTTP URL each report a
        // failure and start nothing.
        run.provider.shareImage(run.host, null, "base64://", false, "");
        run.pick(0);
        run.provider.shareImage(run.host, null, "base64://aGVsbG8=", false, "");
        run.pick(0);
        run.provider.shareImageUrl(run.host, "ftp://h/a.png");
        run.pick(0);
        assertNull(run.next());
        assertEquals("[1 base64 param is empty !!base64://, 1 base64ToBitmap  is error bitmap is empty !!, "
                + "1 imageUrl is illegal !!ftp://h/a.png]", run.results.toString());
    }

    @Test
    public void webPageLinkShareCopiesTitleAndTargetUrl() {
        Intent page = new Intent(run.app, CommonWebActivity.class).putExtra("web_url", "https://app.example/a");
        FragmentActivity web = Robolectric.buildActivity(CommonWebActivity.class, page).setup().get();
        MessageHandler fragment = (MessageHandler) web.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        // nativeShare type 2 from the web page opens the link panel, which adds a copy-link item.
        fragment.handle("nativeShare", "{\"type\":2,\"data\":{\"title\":\"T\",\"targetUrl\":\"https://t.example\",\"content\":\"c\"}}", null);
        assertEquals("微信 朋友圈 微博 复制链接", run.labels());
        run.pick(3);
        assertTrue(run.transfer().isFinishing());
        ClipboardManager clips = run.app.getSystemService(ClipboardManager.class);
        // The copied text is the title followed directly by the target URL.
        assertEquals("Thttps://t.example", clips.getPrimaryClip().getItemAt(0).getText());
        assertEquals("链接已复制，快去粘贴吧！", ShadowToast.getTextOfLatestToast());
        // Copying the link reports nothing to the callback.
        assertTrue(run.results.isEmpty());
    }

    @Test
    public void smsOpensTheComposerAndReportsAStoreChangeOnceAsCancel() {
        ShareManager.shareTextContent(run.host, ShareManager.PLATFORM_SMS, "hi", run.provider.shareCallback);
        TransferActivity transfer = run.transfer();
        Intent sms = run.next();
        // SMS opens the composer with smsto: and the text as sms_body.
        assertEquals(Intent.ACTION_SENDTO + " smsto: hi", sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
        Uri inbox = Uri.parse("content://sms/inbox/1");
        // Two change notifications on the SMS store must give a single result.
        transfer.getContentResolver().notifyChange(inbox, null);
        transfer.getContentResolver().notifyChange(inbox, null);
        ShareRun.idle();
        assertEquals("[2 null]", run.results.toString());
    }

    @Test
    public void unknownPlatformIsNeverInstalledAndAvailabilityFollowsTheApps() throws Exception {
        ShareManager.shareTextContent(run.host, 9, "x", run.provider.shareCallback);
        assertTrue(run.transfer().isFinishing());
        // An unknown platform counts as not installed.
        assertEquals("[1 The application is not install]", run.results.toString());
        // One digit per platform 0, 1, 2, 3, 4, 5, 7; at first only platform 0 is available.
        assertEquals("1000000", available());
        run.install("com.sina.weibo", "00");
        // Installing Weibo turns on platform 3.
        assertEquals("1001000", available());
        run.installWeChat();
        // Installing WeChat turns on platforms 1 and 2.
        assertEquals("1111000", available());
    }

    /** Picks Save to album for the image and answers the storage request. */
    private TransferActivity save(String image, boolean grant) {
        run.provider.shareImage(run.host, new int[]{7}, image, false, "");
        run.pick(0);
        TransferActivity transfer = run.transfer();
        // Lets the transfer post its permission request before the grant is decided.
        ShareRun.idle();
        if (grant) {
            shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The PermissionActivity started by the transfer is set up and destroyed so the transfer
        // gets its answer.
        Robolectric.buildActivity(PermissionActivity.class, run.next()).setup().destroy();
        return transfer;
    }

    @Test
    public void savesBitmapOrDownloadedImageOnceStorageIsGranted() throws Exception {
        TransferActivity transfer = save(ShareRun.base64Png(), false);
        ShareRun.idle();
        assertTrue(transfer.isFinishing());
        // With storage denied the transfer finishes without reporting a result.
        assertTrue(run.results.isEmpty());

        transfer = save(ShareRun.base64Png(), true);
        ShareRun.until(() -> !run.results.isEmpty());
        assertTrue(transfer.isFinishing());
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        // A granted save shows the saved toast and inserts into the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(transfer.getContentResolver()).getInsertStatements().get(0).getUri());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(ShareRun.png())));
        run.provider.shareImage(run.host, new int[]{7}, server.url("/a.png").toString(), false, "");
        run.pick(0);
        transfer = run.transfer();
        ShareRun.until(() -> run.results.size() == 2);
        // A URL image is downloaded once and saved as a second insert.
        assertEquals(1, server.getRequestCount());
        assertEquals(2, shadowOf(transfer.getContentResolver()).getInsertStatements().size());

        ShareManager.shareImageUrl(run.host, 7, null, run.provider.shareCallback);
        assertTrue(run.transfer().isFinishing());
        // A null image URL fails at once with its own message.
        assertEquals("[2 null, 2 null, 1 分享图片 输入空]", run.results.toString());
    }

    private String available() {
        // Builds the availability digits that
        // unknownPlatformIsNeverInstalledAndAvailabilityFollowsTheApps compares.
        StringBuilder s = new StringBuilder();
        for (int platform : new int[]{0, 1, 2, 3, 4, 5, 7}) {
            s.append(ShareManager.isPlatformAvailable(platform, run.app) ? 1 : 0);
        }
        return s.toString();
    }
}
