/*
 * Describes a column holding attached documents, read from configuration XML: allowed formats, an
 * item limit, two flags and a regeneration config. getSettings stores the formats as their MIME
 * type strings and the flags as booleans defaulting to false. The limit and the regeneration
 * config are stored as they are, null when absent.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DocumentColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer                maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean                notEditable;

    @Element(name = "replicate", required = false)
    protected Boolean                replicate;

    /**
     * A TreeSet orders formats by enum declaration order, so duplicates collapse and the stored
     * list order does not depend on the order in the XML.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<DocumentFormat>    formats = new TreeSet<DocumentFormat>();

    @Element(name = "docRegen", required = false)
    protected DocumentRegenerationConfig docRegen;

    public DocumentColumnType() {
        super("documents");
    }
    /**
     * Maps each format to its value(). For example, a set of CSV and PDF yields
     * ["application/pdf", "text/csv"], since PDF is declared first.
     */
    private List<String> getCorrectDbFormats() {
        List<String> result = new ArrayList<String>(getFormats().size());
        for (DocumentFormat f : getFormats()) {
            result.add(f.value());
        }
        return result;
    }
    @Override
    protected Map<String, Object> getSettings(ApplicationContent configModule) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        // The formats key is left out when the set is empty or null, rather than stored as an
        // empty list.
        if (CollectionUtils.isNotEmpty(getFormats())) {
            settings.put("formats", getCorrectDbFormats());
        }
        settings.put("notEditable", isNotEditable());
        settings.put("maxItems", getMaxItems());
        // Stores the config object itself, or null when the element is absent.
        settings.put("docRegen", this.getDocRegen());
        return settings;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = Boolean.valueOf(notEditable);
    }

    public void setReplicate(boolean replicate) {
        this.replicate = Boolean.valueOf(replicate);
    }

    public DocumentRegenerationConfig getDocRegen() {
        return docRegen;
    }

    public Set<DocumentFormat> getFormats() {
        return formats;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Sets the value that getDocRegen returns, under a different name from that getter.
     */
    public void setDocRegeneration(DocumentRegenerationConfig regen) {
        this.docRegen = regen;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }
}
