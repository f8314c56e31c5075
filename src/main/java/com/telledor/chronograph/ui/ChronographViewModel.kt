/*
 * Turns each speed measurement from a BluetoothController into a ChronographRecord, using the
 * projectile diameter and weight kept in SharedPreferences. It holds the latest record and a
 * history list, newest first, as state flows. Measurements come in through a collector started in
 * init and go through handleNewMeasurement, which works out a rate of fire from the time since the
 * same device's previous shot. Changing the diameter or weight saves the new value and rebuilds
 * only the current record with it; history entries keep the values they were created with.
 * Bluetooth state and operations are forwarded to a controller that this ViewModel builds itself
 * and releases in onCleared.
 */
package com.telledor.chronograph.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telledor.chronograph.bluetooth.BluetoothController
import com.telledor.chronograph.bluetooth.BluetoothPermissionHelper
import com.telledor.chronograph.model.BleDevice
import com.telledor.chronograph.model.ChronographRecord
import com.telledor.chronograph.model.ProjectileConfig
import com.telledor.chronograph.util.BallisticsCalculator
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 弹道测速仪核心 ViewModel。
 *
 * 这是 MVVM 模式中的核心状态管理层：
 * - 弹丸配置（口径/重量）：持久化到 SharedPreferences
 * - 当前测量记录：由蓝牙数据流产生
 * - 历史记录列表：接收由 BluetoothController 派发的 BLE 测速数据
 * - 蓝牙连接管理：透传 BluetoothController 提供的所有蓝牙能力
 *
 * 数据流动路径：
 *   BluetoothController.deviceSpeedMeasurement
 *   → collectLatest 协程收集
 *   → handleNewMeasurement() 触发处理
 *   → 创建新 ChronographRecord
 *   → 更新 _currentRecord 和 _historyRecords
 */

class ChronographViewModel(application: Application) : AndroidViewModel(application) {

    // ===== SharedPreferences：持久化保存弹丸参数 =====
    // 将用户设置的弹丸口径和重量保存，下次启动时自动恢复
    private val prefs: SharedPreferences =
        application.getSharedPreferences("chronograph_settings", Context.MODE_PRIVATE)

    // ===== 蓝牙控制器 =====
    private val controller = BluetoothController(application.applicationContext)

    // ===== 蓝牙状态流（直接从 BluetoothController 透传）=====
    val isBluetoothEnabled = controller.isBluetoothEnabled
    val isScanning = controller.isScanning
    val scannedDevices = controller.scannedDevices
    val bondedDevices = controller.bondedDevices
    val connectionState = controller.connectionState
    val connectedDevice = controller.connectedDevice
    val connectedDevices = controller.connectedDevices
    val userMessages = controller.userMessages
    val isHandshakeReady = controller.isHandshakeReady

    /** 设备电池电量 */
    val deviceBattery = controller.deviceBattery

    // ===== 权限相关状态 =====
    private val _hasPermissions = MutableStateFlow(false)
    val hasPermissions: StateFlow<Boolean> = _hasPermissions.asStateFlow()

    private val _isLocationEnabled = MutableStateFlow(true)
    val isLocationEnabled: StateFlow<Boolean> = _isLocationEnabled.asStateFlow()

