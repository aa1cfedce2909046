package app.i18n;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslationLog
{
    /**
     * Table, column and company names of the translation being logged, kept per thread.
     */
    public static class TranslationScope
    {

        public String company;
        public String tableName;
        public String columnName;

        public TranslationScope(String s, String s1, String s2)
        {
            super();
            company = s;
            tableName = s1;
            columnName = s2;
        }
    }

    public static abstract class Marker
    {
    }

    /**
     * Each thread reads only its own values here, and reads null until it sets one.
     */
    public static final ThreadLocal currentProvider = new ThreadLocal();
    public static final ThreadLocal currentTable = new ThreadLocal();
    public static final ThreadLocal currentColumn = new ThreadLocal();
    public static final ThreadLocal currentScope = new ThreadLocal();

    protected static final Logger logger = LoggerFactory.getLogger(TranslationLog.class);

    public TranslationLog()
    {
    }

    public static Column getCurrentColumn()
    {
        return (Column)currentColumn.get();
    }

    public static Marker getCurrentProvider()
    {
        return (Marker)currentProvider.get();
    }

    public static Table getCurrentTable()
    {
        return (Table)currentTable.get();
    }

    public static void logTranslations(Map map, Map map1, Map map2)
    {
        // The thread's hash code starts every line, so lines from one call can be grouped in an
        // interleaved log.
        int i = Thread.currentThread().hashCode();
        Table table = getCurrentTable();
        Column column = getCurrentColumn();
        // Company and table fall back together when no table is set, while the column falls back
        // on its own. With a table "orders" and no column, the scope is "[orders,
        // column-unknown]".
        String s = table != null ? table.getCompany() : "company-unknown";
        String s1 = table != null ? table.getName() : "table-unknown";
        String s2 = column != null ? column.getName() : "column-unknown";
        // The scope is stored on the calling thread before any line is written.
        setCurrentScope(new TranslationScope(s, s1, s2));
        // Gives e.g. "[orders, qty]" for table "orders" and column "qty".
        String s3 = (new StringBuffer("[" + s1 + ", " + s2 + "]")).toString();
        logger.info((new StringBuilder(String.valueOf(i))).append(" ").append(s).append(" ").append(s3).toString());
        logger.info((new StringBuilder(String.valueOf(i))).append(" : currentI18n = ").append(map).toString());
        logger.info((new StringBuilder(String.valueOf(i))).append(" : oldI18n     = ").append(map1).toString());
        logger.info((new StringBuilder(String.valueOf(i))).append(" : newI18n     = ").append(map2).toString());
        getCurrentProvider();
        logger.info((new StringBuilder(String.valueOf(i))).append(" : custom      = company-custom-translations-unknown").toString());
    }

    /**
     * Logs that a flavour translation replaces a different, non-empty value, in the scope set by the last
     * logTranslations call of this thread.
     */
    public static void reportConflict()
    {
        TranslationScope scope = (TranslationScope)currentScope.get();
        String s = scope != null ? scope.company + " [" + scope.tableName + ", " + scope.columnName + "]" : "scope-unknown";
        logger.warn((new StringBuilder(String.valueOf(Thread.currentThread().hashCode()))).append(" : translation conflict in ").append(s).toString());
    }

    private static void setCurrentScope(TranslationScope translationscope)
    {
        currentScope.set(translationscope);
    }
}
