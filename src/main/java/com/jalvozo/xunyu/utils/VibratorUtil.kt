/*
 * Plays a short haptic tick, preferring the platform's predefined tick effect and falling back to
 * a plain five-millisecond vibration.
 */
package com.jalvozo.xunyu.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object VibratorUtil {
    @JvmField val instance = this

    /**
     * On API 26 and above, the tick effect constant and the static VibrationEffect.get(int)
     * factory are found by reflection. Any failure there, such as a missing field or method, is
     * caught by runCatching and counted as not vibrated. Below API 26 the flag is false from the
     * start, so each path ends in a vibrate call.
     */
    @SuppressLint("DiscouragedPrivateApi")
    fun vibrateTick(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        var isTickVibrated =
            kotlin.runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val effectID = (VibrationEffect::class.java.getDeclaredField("EFFECT_TICK")[VibrationEffect::class.java] as Int)

                    val vibrationEffect =
                        VibrationEffect::class.java.getDeclaredMethod(
                            "get",
                            Int::class.java
                        ).invoke(
                            null,
                            effectID,
                        ) as VibrationEffect

                    vibrator.vibrate(vibrationEffect)
                    true
                } else {
                    false
                }
            }.getOrElse { false }

        if (!isTickVibrated) {
            vibrator.vibrate(5, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        }
    }
}
