/*
 * The figures each record and card rest on: record building, speed and density formatting, and
 * the clamping of the projectile settings.
 */
package com.telledor.chronograph.util

import com.telledor.chronograph.model.ProjectileConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class BallisticsCalculatorTest {
    /**
     * At 100 m/s these settings give 1.0 J and about 3.537 J/cm².
     */
    private val config = ProjectileConfig(diameterMm = 6f, weightG = 0.2f)

    @Test
    fun createRecordWorksOutEnergyAndDensity() {
        val record = BallisticsCalculator.createRecord(id = 1, speedMs = 100f, config = config, roundsPerSec = 5f, distanceFt = 65.6f)
        // 100 m/s × 3.2808 ft/m ≈ 328.08 fps.
        assertEquals(328.08f, record.speedFps, 0.01f)
        assertEquals(1.0f, record.energyJ, 1e-4f)
        assertEquals(3.537f, record.energyDensityJcm2, 0.001f)
        assertEquals(5f, record.roundsPerSec)
        assertEquals(65.6f, record.distanceFt)
    }

    @Test
    fun createRecordClampsSpeedAndZeroesMissingInputs() {
        // A speed of 5 is raised to the 10 m/s floor.
        assertEquals(10f, BallisticsCalculator.createRecord(id = 1, speedMs = 5f, config = config).speedMs)
        val fast = BallisticsCalculator.createRecord(id = 2, speedMs = 3100f, config = config)
        assertEquals(3100f, fast.speedMs)
        // 3100 m/s keeps its value, but its fps, about 10170, is capped at 9999.
        assertEquals(9999f, fast.speedFps)
        val none = BallisticsCalculator.createRecord(id = 3, speedMs = -1f, config = config)
        // A negative speed zeroes every figure instead of being raised to 10.
        assertEquals(listOf(0f, 0f, 0f, 0f), listOf(none.speedMs, none.speedFps, none.energyJ, none.energyDensityJcm2))
        val noWeight = BallisticsCalculator.createRecord(id = 4, speedMs = 100f, config = config.copy(weightG = 0f))
        assertEquals(listOf(0f, 0f), listOf(noWeight.energyJ, noWeight.energyDensityJcm2))
        val noDiameter = BallisticsCalculator.createRecord(id = 5, speedMs = 100f, config = config.copy(diameterMm = 0f))
        // Without a diameter the energy is still worked out; only the density, which needs an
        // area, is 0.
        assertEquals(listOf(1f, 0f), listOf(noDiameter.energyJ, noDiameter.energyDensityJcm2))
    }

    @Test
    fun formatSpeed() {
        // 0 shows as --, and 3.2 shows as the 10.0 floor. Values below 1000 keep one decimal.
        // 999.96 rounds up to 1000 and, like 1234.5 → 1235, has no decimal.
        assertEquals("--", BallisticsCalculator.formatSpeed(0f))
        assertEquals("10.0", BallisticsCalculator.formatSpeed(3.2f))
        assertEquals("87.3", BallisticsCalculator.formatSpeed(87.26f))
        assertEquals("1000", BallisticsCalculator.formatSpeed(999.96f))
        assertEquals("1235", BallisticsCalculator.formatSpeed(1234.5f))
    }

    @Test
    fun formatEnergyDensity() {
        // NaN and negatives show as 0.00. Two decimals apply below 10⁴; at or above it the form is
        // a mantissa with ×10⁴. 9999.999 rounds to 10000, so it takes that form.
        assertEquals("0.00", BallisticsCalculator.formatEnergyDensity(Float.NaN))
        assertEquals("0.00", BallisticsCalculator.formatEnergyDensity(-1f))
        assertEquals("3.54", BallisticsCalculator.formatEnergyDensity(3.537f))
        assertEquals("1.21×10⁴", BallisticsCalculator.formatEnergyDensity(12100f))
        assertEquals("1.00×10⁴", BallisticsCalculator.formatEnergyDensity(9999.999f))
    }

    @Test
    fun projectileSettingsClampAndRound() {
        // The diameter rounds to two decimals (7.999 to 8.0) and stays within 0 to 30.
        assertEquals(8.0f, ProjectileConfig.sanitizeDiameter(7.999f))
        assertEquals(30f, ProjectileConfig.sanitizeDiameter(31f))
        assertEquals(0f, ProjectileConfig.sanitizeDiameter(-2f))
        // The weight rounds to two decimals and is capped at 50; 0 stays 0.
        assertEquals(50f, ProjectileConfig.sanitizeWeight(60f))
        assertEquals(0.26f, ProjectileConfig.sanitizeWeight(0.257f))
        assertEquals(0f, ProjectileConfig.sanitizeWeight(0f))
    }
}
