/*
 * Base for screens that follow the app's theme and language: the locale-wrapped context is
 * attached first, the theme is applied before super.onCreate, and onResume recreates the activity
 * when either changed while it was in the background.
 */
package com.raldalor.dnsmonitor

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    private var appliedThemeId: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        appliedThemeId = ThemeManager.getCurrentTheme(this).id
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val currentThemeId = ThemeManager.getCurrentTheme(this).id
        // A theme change wins; returning here means the language flag is not consumed on this
        // pass.
        if (appliedThemeId != null && appliedThemeId != currentThemeId) {
            appliedThemeId = currentThemeId
            recreate()
            return
        }

        if (ThemeManager.consumeLanguageChanged()) {
            recreate()
        }
    }
}
