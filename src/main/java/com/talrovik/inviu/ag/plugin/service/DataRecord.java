/*
 * Wraps a document held as a map of column names to raw values and offers typed reads and guarded
 * writes on that map. All access goes through getRow, which returns the map given to the
 * constructor, so writes change the caller's map. Keys starting with $ or _ carry record metadata
 * such as revision, timestamp, info block and colour; getIdKey picks which key serves as the id,
 * and the nested subclasses switch it to read reference and lookup maps. Missing values are
 * reported differently per getter: some return null, some the string "null", some a default, some
 * throw.
 */
package com.talrovik.inviu.ag.plugin.service;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.parseBoolean;
import static java.util.Arrays.asList;
import static java.util.Comparator.comparing;
import static java.util.Optional.ofNullable;

import com.talrovik.ag.storage.api.entity.change.UIChangedFields;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import enums.EnumValues;
import enums.NamedValue;

/**
 * The Base class for any data-records.
 * 
 */
@SuppressWarnings("javadoc")
public class DataRecord
{
    /**
     * Stored under $color and mapped to named colours by ThemeColor.
     */
    public static final String COLOR_BLUE = "color-5";

    public static final String COLOR_GREEN = "color-2";

    public static final String COLOR_ORANGE = "color-1";

    public static final String COLOR_PURPLE = "color-4";

    public static final String COLOR_RED = "color-6";

    public static final String COLOR_YELLOW = "color-3";

    /**
     * Keys left out by cloneData; other $ keys such as $appId, $tableId or $references are still
     * copied.
     */
    private static final List<String> Metadata = asList("_id", "_rev", "$createdOn", "$timeCheating", "$timestamp", "$info", "tempRow", "$createdBy",
            "$color", "$uiChangedFields");

    /**
     * Orders null records first, then records whose getTimestamp is null, then by ascending
     * timestamp; for example timestamps null, 5 and 3 sort as null, 3, 5.
     */
    public static final Comparator<DataRecord> TimestampComparator = Comparator.nullsFirst(comparing(DataRecord::getTimestamp,
            Comparator.nullsFirst(Comparator.<Long>naturalOrder())));

    /**
     * Not copied; it is the same map the caller passed in.
     */
    protected final Map<String, Object> _arguments;

    public DataRecord(Map arguments)
    {
        _arguments = arguments;
    }


    /**
     * Hook for reporting errors; does nothing by default.
     * 
     */
    protected void error(String message)
    {
    }

    /**
     * A null or empty list gives the literal "null"; otherwise only the first element is resolved,
     * itself possibly a list or map.
     */
    private String resolveFirstValue(List<Object> list)
    {

        if (list == null) return "null";

        if (list.isEmpty()) return "null";

        return resolveValue(list.get(0));
    }


    /**
     * Missing column yields null; a column value that is not a Map causes a ClassCastException
     * from the cast in getAsMap.
     */
    private Object getLookupEntry(String column, String name)
    {
        return ofNullable(getAsMap(column)).orElse(new HashMap<>()).get(name);
    }

    /**
     * Takes the map's value entry, so a lookup map {"value": ["a"]} resolves to "a" and one
     * without value resolves to "null".
     */
    private String resolveMapValue(Map<String, Object> map)
    {
        Object value = map.get("value");
        return resolveValue(value == null ? "null" : value);
    }

    private static boolean isNotMetadata(Map.Entry<String, Object> entry)
    {
        return !Metadata.contains(entry.getKey());
    }


    /**
     * @param value the value for which the {@link Boolean#parseBoolean(String)} shall be applied, if not already a boolean instance.
     * @return A boolean from any other number or string instance
     */
    private static Boolean toBoolean(Object value)
    {
        // Non-boolean values are parsed from their text, so "TRUE" gives true while the number 1
        // gives false.
        if (value instanceof Boolean) return (Boolean) value;
        return parseBoolean(value.toString());
    }


    /**
     * Stores the same two items once as a String[] and once as a List; getNullableString resolves
     * both to "A".
     */
    public static void main(String[] args)
    {
        DataRecord dr = new DataRecord(new HashMap<>());
        String[] sa = new String[2];
        sa[0] = "A";
        sa[1] = "B";
        List<String> list = Arrays.asList(sa);
        dr.nonNullPut("array", sa);
        dr.nonNullPut("list", list);

        dr.getNullableString("array").equals(dr.getNullableString("list"));
    }

    /**
     * Uses name() rather than toString(), so stored values match the constant names.
     */
    private static String enumName(Enum<?> e)
    {
        return e.name();
    }


    public Map<String, Object> cloneData()
    {
        // Collects with HashMap::put instead of Collectors.toMap because toMap throws on null
        // values; the copy is shallow, so nested lists and maps are still shared with the row.
        return this._arguments.entrySet().stream().filter(DataRecord::isNotMetadata).collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
    }


