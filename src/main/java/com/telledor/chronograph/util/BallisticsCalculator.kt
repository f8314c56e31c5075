/*
 * Turns chronograph speed readings into ballistic figures and display text. createRecord clamps
 * the measured m/s speed and derives fps. It then feeds the speed and the ProjectileConfig weight
 * into the kinetic-energy formula, and that energy with the diameter into the energy-density
 * formula, storing all of it in a ChronographRecord. The format functions work apart from
 * createRecord and always use the US locale, so the decimal separator is a dot. The object holds
 * no state.
 */
package com.telledor.chronograph.util

import com.telledor.chronograph.model.ChronographRecord
import com.telledor.chronograph.model.ProjectileConfig

/**
 * 弹道计算工具
 * 提供弹速换算、能量计算等核心弹道学计算
 *
 * 单位约定:
 * - speed: m/s (内部存储)
 * - weight: g
 * - diameter: mm
 * - energy: Joules (焦耳)
 * - energyDensity: J/cm²
 */
object BallisticsCalculator {

    /** 常规弹速下限 m/s (≈33fps) */
    const val MIN_SPEED = 10f
    /** 常规弹速上限 m/s */
    const val MAX_SPEED = 9999f
    /** 米秒转英尺秒系数 */
    const val FPS_CONVERSION_FACTOR = 3.2808f
    /** π 常量 - 用于圆形截面积计算 */
    const val PI_VALUE = 3.1415f

    // ==================== 单位换算 ====================

    /** m/s 转 fps */
    fun toFps(speedMs: Float): Float = speedMs * FPS_CONVERSION_FACTOR

    /**
     * 格式化弹速显示
     * @param speed 弹速 m/s
     * @param defaultPlaceholder 无效数据占位符，默认 "--"
     * @return 格式化后的字符串
     */
    fun formatSpeed(speed: Float, defaultPlaceholder: String = "--"): String {
        // Zero and negative speeds show the placeholder; a positive value below 10 is raised to
        // MIN_SPEED, so 3.2 displays as 10.0.
        if (speed <= 0f) return defaultPlaceholder
        
        // 限制在有效范围内
        val clampedSpeed = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        
        // 四舍五入到小数点后1位，处理 .9 进位问题
        return if (clampedSpeed < 1000f) {
            // 确保使用四舍五入而不是强制进位
            val formatted = String.format(java.util.Locale.US, "%.1f", clampedSpeed)
            // 如果格式化后变成 1000.0，说明是 999.95+ 的情况，显示 1000
            if (formatted.startsWith("1000")) "1000" else formatted
        } else {
            // 大于 1000 显示整数
            val decimal = java.math.BigDecimal(clampedSpeed.toDouble())
            // HALF_UP to scale 0 gives whole numbers, for example 1234.5 becomes 1235.
            decimal.setScale(0, java.math.RoundingMode.HALF_UP).toInt().toString()
        }
    }

    /**
     * 格式化能量密度显示
     * 超过10000使用科学计数法 (如 1.21×10³)
     * @param energyDensity 能量密度 J/cm²
     * @return 格式化后的字符串
     */
    fun formatEnergyDensity(energyDensity: Float): String {
        // NaN, infinite, zero and negative densities all display as 0.00.
        if (energyDensity.isInfinite() || energyDensity.isNaN() || energyDensity <= 0) {
            return "0.00"
        }
        
        // 小于 10000 显示普通数字 (保留2位小数)
        if (energyDensity < 10000f) {
            val formatted = String.format(java.util.Locale.US, "%.2f", energyDensity)
            // 如果四舍五入后等于10000.00，应该走科学计数法
            if (formatted != "10000.00") {
                return formatted
            }
        }
        
        // 大于等于 10000 使用科学计数法 (保留2位小数尾数)
        // 格式: 1.21×10³
        val scientific = String.format(java.util.Locale.US, "%.2e", energyDensity)
        // For 12100, %.2e yields 1.21e+04; the split gives mantissa 1.21 and exponent text +04,
        // which toIntOrNull reads as 4, so the result is 1.21×10⁴.
        val parts = scientific.split("[eE]".toRegex())
        if (parts.size == 2) {
            val mantissa = parts[0]
            val exponent = parts[1].toIntOrNull()
            if (exponent != null) {
                val superscript = toSuperscript(exponent)
                return "$mantissa×10$superscript"
            }
        }
        // Reached only when the exponent text does not parse as an Int.
        return String.format(java.util.Locale.US, "%.2f", energyDensity)
    }
    
