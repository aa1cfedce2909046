package app.service;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

/**
 * The parsed configuration.xml of an app's configuration set.
 */
public interface ConfigurationTypeProvider {

    ConfigurationType getConfigurationType(String appId);

    String getConfigurationSetId(String appId);
}