    /**
     * @return the content of the info block of a record reflecting the last changes.
     */
    public Map<String, Object> get$Info()
    {
        // Null when $info is missing; a non-map value throws ClassCastException.
        return (Map<String, Object>) getRow().get("$info");
    }

    /**
     * @return the content of a property contained by the info block of a record reflecting the last changes.
     */
    public String get$InfoProperty(Object key)
    {
        final Map<String, Object> info = get$Info();
        if (info == null) return null;

        Object value = info.get(key);
        return value != null ? value.toString() : null;
    }

    public String getAppId()
    {
        // Throws IllegalArgumentException when $appId is absent.
        return getNonNullableString("$appId");
    }

    /**
     * Boolean.valueOf(null) is false, so a missing key reads as false; for a list or String[] only
     * the first item is checked.
     */
    public Boolean getAsBoolean(String key)
    {
        // Default "false"
        return Boolean.valueOf(getNullableString(key));
    }

    /**
     * A missing key turns into the text "null", which fails to parse, so this throws rather than
     * returning null as getAsLong does.
     */
    public Double getAsDouble(String key)
    {
        String value = null;
        try
        {
            value = String.valueOf(getRow().get(key));
            if (value.contains("E")) return Double.valueOf(value);
            return Double.parseDouble(value);
        }
        catch (NumberFormatException nfe)
        {
            // The original exception is replaced and not attached as cause; only key, value and id
            // are kept in the message.
            throw new NumberFormatException("Double Value '" + value + "' for Key '" + key + "' could not be parsed for record " + getId());
        }
    }

    public List<String> getAsEnums(String key)
    {
        return getAsList(key);
    }

    /**
     * Only plain integer text parses; a stored 12.0 or a Long beyond int range throws.
     */
    public Integer getAsInteger(String key)
    {
        String value = null;
        try
        {
            value = String.valueOf(getRow().get(key));
            return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new NumberFormatException("Integer Value '" + value + "' for Key '" + key + "' could not be parsed for record " + getId());
        }
    }

    /**
     * A missing key returns a fresh empty list that is not written back into the row.
     */
    public List<String> getAsList(String key)
    {
        return ofNullable((List<String>) getRow().get(key)).orElse(new ArrayList<>());
    }

