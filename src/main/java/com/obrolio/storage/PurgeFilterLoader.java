/*
 * Reads purge filter rules for the current app from configuration.xml in its database folder and
 * returns them as FilterRule objects. The DOM walk takes the first purgeFilters element, turns
 * each purgeFilter child into one rule, and fills it from its appId, tables and condition
 * children; table ids pass through StorageManager's table mapping. A missing file yields an empty
 * list, plus a restart warning dialog for apps whose id is set and does not contain $defaultApp.
 * Parse failures are printed, and the rules read up to that point are returned.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import app.storage.AppDirectories;
import app.filters.FilterRule;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PurgeFilterLoader {
    public static ArrayList getPurgeFilters() {
        return PurgeFilterLoader.readPurgeFilters();
    }

    private static ArrayList readPurgeFilters() {
        ArrayList<FilterRule> filters = new ArrayList<FilterRule>();
        File file = AppDirectories.INSTANCE.getDatabaseFolder().resolve("configuration.xml");
        if (file != null && file.exists()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(file);
                document.getDocumentElement().normalize();
                // Only the first purgeFilters element counts; item(0) gives null when there is
                // none, which leads to an empty list.
                Node node = document.getElementsByTagName("purgeFilters").item(0);
                NodeList nodeList = null;
                if (node != null) {
                    nodeList = node.getChildNodes();
                }
                if (nodeList == null) {
                    return filters;
                }
                for (int i = 0; i < node.getChildNodes().getLength(); ++i) {
                    Node filterNode;
                    filterNode = nodeList.item(i);
                    // Whitespace text between the elements is skipped this way.
                    if (filterNode.getNodeType() != Node.ELEMENT_NODE || !filterNode.getNodeName().equals("purgeFilter")) continue;
                    FilterRule purgeFilter = new FilterRule();
                    // Walks the children of one purgeFilter; text nodes are skipped, and element
                    // names other than the three known ones fall through to the condition check
                    // and are ignored.
                    for (int j = 0; j < node.getChildNodes().item(i).getChildNodes().getLength(); ++j) {
                        Node childNode = filterNode.getChildNodes().item(j);
                        if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        Element element = (Element)childNode;
                        if (element.getNodeName().equals("appId")) {
                            // The app id comes from the id attribute of the appId element, not
                            // from its text.
                            purgeFilter.setAppId(element.getAttribute("id"));
                            continue;
                        }
                        if (element.getNodeName().equals("tables")) {
                            String tableId;
                            ArrayList tables = new ArrayList();
                            for (int k = 0; k < element.getChildNodes().getLength(); ++k) {
                                Node tableNode = childNode.getChildNodes().item(k);
                                if (tableNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                // A table's id is the value of its first child, that is, the
                                // element's text.
                                tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                // The table ids resolve against the filter's appId only if appId
                                // came earlier in document order. Otherwise they resolve against
                                // the launcher's current app. Ids that resolve to no table are
                                // kept as written, so the filter still names only its tables.
                                String tableName = purgeFilter.getAppId() != null ? StorageManager.getInstance().getMappedTable(purgeFilter.getAppId(), tableId) : StorageManager.getInstance().getMappedTable(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), tableId);
                                tables.add(tableName != null ? tableName : tableId);
                            }
                            // If a filter has several tables elements, the last one's list
                            // replaces the earlier ones.
                            purgeFilter.setTables(tables);
                            continue;
                        }
                        if (!childNode.getNodeName().equals("condition")) continue;
                        // The condition is the element's text; a later condition element
                        // overwrites an earlier one.
                        purgeFilter.setCondition(childNode.getChildNodes().item(0).getNodeValue());
                    }
                    // Each purgeFilter element yields a rule, even one with no appId, tables or
                    // condition.
                    filters.add(purgeFilter);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            // Also reached after an exception, so a failure partway through the file returns the
            // rules collected before it.
            return filters;
        } else if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
            return filters;
        }
        // With a null app id the empty list is returned without any dialog.
        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null) {
            DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxConfigurationXmlReplicationFiltersMissingConfigXml"));
        }
        return filters;
    }
}
