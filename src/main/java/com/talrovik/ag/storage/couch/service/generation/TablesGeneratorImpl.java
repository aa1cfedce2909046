/*
 * Turns an application archive into table, role and configuration templates, and reads application
 * metadata such as version and icon. summarizeApplicationContent walks each archive entry once and
 * sorts it by path into an ApplicationContent: layout XML, configuration.xml, webMvc.json and
 * string resources, plus initial data and attachments when the constructor flag allows them. With
 * graphics enabled it also records drawables and scans layout and control XML.
 * generateConfigurationTemplate then builds a template either from a configuration that asks for
 * generation, or by deriving one table per data request from widgets found in the layouts.
 * loadAppDescription reopens the archive through its supplier up to three times: for common
 * settings, for a density-specific icon, and for fallback icon paths.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;
import com.talrovik.ag.storage.couch.service.generation.parsers.widgets.ConfigurationSetXmlParser;
import com.talrovik.ag.storage.couch.service.generation.parsers.widgets.DomConfigurationSetXmlParser;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FilteredZipApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;

import message.MessageTemplate;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates tables from an application zip file.
 */
public class TablesGeneratorImpl implements  TablesGenerator {

    /**
     * Fallback icon path, checked in the last pass of loadAppDescription next to the older assets
     * location.
     */
    public static final String APP_ICON = "drawable-hdpi/appIcon.png";
    public static final String APP_ICON_IMAGE = "appIcon.png";
    /**
     * Key in the common settings map, read as a Boolean into the description's apk flag.
     */
    public static final String COMMON_SETTINGS_IS_APK = "isApk";
    /**
     * Path of the common settings entry inside the archive; loadAppDescription filters the archive
     * down to this one entry.
     */
    public static final String COMMON_SETTINGS = "settings/common.xml";
    /**
     * Logger for this class and descendants
     */
    protected final Logger logger = LoggerFactory.getLogger(TablesGeneratorImpl.class);
    /**
     * MessageFormat template where {0} is the application name, so the name "demo" gives
     * "assets/demo.png".
     */
    private static final String APP_ICON_OLD = "assets/{0}.png";
    /**
     * Group 1 is the drawable folder with its optional qualifier and group 4 the file name without
     * its last extension, so "drawable-hdpi/a.b.png" gives "drawable-hdpi" and "a.b"; the file
     * part is optional, so "drawable/" also matches with group 4 null.
     */
    private static final Pattern DRAWABLE_PATTERN = Pattern.compile("(drawable(-\\w+)?)/(([\\w\\.]+)\\.\\w+)?");
    /**
     * Group 2 is the language qualifier: "values-de/strings.xml" gives "de", while
     * "values/strings.xml" gives null, which callers turn into an empty string.
     */
    private static final Pattern RESOURCES_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/strings\\.xml");
    private static final Pattern DATA_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/data\\.xml");
    /**
     * Group 3 takes everything below dataAttachments, subfolders included, because it matches any
     * characters.
     */
    private static final Pattern DATA_ATTACHMENTS_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/dataAttachments/(.+)");
    private static final String COMMON_SETTINGS_APP_VERSION = "app_version";
    private static final String COMMON_SETTINGS_LAUNCHER_VERSION = "min_client_version";
    private static final String COMMON_SETTINGS_RESOURCE_FLAVOUR = "flavour";
    private static final String COMMON_SETTINGS_RESOURCE_APPLICATION = "appName";
    private static final String DIRECTORY_NAME_LAYOUT = "layout";
    private static final String DIRECTORY_NAME_CONTROL = "control";
    private static final String CONFIGURATION_FILE = "database/configuration.xml";
    private static final String WEBMVC_FILE = "src/web/webMvc.json";
    /**
     * Key whose value, when present, names the drawable folder that loadAppDescription tries first
     * for the icon.
     */
    private static final String COMMON_SETTINGS_MANUAL_DENSITY_OVERRIDE = "manualOverrideOfDensity";

    /**
     * One parser per generator, used both for the common settings and for extracting widgets from
     * layouts.
     */
    private final ConfigurationSetXmlParser configSetXmlParser = new DomConfigurationSetXmlParser();
    /**
     * When false, summarizeApplicationContent ignores data.xml and dataAttachments entries.
     */
    private final boolean supportInitData;

    /**
     * Default constructor.
     */
    public TablesGeneratorImpl() {
        // Defaults to leaving initial data resources out.
        this(false);
    }

