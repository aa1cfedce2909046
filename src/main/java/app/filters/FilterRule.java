package app.filters;

/**
 * A purge filter of configuration.xml (purgeFilters/purgeFilter): the documents of its app and
 * tables that match its condition are purged from the local database.
 */
public class FilterRule extends ConfigEntry {
}
