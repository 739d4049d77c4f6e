/*
 * Passes the application's base context through LocaleManager before attaching it.
 */
package com.raldalor.dnsmonitor

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }
}
