package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppDirectories;
import persistence.VariableDao;

/** The variables of variables.xml are loaded, persisted and restored. */
@RunWith(RobolectricTestRunner.class)
public class VariablePersistenceTest {

    private static void writeVariables(String xml) throws Exception {
        File folder = AppDirectories.INSTANCE.getDatabaseFolder(new ObrolioApp("shop"));
        folder.mkdirs();
        Files.write(new File(folder, "variables.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        TableRowsTestSupport.startApp("shop");
        writeVariables("<variables>"
                + "<variable id=\"counter\" type=\"text\" defaultValue=\"0\" keepOnAppUpdate=\"true\">0</variable>"
                + "<variable id=\"scratch\" type=\"text\">x</variable>"
                + "</variables>");
    }

    @Test
    public void persistentVariablesKeepTheirValue() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        sm.loadVariables();
        assertNotNull(sm.getVariables().get("counter"));
        assertNotNull(sm.getVariables().get("scratch"));
        assertTrue(VariableDao.INSTANCE.hasVariable("counter", "shop"));
        assertFalse(VariableDao.INSTANCE.hasVariable("scratch", "shop"));

        // a value set by an action is stored, and comes back when the variables are loaded again
        Variable counter = (Variable) sm.getVariables().get("counter");
        VariableDao.INSTANCE.updateValue("counter", "shop", counter.getDefaultValue(), new DtText("5"));
        sm.getVariables().clear();
        sm.loadVariables();
        assertEquals("5", ((Variable) sm.getVariables().get("counter")).getData().toString());

        // a variable no longer declared loses its stored record
        writeVariables("<variables><variable id=\"scratch\" type=\"text\">x</variable></variables>");
        VariableStore.syncVariables("shop");
        assertNull(VariableDao.INSTANCE.getVariable("counter", "shop"));
    }

    @Test
    public void aDateVariableWithoutDefaultLeavesTheOthersLoaded() throws Exception {
        writeVariables("<variables>"
                + "<variable id=\"since\" type=\"date\" defaultValue=\"\"/>"
                + "<variable id=\"scratch\" type=\"text\">x</variable>"
                + "</variables>");
        StorageManager sm = StorageManager.getInstance();
        sm.loadVariables();
        assertNotNull(sm.getVariables().get("since"));
        assertEquals("x", ((Variable) sm.getVariables().get("scratch")).getData().toString());
    }
}
