// Stands in for FlutterBoost's FlutterBoostActivity: the container activity of one Flutter page. No Dart runs,
// so it shows an empty surface (white when opaque, clear when transparent, as getBackgroundMode says) and gives
// the page a PlatformPlugin on a PlatformChannel for system-chrome calls. CachedEngineIntentBuilder puts the
// page's url, unique id, params and launch settings in the intent; getUrlParams reads the params.
// onPlatformPluginCreated is the hook run once the platform plugin is made.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.idlefish.flutterboost.FlutterBoost;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

/**
 * Extends a plain Activity, unlike FlutterBoost's own FlutterBoostActivity, which extends
 * FlutterActivity and draws the page from the shared engine. Here the page's content is only the
 * single colored View made in onCreate.
 */
public class FlutterBoostActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_UNIQUE_ID = "unique_id";
    public static final String EXTRA_URL_PARAMS = "url_param";
    private static final String EXTRA_BACKGROUND_MODE = "background_mode";
    private static final String EXTRA_DESTROY_ENGINE = "destroy_engine_with_activity";

    public PlatformPlugin platformPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View surface = new View(this);
        surface.setBackgroundColor(getBackgroundMode() == BackgroundMode.transparent ? Color.TRANSPARENT : Color.WHITE);
        setContentView(surface);
        platformPlugin = new PlatformPlugin(this, new PlatformChannel());
        onPlatformPluginCreated(platformPlugin);
    }

    protected void onPlatformPluginCreated(PlatformPlugin platformPlugin) {}

    public BackgroundMode getBackgroundMode() {
        String mode = getIntent().getStringExtra(EXTRA_BACKGROUND_MODE);
        return mode == null ? BackgroundMode.opaque : BackgroundMode.valueOf(mode);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getUrlParams() {
        return (Map<String, Object>) getIntent().getSerializableExtra(EXTRA_URL_PARAMS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        if (engine != null && getIntent().getBooleanExtra(EXTRA_DESTROY_ENGINE, false)) {
            engine.destroy();
        }
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private final Bundle extras = new Bundle();

        public CachedEngineIntentBuilder(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public CachedEngineIntentBuilder backgroundMode(BackgroundMode backgroundMode) {
            extras.putString(EXTRA_BACKGROUND_MODE, backgroundMode.name());
            return this;
        }

        public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
            extras.putBoolean(EXTRA_DESTROY_ENGINE, destroyEngineWithActivity);
            return this;
        }

        public CachedEngineIntentBuilder url(String url) {
            extras.putString(EXTRA_URL, url);
            return this;
        }

        public CachedEngineIntentBuilder uniqueId(String uniqueId) {
            extras.putString(EXTRA_UNIQUE_ID, uniqueId);
            return this;
        }

        public CachedEngineIntentBuilder urlParams(Map<String, Object> params) {
            extras.putSerializable(EXTRA_URL_PARAMS, new HashMap<>(params));
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass).putExtras(extras);
        }
    }
}
