package app.actions;

import static app.actions.ActionScreen.button;
import static app.actions.ActionScreen.edit;
import static app.actions.ActionScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQuestionnaire;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Table rows and questionnaires from screen actions, in the app's Couchbase database. */
@RunWith(RobolectricTestRunner.class)
public class ActionDataTest {

    @Before
    public void setUp() {
        ActionScreen.logIn();
    }

    /**
     * The answers table of the questionnaire: a name pointer to the questionnaire's row (table Questionnaires,
     * as replicated: row "q1"), label and number value columns.
     */
    private static String answersTable() throws Exception {
        String questionnaires = TableRowsTestSupport.putTable(ActionScreen.APP, "Questionnaires", "Questionnaires_name");
        Map<String, Object> q1 = new HashMap<>();
        q1.put("$tableId", questionnaires);
        q1.put("$company", "acme");
        q1.put("$appId", ActionScreen.APP);
        q1.put("Questionnaires_name", "q1");
        StorageManager.getInstance().getDatabaseManager().openDatabase(ActionScreen.APP).getDocument("q1").putProperties(q1);
        Map<String, Object> reference = new HashMap<>();
        reference.put("category", questionnaires);
        reference.put("item", "Questionnaires_name");
        Table table = new Table();
        table.setId("acme__" + ActionScreen.APP + "__Answers");
        table.setName("Answers");
        table.setAppId(ActionScreen.APP);
        table.setCompany("acme");
        Map<String, Object> pointerSettings = new HashMap<>();
        pointerSettings.put("reference", reference);
        table.setColumns(Arrays.asList(
                new Column("Answers_questionnaireName", "Answers_questionnaireName", "pointer", pointerSettings),
                new Column("Answers_labelValue", "Answers_labelValue", "text", new HashMap<>()),
                new Column("Answers_numberValue", "Answers_numberValue", "number", new HashMap<>())));
        Map<String, Object> props = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
        props.put("$type", "table");
        props.remove("_rev");
        StorageManager.getInstance().getDatabaseManager().openDatabase(ActionScreen.APP).getDocument(table.getId()).putProperties(props);
        return table.getId();
    }

    private static ActionScreen asDeveloper(ActionScreen s) {
        AgUserAndroid user = new AgUserAndroid();
        user.setDeveloper(true);
        s.activity.agUser = user;
        return s;
    }

    private DtRows rows(String tableId) {
        return StorageManager.getInstance().getQueryHelper(ActionScreen.APP)
                .queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId));
    }

    @Test
    public void rowIsWrittenFromWidgetsAndDeletedById() throws Exception {
        String tasksTable = TableRowsTestSupport.putTable(ActionScreen.APP, "Tasks", "title");
        ActionScreen s = asDeveloper(ActionScreen.open(screen("start", edit("title", "text", "milk"), edit("rowId", "text", null),
                button("save", "[gn:act_rawWriteValues]|[Tasks;title;@+id/title]"),
                button("delete", "[gn:act_rawDelete]|[@+id/rowId]"))));
        s.click("save");
        DtRows written = rows(tasksTable);
        assertEquals(1, written.getRows().size());
        DtRow row = written.getRows().get(0);
        assertEquals("milk", row.get("title").toString());

        ((GnEditText) s.view("rowId")).getEditText().setText(row.get("_id").toString());
        s.click("delete");
        assertEquals(0, rows(tasksTable).getRows().size());
    }

    /** A row that a document of another app of the replication filters refers to is not deleted. */
    @Test
    public void rowReferencedInAnotherAppIsNotDeleted() throws Exception {
        String itemsTable = TableRowsTestSupport.putTable(ActionScreen.APP, "Items", "title");
        ActionScreen s = asDeveloper(ActionScreen.open(screen("start", edit("rowId", "text", "item-1"),
                button("delete", "[gn:act_rawDelete]|[@+id/rowId]")), "database/configuration.xml",
                "<configuration><replicationFilters><replicationFilter><appId id=\"otherApp\"/></replicationFilter></replicationFilters></configuration>"));
        Map<String, Object> item = new HashMap<>();
        item.put("$tableId", itemsTable);
        item.put("$company", "acme");
        item.put("$appId", ActionScreen.APP);
        item.put("title", "milk");
        StorageManager.getInstance().getDatabaseManager().openDatabase(ActionScreen.APP).getDocument("item-1").putProperties(item);
        Map<String, Object> note = new HashMap<>();
        note.put("$appId", "otherApp");
        note.put("$tableId", TableRowsTestSupport.putTable("otherApp", "Notes", "text"));
        note.put("$references", Collections.singletonList(Collections.singletonMap("id", "item-1")));
        StorageManager.getInstance().getDatabaseManager().openDatabase("otherApp").getDocument("note-1").putProperties(note);
        s.click("delete");
        assertEquals(1, rows(itemsTable).getRows().size());
    }

    @Test
    public void questionnaireLoadsItsQuestionsAndWritesTheAnswersOnSave() throws Exception {
        String answersTable = answersTable();
        ActionScreen s = asDeveloper(ActionScreen.open(screen("start",
                "<com.obrolio.widgets.GnQuestionnaire android:id=\"@+id/quest\" gn:resultsTable=\"Answers\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>",
                edit("code", "text", "q1"),
                button("load", "[gn:act_loadQuestionnaire]|[@+id/quest,@+id/code]"),
                button("save", "[gn:act_saveQuestionnaire]|[@+id/quest]")),
                "q1", screen("q1", edit("age", "number", null))));
        s.click("load");
        GnQuestionnaire quest = (GnQuestionnaire) s.view("quest");
        assertTrue(quest.isWidgetLoaded());
        assertNotNull(s.view("age"));

        ((GnEditText) s.view("age")).getEditText().setText("42");
        s.click("save");
        // The save takes the answers of the page, writes them and rebuilds the questionnaire.
        assertEquals(42.0, Double.parseDouble(quest.getResults().get("age").toString()), 0);
        assertEquals("Answers", quest.resultsTableName);
        assertFalse(quest.isWidgetLoaded());
        // One answer row: the questionnaire's name pointer, the question's label and the number.
        DtRows written = rows(answersTable);
        assertEquals(1, written.getRows().size());
        DtRow answer = written.getRows().get(0);
        assertEquals("q1", answer.get("Answers_questionnaireName").getValue(DtPointer.class).getId().getText());
        assertEquals("age", answer.get("Answers_labelValue").toString());
        assertEquals(42.0, Double.parseDouble(answer.get("Answers_numberValue").toString()), 0);
    }
}
