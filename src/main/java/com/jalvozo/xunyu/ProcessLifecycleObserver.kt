package com.jalvozo.xunyu

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Added to ProcessLifecycleOwner: tells the AppStateChangeListeners when the app comes to the
 * foreground and when it goes to the background, by back (no activity left) or by home.
 */
class ProcessLifecycleObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val manager = ActivityLifecycleManager.getInstance()
        for (listener in manager.listeners) {
            when (event) {
                Lifecycle.Event.ON_START -> listener.onForeground()
                Lifecycle.Event.ON_STOP ->
                    if (manager.activityStackSize == 0) listener.onBackToLauncher() else listener.onHomeToLauncher()
                else -> {}
            }
        }
    }
}
