package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;
import com.talrovik.ag.storage.couch.service.generation.resourcesxml.ResourcesType;
import com.talrovik.ag.storage.couch.service.generation.resourcesxml.StringType;

import message.MessageTemplate;

import util.FileNames;
import thread.ThreadLocalRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Content of an application used for generation.
 */
public class ApplicationContent {

    /**
     * Common logger.
     */
    private static final Logger log = LoggerFactory.getLogger(ApplicationContent.class);

    /**
     * Pattern for graphics in xml.
     */
    private static final Pattern GRAPHICS_PATTERN = Pattern.compile("@drawable/(\\w+(\\.9)?)");

    /**
     * Map with i18n locales.
     */
    private static final Map<String, String> I18N_LOCALE_MAP = new HashMap<String, String>() {
        {
            // The empty code maps to de, and both il and iw map to iw. Codes missing from this map
            // pass through unchanged for data and attachment keys and in getI18nResources, but
            // getI18nResourceValues and getSupportedLanguages skip them.
            put("", "de");
            put("de", "de");
            put("en", "en");
            put("es", "es");
            put("fr", "fr");
            put("ar", "ar");
            put("eg", "ar"); // variant for Arabic
            put("il", "iw");
            put("iw", "iw");
            put("it", "it");
        }
    };
    /**
     * Loaded configuration.
     */
    private ConfigurationType configuration;

    /**
     * String that represents the webmvc params.json.
     */
    private String webMvcJson;
    
    /**
     * Set of used graphics.
     */
    private final Set<String> usedGraphics
            = new TreeSet<>(Arrays.asList(
                            new String[]{"spinner1",
                                         "spinner2",
                                         "spinner3",
                                         "spinner4",
                                         "spinner5",
                                         "spinner6",
                                         "spinner7",
                                         "spinner8",
                                         "spinner9",
                                         "spinner10",
                                         "appIcon"}));

    /**
     * Map of existing graphics.
     */
    private final Map<String, Set<String>> existingGraphics = new HashMap<>();

    /**
     * Layout XML files.
     */
    private SortedMap<String, String> layoutXmlFiles = new TreeMap<>();

    /**
     * Resources by language.
     */
    private Map<String, Map<String, String>> resourcesByLanguages = new HashMap<>();

    /**
     * Initial data by language.
     */
    private Map<String, String> dataByLanguages = new HashMap<>();

    /**
     * Data attachments by language and file name.
     */
    private Map<String, byte[]> dataAttachmentsByLanguages = new HashMap<>();

    /**
     * Method for convert string with Simple XML to required type.
     *
     * @param xml Xml to convert.
     * @param <T> Parameter of return type.
     * @param clazz Class corresponding to {@code <T>}.
     * @return Converted value.
     */
    private <T> T convert(
            final String xml,
            final Class<T> clazz) throws IOException, ClassNotFoundException,
                                         IllegalAccessException,
                                         InstantiationException,
                                         NoSuchMethodException,
                                         InvocationTargetException,
                                         ParseException,
                                         XMLStreamException,
                                         ConvertException,
                                         PersistenceException,
                                         NodeException, XmlPullParserException {
        // All internal parsing in this class goes through Simple XML.
        return this.convertWithSimpleXml(xml, clazz);
    }

    /**
     * Build the key from the mapped language code and the file name.
     */
    private String generateDataAttachmentKey(final String language, final String fileName) {
        // For example, ("eg", "a.json") gives "ar/a.json", ("de", "a.json") gives "de/a.json", and
        // an unmapped ("xx", "a.json") gives "xx/a.json".
        String lang = I18N_LOCALE_MAP.containsKey(language) ? I18N_LOCALE_MAP.get(language) : language;
        return lang + "/" + fileName;
    }

    /**
     * Patch the configuration when the historicize conversion is enabled by system property.
     *
     * @param layoutXml Original content of configuration.
     * @param exception Original exception.
     * @return Modified xml.
     */
    private String preProcessXml(final String layoutXml, final Exception exception) throws UnsupportedEncodingException {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // In every other case the xml is returned as it is.
        boolean patchHistoricize = Boolean.getBoolean("TableTypeHistoricizeBooleanToIntegerConversionRequired");
        log.info("patchHistoricize {}", patchHistoricize);
        if (patchHistoricize) {
            return new HistoricizePatcher().preProcessXml(layoutXml);
        }
        return layoutXml;
    }
    
