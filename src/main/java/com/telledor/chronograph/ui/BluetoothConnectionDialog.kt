/*
 * Shows a bottom sheet of chronograph Bluetooth devices over a dimmed scrim. It merges bonded and
 * scanned devices into one list and keeps only names accepted by
 * ChronographProtocol.isMatchingDevice. Each time the sheet opens, it fills a set of selected
 * addresses from the connected and connecting devices and starts a scan if none is running. Back
 * and scrim taps both stop the scan and then dismiss. The list, the selection holder and the
 * callbacks go to DeviceListContent, and DeviceItemView draws a single row with a spinner or a
 * check mark. The second overload adapts callers that track only one connected device.
 */
package com.telledor.chronograph.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telledor.chronograph.R
import com.telledor.chronograph.bluetooth.ChronographProtocol
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.model.BleDevice
import com.telledor.chronograph.ui.theme.ChronoBackground
import com.telledor.chronograph.ui.theme.ChronoCardDark
import com.telledor.chronograph.ui.theme.ChronoCyan
import com.telledor.chronograph.ui.theme.ChronoOverlay
import com.telledor.chronograph.ui.theme.ChronoTextSecondary

/**
 * 蓝牙连接弹窗 Compose 版 - 已配对未连接 + 未配对可扫描
 *
 */
@Composable
fun BluetoothConnectionDialog(
    visible: Boolean,
    isScanning: Boolean,
    scannedDevices: List<BleDevice>,
    bondedDevices: List<BleDevice>,
    connectedDevices: List<BleDevice>,
    connectionState: BleConnectionState,
    onConnectDevice: (BleDevice) -> Unit,
    onDisconnectDevice: (BleDevice) -> Unit,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
    onDismiss: () -> Unit
) {
    // 系统返回键
    BackHandler(enabled = visible) {
        // Scanning is stopped before dismissing, the same order the scrim tap uses.
        onStopScan()
        onDismiss()
    }

    // 设备列表（已配对在前，未配对在后，去重 + 名称过滤）
    val allDevices = remember(scannedDevices, bondedDevices) {
        // Bonded devices go in first, so they win over scanned copies. A scanned device whose
        // address matches a bonded one, ignoring case, is skipped. For example, bonded "AA:BB" and
        // scanned "aa:bb" leave only the bonded entry. The list is recomputed only when one of the
        // two input lists changes.
        val combined = mutableListOf<BleDevice>()
        combined.addAll(bondedDevices)
        for (device in scannedDevices) {
            // none scans the growing list once per scanned device, so the merge is quadratic in
            // the list sizes.
            if (combined.none { it.address.equals(device.address, ignoreCase = true) }) {
                combined.add(device)
            }
        }
        // Filtering comes after the merge, so a bonded device whose name does not match is dropped
        // as well. If nothing matches, the list is empty.
        combined.filter { ChronographProtocol.isMatchingDevice(it.name) }
    }

    // 选中状态
    val selectedDeviceAddresses = remember { mutableStateOf<Set<String>>(emptySet()) }

    // 同步使用外部传入的已连接设备状态（弹窗打开时执行）
    LaunchedEffect(visible) {
        // The effect restarts whenever visible changes but acts only on true. Closing leaves the
        // set as it is, and the next open overwrites it.
        if (visible) {
            // 从外部传入的 connectedDevices 同步选中状态
            val connectedAddresses = connectedDevices.filter {
                // CONNECTING counts as selected, so a device that is still connecting already
                // shows as chosen when the sheet reopens.
                it.connectionState == BleConnectionState.CONNECTED ||
                it.connectionState == BleConnectionState.CONNECTING
            }.map { it.address.lowercase() }
            selectedDeviceAddresses.value = connectedAddresses.toSet()

            // isScanning is read when the effect starts, which avoids a second start call while a
            // scan is already running.
            if (!isScanning) {
                onStartScan()
            }
        }
    }

    // The scrim fades in and out over 200 ms, separately from the sheet's slide.
    val enterAnim = fadeIn(animationSpec = tween(200))
    val exitAnim = fadeOut(animationSpec = tween(200))

    // The outer visibility fades the scrim, and the inner one slides the sheet. Both use the same
    // visible flag, so they enter and leave together.
    AnimatedVisibility(
        visible = visible,
        enter = enterAnim,
        exit = exitAnim
    ) {
        // 遮罩背景
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ChronoOverlay)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // The tap is set up without a ripple indication. It stops the scan and then
                    // dismisses, in the same order as the back handler.
                    onStopScan()
                    onDismiss()
                },
            contentAlignment = Alignment.BottomCenter
        ) {
            // 底部弹出列表
            AnimatedVisibility(
                visible = visible,
                enter = slideInVertically(
                    initialOffsetY = { it },
                    animationSpec = tween(250)
                ),
                exit = slideOutVertically(
                    targetOffsetY = { it },
                    animationSpec = tween(200)
                )
            ) {
                // The selection holder is passed as a MutableState, so the list content can read
                // the selection and also replace it.
                DeviceListContent(
                    allDevices       = allDevices,
                    isScanning       = isScanning,
                    connectedDevices = connectedDevices,
                    onStartScan      = onStartScan,
                    selectedAddresses    = selectedDeviceAddresses,
                    onStopScan = onStopScan,
                    onConnectDevice = onConnectDevice,
                    onDisconnectDevice = onDisconnectDevice,
                    onDismiss        = onDismiss
                )
            }
        }
    }
}

