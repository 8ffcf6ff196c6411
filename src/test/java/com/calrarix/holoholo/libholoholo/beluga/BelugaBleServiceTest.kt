/*
 * Robolectric tests for the service's BLE peripheral role, in which connecting opens a GATT
 * server, advertises one service and serves one central device. The helpers call the server
 * callbacks directly, as that device would, and read results from the shadow server's recorded
 * responses and each characteristic's last sent value.
 */
package com.calrarix.holoholo.libholoholo.beluga

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt.GATT_FAILURE
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.os.ParcelUuid
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BelugaBleServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = BelugaBleService.getInstance(app)
    private val sw = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01")
    private val other = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02")
    private lateinit var server: BluetoothGattServer
    private lateinit var c: List<BluetoothGattCharacteristic>

    /**
     * Opens the server, fetches the service's characteristics by UUID and reports the first device
     * as connected; tests must call this before using server or c.
     */
    private fun connect() {
        s.connectToSwitch("Ash", 100)
        server = ReflectionHelpers.getField(s, "mGattServer")
        c = server.getService(UUID.fromString("abfaf4c7-5a44-445a-a007-ad19fcb29e99")).characteristics
        s.onConnectionStateChange(sw, GATT_SUCCESS, STATE_CONNECTED)
    }

    /**
     * The request id is the characteristic's index; r asks for a response.
     */
    private fun write(i: Int, v: ByteArray, d: BluetoothDevice = sw, r: Boolean = true) =
        s.onCharacteristicWriteRequest(d, i, c[i], false, r, 0, v)

    /**
     * Writes [v, 0] to the configuration descriptor, where 1 enables notifications and 2
     * indications.
     */
    private fun cccd(v: Int, d: BluetoothDevice = sw, i: Int = 7) =
        s.onDescriptorWriteRequest(d, 0, c[i].descriptors[0], false, true, 0, byteArrayOf(v.toByte(), 0))

    private fun readCccd(i: Int, d: BluetoothDevice = sw) = s.onDescriptorReadRequest(d, 0, 0, c[i].descriptors[0])
    private fun responses() = shadowOf(server).responses.map { it.toList() }
    /**
     * The chunk most recently sent on characteristic i, or null before any.
     */
    private fun sent(i: Int = 7) = c[i].value?.toList()
    private fun bytes(r: IntRange) = r.map { it.toByte() }

    @Test fun connectAdvertisesAndServes() {
        connect()
        val adv = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeAdvertiser
        assertEquals(listOf(ParcelUuid.fromString("b6c3089a-7e4f-487d-b9f8-73a281dd718f")),
            shadowOf(adv).lastAdvertisingData.serviceUuids)
        // Only the first eight hex digits of each UUID are compared; characteristics 7 and 8 each
        // carry one descriptor.
        assertEquals(listOf("291e0889", "95c33c9a", "8f860fd8", "28fdc6ec", "2f8b06c2", "dcea4376",
            "5f1d29c0", "7a240611", "aba5fb8e", "00002902", "00002902"),
            (c.map { it.uuid } + c.subList(7, 9).map { it.descriptors.single().uuid }).map { it.toString().take(8) })
    }

    @Test fun tooManyTransfersRefused() {
        // connect passes 100; 101 throws and leaves no server.
        assertThrows(Exception::class.java) { s.connectToSwitch("Ash", 101) }
        assertNull(ReflectionHelpers.getField(s, "mGattServer"))
    }

    @Test fun centralReadsAndWrites() {
        connect()
        (0..2).forEach { s.onCharacteristicReadRequest(sw, it, 0, c[it]) }
        write(3, "AB\u0000C".toByteArray())
        write(4, "N\u00001".toByteArray(), r = false)
        write(5, byteArrayOf(0, 9), r = false)
        write(6, byteArrayOf())
        // Reads answer with 1 and then connectToSwitch's two arguments; writes answer only when r
        // is true, echoing the bytes, so 4 and 5 add no response.
        assertEquals(listOf(listOf<Byte>(1), "Ash".toByteArray().toList(), listOf<Byte>(100),
            "AB\u0000C".toByteArray().toList(), listOf()), responses())
        // The id and nonce drop the NUL bytes, the ack is kept as written, and even an empty write
        // to 6 marks completion.
        assertEquals("ABC", s.belugaId)
        assertEquals("N1", s.belugaNonce)
        assertArrayEquals(byteArrayOf(0, 9), s.transferAck)
        assertTrue(s.transferComplete)
    }

    @Test fun chunkPerConfirmedIndication() {
        connect()
        cccd(2)
        // Default-MTU chunks are 20 bytes, so 50 bytes go as 20, 20 and 10; each successful
        // confirmation sends the next, and one after the last sends nothing.
        s.transferPokemonData(ByteArray(50) { it.toByte() })
        val seen = mutableListOf(sent())
        repeat(3) { s.onNotificationSent(sw, GATT_SUCCESS); seen += sent() }
        assertEquals(listOf(bytes(0..19), bytes(20..39), bytes(40..49), bytes(40..49)), seen)
    }

    @Test fun transferRules() {
        connect()
        s.transferPokemonData(byteArrayOf(1))
        assertNull(sent())
        cccd(2)
        readCccd(7)
        readCccd(8)
        // The first response echoes the descriptor write; characteristic 8 keeps its own setting
        // and reads 0.
        assertEquals(listOf(listOf<Byte>(2, 0), listOf<Byte>(2, 0), listOf<Byte>(0, 0)), responses())
        // An MTU of 33 gives 30-byte chunks, so 40 bytes go as 30 and 10.
        s.onMtuChanged(sw, 33)
        s.transferCompletionData(ByteArray(40) { it.toByte() })
        // Completion data goes out on 8 without its descriptor being enabled, and the data
        // transfer started meanwhile is dropped, not queued.
        s.transferPokemonData(byteArrayOf(1))
        assertEquals(listOf(null, bytes(0..29)), listOf(sent(), sent(8)))
        s.onNotificationSent(sw, GATT_SUCCESS)
        assertEquals(bytes(30..39), sent(8))
        s.onNotificationSent(sw, GATT_SUCCESS)
        s.transferPokemonData(ByteArray(40) { it.toByte() })
        assertEquals(bytes(0..29), sent())
        // After a failed confirmation, notifications alone send nothing; enabling indications
        // again does.
        s.onNotificationSent(sw, GATT_FAILURE)
        cccd(1)
        s.transferPokemonData(byteArrayOf(5))
        assertEquals(bytes(0..29), sent())
        cccd(2)
        s.transferPokemonData(byteArrayOf(5))
        assertEquals(listOf<Byte>(5), sent())
        // Reconnecting clears the descriptor, so nothing is sent until indications are enabled
        // again.
        s.onConnectionStateChange(sw, GATT_SUCCESS, STATE_DISCONNECTED)
        s.onConnectionStateChange(sw, GATT_SUCCESS, STATE_CONNECTED)
        s.transferPokemonData(byteArrayOf(6))
        assertEquals(listOf<Byte>(5), sent())
        cccd(2)
        s.transferPokemonData(byteArrayOf(7))
        assertEquals(listOf<Byte>(7), sent())
    }

    @Test fun otherDevicesIgnored() {
        connect()
        // A second device has its connection cancelled, and none of its requests is answered or
        // changes state.
        s.onConnectionStateChange(other, GATT_SUCCESS, STATE_CONNECTED)
        assertTrue(shadowOf(server).isConnectionCancelled(other))
        s.onCharacteristicReadRequest(other, 0, 0, c[0])
        write(3, "X".toByteArray(), other)
        cccd(2, other)
        readCccd(7, other)
        s.onMtuChanged(other, 100)
        s.onConnectionStateChange(other, GATT_SUCCESS, STATE_DISCONNECTED)
        assertTrue(responses().isEmpty())
        assertNull(s.belugaId)
        s.transferPokemonData(byteArrayOf(1))
        assertNull(sent())
        cccd(2)
        s.transferPokemonData(ByteArray(30) { it.toByte() })
        // Its confirmation does not advance the transfer, and its MTU leaves the chunks at 20
        // bytes.
        s.onNotificationSent(other, GATT_SUCCESS)
        assertEquals(bytes(0..19), sent())
    }

    @Test fun disconnectResetsAll() {
        connect()
        cccd(2)
        write(3, "A".toByteArray())
        write(5, byteArrayOf(1))
        write(6, byteArrayOf())
        s.transferPokemonData(ByteArray(30))
        val old = server
        // Disconnecting closes the server, cancels the connection, removes the services and clears
        // id, ack and completion; after reconnecting the descriptor reads 0 and the unfinished
        // transfer no longer blocks a new one.
        s.disconnectFromSwitch()
        assertTrue(shadowOf(old).isClosed)
        assertTrue(shadowOf(old).isConnectionCancelled(sw))
        assertTrue(old.services.isEmpty())
        assertEquals(listOf(null, null, false), listOf(s.belugaId, s.transferAck, s.transferComplete))
        connect()
        readCccd(7)
        assertEquals(listOf<Byte>(0, 0), responses().single())
        cccd(2)
        s.transferPokemonData(byteArrayOf(7))
        assertEquals(listOf<Byte>(7), sent())
    }
}
