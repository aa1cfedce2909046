package com.obrolio.widgets.internal;

/**
 * One column of a list view's table (GnTableColumns): its id, data type, header text and width,
 * which is either a fixed width in dp or a layout weight.
 */
public class GnTableColumn {

    public enum WidthType {
        WIDTH, WEIGHT
    }

    private String id;
    /** Data type name (DataType value); columns are text unless the layout says otherwise. */
    private String dataType = "text";
    private String displayName;
    /** -1 when the layout gives no width. */
    private int width = -1;
    private WidthType widthType = WidthType.WIDTH;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public WidthType getWidthType() {
        return widthType;
    }

    public void setWidthType(WidthType widthType) {
        this.widthType = widthType;
    }
}
