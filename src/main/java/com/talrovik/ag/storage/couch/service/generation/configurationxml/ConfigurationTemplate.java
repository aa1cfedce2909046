package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import app.model.ItemList;
import app.settings.Flags;
import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;

import message.MessageTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import schema.SchemaContext;
import schema.ValueMapper;

/**
 * Generated configuration entity.
 *
 */
public class ConfigurationTemplate {

    /**
     * App refs.
     */
    private ItemList appRefs;

    /**
     * Generated from configuration.xml.
     */
    private boolean generatedFromConfigurationXml;

    /**
     * Proxies optional configuration.
     */
    private ProxiesType proxies;

    /**
     * Table templates optional configuration.
     */
    private List<TableTemplate> tableTemplates = new ArrayList<TableTemplate>();

    /**
     * Plugin templates optional configuration.
     */
    private List<BasePluginType> pluginTemplates = new ArrayList<BasePluginType>();

    /**
     * Replication filter optional configuration.
     */
    private List<ReplicationFilterType> replicationFilters = new ArrayList<ReplicationFilterType>();

    /**
     * Purge filters optional configuration.
     */
    private List<PurgeFilterType> purgeFilters = new ArrayList<PurgeFilterType>();

    /**
     * Hidden state flags.
     */
    private Flags hiddenState = new Flags();

    /**
     * Generate migration errors.
     *
     * @param to Migrate to configuration.
     * @return List of migration errors from current {@link ConfigurationTemplate} to new {@link ConfigurationTemplate}
     */
    public List<TableException> generateMigrationErrors(ConfigurationTemplate to) {
        // Each table of this template is matched by name against the argument's tables. Tables
        // found only in the argument add no error.
        List<TableException> result = new ArrayList<>();
        List<TableTemplate> oldTables = getTableTemplates();
        List<TableTemplate> newTables = to.getTableTemplates();
        for (TableTemplate oldTable : oldTables) {
            // When names repeat, the first matching table in the argument is used.
            TableTemplate newTables1 = null;

            for (TableTemplate newTable1 : newTables) {
                if (oldTable.getName().equals(newTable1.getName())) {
                    newTables1 = newTable1;
                    break;
                }
            }

            if (newTables1 == null) {
                // A table missing from the argument yields its own missing-table error; null means
                // the removal adds nothing.
                TableException tableException = oldTable.generateMissingTableMigrationError();
                if (tableException != null) {
                    result.add(tableException);
                }
                continue;
            }
            // The matched table in the argument compares itself against this template's table of
            // the same name.
            List<TableException> tableExceptions = newTables1.generateMigrationErrors(oldTable);
            result.addAll(tableExceptions);
        }
        return result;
    }

    /**
     * App refs getter.
     *
     * @return App refs.
     */
    public ItemList getAppRefs() {
        return appRefs;
    }

    /**
     * Hidden state getter for generated templates.
     *
     * @return Hidden state flags.
     */
    public Flags getHiddenState() {
        // Starts as an empty Flags instance rather than null.
        return hiddenState;
    }

    /**
     * App refs setter.
     *
     * @param appRefs App refs.
     */
    public void setAppRefs(ItemList appRefs) {
        this.appRefs = appRefs;
    }

    /**
     * Hidden state setter for generated configuration templates.
     *
     * @param hiddenState Hidden state flags.
     */
    public void setHiddenState(Flags hiddenState) {
        this.hiddenState = hiddenState;
    }

    /**
     * Check migration from old configuration to new configuration. If old configuration contains none-compatible changes. Exception is thrown.
     *
     * @param to Migrate to configuration.
     * @throws TableException Table errors.
     */
    public void verifyMigration(ConfigurationTemplate to) throws TableException {
        // Only the first collected error is thrown and the rest are dropped. An empty list returns
        // normally.
        List<TableException> tableExceptions = generateMigrationErrors(to);

        if (!tableExceptions.isEmpty()) {
            throw tableExceptions.get(0);
        }
    }

