/*
 * Reads replication filters from configuration.xml in the database folder of the app named by
 * appId and returns them as ConfigEntry objects. Each replicationFilter element under the first
 * replicationFilters element becomes one entry, carrying its id attribute, appId, mapped table
 * names and condition text. When condition is true, the tables are not read at all. A missing
 * file, an absent section or a parse error yields an empty or partial list, with no dialog.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import app.storage.AppDirectories;
import app.filters.ConfigEntry;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ReplicationFilterLoader {
    public static ArrayList getReplicationFilters(String appId, boolean condition) {
        return ReplicationFilterLoader.readReplicationFilters(appId, condition);
    }

    private static ArrayList readReplicationFilters(String appId, boolean condition) {
        ArrayList<ConfigEntry> filters = new ArrayList<ConfigEntry>();
        // The folder comes from a new ObrolioApp built from appId, not from the launcher's current
        // app.
        File file = AppDirectories.INSTANCE.getDatabaseFolder(new ObrolioApp(appId)).resolve("configuration.xml");
        if (file != null && file.exists()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(file);
                document.getDocumentElement().normalize();
                Node node = document.getElementsByTagName("replicationFilters").item(0);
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
                    // Text and whitespace nodes between the filters are skipped.
                    if (filterNode.getNodeType() != Node.ELEMENT_NODE || !filterNode.getNodeName().equals("replicationFilter")) continue;
                    ConfigEntry replicationFilter = new ConfigEntry();
                    // The id attribute is optional; without it the entry's id is left unset.
                    if (filterNode.getAttributes() != null && filterNode.getAttributes().getNamedItem("id") != null) {
                        replicationFilter.setId(filterNode.getAttributes().getNamedItem("id").getNodeValue());
                    }
                    for (int j = 0; j < node.getChildNodes().item(i).getChildNodes().getLength(); ++j) {
                        Node childNode = filterNode.getChildNodes().item(j);
                        if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        Element element = (Element)childNode;
                        if (element.getNodeName().equals("appId")) {
                            replicationFilter.setAppId(element.getAttribute("id"));
                            continue;
                        }
                        if (element.getNodeName().equals("tables")) {
                            // When condition is true, setTables is never called, so the entry
                            // keeps only its id, appId and condition.
                            if (condition) continue;
                            String tableId;
                            ArrayList tables = new ArrayList();
                            for (int k = 0; k < element.getChildNodes().getLength(); ++k) {
                                Node tableNode = childNode.getChildNodes().item(k);
                                if (tableNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                // Ids resolve against the filter's appId only if appId came
                                // earlier in document order; otherwise they resolve against the
                                // launcher's current app, not against the appId argument.
                                String tableName = replicationFilter.getAppId() != null ? StorageManager.getInstance().getMappedTable(replicationFilter.getAppId(), tableId) : StorageManager.getInstance().getMappedTable(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), tableId);
                                // Unlike purge filters, ids that map to no table are dropped, so a
                                // filter whose tables all fail to map gets an empty list.
                                if (tableName == null) continue;
                                tables.add(tableName);
                            }
                            // A later tables element replaces an earlier one's list.
                            replicationFilter.setTables(tables);
                            continue;
                        }
                        if (!childNode.getNodeName().equals("condition")) continue;
                        replicationFilter.setCondition(childNode.getChildNodes().item(0).getNodeValue());
                    }
                    // Each replicationFilter element yields an entry, whatever children it has.
                    filters.add(replicationFilter);
                }
            }
            catch (Exception exception) {
                // The filters read before the failure stay in the returned list.
                exception.printStackTrace();
            }
        } else if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
            return filters;
        }
        // Every path returns the list built so far; a missing file gives an empty one.
        return filters;
    }
}
