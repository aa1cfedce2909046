/*
 * Record over a raw map whose id comes from its "id" entry.
 */
package app.option;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;
import java.util.Objects;

/***
 *  Generic map record
 */

public abstract class MapRecord
        extends DataRecord
{


    public MapRecord(Map data)
    {
        super(data);
    }


    @Override
    public String getId()
    {
        // Objects.toString turns a null entry into the text "null", never into null.
        return Objects.toString(getRow().get("id"));
    }
}
