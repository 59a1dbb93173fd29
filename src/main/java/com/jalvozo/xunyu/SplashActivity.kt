package com.jalvozo.xunyu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jalvozo.xunyu.account.UserManager
import com.jalvozo.xunyu.flutter.openMainActivity
import com.jalvozo.xunyu.utils.PreferenceUtils

/**
 * The launcher. A logged-in user goes on to the main page with the push bundle this was started
 * with, or with a xunyuapp:// link it was opened with as the deep-link bundle; anyone else goes to
 * the user agreement screen, and the link waits under key_web_to_app_path until after login.
 */
class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = intent.data?.takeIf { it.scheme == "xunyuapp" }?.toString()
        if (UserManager.getInstance().isLoggedIn()) {
            openMainActivity(intent.getBundleExtra("pushBundle") ?: link?.let { Bundle().apply { putString("schemeUrl", it) } })
        } else {
            if (link != null) {
                PreferenceUtils.putPreference(applicationContext, "key_web_to_app_path", link)
            }
            startActivity(Intent(this, LoginProtocolActivity::class.java))
        }
        finish()
    }
}
