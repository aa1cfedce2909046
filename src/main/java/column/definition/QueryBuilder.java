package column.definition;

import app.form.DataTypeDefinition;
import app.form.FormField;
import app.form.FormField.FieldType;
import app.validation.setting.AbstractSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the {@link DataTypeDefinition} of one column data type for {@link DataTypeRegistry}: its form fields
 * (clauses, selects) in order and its settings (options).
 */
public class QueryBuilder {

    private final DataTypeDefinition definition;
    private final List<FormField> fields = new ArrayList<>();
    private final List<AbstractSetting> settings = new ArrayList<>();

    /**
     * @param required passed to the definition
     * @param typeId   id of the data type
     */
    public QueryBuilder(boolean required, String typeId) {
        this(required, typeId, false);
    }

    /**
     * @param required passed to the definition
     * @param typeId   id of the data type
     * @param array    whether values of the type are arrays
     */
    public QueryBuilder(boolean required, String typeId, boolean array) {
        definition = new DataTypeDefinition(required);
        definition.setTypeId(typeId);
        definition.setArray(array);
        definition.setFields(fields);
        definition.setSettings(settings);
    }

    /** Adds a required form field. */
    public QueryBuilder addClause(FieldType type, String name) {
        fields.add(new FormField(type, name));
        return this;
    }

    /** Adds a form field whose required flag is given. */
    public QueryBuilder addClauseFlagged(FieldType type, String name, boolean required) {
        fields.add(new FormField(type, name, required));
        return this;
    }

    /** Adds a select field offering the given options. */
    public QueryBuilder addSelect(String name, List options) {
        fields.add(FormField.createSelect(name, options));
        return this;
    }

    /** Adds a setting the type allows. */
    public QueryBuilder addOption(AbstractSetting setting) {
        settings.add(setting);
        return this;
    }

    /** @return the definition built */
    public DataTypeDefinition getRequest() {
        return definition;
    }
}
