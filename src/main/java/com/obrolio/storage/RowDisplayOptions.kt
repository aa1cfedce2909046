/*
 * Holds row display settings parsed once at construction; a null map leaves showRows false and no
 * column list.
 */
package com.obrolio.storage

/**
 * Reads the "showRows" flag and the comma-separated "showRowColumns" list from the given map.
 * */
class RowDisplayOptions(options: MutableMap<*, *>?) {

    private var showRows: Boolean = false
    private var showRowColumns: MutableList<String>? = null

    init {
        options?.forEach { (key, value) ->
            key as String
            when (key) {
                "showRows" -> showRows = (value as String).toBoolean()
                "showRowColumns" -> {
                    value as String
                    // Split keeps spaces and empty parts, so "a, b" yields "a" and " b", and an
                    // empty string yields one empty name.
                    showRowColumns = value.split(",").toMutableList()
                }
            }
        }
    }

    fun getShowRowColumns(): MutableList<String>? {
        return showRowColumns
    }

    fun isShowRows(): Boolean = showRows
}
