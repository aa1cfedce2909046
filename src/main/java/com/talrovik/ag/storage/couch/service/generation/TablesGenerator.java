package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ApplicationContainer;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

/**
 * Provides support for creating {@link TableTemplate} from XML configuration
 * files.
 */
public interface TablesGenerator {
  /**
   * Generates the configuration template from a zip stream with the required
   * contents.
   * 
   * @param source the zip stream
   * @return the configuration template
   * @throws InvalidArchiveException when a problem occurs reading the stream
   */
  ConfigurationTemplate generateConfigurationTemplate(ZipInputStream source) throws InvalidArchiveException;

  /**
   * Generates the configuration template from the summarized application
   * content.
   * 
   * @param applications
   *        the application content
   * @return the configuration template
   * @throws InvalidArchiveException when a problem occurs generating the
   *         configuration template.
   */
  ConfigurationTemplate generateConfigurationTemplate(ApplicationContent applications)
      throws InvalidArchiveException;

  /**
   * Generates a {@link TableTemplate} for the Configuration XML file located
   * in the application directory
   * 
   * @param appDirectory
   *        - the directory with the application
   * @param language
   *        - the language
   * @return a TableTemplate for the given Table
   * @throws ConfigurationXmlException
   *         when the XML is not valid
   */
  TableTemplate generateTableTemplate(final File appDirectory, final String language)
      throws ConfigurationXmlException;

  /**
   * Generates a list of {@link TableTemplate}s for the Configuration XMLs files
   * located in the application directory.
   * 
   * @param appDirectory
   *        - the directory with the application
   * @return a list of TableTemplates processed from the Configuration XMLs
   * @throws ConfigurationXmlException
   *         when a XML is not valid
   */
  List<TableTemplate> generateTableTemplates(final File appDirectory) throws ConfigurationXmlException;

  /**
   * Generates a list of {@link RoleType} for the Configuration XMLs files
   * located in the application directory.
   * 
   * @return the list of roles
   */
  List<RoleType> generateRoles(final File appDirectory, RolePlatform rolePlatform)
      throws ConfigurationXmlException;

  /**
   * Summarizes the content of an application container, determining which
   * XMLs files are present.
   * 
   * @param container the application container
   * @return an ApplicationContent with the XMLs information taken from the
   *         archive
   */
  ApplicationContent
      summarizeApplicationContent(final ApplicationContainer container, final boolean initializeTemplates)
          throws InvalidArchiveException;

  /**
   * Takes a supplier rather than an open stream, so the implementation can obtain the zip stream
   * when it needs it. Reading errors surface as InvalidArchiveException, like the other
   * archive-based methods.
   */
  ApplicationDescription loadAppDescription(final String appName, final Supplier<ZipInputStream> stream)
      throws InvalidArchiveException;
}
