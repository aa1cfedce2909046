package app.units

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

// Time units are directly supported by java TimeUnit enum.
fun convert(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit) : Long {
    // Truncates (1500 ms gives 1 s) and clamps overflow to Long limits.
    return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
}
