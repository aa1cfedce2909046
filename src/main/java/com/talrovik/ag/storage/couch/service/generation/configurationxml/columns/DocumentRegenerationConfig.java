/*
 * Holds three flags for whether documents may be regenerated from the UI, a scheduled plugin or a
 * triggered plugin. Lombok supplies the accessors and an all-arguments constructor; the
 * no-argument one enables only the two plugin flags.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Data
@AllArgsConstructor
public class DocumentRegenerationConfig {

    public DocumentRegenerationConfig() {
        this.uiDocumentReGen = false;
        this.scheduledPluginDocumentReGen = this.triggeredPluginDocumentReGen = true;
    }

    /**
     * All three elements are required, so XML lacking any of them fails to parse, and the
     * constructor defaults apply only to objects built in code.
     */
    @Element(name = "docRegenFromUi", required = true)
    private Boolean uiDocumentReGen;

    @Element(name = "docRegenFromScheduledPlugin", required = true)
    private Boolean scheduledPluginDocumentReGen;

    @Element(name = "docRegenFromTriggeredPlugin", required = true)
    private Boolean triggeredPluginDocumentReGen;

}
