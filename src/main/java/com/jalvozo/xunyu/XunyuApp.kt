/*
 * Application subclass that names its product and keeps one ViewModelStore for the application's
 * lifetime.
 */
package com.jalvozo.xunyu

import androidx.lifecycle.ViewModelStore

open class XunyuApp : BaseApplication() {
    protected override val productName: String
        get() = "com.jalvozo.xunyu"

    private val store = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore {
        return store
    }
}
