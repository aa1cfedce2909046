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

/**
 * Loads replication filters from configuration.xml in the database folder of the given app. Unlike
 * purge filters, a missing file never shows a dialog.
 */
public abstract class ReplicationFilterLoader {
    public static ArrayList getReplicationFilters(String appId, boolean condition) {
        return ReplicationFilterLoader.readReplicationFilters(appId, condition);
    }

    /**
     * Always returns a list, possibly empty. When condition is true, tables elements are ignored,
     * so the filters carry only id, appId and condition.
     */
    private static ArrayList readReplicationFilters(String appId, boolean condition) {
        ArrayList<ConfigEntry> arrayList = new ArrayList<ConfigEntry>();
        File file = AppDirectories.INSTANCE.getDatabaseFolder(new ObrolioApp(appId)).resolve("configuration.xml");
        if (file != null && file.exists()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(file);
                document.getDocumentElement().normalize();
                // Only the first replicationFilters element is read. normalize() merges adjacent
                // text nodes, so item(0) below holds the full text.
                Node node = document.getElementsByTagName("replicationFilters").item(0);
                NodeList nodeList = null;
                if (node != null) {
                    nodeList = node.getChildNodes();
                }
                if (nodeList == null) {
                    return arrayList;
                }
                for (int i2 = 0; i2 < node.getChildNodes().getLength(); ++i2) {
                    Node node2;
                    node2 = nodeList.item(i2);
                    // Text and whitespace nodes between the filters are skipped.
                    if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("replicationFilter")) continue;
                    ConfigEntry replicationFilter = new ConfigEntry();
                    // The id attribute is optional; without it, setId is never called.
                    if (node2.getAttributes() != null && node2.getAttributes().getNamedItem("id") != null) {
                        replicationFilter.setId(node2.getAttributes().getNamedItem("id").getNodeValue());
                    }
                    for (int i3 = 0; i3 < node.getChildNodes().item(i2).getChildNodes().getLength(); ++i3) {
                        Node node3 = node2.getChildNodes().item(i3);
                        if (node3.getNodeType() != Node.ELEMENT_NODE) continue;
                        Element element = (Element)node3;
                        if (element.getNodeName().equals("appId")) {
                            replicationFilter.setAppId(element.getAttribute("id"));
                            continue;
                        }
                        if (element.getNodeName().equals("tables")) {
                            if (condition) continue;
                            String tableId;
                            ArrayList tables = new ArrayList();
                            for (int i4 = 0; i4 < element.getChildNodes().getLength(); ++i4) {
                                Node node4 = node3.getChildNodes().item(i4);
                                if (node4.getNodeType() != Node.ELEMENT_NODE) continue;
                                tableId = node4.getChildNodes().item(0).getNodeValue();
                                // The table ids resolve against the filter's appId only if the
                                // appId element came earlier in the file. Otherwise they resolve
                                // against the launcher's current app. Unresolved ids are dropped.
                                String tableName = replicationFilter.getAppId() != null ? StorageManager.getInstance().getMappedTable(replicationFilter.getAppId(), tableId) : StorageManager.getInstance().getMappedTable(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), tableId);
                                if (tableName == null) continue;
                                tables.add(tableName);
                            }
                            replicationFilter.setTables(tables);
                            continue;
                        }
                        if (!node3.getNodeName().equals("condition")) continue;
                        replicationFilter.setCondition(node3.getChildNodes().item(0).getNodeValue());
                    }
                    arrayList.add(replicationFilter);
                }
            }
            catch (Exception exception) {
                // On a parse error, the filters read before the failure are kept and returned.
                exception.printStackTrace();
            }
        } else if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
            return arrayList;
        }
        return arrayList;
    }
}
