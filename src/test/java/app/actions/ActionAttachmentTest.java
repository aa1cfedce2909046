package app.actions;

import static app.actions.ActionScreen.button;
import static app.actions.ActionScreen.edit;
import static app.actions.ActionScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.storage.StorageManager;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.auth.LoginClient;
import app.log.AppLogger;
import app.storage.AppDirectories;

/** A button fetches the attachments of a row's documents column from the server (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ActionAttachmentTest {

    @Test
    public void fetchesTheRowsAttachmentIntoTheAttachmentsFolder() throws Exception {
        ActionScreen.logIn();
        Table table = new Table();
        table.setId("acme__" + ActionScreen.APP + "__Orders");
        table.setName("Orders");
        table.setAppId(ActionScreen.APP);
        table.setCompany("acme");
        table.setColumns(Arrays.asList(new Column("Orders_files", "Orders_files", "documents", new HashMap<>())));
        Map<String, Object> props = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
        props.put("$type", "table");
        props.remove("_rev");
        StorageManager.getInstance().getDatabaseManager().openDatabase(ActionScreen.APP).getDocument(table.getId()).putProperties(props);
        Map<String, Object> file = new HashMap<>();
        file.put("id", "att-1002");
        file.put("filename", "delivery-note.xml");
        Map<String, Object> order = new HashMap<>();
        order.put("$tableId", table.getId());
        order.put("$company", "acme");
        order.put("$appId", ActionScreen.APP);
        order.put("Orders_files", Collections.singletonList(file));
        StorageManager.getInstance().getDatabaseManager().openDatabase(ActionScreen.APP).getDocument("order-7").putProperties(order);

        ActionScreen s = ActionScreen.open(screen("start", edit("rowId", "text", "order-7"), edit("column", "text", "Orders_files"),
                edit("progress", "text", "x"), edit("outcome", "number", "0"),
                button("ok", "[gn:act_calculate]|[@+id/outcome,1]"),
                button("failed", "[gn:act_calculate]|[@+id/outcome,2]"),
                button("fetch", "[gn:act_getAttachmentFromServer]|[Orders,@+id/rowId,@+id/column;"
                        + "@+id/ok,gn:act_setClick,@+id/failed,gn:act_setClick;@+id/progress]")));
        SsoUser user = LoginClient.login(new SsoUser(), new LoginData("anna", "Anna-2026!", null));
        assertNotNull(user.getTicket());
        s.activity.ssoUser = user;
        AppLogger.enableGroups(s.activity, AppLogger.LogGroup.CONNECTION);

        s.click("fetch");
        java.io.File saved = AppDirectories.INSTANCE.getAttachmentsFolder().getChild("att-1002.xml");
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        // The progress widget and the success event wait for the UI thread.
        assertEquals("", s.text("progress"));
        assertEquals("0", s.text("outcome"));
        ShadowLooper.idleMainLooper();
        // The stand-in serves the note (id att-1002, name Base32-encoded) as text/xml with its file id: the
        // action saves it as <file id>.xml, shows the id in the progress widget and fires the success event.
        assertEquals("1", s.text("outcome"));
        assertEquals("att-1002", s.text("progress"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("DN-7"));
    }
}
