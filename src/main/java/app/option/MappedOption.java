/*
 * Wraps one option's raw map and reads "id" and "value" as text, giving null when an entry is
 * absent. Equality and hashing go through the id that MapRecord derives from each map.
 */
package app.option;

import java.util.Map;
import java.util.Objects;

public class MappedOption
{
    public final Map data;

    public MappedOption(Map rec)
    {
        this.data = rec;
    }


    public String getId()
    {
        return Objects.toString(data.get("id"), null);
    }


    public Map getData()
    {
        return data;
    }


    public String getValue()
    {
        return Objects.toString(data.get("value"), null);
    }


    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MappedOption))
            return false;

        String id = new MapRecord(((MappedOption)o).getData())
        {
        }.getId();

        // Compares through MapRecord.getId, whose Objects.toString result is never null, so this
        // cannot throw where this class's getId would return null.
        return new MapRecord(getData()) {}.getId().equals(id);
    }


    @Override
    public int hashCode()
    {
        return new MapRecord(getData()) {}.getId().hashCode();
    }
}
