/*
 * Runs the app's side of BLE: scans for chronographs through the adapter's BluetoothLeScanner,
 * lists the bonded devices, and keeps one BleDeviceSession for each connected address. A link goes
 * connect → discover services → notifications on fff1 → handshake over fff2. Each notification is
 * buffered and cut into frames: measurements become DeviceSpeedMeasurement values (and are
 * acknowledged back to the device), battery reports update deviceBattery, and a handshake reply
 * marks the session ready. GATT callbacks arrive on a binder thread, so their work is handed to the
 * main dispatcher, where every coroutine and all session state live.
 */
package com.telledor.chronograph.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.model.BleDevice
import com.telledor.chronograph.util.BleLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Every public call is made on the main thread; the permissions are checked before scanning, and a
 * SecurityException from any platform call becomes a user message instead of a crash.
 */
@SuppressLint("MissingPermission")
class BluetoothController(private val context: Context) {

    /**
     * Null when the system has no Bluetooth manager or adapter. Every use goes through a safe
     * call, so on such a device the bonded list stays empty and a scan reports "Bluetooth is off".
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The main dispatcher
     * makes every callback hop and handshake loop run on the thread that owns sessions. release()
     * cancels it, and pending hops and handshake loops are then dropped.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Keyed by device address, in connection order, so the last entry is the current device. */
    private val sessions = LinkedHashMap<String, BleDeviceSession>()

    /**
     * Read once at construction; after that only stateReceiver changes it.
     */
    private val _isBluetoothEnabled = MutableStateFlow(adapter?.isEnabled == true)
    val isBluetoothEnabled: StateFlow<Boolean> = _isBluetoothEnabled.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Written only by onScanResult, which adds or replaces entries by address.
     */
    private val _scannedDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val scannedDevices: StateFlow<List<BleDevice>> = _scannedDevices.asStateFlow()

    private val _bondedDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val bondedDevices: StateFlow<List<BleDevice>> = _bondedDevices.asStateFlow()

    /**
     * The single state that publishSessions derives from every session; no GATT callback writes it
     * directly.
     */
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * The last session in the map, or null when there is none.
     */
    private val _connectedDevice = MutableStateFlow<BleDevice?>(null)
    val connectedDevice: StateFlow<BleDevice?> = _connectedDevice.asStateFlow()

    private val _connectedDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val connectedDevices: StateFlow<List<BleDevice>> = _connectedDevices.asStateFlow()

    /**
     * Holds the list from whichever session ran setUpSession most recently, not one list per
     * device.
     */
    private val _discoveredServices = MutableStateFlow<List<String>>(emptyList())
    val discoveredServices: StateFlow<List<String>> = _discoveredServices.asStateFlow()

    /**
     * True as soon as any one session has had its handshake answered.
     */
    private val _isHandshakeReady = MutableStateFlow(false)
    val isHandshakeReady: StateFlow<Boolean> = _isHandshakeReady.asStateFlow()

    /** Null until a device has reported its battery. */
    private val _deviceBattery = MutableStateFlow<Int?>(null)
    /**
     * Only onText writes this, so it keeps the last report from any device after that device
     * disconnects.
     */
    val deviceBattery: StateFlow<Int?> = _deviceBattery.asStateFlow()

    /**
     * tryEmit never suspends. With collectors present it can queue up to 16 unread messages; past
     * that it returns false and the message is lost. With no collector, each message is dropped.
     */
    private val _userMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val userMessages: SharedFlow<String> = _userMessages.asSharedFlow()

