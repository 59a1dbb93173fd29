package com.jalvozo.xunyu.account

/**
 * The device performance service web pages ask for while loading. No device here offers one, so
 * it is off: startPerformance gives mode 0 (none) and stopPerformance has nothing to stop.
 */
object HardCoderHelper {
    @JvmStatic
    fun isEnabled() = false

    @JvmStatic
    fun startPerformance() = 0

    @JvmStatic
    fun stopPerformance(mode: Int) {
    }
}
