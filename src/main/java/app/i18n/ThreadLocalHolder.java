package app.i18n;

import androidx.appcompat.app.p_2;

public abstract class ThreadLocalHolder
{

    /**
     * Each thread sees only the value it set itself, or null.
     */
    public static final ThreadLocal current = new ThreadLocal<>();

    public ThreadLocalHolder()
    {
    }

    public static TranslationLog.TranslationScope getCurrent()
    {
        p_2.a(current.get());
        return null;
    }

}
