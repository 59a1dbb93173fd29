/*
 * Checks the WeChat path with Robolectric. A share call opens the panel, and picking an item runs
 * a TransferActivity that finishes and starts WeChat with a SendMessageToWX request, which the
 * tests rebuild from the intent extras. WeChat's answers are played back through ShareRun.wxAnswer
 * and a fresh TransferActivity, and their codes show up as provider results. Other tests cover
 * image URLs served over HTTP and given as base64, the mini program link before and after WeChat
 * is installed, and how WechatAuth maps SendAuth answers to listener calls.
 */
package com.jalvozo.xunyu.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvozo.xunyu.scheme.SchemeDispatcher;
import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.platform.WechatAuth;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatShareTest {
    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty results
     * list.
     */
    final ShareRun run = new ShareRun();

    /** Picks the item; returns the request the share sent to WeChat. */
    private SendMessageToWX.Req share(int position) throws InterruptedException {
        run.pick(position);
        // The TransferActivity must already be finishing once it has passed the request on; sent
        // then waits up to 3 s for WeChat's start.
        assertTrue(run.transfer().isFinishing());
        Intent intent = run.sent();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // Req(Bundle) reads the request back from the extras the SDK wrote, so its scene and
        // message can be checked.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    private void answer(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // Each answer runs in its own TransferActivity, which must finish after handling it.
        assertTrue(run.transfer(run.wxAnswer(resp)).isFinishing());
    }

    @Test
    public void textImageAndPageGoToChatOrMomentsAndTheAnswerReachesTheListener() throws Exception {
        run.installWeChat();
        run.provider.shareText(run.host, "hello");
        // For a text share, item 0 goes to a chat (WXSceneSession).
        SendMessageToWX.Req req = share(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        answer(BaseResp.ErrCode.ERR_OK);

        // With the list {2}, item 0 of the panel sends to Moments.
        run.provider.shareImage(run.host, new int[]{2}, ShareRun.base64Png(), false, "");
        req = share(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        answer(BaseResp.ErrCode.ERR_USER_CANCEL);

        run.provider.shareMedia(run.host, "T", "https://t.example", "sub", "");
        // For a page share, item 1 is Moments; title and description arrive as separate fields.
        req = share(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://t.example", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T sub", req.message.title + " " + req.message.description);
        answer(BaseResp.ErrCode.ERR_SENT_FAILED);
        // One result per answer, in order: ERR_OK becomes 0, the user cancel becomes 2, and the
        // failed send (-3) becomes 1 with WeChat's errCode in its message.
        assertEquals("[0 null, 2 null, 1 errCode=-3  errStr=null]", run.results.toString());
    }

    @Test
    public void imageUrlSharesHttpAndBase64Images() throws Exception {
        run.installWeChat();
        MockWebServer server = new MockWebServer();
        // A single queued response covers the one HTTP fetch; the base64 image needs no request,
        // as the count of 1 below confirms.
        server.enqueue(new MockResponse().setBody(new Buffer().write(ShareRun.png())));
        for (String url : new String[]{server.url("/a.png").toString(), ShareRun.base64Png()}) {
            run.provider.shareImageUrl(run.host, url);
            assertTrue(share(0).message.mediaObject instanceof WXImageObject);
        }
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void miniProgramNeedsWeChatThenLaunchesItsReleaseBuild() throws Exception {
        // username and path are query parameters; path is percent-encoded and must reach WeChat
        // decoded as pages/a.
        String link = "xunyuapp://open_wxminiprogram?username=gh_1&path=pages%2Fa";
        assertTrue(SchemeDispatcher.getInstance().dispatch(link));
        // Without WeChat the link is still handled (dispatch returns true), but only a toast
        // asking the user to install WeChat appears.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        run.installWeChat();
        String[] asked = new String[1];
        // Any content query now gets this fake cursor; setQuery records the URI's last segment and
        // the selection arguments.
        shadowOf(run.app.getContentResolver()).setCursor(new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] args, String order) {
                asked[0] = uri.getLastPathSegment() + " " + Arrays.toString(args);
            }

            @Override
            public void close() {
            }
        });
        SchemeDispatcher.getInstance().dispatch(link);
        // The launch query names launchWXMiniprogram and passes the app id, user name, decoded
        // path, 0 and an empty string.
        assertEquals("launchWXMiniprogram [YOUR_WX_APP_ID, gh_1, pages/a, 0, ]", asked[0]);
    }

    @Test
    public void wechatAuthAsksForUserInfoAndMapsTheAnswer() throws Exception {
        run.installWeChat();
        List<String> heard = new ArrayList<>();
        AuthListener listener = ShareRun.auth(heard);
        WechatAuth auth = new WechatAuth(run.host, listener, false);
        auth.authorize(run.host, listener, false);
        // The login request built by authorize must ask for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(run.next().getExtras()).scope);
        // Every code is answered on the same auth: -4, -3, -5 and -1 each become an error, -2 a
        // cancel, and 0 a result for platform 1 with no uid and the code "c" as access token.
        for (int code : new int[]{-4, -3, -5, -1, -2, 0}) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = code;
            resp.code = "c";
            auth.onActivityResult(run.host, 1, Activity.RESULT_OK, run.wxAnswer(resp));
        }
        assertEquals("[error Wx auth denied, error Wx sent failed, error Wx UnSupport, error Wx auth error, cancel, result 1 null c]",
                heard.toString());

        // The launcher is prepared with WeChat's platform id and the same listener before
        // launchShare runs.
        ShareLauncher.prepare(ShareManager.PLATFORM_WECHAT, listener, false);
        ShareLauncher.launchShare(run.host); // the launcher's WeChat id gets WeChat's login
        assertEquals("snsapi_userinfo", new SendAuth.Req(run.next().getExtras()).scope);
    }
}
