/*
 * Runs DnsMonitorService against two LoopbackDns servers, on the IPv4 and IPv6 loopback addresses,
 * and checks what a tick leaves in AppState, in the servers' query counts and in the ongoing
 * notification. The queries cross real sockets, so after starting the service or advancing the
 * looper the helpers poll the real clock until a new notification object appears. The last test
 * checks the restart alarm set on task removal.
 */
package com.raldalor.dnsmonitor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.DatagramSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DnsMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Each server binds a free port picked by the system, which pointAtLoopback then writes to the
     * settings.
     */
    private val v4 = LoopbackDns("127.0.0.1")
    private val v6 = LoopbackDns("::1")
    private var service: ServiceController<DnsMonitorService>? = null

    @Before
    fun pointAtLoopback() {
        // False so that MainActivity, built in startFromMainActivity, asks for the service again.
        AppState.isRunning = false
        SettingsActivity.getPrefs(app).edit()
            .putString(SettingsActivity.KEY_V4_HOST, "127.0.0.1").putInt(SettingsActivity.KEY_V4_PORT, v4.port)
            .putString(SettingsActivity.KEY_V6_HOST, "::1").putInt(SettingsActivity.KEY_V6_PORT, v6.port)
            .commit()
    }

    @After
    fun stop() {
        service?.destroy()
        v4.close()
        v6.close()
    }

    /** Starts the service as MainActivity asks for it and waits for its first tick. */
    private fun startFromMainActivity() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service = Robolectric.buildService(DnsMonitorService::class.java, shadowOf(app).nextStartedService).create()
        // Taken before onStartCommand, so awaitTickAfter waits for a notification other than any
        // already posted under the same id.
        val starting = notification()
        service!!.startCommand(0, 1)
        awaitTickAfter(starting)
    }

    /** Lets a second pass and waits for the tick's notification. */
    private fun tick() {
        val before = notification()
        // Moves the main looper's clock on by one second; that tick's replies still arrive in real
        // time, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitTickAfter(before)
    }

    private fun awaitTickAfter(before: Notification?) {
        // Polls every 10 ms for up to 5 s and compares by identity, so any newly posted
        // Notification counts, even with unchanged text; on timeout it just returns.
        val end = System.currentTimeMillis() + 5000
        while (notification() === before && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    private fun notification(): Notification? = notifications.getNotification(DnsMonitorService.NOTIFICATION_ID)

    private fun notificationText() = notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun serviceStartedByMainActivityRecordsBothFamiliesOnline() {
        startFromMainActivity()
        // One tick queries each family once: two queries, no loss, and the average is the mean,
        // e.g. 0.4 and 0.6 ms give 0.5 ms.
        assertTrue(AppState.v4Online && AppState.v6Online)
        assertTrue(AppState.v4LatencyMs > 0 && AppState.v6LatencyMs > 0)
        assertEquals(2, AppState.getTotalQueries())
        assertEquals(0.0, AppState.getLossRate(), 0.0)
        assertEquals((AppState.v4LatencyMs + AppState.v6LatencyMs) / 2, AppState.getAvgLatency(), 0.01)
    }

    @Test
    fun notificationShowsEachTickAndOpensMainActivity() {
        startFromMainActivity()
        val online = Regex("IPv4: Online \\d+\\.\\d ms\nIPv6: Online \\d+\\.\\d ms\nAverage: \\d+\\.\\d ms    Loss: 0\\.0%")
        assertTrue(notificationText(), online.matches(notificationText()))
        assertEquals(DnsMonitorService.CHANNEL_ID, notification()!!.channelId)
        assertTrue(notification()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val open = shadowOf(notification()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun aServerThatDoesNotAnswerIsOfflineAndCountsAsLoss() {
        // Binding port 0 and closing at once leaves a port with nothing listening, so the IPv6
        // query gets no answer.
        val closedPort = DatagramSocket(0).use { it.localPort }
        SettingsActivity.getPrefs(app).edit().putInt(SettingsActivity.KEY_V6_PORT, closedPort).commit()
        startFromMainActivity()
        assertTrue(AppState.v4Online)
        assertFalse(AppState.v6Online)
        // One failure in two queries gives 50.0%, and the average takes only the IPv4 latency.
        assertEquals(50.0, AppState.getLossRate(), 0.0)
        assertEquals(AppState.v4LatencyMs, AppState.getAvgLatency(), 0.01)
        assertTrue(notificationText(), notificationText().contains("IPv6: Offline"))
    }

    @Test
    fun switchingAFamilyOffClearsTheCountersAndStopsItsQueries() {
        startFromMainActivity()
        SettingsActivity.getPrefs(app).edit().putBoolean(SettingsActivity.KEY_V6_ENABLED, false).commit()
        tick()
        // Switching IPv6 off cleared the counters, so the total is the second tick's one IPv4
        // query, while the servers show IPv4 asked on both ticks and IPv6 only on the first.
        assertEquals(1, AppState.getTotalQueries())
        assertEquals(2, v4.queries.get())
        assertEquals(1, v6.queries.get())
        assertFalse(AppState.v6Online)
        assertTrue(notificationText(), notificationText().contains("IPv6: Disabled"))
    }

    @Test
    fun taskRemovalSchedulesARestartASecondLater() {
        val controller = Robolectric.buildService(DnsMonitorService::class.java).create()
        controller.get().onTaskRemoved(null)
        // The next recorded alarm must be an elapsed-time wakeup exactly one second after now,
        // whose PendingIntent starts DnsMonitorService.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime)
        val restart = shadowOf(alarm.operation)
        assertTrue(restart.isService)
        assertEquals(DnsMonitorService::class.java.name, restart.savedIntent.component!!.className)
        controller.destroy()
    }
}
