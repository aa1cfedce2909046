/*
 * Logs translation maps together with the table and column in effect on the calling thread.
 * Thread-locals hold the current provider, table, column and scope. logTranslations reads the
 * table and column, falls back to "-unknown" placeholders, stores a TranslationScope in
 * currentScope and writes info lines tagged with the thread's hash code. reportConflict reads that
 * scope back, so it only names a scope after logTranslations has run on the same thread.
 */
package app.i18n;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslationLog
{
    /**
     * Holds the company, table and column names that logTranslations computed, so that later
     * warnings on the thread can name them.
     */
    public static class TranslationScope
    {

        public String company;
        public String tableName;
        public String columnName;

        public TranslationScope(String company, String tableName, String columnName)
        {
            super();
            this.company = company;
            this.tableName = tableName;
            this.columnName = columnName;
        }
    }

    public static abstract class Marker
    {
    }

    /**
     * The thread-locals are raw, and the getters cast what they return, so a value of another type
     * stored here makes them throw ClassCastException.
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

    public static void logTranslations(Map currentI18n, Map oldI18n, Map newI18n)
    {
        // Prefixes every line so that lines from concurrent threads can be grouped; hash codes are
        // not guaranteed to be unique across threads.
        int threadHash = Thread.currentThread().hashCode();
        Table table = getCurrentTable();
        Column column = getCurrentColumn();
        String company = table != null ? table.getCompany() : "company-unknown";
        String tableName = table != null ? table.getName() : "table-unknown";
        String columnName = column != null ? column.getName() : "column-unknown";
        // Stored before any logging and never cleared here, so it stays in effect until the
        // thread's next logTranslations call.
        setCurrentScope(new TranslationScope(company, tableName, columnName));
        // For example, table "orders" and column "title" give "[orders, title]".
        String scope = (new StringBuffer("[" + tableName + ", " + columnName + "]")).toString();
        logger.info((new StringBuilder(String.valueOf(threadHash))).append(" ").append(company).append(" ").append(scope).toString());
        logger.info((new StringBuilder(String.valueOf(threadHash))).append(" : currentI18n = ").append(currentI18n).toString());
        logger.info((new StringBuilder(String.valueOf(threadHash))).append(" : oldI18n     = ").append(oldI18n).toString());
        logger.info((new StringBuilder(String.valueOf(threadHash))).append(" : newI18n     = ").append(newI18n).toString());
        getCurrentProvider();
        logger.info((new StringBuilder(String.valueOf(threadHash))).append(" : custom      = company-custom-translations-unknown").toString());
    }

    /**
     * Logs that a flavour translation replaces a different, non-empty value, in the scope set by the last
     * logTranslations call of this thread.
     */
    public static void reportConflict()
    {
        TranslationScope scope = (TranslationScope)currentScope.get();
        // For example, company "acme" with table "orders" and column "title" gives "acme [orders,
        // title]"; with no earlier logTranslations on this thread it gives "scope-unknown".
        String scopeName = scope != null ? scope.company + " [" + scope.tableName + ", " + scope.columnName + "]" : "scope-unknown";
        logger.warn((new StringBuilder(String.valueOf(Thread.currentThread().hashCode()))).append(" : translation conflict in ").append(scopeName).toString());
    }

    private static void setCurrentScope(TranslationScope scope)
    {
        currentScope.set(scope);
    }
}
