/*
 * Keeps monitoring settings in a private SharedPreferences file and exposes each one as a
 * property. Reads fall back to defaults, and writes go through apply, which saves asynchronously.
 * init must run before any property is accessed, or the lateinit prefs throws
 * UninitializedPropertyAccessException. Both protocols default to enabled and the port defaults to
 * 53.
 */
package com.raldalor.dnsmonitor

import android.content.Context
import android.content.SharedPreferences

object SettingsManager {
    private const val PREF_NAME = "app_settings"
    private const val KEY_IPV4_ENABLED = "ipv4_enabled"
    private const val KEY_IPV6_ENABLED = "ipv6_enabled"
    private const val KEY_IPV4_ADDRESS = "ipv4_address"
    private const val KEY_IPV6_ADDRESS = "ipv6_address"
    private const val KEY_PORT = "dns_port"

    private const val DEFAULT_IPV4 = "203.0.113.42"
    private const val DEFAULT_IPV6 = "2001:db8:3:4a00::2"
    private const val DEFAULT_PORT = 53

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    var isIpv4Enabled: Boolean
        get() = prefs.getBoolean(KEY_IPV4_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_IPV4_ENABLED, value).apply()

    var isIpv6Enabled: Boolean
        get() = prefs.getBoolean(KEY_IPV6_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_IPV6_ENABLED, value).apply()

    /**
     * The elvis fallback keeps the property non-null even if getString yields null.
     */
    var ipv4Address: String
        get() = prefs.getString(KEY_IPV4_ADDRESS, DEFAULT_IPV4) ?: DEFAULT_IPV4
        set(value) = prefs.edit().putString(KEY_IPV4_ADDRESS, value).apply()

    var ipv6Address: String
        get() = prefs.getString(KEY_IPV6_ADDRESS, DEFAULT_IPV6) ?: DEFAULT_IPV6
        set(value) = prefs.edit().putString(KEY_IPV6_ADDRESS, value).apply()

    /**
     * A single port is stored and shared by both the IPv4 and the IPv6 address.
     */
    var port: Int
        get() = prefs.getInt(KEY_PORT, DEFAULT_PORT)
        set(value) = prefs.edit().putInt(KEY_PORT, value).apply()

    fun getDefaultIpv4(): String = DEFAULT_IPV4
    fun getDefaultIpv6(): String = DEFAULT_IPV6
}
