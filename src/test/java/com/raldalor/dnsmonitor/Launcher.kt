package com.raldalor.dnsmonitor

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start (README), not a test: Robolectric stands for Android, the host, and this does
 * the host's part only. It stores the servers given with -Dv4Host, -Dv4Port, -Dv6Host, -Dv6Port
 * as the app's settings, launches the manifest's launcher activity, starts the service that it
 * asked for, and for -Dseconds lets them run in real time, printing the main screen and the
 * notification each second. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        SettingsActivity.getPrefs(app).edit()
            .putString(SettingsActivity.KEY_V4_HOST, System.getProperty("v4Host", "127.0.0.1"))
            .putInt(SettingsActivity.KEY_V4_PORT, System.getProperty("v4Port", "15353").toInt())
            .putString(SettingsActivity.KEY_V6_HOST, System.getProperty("v6Host", "::1"))
            .putInt(SettingsActivity.KEY_V6_PORT, System.getProperty("v6Port", "15353").toInt())
            .commit()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val serviceIntent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(serviceIntent.component!!.className) as Class<Service>
        Robolectric.buildService(serviceClass, serviceIntent).create().startCommand(0, 1)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(System.getProperty("seconds", "5").toInt()) { second ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(1000)
            println("--- ${second + 1} s: main screen")
            printTexts(activity.window.decorView)
            println("--- notification")
            println(notifications.allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT))
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
