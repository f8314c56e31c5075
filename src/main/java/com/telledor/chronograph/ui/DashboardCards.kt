/*
 * The pieces that DashboardContent lays out: a parameter row with − and + buttons around a value
 * that opens its editor, the card with the current shot's figures and a test-shot button, and the
 * history card with its statistics and clear buttons over a list of shots, newest first.
 */
package com.telledor.chronograph.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telledor.chronograph.R
import com.telledor.chronograph.model.ChronographRecord
import com.telledor.chronograph.ui.theme.ChronoArrowCyan
import com.telledor.chronograph.ui.theme.ChronoBadgeBg
import com.telledor.chronograph.ui.theme.ChronoCardDark
import com.telledor.chronograph.ui.theme.ChronoEnergyBg
import com.telledor.chronograph.ui.theme.ChronoMeasurementGradientBottom
import com.telledor.chronograph.ui.theme.ChronoMeasurementGradientTop
import com.telledor.chronograph.ui.theme.ChronoTextSecondary
import com.telledor.chronograph.util.BallisticsCalculator
import java.util.Locale

/**
 * Stateless: the caller formats the value and decides what the − and + callbacks change. This row
 * does no clamping of its own.
 */
@Composable
internal fun ParameterRow(
    label: String,
    value: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onOpenEditor: () -> Unit,
) {
    // clip comes before background so the fill takes the rounded corners. padding comes after
    // background, so the coloured area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ChronoCardDark)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = ChronoTextSecondary, fontSize = 14.sp)
        // The weighted spacer pushes the buttons and value to the row's right edge.
        Spacer(modifier = Modifier.weight(1f))
        // The label is the Unicode minus sign, not a hyphen.
        TextButton(onClick = onMinus) { Text(text = "−", color = ChronoArrowCyan, fontSize = 20.sp) }
        // The value itself is the editor's button.
        Text(
            text = value,
            color = Color.White,
            fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onOpenEditor).padding(horizontal = 8.dp, vertical = 6.dp),
        )
        TextButton(onClick = onPlus) { Text(text = "+", color = ChronoArrowCyan, fontSize = 20.sp) }
    }
}

/**
 * Only shows one record's fields and passes the test-shot tap to the caller; no values are
 * computed here.
 */
@Composable
internal fun MeasurementHeroCard(
    record: ChronographRecord,
    onSimulateTest: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(listOf(ChronoMeasurementGradientTop, ChronoMeasurementGradientBottom)))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // formatSpeed shows "--" until the first shot.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = "${BallisticsCalculator.formatSpeed(record.speedMs)} m/s", color = Color.White, fontSize = 32.sp)
            Text(text = "${BallisticsCalculator.formatSpeed(record.speedFps)} fps", color = ChronoTextSecondary, fontSize = 18.sp)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(ChronoEnergyBg)
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale. Example:
            // 1.234 J shows as "1.23 J".
            Text(text = String.format(Locale.US, "%.2f J", record.energyJ), color = Color.White, fontSize = 16.sp)
            Text(
                text = "${BallisticsCalculator.formatEnergyDensity(record.energyDensityJcm2)} J/cm²",
                color = Color.White,
                fontSize = 16.sp,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = String.format(Locale.US, "%.1f rps", record.roundsPerSec), color = ChronoTextSecondary, fontSize = 14.sp)
            Text(text = String.format(Locale.US, "%.1f ft", record.distanceFt), color = ChronoTextSecondary, fontSize = 14.sp)
            // A blank device name shows as "--".
            Text(text = record.deviceName.ifBlank { "--" }, color = ChronoTextSecondary, fontSize = 14.sp)
        }
        // align(End) puts the button at the card's right edge inside the Column.
        Button(onClick = onSimulateTest, modifier = Modifier.align(Alignment.End)) {
            Text(text = "Test shot")
        }
    }
}

/**
 * The caller's modifier is applied before clip and background, so a size or weight it sets applies
 * to the whole rounded card.
 */
@Composable
internal fun HistorySectionCard(
    records: List<ChronographRecord>,
    onOpenStatistics: () -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(ChronoCardDark)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "History", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            IconWordButton(icon = R.drawable.ic_history_stats, word = "Stats", onClick = onOpenStatistics)
            IconWordButton(icon = R.drawable.ic_history_delete, word = "Clear", onClick = onClearHistory)
        }
        // The empty text sits above a LazyColumn that has no items in this case.
        if (records.isEmpty()) {
            Text(text = "No shots yet", color = ChronoTextSecondary, fontSize = 14.sp)
        }
        // Rows are keyed by record id; ids are never null, so the key is always present.
        val keyAt = ItemKeyAt({ (it as ChronographRecord).id }, records)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                count = records.size,
                key = { index -> keyAt(index)!! },
                contentType = ItemContentTypeAt(NullContentType, records),
            ) { index ->
                val record = records[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(ChronoBadgeBg)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Each row shows id, speed, energy and rate. Energy uses the same fixed-locale
                    // two-decimal format as the hero card.
                    Text(text = "#${record.id}", color = ChronoTextSecondary, fontSize = 13.sp)
                    Text(text = "${BallisticsCalculator.formatSpeed(record.speedMs)} m/s", color = Color.White, fontSize = 13.sp)
                    Text(text = String.format(Locale.US, "%.2f J", record.energyJ), color = Color.White, fontSize = 13.sp)
                    Text(text = String.format(Locale.US, "%.1f rps", record.roundsPerSec), color = ChronoTextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** A button that shows its placeholder image next to a word. */
@Composable
internal fun IconWordButton(@DrawableRes icon: Int, word: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // contentDescription is null, so accessibility services read only the word.
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = word, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
    }
}
