package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <code>CounterColumnType</code>
 * <p>
 */
@Root(strict = false)
public class CounterColumnType extends BaseColumnType {

    /**
     * Field delta
     */
    @Element(required = false, name = "delta")
    protected Integer delta;

    /**
     * Field horizontalAlignment
     */
    @Element(required = false, name = "horizontalAlignment")
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Field initial
     */
    @Element(required = false, name = "initial")
    protected Integer initial;

    /**
     * Extends BaseColumnType directly, not DefaultColumnType.
     */
    public CounterColumnType() {
        super("counter");
    }

    /**
     * Gets the delta
     *
     * @return the delta
     */
    public Integer getDelta() {
        // Unset delta and initial both default to 1.
        return ObjectUtils.defaultIfNull(this.delta, 1);
    }

    /**
     * Gets the horizontalAlignment
     *
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // Defaults to LEFT, unlike date columns, which default to CENTER.
        return ObjectUtils.defaultIfNull(this.horizontalAlignment, HorizontalAlignment.LEFT);
    }

    /**
     * Gets the initial
     *
     * @return the initial
     */
    public Integer getInitial() {
        return ObjectUtils.defaultIfNull(this.initial, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // All three entries are always present, since the getters apply defaults.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        settings.put("initial", getInitial());
        settings.put("delta", getDelta());
        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Column toColumn(ApplicationContent content) {
        // Required and unique are set after the base conversion, so they override it: a counter
        // column is never required and always unique.
        Column column = super.toColumn(content);
        column.setRequired(false);
        column.setUnique(true);
        return column;
    }

    /**
     * Sets the delta
     *
     * @param delta
     *            the delta to set
     */
    public void setDelta(Integer delta) {
        this.delta = delta;
    }

    /**
     * Sets the horizontalAlignment
     *
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Sets the initial
     *
     * @param initial
     *            the initial to set
     */
    public void setInitial(Integer initial) {
        this.initial = initial;
    }
}
