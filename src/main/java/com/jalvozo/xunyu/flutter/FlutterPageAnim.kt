/*
 * Maps animation names to pairs of enter and exit animation resources and parses strings like
 * "left_right" into an (enter, exit) pair of activity transitions. SplashFlutterActivity and
 * launch options both rely on this parsing.
 */
package com.jalvozo.xunyu.flutter

import android.content.Context
import androidx.core.app.ActivityOptionsCompat
import com.jalvozo.xunyu.R
import java.util.Locale

enum class FlutterPageAnim(val enterRes: Int, val exitRes: Int) {

    /**
     * Fallback for any unrecognized name; both of its resources keep the page still.
     */
    EMPTY(R.anim.core_page_stay, R.anim.core_page_stay),
    LEFT(R.anim.flutter_page_left_in, R.anim.flutter_page_left_out),
    TOP(R.anim.flutter_page_top_in, R.anim.flutter_page_top_out),
    RIGHT(R.anim.flutter_page_right_in, R.anim.flutter_page_right_out),
    BOTTOM(R.anim.flutter_page_bottom_in, R.anim.flutter_page_bottom_out),
    ALPHA(R.anim.flutter_page_alpha_in, R.anim.flutter_page_alpha_out);

    companion object {
        /**
         * Intent extra keys that carry the entry and exit animation strings.
         */
        @JvmStatic
        val PAGE_ANIM = "pageAnim"
        @JvmStatic
        val EXIT_PAGE_ANIM = "exitPageAnim"

        @JvmStatic
        fun fromString(type: String): FlutterPageAnim {
            // Matching ignores case under Locale.ROOT, so "Left" gives LEFT and "fade" gives
            // EMPTY.
            return when (type.uppercase(Locale.ROOT)) {
                "LEFT" -> LEFT
                "TOP" -> TOP
                "RIGHT" -> RIGHT
                "BOTTOM" -> BOTTOM
                "ALPHA" -> ALPHA
                else -> EMPTY
            }
        }

        @JvmStatic
        fun obtainAnimByString(anim: String?): Pair<FlutterPageAnim, FlutterPageAnim>? {
            if (anim.isNullOrEmpty()) return null
            // There must be exactly two parts: "left_right" gives (LEFT, RIGHT), while "left" or
            // "a_b_c" gives null. "foo_bar" gives (EMPTY, EMPTY) rather than null.
            val split = anim.split("_")
            if (split.size == 2) {
                val enterAnim = fromString(split[0])
                val exitAnim = fromString(split[1])
                return Pair(enterAnim, exitAnim)
            }
            return null
        }

        @JvmStatic
        fun tryCreateActivityOptionsCompat(
            context: Context?,
            anim: String?
        ): ActivityOptionsCompat? {
            if (context == null) return null
            obtainAnimByString(anim)?.also {
                // Uses the first constant's enter resource and the second's exit resource, so
                // "bottom_top" pairs flutter_page_bottom_in with flutter_page_top_out.
                return ActivityOptionsCompat.makeCustomAnimation(context, it.first.enterRes, it.second.exitRes)
            }
            return null
        }
    }
}
