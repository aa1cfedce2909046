package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import app.settings.Flags;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.ScheduledPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredMultiPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredPluginType;

import app.model.ItemList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Contains the complete configuration for application launcher.
 */
@Root(name = "configuration", strict = false)
@Namespace(reference = "http://www.vendor.example/schema/configuration")
public class ConfigurationType {

    /**
     * References to specific application flavour.
     */
    @Element(name = "appRefs", required = false)
    private AppRefsType appRefs;

    /**
     * Application proxy settings.
     */
    @Element(name = "proxies", required = false)
    private ProxiesType proxies;

    /**
     * Boolean, so an absent attribute stays null, which isGenerate reports as false.
     */
    @Attribute(name = "generate", required = false)
    protected Boolean generate;

    /**
     * Primitive flags, so an absent attribute leaves them false. The same holds for hiddenSso and
     * hiddenLauncher.
     */
    @Attribute(name = "hiddenUi", required = false)
    private boolean hiddenUi;

    @Attribute(name = "hiddenSso", required = false)
    private boolean hiddenSso;

    @Attribute(name = "hiddenLauncher", required = false)
    private boolean hiddenLauncher;

    /**
     * When the tables element is absent, the initial empty list is kept. The same holds for roles,
     * filters and plugins.
     */
    @ElementList(name = "tables", entry = "table", empty = false, required = false)
    protected List<TableType> tables = new ArrayList<TableType>();

    @ElementList(name = "roles", entry = "role", empty = false, required = false)
    protected List<RoleType> roles = new ArrayList<RoleType>();

    /**
     * Optional replication filters definitions.
     */
    @ElementList(name = "replicationFilters", entry = "replicationFilter", required = false, empty = false)
    protected List<ReplicationFilterType> replicationFilters = new ArrayList<ReplicationFilterType>();

    /**
     * Purge filters definition.
     */
    @ElementList(name = "purgeFilters", entry = "purgeFilter", required = false, empty = false)
    protected List<PurgeFilterType> purgeFilters = new ArrayList<PurgeFilterType>();

    /**
     * Each child of the plugins element is bound by its element name: scheduled to
     * ScheduledPluginType, triggered to TriggeredPluginType, triggeredMulti to
     * TriggeredMultiPluginType. Inline means the entries sit directly under the plugins path with
     * no further wrapper.
     */
    @ElementListUnion({
            @ElementList(name = "", type = ScheduledPluginType.class, entry = "scheduled", inline = true, required = false, empty = false),
            @ElementList(name = "", type = TriggeredPluginType.class, entry = "triggered", inline = true, required = false, empty = false),
            @ElementList(name = "", type = TriggeredMultiPluginType.class, entry = "triggeredMulti", inline = true, required = false, empty = false)})
    @Path("plugins")
    protected List<BasePluginType> plugins = new ArrayList<BasePluginType>();

    /**
     * Hidden state flags from configuration.xml.
     *
     * @return Configuration hidden state flags set.
     */
    public Flags getHiddenState() {
        // A new Flags is built on every call from the three hidden attributes, so changes to the
        // returned object do not reach these fields.
        return new Flags(hiddenUi, hiddenSso, hiddenLauncher);
    }

    /**
     * Generate configuration getter.
     *
     * @return Generate configuration flag.
     */
    public boolean isGenerate() {
        // Null, meaning no generate attribute, counts as false.
        return Boolean.TRUE.equals(generate);
    }

    /**
     * To application refs.
     *
     * @return Application refs.
     */
    public ItemList toAppRefs() {
        // A missing appRefs element gives the refs of an empty AppRefsType. The orElse argument is
        // built on every call, even when appRefs is set.
        return Optional.ofNullable(appRefs).orElse(new AppRefsType()).toAppRefs();
    }

    /**
     * To table templates.
     *
     * @param content Application content.
     * @return Table templates.
     */
    public List<TableTemplate> toTableTemplates(ApplicationContent content) {
        // One template per table, in document order.
        List<TableType> source = getTables();
        List<TableTemplate> result = new ArrayList<TableTemplate>(source.size());
        for (TableType tableType : source) {
            result.add(tableType.toTable(content));
        }
        return result;
    }

    /**
     * AppRefs getter.
     *
     * @return The application refs.
     */
    public AppRefsType getAppRefs() {
        return appRefs;
    }

    /**
     * Plugins getter.
     *
     * @return List of plugins.
     */
    public List<BasePluginType> getPlugins() {
        return plugins;
    }

    /**
     * Proxy configuration getter.
     *
     * @return Proxy configuration.
     */
    public ProxiesType getProxies() {
        return proxies;
    }

    /**
     * Purge filters getter.
     *
     * @return List of purge filters.
     */
    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    /**
     * Replication filters getter.
     *
     * @return List of replication filters.
     */
    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    /**
     * Application roles getter.
     *
     * @return List of roles.
     */
    public List<RoleType> getRoles() {
        return roles;
    }

    /**
     * Table types getter. Contains list of tables in application.
     *
     * @return List of table types.
     */
    public List<TableType> getTables() {
        return tables;
    }

    /**
     * Hidden launcher getter.
     *
     * @return Hidden launcher flag.
     */
    public boolean isHiddenLauncher() {
        return hiddenLauncher;
    }

    /**
     * Hidden sso getter.
     *
     * @return Hidden sso flag.
     */
    public boolean isHiddenSso() {
        return hiddenSso;
    }

    /**
     * Hidden ui getter.
     *
     * @return Hidden ui flag.
     */
    public boolean isHiddenUi() {
        return hiddenUi;
    }

    /**
     * AppRefs setter.
     *
     * @param appRefs Application refs.
     */
    public void setAppRefs(AppRefsType appRefs) {
        this.appRefs = appRefs;
    }

    /**
     * Generate configuration flag setter.
     *
     * @param generate Generate flag.
     */
    public void setGenerate(Boolean generate) {
        this.generate = generate;
    }

    /**
     * Hidden launcher setter.
     *
     * @param hiddenLauncher Hidden launcher flag.
     */
    public void setHiddenLauncher(boolean hiddenLauncher) {
        this.hiddenLauncher = hiddenLauncher;
    }

    /**
     * Hidden sso setter.
     *
     * @param hiddenSso Hidden sso flag.
     */
    public void setHiddenSso(boolean hiddenSso) {
        this.hiddenSso = hiddenSso;
    }

    /**
     * Hidden ui setter.
     *
     * @param hiddenUi Hidden ui flag.
     */
    public void setHiddenUi(boolean hiddenUi) {
        this.hiddenUi = hiddenUi;
    }
}
