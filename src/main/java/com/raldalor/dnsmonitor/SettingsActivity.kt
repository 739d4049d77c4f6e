/*
 * Lets the user edit an IPv4 and an IPv6 DNS endpoint (host, port and on/off switch), pick a theme
 * and a language, and ask to be exempt from battery optimization. The companion object reads the
 * DNS values from the private "dns_settings" preferences and falls back to built-in defaults, so
 * other code can read them without opening this screen. onCreate binds the views, copies the
 * stored values into them and draws the theme and language pickers. Tapping a picker only changes
 * a pending field and redraws that row. Nothing is stored until saveSettings runs, and
 * resetSettings only refills the form.
 */
package com.raldalor.dnsmonitor

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * 设置页面
 * 左上角返回箭头，支持 DNS 配置、主题和语言切换
 */
class SettingsActivity : BaseActivity() {

    // DNS 配置控件
    private lateinit var etV4Host: EditText
    private lateinit var etV4Port: EditText
    private lateinit var swV4Enabled: Switch
    private lateinit var etV6Host: EditText
    private lateinit var etV6Port: EditText
    private lateinit var swV6Enabled: Switch

    // 主题和语言
    private lateinit var themeContainer: LinearLayout
    private lateinit var languageContainer: LinearLayout

    // 电池优化控件
    private lateinit var tvBatteryStatus: TextView
    private lateinit var btnBattery: Button

    // 当前选中的主题和语言
    private var selectedThemeId: String = ""
    /**
     * Both fields hold the pending choice, not the stored one. They start empty, so no button
     * would be marked, which is why onCreate calls loadSettings before it builds the pickers.
     */
    private var selectedLanguageCode: String = ""

    companion object {
        const val PREF_NAME = "dns_settings"
        const val KEY_V4_HOST = "v4_host"
        const val KEY_V4_PORT = "v4_port"
        const val KEY_V4_ENABLED = "v4_enabled"
        const val KEY_V6_HOST = "v6_host"
        const val KEY_V6_PORT = "v6_port"
        const val KEY_V6_ENABLED = "v6_enabled"

        // 默认值
        const val DEFAULT_V4_HOST = "203.0.113.42"
        const val DEFAULT_V4_PORT = 53
        const val DEFAULT_V6_HOST = "2001:db8::2"
        const val DEFAULT_V6_PORT = 53

        /**
         * loadSettings, saveSettings and every getter below share this one preferences file, so
         * the key names must stay in step across them.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }

        /**
         * The default applies only when the key is missing. If saveSettings stored a blank host,
         * which it allows while the IPv4 switch is off, this returns that blank string. The elvis
         * covers the nullable return type of getString.
         */
        fun getV4Host(context: Context): String {
            return getPrefs(context).getString(KEY_V4_HOST, DEFAULT_V4_HOST) ?: DEFAULT_V4_HOST
        }

        /**
         * Returns 53 until a port has been saved; after that it returns whatever integer
         * saveSettings wrote.
         */
        fun getV4Port(context: Context): Int {
            return getPrefs(context).getInt(KEY_V4_PORT, DEFAULT_V4_PORT)
        }

        /**
         * An endpoint that has never been saved counts as enabled, matching the switch state that
         * loadSettings shows.
         */
        fun isV4Enabled(context: Context): Boolean {
            return getPrefs(context).getBoolean(KEY_V4_ENABLED, true)
        }

        /**
         * Same rules as getV4Host, applied to the IPv6 keys.
         */
        fun getV6Host(context: Context): String {
            return getPrefs(context).getString(KEY_V6_HOST, DEFAULT_V6_HOST) ?: DEFAULT_V6_HOST
        }

        fun getV6Port(context: Context): Int {
            return getPrefs(context).getInt(KEY_V6_PORT, DEFAULT_V6_PORT)
        }

        fun isV6Enabled(context: Context): Boolean {
            return getPrefs(context).getBoolean(KEY_V6_ENABLED, true)
        }
    }

