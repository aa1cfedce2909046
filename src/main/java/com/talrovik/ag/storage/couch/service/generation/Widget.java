/*
 * Holds a layout widget's class name and its attribute map, which TablesGeneratorImpl reads for
 * data request and field bindings.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.util.Map;

public class Widget {

    private String className;
    private Map<String, String> attributes;

    public Widget() {
    }

    @Override
    public String toString() {
        return "Widget{" +
                "className='" + className + '\'' +
                ", attributes=" + attributes +
                '}';
    }

    /**
     * The map is stored as given, so later changes the caller makes to it are seen by this widget.
     */
    public Widget(String className, Map<String, String> attributes) {
        this.className = className;
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getClassName() {
        return className;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
