/*
 * Settings document that names a holidays table and column and holds two string lists,
 * holidaysPath and path; all four are plain properties and start as null.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.List;

public class Holidays extends DbDocument {
    /**
     * The lists are stored as given, not copied, so a caller's later edits to them show through
     * here.
     */
    private List<String> holidaysPath;
    private List<String> path;
    private String holidaysColumn;
    private String holidaysTable;

    public Holidays() {}

    public String getHolidaysColumn() { return holidaysColumn; }

    public List<String> getHolidaysPath() { return holidaysPath; }

    public String getHolidaysTable() { return holidaysTable; }

    public List<String> getPath() { return path; }

    public void setHolidaysColumn(String holidaysColumn) { this.holidaysColumn = holidaysColumn; }

    public void setHolidaysPath(List<String> holidaysPath) { this.holidaysPath = holidaysPath; }

    public void setHolidaysTable(String holidaysTable) { this.holidaysTable = holidaysTable; }

    public void setPath(List<String> path) { this.path = path; }
}