    public TablesGeneratorImpl(boolean supportInitData) {
        this.supportInitData = supportInitData;
    }

    /**
     * The icon is stored under the application name with a .png suffix whatever the source entry
     * is called, so "demo" gives "demo.png"; read failures become an InvalidArchiveException that
     * names the entry.
     */
    private void applyAppIconSettings(ApplicationDescription description, FileContainer fileContainer ,String appName)
            throws InvalidArchiveException {
        description.setAppIconName(appName + ".png");
        try {
            description.setAppIconContent(fileContainer.getFileContent());
        } catch (IOException e) {
            throw new InvalidArchiveException(
                    new MessageTemplate("Exception in reading of file: {0}", fileContainer.getRelativePath()), e);
        }
    }

    /**
     * Parses the settings XML into a key map and copies selected values into the description. A
     * missing string value becomes "", a missing apk flag becomes false, and a missing density
     * override stays null, which makes loadAppDescription skip its density pass.
     */
    private void applyCommonSettings(FileContainer fileContainer, ApplicationDescription description) throws
            InvalidArchiveException {
        String path = fileContainer.getRelativePath();
        Map<String, Object> settings;
        try {
            settings = configSetXmlParser.getSettings(path, fileContainer.getFileContentAsString());
        } catch (IOException e) {
            throw new InvalidArchiveException(new MessageTemplate("Exception in reading of file: {0}", path), e);
        }
        description.setVersion(Optional.ofNullable(settings.get(COMMON_SETTINGS_APP_VERSION)).orElse("").toString());
        description.setMinLauncherVersion(Optional.ofNullable(settings.get(COMMON_SETTINGS_LAUNCHER_VERSION)).orElse("").toString());
        description.setResourceApplication(Optional.ofNullable(settings.get
                (COMMON_SETTINGS_RESOURCE_APPLICATION)).orElse("").toString());
        description.setResourceFlavour(Optional.ofNullable(settings.get(COMMON_SETTINGS_RESOURCE_FLAVOUR)).orElse("")
                .toString());
        // A present isApk value is cast to Boolean, so the parser must deliver it as a Boolean or
        // a ClassCastException results.
        description.setApk(Optional.ofNullable((Boolean) settings.get(COMMON_SETTINGS_IS_APK)).orElse(Boolean.FALSE));
        description.setManualDensityOverride(Optional.ofNullable(settings.get
                (COMMON_SETTINGS_MANUAL_DENSITY_OVERRIDE)).map(Object::toString).orElse(null));
    }

    /**
     * Linear scan over the widgets kept so far, which makes duplicate removal in
     * getAllWidgetsFromXmlFiles quadratic in the number of widgets; request and field must be
     * non-null because equals is called on them.
     */
    private boolean containsWidgetWithRequestAndField(Collection<Widget> widgets, String request, String field) {
        for (Widget widget : widgets) {
            if (request.equals(getRequestAttribute(widget))
                    && field.equals(getFieldAttribute(widget))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the file as UTF-8 and loads it with graphics analysis off, the same flag
     * summarizeApplicationContent passes when graphics are not wanted; each call reparses the
     * file.
     */
    private ApplicationContent generateConfigurationType(final File cfgFile) throws ConfigurationXmlException {
        ApplicationContent content = new ApplicationContent();
        try {
            content.setConfigurationXml(FileUtils.readFileToString(cfgFile, "UTF-8"), false);
        } catch (IOException e) {
            throw new ConfigurationXmlException(new MessageTemplate("configuration.xml can't be read"), e);
        }

        return content;
    }

    /**
     * Keeps only the first widget seen for each request and field pair, so a field bound in
     * several layouts yields a single column. The result follows the map's iteration order and
     * then each file's widget order.
     */
    private Collection<Widget> getAllWidgetsFromXmlFiles(final Map<String, String> relativePathsToContent)
            throws InvalidArchiveException {
        List<Widget> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : relativePathsToContent.entrySet()) {
            try {
                Collection<Widget> widgets = configSetXmlParser.getAllWidgetsFromXml(entry.getKey(),
                        entry.getValue());

                for (Widget widget : widgets) {
                    if (!containsWidgetWithRequestAndField(result, getRequestAttribute(widget), getFieldAttribute
                            (widget))) {
                        result.add(widget);
                    }
                }
            } catch (IOException e) {
                // A parse failure in one layout aborts the whole collection rather than skipping
                // that file.
                throw new InvalidArchiveException(new MessageTemplate("Incorrect file format: {0}", entry.getKey()),
                        e);
            }
        }
        return result;
    }

    /**
     * Groups widgets by request name in a TreeMap, so tables come out sorted by name with one
     * column per widget. For example, widgets (orders,id), (orders,total) and (clients,name) give
     * {clients:[name], orders:[id,total]}.
     */
    private Map<String, Collection<Column>> getColumnsByTableNames(Collection<Widget> widgets) {
        Map<String, Collection<Column>> result = new TreeMap<>();
        for (Widget widget : widgets) {
            String requestName = getRequestAttribute(widget);
            if (!result.containsKey(requestName)) {
                result.put(requestName, new ArrayList<>());
            }
            Column column = ColumnFactory.createColumn(widget);
            result.get(requestName).add(column);
        }
        return result;
    }

    /**
     * Get field attribute
     */
    private String getFieldAttribute(Widget widget) {
        // Prefers gn:data_field and falls back to ek:data_field when the first is null or empty;
        // the result is still null or empty when neither is set.
        return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_field"), widget.getAttributes().get
                ("ek:data_field"));
    }

    /**
     * Get request attribute
     */
    private String getRequestAttribute(Widget widget) {
        // Same rule as the field lookup: gn:data_request first, then ek:data_request.
        return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_request"), widget.getAttributes().get
                ("ek:data_request"));
    }

