/*
 * Reads an importMenu element with an optional supportsMultiple attribute and builds an
 * ImportTableMenuItem from it, letting the parent set its type on the item.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "importMenu")
public class ImportTableMenuType extends TableDataMenuType {

    public static final String SUB_TYPE = "importMenu";

    /**
     * Optional; when the attribute is left out the flag stays false.
     */
    @Attribute(name = "supportsMultiple", required = false)
    private boolean supportsMultiple = false;

    @Override
    protected TableMenuItem createTableMenuItem() {
        ImportTableMenuItem result = new ImportTableMenuItem();
        // The flag is copied before the parent's setTypeOnItem runs on the same item.
        result.setSupportsMultiple(supportsMultiple);
        super.setTypeOnItem(result);
        return result;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public boolean isSupportsMultiple() {
        return supportsMultiple;
    }

    public void setSupportsMultiple(boolean supportsMultiple) {
        this.supportsMultiple = supportsMultiple;
    }
}
