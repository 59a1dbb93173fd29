/*
 * Collects the Robolectric steps the share tests repeat. Each instance holds the application, one
 * ShareProviderImpl whose callback records every result as text, and a host activity to share
 * from. A test calls a provider share method on the host and reads or taps the panel through grid,
 * labels and pick. It then runs the started TransferActivity with transfer and takes what that
 * activity started with sent. Fake apps are registered in the shadow package manager with install,
 * and WeChat answers are built with wxAnswer. Posted main-thread work is drained with idle or
 * until before UI or started intents are read.
 */
package com.jalvozo.xunyu.share;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.AuthResult;
import com.jalvozo.xunyu.share.auth.info.AccessToken;
import com.jalvozo.xunyu.share.auth.info.WeiboToken;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the share tests have in common: a page to share from, the panel, TransferActivity runs, the other apps. */
class ShareRun {
    final Application app = RuntimeEnvironment.getApplication();
    /** What the page's ShareCallback heard, as "code errorMsg". */
    final List<String> results = new ArrayList<>();
    /**
     * One provider per ShareRun; the callback set in the initializer below is the only thing that
     * fills results.
     */
    final ShareProviderImpl provider = new ShareProviderImpl();
    /**
     * setup drives the activity through create, start and resume, so it can host the share dialog.
     */
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    {
        // The instance initializer runs after the field initializers above, so provider already
        // exists here. A result with code 0 and no message is stored as "0 null".
        provider.setCallback(r -> results.add(r.getCode() + " " + r.getErrorMsg()));
    }

    static void idle() {
        // Runs the tasks already due on the main looper; anything posted for a later time stays
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (3 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs no idling.
        // After 300 rounds the loop just returns without failing, so callers must assert
        // afterwards, and until(() -> false) is a plain 3 s wait. The 10 ms sleep gives background
        // threads time between idles.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    RecyclerView grid() {
        idle();
        // Idles first so the dialog the share call posted is showing. The grid is read from the
        // latest dialog, so a test that shares several times always sees the newest panel.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_share);
    }

    /** The panel's labels in order; every item has an icon. */
    String labels() {
        RecyclerView grid = grid();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for an item that is not laid out, so
            // every item must fit in the laid-out grid.
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            assertNotNull(((ImageView) item.findViewById(R.id.iv_share_item)).getDrawable());
            s.append(((TextView) item.findViewById(R.id.tv_share_item)).getText()).append(' ');
        }
        // trim drops the trailing space, so two items give "A B".
        return s.toString().trim();
    }

    void pick(int position) {
        // Clicks the item's whole row view, as a tap would; positions count in adapter order, the
        // same order labels reports.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    Intent next() {
        // Removes the intent from the shadow's queue, so each started activity is returned once;
        // gives null when none is queued.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next activity started, waiting for it. */
    Intent sent() throws InterruptedException {
        // peek leaves the intent queued for next to take. If none arrives within 3 s, next returns
        // null.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next();
    }

    /** Runs the TransferActivity the share (or an answer) started. */
    TransferActivity transfer(Intent intent) {
        return Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
    }

    TransferActivity transfer() {
        // Takes the next started activity, so the share must already have started its
        // TransferActivity.
        return transfer(next());
    }

    void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Signature(String) reads its text as hex, so the value passed must be a hex string such
        // as "00".
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A stand-in WeChat package, signed as the SDK expects. */
    void installWeChat() throws Exception {
        // Reads the SDK's private constant by reflection, so the installed package carries the
        // very signature the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        // The field is static, so get takes null as its target.
        install("com.tencent.mm", (String) signature.get(null));
    }

    /** WeChat's answer to this app, sent through the SDK's own message channel. */
    Intent wxAnswer(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the answer in the SDK's own key layout, which the receiving side reads
        // back.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = TransferActivity.class.getName();
        args.content = "weixin://answer";
        args.bundle = bundle;
        // The SDK starts an activity aimed at TransferActivity; Robolectric records the start
        // without running it.
        MMessageActV2.send(app, args);
        // The recorded intent is taken off the queue so the caller can hand it to transfer or
        // onActivityResult, with the token extra added.
        return next().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    static byte[] png() {
        // An 8x8 red bitmap compressed as PNG gives a small, real image file; PNG is lossless, so
        // the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String base64Png() {
        return "base64://" + Base64.encodeToString(png(), Base64.NO_WRAP);
    }

    static AuthListener auth(List<String> heard) {
        return new AuthListener() {
            @Override
            public void onResult(AuthResult r) {
                // Each callback adds one entry, so a test can compare the whole sequence at once.
                // A WeiboToken also adds its refresh token, e.g. "result 5 42 tok ref".
                AccessToken t = r.getToken();
                heard.add("result " + r.getPlatform() + " " + t.getUid() + " " + t.getAccessToken()
                        + (t instanceof WeiboToken ? " " + ((WeiboToken) t).getRefreshToken() : ""));
            }

            @Override
            public void onSuccess(AccessToken token) {
                heard.add("success " + token.getUid());
            }

            @Override
            public void onError(Exception e) {
                heard.add("error " + e.getMessage());
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };
    }
}