    /**
     * Add another extra file
     *
     * @param language Language code, like "fr" or "de"
     * @param fileName Name of the file, like "initialData_0_Beispiel_Aufgabe_1.json"
     * @param attachmentData This file's contents
     */
    public void addDataAttachment(final String language, final String fileName, byte[] attachmentData) {
        // Uses the same key scheme as getDataAttachment, so a file added under eg is also found
        // with ar.
        dataAttachmentsByLanguages.put(generateDataAttachmentKey(language, fileName), attachmentData);
    }


    /**
     * Add initial data for the given language.
     *
     * @param language Language for which resources is add.
     * @param resourceDataString Resource in string format.
     */
    public void addDataResource(final String language, final String resourceDataString) {
        // Stored under the mapped code, while getInitialData looks it up unmapped. Data added for
        // eg is therefore found only with ar, and data added for the empty code only with de.
        dataByLanguages.put(I18N_LOCALE_MAP.containsKey(language) ? I18N_LOCALE_MAP.get(language) : language, resourceDataString);
    }

    /**
     * Add language specific resources.
     *
     * @param language Language which is connected to given resources.
     * @param layoutResources Resources which is connected to given language.
     */
    public void addLanguageResources(final String language, final String layoutResources) throws ResourceXmlException {
        // Any failure in parsing or reading the strings is wrapped in ResourceXmlException.
        try {
            ResourcesType resources = this.convert(layoutResources, ResourcesType.class);

            Map<String, String> languageResources = new HashMap<>();
            // Resources are kept under the raw language code, and mapping happens only on read. A
            // later call for the same code replaces the earlier map. The map is stored before it
            // is filled, so a failure while reading the strings leaves a partial map behind.
            resourcesByLanguages.put(language, languageResources);
            for (StringType value : resources.getStrings()) {
                languageResources.put(value.getName(), value.getValue());
            }
        } catch (Exception ex) {
            throw new ResourceXmlException(new MessageTemplate("resources.xml can''t be converted to java classes: {0}", ex.getMessage()), ex);
        }
    }

    /**
     * Analyze given layout XML and find all graphics in it.
     *
     * @param layoutXml XML corresponding to given layout.
     */
    public void analyzeXmlForGraphics(final String layoutXml) {
        // Group 1 keeps an optional .9 suffix, so @drawable/frame.9 records frame.9. Names are
        // only ever added to the set, which starts with the spinner and appIcon defaults.
        Matcher m = GRAPHICS_PATTERN.matcher(layoutXml);
        while (m.find()) {
            usedGraphics.add(m.group(1));
        }
    }

    /**
     * Method for convert string with JAXB to required type.
     *
     * @param xml Xml to convert.
     * @param <T> Parameter of return type.
     * @param clazz Class corresponding to {@code <T>}.
     * @return Converted value.
     */
    @SuppressWarnings("unchecked")
    public <T> T convertWithJaxb(
            final String xml,
            final Class<T> clazz) throws JAXBException {

        // A new JAXBContext is built on every call.
        JAXBContext context = JAXBContext.newInstance(clazz);
        return (T) context.createUnmarshaller().unmarshal(new StringReader(xml));
    }

    /**
     * Method for convert string with Simple XML to required type.
     *
     * @param xml Xml to convert.
     * @param <T> Parameter of return type.
     * @param clazz Class corresponding to {@code <T>}.
     * @return Converted value.
     */
    @SuppressWarnings("unchecked")
    public <T> T convertWithSimpleXml(
            final String xml,
            final Class<T> clazz) throws IOException, ClassNotFoundException,
                                         IllegalAccessException,
                                         InstantiationException,
                                         NoSuchMethodException,
                                         InvocationTargetException,
                                         ParseException,
                                         XMLStreamException,
                                         ConvertException,
                                         PersistenceException,
                                         NodeException, XmlPullParserException {

        // A new Persister with annotation converters and SimpleXmlMatcher is built on every call.
        AnnotationStrategy strategy = new AnnotationStrategy();
        SimpleXmlMatcher matcher = new SimpleXmlMatcher();
        Persister serializer = new Persister(strategy, matcher);
        try {
            return serializer.read(clazz, xml);
        } catch (IOException | PersistenceException | XmlPullParserException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Persister.read declares Exception; anything else it throws is reported as persistence error.
            throw new PersistenceException(e, "%s", e.getMessage());
        }
    }

    /**
     * For a file that was attached to the configuration object, return its binary contents
     */
    public byte[] getDataAttachment(final String language, final String fileName) {
        return dataAttachmentsByLanguages.get(generateDataAttachmentKey(language, fileName));
    }

