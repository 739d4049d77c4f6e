/*
 * Holds the latest per-protocol status and running query statistics in one process-wide object;
 * the monitor service writes it on its worker thread and screens read it through the getters, with
 * volatile fields and atomic counters so writes made on one thread are seen on others.
 */
package com.raldalor.dnsmonitor

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object AppState {
    @Volatile
    var v4Online = false
    @Volatile
    var v4LatencyMs = 0.0
    @Volatile
    var v6Online = false
    @Volatile
    var v6LatencyMs = 0.0
    @Volatile
    var isRunning = false
    
    private val totalQueriesCount = AtomicInteger(0)
    private val successQueriesCount = AtomicInteger(0)
    private val latencySum = AtomicLong(0)
    
    fun recordResult(result: DnsResult) {
        totalQueriesCount.incrementAndGet()
        if (result.online) {
            successQueriesCount.incrementAndGet()
            // Example: 12.3456 ms adds 12345; anything below a microsecond is dropped.
            latencySum.addAndGet((result.latencyMs * 1000).toLong()) // 保存微秒精度
        }
    }
    
    fun getTotalQueries(): Int = totalQueriesCount.get()
    fun getSuccessQueries(): Int = successQueriesCount.get()
    
    fun getLossRate(): Double {
        val total = totalQueriesCount.get()
        if (total == 0) return 0.0
        val success = successQueriesCount.get()
        // Example: 4 queries with 3 successes gives (1 - 0.75) * 100 = 25.0 percent.
        return (1.0 - success.toDouble() / total.toDouble()) * 100.0
    }
    
    fun getAvgLatency(): Double {
        val success = successQueriesCount.get()
        if (success == 0) return 0.0
        // Only successful results add latency, so this averages over successes; e.g. a sum of
        // 30000 over 3 gives 10.0 ms.
        return (latencySum.get() / 1000.0) / success
    }
    
    fun reset() {
        totalQueriesCount.set(0)
        successQueriesCount.set(0)
        latencySum.set(0)
        v4Online = false
        v4LatencyMs = 0.0
        v6Online = false
        v6LatencyMs = 0.0
    }
    
    // 只重置统计数据，不重置在线状态
    fun resetStatsOnly() {
        totalQueriesCount.set(0)
        successQueriesCount.set(0)
        latencySum.set(0)
    }
}
