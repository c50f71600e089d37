package co.dravavik.causacion

import kotlin.math.roundToLong

// rounding to 4/2 decimal places; ties round up, as Math.round does
internal fun round4(value: Double) = (value * 10_000).roundToLong() / 10_000.0
/**
 * e.g. 12.3456 becomes 1234.56, rounds to 1235, giving 12.35.
 */
internal fun round2(value: Double) = (value * 100).roundToLong() / 100.0

// extension forms for DraftMath, under their own JVM names
@JvmName("round4Of") internal fun Double.round4() = round4(this)
@JvmName("round2Of") internal fun Double.round2() = round2(this)
