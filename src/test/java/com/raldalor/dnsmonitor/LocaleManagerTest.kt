/*
 * Checks that a language chosen on the settings screen reaches the open main screen and screens
 * opened later, and that LocaleManager.wrapContext only swaps resources once a language is stored.
 */
package com.raldalor.dnsmonitor

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocaleManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun languageSavedInSettingsShowsOnTheMainScreenAndLaterScreens() {
        // Set so that building MainActivity does not also start the monitor service.
        AppState.isRunning = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("IPv4: offline", main.get().text(R.id.tvV4))

        // Opens settings from the main screen, taps the language row at index (0 gives English, 1
        // Chinese, as the assertions show), saves, and resumes main; idling the looper lets the
        // resumed screen show the new language.
        fun choose(index: Int) {
            main.get().findViewById<Button>(R.id.btnSettings).performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity)
            // Paused before settings opens, as the system would pause it, so the resume after
            // saving comes in lifecycle order.
            main.pause()
            settings.setup().get().findViewById<LinearLayout>(R.id.languageContainer).getChildAt(index).performClick()
            settings.get().findViewById<Button>(R.id.btnSave).performClick()
            main.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
        choose(1)
        assertEquals("IPv4：离线", main.get().text(R.id.tvV4))
        assertEquals("版本 1.0", Robolectric.buildActivity(AboutActivity::class.java).setup().get().text(R.id.tvVersion))
        choose(0)
        assertEquals("IPv4: offline", main.get().text(R.id.tvV4))
    }

    @Test
    fun wrapContextKeepsTheContextUntilALanguageIsStored() {
        assertNull(LocaleManager.getSavedLanguage(app))
        assertSame(app, LocaleManager.wrapContext(app))
        LocaleManager.setLanguage(app, "zh")
        assertEquals("zh", LocaleManager.getSavedLanguage(app))
        assertEquals("关于", LocaleManager.wrapContext(app).getString(R.string.about))
    }
}
