/*
 * Exercises the settings screen: validation and storage on save, reset that only fills the form, a
 * saved theme recreating an open screen, and the battery optimisation request with its fallback
 * toast. The extension helpers type into fields and click buttons by id, and stored values are
 * read back through SettingsActivity's static getters, ThemeManager and LocaleManager.
 */
package com.raldalor.dnsmonitor

import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SettingsActivity.getPrefs(app)

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun SettingsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun SettingsActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun saveChecksHostsTakesABadPortAs53AndStores() {
        val settings = open().get()
        // A host of only a space is refused: a toast names the empty IPv4 host, nothing is stored
        // and the screen stays open.
        settings.type(R.id.etV4Host, " ")
        settings.click(R.id.btnSave)
        assertEquals(app.getString(R.string.settings_v4_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains(SettingsActivity.KEY_V4_HOST))
        assertFalse(settings.isFinishing)

        settings.type(R.id.etV4Host, "127.0.0.1")
        // A port that is not a number is saved as 53, as getV4Port shows below.
        settings.type(R.id.etV4Port, "abc")
        // An empty IPv6 host, with IPv6 switched off, does not block saving and is stored as an
        // empty string.
        settings.type(R.id.etV6Host, "")
        settings.type(R.id.etV6Port, "5301")
        settings.findViewById<Switch>(R.id.swV6Enabled).isChecked = false
        settings.click(R.id.btnSave)
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
        assertEquals("127.0.0.1", SettingsActivity.getV4Host(app))
        assertEquals(53, SettingsActivity.getV4Port(app))
        assertEquals("", SettingsActivity.getV6Host(app))
        assertEquals(5301, SettingsActivity.getV6Port(app))
        assertFalse(SettingsActivity.isV6Enabled(app))
        // A fresh screen fills its fields from the stored values.
        assertEquals("127.0.0.1", open().get().findViewById<EditText>(R.id.etV4Host).text.toString())
    }

    @Test
    fun resetFillsDefaultsThatOnlySaveStores() {
        // Stored values that differ from the defaults, so reset has something to overwrite.
        prefs.edit().putString(SettingsActivity.KEY_V4_HOST, "127.0.0.1").putBoolean(SettingsActivity.KEY_V4_ENABLED, false).commit()
        ThemeManager.setTheme(app, "green")
        LocaleManager.setLanguage(app, "zh")
        val settings = open().get()
        assertFalse(settings.findViewById<Switch>(R.id.swV4Enabled).isChecked)
        settings.click(R.id.btnReset)
        assertEquals(SettingsActivity.DEFAULT_V4_HOST, settings.findViewById<EditText>(R.id.etV4Host).text.toString())
        assertTrue(settings.findViewById<Switch>(R.id.swV4Enabled).isChecked)
        // Leaving through up without saving keeps the host stored before.
        assertTrue(settings.onSupportNavigateUp())
        assertEquals("127.0.0.1", SettingsActivity.getV4Host(app))

        val again = open().get()
        again.click(R.id.btnReset)
        // Reset then save stores the defaults, including the default theme and English, replacing
        // the green theme and Chinese chosen above.
        again.click(R.id.btnSave)
        assertEquals(SettingsActivity.DEFAULT_V4_HOST, SettingsActivity.getV4Host(app))
        assertTrue(SettingsActivity.isV4Enabled(app))
        assertEquals("purple", ThemeManager.getCurrentTheme(app).id)
        assertEquals("en", LocaleManager.getSavedLanguage(app))
    }

    @Test
    fun savedThemeRecreatesTheOpenScreenInItsColour() {
        AppState.isRunning = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Resolves colorPrimary from the activity's current theme, so it reflects a recreation.
        fun primary() = TypedValue().also { main.get().theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }.data
        assertEquals(0xFF6200EE.toInt(), primary())
        main.pause()
        val settings = open().get()
        // The fifth theme button picks a theme whose primary colour differs from the default's.
        settings.findViewById<LinearLayout>(R.id.themeContainer).getChildAt(4).performClick()
        settings.click(R.id.btnSave)
        // Main is paused while settings is open and resumed after saving; idling runs the
        // recreation that makes its theme follow the saved one.
        main.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0xFF4CAF50.toInt(), primary())
    }

    @Test
    fun batteryButtonAsksForTheExemptionAndTheStatusIsReadOnReturn() {
        val controller = open()
        val settings = controller.get()
        assertEquals(app.getString(R.string.settings_battery_not_allowed), settings.text(R.id.tvBatteryStatus))
        settings.click(R.id.btnBattery)
        val request = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names the app's own package as a package: URI.
        assertEquals("package:com.raldalor.dnsmonitor", request.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The status is read again on resume: once the exemption is granted, pause and resume flip
        // the text and disable the button.
        controller.pause().resume()
        assertEquals(app.getString(R.string.settings_battery_allowed), settings.text(R.id.tvBatteryStatus))
        assertFalse(settings.findViewById<Button>(R.id.btnBattery).isEnabled)
    }

    @Test
    fun batteryRequestEndsInAToastWhenTheSystemHandlesNeitherIntent() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity handles, so neither the request nor its fallback starts and the screen ends in
        // the manual-setup toast.
        shadowOf(app).checkActivities(true)
        val settings = open().get()
        settings.click(R.id.btnBattery)
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals(app.getString(R.string.settings_battery_manual), ShadowToast.getTextOfLatestToast())
    }
}
