/*
 * Keeps a foreground service probing the configured IPv4 and IPv6 DNS endpoints once a second,
 * publishing each result to AppState and to an ongoing notification. A main-looper handler
 * schedules monitorRunnable, which passes each round to one worker thread, so rounds run strictly
 * one after another off the main thread. onStartCommand starts the schedule, onDestroy stops it,
 * and removing the task arms a restart.
 */
package com.raldalor.dnsmonitor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DnsMonitorService : Service() {
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With one thread, a slow query makes later rounds queue up behind it instead of running in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Protocol flags from the previous round, compared each round to detect a settings change.
     */
    @Volatile
    private var lastV4Enabled = true
    @Volatile
    private var lastV6Enabled = true
    /**
     * Forces the first round to clear statistics left in AppState from any earlier run.
     */
    @Volatile
    private var firstRun = true
    
    private val monitorRunnable = object : Runnable {
        override fun run() {
            executor.execute {
                // 检查协议启用状态是否改变
                val currentV4Enabled = SettingsActivity.isV4Enabled(this@DnsMonitorService)
                val currentV6Enabled = SettingsActivity.isV6Enabled(this@DnsMonitorService)
                
                // Example: switching IPv6 off makes currentV6Enabled false while lastV6Enabled is
                // still true, so counters are cleared and loss and average restart for the new set
                // of protocols.
                if (firstRun || currentV4Enabled != lastV4Enabled || currentV6Enabled != lastV6Enabled) {
                    AppState.resetStatsOnly()
                    firstRun = false
                    lastV4Enabled = currentV4Enabled
                    lastV6Enabled = currentV6Enabled
                }
                
                if (currentV4Enabled) {
                    val r4 = DnsUtils.query(SettingsActivity.getV4Host(this@DnsMonitorService), SettingsActivity.getV4Port(this@DnsMonitorService))
                    AppState.v4Online = r4.online
                    AppState.v4LatencyMs = r4.latencyMs
                    AppState.recordResult(r4)
                } else {
                    AppState.v4Online = false
                    AppState.v4LatencyMs = 0.0
                }
                
                if (currentV6Enabled) {
                    val r6 = DnsUtils.query(SettingsActivity.getV6Host(this@DnsMonitorService), SettingsActivity.getV6Port(this@DnsMonitorService))
                    AppState.v6Online = r6.online
                    AppState.v6LatencyMs = r6.latencyMs
                    AppState.recordResult(r6)
                } else {
                    AppState.v6Online = false
                    AppState.v6LatencyMs = 0.0
                }
                
                updateNotification()
            }
            // Rescheduled as soon as the round is handed off, so rounds start every INTERVAL_MS
            // however long the queries take.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notification_starting)))
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Dropping any pending run first keeps repeated start commands from stacking a second
        // schedule.
        handler.removeCallbacks(monitorRunnable)
        handler.post(monitorRunnable)
        return START_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // 尝试自重启服务
        val restartIntent = Intent(applicationContext, DnsMonitorService::class.java)
        val pendingIntent = PendingIntent.getService(
            applicationContext,
            0,
            restartIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed-realtime clock, one second out, so wall-clock changes do not shift the restart.
        val triggerAt = SystemClock.elapsedRealtime() + 1000
        // 优先使用 exact alarm，失败则回退
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } catch (e: Exception) {
            // setExactAndAllowWhileIdle can throw, such as a SecurityException where exact alarms
            // are not allowed; the service is then started at once and any error there is ignored.
            try {
                applicationContext.startService(restartIntent)
            } catch (_: Exception) {}
        }
    }
    
    override fun onDestroy() {
        handler.removeCallbacks(monitorRunnable)
        // Callbacks go first, since a run posted after shutdownNow would submit to a stopped
        // executor; shutdownNow also tries to interrupt a round in progress.
        executor.shutdownNow()
        super.onDestroy()
    }
    
    /**
     * Called from the worker thread after every round; it reads the enabled flags again and
     * formats latencies with one decimal, so 12.34 ms shows as 12.3.
     */
    private fun updateNotification() {
        val v4Enabled = SettingsActivity.isV4Enabled(this)
        val v6Enabled = SettingsActivity.isV6Enabled(this)
        
        val v4Status = when {
            !v4Enabled -> getString(R.string.disabled)
            AppState.v4Online -> "${getString(R.string.online)} ${"%.1f".format(AppState.v4LatencyMs)} ms"
            else -> getString(R.string.offline)
        }
        
        val v6Status = when {
            !v6Enabled -> getString(R.string.disabled)
            AppState.v6Online -> "${getString(R.string.online)} ${"%.1f".format(AppState.v6LatencyMs)} ms"
            else -> getString(R.string.offline)
        }
        
        val content = buildString {
            append(getString(R.string.notification_v4, v4Status))
            append("\n")
            append(getString(R.string.notification_v6, v6Status))
            append("\n")
            append(getString(R.string.notification_avg, "%.1f".format(AppState.getAvgLatency())))
            append("    ")
            append(getString(R.string.notification_loss, "%.1f".format(AppState.getLossRate())))
        }
        
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        val notification = buildNotification(content)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notification)
    }
    
    private fun buildNotification(content: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Ongoing, low priority and alert-once keep the per-second updates from being easily
        // dismissed or sounding each time.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
    
    private fun createNotificationChannel() {
        // Channels exist only from Android 8.0; creating an existing channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.channel_desc)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
    
    companion object {
        const val CHANNEL_ID = "dns_monitor_channel"
        const val NOTIFICATION_ID = 1001
        private const val INTERVAL_MS = 1000L
    }
}