    /**
     * Return set of existing graphic directories.
     *
     * @return Graphic directories.
     */
    public Set<String> getExistingGraphicDirectories() {
        // Returns the live key set, so removing a key from it also removes that directory from
        // existingGraphics.
        return this.existingGraphics.keySet();
    }

    /**
     * Return set of existing graphics.
     *
     * @param graphicDirectory Directory form which should be get graphics.
     * @return Set of graphics from given directory.
     */
    public Set<String> getExistingGraphics(final String graphicDirectory) {
        // Throws NullPointerException for a directory that was never registered, since
        // unmodifiableSet rejects null.
        return Collections.unmodifiableSet(this.existingGraphics.get(
                graphicDirectory));
    }

    /**
     * Return map representing dictionary for one I18n resource.
     *
     * @param resourceName Name of resource.
     * @return Map representing dictionary for one I18n resource.
     */
    public Map<String, String> getI18nResourceValues(final String resourceName) {
        // Empty values and unmapped codes are skipped. When two codes map to one locale, such as
        // eg and ar, the one the HashMap visits last wins.
        final Map<String, String> values = new TreeMap<>();

        for (Map.Entry<String, Map<String, String>> entry : this.resourcesByLanguages.entrySet()) {
            String value = entry.getValue().get(resourceName);
            if (StringUtils.isNotEmpty(value)) {
                if (I18N_LOCALE_MAP.containsKey(entry.getKey())) {
                    values.put(I18N_LOCALE_MAP.get(entry.getKey()), value);
                }
            }
        }
        return TablesGeneratorUtil.mergeResources(values, null, null);
    }

    /**
     * @return Map of all resources, with second map with localized key. First key is resource name.
     */
    public Map<String, Map<String, String>> getI18nResources() {
        final Map<String, Map<String, String>> result = new TreeMap<>();

        for (Map.Entry<String, Map<String, String>> entry : this.resourcesByLanguages.entrySet()) {

            for (Map.Entry<String, String> resource : entry.getValue().entrySet()) {
                if (!result.containsKey(resource.getKey())) {
                    result.put(resource.getKey(), new TreeMap<>());
                }
                // Unlike getI18nResourceValues, this keeps empty values, and it keeps unmapped
                // codes under their own code.
                result.get(resource.getKey()).put(
                        ObjectUtils.firstNonNull(new String[]{I18N_LOCALE_MAP.get(entry.getKey()), entry.getKey()}), resource.getValue());
            }
        }
        return result;
    }

    /**
     * Get initial data of application for given language.
     *
     * @param language Language for which data should be returned.
     * @return Initial data format given language.
     */
    public String getInitialData(final String language) {
        // The code is used as given, so initial data added for the empty code is found only with
        // de.
        return dataByLanguages.get(language);
    }

    /**
     * @return Set of supported languages for application.
     */
    public Set<String> getSupportedLanguages() {
        Set<String> supportedLanguages = new TreeSet<>();
        for (Map.Entry<String, Map<String, String>> entry : this.resourcesByLanguages.entrySet()) {
            // Only mapped codes count, and eg and ar together yield a single ar.
            if (I18N_LOCALE_MAP.containsKey(entry.getKey())) {
                supportedLanguages.add(I18N_LOCALE_MAP.get(entry.getKey()));
            }
        }

        return supportedLanguages;
    }

    /**
     * Return set of names of graphics which were used in layouts.
     *
     * @return Set of used graphics.
     */
    public Set<String> getUsedGraphics() {
        return Collections.unmodifiableSet(this.usedGraphics);
    }

    /**
     * Register graphic for the given directory.
     *
     * @param graphicDirectory Directory form which was graphic loaded.
     * @param graphicName Name of graphic.
     */
    public void registerGraphic(
            final String graphicDirectory,
            final String graphicName) {

        // The directory is registered even when graphicName is empty, so it appears in
        // getExistingGraphicDirectories with an empty set.
        if (!this.existingGraphics.containsKey(graphicDirectory)) {
            this.existingGraphics.put(graphicDirectory, new TreeSet<>());
        }
        if (StringUtils.isNotEmpty(graphicName)) {
            this.registerGraphic(
                    this.existingGraphics.get(graphicDirectory),
                    graphicName);
        }
    }

