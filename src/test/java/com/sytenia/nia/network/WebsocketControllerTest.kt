/*
 * Plays the server end of a WebSocket on loopback. open makes the controller connect, accepts the
 * socket, reads the upgrade request, answers 101 with the matching accept value and waits for the
 * open callback. Native callbacks are observed as log lines under the SyteNiaPlugin tag, with
 * await polling the newest one.
 */
package com.sytenia.nia.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/** Runs a minimal RFC 6455 server on 127.0.0.1 against the controller. */
@RunWith(RobolectricTestRunner::class)
class WebsocketControllerTest {
    /**
     * Port 0 picks a free port; the five-second accept timeout makes a missing connection fail
     * instead of hang.
     */
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val ws = WebsocketController(getApplication(), 0L)
    private lateinit var s: Socket
    private lateinit var i: DataInputStream

    @Before
    fun setUp() = System.loadLibrary("SyteNiaPlugin")

    @After
    fun tearDown() = server.close()

    private fun native() = ShadowLog.getLogsForTag("SyteNiaPlugin").map { it.msg }

    private fun await(msg: String) {
        val end = System.currentTimeMillis() + 5000
        while (native().lastOrNull() != msg && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(msg, native().lastOrNull())
    }

    private fun open() {
        ws.initInsecure("ws://127.0.0.1:${server.localPort}/")
        ws.tryConnect()
        s = server.accept().apply { soTimeout = 5000 }
        i = DataInputStream(s.getInputStream())
        val h = StringBuilder()
        // Reads byte by byte until the blank line that ends the headers; check fails if the stream
        // ends first.
        while (!h.endsWith("\r\n\r\n")) h.append(i.read().also { check(it >= 0) }.toChar())
        val key = Regex("Sec-WebSocket-Key: *(\\S+)", RegexOption.IGNORE_CASE).find(h)!!.groupValues[1]
        // The accept value is Base64 of the SHA-1 of the key joined with the fixed GUID from RFC
        // 6455.
        val sha = MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(sha)}\r\n\r\n").toByteArray())
        await("nativeOnDidOpen()")
    }

    /** Reads one masked client frame (payload < 126 bytes): opcode to payload. */
    private fun read(): Pair<Int, List<Byte>> {
        val op = i.read() and 15
        val mask = ByteArray(4)
        // Length is the second byte's low seven bits; the top bit, the mask flag, is dropped.
        val p = ByteArray(i.read() and 127)
        i.readFully(mask)
        i.readFully(p)
        return op to p.mapIndexed { n, b -> (b.toInt() xor mask[n % 4].toInt()).toByte() }
    }

    private fun write(op: Int, vararg p: Byte) =
        s.getOutputStream().write(byteArrayOf((0x80 or op).toByte(), p.size.toByte()) + p)

    @Test
    fun openAndSend() {
        open()
        // Position 2 and limit 5, so only 3, 4 and 5 go out as a binary frame (opcode 2), and the
        // buffer ends fully consumed.
        val buf = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4, 5), 2, 3)
        ws.sendData(buf)
        assertEquals(2 to listOf<Byte>(3, 4, 5), read())
        assertEquals(buf.limit(), buf.position())
    }

    @Test
    fun receive() {
        open()
        write(2, *ByteArray(7))
        await("nativeOnDidReceiveData(bytesRead=7, direct=true)")
    }

    @Test
    fun disconnect() {
        open()
        ws.doDisconnect(4000)
        val f = read()
        // A close frame (opcode 8) whose payload 0x0f 0xa0 is 4000 as a big-endian code.
        assertEquals(8 to listOf<Byte>(0x0f, -96), f)
        // Echoing the frame back completes the close handshake.
        write(8, *f.second.toByteArray())
        await("nativeOnDidClose(code=4000)")
    }

    /** The server's close code wins; with none, the client's own (1002 on a dropped link). */
    @Test
    fun closeCodes() {
        open()
        ws.doDisconnect(4000)
        read()
        // 0x03e9 is 1001.
        write(8, 0x03, 0xe9.toByte())
        await("nativeOnDidClose(code=1001)")
        open()
        s.close()
        await("nativeOnDidClose(code=1002)")
    }

    @Test
    fun refused() {
        server.close()
        ws.initInsecure("ws://127.0.0.1:${server.localPort}/")
        ws.tryConnect()
        // With the server closed, the connection is refused, and that counts as retryable.
        await("nativeOnDidFail(retryable=true)")
    }
}
