/*
 * Keeps a static, untyped thread-local whose value getCurrent casts to
 * TranslationLog.TranslationScope.
 */
package app.i18n;

public abstract class ThreadLocalHolder
{

    public static final ThreadLocal current = new ThreadLocal<>();

    public ThreadLocalHolder()
    {
    }

    public static TranslationLog.TranslationScope getCurrent()
    {
        return (TranslationLog.TranslationScope)current.get();
    }

}