    /**
     * Generate configuration template from zip file.
     *
     * @param zipInputStream zip file
     * @return configuration template
     * @throws InvalidArchiveException exception
     */
    @Override
    public ConfigurationTemplate generateConfigurationTemplate(final ZipInputStream zipInputStream)
            throws InvalidArchiveException {
        // Graphics analysis is off here, so drawables are not registered and control XML is not
        // scanned.
        ApplicationContent content = summarizeApplicationContent(new ZipApplicationContainer(zipInputStream), false);
        return generateConfigurationTemplate(content);
    }

    @Override
    public List<RoleType> generateRoles(final File configurationXmlFile, RolePlatform platform)
            throws ConfigurationXmlException {
        // Reads and parses the configuration file again on every call.
        List<RoleType> roles = generateConfigurationType(configurationXmlFile).getConfiguration().getRoles();
        List<RoleType> result = new ArrayList<>();

        for (RoleType role : roles) {
            // For ALL, only roles marked ALL are kept; for a specific platform P, roles of P and
            // roles marked ALL are kept, and roles of any other platform never are.
            if ((platform == RolePlatform.ALL) ? role.getPlatform() == platform
                    : role.getPlatform() == platform || role.getPlatform() == RolePlatform.ALL) {
                result.add(role);
            }
        }

        return result;
    }

    @Override
    public TableTemplate generateTableTemplate(File configurationXmlFile, String tableId)
            throws ConfigurationXmlException {

        // Builds every template from the file and then picks one by exact name, returning null
        // when none matches.
        List<TableTemplate> tableTemplate = generateTableTemplates(configurationXmlFile);
        for (TableTemplate table : tableTemplate) {
            if (table.getName().equals(tableId)) {
                return table;
            }
        }
        return null;
    }

    @Override
    public List<TableTemplate> generateTableTemplates(File configurationXmlFile) throws ConfigurationXmlException {
        ApplicationContent content = generateConfigurationType(configurationXmlFile);
        return content.getConfiguration().toTableTemplates(content);
    }

