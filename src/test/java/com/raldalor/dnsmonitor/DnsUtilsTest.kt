/*
 * Checks DnsUtils.query against a LoopbackDns echo, a bound socket that never answers, and a
 * server that alters the id.
 */
package com.raldalor.dnsmonitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DnsUtilsTest {
    @Test
    fun anAnswerWithTheQueryIdIsOnlineWithItsTimesAndSizes() {
        LoopbackDns("::1").use { server ->
            val result = DnsUtils.query("::1", server.port)
            assertTrue(result.error, result.online)
            // latencyMs must be exactly recvTimeMs minus sendTimeMs, both taken from
            // System.nanoTime in milliseconds.
            assertEquals(result.recvTimeMs - result.sendTimeMs, result.latencyMs, 1e-9)
            assertTrue(result.latencyMs > 0)
            // 12 header bytes, "example.com" as 13 label bytes, type and class
            assertEquals(29, result.queryBytes)
            // LoopbackDns echoes the query with only id and flag bytes changed, so the response
            // has the query's 29 bytes.
            assertEquals(29, result.responseBytes)
        }
    }

    @Test
    fun noAnswerOrAWrongIdIsOfflineWithTheReason() {
        // A socket that is bound but never read leaves the query unanswered until receive times
        // out.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { silent ->
            val result = DnsUtils.query("127.0.0.1", silent.localPort)
            assertFalse(result.online)
            assertTrue(result.error, result.error!!.contains("SocketTimeoutException"))
        }
        // idShift 1 adds one to the low id byte, so the reply fails the id check.
        LoopbackDns("127.0.0.1", idShift = 1).use { server ->
            val result = DnsUtils.query("127.0.0.1", server.port)
            assertFalse(result.online)
            assertTrue(result.error, result.error!!.contains("id"))
        }
    }
}
