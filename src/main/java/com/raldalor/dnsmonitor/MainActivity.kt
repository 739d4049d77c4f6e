/*
 * Shows live status for two monitored servers, labelled v4 and v6, by reading the shared AppState
 * once per second while the screen is in the foreground. On creation it starts DnsMonitorService
 * as a foreground service unless AppState already marks monitoring as running. Server address
 * labels come from SettingsActivity's stored values and are reloaded on every resume, so edits
 * made in the settings screen appear on return. The refresh loop starts in onResume and is removed
 * in onPause, so no view updates run while the screen is hidden.
 */
package com.raldalor.dnsmonitor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : BaseActivity() {

    private lateinit var tvV4Addr: TextView
    private lateinit var tvV6Addr: TextView
    private lateinit var tvV4: TextView
    private lateinit var tvV6: TextView
    private lateinit var tvAvg: TextView
    private lateinit var tvLoss: TextView
    private lateinit var btnSettings: Button
    private lateinit var btnAbout: Button

    /**
     * Bound to the main looper, so the runnable below always touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each refresh, giving a 1000 ms cycle; the chain only ends when onPause
     * removes the pending callback.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUI()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The context is wrapped before super, so this activity's getString calls resolve through the
     * context LocaleManager returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvV4Addr = findViewById(R.id.tvV4Addr)
        tvV6Addr = findViewById(R.id.tvV6Addr)
        tvV4 = findViewById(R.id.tvV4)
        tvV6 = findViewById(R.id.tvV6)
        tvAvg = findViewById(R.id.tvAvg)
        tvLoss = findViewById(R.id.tvLoss)
        btnSettings = findViewById(R.id.btnSettings)
        btnAbout = findViewById(R.id.btnAbout)

        // Runs on every onCreate, but it only prompts on Android 13 and later, and only while the
        // permission is not granted.
        requestNotificationPermission()

        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // Skipping this when the flag is already set avoids resetting AppState and starting the
        // service again when the activity is recreated, for example after rotation.
        if (!AppState.isRunning) {
            startMonitor()
        }
    }

    override fun onResume() {
        super.onResume()
        // Addresses change only through settings, so they are refreshed once per resume rather
        // than on each tick.
        refreshServerAddresses()
        // post rather than postDelayed gives an immediate first refresh, then the runnable keeps a
        // one-second pace.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Without this, the self-posting runnable would keep updating views and keep the activity
        // referenced after it leaves the screen.
        handler.removeCallbacks(refreshRunnable)
    }

    private fun refreshServerAddresses() {
        val v4Enabled = SettingsActivity.isV4Enabled(this)
        val v6Enabled = SettingsActivity.isV6Enabled(this)

        if (v4Enabled) {
            val v4Host = SettingsActivity.getV4Host(this)
            val v4Port = SettingsActivity.getV4Port(this)
            tvV4Addr.text = getString(R.string.addr_v4, v4Host, v4Port)
            tvV4Addr.setTextColor(getColor(android.R.color.black))
        } else {
            tvV4Addr.text = getString(R.string.v4_disabled)
            tvV4Addr.setTextColor(getColor(android.R.color.darker_gray))
        }

        if (v6Enabled) {
            val v6Host = SettingsActivity.getV6Host(this)
            val v6Port = SettingsActivity.getV6Port(this)
            tvV6Addr.text = getString(R.string.addr_v6, v6Host, v6Port)
            tvV6Addr.setTextColor(getColor(android.R.color.black))
        } else {
            tvV6Addr.text = getString(R.string.v6_disabled)
            tvV6Addr.setTextColor(getColor(android.R.color.darker_gray))
        }
    }

    /**
     * For each protocol the disabled check wins over AppState's online flag, so a disabled
     * protocol shows gray even if AppState still reports it online. "%.1f" uses the default
     * locale, so a latency of 12.345 shows as "12.3", or "12,3" where a comma is the decimal mark.
     */
    private fun refreshUI() {
        val v4Enabled = SettingsActivity.isV4Enabled(this)
        val v6Enabled = SettingsActivity.isV6Enabled(this)

        // IPv4 状态
        if (!v4Enabled) {
            tvV4.text = getString(R.string.v4_disabled)
            tvV4.setTextColor(getColor(android.R.color.darker_gray))
        } else if (AppState.v4Online) {
            val latency = "%.1f".format(AppState.v4LatencyMs)
            tvV4.text = getString(R.string.v4_status_online, latency)
            tvV4.setTextColor(getColor(android.R.color.holo_green_dark))
        } else {
            tvV4.text = getString(R.string.v4_status_offline)
            tvV4.setTextColor(getColor(android.R.color.holo_red_dark))
        }

        // IPv6 状态
        if (!v6Enabled) {
            tvV6.text = getString(R.string.v6_disabled)
            tvV6.setTextColor(getColor(android.R.color.darker_gray))
        } else if (AppState.v6Online) {
            val latency = "%.1f".format(AppState.v6LatencyMs)
            tvV6.text = getString(R.string.v6_status_online, latency)
            tvV6.setTextColor(getColor(android.R.color.holo_green_dark))
        } else {
            tvV6.text = getString(R.string.v6_status_offline)
            tvV6.setTextColor(getColor(android.R.color.holo_red_dark))
        }

        // The average and loss rate are shown whatever the enabled flags are, exactly as AppState
        // computes them.
        val avg = "%.1f".format(AppState.getAvgLatency())
        tvAvg.text = getString(R.string.avg_latency, avg)

        val loss = "%.1f".format(AppState.getLossRate())
        tvLoss.text = getString(R.string.loss_rate, loss)
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    100
                )
            }
        }
    }

    /**
     * Counters are reset before the flag is set and the service started, so the service begins
     * from cleared state. On Android 8 and later, the started service must call startForeground
     * within a short time or the system stops it.
     */
    private fun startMonitor() {
        AppState.reset()
        AppState.isRunning = true
        val intent = Intent(this, DnsMonitorService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }
}
