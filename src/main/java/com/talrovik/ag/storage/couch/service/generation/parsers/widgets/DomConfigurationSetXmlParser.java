package com.talrovik.ag.storage.couch.service.generation.parsers.widgets;

import com.talrovik.ag.storage.couch.service.generation.Widget;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * {@link ConfigurationSetXmlParser} over a DOM tree of the JDK's (Android's) XML parser.
 */
public class DomConfigurationSetXmlParser implements ConfigurationSetXmlParser {

    private static final String[] REQUEST_ATTRIBUTES = {"gn:data_request", "ek:data_request"};
    private static final String[] FIELD_ATTRIBUTES = {"gn:data_field", "ek:data_field"};

    private Document parse(final String path, final String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Attribute names are read as written (gn:data_field), so namespaces stay off.
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and DTDs are read as empty, never from a file or URL.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("XML of " + path + " can't be parsed: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> getSettings(final String path, final String xml) throws IOException {
        Map<String, Object> settings = new LinkedHashMap<>();
        Element root = parse(path, xml).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            String name = element.getAttribute("name");
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            String text = element.getTextContent() == null ? "" : element.getTextContent().trim();
            settings.put(name, toValue(element.getTagName(), text));
        }
        return settings;
    }

    private Object toValue(final String tag, final String text) {
        if ("bool".equals(tag)) {
            return Boolean.valueOf(text);
        }
        if ("integer".equals(tag)) {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return text;
    }

    @Override
    public Collection<Widget> getAllWidgetsFromXml(final String path, final String xml) throws IOException {
        List<Widget> widgets = new ArrayList<>();
        collect(parse(path, xml).getDocumentElement(), widgets);
        return widgets;
    }

    private void collect(final Element element, final List<Widget> widgets) {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap nodeMap = element.getAttributes();
        for (int i = 0; i < nodeMap.getLength(); i++) {
            Node attribute = nodeMap.item(i);
            attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        if (hasAny(attributes, REQUEST_ATTRIBUTES) && hasAny(attributes, FIELD_ATTRIBUTES)) {
            // Layouts may name widgets with their package (com.obrolio.widgets.GnEditText).
            widgets.add(new Widget(StringUtils.substringAfterLast("." + element.getTagName(), "."), attributes));
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                collect((Element) children.item(i), widgets);
            }
        }
    }

    private boolean hasAny(final Map<String, String> attributes, final String[] names) {
        for (String name : names) {
            if (StringUtils.isNotEmpty(attributes.get(name))) {
                return true;
            }
        }
        return false;
    }
}