    /**
     * Order matters here. The views must be bound before loadSettings writes into them, and
     * loadSettings must fill the selected theme and language before the pickers are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // 设置 ActionBar：左上角箭头 + 标题"设置"
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.settings)
        }

        // 初始化控件
        etV4Host = findViewById(R.id.etV4Host)
        etV4Port = findViewById(R.id.etV4Port)
        swV4Enabled = findViewById(R.id.swV4Enabled)
        etV6Host = findViewById(R.id.etV6Host)
        etV6Port = findViewById(R.id.etV6Port)
        swV6Enabled = findViewById(R.id.swV6Enabled)
        themeContainer = findViewById(R.id.themeContainer)
        languageContainer = findViewById(R.id.languageContainer)
        tvBatteryStatus = findViewById(R.id.tvBatteryStatus)
        btnBattery = findViewById(R.id.btnBattery)
        // The save and reset buttons are kept as locals because only their listeners below use
        // them.
        val btnSave: Button = findViewById(R.id.btnSave)
        val btnReset: Button = findViewById(R.id.btnReset)

        // 加载现有设置
        loadSettings()

        // 构建主题按钮
        buildThemeButtons()

        // 构建语言按钮
        buildLanguageButtons()

        // 初始化电池优化状态
        refreshBatteryStatus()

        // 请求电池优化白名单
        btnBattery.setOnClickListener {
            requestBatteryOptimization()
        }

        // 保存按钮
        btnSave.setOnClickListener {
            saveSettings()
        }

        // 恢复默认按钮
        btnReset.setOnClickListener {
            resetSettings()
        }
    }

    /**
     * The up arrow closes the screen without saving, so any unsaved edits and picks are lost.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The exemption is granted in a system screen outside this activity, so the status is checked
     * again whenever the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // 每次回到前台刷新电池状态
        refreshBatteryStatus()
    }

    /**
     * 检查是否已在电池优化白名单中
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        // Asks the system whether this app's own package is already exempt.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * 刷新电池优化状态显示
     */
    private fun refreshBatteryStatus() {
        // When the app is already exempt, the button is disabled. requestBatteryOptimization also
        // returns early in that case.
        val isIgnoring = isIgnoringBatteryOptimizations()
        if (isIgnoring) {
            tvBatteryStatus.text = getString(R.string.settings_battery_allowed)
            tvBatteryStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            btnBattery.text = getString(R.string.settings_battery_allowed_btn)
            btnBattery.isEnabled = false
        } else {
            tvBatteryStatus.text = getString(R.string.settings_battery_not_allowed)
            tvBatteryStatus.setTextColor(getColor(android.R.color.holo_red_dark))
            btnBattery.text = getString(R.string.settings_battery_request)
            btnBattery.isEnabled = true
        }
    }