    /**
     * Verify schema.
     *
     * @param existingTables  Existing tables.
     * @param schemaContext   Schema context.
     * @param onLauncherSide  On launcher side.
     * @return List of table exceptions.
     */
    public List<TableException> verifySchema(final List<Table> existingTables, SchemaContext schemaContext, boolean onLauncherSide) {
        // Keys and values use the APPLICATION reference format of the table name. The two maps let
        // the column pointers go from names to ids and back. With duplicate names, the last
        // table's id wins.
        Map<String, String> foreignKeyNameIdMapping = new HashMap<String, String>();
        final Map<String, String> foreignKeyIdNameMapping = new HashMap<String, String>();

        for (Table table : existingTables) {
            foreignKeyNameIdMapping.put(RefTableType.APPLICATION.formatTableToReference(table.getName()), table.getId());
            foreignKeyIdNameMapping.put(table.getId(), RefTableType.APPLICATION.formatTableToReference(table.getName()));
        }

        List<TableException> tableExceptions = new ArrayList<TableException>();
        for (TableTemplate tableTemplate : getTableTemplates()) {
            // Tables with NONE replication are never checked against the existing tables.
            if (tableTemplate.getReplicationType() == TableReplicationType.NONE) {
                continue;
            }

            Table table = null;
            // The first existing table with an equal name is used.
            for (Table table1 : existingTables) {
                if (tableTemplate.getName().equals(table1.getName())) {
                    table = table1;
                    break;
                }
            }
            if (table == null) {
                // The message ends with " on launcher side" only when onLauncherSide is true.
                tableExceptions.add(new TableException(TableException.ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                        new MessageTemplate("Table {0} does not exist {1}", tableTemplate.getName(), onLauncherSide ? " on launcher side" : "")));
            } else {
                // A new flag is created for each table template, so one table's state does not
                // carry into the next.
                final AtomicBoolean LOGGED = new AtomicBoolean(false);
                try {
                    // Resolve referenced table names to ids; the first unknown reference aborts the verification
                    TablesGeneratorUtil.populatePointerSettings(tableTemplate.getColumns(), new ValueMapper<String, String>() {
                        @Override
                        public String apply(String id) {
                            String result = foreignKeyNameIdMapping.get(id);
                            if (result == null && !LOGGED.get()) {
                                LOGGED.set(true);
                                throw new NullPointerException();
                            }
                            return result;
                        }
                    });
                    // The finally block maps ids back to names even when the mapping above or
                    // verifySchema throws, so the columns hold name references again afterwards.
                    tableExceptions.addAll(tableTemplate.verifySchema(table));
                } finally {
                    // Restore the referenced table names
                    TablesGeneratorUtil.populatePointerSettings(tableTemplate.getColumns(), new ValueMapper<String, String>() {
                        @Override
                        public String apply(String id) {
                            return foreignKeyIdNameMapping.get(id);
                        }
                    });
                }
            }
        }
        return tableExceptions;
    }

    /**
     * PluginTemplates getter.
     *
     * @return Plugin templates.
     */
    public List<BasePluginType> getPluginTemplates() {
        return pluginTemplates;
    }

    /**
     * Proxies getter.
     *
     * @return Proxies.
     */
    public ProxiesType getProxies() {
        return proxies;
    }

    /**
     * Purge filters getter.
     *
     * @return Purge filters.
     */
    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    /**
     * Replication filters getter.
     *
     * @return Replication filters.
     */
    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    /**
     * Table templates getter.
     *
     * @return the table templates
     */
    public List<TableTemplate> getTableTemplates() {
        return tableTemplates;
    }

    /**
     * Generated from configuration.xml getter.
     *
     * @return Generated from configuration.xml flag.
     */
    public boolean isGeneratedFromConfigurationXml() {
        return generatedFromConfigurationXml;
    }

    /**
     * Generated from configuration.xml setter.
     *
     * @param generatedFromConfigurationXml Generated from configuration.xml flag.
     */
    public void setGeneratedFromConfigurationXml(boolean generatedFromConfigurationXml) {
        this.generatedFromConfigurationXml = generatedFromConfigurationXml;
    }

    /**
     * PluginTemplates setter.
     *
     * @param pluginSettings Plugin templates.
     */
    public void setPluginTemplates(List<BasePluginType> pluginSettings) {
        this.pluginTemplates = pluginSettings;
    }

    /**
     * Proxies setter.
     *
     * @param proxies Proxies.
     */
    public void setProxies(ProxiesType proxies) {
        this.proxies = proxies;
    }

    /**
     * Purge filters setter.
     *
     * @param purgeFilterSettings Purge filters.
     */
    public void setPurgeFilters(List<PurgeFilterType> purgeFilterSettings) {
        this.purgeFilters = purgeFilterSettings;
    }

    /**
     * Replication filters setter.
     *
     * @param filterSettings Replication filters.
     */
    public void setReplicationFilters(List<ReplicationFilterType> filterSettings) {
        this.replicationFilters = filterSettings;
    }

    /**
     * Table templates setter.
     *
     * @param tableSettings the table templates
     */
    public void setTableTemplates(List<TableTemplate> tableSettings) {
        this.tableTemplates = tableSettings;
    }
}
