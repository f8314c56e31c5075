/*
 * The view model's own jobs: settings kept in SharedPreferences, the diameter and weight controls,
 * and shots going into the current record and the history.
 */
package com.telledor.chronograph.ui

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telledor.chronograph.model.ProjectileConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChronographViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the view model reads, so values can be placed there before a view
     * model is built.
     */
    private val prefs = app.getSharedPreferences("chronograph_settings", Context.MODE_PRIVATE)
    /**
     * Every store created here, so tearDown can clear each view model.
     */
    private val stores = mutableListOf<ViewModelStore>()

    private fun newViewModel(): ChronographViewModel {
        val store = ViewModelStore().also { stores += it }
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ChronographViewModel::class.java]
    }

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsMigrateOnceThenAreRestored() {
        // Values saved before defaults_v3_applied existed. On first load, the diameter 0.01 comes
        // back as 0 and the weight 0.257 as 0.26, and the flag is set.
        prefs.edit().putFloat("diameter_mm", 0.01f).putFloat("weight_g", 0.257f).commit()
        assertEquals(ProjectileConfig(diameterMm = 0f, weightG = 0.26f), newViewModel().projectileConfig.value)
        assertTrue(prefs.getBoolean("defaults_v3_applied", false))

        // The flag is now set, so a later view model reads these new values back unchanged instead
        // of migrating again.
        newViewModel().apply {
            setDiameter(6f)
            setWeight(0.2f)
        }
        assertEquals(ProjectileConfig(diameterMm = 6f, weightG = 0.2f), newViewModel().projectileConfig.value)
    }

    @Test
    fun adjustAndSetClampAndRecalculateTheCurrentRecord() {
        val viewModel = newViewModel()
        viewModel.simulateTestShot(100f)
        // Three steps of 0.01 land on exactly 0.03f. A step of -0.05 clamps at 0 instead of going
        // negative.
        repeat(3) { viewModel.adjustDiameter(0.01f) }
        assertEquals(0.03f, viewModel.projectileConfig.value.diameterMm)
        viewModel.adjustDiameter(-0.05f)
        assertEquals(0f, viewModel.projectileConfig.value.diameterMm)
        viewModel.adjustWeight(0.01f)
        assertEquals(0.01f, viewModel.projectileConfig.value.weightG)

        // The current record is 100 m/s. At 0.2 g that gives ½ · 0.0002 kg · 100² = 1.0 J.
        viewModel.setWeight(0.2f)
        assertEquals(1.0f, viewModel.currentRecord.value.energyJ, 1e-4f)
        // 6 mm spreads 1.0 J over π · 0.3² ≈ 0.2827 cm², which is about 3.537 J/cm².
        viewModel.setDiameter(6f)
        assertEquals(3.537f, viewModel.currentRecord.value.energyDensityJcm2, 0.001f)
        // Values out of range clamp to 30 mm and 50 g.
        viewModel.setDiameter(31f)
        viewModel.setWeight(60f)
        assertEquals(ProjectileConfig(diameterMm = 30f, weightG = 50f), viewModel.projectileConfig.value)
        // The history keeps the figures the shot was taken with.
        assertEquals(0f, viewModel.historyRecords.value.single().energyJ)
    }

    @Test
    fun shotsGoNewestFirstWithARateOfFire() {
        // The view model times shots by the wall clock, so the test waits for real.
        val viewModel = newViewModel()
        // Three shots: the second 100 ms after the first, then a 1.6 s pause before the third.
        viewModel.simulateTestShot(90f)
        Thread.sleep(100)
        viewModel.simulateTestShot(95f)
        Thread.sleep(1600)
        viewModel.simulateTestShot(99f)

        assertEquals(99f, viewModel.currentRecord.value.speedMs)
        val history = viewModel.historyRecords.value
        // Ids count up from 1, while the list puts the newest first.
        assertEquals(listOf(3, 2, 1), history.map { it.id })
        assertEquals(listOf(99f, 95f, 90f), history.map { it.speedMs })
        // About 100 ms apart gives up to 10 rounds/s; the first shot and one after a long pause give none.
        assertTrue(history[1].roundsPerSec in 5f..10f)
        assertEquals(0f, history[0].roundsPerSec)
        assertEquals(0f, history[2].roundsPerSec)
    }

    @Test
    fun clearHistoryStartsIdsAgain() {
        val viewModel = newViewModel()
        viewModel.simulateTestShot()
        viewModel.simulateTestShot()
        // Clearing also resets the id counter, so the next shot is id 1 again.
        viewModel.clearHistory()
        assertTrue(viewModel.historyRecords.value.isEmpty())
        viewModel.simulateTestShot()
        assertEquals(1, viewModel.historyRecords.value.single().id)
    }
}
