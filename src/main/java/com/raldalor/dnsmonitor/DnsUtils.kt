package com.raldalor.dnsmonitor

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.random.Random

object DnsUtils {
    private const val TIMEOUT_MS = 2000
    private const val QUERY_NAME = "example.com"

    /**
     * Sends one A query for QUERY_NAME over UDP and waits up to TIMEOUT_MS for the answer with the
     * same id. Any failure (bad address or port, unreachable, timeout) comes back as an offline
     * result with the reason in error; nothing is thrown.
     */
    fun query(host: String, port: Int): DnsResult {
        val id = Random.nextInt(0x10000)
        val query = buildQuery(id)
        var sendTimeMs = 0.0
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                socket.connect(InetAddress.getByName(host), port)
                sendTimeMs = System.nanoTime() / 1e6
                socket.send(DatagramPacket(query, query.size))
                val response = DatagramPacket(ByteArray(512), 512)
                socket.receive(response)
                val recvTimeMs = System.nanoTime() / 1e6
                val data = response.data
                val responseId = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
                if (response.length < 12 || responseId != id) {
                    DnsResult(false, 0.0, sendTimeMs, recvTimeMs, query.size, response.length, "unexpected response id $responseId")
                } else {
                    DnsResult(true, recvTimeMs - sendTimeMs, sendTimeMs, recvTimeMs, query.size, response.length)
                }
            }
        } catch (e: Exception) {
            DnsResult(false, 0.0, sendTimeMs, 0.0, query.size, 0, e.toString())
        }
    }

    /**
     * Header (id, recursion desired, one question) followed by the question: the name as length
     * prefixed labels, type A, class IN.
     */
    private fun buildQuery(id: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeShort(id)
            writeShort(0x0100)
            writeShort(1)
            writeShort(0)
            writeShort(0)
            writeShort(0)
            for (label in QUERY_NAME.split('.')) {
                writeByte(label.length)
                writeBytes(label)
            }
            writeByte(0)
            writeShort(1)
            writeShort(1)
        }
        return bytes.toByteArray()
    }
}
