package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.attachment.Attachment2;
import app.json.ColumnObjectMapper;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import storage.AttachmentStore;
import storage.DefaultAppConfigStore;
import storage.TableStore;

/** Table and configuration-set lookups over the storage interfaces. */
public class LookupServicesJobTest {

    /** Tables kept in a map, created on first lookup by name. */
    static class MemoryTableStore implements TableStore {
        final Map<String, Table> tables = new LinkedHashMap<>();

        @Override
        public Table findOrCreateTable(String companyId, String appId, String tableName) {
            for (Table table : tables.values()) {
                if (table.getCompany().equals(companyId) && tableName.equals(table.getName())) {
                    return table;
                }
            }
            Table table = new Table();
            table.setId("t" + (tables.size() + 1));
            table.setCompany(companyId);
            table.setAppId(appId);
            table.setName(tableName);
            tables.put(table.getId(), table);
            return table;
        }

        @Override
        public List getTables(String companyId, String appId) {
            return tables.values().stream().filter(t -> companyId.equals(t.getCompany()) && appId.equals(t.getAppId()))
                    .collect(Collectors.toList());
        }

        @Override
        public Table getTableById(String tableId) {
            return tables.get(tableId);
        }
    }

    @Test
    public void findsOrCreatesTables() {
        TableServiceImpl service = new TableServiceImpl(new MemoryTableStore());

        Table tasks = service.getTableByCompanyAndAppIdAndName("acme", "tasksApp", "tasks");
        service.getTableByCompanyAndAppIdAndName("acme", "tasksApp", "projects");
        service.getTableByCompanyAndAppIdAndName("acme", "otherApp", "notes");

        assertSame(tasks, service.getTableByCompanyAndAppIdAndName("acme", "tasksApp", "tasks"));
        assertSame(tasks, service.getTableById(tasks.getId()));
        assertEquals("[tasks, projects]", service.getTablesByCompanyAndAppId("acme", "tasksApp").stream()
                .map(Table::getName).collect(Collectors.toList()).toString());
        try {
            service.getTablesByCompanyAndAppId("acme", null);
            fail("listing needs the app id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsTheArchiveOfAConfigurationSet() throws Exception {
        // the document as replicated: its zip is an attachment named after the app
        ConfigurationSet tasksApp = new ColumnObjectMapper().readValue("{\"_id\":\"cs-1\",\"_rev\":\"1-a\",\"appId\":\"tasksApp\","
                + "\"_attachments\":{\"tasksApp.zip\":{\"content_type\":\"application/zip\",\"length\":3,\"stub\":true}}}",
                ConfigurationSet.class);
        List<String> read = new ArrayList<>();
        AttachmentStore attachments = new AttachmentStore() {
            @Override
            public NamedInputStream getAttachment(AgCouchDbDocument doc, String name) {
                read.add(doc.getId() + "/" + name);
                return new NamedInputStream(name, new ByteArrayInputStream(new byte[] {'P', 'K', 3}),
                        doc.getAttachments().get(name).getContentType(), doc.getAttachments().get(name).getContentLength());
            }

            @Override
            public String storeAttachment(String entryId, String revision, Attachment2 attachment) {
                throw new UnsupportedOperationException();
            }
        };
        ConfigurationSetServiceImpl service = new ConfigurationSetServiceImpl(new DefaultAppConfigStore(attachments) {
            @Override
            public ConfigurationSet findConfigurationSet(String appId) {
                return "tasksApp".equals(appId) ? tasksApp : null;
            }

            @Override
            public ConfigurationSet loadConfigurationSet(String appId) {
                return findConfigurationSet(appId);
            }
        });

        NamedInputStream archive = service.getConfigurationSetArchiveById("tasksApp");
        assertEquals("tasksApp.zip", archive.getName());
        assertEquals("application/zip", archive.getContentType());
        assertEquals(3, IOUtils.toByteArray(archive).length);
        assertEquals("[cs-1/tasksApp.zip]", read.toString());
        assertNull(service.getConfigurationSetArchiveById("unknownApp"));
    }
}
