/*
 * The app's one screen: a Scaffold with a top bar (logo, name, battery, ready mark and the
 * Bluetooth button), DashboardContent as its body, a snackbar for the controller's messages, the
 * diameter, weight and statistics dialogs that the dashboard's flags open, and the device sheet.
 * The Bluetooth button asks for the missing permissions, or says why it cannot scan, before the
 * sheet opens. Each resume re-checks permissions and location through the view model.
 */
package com.telledor.chronograph.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telledor.chronograph.R
import com.telledor.chronograph.bluetooth.BluetoothPermissionHelper
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.model.ChronographRecord
import com.telledor.chronograph.ui.theme.ChronoArrowCyan
import com.telledor.chronograph.ui.theme.ChronoCardDark
import com.telledor.chronograph.util.BallisticsCalculator
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Reads all state from the view model and sends every action back to it. The dialogs' open flags
 * and the sheet flag are local to this composable.
 */
@Composable
fun ChronographScreen(viewModel: ChronographViewModel) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // These three stay State objects, not delegated values, because they are passed on to
    // DashboardContent and read through .value when used.
    val projectileConfig = viewModel.projectileConfig.collectAsState()
    val currentRecord = viewModel.currentRecord.collectAsState()
    val historyRecords = viewModel.historyRecords.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val scannedDevices by viewModel.scannedDevices.collectAsState()
    val bondedDevices by viewModel.bondedDevices.collectAsState()
    val connectedDevices by viewModel.connectedDevices.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val isHandshakeReady by viewModel.isHandshakeReady.collectAsState()
    val deviceBattery by viewModel.deviceBattery.collectAsState()

    // Dialog flags are handed to DashboardContent, which sets them to open the dialogs. Because
    // they use remember, not rememberSaveable, recreating the activity closes any open dialog.
    val showEditDiameterDialog = remember { mutableStateOf(false) }
    val showEditWeightDialog = remember { mutableStateOf(false) }
    val showStatisticsDialog = remember { mutableStateOf(false) }
    var showDeviceSheet by remember { mutableStateOf(false) }

    // showSnackbarMessage suspends, so each message gets its own coroutine in the composition's
    // scope. That coroutine is cancelled if the screen leaves composition.
    val say: (String) -> Unit = { msg -> scope.launch { showSnackbarMessage(snackbarHostState, msg) } }

    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection starts once and restarts only if a different view
        // model is passed.
        viewModel.userMessages.collect { showSnackbarMessage(snackbarHostState, it) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // When an observer is added, the lifecycle replays events up to the current state. If the
        // screen is already resumed, the check therefore also runs once right away, not only on
        // later resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkEnvironmentState()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Result of the system permission request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) {
            viewModel.onPermissionsGranted()
            // The sheet opens straight after a grant, without the adapter or location checks that
            // openDeviceSheet makes.
            showDeviceSheet = true
        } else {
            say("Bluetooth permissions were refused")
        }
    }

    // Permissions first, then the adapter, then (below Android 12) location services.
    val openDeviceSheet = {
        when {
            // Each value is read at click time, not at composition. Example: on Android 11 with
            // permissions granted and the adapter on, location services being off gives the
            // message, and the sheet stays closed.
            !viewModel.hasPermissions.value ->
                permissionLauncher.launch(BluetoothPermissionHelper.getRequiredPermissions())
            !viewModel.isBluetoothEnabled.value -> say("Bluetooth is off")
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !viewModel.isLocationEnabled.value ->
                say("Location services are off")
            else -> showDeviceSheet = true
        }
    }

    // The Box lets the device sheet draw over the whole Scaffold, top bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 15.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_chronograph_logo),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                    )
                    Text(
                        text = stringResource(R.string.app_name),
                        color = Color.White,
                        fontSize = 18.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // No battery text is shown until the first battery report arrives.
                    deviceBattery?.let { Text(text = "$it%", color = Color.White, fontSize = 14.sp) }
                    if (isHandshakeReady) Text(text = "Ready", color = ChronoArrowCyan, fontSize = 14.sp)
                    IconWordButton(
                        icon = if (connectionState == BleConnectionState.CONNECTED) {
                            R.drawable.ic_bluetooth_connected
                        } else {
                            R.drawable.ic_bluetooth_disconnected
                        },
                        word = "Bluetooth",
                        onClick = openDeviceSheet,
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { innerPadding ->
            DashboardContent(
                innerPadding = innerPadding,
                viewModel = viewModel,
                projectileConfig = projectileConfig,
                showEditDiameterDialog = showEditDiameterDialog,
                showEditWeightDialog = showEditWeightDialog,
                currentRecord = currentRecord,
                historyRecords = historyRecords,
                showStatisticsDialog = showStatisticsDialog,
            )
        }

        // The sheet is always composed; whether it shows is decided by visible.
        BluetoothConnectionDialog(
            visible = showDeviceSheet,
            isScanning = isScanning,
            scannedDevices = scannedDevices,
            bondedDevices = bondedDevices,
            connectedDevices = connectedDevices,
            connectionState = connectionState,
            onConnectDevice = viewModel::connectDevice,
            onDisconnectDevice = viewModel::disconnectDevice,
            onStartScan = viewModel::startScan,
            onStopScan = viewModel::stopScan,
            onDismiss = { showDeviceSheet = false },
        )
    }

    // initial is read at each composition, but the field text is remembered only while the dialog
    // is open, so each opening starts from the value current at that moment.
    NumberEditorDialog(
        flag = showEditDiameterDialog,
        title = "Diameter (mm)",
        initial = projectileConfig.value.diameterMm,
        onConfirm = viewModel::setDiameter,
    )
    NumberEditorDialog(
        flag = showEditWeightDialog,
        title = "Weight (g)",
        initial = projectileConfig.value.weightG,
        onConfirm = viewModel::setWeight,
    )
    // StatisticsDialog is composed only while its flag is set, so it reads the history as it
    // stands each time it opens.
    if (showStatisticsDialog.value) {
        StatisticsDialog(records = historyRecords.value, onDismiss = { showStatisticsDialog.value = false })
    }
}

