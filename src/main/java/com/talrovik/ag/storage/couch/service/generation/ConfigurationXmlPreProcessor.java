/*
 * Base for XML pre-processors, all of which share one static DocumentBuilderFactory that is set to
 * be non-validating and not to resolve external entities or load external DTDs. Subclasses
 * implement preProcessXml to rewrite the XML text.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class ConfigurationXmlPreProcessor {

  protected static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  static {
    dbf.setValidating(false);
    dbf.setSchema(null);
    // If one feature is rejected, the features set after it are skipped, because the exception is
    // silently swallowed.
    try {
      // external entities and external DTDs are not resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
  }

  public abstract String preProcessXml(String xml) throws UnsupportedEncodingException;

}