    /**
     * Set configuration.xml, optionally validated against the XML schema.
     *
     * @param configuration Configuration content.
     * @param schemaValidation Should be used XML schema validation.
     * @throws ConfigurationXmlException When is configuration.xml is invalid.
     */
    public void setConfigurationXml(
            final String configuration,
            boolean schemaValidation)
            throws ConfigurationXmlException {
        try {
            String cfgXml = configuration;

            // Only a bare <configuration> tag gets the namespace declarations. For such input,
            // schema validation is skipped whatever the caller asked for.
            if (configuration.contains("<configuration>")) {
                cfgXml = cfgXml.replace(
                        "<configuration>",
                        "<configuration "
                        + "xmlns=\"http://schema.example/schema/configuration\" "
                        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
                schemaValidation = false;
            }

            if (schemaValidation) {
                //
                // Validate against XML schema.
                //
                ByteArrayInputStream bais
                        = new ByteArrayInputStream(
                                cfgXml.getBytes("UTF-8"));
                // The schema comes from the classpath. closeQuietly below accepts a null stream.
                InputStream inputStream = getClass().getResourceAsStream(
                        "/schema/configuration/configuration.xsd");
                try {
                    FileNames.validate(bais, inputStream);
                } finally {
                    IOUtils.closeQuietly(bais);
                    IOUtils.closeQuietly(inputStream);
                }
            }

            try {
                // A conversion failure is logged, and it is retried with the historicize patch
                // only while AppUpdateThreadLocal is set. Otherwise the error goes to the outer
                // handler and becomes a ConfigurationXmlException.
                this.configuration = this.convert(cfgXml, ConfigurationType.class);
            } catch (Exception ex) {
                log.error(ex.getMessage());
                // During an application update retry with a patched configuration.
                if (ThreadLocalRegistry.get("AppUpdateThreadLocal") != null) {
                    // If this retry fails, the error goes to the outer handler and becomes a
                    // ConfigurationXmlException.
                    this.configuration = this.convert(this.preProcessXml(cfgXml, ex), ConfigurationType.class);
                } else {
                    throw ex;
                }
            }
        } catch (SAXException ex) {
            // The inner conversion catches its own errors, so a SAXException can only come from
            // schema validation.
            throw new ConfigurationXmlException(
                    new MessageTemplate(
                            "configuration.xml does not fit configuration.xsd: "
                            + "{0}",
                            ex.getMessage()), ex);
        } catch (Exception ex) {
            throw new ConfigurationXmlException(
                    new MessageTemplate(
                            "configuration.xml can''t be converted to java"
                            + " classes: {0}",
                            ex.getMessage()), ex);
        }
    }

    /**
     * Rename some of {@code graphicName} into application friendly form and
     * register it.
     *
     * @param result Set of graphics.
     * @param graphicName Graphic name.
     */
    private void registerGraphic(
            final Set<String> result,
            String graphicName) {
        // Both the given and the normalized name are stored. For example, spinner_3 adds spinner_3
        // and spinner3, and the normalized forms match the defaults in usedGraphics.
        result.add(graphicName);
        if ("spinner_1".equals(graphicName)) {
            graphicName = "spinner1";
        } else if ("spinner_2".equals(graphicName)) {
            graphicName = "spinner2";
        } else if ("spinner_3".equals(graphicName)) {
            graphicName = "spinner3";
        } else if ("spinner_4".equals(graphicName)) {
            graphicName = "spinner4";
        } else if ("spinner_5".equals(graphicName)) {
            graphicName = "spinner5";
        } else if ("spinner_6".equals(graphicName)) {
            graphicName = "spinner6";
        } else if ("spinner_7".equals(graphicName)) {
            graphicName = "spinner7";
        } else if ("spinner_8".equals(graphicName)) {
            graphicName = "spinner8";
        } else if ("spinner_9".equals(graphicName)) {
            graphicName = "spinner9";
        } else if ("spinner_10".equals(graphicName)) {
            graphicName = "spinner10";
        } else if ("app_icon".equals(graphicName)) {
            graphicName = "appIcon";
        }
        result.add(graphicName);
    }

    /**
     * @return Loaded configuration
     */
    public ConfigurationType getConfiguration() {
        return configuration;
    }

    /**
     * @return Layout XML files
     */
    public SortedMap<String, String> getLayoutXmlFiles() {
        // Returns the live map, so callers' changes to it show up here.
        return layoutXmlFiles;
    }

    /**
     * @return String that represents the webmvc params.json.
     */
    public String getWebMvcJson() {
        return this.webMvcJson;
    }
    
    /**
     * Set webmvc params.json parameter.
     *
     * @param webMvcJson String that represents the webmvc params.json.
     * @param deployMode Not used.
     */
    public void setWebMvc(final String webMvcJson, boolean deployMode) {
        this.webMvcJson = webMvcJson;
    }
}