/**
 * An editor for one number, prefilled with the current value. An entry that does not parse is
 * refused with an error on the field; the view model clamps the rest.
 */
@Composable
private fun NumberEditorDialog(
    flag: MutableState<Boolean>,
    title: String,
    initial: Float,
    onConfirm: (Float) -> Unit,
) {
    // Returning while closed drops the remembered text and error state, so nothing typed carries
    // over to the next opening.
    if (!flag.value) return
    // Locale.US gives a dot as the decimal separator, which toFloatOrNull accepts. Example: 4.5
    // becomes "4.50".
    var text by remember { mutableStateOf(String.format(Locale.US, "%.2f", initial)) }
    var isError by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { flag.value = false },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; isError = false },
                isError = isError,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                supportingText = { if (isError) Text("Enter a number") },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val value = text.trim().toFloatOrNull()
                if (value == null) {
                    // Example: "4,5" does not parse, so the dialog stays open with the error shown
                    // and onConfirm is not called.
                    isError = true
                } else {
                    onConfirm(value)
                    // The dialog closes only after a value has been passed on.
                    flag.value = false
                }
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = { flag.value = false }) { Text("Cancel") } },
    )
}

/** Shot count and the average, highest, lowest and spread of the speeds in the history. */
@Composable
private fun StatisticsDialog(records: List<ChronographRecord>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ChronoCardDark,
        title = { Text("Statistics") },
        text = {
            if (records.isEmpty()) {
                // This branch also keeps max() and min() below from throwing on an empty list.
                Text("No shots yet")
            } else {
                val speeds = records.map { it.speedMs }
                val highest = speeds.max()
                val lowest = speeds.min()
                // The spread is a difference, not a speed, so formatSpeed's 10 m/s floor would
                // misstate it.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Shots: ${records.size}")
                    // average() returns a Double and is narrowed to Float for formatSpeed.
                    Text("Average: ${BallisticsCalculator.formatSpeed(speeds.average().toFloat())} m/s")
                    Text("Highest: ${BallisticsCalculator.formatSpeed(highest)} m/s")
                    Text("Lowest: ${BallisticsCalculator.formatSpeed(lowest)} m/s")
                    // Example: speeds of 90.0, 92.5 and 91.0 give "Spread: 2.5 m/s".
                    Text(String.format(Locale.US, "Spread: %.1f m/s", highest - lowest))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
