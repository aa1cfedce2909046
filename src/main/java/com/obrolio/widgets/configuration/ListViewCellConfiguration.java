package com.obrolio.widgets.configuration;

/**
 * A cell of a list row bound to one column of the row by its string id.
 */
public interface ListViewCellConfiguration {

    /** The column id the cell shows. */
    String getStringId();

    <T> T getData();

    <T> void setData(T data);

    void clearData();
}