    /**
     * 请求电池优化白名单权限
     * 尝试多种方式：直接请求 → 打开电池设置列表
     */
    private fun requestBatteryOptimization() {
        // This guard makes a stray click harmless if the state changed after the last refresh.
        if (isIgnoringBatteryOptimizations()) return

        try {
            // 方式1：直接弹系统对话框
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The package URI tells the system dialog which app the request is for.
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            // If the direct dialog cannot be started, the code falls back to the general exemption
            // list. If that also fails, a long toast asks the user to do it by hand.
            try {
                // 方式2：打开手动设置页面
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, R.string.settings_battery_manual, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 构建主题按钮
     */
    private fun buildThemeButtons() {
        // Each tap rebuilds the whole row, so old buttons are cleared first to avoid duplicates.
        themeContainer.removeAllViews()

        for (theme in ThemeManager.themes) {
            val btn = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(20, 16, 20, 16)
            }

            // 颜色预览圆
            val colorView = View(this).apply {
                // The 40 dp size becomes pixels here; for example, at a density of 2.0 the circle
                // is 80 px.
                val size = dpToPx(40)
                layoutParams = LinearLayout.LayoutParams(size, size)
                val shape = GradientDrawable()
                shape.shape = GradientDrawable.OVAL
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // each theme's primaryColor must be a valid colour string.
                shape.setColor(Color.parseColor(theme.primaryColor))
                // 选中标记
                if (theme.id == selectedThemeId) {
                    // The stroke width is 6 raw pixels, not dp, so the ring looks thinner on
                    // denser screens.
                    shape.setStroke(6, Color.parseColor("#333333"))
                }
                background = shape
            }

            // 主题名
            val label = TextView(this).apply {
                text = theme.displayName
                textSize = 11f
                setPadding(0, 8, 0, 0)
                gravity = Gravity.CENTER
            }

            btn.addView(colorView)
            btn.addView(label)

            // A tap only records the pick. The theme is applied in saveSettings, and only if it
            // differs from the current one.
            btn.setOnClickListener {
                selectedThemeId = theme.id
                buildThemeButtons() // 重新构建以更新选中标记
            }

            themeContainer.addView(btn)
        }
    }

    /**
     * 构建语言按钮
     */
    private fun buildLanguageButtons() {
        languageContainer.removeAllViews()

        // There is one button per supported language code. The highlight is decided by comparing
        // each code with selectedLanguageCode.
        for (code in LocaleManager.getSupportedLanguages()) {
            val btn = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(24, 16, 24, 16)
            }

            val label = TextView(this).apply {
                text = LocaleManager.getLanguageDisplayName(code)
                textSize = 13f
                setPadding(20, 12, 20, 12)
                gravity = Gravity.CENTER
                setBackgroundResource(android.R.drawable.dialog_holo_light_frame)
            }

            // 选中样式
            if (code == selectedLanguageCode) {
                label.setTextColor(getColor(android.R.color.white))
                label.setBackgroundColor(0xFF6200EE.toInt())
            } else {
                label.setTextColor(getColor(android.R.color.black))
                label.setBackgroundColor(0xFFEEEEEE.toInt())
            }

            btn.addView(label)

            // As with themes, a tap only records the code and redraws the row. The language
            // changes on save.
            btn.setOnClickListener {
                selectedLanguageCode = code
                buildLanguageButtons() // 重新构建以更新选中标记
            }

            languageContainer.addView(btn)
        }
    }

    /**
     * The result is truncated, not rounded; for example, 40 dp at a density of 1.33 gives 53.2,
     * which becomes 53 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * 加载当前设置到 UI
     */
    private fun loadSettings() {
        val prefs = getPrefs(this)

        etV4Host.setText(prefs.getString(KEY_V4_HOST, DEFAULT_V4_HOST))
        etV4Port.setText(prefs.getInt(KEY_V4_PORT, DEFAULT_V4_PORT).toString())
        swV4Enabled.isChecked = prefs.getBoolean(KEY_V4_ENABLED, true)

        etV6Host.setText(prefs.getString(KEY_V6_HOST, DEFAULT_V6_HOST))
        etV6Port.setText(prefs.getInt(KEY_V6_PORT, DEFAULT_V6_PORT).toString())
        swV6Enabled.isChecked = prefs.getBoolean(KEY_V6_ENABLED, true)

        // 当前的主题和语言
        selectedThemeId = ThemeManager.getCurrentTheme(this).id
        // "en" stands in when no language is saved. saveSettings uses the same fallback, so
        // keeping English does not count as a change.
        selectedLanguageCode = LocaleManager.getSavedLanguage(this) ?: "en"
    }

    /**
     * 保存设置
     */
    private fun saveSettings() {
        val v4Host = etV4Host.text.toString().trim()
        // A blank or non-numeric port falls back to 53; for example, " 5353 " gives 5353, while ""
        // or "abc" gives 53.
        val v4Port = etV4Port.text.toString().trim().toIntOrNull() ?: DEFAULT_V4_PORT
        val v6Host = etV6Host.text.toString().trim()
        val v6Port = etV6Port.text.toString().trim().toIntOrNull() ?: DEFAULT_V6_PORT

        // An empty host is rejected only while its switch is on. Returning here, before any write,
        // means nothing is saved partially.
        if (v4Host.isEmpty() && swV4Enabled.isChecked) {
            Toast.makeText(this, R.string.settings_v4_empty, Toast.LENGTH_SHORT).show()
            return
        }

        if (v6Host.isEmpty() && swV6Enabled.isChecked) {
            Toast.makeText(this, R.string.settings_v6_empty, Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = getPrefs(this)
        // apply() writes the values in the background, so the getters in this process see the new
        // values right away.
        prefs.edit().apply {
            putString(KEY_V4_HOST, v4Host)
            putInt(KEY_V4_PORT, v4Port)
            putBoolean(KEY_V4_ENABLED, swV4Enabled.isChecked)
            putString(KEY_V6_HOST, v6Host)
            putInt(KEY_V6_PORT, v6Port)
            putBoolean(KEY_V6_ENABLED, swV6Enabled.isChecked)
            apply()
        }

        // 保存主题
        val oldTheme = ThemeManager.getCurrentTheme(this).id
        // setTheme is called only when the pick differs from the current theme.
        if (selectedThemeId != oldTheme) {
            ThemeManager.setTheme(this, selectedThemeId)
        }

        // 保存语言
        val oldLang = LocaleManager.getSavedLanguage(this) ?: "en"
        if (selectedLanguageCode != oldLang) {
            LocaleManager.setLanguage(this, selectedLanguageCode)
            // The flag is set only when the language really changed, never when only the theme or
            // the DNS values changed.
            ThemeManager.languageChanged = true
        }

        // A confirmation toast is shown before the screen closes.
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()

        // 关闭设置页面
        finish()
    }

    /**
     * 恢复默认设置
     */
    private fun resetSettings() {
        // This only refills the form and the pending picks. Nothing is written until Save is
        // pressed, so leaving with the back arrow keeps the old settings.
        etV4Host.setText(DEFAULT_V4_HOST)
        etV4Port.setText(DEFAULT_V4_PORT.toString())
        swV4Enabled.isChecked = true
        etV6Host.setText(DEFAULT_V6_HOST)
        etV6Port.setText(DEFAULT_V6_PORT.toString())
        swV6Enabled.isChecked = true

        // 重置主题和语言
        selectedThemeId = "purple"
        selectedLanguageCode = "en"
        // Both rows are rebuilt so their highlights move to the reset picks, "purple" and "en".
        buildThemeButtons()
        buildLanguageButtons()

        Toast.makeText(this, R.string.settings_reset, Toast.LENGTH_SHORT).show()
    }
}
