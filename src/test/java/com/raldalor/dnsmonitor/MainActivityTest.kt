/*
 * Checks the main screen: launching it shows both server addresses, asks for the notification
 * permission and starts DnsMonitorService only while AppState says it is not running, and its
 * status lines follow AppState and the settings each second.
 */
package com.raldalor.dnsmonitor

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Shared by the other tests in the package to read a TextView's text by id.
 */
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearState() {
        // AppState is an object whose fields other tests also set, so the counters and the running
        // flag are cleared first.
        AppState.reset()
        AppState.isRunning = false
    }

    @Test
    fun launcherShowsBothAddressesAsksForNotificationsAndStartsTheServiceOnce() {
        SettingsActivity.getPrefs(app).edit()
            .putString(SettingsActivity.KEY_V4_HOST, "127.0.0.1").putInt(SettingsActivity.KEY_V4_PORT, 5300)
            .putString(SettingsActivity.KEY_V6_HOST, "::1").commit()
        assertTrue(app is MyApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("IPv4 server: 127.0.0.1:5300", main.text(R.id.tvV4Addr))
        // No IPv6 port was stored, so the default 53 shows, printed as host:port without brackets.
        assertEquals("IPv6 server: ::1:53", main.text(R.id.tvV6Addr))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        assertEquals(DnsMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(AppState.isRunning)

        // The first launch set AppState.isRunning, so a second launch must not request the service
        // again.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun statusLinesAverageAndLossFollowAppStateEachSecond() {
        AppState.isRunning = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("IPv4: offline", main.text(R.id.tvV4))

        AppState.v4Online = true
        AppState.v4LatencyMs = 12.34
        AppState.recordResult(DnsResult(true, 12.34, 0.0, 12.34, 29, 45))
        // One success and one failure: loss 1 of 2 is 50.0%, and the average covers only the
        // successful 12.34 ms, shown rounded as 12.3.
        AppState.recordResult(DnsResult(false, 0.0, 0.0, 0.0, 29, 0, "timeout"))
        SettingsActivity.getPrefs(app).edit().putBoolean(SettingsActivity.KEY_V6_ENABLED, false).commit()
        // The screen changes only once the main looper clock moves a second on, when the refresh
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("IPv4: online, 12.3 ms", main.text(R.id.tvV4))
        assertEquals("IPv6: disabled", main.text(R.id.tvV6))
        assertEquals("Average latency: 12.3 ms", main.text(R.id.tvAvg))
        assertEquals("Loss rate: 50.0%", main.text(R.id.tvLoss))
    }
}