    // ===== 弹丸配置（StateFlow：UI 流透响应，持久化到 SharedPreferences）=====
    private val _projectileConfig = MutableStateFlow<ProjectileConfig>(run {
        // The defaults_v3_applied flag makes the migration branch run only once: it rewrites the
        // stored values and sets the flag in the same apply. Later launches take the else branch,
        // which only clamps the diameter to 0..30 and the weight to 0..50.
        val defaultsApplied = prefs.getBoolean("defaults_v3_applied", false)
        if (!defaultsApplied) {
            // 旧默认值 0.01f/0.1f 视为“未设置”，首次升级时改为 0f/0f。
            val savedDiameter = prefs.getFloat("diameter_mm", 0.01f)
            val savedWeight = prefs.getFloat("weight_g", 0.1f)
            // Example: a stored diameter of 0.01 becomes 0 and is written back; any other stored
            // value goes through sanitizeDiameter first.
            val diameter = if (savedDiameter == 0.01f) 0f else ProjectileConfig.sanitizeDiameter(savedDiameter)
            val weight = if (savedWeight == 0.1f) 0f else ProjectileConfig.sanitizeWeight(savedWeight)
            prefs.edit().putBoolean("defaults_v3_applied", true).putFloat("diameter_mm", diameter).putFloat("weight_g", weight).apply()
            ProjectileConfig(diameterMm = diameter, weightG = weight)
        } else {
            ProjectileConfig(
                diameterMm = prefs.getFloat("diameter_mm", 0f)
                    .coerceIn(ProjectileConfig.MIN_DIAMETER, ProjectileConfig.MAX_DIAMETER),
                weightG = prefs.getFloat("weight_g", 0f)
                    .coerceIn(ProjectileConfig.MIN_WEIGHT, ProjectileConfig.MAX_WEIGHT)
            )
        }
    })
    val projectileConfig: StateFlow<ProjectileConfig> = _projectileConfig.asStateFlow()

    // ===== 当前测量记录 =====
    private val _currentRecord = MutableStateFlow<ChronographRecord>(
        ChronographRecord(
            id = 0, speedMs = 0f, speedFps = 0f, energyJ = 0f,
            energyDensityJcm2 = 0f, roundsPerSec = 0f, distanceFt = 0f
        )
    )
    /**
     * The starting placeholder has a speedMs of 0, which recalculateCurrentRecord treats as no
     * measurement and leaves alone.
     */
    val currentRecord: StateFlow<ChronographRecord> = _currentRecord.asStateFlow()

    // ===== 历史记录列表（不可变包装，防止外部直接修改）=====
    private val _historyRecords = MutableStateFlow<List<ChronographRecord>>(emptyList())
    val historyRecords: StateFlow<List<ChronographRecord>> = _historyRecords.asStateFlow()

    // ===== 内部变量 =====
    private var nextRecordId = 1
    /**
     * Keyed by device address and holding the wall-clock time of that device's last shot; blank
     * addresses are never stored here.
     */
    private val lastShotTimestamps = ConcurrentHashMap<String, Long>()

    // ===== 初始化 =====
    init {
        // 初始加载权限状态
        checkEnvironmentState()

        // 收集 BluetoothController 的每发测速数据，
        // 创建 ChronographRecord 并添加到历史
        viewModelScope.launch {
            // collectLatest cancels an unfinished block when a newer value arrives, but
            // handleNewMeasurement never suspends, so every collected measurement is fully
            // recorded. The collector stops when viewModelScope is cancelled as the ViewModel is
            // cleared.
            controller.deviceSpeedMeasurement.collectLatest { measurement ->
                handleNewMeasurement(measurement.speedMs, measurement.deviceAddress, measurement.deviceName)
            }
        }
    }

    // =====================================================================
    // 核心测速处理逻辑
    // =====================================================================

