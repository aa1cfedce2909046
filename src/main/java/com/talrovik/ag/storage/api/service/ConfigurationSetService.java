package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

/**
 * Access to the configuration sets (application archives).
 */
public interface ConfigurationSetService {

	/**
	 * @param configurationSetId id of the configuration set
	 * @return the zip archive of the configuration set
	 */
	NamedInputStream getConfigurationSetArchiveById(String configurationSetId);
}
