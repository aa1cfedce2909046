/*
 * Serves a configuration set archive by id, passing the id straight to the injected AppConfigStore
 * and returning its named stream as given.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

import storage.AppConfigStore;

public class ConfigurationSetServiceImpl implements ConfigurationSetService {

	private final AppConfigStore configurationSetDao;

	public ConfigurationSetServiceImpl(AppConfigStore configurationSetDao) {
		this.configurationSetDao = configurationSetDao;
	}

	@Override
	public NamedInputStream getConfigurationSetArchiveById(String configurationSetId) {
		return this.configurationSetDao.getAppNameStream(configurationSetId);
	}

}
