package app.util.compat

import android.os.Build
import platform.PlatformSupport

/**
 * Uses [Throwable.addSuppressed] when the runtime SDK level allows it,
 * otherwise falls back to the base implementation.
 */
abstract class ThrowableSuppressionHandler : PlatformSupport() {

    /**
     * @param version <=> [Build.VERSION.SDK_INT] of
     *          Android API level.
     *
     *  Below KitKat [Throwable.addSuppressed] is unavailable.
     */
    private fun isSdkAtLeast(version: Int): Boolean =
        BuildVersion.SDK_INT?.let {
            // An unknown SDK level counts as new enough, so off Android addSuppressed is called
            // directly.
            it >= version
        } ?: true // SDK level unknown, e.g. not running on Android

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT))
            cause.addSuppressed(exception)
        else
            super.addSuppressed(cause, exception)
    }

    /**
     *  @property SDK_INT Android SDK level read by reflection,
     *          or null when it is unavailable or not positive.
     */
    private object BuildVersion {
        @JvmField
        val SDK_INT: Int? = try {
            // Reading the field by reflection avoids a hard dependency on Build. A missing class
            // or field, or a non-Int value, gives null.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (ignored: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
