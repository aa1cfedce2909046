package app.units

// Time units are directly supported by java TimeUnit enum.
fun convert(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit) : Long {
    // Truncates (1500 ms gives 1 s) and clamps overflow to Long limits.
    return targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)
}