    @Override
    public ApplicationDescription loadAppDescription(String appName, Supplier<ZipInputStream> zipInputStreamSupplier)
            throws InvalidArchiveException {
        ApplicationDescription description = new ApplicationDescription();
        String file = null;
        // First pass: the filtered container should yield only the common settings entry. Any
        // failure here, including an absent entry, is wrapped in InvalidArchiveException, and file
        // is still null in the message when the entry was never reached.
        try (ZipInputStream zipInputStream = zipInputStreamSupplier.get()) {
            ApplicationContainer container = new FilteredZipApplicationContainer(zipInputStream, Arrays.asList
                    (COMMON_SETTINGS));
            FileContainer fileContainer = container.iterator().next();
            file = fileContainer.getRelativePath();
            applyCommonSettings(fileContainer, description);

        } catch (Exception e) {
            throw new InvalidArchiveException(new MessageTemplate("Exception in reading of file: {0}", file), e);
        }
        // Second pass runs only with a density override. The value is lower-cased into a folder
        // name, so "XHDPI" gives drawable-xhdpi/appIcon.png.
        String manualDensity = description.getManualDensityOverride();
        boolean foundInResources = false;
        if (manualDensity != null) {
            manualDensity = manualDensity.toLowerCase();
            String path = "drawable-" + manualDensity + "/appIcon.png";
            try (ZipInputStream zipInputStream = zipInputStreamSupplier.get()) {
                ApplicationContainer container = new FilteredZipApplicationContainer(zipInputStream, Arrays.asList
                        (path));
                FileContainer fileContainer = container.iterator().next();
                // A null entry means the density icon is absent. Failures in this pass are only
                // logged, so the fallback search below still runs.
                if (fileContainer != null) {
                    applyAppIconSettings(description, fileContainer, appName);
                    foundInResources = true;
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        // Skips the full archive scan once the density-specific icon has been applied.
        if (foundInResources) return description;
        // Look for the icon either at the old assets location or in drawable-hdpi
        String imageFile = MessageFormat.format(APP_ICON_OLD, appName);
        // Third pass scans every entry. If both the assets icon and the drawable-hdpi icon exist,
        // the one that comes later in the archive overwrites the earlier one.
        try (ZipInputStream zipInputStream = zipInputStreamSupplier.get()) {
            for (FileContainer fileContainer : new ZipApplicationContainer(zipInputStream)) {
                String path = fileContainer.getRelativePath();
                logger.info(path);
                if (imageFile.equals(path) || APP_ICON.equals(path)) {
                    applyAppIconSettings(description, fileContainer, appName);
                }

            }
        } catch (Exception e) {
            throw new InvalidArchiveException(new MessageTemplate("error in reading of archive"), e);
        }
        return description;
    }

    /**
     * Each entry goes to the first branch it fits, checked in this order: layout XML, control XML
     * (graphics only), drawables (graphics only), webMvc, configuration, strings, data,
     * attachments. An entry that fits none is ignored. The webMvc text is held back and applied in
     * the finally block, so it is set exactly once after the loop, whether the loop completes or
     * throws.
     */
    @Override
    public ApplicationContent summarizeApplicationContent(ApplicationContainer container, boolean withGraphics)
            throws InvalidArchiveException {
        ApplicationContent result = new ApplicationContent();
        String webMvc = null;
        try {
            for (FileContainer fileContainer : container) {
                String filePath = fileContainer.getRelativePath();

                try {
                    if (filePath.startsWith(DIRECTORY_NAME_LAYOUT + "/") && filePath.endsWith(".xml")) {
                        String xmlContent = fileContainer.getFileContentAsString();
                        // The key is the bare file name, so layout/main.xml and
                        // layout/sub/main.xml share one key and the later entry replaces the
                        // earlier one.
                        result.getLayoutXmlFiles().put(
                                            filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()),
                                            xmlContent);
                        if (withGraphics) {
                            result.analyzeXmlForGraphics(xmlContent);
                        }
                    } else if (withGraphics && filePath.startsWith(DIRECTORY_NAME_CONTROL + "/") &&
                            filePath.endsWith(".xml")) {
                        String xmlContent = fileContainer.getFileContentAsString();
                        result.analyzeXmlForGraphics(xmlContent);
                    } else {
                        Matcher matcher;
                        // With graphics off, drawable paths fall through to the later checks,
                        // match none of them and are ignored.
                        if (withGraphics && (matcher = DRAWABLE_PATTERN.matcher(filePath)).matches()) {
                            result.registerGraphic(matcher.group(1), matcher.group(4));
                        } else if (filePath.equals(WEBMVC_FILE)) {
                            webMvc = fileContainer.getFileContentAsString();
                            logger.info("WEBMVC_FILE:" + webMvc);
                        } else if (filePath.equals(CONFIGURATION_FILE)) {
                            String text = fileContainer.getFileContentAsString();
                            logger.info("CONFIGURATION_FILE:" + text);
                            result.setConfigurationXml(text, withGraphics);
                        } else if ((matcher = RESOURCES_PATTERN.matcher(filePath)).matches()) {
                            String text = fileContainer.getFileContentAsString();
                            // Only strings.xml has a leading byte-order mark removed; every other
                            // text entry is passed on as read.
                            if (text.startsWith("\uFEFF")) text = text.substring(1); // remove BOM
                            // The default values folder gives language "", and qualified folders
                            // give their suffix, such as "de".
                            result.addLanguageResources(StringUtils.defaultString(matcher.group(2)), text);
                        } else if ((matcher = DATA_PATTERN.matcher(filePath)).matches() && supportInitData) {
                            String text = fileContainer.getFileContentAsString();
                            result.addDataResource(StringUtils.defaultString(matcher.group(2)), text);
                        } else if ((matcher = DATA_ATTACHMENTS_PATTERN.matcher(filePath)).matches() &&
                                supportInitData) {
                            byte[] content = fileContainer.getFileContent();
                            result.addDataAttachment(
                                    StringUtils.defaultString(matcher.group(2)),
                                    StringUtils.defaultString(matcher.group(3)), content
                            );
                        }
                    }
                } catch (ConfigurationXmlException e) {
                    // Each checked failure is handed to a decorator together with the path of the
                    // entry being processed.
                    new TableGeneratorExceptionDecorator.ConfigurationXmlExceptionDecorator(e, filePath).throwOut();
                } catch (ResourceXmlException e) {
                    new TableGeneratorExceptionDecorator.ResourceXmlExceptionDecorator(e, filePath).throwOut();
                } catch (IOException e) {
                    new TableGeneratorExceptionDecorator.IOExceptionDecorator(e, filePath).throwOut();
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures from iteration or processing end the whole summary as an
            // InvalidArchiveException.
            throw new InvalidArchiveException(new MessageTemplate("error in reading of archive"), e);
        } finally {
            result.setWebMvc(webMvc, withGraphics);
        }

        return result;
    }

    @Override
    public ConfigurationTemplate generateConfigurationTemplate(final ApplicationContent applicationContent)
            throws InvalidArchiveException {

        ConfigurationTemplate template = new ConfigurationTemplate();
        // There are two routes. A configuration that asks for generation supplies tables, plugins,
        // filters, proxies, hidden state and app refs. Otherwise, if layouts exist, tables are
        // derived from widget bindings and take only their localized names from the configuration.
        // With neither, an empty template is returned.
        if (applicationContent.getConfiguration() != null && applicationContent.getConfiguration().isGenerate()) {
            template.setGeneratedFromConfigurationXml(true);
            template.setTableTemplates(applicationContent.getConfiguration().toTableTemplates(applicationContent));
            template.setPluginTemplates(applicationContent.getConfiguration().getPlugins());
            template.setReplicationFilters(applicationContent.getConfiguration().getReplicationFilters());
            template.setPurgeFilters(applicationContent.getConfiguration().getPurgeFilters());
            template.setProxies(applicationContent.getConfiguration().getProxies());
            template.setHiddenState(applicationContent.getConfiguration().getHiddenState());
            template.setAppRefs(applicationContent.getConfiguration().toAppRefs());
        } else if (!applicationContent.getLayoutXmlFiles().isEmpty()) {
            Collection<Widget> widgets = getAllWidgetsFromXmlFiles(applicationContent.getLayoutXmlFiles());
            Map<String, Collection<Column>> tablesColumns = getColumnsByTableNames(widgets);
            List<TableTemplate> tableTemplates = new ArrayList<>(tablesColumns.size());
            // The list is attached to the template before the loop fills it, so the template sees
            // every table added below.
            template.setTableTemplates(tableTemplates);

            for (Map.Entry<String, Collection<Column>> entry : tablesColumns.entrySet()) {
                String tableName = entry.getKey();
                TableTemplate table = new TableTemplate();
                table.setName(tableName);
                table.setColumns(new ArrayList<>(entry.getValue()));
                tableTemplates.add(table);
                // Without a configuration, tables keep their derived columns but get no localized
                // names.
                if (applicationContent.getConfiguration() == null) continue;
                TableType tableType = null;
                // The first configuration table whose id equals the request name supplies the
                // names.
                for (TableType t: applicationContent.getConfiguration().getTables()) {
                    if (tableName.equals(t.getId())) {
                        tableType = t;
                        break;
                    }
                }
                if (tableType == null) continue;
                // Names come from the resource values for the configuration table's name. Columns
                // are matched by field name against each column type id, and column types with no
                // matching column are skipped.
                table.setNameI18n(applicationContent.getI18nResourceValues(tableType.getName()));
                for (BaseColumnType columnType : tableType.getColumns()) {
                    Optional.ofNullable(table.getColumnByFieldName(columnType.getId())).ifPresent(
                            c -> c.setNameI18n(applicationContent.getI18nResourceValues(columnType.getName())));
                }

            }
        }
        return template;
    }
}
