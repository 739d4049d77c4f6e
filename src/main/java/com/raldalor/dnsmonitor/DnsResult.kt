/*
 * Carries one DNS probe outcome: status, latency, timings, byte counts, optional error.
 */
package com.raldalor.dnsmonitor

data class DnsResult(
    val online: Boolean,
    val latencyMs: Double,
    val sendTimeMs: Double,
    val recvTimeMs: Double,
    val queryBytes: Int,
    val responseBytes: Int,
    val error: String? = null
)