    /**
     * Scientific notation is parsed as a double and truncated, so "1.9E0" gives 1 and "1.5E3"
     * gives 1500; a plain decimal such as 12.5 has no E and throws.
     */
    public Long getAsLong(String key)
    {
        String value = null;
        try
        {
            final Object rawValue = getRow().get(key);
            // Return null if there is no value
            if (rawValue == null) return null;

            value = String.valueOf(rawValue);
            if (value.contains("E")) return Double.valueOf(value).longValue();
            return Long.parseLong(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new NumberFormatException("Long Value '" + value + "' for Key '" + key + "' could not be parsed for record with id " + getId());
        }
    }

    /**
     * The default map is new on each call and not stored in the row.
     */
    public Map<String, Object> getAsMap(String key)
    {
        return getAsMap(key, new HashMap<>());
    }

    public Number getAsNumber(String key)
    {
        // The raw value must already be a Number; numeric text throws ClassCastException.
        return (Number) getRow().get(key);
    }

    /** @return gets *some object* value for the given column - use this when its unclear whether the value will be array form or just a (simple) object */
    public Object getAsObject(String column) {
        return ofNullable(getRow().get(column)).orElse(null);
    }

    public String getAsString(String key)
    {
        // Missing keys give the string "null", unlike getNullableString, which gives null.
        return resolveValue(getRow().get(key));
    }

    public List<Map<String, Object>> getAssignment(String key)
    {
        return (List<Map<String, Object>>) getRow().get(key);
    }

    public List<Map<String, Object>> getAttachment(String column)
    {
        return (List<Map<String, Object>>) getRow().get(column);
    }

    @JsonIgnore
    public ThemeColor getColor()
	{
		try
		{
			// Any exception while resolving the colour value is turned into null.
			return ThemeColor.fromColorValue(getAsString("$color"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

    public String getCompanyName()
    {
        return getAsString("$company");
    }


    public long getCreatedOn()
    {
        // Missing gives 0; unparsable text still throws NumberFormatException from getAsLong.
        return ofNullable(getAsLong("$createdOn")).orElse(0L);
    }

    public String getCreator()
    {
        Object creator = getRow().get("$createdBy");
        return creator == null ? null : creator.toString();
    }

    public String getCurrentRevision()
    {
        return (String) getRow().get("_rev");
    }

    public List<Map<String, Object>> getFileList(String key)
    {
        return (List<Map<String, Object>>) getRow().get(key);
    }


    /**
     * @return the primary key
     */

    public String getId()
    {
        // Reads the key chosen by getIdKey, so subclasses read reference or id; a missing id gives
        // the string "null".
        Object id = getRow().get(getIdKey());
        return id == null ? "null" : id.toString();
    }

    /**
     * @return the "actorId" property picked from the $info block
     */
    public String getLastComment()
    {
        // Reads the same actorId entry as getLastModifierId.
        return get$InfoProperty("actorId");
    }

    /**
     * @return the last modifier of the record picked from the $info block
     */
    public String getLastModifier()
    {
        return get$InfoProperty("actor");
    }

    /**
     * @return the last modifier id of the record picked from the $info block
     */
    public String getLastModifierId()
    {
        return get$InfoProperty("actorId");
    }

    /**
     * @return the last platform from which the record was created/edited picked from the $info block
     */
    public String getLastPlatform()
    {
        return get$InfoProperty("platform");
    }

    public Object getLookupColumnReference(String column)
    {
        return getLookupEntry(column, "reference");
    }

    public Object getLookupColumnValue(String column)
    {
        return getLookupEntry(column, "value");
    }

    /**
     * Throws an IllegalArgumentException if the value is null
     * 
     * @param key the key for which the data shall be retrieved
     * @return the String value associated with the given key in the current document / resultMap
     */
    public String getNonNullableString(String key)
    {
        String value = getNullableString(key);
        if (value == null) throw new IllegalArgumentException("Value of key " + key + " is null");
        return value;
    }

    /*
     * Arguments or their values and results: <br> <br> | input | result | <br> | <list> |
     * first value from the list | <br> | <list with one item> | be returned as simple single value | <br> | <empty list> | null | <br> | <not a list> | otherwise gets converted to a string | <br>
     */
    public String getNullableString(String key)
    {
        Object value = ofNullable(getRow().get(key)).orElse(null);
        if (value == null) return null;

        List<String> list = null;
        // A String[] and a List both yield their first element, or null when empty; any other
        // value, such as the Long 42, becomes its toString text "42".
        if (value instanceof String[])
            list = asList((String[]) value);
        else if (value instanceof List) list = (List<String>) value;

        if (list != null)
            return list.stream().findFirst().orElse(null);
        else
            return Objects.toString(value, null);
    }

    public Map<String, Object> getPointer(String column)
    {
        return (Map<String, Object>) getRow().get(column);
    }

    public Pair<Integer, String> getRevision()
    {
        final String revisionString = getCurrentRevision();
        // A record without _rev counts as revision 0.
        if (revisionString == null) return Pair.of(0, null);

        final StringTokenizer tokenizer = new StringTokenizer(revisionString, "-");
        // "3-abc" gives (3, "abc"); a revision with no dash part makes the second nextToken throw
        // NoSuchElementException, and a non-numeric first part throws NumberFormatException.
        return Pair.of(Integer.parseInt(ofNullable(tokenizer.nextToken()).orElse("0")), ofNullable(tokenizer.nextToken()).orElse(null));
    }

    public boolean getStatus(String column)
    {
        // A missing value becomes "null" and so reads as false.
        return Boolean.parseBoolean(Objects.toString(getRow().get(column)));
    }

    public String getTableId()
    {
        Object tableId = getRow().get("$tableId");
        return tableId == null ? null : tableId.toString();
    }


    /**
     * @return the timestamp of the record or null if none available
     */
    public Long getTimestamp()
    {
        // Both a missing and an unparsable timestamp give null, which TimestampComparator sorts
        // first.
        try
        {
            return getAsLong("$timestamp");
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * @return the {@link UIChangedFields} contained in a record optionally, or a empty container instance if none available.
     */
    public UIChangedFields getUiChangedFields()
    {
        Object uiChangedFields = getRow().get("$uiChangedFields");
        UIChangedFields changedFields = null;
        try
        {
            // A String is parsed as JSON, a Map is converted directly, and any other value is
            // ignored.
            if (uiChangedFields instanceof String)
                changedFields = new ObjectMapper().readValue(uiChangedFields.toString(), UIChangedFields.class);
            else if (uiChangedFields instanceof Map)
            {
                // convertValue reports failure with an unchecked IllegalArgumentException, which
                // is not caught here.
                changedFields = new ObjectMapper().convertValue(uiChangedFields, UIChangedFields.class);
            }
        }
        catch (IOException e)
        {
            System.err.println(e.getMessage());
        }
        // Always returns a container, empty when nothing could be read.
        return ofNullable(changedFields).orElse(new UIChangedFields());
    }

    @JsonIgnore
    public UsedReferences getUsedReferences()
    {
        // References are keyed by id and lookups by reference, via the two nested record types.
        return new UsedReferences((List<Map>) getRow().get("$references"), (List<Map>) getRow().get("$lookups"));
    }

    public boolean hasNullId()
    {
        String id = getId();
        // Checks for the "null" text because getId returns that for a missing id.
        return id == null || "null".equals(id);
    }

    public boolean isDeleted()
    {
        // A missing _deleted reads as false; the text "true" reads as true.
        return ofNullable(getRow().get("_deleted")).map(DataRecord::toBoolean).orElse(FALSE);
    }

	public boolean isNew()
	{
		final String revisionString = getCurrentRevision();
		if (revisionString == null)
		{
			return true;
		}
		// "1-abc" counts as new while "10-abc" does not, because the dash is part of the prefix.
		return revisionString.startsWith("1-");
	}

    @JsonIgnore
    public void nonNullPut(String key, Object value)
    {
        // Skips null keys, null values and the text "null"; an existing entry is left unchanged in
        // those cases.
        if (key != null && value != null && !"null".equals(value)) getRow().put(key, value);
    }

    @JsonIgnore
    public void nullablePut(String key, Object value)
    {
        nonNullPut(key, value);
        // Only a real null removes the key; the text "null" neither stores nor removes.
        if (key != null && value == null) getRow().remove(key);
    }

    public void resetUiChangeFields()
    {
        getRow().remove("$uiChangedFields");
    }

    protected String resolveValue(Object value)
    {
        // Lists resolve to their first element and maps to their value entry, recursively; for
        // example [{"value": 7}] gives "7" and null gives "null".
        if (value instanceof List)
            return this.resolveFirstValue((List<Object>) value);
        else if (value instanceof Map)
            return this.resolveMapValue((Map<String, Object>) value);
        else
            return value == null ? "null" : value.toString();
    }

    public void setAsEnum(String key, Enum<?> value)
    {
        // Stored as a one-element list of names, matching the list form read by getAsEnums.
        setAsEnum(key, asList(value));
    }

    @JsonIgnore
	public void setColor(final ThemeColor color)
	{
		// The colour must not be null, since its value is read directly.
		getRow().put("$color", color.getColorValue());
	}


    public Map<String, Object> getAsMap(String key, Map<String, Object> defaultIfNull)
    {
        return ofNullable((Map<String, Object>) getRow().get(key)).orElse(defaultIfNull);
    }


    public void setAsEnum(String key, List<Enum<?>> values)
    {
        // An empty enum list is still stored as an empty list, because nonNullPut only skips null.
        nonNullPut(key, values.stream().map((e) -> enumName(e)).collect(Collectors.toList()));
    }

    public Map<String, Object> getArguments()
    {
        return _arguments;
    }

    protected String getIdKey()
    {
        return "_id";
    }

    @JsonIgnore
    public Map<String, Object> getRow() {
        // Same map as getArguments; hidden from JSON so it is not written twice.
        return _arguments;
    }

    /**
     * getColorValue and value() return the same string; fromColorValue resolves a stored $color
     * string back through EnumValues.
     */
    public enum ThemeColor implements NamedValue
    {
        Orange(COLOR_ORANGE), Green(COLOR_GREEN), Yellow(COLOR_YELLOW), Purple(COLOR_PURPLE), Blue(COLOR_BLUE), Red(COLOR_RED);

        public static ThemeColor fromColorValue(String colorValue)
        {
            return EnumValues.fromValue(ThemeColor.class, colorValue, true);
        }

        public String getColorValue()
        {
            return colorValue;
        }

        private String colorValue;

        private ThemeColor(String colorValue)
        {
            this.colorValue = colorValue;
        }

        @Override
        public String value() {
            return colorValue;
        }
    }


    public static class ReferenceRecord extends DataRecord {
        public ReferenceRecord(Map arguments)
        {
            super(arguments);
        }

        @Override
        public String getIdKey()
        {
            // Lookup entries identify themselves by their reference key.
            return "reference";
        }
    }

    public static class IdRecord extends DataRecord
    {
        public IdRecord(Map arguments)
        {
            super(arguments);
        }

        @Override
        public String getIdKey()
        {
            // Reference entries identify themselves by their id key.
            return "id";
        }
    }

    /**
     * Each element of either list must be a Map; a null list leaves the matching field empty.
     */
    public static class UsedReferences
    {
        private final List<IdRecord> references = new ArrayList<>();

        private final List<ReferenceRecord> lookups = new ArrayList<>();

        public UsedReferences(List $references, List $lookups)
        {
            if ($references != null)
            {
                for (Map ref : (List<Map>) $references)
                    references.add(new IdRecord(ref));
            }
            if ($lookups != null)
            {
                for (Map lookup : (List<Map>) $lookups)
                    lookups.add(new ReferenceRecord(lookup));
            }
        }
    }
}