    /**
     * 处理新的一发测量数据。
     * 当接收到 BLE 测速数据时调用此方法：
     * 1. 计算动能与动量
     * 2. 计算射速
     * 3. 创建完整的 ChronographRecord
     * 4. 更新当前记录和历史列表
     */
    internal fun handleNewMeasurement(speedMs: Float, deviceAddress: String = "", deviceName: String = "") {
        val now = System.currentTimeMillis()
        val lastShot = if (deviceAddress.isNotBlank()) lastShotTimestamps[deviceAddress] ?: 0L else 0L
        // The first shot from a device, or any shot with a blank address, gives a lastShot of 0
        // and so an interval of 0.
        val prevInterval = if (lastShot > 0L) now - lastShot else 0L

        // The stored timestamp is replaced only after prevInterval has already taken the old
        // value.
        if (deviceAddress.isNotBlank()) {
            lastShotTimestamps[deviceAddress] = now
        }

        // 计算射速：每秒发数 = 1000 / 间隔（毫秒）
        val rps = if (prevInterval in 10L..1500L) (1000f / prevInterval).coerceAtMost(99f) else 0f

        // 使用当前弹丸参数创建完整的测量记录
        val config = _projectileConfig.value
        // nextRecordId++ hands out 1, 2, 3 and so on until clearHistory resets it. distanceFt is
        // the toFps result multiplied by 0.2.
        val newRecord = BallisticsCalculator.createRecord(
            id = nextRecordId++,
            speedMs = speedMs,
            config = config,
            roundsPerSec = rps,
            distanceFt = BallisticsCalculator.toFps(speedMs) * 0.2f,
            deviceAddress = deviceAddress,
            deviceName = deviceName
        )

        // 更新当前记录（最新一发）
        _currentRecord.value = newRecord

        // 更新历史记录列表（新记录插入到最前面）
        val currentList = _historyRecords.value.toMutableList()
        // Copies into a new list and assigns it, so a list already handed to collectors is never
        // changed in place and the StateFlow sees a new value. The list keeps growing until
        // clearHistory.
        currentList.add(0, newRecord)
        _historyRecords.value = currentList

        Log.d("ChronographVM", "handleNewMeasurement: device=[$deviceName] speedMs=$speedMs, added #${newRecord.id}, totalCount=${currentList.size}")
    }

    // =====================================================================
    // 弹丸参数调整方法（滑动调节）
    // =====================================================================

    /**
     * 按指定增量调校弹丸口径。
     * 调整后重新计算当前记录的动能和动量。
     *
     * @param deltaMm 口径变化量（正数增加，负数减少）
     */
    fun adjustDiameter(deltaMm: Float) {
        // Both values are formatted to two decimals with Locale.US, so the separator is always a
        // dot that toBigDecimal can parse, and then they are added as decimals. For example, 7.95
        // + 0.05 gives exactly 8.00 before it is turned back into a Float.
        val currentDiameter = String.format(Locale.US, "%.2f", _projectileConfig.value.diameterMm).toBigDecimal()
        val deltaBd = String.format(Locale.US, "%.2f", deltaMm).toBigDecimal()
        val newDiameter = currentDiameter.add(deltaBd).setScale(2, RoundingMode.HALF_UP).toFloat()
        val validDiameter = ProjectileConfig.sanitizeDiameter(newDiameter)
        setDiameter(validDiameter)
    }

    /** 直接设置口径值（经 sanitizeDiameter 校正）并持久化 */
    fun setDiameter(diameterMm: Float) {
        // The config flow has to be updated before recalculateCurrentRecord runs, because that
        // method reads _projectileConfig.value.
        val validDiameter = ProjectileConfig.sanitizeDiameter(diameterMm)
        _projectileConfig.value = _projectileConfig.value.copy(diameterMm = validDiameter)
        // apply writes in the background, so repeated adjustments do not wait on disk writes.
        prefs.edit().putFloat("diameter_mm", validDiameter).apply()

        // 参数变化后重新计算当前记录的动能与动量
        recalculateCurrentRecord()
    }

    /**
     * 按指定增量调校弹丸重量。
     *
     * @param deltaG 重量变化量（正数增加，负数减少）
     */
    fun adjustWeight(deltaG: Float) {
        // Uses the same two-decimal BigDecimal arithmetic as adjustDiameter; for example, 0.20
        // plus -0.05 gives exactly 0.15.
        val currentWeight = String.format(Locale.US, "%.2f", _projectileConfig.value.weightG).toBigDecimal()
        val deltaBd = String.format(Locale.US, "%.2f", deltaG).toBigDecimal()
        val newWeight = currentWeight.add(deltaBd).setScale(2, RoundingMode.HALF_UP).toFloat()
        val validWeight = ProjectileConfig.sanitizeWeight(newWeight)
        setWeight(validWeight)
    }

