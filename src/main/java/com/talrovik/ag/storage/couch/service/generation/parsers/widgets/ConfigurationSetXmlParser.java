package com.talrovik.ag.storage.couch.service.generation.parsers.widgets;

import com.talrovik.ag.storage.couch.service.generation.Widget;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the XML files of a configuration set: settings files (settings/common.xml) and layouts.
 */
public interface ConfigurationSetXmlParser {

    /**
     * Reads a settings file in Android resource form (&lt;resources> with &lt;string>, &lt;bool>, &lt;integer> ...).
     *
     * @param path path of the file inside the archive (for messages)
     * @param xml  content of the file
     * @return setting name to value (String, Boolean or Integer)
     * @throws IOException when the XML can't be parsed
     */
    Map<String, Object> getSettings(String path, String xml) throws IOException;

    /**
     * Reads the widgets of a layout file that are bound to data: those carrying a data_request and a data_field
     * attribute (gn: or ek: prefix).
     *
     * @param path path of the file inside the archive (for messages)
     * @param xml  content of the file
     * @return the widgets in document order
     * @throws IOException when the XML can't be parsed
     */
    Collection<Widget> getAllWidgetsFromXml(String path, String xml) throws IOException;
}
