/*
 * Maps the repeated appRef elements of the XML into a list of strings, and toAppRefs wraps that
 * list in an ItemList for the rest of the program.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import app.model.ItemList;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Refs that define specific application flavour.
 */
@Root(strict = false)
public class AppRefsType {

    /**
     * With inline set, each appRef element sits directly inside the parent element, with no
     * wrapping list element around them.
     */
    @ElementList(entry = "appRef", required = false, inline = true, empty = false)
    protected List<String> appRefs = new ArrayList<String>();

    public ItemList toAppRefs() {
        ItemList appRefs = new ItemList();
        appRefs.setItems(this.appRefs);
        return appRefs;
    }

    public List<String> getAppRefs() {
        return appRefs;
    }

    public void setAppRefs(List<String> appRefs) {
        this.appRefs = appRefs;
    }
}
