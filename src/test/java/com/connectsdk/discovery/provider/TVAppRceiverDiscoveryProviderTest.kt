/*
 * Checks the SSDP advertising of the TV-app receiver discovery provider against a plain UDP socket
 * on loopback. The socket is set as the ssdp.address system property. Resuming discovery must send
 * an ssdp:alive notice. A search for another type must go unanswered, while a search for the
 * receiver's own type gets a 200 OK naming that type and an HTTP LOCATION. Stopping must send
 * ssdp:byebye. The previous property value is restored in finally.
 */
package com.connectsdk.discovery.provider

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TVAppRceiverDiscoveryProviderTest {
    @Test
    fun advertisesAnswersASearchForItsTypeAndSaysByebye() {
        // this socket stands for the SSDP group (the setting "ssdp.address") and the TV app searching
        val tv = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).apply { soTimeout = 10000 }
        val group = System.getProperty("ssdp.address")
        System.setProperty("ssdp.address", "127.0.0.1:${tv.localPort}")
        val provider = TVAppRceiverDiscoveryProvider(RuntimeEnvironment.getApplication())
        try {
            provider.resumeDiscovery()
            // Each receive blocks for up to the 10 s socket timeout and throws if nothing arrives,
            // which fails the test.
            val receive = { DatagramPacket(ByteArray(2048), 2048).also { tv.receive(it) } }
            val alive = receive()
            assertTrue(String(alive.data, 0, alive.length).let { it.contains("NTS: ssdp:alive") && it.endsWith("\r\n\r\n") })
            val type = "urn:receiver.example:service:WVCReceiver:1"
            // The unrelated type is searched first. The next packet received must be the answer
            // for the receiver's type, so any reply to the first search would fail the assertion.
            for (st in listOf("urn:other:service:1", type)) {
                val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n".toByteArray()
                // Searches go back to the address the alive notice came from, the provider's own
                // socket.
                tv.send(DatagramPacket(search, search.size, alive.socketAddress))
            }
            val answer = receive().let { String(it.data, 0, it.length) }
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\nST: $type\r\nLOCATION: http://") && answer.endsWith("\r\n\r\n"))
            // stop must still send a last packet, the byebye, which the third receive waits for.
            provider.stop()
            assertTrue(receive().let { String(it.data, 0, it.length) }.contains("NTS: ssdp:byebye"))
        } finally {
            System.setProperty("ssdp.address", group)
            tv.close()
        }
    }
}
