package platform

/**
 * Platform-specific operations with a base implementation that works on any JVM; subclasses use
 * the platform's own API where it is known to be present.
 */
open class PlatformSupport {

    /**
     * Adds [exception] to the suppressed exceptions of [cause] through Throwable.addSuppressed,
     * looked up by reflection; does nothing where the runtime has no such method.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        addSuppressedMethod?.invoke(cause, exception)
    }

    private companion object {
        val addSuppressedMethod = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
    }
}
