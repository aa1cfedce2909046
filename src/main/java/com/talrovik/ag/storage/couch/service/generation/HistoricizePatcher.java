/*
 * Normalizes the "historicize" attribute of table elements in a configuration XML to "-1" or "0".
 * preProcessXml first does a plain substring test and returns the text unchanged when the word is
 * absent. Otherwise the text is parsed with the shared factory, the direct "table" children of the
 * root's first "tables" element are updated in place, and the DOM is serialized back to a string.
 * The full XML is logged before and after the patch.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HistoricizePatcher extends ConfigurationXmlPreProcessor {

  private final static Logger log = LoggerFactory.getLogger(HistoricizePatcher.class);

  @SneakyThrows
  private String docXml(Document document) {
    // This is an identity transform. @SneakyThrows lets a TransformerException escape unchecked.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();

    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);

    DOMSource source = new DOMSource(document);

    transformer.transform(source, result);

    return writer.toString();

  }

  private void updateTable(Node table) {
    Node nn = table.getAttributes().getNamedItem("historicize");
    if (nn != null) {
      try {
        // parseBoolean is true only for "true", ignoring case. For example "TRUE" becomes "-1",
        // while "yes" becomes "0" and an earlier "-1" stays "-1".
        if (Boolean.parseBoolean(nn.getNodeValue()) || "-1".equals(nn.getNodeValue())) {
          nn.setNodeValue("-1");
        } else {
          nn.setNodeValue("0");
        }
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  private void updateTables(Node tables) {

    NodeList tableList = tables.getChildNodes();

    int tCount = tableList.getLength();
    for (int t = 0; t < tCount; t++) {
      Node r = tableList.item(t);
      // Only direct children are visited, so table elements nested deeper keep their original
      // value.
      if ("table".equals(r.getNodeName())) {
        updateTable(r);
      }
    }

  }

  @SneakyThrows
  public String patchBooleanToInteger(String xml) throws UnsupportedEncodingException {

    log.info("PATCHING\n {}", xml);

    ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

    Document doc = dbf.newDocumentBuilder().parse(xmlStream);

    // Takes the document's root element as the configuration element.
    Node configuration = doc.getDocumentElement();

    NodeList childNodes = configuration.getChildNodes();

    int cCount = childNodes.getLength();
    for (int c = 0; c < cCount; c++) {
      Node tables = childNodes.item(c);
      if ("tables".equals(tables.getNodeName())) {
        updateTables(tables);
        // Only the first "tables" element is patched.
        break;
      }
    }

    String xmlTransformed = docXml(doc);
    log.info("PATCHED\n {}", xmlTransformed);
    return xmlTransformed;

  }

  @Override
  public String preProcessXml(String xml) throws UnsupportedEncodingException {
    // The word may match anywhere, for example in text or another attribute, so the document can
    // be reparsed and reserialized even when nothing changes.
    if (xml.contains("historicize")) {
      return patchBooleanToInteger(xml);
    } else {
      return xml;
    }
  }
}
