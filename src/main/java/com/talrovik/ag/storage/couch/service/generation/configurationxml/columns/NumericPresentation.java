/*
 * Holds how a number column shows units: a unit category, a measurement system, an enum key value
 * and a symbol position. Each is read from a required XML element named by one of the public
 * constants. NumberColumnType stores an instance under its "units" setting.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import units.UnitsSetting.MeasurementSystem;
import units.UnitsSetting.SymbolPosition;
import units.UnitsSetting.UnitCategory;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NumericPresentation {

    /**
     * These constants give the names of the XML elements below, so the annotations and other code
     * use the same strings.
     */
    public static final String ENUM_KEY_VALUE = "enumKeyValue";
    public static final String INTENT = "intent";
    public static final String PLACEMENT = "placement";
    public static final String SYSTEM = "system";

    /**
     * Every element is required, so Simple XML rejects a presentation that lacks any one of them.
     */
    @Element(name = INTENT, required = true)
    UnitCategory intent;
    @Element(name = SYSTEM, required = true)
    MeasurementSystem system;
    @Element(name = ENUM_KEY_VALUE, required = true)
    EnumKeyValue enumKeyValue;
    @Element(name = PLACEMENT, required = true)
    SymbolPosition placement;

    /**
     * The no-argument form lets deserialization create the object and then fill every field; the
     * four-argument constructor below sets all four at once for code that builds an instance.
     */
    public NumericPresentation() {
    }

    public UnitCategory getIntent() {
        return intent;
    }

    public SymbolPosition getPlacement() {
        return placement;
    }

    public MeasurementSystem getSystem() {
        return system;
    }

    public void setIntent(UnitCategory intent) {
        this.intent = intent;
    }

    public void setPlacement(SymbolPosition placement) {
        this.placement = placement;
    }

    public void setSystem(MeasurementSystem system) {
        this.system = system;
    }

    public NumericPresentation(UnitCategory intent, MeasurementSystem system, EnumKeyValue enumKeyValue, SymbolPosition placement) {
        this.intent = intent;
        this.system = system;
        this.enumKeyValue = enumKeyValue;
        this.placement = placement;
    }

    public EnumKeyValue getEnumKeyValue() {
        return enumKeyValue;
    }

    public void setEnumKeyValue(EnumKeyValue enumKeyValue) {
        this.enumKeyValue = enumKeyValue;
    }
}
