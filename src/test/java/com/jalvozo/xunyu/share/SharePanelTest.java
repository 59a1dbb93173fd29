package com.jalvozo.xunyu.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.webview.CommonWebActivity;
import com.jalvozo.xunyu.webview.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePanelTest {
    final ShareRun run = new ShareRun();

    @Test
    public void textPanelEndsNotInstalledWithoutTheAppsAndCancelCloses() {
        run.provider.shareText(run.host, "hello");
        assertEquals("微信 朋友圈 微博", run.labels());
        assertEquals(3, ((GridLayoutManager) run.grid().getLayoutManager()).getSpanCount());
        run.pick(0);
        assertTrue(run.transfer().isFinishing());
        assertEquals("您没有安装对应app", ShadowToast.getTextOfLatestToast());
        assertNull(ShareManager.shareCallback);
        run.provider.shareText(run.host, "hello");
        run.pick(2);
        assertTrue(run.transfer().isFinishing());
        assertEquals("[1 The application is not install, 1 The application is not install]", run.results.toString());

        run.provider.shareText(run.host, "hello");
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.share_dialog_cancel_btn).performClick();
        assertFalse(panel.isShowing());
        assertNull(run.next());
        assertEquals(2, run.results.size());
    }

    @Test
    public void imagePanelPlatformsPreviewMessageAndBadBase64() {
        String png = ShareRun.base64Png();
        run.provider.shareImage(run.host, null, png, true, "");
        assertEquals("微信 朋友圈 微博 保存到相册", run.labels());
        ImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_schematic_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        run.provider.shareImage(run.host, new int[]{1, 7}, png, false, "");
        assertEquals("微信 保存到相册", run.labels());
        Dialog shown = ShadowDialog.getLatestDialog();
        run.provider.shareImage(run.host, null, "", true, "");
        assertSame(shown, ShadowDialog.getLatestDialog());

        run.provider.shareImage(run.host, null, png, false, "活动已结束");
        run.pick(0);
        assertEquals("活动已结束", ShadowToast.getTextOfLatestToast());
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
        Intent page = new Intent(run.app, CommonWebActivity.class).putExtra("web_url", "https://page.example/a");
        FragmentActivity web = Robolectric.buildActivity(CommonWebActivity.class, page).setup().get();
        MessageHandler fragment = (MessageHandler) web.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        fragment.handle("nativeShare", "{\"type\":2,\"data\":{\"title\":\"T\",\"targetUrl\":\"https://t.example\",\"content\":\"c\"}}", null);
        assertEquals("微信 朋友圈 微博 复制链接", run.labels());
        run.pick(3);
        assertTrue(run.transfer().isFinishing());
        ClipboardManager clipboard = run.app.getSystemService(ClipboardManager.class);
        assertEquals("Thttps://t.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，快去粘贴吧！", ShadowToast.getTextOfLatestToast());
        assertTrue(run.results.isEmpty());
    }

    @Test
    public void smsOpensTheComposerAndReportsAStoreChangeOnceAsCancel() {
        ShareManager.shareTextContent(run.host, ShareManager.PLATFORM_SMS, "hi", run.provider.shareCallback);
        TransferActivity transfer = run.transfer();
        Intent sms = run.next();
        assertEquals(Intent.ACTION_SENDTO + " smsto: hi", sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
        Uri inbox = Uri.parse("content://sms/inbox/1");
        transfer.getContentResolver().notifyChange(inbox, null);
        transfer.getContentResolver().notifyChange(inbox, null);
        ShareRun.idle();
        assertEquals("[2 null]", run.results.toString());
    }

    @Test
    public void unknownPlatformIsNeverInstalledAndAvailabilityFollowsTheApps() throws Exception {
        ShareManager.shareTextContent(run.host, 9, "x", run.provider.shareCallback);
        assertTrue(run.transfer().isFinishing());
        assertEquals("[1 The application is not install]", run.results.toString());
        assertEquals("您没有安装对应app", ShadowToast.getTextOfLatestToast());
        assertEquals("1000000", available());
        run.install("com.sina.weibo", "00");
        assertEquals("1001000", available());
        run.installWeChat();
        assertEquals("1111000", available());
    }

    private String available() {
        StringBuilder s = new StringBuilder();
        for (int platform : new int[]{0, 1, 2, 3, 4, 5, 7}) {
            s.append(ShareManager.isPlatformAvailable(platform, run.app) ? 1 : 0);
        }
        return s.toString();
    }
}
