/*
 * Publishes the Application object in onCreate for callers without a Context; reading instance
 * before then throws IllegalStateException.
 */
package com.example.palmaardemo.app

import android.app.Application
import kotlin.properties.Delegates

class App : Application() {
    companion object {
        var instance: App by Delegates.notNull()
    }
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
