package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.top;
import static com.jalvozo.xunyu.update.Checks.answer;
import static com.jalvozo.xunyu.update.Checks.check;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.commonui.CommonDialog;
import com.jalvozo.xunyu.event.UpdateDialogShownEvent;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final UpdateManager updates = UpdateManager.getInstance();
    private int shownEvents;

    @Subscribe
    public void onShown(UpdateDialogShownEvent event) {
        shownEvents++;
    }

    private int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    private void dayPassed() {
        PreferenceUtils.putPreference(app, "update_last_shown_key", System.currentTimeMillis() - 24 * 3600 * 1000L);
    }

    @Test
    public void promptShowsTheUpdateNowOrFirstThenOnceMoreADayLater() throws Exception {
        Activity activity = top();
        check(server, activity, new MockResponse().setBody(answer(server, "1", "0", "12 MB", "")));
        EventBus.getDefault().register(this);
        updates.promptUpdate(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.update_version_title, "2.0.0"), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("fixes", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        assertEquals(0, shownEvents);

        updates.promptUpdate(activity, false);
        assertEquals(2, dialogs());
        assertEquals(1, shownEvents);
        assertEquals(1, (int) PreferenceUtils.getPreference(app, "update_show_times", 0));
        updates.promptUpdate(activity, false);
        assertEquals(2, dialogs());
        dayPassed();
        updates.promptUpdate(activity, false);
        assertEquals(3, dialogs());
        dayPassed();
        updates.promptUpdate(activity, false);
        assertEquals(3, dialogs());
        assertEquals(2, shownEvents);
    }

    @Test
    public void positionDialogsNeedTheirPositionAVersionSizeAndTheStoredVersion() throws Exception {
        Activity activity = top();
        check(server, activity, new MockResponse().setBody(answer(server, "1", "0", "12 MB", "\"custom\":{\"showPosition\":\"user\"}")));
        updates.showUserPositionUpdate(activity);
        assertEquals(0, dialogs());
        PreferenceUtils.putPreference(app, "update_version", "2.0.0");
        updates.showMainPositionUpdate(activity);
        assertEquals(0, dialogs());
        updates.showUserPositionUpdate(activity);
        assertEquals(1, dialogs());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);

        check(server, activity, new MockResponse().setBody(answer(server, "1", "0", "", "\"custom\":{\"showPosition\":\"user\"}")));
        updates.showUserPositionUpdate(activity);
        check(server, activity, new MockResponse().setBody(answer(server, "1", "1", "12 MB", "\"custom\":{\"showPosition\":\"user\"}")));
        updates.showUserPositionUpdate(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertEquals(2, dialogs());
    }
}
