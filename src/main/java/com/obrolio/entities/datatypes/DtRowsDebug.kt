/*
 * Builds a debug view of a DtRows table: each row is copied, optionally trimmed to the columns
 * named in RowDisplayOptions, and stored in debugRows by position, with nested tables wrapped in
 * their own DtRowsDebug. toString(Boolean) serializes debugRows with the application's Jackson
 * mapper, parses the result into org.json objects and strips bookkeeping keys from nested levels
 * through removeRedundantFields. The no-argument constructor leaves debugRows empty until
 * setDebugRows runs.
 */
package com.obrolio.entities.datatypes

import com.fasterxml.jackson.annotation.JsonIgnore
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.storage.RowDisplayOptions
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DtRowsDebug : DtRows {
    /**
     * Keys are zero-based row positions; values are the trimmed or cloned row copies that toString
     * serializes.
     */
    private val debugRows: MutableMap<Int, DtRow> = HashMap()

    /**
     * Keeps the inherited row list out of Jackson output, so dtToJsonString does not emit it
     * through this getter.
     */
    @JsonIgnore
    override fun getRows(): List<DtRow> {
        return super.getRows()
    }

    override fun dtToJsonString(): String? {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this)
    }

    constructor()

    /**
     * @param data rows to copy and enumerate into debugRows
     * @param displayOptions Used to filter the row columns you want to see
     * @success Sets the debugRows, keeping only the row columns specified by displayOptions. Use
     * toString() to display this DtRowsDebug.
     */
    constructor(data: DtRows?, displayOptions: RowDisplayOptions?) : this() {
        setRows(data?.rows as MutableList<DtRow>)
        enumerateRows(data!!, displayOptions)
    }

    fun enumerateRows(rows: DtRows, displayOptions: RowDisplayOptions?) {
        // Each call numbers rows from 0, so a second call overwrites keys 0 to n-1 but leaves any
        // higher keys from an earlier, longer table in place.
        var position = 0

        for (row in rows.rows) {
            if (displayOptions?.getShowRowColumns() != null) {
                val rowEntries = row.entries
                var stringColumnsMap = DtRow()
                // Example: with showRowColumns [name, age] and a row of name, age and id, the copy
                // keeps name and age; listed names missing from the row are just absent.
                stringColumnsMap = rowEntries
                    .filter ({ entry -> displayOptions.getShowRowColumns()!!.contains(entry.key) })
                    .fold(stringColumnsMap, { map, entry ->
                        map.put(entry.key, entry.value)
                        map
                    })

                debugRows[position] = stringColumnsMap

                position++

                for (e in stringColumnsMap!!.entries) {
                    // Only the entry in the stored copy is replaced; nested tables are filtered by
                    // the same column list, so their columns must also be listed to appear.
                    if (e.value != null && e.value!!.dataType == DataType.ROWS) {
                        e.setValue(DtRowsDebug(e.value as DtRows, displayOptions))
                    }
                }
            } else {
                // Without a column list, a copy of the whole row is stored, and nested tables are
                // wrapped inside that copy.
                val rowCopy = row.clone()
                debugRows[position] = rowCopy
                position++

                val rowEntries = rowCopy.entries
                for (e in rowEntries) {
                    if (e.value != null && e.value!!.dataType == DataType.ROWS) {
                        e.setValue(DtRowsDebug(e.value as DtRows, displayOptions))
                    }
                }
            }
        }
    }

    fun setDebugRows(rows: DtRows, displayOptions: RowDisplayOptions?) {
        enumerateRows(rows, displayOptions)
    }

    override fun toString(isShowRowsEnabled: Boolean): String {
        if (!isShowRowsEnabled) return "Rows will not be printed due to speed issue it steals time in processing."
        // Two objects are parsed from the same output: the first is only walked for keys and the
        // second is stripped, so removals never disturb that iteration.
        val displayInJSON = JSONObject(
            ObrolioLauncherApplication.objectMapper.writeValueAsString(
                debugRows
            )
        )
        val resultJSON = JSONObject(
            ObrolioLauncherApplication.objectMapper.writeValueAsString(
                debugRows
            )
        )
        return removeRedundantFields(displayInJSON, resultJSON).toString()
    }

    companion object {
        @Throws(JSONException::class)
        fun removeRedundantFields(jsonObject: JSONObject, newJsonObject: JSONObject): JSONObject {
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                when (key) {
                    "_id" -> newJsonObject.remove(key)
                    "_rev" -> newJsonObject.remove(key)
                    "table_Id" -> newJsonObject.remove(key)
                    "containingRow_Id" -> newJsonObject.remove(key)
                    "column_Id" -> newJsonObject.remove(key)
                    "dataType" -> newJsonObject.remove(key)
                    "@class" -> newJsonObject.remove(key)
                    "\$tableId" -> newJsonObject.remove(key)
                    "format" -> newJsonObject.remove(key)
                    "xmlSettings" -> newJsonObject.remove(key)
                    "trim" -> newJsonObject.remove(key)
                    "referencedTable" -> newJsonObject.remove(key)
                    "referencedColumn" -> newJsonObject.remove(key)
                    "valueAsString" -> newJsonObject.remove(key)
                    "getPointerValue" -> newJsonObject.remove(key)
                    else -> {
                        val value = jsonObject[key]
                        val newValue = newJsonObject[key]
                        // Array elements are paired by index; elements that are not objects make
                        // the cast throw and are skipped.
                        if (value is JSONArray && newValue is JSONArray) {
                            val size = value.length()
                            for (i in 0 until size) {
                                try {
                                    val jsonObject = value[i] as JSONObject
                                    val newJsonObject = newValue[i] as JSONObject
                                    removeRedundantFields(jsonObject, newJsonObject)
                                } catch (ignored: Exception) {
                                }
                            }
                        } else {
                            try {
                                // getJSONObject throws for values that are not objects, so
                                // strings, numbers and nulls are left untouched by the catch.
                                val jsonObject = jsonObject.getJSONObject(key)
                                val newJsonObject = newJsonObject
                                    .getJSONObject(key)
                                removeRedundantFields(jsonObject, newJsonObject)
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
            }

            return newJsonObject
        }
    }
}