    /** 直接设置重量值（经 sanitizeWeight 校正）并持久化 */
    fun setWeight(weightG: Float) {
        val validWeight = ProjectileConfig.sanitizeWeight(weightG)
        // copy changes only the weight and keeps the current diameter; as in setDiameter, the flow
        // is updated before the recalculation reads it.
        _projectileConfig.value = _projectileConfig.value.copy(weightG = validWeight)
        prefs.edit().putFloat("weight_g", validWeight).apply()

        // 参数变化后重新计算当前记录的动能与动量
        recalculateCurrentRecord()
    }

    /**
     * 参数变更后重新计算当前测量记录的弹道数据。
     * 当用户调整口径或重量后，之前的测速数据应该用新参数重新推算。
     */
    private fun recalculateCurrentRecord() {
        val current = _currentRecord.value
        // A speedMs of 0 means no shot has been recorded yet, so there is nothing to recompute.
        if (current.speedMs > 0f) {
            // Keeps the id, rate of fire, distance and device fields of the existing record, so
            // only the values that depend on the config change. History entries are not rebuilt.
            val updated = BallisticsCalculator.createRecord(
                id = current.id,
                speedMs = current.speedMs,
                config = _projectileConfig.value,
                roundsPerSec = current.roundsPerSec,
                distanceFt = current.distanceFt,
                deviceAddress = current.deviceAddress,
                deviceName = current.deviceName
            )
            _currentRecord.value = updated
        }
    }

    // =====================================================================
    // 历史记录管理
    // =====================================================================

    /** 清空所有历史测量记录 */
    fun clearHistory() {
        // Ids of later records start again at 1; _currentRecord is left as it was.
        _historyRecords.value = emptyList()
        // With the timestamps cleared, each device's next shot reports 0 rounds/s.
        lastShotTimestamps.clear()
        nextRecordId = 1
    }

    /** 模拟一发测试数据（默认随机 90.0~120.9 m/s） */
    fun simulateTestShot(speedMs: Float = (90..120).random() + (0..9).random() / 10f) {
        // The address "simulated" is not blank, so simulated shots are timestamped, and test shots
        // in quick succession produce a rate of fire.
        handleNewMeasurement(speedMs, "simulated", "Simulated Device")
    }

    // =====================================================================
    // 蓝牙操作接口（透传 BluetoothController）
    // =====================================================================

    /** 检查权限和位置状态 */
    fun checkEnvironmentState() {
        // Runs the same check as BluetoothViewModel, but refreshes this instance's own controller.
        val app = getApplication<Application>()
        _hasPermissions.value = BluetoothPermissionHelper.hasAllPermissions(app)
        _isLocationEnabled.value = BluetoothPermissionHelper.isLocationServiceEnabled(app)
        if (_hasPermissions.value) {
            controller.refreshBondedDevices()
        }
    }

    /** 权限授予后回调 */
    fun onPermissionsGranted() {
        // Takes the caller's report as given and leaves the location flag unchanged.
        _hasPermissions.value = true
        controller.refreshBondedDevices()
    }

    /** 开始扫描蓝牙设备 */
    fun startScan() {
        // Checks again first, so the flags are current when scanning starts.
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

    /** 断开指定设备的连接 */
    fun disconnectDevice(device: BleDevice) {
        // The overloads pick the device to disconnect either by BleDevice or by address string.
        controller.disconnectDevice(device)
    }

    fun disconnectDevice(address: String) {
        controller.disconnectDevice(address)
    }

    fun disconnectDevice() {
        // With no argument, disconnectDevice disconnects every device, the same as disconnectAll.
        controller.disconnectAll()
    }

    /** 断开所有蓝牙连接 */
    fun disconnectAll() {
        controller.disconnectAll()
    }

    /** 刷新已配对设备列表 */
    fun refreshBondedDevices() {
        controller.refreshBondedDevices()
    }

    // =====================================================================
    // 资源释放
    // =====================================================================

    /**
     * ViewModel 销毁时释放蓝牙控制器资源。
     */
    override fun onCleared() {
        super.onCleared()
        // Releases the controller that this ViewModel built, after the base class cleanup; the
        // measurement collector ends with viewModelScope.
        controller.release()
    }

}