// ========== 兼容方法 ==========
@Composable
fun BluetoothConnectionDialog(
    visible: Boolean,
    isScanning: Boolean,
    scannedDevices: List<BleDevice>,
    bondedDevices: List<BleDevice>,
    connectedDevice: BleDevice?,
    connectionState: BleConnectionState,
    onConnectDevice: (BleDevice) -> Unit,
    onDisconnectDevice: () -> Unit,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
    onDismiss: () -> Unit
) {
    // A nullable single device becomes a list of zero or one. The disconnect callback drops the
    // device argument, because the caller only supports one connection.
    BluetoothConnectionDialog(
        visible = visible,
        isScanning = isScanning,
        scannedDevices = scannedDevices,
        bondedDevices = bondedDevices,
        connectedDevices = if (connectedDevice != null) listOf(connectedDevice) else emptyList(),
        connectionState = connectionState,
        onConnectDevice = onConnectDevice,
        onDisconnectDevice = { onDisconnectDevice() },
        onStartScan = onStartScan,
        onStopScan = onStopScan,
        onDismiss = onDismiss
    )
}

// ========== 单个设备项 ==========
@Composable
private fun DeviceItemView(
    device: BleDevice,
    isSelected: Boolean,
    isConnected: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit
) {
    // A device with a blank name is listed by its address.
    val displayName = device.name.ifBlank { device.address }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(ChronoCardDark)
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A weight with fill set to false lets a long name shrink and end in an ellipsis instead
        // of pushing the trailing icon out of the row.
        Text(
            text = displayName,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.width(10.dp))

        // Connecting takes priority over selected. A row that is neither shows no trailing icon.
        when {
            isConnecting -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = ChronoCyan
                )
            }
            isSelected -> {
                Image(
                    painter = painterResource(R.drawable.ic_device_checked),
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

// ========== 设备列表面板 ==========
/**
 * The sheet itself: a header with the scan control, the device rows and a close control. Taps on
 * the sheet are swallowed so that they do not reach the scrim behind it and dismiss it.
 */
@Composable
private fun DeviceListContent(
    allDevices: List<BleDevice>,
    isScanning: Boolean,
    connectedDevices: List<BleDevice>,
    onStartScan: () -> Unit,
    selectedAddresses: MutableState<Set<String>>,
    onStopScan: () -> Unit,
    onConnectDevice: (BleDevice) -> Unit,
    onDisconnectDevice: (BleDevice) -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(ChronoBackground)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = "Devices", color = Color.White, fontSize = 16.sp)
            TextButton(onClick = if (isScanning) onStopScan else onStartScan) {
                Text(text = if (isScanning) "Stop scan" else "Scan", color = ChronoCyan)
            }
        }

        if (allDevices.isEmpty()) {
            Text(text = "No devices found", color = ChronoTextSecondary, fontSize = 14.sp)
        }

        LazyColumn(
            modifier = Modifier.heightIn(max = 320.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(allDevices, key = { it.address }) { device ->
                // Addresses are compared in lower case, as the selection set stores them.
                val address = device.address.lowercase()
                val state = connectedDevices.firstOrNull { it.address.equals(device.address, ignoreCase = true) }?.connectionState
                DeviceItemView(
                    device = device,
                    isSelected = address in selectedAddresses.value,
                    isConnected = state == BleConnectionState.CONNECTED,
                    isConnecting = state == BleConnectionState.CONNECTING,
                    onClick = {
                        if (address in selectedAddresses.value) {
                            onDisconnectDevice(device)
                            selectedAddresses.value = selectedAddresses.value - address
                        } else {
                            onConnectDevice(device)
                            selectedAddresses.value = selectedAddresses.value + address
                        }
                    }
                )
            }
        }

        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text(text = "Close", color = ChronoCyan)
        }
    }
}
