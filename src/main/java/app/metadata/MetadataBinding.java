/*
 * Ties one metadata property within its group to a string key.
 */
package app.metadata;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;

public interface MetadataBinding {

    String getKey();

    IoTMetadataPropertiesV2.MetadataGroup getGroup();

    IoTMetadataPropertiesV2.MetadataProperty getProperty();
    
}
