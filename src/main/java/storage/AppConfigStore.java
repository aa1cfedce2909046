/*
 * Declares lookup of a company's configuration set and reading of the app name attachment that
 * such a set carries, either as a stream by id or as bytes.
 */
package storage;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

/**
 * Loads configuration sets and their app name attachments.
 *
 */
public interface AppConfigStore {

  public abstract ConfigurationSet findConfigurationSet(String companyId);

  public abstract ConfigurationSet loadConfigurationSet(String companyId);

  public abstract NamedInputStream getAppNameStream(String appId);

  public abstract byte[] getAppNameBytes(ConfigurationSet config) throws IOException;
}
