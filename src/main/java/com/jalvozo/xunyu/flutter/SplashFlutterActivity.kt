/*
 * FlutterBoost activity that shows Flutter pages with a transparent background mode, a white
 * window background and a dark-icon status bar. It reads an optional exit animation from the
 * EXIT_PAGE_ANIM extra before creation and applies it when the activity finishes. When the
 * platform plugin is created, it sets the plugin's private UI flags through reflection and routes
 * platform channel messages through SystemUiChannelHandler. Each callback in exitCallbacks
 * receives every activity result after the superclass has handled it.
 */
package com.jalvozo.xunyu.flutter

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.plugin.platform.PlatformPlugin

class SplashFlutterActivity : FlutterBoostActivity() {

    /**
     * Null when the extra is absent or does not parse as two names.
     */
    private var currentPageAnim: Pair<FlutterPageAnim, FlutterPageAnim>? = null
    private val exitCallbacks = ArrayList<(Int, Int, Intent?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because Android rejects requestFeature once the window
        // has content.
        applyExitAnim()
        super.onCreate(savedInstanceState)
    }

    private fun applyExitAnim() {
        currentPageAnim =
            FlutterPageAnim.obtainAnimByString(intent.getStringExtra(FlutterPageAnim.EXIT_PAGE_ANIM))
        if (currentPageAnim != null) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
    }

    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent
    }

    override fun onPlatformPluginCreated(platformPlugin: PlatformPlugin) {
        configureWindow()
    }

    fun configureWindow() {
        // Sets the window background to white even though the Flutter background mode is
        // transparent.
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        try {
            if (platformPlugin != null) {
                // Writes the decor view's current flags plus SYSTEM_UI_FLAG_LIGHT_STATUS_BAR into the private field systemUiFlags
                // through reflection, then installs a SystemUiChannelHandler.
                val field = PlatformPlugin::class.java.getDeclaredField("systemUiFlags")
                // Locks the field again after writing it.
                field.isAccessible = true
                var systemChromeFlags = window.decorView.systemUiVisibility
                // The OR keeps every flag already set and adds the light-status-bar bit.
                systemChromeFlags = systemChromeFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                field.set(platformPlugin, systemChromeFlags)
                field.isAccessible = false
                platformPlugin.getPlatformChannel().setPlatformMessageHandler(SystemUiChannelHandler(platformPlugin.getMessageHandler(), platformPlugin))
            }
        } catch (ex: Exception) {
            // If the field is missing or cannot be set, the error is printed and the status bar
            // setup below still runs.
            ex.printStackTrace()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, the transparent statusBarColor would not
            // take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun finish() {
        super.finish()
        currentPageAnim?.also {
            // Set right after finish so the closing transition uses the parsed pair instead of the
            // default one.
            overridePendingTransition(it.first.enterRes, it.second.exitRes)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Callbacks run in the order they were added, each with the same request code, result code
        // and data.
        exitCallbacks.forEach { it.invoke(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
