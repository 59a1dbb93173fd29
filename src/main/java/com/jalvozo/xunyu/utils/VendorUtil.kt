/*
 * Detects the device maker by uppercasing Build.MANUFACTURER in the default locale and checking
 * for a substring, so any casing of the maker name matches. The file also declares a vendor enum
 * and a serializable holder of component, action and URI strings.
 */
package com.jalvozo.xunyu.utils

import android.os.Build
import java.io.Serializable
import java.util.Locale

class VendorUtil {
    companion object {
    fun isMeizu(): Boolean {
        val meizu = Build.MANUFACTURER.uppercase(Locale.getDefault())
        return meizu.contains("MEIZU")
    }

    fun isSamsung(): Boolean {
        val value = Build.MANUFACTURER.uppercase(Locale.getDefault())
        return value.contains("SAMSUNG")
    }
    }

    enum class Vendor {
        UNKNWON, HUAWEI, OPPO, VIVO, XIAOMI, MEIZU, SAMSUNG, ONEPLUS, SMARTISAN
    }

    data class IntentContent(val component: String, val action: String, val uri: String): Serializable
}
