package com.raldalor.dnsmonitor

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A DNS server on a loopback address for the tests: it answers each query with the query itself
 * marked as a response, its id shifted by idShift.
 */
class LoopbackDns(host: String, idShift: Int = 0) : Closeable {
    private val socket = DatagramSocket(0, InetAddress.getByName(host))
    val port = socket.localPort
    val queries = AtomicInteger()

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            try {
                while (true) {
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    queries.incrementAndGet()
                    buf[1] = (buf[1] + idShift).toByte()
                    buf[2] = (buf[2].toInt() or 0x80).toByte()
                    socket.send(DatagramPacket(buf, packet.length, packet.socketAddress))
                }
            } catch (_: IOException) {
            }
        }
    }

    override fun close() = socket.close()
}
