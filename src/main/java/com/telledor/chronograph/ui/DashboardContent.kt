/*
 * Lays out the main screen as one vertical column: two adjustable parameter rows, the current
 * measurement card, and the history section. It takes state holders rather than plain values, so
 * it recomposes when their values change. Every user action either calls the view model or sets a
 * dialog flag that the caller observes.
 */
package com.telledor.chronograph.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telledor.chronograph.model.ChronographRecord
import com.telledor.chronograph.model.ProjectileConfig
import java.util.Locale

@Composable
internal fun DashboardContent(
    innerPadding: PaddingValues,
    viewModel: ChronographViewModel,
    projectileConfig: State<ProjectileConfig>,
    showEditDiameterDialog: MutableState<Boolean>,
    showEditWeightDialog: MutableState<Boolean>,
    currentRecord: State<ChronographRecord>,
    historyRecords: State<List<ChronographRecord>>,
    showStatisticsDialog: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each button press shifts the diameter by 0.01. Locale.US keeps the decimal point a
        // period, so 7.5 shows as 7.50mm.
        ParameterRow(
            label = "Diameter：",
            value = String.format(Locale.US, "%.2fmm", projectileConfig.value.diameterMm),
            onMinus = { viewModel.adjustDiameter(-0.01f) },
            onPlus = { viewModel.adjustDiameter(0.01f) },
            onOpenEditor = { showEditDiameterDialog.value = true },
        )

        // This row works the same way as the diameter row, with grams in place of millimetres.
        ParameterRow(
            label = "Weight：",
            value = String.format(Locale.US, "%.2fg", projectileConfig.value.weightG),
            onMinus = { viewModel.adjustWeight(-0.01f) },
            onPlus = { viewModel.adjustWeight(0.01f) },
            onOpenEditor = { showEditWeightDialog.value = true },
        )

        MeasurementHeroCard(
            record = currentRecord.value,
            onSimulateTest = { viewModel.simulateTestShot() },
        )

        // weight(1f) gives the history card the height left over after the rows and card above it,
        // instead of its own content height.
        HistorySectionCard(
            records = historyRecords.value,
            onOpenStatistics = { showStatisticsDialog.value = true },
            onClearHistory = { viewModel.clearHistory() },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}