    /** 数字转上标字符串 */
    private fun toSuperscript(number: Int): String {
        // Maps each character of the decimal text, so -3 becomes ⁻³ and 12 becomes ¹²; any other
        // character is copied unchanged.
        val digits = number.toString()
        val result = StringBuilder()
        for (c in digits) {
            when (c) {
                '0' -> result.append('⁰')
                '1' -> result.append('¹')
                '2' -> result.append('²')
                '3' -> result.append('³')
                '4' -> result.append('⁴')
                '5' -> result.append('⁵')
                '6' -> result.append('⁶')
                '7' -> result.append('⁷')
                '8' -> result.append('⁸')
                '9' -> result.append('⁹')
                '-' -> result.append('⁻')
                else -> result.append(c)
            }
        }
        return result.toString()
    }

    // ==================== 能量计算 ====================

    /**
     * 计算枪口动能
     * E = 1/2 × m × v²
     * @param speedMs 弹速 (m/s)
     * @param weightG 弹丸重量 (g)
     * @return 动能 (焦耳)
     */
    fun calculateEnergyJoules(speedMs: Float, weightG: Float): Float {
        // Non-positive speed or weight gives zero energy, and calculateEnergyDensity then returns
        // zero as well. For example, 0.2 g at 100 m/s gives 0.2 × 10000 / 2000 = 1.0 J; dividing
        // by 2000 combines the one-half factor with the gram-to-kilogram step.
        if (speedMs <= 0 || weightG <= 0) return 0f
        // 动能 = 0.5 × m × v²
        // 重量g转kg: weightG / 1000
        return weightG * speedMs * speedMs / 2000f
    }

    /**
     * 计算能量密度
     * 能量密度 = 能量 / 弹丸截面积
     * @param energyJoules 动能 (焦耳)
     * @param diameterMm 弹丸直径 (mm)
     * @return 能量密度 (J/cm²)
     */
    fun calculateEnergyDensity(energyJoules: Float, diameterMm: Float): Float {
        if (energyJoules <= 0 || diameterMm <= 0) return 0f
        
        // 截面积 = π × (d/2)² = π × d² / 4
        // mm² 转 cm²: 1cm² = 100mm²
        val diameterCm = diameterMm / 10f
        val radiusCm = diameterCm / 2f
        // For a 6 mm projectile the radius is 0.3 cm and the area is 3.1415 × 0.09 ≈ 0.283 cm², so
        // 1.0 J gives about 3.54 J/cm².
        val crossSectionAreaCm2 = PI_VALUE * radiusCm * radiusCm
        
        // A diameter small enough for the float area to underflow to zero yields 0 rather than an
        // infinite density.
        return if (crossSectionAreaCm2 > 0) energyJoules / crossSectionAreaCm2 else 0f
    }

    // ==================== 综合计算 ====================

    /**
     * 完整的弹道数据计算
     * @param id 记录ID
     * @param speedMs 弹速 (m/s)
     * @param config 弹丸配置
     * @param roundsPerSec 射速 (发/秒)
     * @param distanceFt 距离 (英尺)
     * @return 弹道记录
     */
    fun createRecord(
        id: Int,
        speedMs: Float,
        config: ProjectileConfig,
        roundsPerSec: Float = 0f,
        distanceFt: Float = 0f,
        deviceAddress: String = "",
        deviceName: String = ""
    ): ChronographRecord {
        // 确保弹速在有效范围内
        val clampedSpeed = if (speedMs > 0) {
            // Positive readings are clamped to 10–9999 m/s, so 5 m/s is stored as 10; zero or
            // negative readings become 0, and energy and density become 0 with them.
            speedMs.coerceIn(MIN_SPEED, MAX_SPEED)
        } else {
            0f
        }
        
        // Ensure fps is also in valid range
        val speedFps = if (clampedSpeed > 0) {
            // fps is clamped to the same numeric bounds, so 3100 m/s (about 10170 fps) is stored
            // as 9999 fps while speedMs stays 3100.
            toFps(clampedSpeed).coerceIn(MIN_SPEED, MAX_SPEED)
        } else {
            0f
        }
        
        // Energy comes from the clamped speed, so it matches the stored speedMs.
        val energy = calculateEnergyJoules(clampedSpeed, config.weightG)
        val energyDensity = calculateEnergyDensity(energy, config.diameterMm)
        
        // roundsPerSec and distanceFt go into the record unchanged.
        return ChronographRecord(
            id = id,
            speedMs = clampedSpeed,
            speedFps = speedFps,
            energyJ = energy,
            energyDensityJcm2 = energyDensity,
            roundsPerSec = roundsPerSec,
            distanceFt = distanceFt,
            deviceAddress = deviceAddress,
            deviceName = deviceName
        )
    }
}
