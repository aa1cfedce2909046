/*
 * Exposes the platform line separator, read once from system properties.
 */
package regex

internal object LineSeparators {
    @JvmField
    val lineSeparator: String = System.getProperty("line.separator")!!
}
