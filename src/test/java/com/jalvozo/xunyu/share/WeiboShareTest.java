/*
 * Checks the Weibo path. Shares picked from the panel reach the installed Weibo package as
 * intents, and a result played into the same TransferActivity decides which callback result is
 * recorded. WeiboShareInstance is checked to hold a share until the SDK's registered flag is set,
 * and to send nothing after recycle. WeiboAuth must turn token extras, cancels and error codes
 * into listener calls, and WeiboUserInfo.parse must map profile JSON, including gender codes and
 * large ids.
 */
package com.jalvozo.xunyu.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.duer.share.share.instance.WeiboShareInstance;
import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.info.WeiboUserInfo;
import com.jalvozo.xunyu.share.auth.platform.WeiboAuth;
import com.sina.weibo.sdk.a;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboShareTest {
    final ShareRun run = new ShareRun();

    /** Picks the item, runs the share and answers it (a result code, error 7 "m"). */
    private Intent share(int position, int code) throws InterruptedException {
        // Every answer carries error 7 "m"; only the result code changes what the callback
        // records.
        run.pick(position);
        TransferActivity transfer = run.transfer();
        Intent message = run.sent();
        assertEquals("com.sina.weibo", message.getPackage());
        Intent answer = new Intent().putExtra("result_code", code).putExtra("error_code", 7).putExtra("error_message", "m");
        // receiveResult finds the request code under which transfer started this intent, so the
        // message must have been started for a result by that same activity.
        shadowOf(transfer).receiveResult(message, Activity.RESULT_OK, answer);
        // The activity must finish only after handling the answer, which is checked here rather
        // than right after the share.
        assertTrue(transfer.isFinishing());
        return message;
    }

    @Test
    public void textImageAndTextWithImageAreSentAndTheAnswerReachesTheListener() throws Exception {
        run.install("com.sina.weibo", "00");
        run.provider.shareText(run.host, "hello");
        // For a text share the Weibo item sits at position 2 of the panel.
        Intent message = share(2, 0);
        assertEquals("hello", message.getStringExtra(Intent.EXTRA_TEXT));

        run.provider.shareImage(run.host, new int[]{3}, ShareRun.base64Png(), false, "");
        message = share(0, 1);
        // An image-only share sends no text, only the image bytes under "image".
        assertNull(message.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(message.getByteArrayExtra("image"));

        File image = new File(run.app.getCacheDir(), "a.png");
        Files.write(image.toPath(), ShareRun.png());
        run.provider.shareMedia(run.host, "T", "https://t.example", "sub", image.getPath());
        message = share(2, 5);
        assertEquals("T subhttps://t.example", message.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(message.getByteArrayExtra("image"));
        // Result codes 0, 1 and 5 are recorded as 0, 2 and 1; the failure's message carries the
        // answer's error code and message.
        assertEquals("[0 null, 2 null, 1 errorCode=7  errorMessage=m  errorDetail=null]", run.results.toString());
    }

    @Test
    public void sendsOnlyOnceTheSdkHasRegisteredAndNothingAfterRecycle() throws Exception {
        run.install("com.sina.weibo", "00");
        WeiboShareInstance weibo = new WeiboShareInstance(run.host, "key");
        // Idles once so the instance's setup work runs before the flag is cleared.
        ShareRun.idle();
        a.registered = false;
        weibo.shareText(3, "hi", run.host, run.provider.shareCallback);
        // With a.registered false, nothing starts within the full 3 s wait.
        ShareRun.until(() -> false);
        assertNull(run.next());
        a.registered = true;
        // Setting the flag lets the held share go out with no second call; sent waits for it.
        assertEquals("hi", run.sent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(weibo.isInstall(run.host));

        weibo.recycle();
        // After recycle, isInstall reports false even though the package is still installed, and a
        // further share starts nothing.
        assertFalse(weibo.isInstall(run.host));
        weibo.shareText(3, "hi", run.host, run.provider.shareCallback);
        ShareRun.until(() -> false);
        assertNull(run.next());
    }

    @Test
    public void weiboAuthGivesTheTokenOrFetchesAndParsesUserInfo() throws Exception {
        List<String> heard = new ArrayList<>();
        AuthListener listener = ShareRun.auth(heard);
        WeiboAuth auth = new WeiboAuth(run.host, listener, false);
        Intent token = new Intent().putExtra("access_token", "tok").putExtra("uid", "42").putExtra("refresh_token", "ref");
        auth.authorize(run.host, listener, false);
        // With false, the token extras give one result entry holding uid 42, token "tok" and
        // refresh token "ref".
        auth.onActivityResult(run.host, 1, Activity.RESULT_OK, token);
        auth.authorize(run.host, listener, true);
        // With true, a success for uid 42 follows, and a user-info fetch is made whose failure in
        // this test adds an error as the third entry, so the wait is for three entries.
        auth.onActivityResult(run.host, 1, Activity.RESULT_OK, token);
        ShareRun.until(() -> heard.size() == 3);
        assertEquals("[result 5 42 tok ref, success 42]", heard.subList(0, 2).toString());
        assertTrue(heard.get(2).startsWith("error "));
        // A canceled result with no data gives cancel; an OK result carrying error_code 3 gives an
        // error naming that code.
        auth.onActivityResult(run.host, 1, Activity.RESULT_CANCELED, null);
        auth.onActivityResult(run.host, 1, Activity.RESULT_OK, new Intent().putExtra("error_code", 3));
        assertEquals("[cancel, error errorCode=3  errorMessage=null  errorDetail=null]", heard.subList(3, 5).toString());

        JSONObject json = new JSONObject("{\"id\":7,\"screen_name\":\"n\",\"gender\":\"f\",\"profile_image_url\":\"p\","
                + "\"avatar_large\":\"l\",\"avatar_hd\":\"h\",\"city\":\"c\",\"province\":\"v\"}");
        WeiboUserInfo info = WeiboUserInfo.parse(json);
        // gender "f" becomes 2; below, "m" becomes 1 and any other value, such as "n", becomes 0.
        assertEquals("7 n 2 p l h c v", info.getUserId() + " " + info.getNickname() + " " + info.getGender() + " " + info.getAvatar()
                + " " + info.getAvatarLarge() + " " + info.getAvatarHd() + " " + info.getCity() + " " + info.getProvince());
        assertEquals(1, WeiboUserInfo.parse(json.put("gender", "m")).getGender());
        // An id above the int range, 5000000001, still comes back whole as text.
        assertEquals("5000000001", WeiboUserInfo.parse(json.put("id", 5000000001L)).getUserId());
        assertEquals(0, WeiboUserInfo.parse(json.put("gender", "n")).getGender());
        json.remove("city");
        // parse needs city: once it is removed, parsing the same JSON throws JSONException.
        assertThrows(JSONException.class, () -> WeiboUserInfo.parse(json));
    }
}
