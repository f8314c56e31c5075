/*
 * Holds projectile diameter and weight, with helpers that clamp input to fixed ranges and keep two
 * decimals.
 */
package com.telledor.chronograph.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

data class ProjectileConfig(
    val diameterMm: Float = 0f,
    val weightG: Float = 0f
) {
    /**
     * The data class constructor does not apply these bounds; only the sanitize helpers use them.
     */
    companion object {
        const val MIN_DIAMETER = 0f
        const val MAX_DIAMETER = 30f
        const val MIN_WEIGHT = 0f
        const val MAX_WEIGHT = 50f

        /**
         * Clamps to 0..30 mm, returns 0 for a non-positive result, then rounds; e.g. 7.999f
         * becomes 8.0 and 31f becomes 30.0.
         */
        fun sanitizeDiameter(value: Float): Float {
            val clamped = value.coerceIn(MIN_DIAMETER, MAX_DIAMETER)
            if (clamped <= 0f) return 0f
            // Round to two decimals via the formatted text
            return BigDecimal(String.format(Locale.US, "%.2f", clamped)).setScale(2, RoundingMode.HALF_UP).toFloat()
        }

        fun sanitizeWeight(value: Float): Float {
            // Same steps as sanitizeDiameter over 0..50 g; e.g. 60f clamps to 50.0.
            val clamped = value.coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            if (clamped <= 0f) return 0f
            // Round to two decimals via the formatted text
            return BigDecimal(String.format(Locale.US, "%.2f", clamped)).setScale(2, RoundingMode.HALF_UP).toFloat()
        }
    }
}
