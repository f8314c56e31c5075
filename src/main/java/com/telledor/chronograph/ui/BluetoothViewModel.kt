/*
 * Passes a BluetoothController's scan, bonding and connection state flows to the UI, and forwards
 * scan, connect and disconnect calls to it. It also keeps two flows of its own, for permission
 * status and location-service status. checkEnvironmentState fills those two flows from
 * BluetoothPermissionHelper and refreshes the bonded list, but only when the permissions are held.
 * startScan runs that same check before it scans. The controller is built here, lives as long as
 * the ViewModel, and is released in onCleared.
 */
package com.telledor.chronograph.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.telledor.chronograph.bluetooth.BluetoothController
import com.telledor.chronograph.bluetooth.BluetoothPermissionHelper
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.model.BleDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 蓝牙连接功能的独立 ViewModel。
 * 封装 BluetoothController 的所有蓝牙操作，与弹道计算逻辑完全解耦。
 */
class BluetoothViewModel(application: Application) : AndroidViewModel(application) {

    // ===== 蓝牙控制器（所有状态的来源）=====
    private val controller = BluetoothController(application.applicationContext)

    // ===== 暴露给 UI 的蓝牙状态流 =====

    /** 蓝牙开关状态 */
    val isBluetoothEnabled: StateFlow<Boolean> = controller.isBluetoothEnabled

    /** 是否正在扫描 BLE 设备 */
    val isScanning: StateFlow<Boolean> = controller.isScanning

    /** 扫描发现的 BLE 设备列表 */
    val scannedDevices: StateFlow<List<BleDevice>> = controller.scannedDevices

    /** 系统已配对的设备列表 */
    val bondedDevices: StateFlow<List<BleDevice>> = controller.bondedDevices

    /** 当前蓝牙连接状态 */
    val connectionState: StateFlow<BleConnectionState> = controller.connectionState

    /** 当前已连接的设备信息（可为 null） */
    val connectedDevice: StateFlow<BleDevice?> = controller.connectedDevice

    /** 已连接的设备列表 */
    val connectedDevices: StateFlow<List<BleDevice>> = controller.connectedDevices

    /** GATT 连接发现的服务列表 */
    val discoveredServices: StateFlow<List<String>> = controller.discoveredServices

    /** 面向用户的反馈消息流 */
    val userMessages: SharedFlow<String> = controller.userMessages

    // ===== 权限相关状态 =====

    /** 蓝牙相关权限是否已全部授权 */
    private val _hasPermissions = MutableStateFlow(false)
    val hasPermissions: StateFlow<Boolean> = _hasPermissions.asStateFlow()

    /** 位置服务是否已开启 */
    private val _isLocationEnabled = MutableStateFlow(true)
    /**
     * Starts as true and is overwritten by the check in init, so it is false only after a check
     * has found location services off.
     */
    val isLocationEnabled: StateFlow<Boolean> = _isLocationEnabled.asStateFlow()

    /**
     * Runs after the property initializers above it, so the controller and both permission flows
     * already exist when the first check writes to them.
     */
    init {
        // 初始化时检查一次权限状态
        checkEnvironmentState()
    }

    /** 主动检查蓝牙权限与位置服务状态 */
    fun checkEnvironmentState() {
        val app = getApplication<Application>()
        _hasPermissions.value = BluetoothPermissionHelper.hasAllPermissions(app)
        _isLocationEnabled.value = BluetoothPermissionHelper.isLocationServiceEnabled(app)
        // 权限已就位则刷新配对设备列表
        if (_hasPermissions.value) {
            controller.refreshBondedDevices()
        }
    }

    /** 权限通过后回调：刷新授权状态并自动刷新设备列表 */
    fun onPermissionsGranted() {
        // Takes the caller's report as given instead of asking BluetoothPermissionHelper again,
        // and leaves the location flag unchanged.
        _hasPermissions.value = true
        controller.refreshBondedDevices()
    }

    // ===== 蓝牙操作接口 =====

    /** 开始扫描 BLE 设备 */
    fun startScan() {
        // Checks again first, so the permission and location flags are current when the scan
        // starts.
        checkEnvironmentState()
        controller.startScan()
    }

    /** 停止扫描 */
    fun stopScan() {
        controller.stopScan()
    }

    /** 连接指定 BLE 设备 */
    fun connectDevice(device: BleDevice) {
        controller.connectDevice(device)
    }

    /** 断开当前连接 */
    fun disconnectDevice() {
        controller.disconnectDevice()
    }

    /** 刷新配对设备列表 */
    fun refreshBondedDevices() {
        controller.refreshBondedDevices()
    }

    /**
     * ViewModel 销毁时释放蓝牙控制器资源。
     */
    override fun onCleared() {
        super.onCleared()
        // Releases the controller that this instance built, after the base class has run its own
        // cleanup.
        controller.release()
    }
}
