/*
 * Base for metadata bindings that keeps an index, a MetadataSource, a group and a property given
 * at construction. It builds the binding's key from the group and property through the getters, so
 * a subclass that overrides getGroup or getProperty changes the key too.
 */
package app.metadata;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;

public abstract class AbstractMetadataBinding implements MetadataBinding {

    protected int index;
    protected MetadataSource source;
    IoTMetadataPropertiesV2.MetadataGroup group;
    IoTMetadataPropertiesV2.MetadataProperty property;


    public AbstractMetadataBinding(int index, MetadataSource source, IoTMetadataPropertiesV2.MetadataGroup group, IoTMetadataPropertiesV2.MetadataProperty property) {
        
        this.index      = index;
        this.source     = source;
        this.group      = group;
        this.property   = property;
    }

    @Override
    public String getKey() {
        
        IoTMetadataPropertiesV2.MetadataGroup group      = this.getGroup();
        IoTMetadataPropertiesV2.MetadataProperty property   = this.getProperty();
        
        // The key is the group's name() followed directly by the property name, with no separator
        // between them.
        return group.name() + property.getName();
    }

    @Override
    public IoTMetadataPropertiesV2.MetadataGroup getGroup() {
        
        return this.group;
    }

    @Override
    public IoTMetadataPropertiesV2.MetadataProperty getProperty() {
        
        return this.property;
    }
    
}