    /**
     * Same delivery rules as userMessages, but with room for 64 unread measurements.
     */
    private val _deviceSpeedMeasurement = MutableSharedFlow<DeviceSpeedMeasurement>(extraBufferCapacity = 64)
    val deviceSpeedMeasurement: SharedFlow<DeviceSpeedMeasurement> = _deviceSpeedMeasurement.asSharedFlow()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra falls back to ERROR. Turning-on, turning-off and error states all
            // count as disabled; only STATE_ON counts as enabled.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            _isBluetoothEnabled.value = state == BluetoothAdapter.STATE_ON
        }
    }

    init {
        // Registered for the controller's whole life. release() unregisters it, so release must
        // run exactly once, because unregistering a receiver that is not registered throws.
        ContextCompat.registerReceiver(
            context,
            stateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    // ===== Scanning and the bonded list =====

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // The advertised name comes first, then the cached device name. A device with neither
            // gets an empty name, which isMatchingDevice then judges.
            val name = result.scanRecord?.deviceName ?: device.name ?: ""
            // Only chronographs are listed; a device seen again updates its entry in place.
            if (!ChronographProtocol.isMatchingDevice(name)) return
            val entry = BleDevice(
                name = name,
                address = device.address,
                rssi = result.rssi,
                isBonded = device.bondState == BluetoothDevice.BOND_BONDED,
                device = device
            )
            val seen = _scannedDevices.value
            // Replacing in place keeps list order stable while RSSI updates arrive. Example: an
            // address seen at -60 and then at -52 stays one entry, in the same position, showing
            // -52.
            _scannedDevices.value = if (seen.any { it.address == entry.address }) {
                seen.map { if (it.address == entry.address) entry else it }
            } else {
                seen + entry
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag here makes a later stopScan return early instead of stopping a
            // scan that never ran.
            _isScanning.value = false
            postMessage("Scan failed (error $errorCode)")
        }
    }

    fun refreshBondedDevices() {
        guarded {
            // A null adapter yields an empty list instead of keeping the previous one.
            _bondedDevices.value = adapter?.bondedDevices.orEmpty().map {
                BleDevice(name = it.name ?: "", address = it.address, isBonded = true, device = it)
            }
        }
    }

    fun startScan() {
        if (!BluetoothPermissionHelper.hasAllPermissions(context)) {
            postMessage("Bluetooth permissions are needed to scan")
            return
        }
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            postMessage("Bluetooth is off")
            return
        }
        guarded {
            // The flag is set first because the scanner may deliver results inside startScan.
            _isScanning.value = true
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // No scan filters, so every advertiser is reported and onScanResult does the name
            // filtering.
            scanner.startScan(null, settings, scanCallback)
        }
    }

    fun stopScan() {
        if (!_isScanning.value) return
        // The flag is cleared before the platform call, so it is false even when stopScan throws
        // SecurityException inside guarded.
        _isScanning.value = false
        guarded { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    // ===== Connections =====

    fun connectDevice(device: BleDevice) {
        // Any existing session blocks a second connect to the same address, including one still
        // connecting, so each address has at most one gatt.
        if (sessions.containsKey(device.address)) return
        guarded {
            // autoConnect false makes a direct, one-off connection attempt over LE. The gatt is
            // stored at once, before any callback arrives, so onMain can match callbacks to it.
            val gatt = device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            sessions[device.address] = BleDeviceSession(device, gatt)
            publishSessions()
        }
    }

    fun disconnectDevice(device: BleDevice) = disconnectDevice(device.address)

    fun disconnectDevice(address: String) {
        val session = sessions[address] ?: return
        // The session is dropped at once rather than after STATE_DISCONNECTED. That later callback
        // finds no session in onMain and does nothing, so only one "Disconnected" message is
        // posted.
        guarded { session.gatt.disconnect() }
        dropSession(session)
    }

    /** Ends the current connection, the one made last. */
    fun disconnectDevice() {
        _connectedDevice.value?.let { disconnectDevice(it.address) }
    }

    fun disconnectAll() {
        // The keys are copied because each disconnectDevice removes its entry; iterating the live
        // map while it changes would throw ConcurrentModificationException.
        sessions.keys.toList().forEach { disconnectDevice(it) }
    }

    fun release() {
        stopScan()
        // Unlike dropSession, this closes every gatt without posting messages or calling
        // publishSessions. The flows keep their last values.
        sessions.values.forEach { session -> guarded { session.gatt.close() } }
        sessions.clear()
        // Cancelling here discards any callback hops and handshake loops that are still queued.
        // That is why the gatts are closed before this line.
        scope.cancel()
        context.unregisterReceiver(stateReceiver)
    }

    /** Closes the link; after close() the platform sends no more callbacks for this gatt. */
    private fun dropSession(session: BleDeviceSession) {
        // Cancelled first, so the handshake loop cannot write to a gatt that is about to close.
        session.handshakeJob?.cancel()
        guarded { session.gatt.close() }
        sessions.remove(session.device.address)
        publishSessions()
        postMessage("Disconnected from ${session.device.name.ifBlank { session.device.address }}")
    }

    private fun publishSessions() {
        val all = sessions.values.toList()
        val devices = all.map { it.device.copy(connectionState = it.connectionState) }
        _connectedDevices.value = devices
        _connectedDevice.value = devices.lastOrNull()
        // The first state in this priority list held by any session wins. Example: one session
        // CONNECTED and another CONNECTING gives CONNECTED; an empty map gives DISCONNECTED.
        _connectionState.value = listOf(
            BleConnectionState.CONNECTED,
            BleConnectionState.CONNECTING,
            BleConnectionState.DISCONNECTING
        ).firstOrNull { state -> all.any { it.connectionState == state } } ?: BleConnectionState.DISCONNECTED
        _isHandshakeReady.value = all.any { it.isHandshakeReady }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // The status argument is not checked, and intermediate states such as connecting and
        // disconnecting are ignored. Only a final connected or disconnected state acts.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            onMain(gatt) { session ->
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    session.connectionState = BleConnectionState.CONNECTED
                    session.isDiscoveringServices = true
                    // The state is published before discovery starts, so the UI shows the link as
                    // connected while services are still unknown.
                    publishSessions()
                    guarded { gatt.discoverServices() }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // This covers both a remote drop and a connection attempt that never
                    // succeeded; each ends the session with a "Disconnected" message.
                    dropSession(session)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // The discovery status is ignored. A failed discovery leaves the service missing, so
            // setUpSession reports "service not found".
            onMain(gatt) { session -> setUpSession(session) }
        }

        // Any descriptor write, with any status, lands here. The null check keeps a repeated write
        // from starting a second handshake loop.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Notifications are on once the CCCD write is done, so the device's replies can arrive.
            onMain(gatt) { session -> if (session.handshakeJob == null) startHandshake(session) }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Decoded on the binder thread, then handed to main as text.
            val text = String(value, StandardCharsets.UTF_8)
            onMain(gatt) { session -> onText(session, text) }
        }

        @Deprecated("Called instead of the three-argument form below Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val text = String(characteristic.value ?: return, StandardCharsets.UTF_8)
            onMain(gatt) { session -> onText(session, text) }
        }
    }

    /** Runs the block on the main dispatcher for the gatt's session, if that session still exists. */
    private fun onMain(gatt: BluetoothGatt, block: (BleDeviceSession) -> Unit) {
        // The address is read before the hop. The identity check then ignores a callback from an
        // old gatt whose address has since been reconnected with a new one.
        val address = gatt.device.address
        scope.launch { sessions[address]?.takeIf { it.gatt === gatt }?.let(block) }
    }

    private fun setUpSession(session: BleDeviceSession) {
        session.isDiscoveringServices = false
        val gatt = session.gatt
        // Services matching the standard prefix are filtered out, so only vendor services are
        // listed.
        session.discoveredServices = gatt.services
            .map { it.uuid.toString() }
            .filterNot { it.startsWith(ChronographProtocol.STANDARD_SIG_SERVICE_PREFIX) }
        _discoveredServices.value = session.discoveredServices

        val service = gatt.getService(UUID.fromString(ChronographProtocol.TARGET_SERVICE_UUID))
        session.txCharacteristic =
            service?.getCharacteristic(UUID.fromString(ChronographProtocol.TARGET_WRITE_CHARACTERISTIC_UUID))
        session.rxCharacteristic =
            service?.getCharacteristic(UUID.fromString(ChronographProtocol.TARGET_NOTIFY_CHARACTERISTIC_UUID))
        val rx = session.rxCharacteristic
        // Without both characteristics the session stays connected, with no notifications and no
        // handshake.
        if (rx == null || session.txCharacteristic == null) {
            postMessage("${session.device.name}: chronograph service not found")
            return
        }

        guarded {
            gatt.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(UUID.fromString(ChronographProtocol.CCCD_DESCRIPTOR_UUID))
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Android 13 and later return a status code from this call; older versions return a
            // boolean that says whether the write was queued.
            val written = when {
                cccd == null -> false
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    gatt.writeDescriptor(cccd, enable) == BluetoothGatt.GATT_SUCCESS
                else -> {
                    @Suppress("DEPRECATION")
                    cccd.value = enable
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(cccd)
                }
            }
            // Without a descriptor write there is no onDescriptorWrite to wait for.
            if (!written) startHandshake(session)
        }
    }

    private fun startHandshake(session: BleDeviceSession) {
        session.handshakeJob = scope.launch {
            postMessage(ChronographProtocol.MSG_HANDSHAKE_STARTING)
            // The attempt number goes into each packet. Readiness is checked before each write,
            // and once more after the loop, so an ack that arrives during the last delay still
            // avoids the pending message. onText sets the flag on the same main thread, so the
            // check never races with it.
            for (attempt in 1..ChronographProtocol.HANDSHAKE_RETRY_COUNT) {
                if (session.isHandshakeReady) break
                session.writeData(ChronographProtocol.buildHandshakePacket(attempt))
                delay(ChronographProtocol.HANDSHAKE_INTERVAL_MS)
            }
            // The link stays up either way; measurements are still taken without a handshake.
            if (!session.isHandshakeReady) postMessage(ChronographProtocol.MSG_HANDSHAKE_PENDING)
        }
    }

    private fun onText(session: BleDeviceSession, text: String) {
        val device = session.device
        BleLogger.logRx(device.name, device.address, text)
        // The buffer lives in the session and persists across notifications, so a frame split
        // between two notifications is handled by extractFrames once both parts have arrived.
        session.rxBuffer.append(text)
        for (frame in ChronographProtocol.extractFrames(session.rxBuffer)) {
            val packet = ChronographProtocol.parseFrame(frame)
            when {
                // Only chronograph or wildcard sensor measurements are handled here; any other
                // sensor falls through to the unhandled log.
                packet is ProtocolPacket.Measurement && (packet.sensor == ChronographProtocol.SENSOR_TYPE_CHRONOGRAPH ||
                    packet.sensor == ChronographProtocol.SENSOR_TYPE_WILDCARD) -> {
                    _deviceSpeedMeasurement.tryEmit(DeviceSpeedMeasurement(device.address, device.name, packet.speedMs))
                    // The ack is written even if tryEmit dropped the measurement because the
                    // buffer was full.
                    session.writeData(ChronographProtocol.buildMeasurementAck(packet.speedMs))
                }
                packet is ProtocolPacket.BatteryReport -> {
                    session.batteryPercent = packet.batteryPercent
                    _deviceBattery.value = packet.batteryPercent
                }
                packet is ProtocolPacket.HandshakeAck -> {
                    // Repeated acks are ignored, so the success message is posted and the state
                    // published only once per session.
                    if (!session.isHandshakeReady) {
                        session.isHandshakeReady = true
                        publishSessions()
                        postMessage(ChronographProtocol.MSG_HANDSHAKE_SUCCESS)
                    }
                }
                else -> BleLogger.logRx(device.name, device.address, "unhandled frame: $frame")
            }
        }
    }

    private fun postMessage(text: String) {
        // The result is ignored, so a message that cannot be buffered is silently dropped.
        _userMessages.tryEmit(text)
    }

    /**
     * Only SecurityException is caught; any other exception escapes to the caller. Being inline,
     * the block runs in place with no lambda object.
     */
    private inline fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: SecurityException) {
            postMessage("Bluetooth permission denied")
        }
    }
}
