package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Column type "GPS". Preset coordinates, address resolution and an optional address column are
 * read from XML.
 */
@Root(strict = false)
public class GpsColumnType extends DefaultColumnType {

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Current latitude value.
     */
    @Element(required = false, name = "latitude")
    protected Double latitude;

    /**
     * Current longitude value.
     */
    @Element(required = false, name = "longitude")
    protected Double longitude;

    /**
     * Preset GPS latitude value.
     */
    @Element(required = false, name = "presetGpsLatitude")
    protected Double presetLatitude;

    /**
     * Preset GPS longitude value.
     */
    @Element(required = false, name = "presetGpsLongitude")
    protected Double presetLongitude;

    /**
     * Indicate that this field will be resolved as an address.
     */
    @Element(required = false, name = "resolve")
    protected Boolean resolve;

    /**
     * Optional name of the column holding the address for this GPS field.
     */
    @Element(required = false, name = "targetAddressColumn")
    private String targetAddressColumn;

    /**
     * Date when gps point was set.
     */
    @Element(required = false, name = "timestamp")
    @Convert(DateTimeConverter.class)
    private Date timestamp;

    /**
     * Constructor.
     */
    public GpsColumnType() {
        // Passes "GPS" to the base class as this column's type name.
        super("GPS");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        result.put("notEditable", isNotEditable());
        result.put("resolve", isResolve());
        // The keys use the XML element names, not the field names. Preset coordinates are written
        // even when null, so these keys always exist.
        result.put("presetGpsLatitude", getPresetLatitude());
        result.put("presetGpsLongitude", getPresetLongitude());
        String targetAddress = getTargetAddressColumn();
        // The address column key is added only when it is set, so consumers see no key rather than
        // a null value.
        if (targetAddress != null) {
            result.put("targetAddressColumn", targetAddress);
        }
        return result;
    }

    /**
     * Retrieve not editable value.
     * @return not editable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Retrieve resolve value.
     * @return resolve value.
     */
    public Boolean isResolve() {
        // The return type is the Boolean wrapper, but the result is never null: an absent or null
        // resolve gives false.
        return Boolean.TRUE.equals(resolve);
    }

    /**
     * Set not editable value.
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Retrieve latitude.
     *
     * @return the latitude
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Retrieve longitude.
     *
     * @return the longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Retrieve presetLatitude.
     *
     * @return the presetLatitude
     */
    public Double getPresetLatitude() {
        return presetLatitude;
    }

    /**
     * Retrieve presetLongitude.
     *
     * @return the presetLongitude
     */
    public Double getPresetLongitude() {
        return presetLongitude;
    }

    /**
     * Retrieve target address column.
     *
     * @return the target address column
     */
    public String getTargetAddressColumn() {
        return targetAddressColumn;
    }

    /**
     * Retrieve timestamp.
     *
     * @return the timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Set latitude.
     *
     * @param latitude the latitude to set
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Set longitude.
     *
     * @param longitude the longitude to set
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Set presetLatitude.
     *
     * @param presetLatitude the presetLatitude to set
     */
    public void setPresetLatitude(Double presetLatitude) {
        this.presetLatitude = presetLatitude;
    }

    /**
     * Set presetLongitude.
     *
     * @param presetLongitude the presetLongitude to set
     */
    public void setPresetLongitude(Double presetLongitude) {
        this.presetLongitude = presetLongitude;
    }

    /**
     * Set resolve.
     *
     * @param resolve the resolve to set
     */
    public void setResolve(Boolean resolve) {
        // null is accepted here, and isResolve reads it as false.
        this.resolve = resolve;
    }

    /**
     * Set target address column.
     *
     * @param targetAddressColumn the targetAddressColumn to set
     */
    public void setTargetAddressColumn(String targetAddressColumn) {
        this.targetAddressColumn = targetAddressColumn;
    }

    /**
     * Set timestamp.
     *
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(Date timestamp) {
        // Stores the caller's Date object itself, so later changes to that object show up here.
        this.timestamp = timestamp;
    }

}
