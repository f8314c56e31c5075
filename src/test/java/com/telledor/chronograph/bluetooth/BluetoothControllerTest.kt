/*
 * The BLE jobs end to end: ChronographViewModel builds its BluetoothController as the app does,
 * and the chronograph stand-in from stubs/ plays the device.
 */
package com.telledor.chronograph.bluetooth

import android.Manifest
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.stubs.ChronographStandIn
import com.telledor.chronograph.ui.ChronographViewModel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test owns this store and clears it in tearDown, so the view model is built with the
     * app's own factory while the test controls its lifetime.
     */
    private val store = ViewModelStore()
    /**
     * Filled in arrival order by the collector launched in setUp.
     */
    private val messages = mutableListOf<String>()
    private lateinit var chronograph: ChronographStandIn
    private lateinit var viewModel: ChronographViewModel

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        chronograph = ChronographStandIn()
        viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ChronographViewModel::class.java]
        // The collector runs in viewModelScope, so it stops when store.clear() clears the view
        // model.
        viewModel.viewModelScope.launch { viewModel.userMessages.collect { messages += it } }
    }

    @After
    fun tearDown() {
        store.clear()
        // Runs any main-looper work queued while the view model was being cleared.
        idle()
    }

    /**
     * Callbacks posted to the main looper run only when it is idled, so each step that waits on
     * the device calls this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect() {
        chronograph.advertise()
        viewModel.startScan()
        // single() fails unless the scan found exactly one device. Since advertise() ran first,
        // its result is already there when scanning starts.
        viewModel.connectDevice(viewModel.scannedDevices.value.single())
        idle()
    }

    @Test
    fun scanFindsOnlyChronographs() {
        ChronographStandIn(name = "Heart Rate", address = "C0:FF:EE:00:00:02").advertise()
        viewModel.startScan()
        chronograph.advertise()
        assertEquals(listOf(chronograph.name), viewModel.scannedDevices.value.map { it.name })
    }

    @Test
    fun connectHandshakesAndSaysReady() {
        connect()
        assertEquals(BleConnectionState.CONNECTED, viewModel.connectionState.value)
        assertTrue(viewModel.isHandshakeReady.value)
        assertEquals(listOf(ChronographProtocol.MSG_HANDSHAKE_STARTING, ChronographProtocol.MSG_HANDSHAKE_SUCCESS), messages)
    }

    @Test
    fun splitMeasurementBecomesRecordAndIsAcknowledged() {
        connect()
        // split = true delivers the frame as two notifications, so a record appears only if the
        // app joins them.
        chronograph.send("@{\"sensor\":2,\"value\":87.26}\r\n", split = true)
        idle()
        val record = viewModel.historyRecords.value.single()
        assertEquals(87.26f, record.speedMs, 0.001f)
        assertEquals(chronograph.name, record.deviceName)
        // The ack repeats the speed at one decimal, so 87.26 becomes 87.3. The last written text
        // is the failure message.
        assertTrue(chronograph.written.last(), chronograph.written.last().contains("\"value\":87.3,"))
    }

    @Test
    fun batteryReportUpdatesBattery() {
        connect()
        chronograph.send("@{\"battery\":76}\r\n")
        idle()
        assertEquals(76, viewModel.deviceBattery.value)
    }

    @Test
    fun silentDeviceLeavesHandshakePending() {
        chronograph.silent = true
        connect()
        // Idles through the whole retry window: HANDSHAKE_RETRY_COUNT tries, HANDSHAKE_INTERVAL_MS
        // apart. Exactly that many packets reach the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChronographProtocol.HANDSHAKE_RETRY_COUNT * ChronographProtocol.HANDSHAKE_INTERVAL_MS))
        assertEquals(ChronographProtocol.HANDSHAKE_RETRY_COUNT, chronograph.written.size)
        assertEquals(ChronographProtocol.MSG_HANDSHAKE_PENDING, messages.last())
        // An unanswered handshake does not drop the link; only the message reports it as pending.
        assertEquals(BleConnectionState.CONNECTED, viewModel.connectionState.value)
    }

    @Test
    fun disconnectRemovesDeviceAndSaysSo() {
        connect()
        viewModel.disconnectDevice(viewModel.connectedDevices.value.single())
        idle()
        assertTrue(viewModel.connectedDevices.value.isEmpty())
        assertEquals(BleConnectionState.DISCONNECTED, viewModel.connectionState.value)
        assertEquals("Disconnected from ${chronograph.name}", messages.last())
    }
}
