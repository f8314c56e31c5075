/*
 * STAND-IN for the chronograph, a BLE device that cannot be had here; compiled with the tests only.
 * It plays the peripheral through Robolectric's Bluetooth shadows: it turns the phone's adapter on,
 * advertises under its name, accepts the GATT connection and offers the fff0 service with fff1
 * (notify, with a CCCD) and fff2 (write). It answers each handshake packet that the app writes with
 * a reply carrying the same hello number, unless it is told to stay silent, and sends the frames its
 * caller gives it as notifications, split over two when asked.
 */
package com.telledor.chronograph.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID

class ChronographStandIn(
    val name: String = "ST1 Chronograph",
    val address: String = "C0:FF:EE:00:00:01",
) {
    /** When true, handshake packets get no reply. */
    var silent = false

    /** Every text the app has written to fff2, in order. */
    val written = mutableListOf<String>()

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice(address)

    private val notify = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        addCharacteristic(notify)
        addCharacteristic(
            BluetoothGattCharacteristic(
                uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
    }
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null

    init {
        shadowOf(adapter).setEnabled(true)
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        )
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Makes the device visible to scans, those running now and those started later. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes + byteArrayOf(3, 0x03, 0xF0.toByte(), 0xFF.toByte())
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, adv)
        )
        val result = ScanResult(device, record, -60, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends one frame as a notification, or as two when split is true. */
    fun send(frame: String, split: Boolean = false) {
        val bytes = frame.toByteArray()
        val parts = if (split) listOf(bytes.copyOfRange(0, bytes.size / 2), bytes.copyOfRange(bytes.size / 2, bytes.size)) else listOf(bytes)
        for (part in parts) appCallback!!.onCharacteristicChanged(gatt!!, notify, part)
    }

    private fun accept(connection: BluetoothGatt) {
        val shadow = shadowOf(connection)
        val app = shadow.gattCallback
        gatt = connection
        appCallback = app
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        // Sits between the gatt and the app's callback to see each write, then passes everything on.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val text = String(shadow.latestWrittenBytes)
                written += text
                app.onCharacteristicWrite(g, c, status)
                val json = JSONObject(text.trim().removePrefix("@"))
                if (json.has("hello") && !silent) send("@{\"sensor\":2,\"hello\":${json.getInt("hello")}}\r\n")
            }
        })
        shadow.notifyConnection(address)
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
