package com.jalvozo.xunyu.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Transparent activity a share runs in: started through newIntent it runs ShareManager.startShare;
 * the other app's answer (a result, a new intent, or a start without the request code) goes to
 * ShareManager.handleResult.
 */
public class TransferActivity extends Activity {
    private static final String EXTRA_REQUEST_CODE = "share_request_code";

    public static Intent newIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, TransferActivity.class).putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_REQUEST_CODE)) {
            ShareManager.startShare(this);
        } else {
            ShareManager.handleResult(getIntent());
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareManager.handleResult(intent);
    }

    /**
     * The answer ends the share, so the activity closes after handing it on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareManager.handleResult(data);
        finish();
    }
}
