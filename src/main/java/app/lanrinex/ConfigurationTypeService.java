/*
 * Builds the parsed application configuration for an app id from its zipped package. The package
 * bytes come from the app's stored ConfigurationSet when the ConfigurationSetSource finds one.
 * Otherwise they come from an asset named after the app id with a ".zip" suffix. The bytes are
 * read as a zip archive and summarized by a TablesGeneratorImpl, and the configuration of that
 * summary is returned. Any exception along the way is printed and yields null.
 */
package app.lanrinex;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.service.ConfigurationSetServiceImpl;
import com.talrovik.ag.storage.couch.service.generation.TablesGenerator;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;
import com.obrolio.ObrolioLauncherApplication;

import app.service.ConfigurationTypeProvider;
import app.storage.FileHelper;
import app.store.ConfigurationSetSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class ConfigurationTypeService extends ConfigurationSetServiceImpl implements ConfigurationTypeProvider {

    ConfigurationSetSource configurationSetSource;

    public ConfigurationTypeService(ConfigurationSetSource configurationSetSource) {
        super(configurationSetSource);
        this.configurationSetSource = configurationSetSource;
    }

    @Override
    public ConfigurationType getConfigurationType(String appId) {
        try {
            ConfigurationSet configSet = configurationSetSource.loadConfigurationSet(appId);
            byte[] zippedBytes;
            if (configSet != null) {
                zippedBytes = configurationSetSource.getAppNameBytes(configSet);
            } else {
                // read the app package from the assets folder
                InputStream is = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().open(appId + ".zip");
                zippedBytes = FileHelper.INSTANCE.readBytes(is);
            }
            TablesGenerator tableGenerator = new TablesGeneratorImpl();

            // The whole package is held in memory and streamed from a ByteArrayInputStream, so no
            // file on disk is needed; the second argument is passed as false.
            return tableGenerator.summarizeApplicationContent(new ZipApplicationContainer(new ZipInputStream(new ByteArrayInputStream(zippedBytes))), false).getConfiguration();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getConfigurationSetId(String appId) {
        // Passes straight through to the configuration set source without caching.
        return configurationSetSource.getConfigurationSetId(appId);
    }
}
