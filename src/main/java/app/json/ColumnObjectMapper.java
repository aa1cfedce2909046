/*
 * Configures a Jackson mapper for column definitions and related settings types. It drops nulls,
 * tolerates empty beans and unknown filter ids, hides members declared by DataRecord, and
 * registers one module holding the custom serializers and deserializers. All of this is set up
 * only in the constructor, before the mapper is used.
 */
package app.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

public class ColumnObjectMapper extends ObjectMapper {

    public ColumnObjectMapper() {
        super.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        super.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        super.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Replaces the default introspector. Since the replacement extends the standard Jackson
        // one, ordinary Jackson annotations still apply alongside the DataRecord rule.
        super.setAnnotationIntrospector(new PluginIgnoreIntrospector());
        // Without setFailOnUnknownId(false), a class carrying a filter id this provider does not
        // know would fail to serialize.
        super.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
        SimpleModule module = new SimpleModule("ColumnModule", new Version(1, 0, 0, null, null, null));
        addColumnModuleTypes(module);
        super.registerModule(module);
    }

    @Override
    protected Object _convert(Object fromValue, JavaType toValueType) {
        return super._convert(fromValue, toValueType);
    }

    protected void addColumnModuleTypes(SimpleModule module) {
        module.addDeserializer(Column.Visibility.class, new VisibilityDeserializer());
        module.addDeserializer(Column.RequiredValidationModel.class, new RequiredValidationModelDeserializer());
        module.addDeserializer(NumberSign.class, new NumberSignDeserializer());
        module.addDeserializer(TableMenuItem.class, new TableMenuItemDeserializer());
        module.addDeserializer(NumericPresentation.class, new NumericPresentationDeserializer());
        module.addSerializer(Column.class, new ColumnSerializer());
        module.addSerializer(new NumericPresentationSerializer());
    }
}
