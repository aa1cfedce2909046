package com.talrovik.ag.storage.couch.service.generation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.EntryAcl;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An app package read by TablesGeneratorImpl into its configuration model. */
public class TablesGeneratorJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TablesGeneratorImpl generator = new TablesGeneratorImpl();

    private File configurationFile(int len) throws Exception {
        File file = tmp.newFile("configuration-" + len + ".xml");
        Files.write(file.toPath(), AppPackages.utf8(AppPackages.configuration(len)));
        return file;
    }

    /** A zip (checked against configuration.xsd) and the same package as a folder. */
    @Test
    public void summarizesAnAppPackage() throws Exception {
        ApplicationContent zipped = generator.summarizeApplicationContent(
                new ZipApplicationContainer(AppPackages.zipStream(AppPackages.taskApp(100))), true);
        ApplicationContent folder = generator.summarizeApplicationContent(
                new FileApplicationContainer(AppPackages.folder(tmp.newFolder("app"), AppPackages.taskApp(100))), false);

        for (ApplicationContent content : new ApplicationContent[] {zipped, folder}) {
            assertEquals(2, content.getConfiguration().getTables().size());
            assertEquals("[de, en]", content.getSupportedLanguages().toString());
            assertEquals("{de=Aufgaben, en=Tasks}", content.getI18nResourceValues("tasksLabel").toString());
            assertEquals(Collections.singleton("start.xml"), content.getLayoutXmlFiles().keySet());
            assertTrue(content.getWebMvcJson().contains("pages"));
        }
        assertTrue(zipped.getExistingGraphicDirectories().contains("drawable-hdpi"));
    }

    /** Error path: a configuration.xml that doesn't fit the schema names the file. */
    @Test
    public void rejectsAConfigurationOutsideTheSchema() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("database/configuration.xml", AppPackages.utf8(
                "<settings xmlns=\"http://schema.example/schema/configuration\"/>"));
        try {
            generator.summarizeApplicationContent(new ZipApplicationContainer(AppPackages.zipStream(files)), true);
            fail("a root other than <configuration> must be rejected");
        } catch (InvalidArchiveException e) {
            String message = e.getExceptionDetails().format();
            assertTrue(message, message.startsWith("Configuration XML Error !"));
            assertTrue(message, message.contains("database/configuration.xml"));
        }
    }

    /** Error path: without the schema check, a configuration.xml that can't be read is refused too. */
    @Test
    public void rejectsAnUnreadableConfiguration() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("database/configuration.xml", AppPackages.utf8(
                AppPackages.configuration(100).replace("<len>100</len>", "<len>ten</len>")));
        try {
            generator.summarizeApplicationContent(new ZipApplicationContainer(AppPackages.zipStream(files)), false);
            fail("a length that is no number must be rejected");
        } catch (InvalidArchiveException e) {
            assertTrue(e.getExceptionDetails().format().startsWith("Configuration XML Error !"));
        }
    }

    /** Error path: a strings.xml without names is a resource error. */
    @Test
    public void rejectsBrokenStrings() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("values-en/strings.xml", AppPackages.utf8("<resources><string>no name</string></resources>"));
        try {
            generator.summarizeApplicationContent(new ZipApplicationContainer(AppPackages.zipStream(files)), false);
            fail("a string without a name must be rejected");
        } catch (InvalidArchiveException e) {
            assertTrue(e.getExceptionDetails().format().startsWith("Resource XML Error !"));
        }
    }

    /** From configuration.xml to table templates with their columns and settings. */
    @Test
    public void turnsConfigurationIntoTableTemplates() throws Exception {
        List<TableTemplate> templates = generator.generateTableTemplates(configurationFile(100));

        assertEquals("[tasks, projects]", templates.stream().map(TableTemplate::getName).collect(Collectors.toList()).toString());
        TableTemplate tasks = templates.get(0);
        assertEquals("[title, qty, due, done]",
                tasks.getColumns().stream().map(Column::getField).collect(Collectors.toList()).toString());
        Column title = tasks.getColumnByFieldName("title");
        assertEquals("text", title.getDataTypeDefinitionId());
        assertTrue(title.isRequired());
        assertEquals(100, title.getSettings().get("len"));
        List<?> uniqueInside = (List<?>) title.getSettings().get("uniqueInside");
        assertEquals("application$projects", ((Map<?, ?>) uniqueInside.get(0)).get("category"));
        assertEquals("name", ((Map<?, ?>) uniqueInside.get(0)).get("item"));
        // <minDate>2024-01-01</minDate> is read as that day, stored as UTC midnight
        assertEquals(1704067200000L, tasks.getColumnByFieldName("due").getSettings().get("minDate"));
        assertEquals("status", tasks.getColumnByFieldName("done").getDataTypeDefinitionId());
        assertEquals(Collections.singletonList("qty"), tasks.getAudit().toTableAudit().getExcludes());
        assertEquals("assignee", tasks.getRecordUserAccessFilter().getDiscriminator());

        assertNotNull(generator.generateTableTemplate(configurationFile(50), "projects"));
        assertNull(generator.generateTableTemplate(configurationFile(60), "nothing"));
    }

    /** An enum column without a values list gets an empty one. */
    @Test
    public void readsAnEnumColumnWithoutValues() throws Exception {
        File file = tmp.newFile("configuration-enum.xml");
        Files.write(file.toPath(), AppPackages.utf8(AppPackages.configuration(100).replace("<columnStatus",
                "<columnEnum id=\"kind\" name=\"kindLabel\"/>\n      <columnStatus")));

        Column kind = generator.generateTableTemplate(file, "tasks").getColumnByFieldName("kind");
        assertEquals(Collections.emptyMap(), kind.getSettings().get("valuesList"));
    }

    /** The full template with plugins, filters and proxies. */
    @Test
    public void buildsAFullConfigurationTemplate() throws Exception {
        ConfigurationTemplate template = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(100)));

        assertTrue(template.isGeneratedFromConfigurationXml());
        assertEquals(2, template.getTableTemplates().size());
        assertEquals("{de=Aufgaben, en=Tasks}", template.getTableTemplates().get(0).getNameI18n().toString());
        assertEquals("{hour=2, mode=full}", template.getPluginTemplates().get(0).getArgumentsMap().toString());
        assertEquals("tasksApp", template.getReplicationFilters().get(0).getAppId().getId());
        assertEquals("replicationFilter", template.getReplicationFilters().get(0).getSubType());
        assertEquals("tasksApp", template.getPurgeFilters().get(0).getAppId().getId());
        assertEquals("purgeFilter", template.getPurgeFilters().get(0).getSubType());
        assertEquals("title", template.getProxies().toProxies().getProxyApps().get(0)
                .getProxyAppTables().get(0).getProxyAppColumns().get(0).getProxyToColumn());
    }

    /** The layout path: without generate="true" the tables come from data-bound widgets. */
    @Test
    public void buildsTablesFromLayoutsWithoutGenerateFlag() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("database/configuration.xml", AppPackages.utf8(
                AppPackages.configuration(100).replace(" generate=\"true\"", "")));
        ConfigurationTemplate template = generator.generateConfigurationTemplate(AppPackages.zipStream(files));

        assertFalse(template.isGeneratedFromConfigurationXml());
        TableTemplate tasks = template.getTableTemplates().get(0);
        assertEquals("tasks", tasks.getName());
        assertEquals("[title, done]", tasks.getColumns().stream().map(Column::getField).collect(Collectors.toList()).toString());
        assertEquals("{de=Aufgaben, en=Tasks}", tasks.getNameI18n().toString());
    }

    /** Roles of a platform include the roles for all platforms. */
    @Test
    public void readsRolesOfAPlatform() throws Exception {
        File configuration = configurationFile(100);
        List<RoleType> launcher = generator.generateRoles(configuration, RolePlatform.LAUNCHER);
        List<RoleType> all = generator.generateRoles(configuration, RolePlatform.ALL);

        assertEquals("[worker, viewer]", launcher.stream().map(RoleType::getId).collect(Collectors.toList()).toString());
        assertEquals("[viewer]", all.stream().map(RoleType::getId).collect(Collectors.toList()).toString());
        assertTrue(launcher.get(0).getTables().get(0).isUpdate());
        assertFalse(launcher.get(0).getTables().get(0).isDelete());

        // a user whose ACL on tasks grants what the worker role asks for, but not delete
        Table tasks = new Table();
        tasks.setId("tasks");
        tasks.setAppId("tasksApp");
        AgUser user = new AgUser();
        user.setEntryAcls(Collections.singleton(new EntryAcl("tasks", "tasksApp",
                EnumSet.of(Action.CREATE, Action.READ, Action.UPDATE))));
        RoleTableType worker = launcher.get(0).getTables().get(0);
        assertEquals(worker.isCreate(), user.hasCRUDAccessToTable(Action.CREATE, tasks));
        assertEquals(worker.isUpdate(), user.hasCRUDAccessToTable(Action.UPDATE, tasks));
        assertFalse(user.hasCRUDAccessToTable(Action.DELETE, tasks));
        assertEquals(1, user.getEntryAclsByAppId("tasksApp").size());
    }

    /** Version, flavour and icon of the app from settings/common.xml and drawable-hdpi. */
    @Test
    public void readsTheAppDescription() throws Exception {
        byte[] zip = AppPackages.zip(AppPackages.taskApp(100));
        ApplicationDescription description = generator.loadAppDescription("tasksApp",
                () -> new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip)));

        assertEquals("2.5", description.getVersion());
        assertEquals("1.0", description.getMinLauncherVersion());
        assertEquals("blue", description.getResourceFlavour());
        assertFalse(description.isApk());
        assertEquals("tasksApp.png", description.getAppIconName());
        assertArrayEquals(AppPackages.taskApp(100).get("drawable-hdpi/appIcon.png"), description.getAppIconContent());
    }

    /** An entity that settings/common.xml declares on a file is read as empty, not from the file. */
    @Test
    public void readsNoFileThroughAnEntityOfTheSettings() throws Exception {
        File flavour = tmp.newFile("flavour.txt");
        Files.write(flavour.toPath(), AppPackages.utf8("red"));
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("settings/common.xml", AppPackages.utf8("<!DOCTYPE resources [<!ENTITY f SYSTEM \"" + flavour.toURI()
                + "\">]>\n" + AppPackages.COMMON.replace(">blue<", ">&f;<")));
        byte[] zip = AppPackages.zip(files);
        ApplicationDescription description = generator.loadAppDescription("tasksApp",
                () -> new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip)));

        assertEquals("", description.getResourceFlavour());
        assertEquals("2.5", description.getVersion());
    }

    /** A narrowed text length fails the migration check; the same configuration passes. */
    @Test
    public void migrationFailsOnANarrowedSetting() throws Exception {
        ConfigurationTemplate installed = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(100)));
        ConfigurationTemplate same = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(100)));
        ConfigurationTemplate narrowed = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(50)));

        same.verifyMigration(installed);
        try {
            narrowed.verifyMigration(installed);
            fail("len 100 -> 50 narrows the column");
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.INCOMPATIBLE_APPLICATION_VERSION, e.getType());
            assertEquals("Incorrect setting len of column title in table tasks in new version of application",
                    e.getExceptionDetails().format());
        }
    }

    /** A table that the new version drops is reported; a table it adds is not. */
    @Test
    public void migrationReportsARemovedTable() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("database/configuration.xml", AppPackages.utf8(AppPackages.configuration(100).replace("  </tables>",
                "    <table id=\"notes\" name=\"notesLabel\"><columnText id=\"text\" name=\"textLabel\"/></table>\n  </tables>")));
        ConfigurationTemplate withNotes = generator.generateConfigurationTemplate(AppPackages.zipStream(files));
        ConfigurationTemplate withoutNotes = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(100)));

        assertTrue(withoutNotes.generateMigrationErrors(withNotes).isEmpty());
        try {
            withNotes.verifyMigration(withoutNotes);
            fail("the new version drops the table notes");
        } catch (TableException e) {
            assertEquals("Table notes does not exist in new version of application", e.getExceptionDetails().format());
        }
    }

    /** The template against the tables stored: a missing column is reported with its table. */
    @Test
    public void schemaCheckReportsAMissingColumn() throws Exception {
        ConfigurationTemplate template = generator.generateConfigurationTemplate(AppPackages.zipStream(AppPackages.taskApp(100)));
        Table stored = new Table();
        stored.setId("t-1");
        stored.setName("projects");
        stored.setColumns(new java.util.ArrayList<>());

        List<TableException> errors = template.verifySchema(Collections.singletonList(stored), null, true);

        assertEquals(2, errors.size());
        assertEquals("Table tasks does not exist  on launcher side", errors.get(0).getExceptionDetails().format());
        assertEquals("Column 'name' does not exist in table 'projects'", errors.get(1).getExceptionDetails().format());
        assertEquals("t-1", errors.get(1).getDetails().get("tableId"));
    }

    /** A reference to a table not stored aborts the check; the references already resolved get their names back. */
    @Test
    public void schemaCheckOfAnUnknownReferenceLeavesTheTemplateAsItWas() throws Exception {
        Map<String, byte[]> files = AppPackages.taskApp(100);
        files.put("database/configuration.xml", AppPackages.utf8(AppPackages.configuration(100).replace("<columnText id=\"title\"",
                "<columnPointer id=\"parent\" name=\"parentLabel\"><table>tasks</table><column>title</column>"
                        + "<tableType>application</tableType></columnPointer>\n      <columnText id=\"title\"")));
        ConfigurationTemplate template = generator.generateConfigurationTemplate(AppPackages.zipStream(files));
        Table stored = new Table();
        stored.setId("t-2");
        stored.setName("tasks");
        stored.setColumns(new java.util.ArrayList<>());

        try {
            template.verifySchema(Collections.singletonList(stored), null, true);
            fail("tasks.title is unique inside projects, which is not stored");
        } catch (NullPointerException e) {
            Column parent = template.getTableTemplates().get(0).getColumnByFieldName("parent");
            assertEquals("application$tasks", ((Map<?, ?>) parent.getSettings().get("reference")).get("category"));
        }
    }
}
