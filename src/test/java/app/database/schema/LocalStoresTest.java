package app.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrolio.entities.Command;
import com.obrolio.entities.datatypes.DtText;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local SQLite stores of obrolio.sqlite. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    @Before
    public void setUp() {
        ObrolioDatabaseHelper.destroyInstance();
    }

    @Test
    public void offlineLoginFindsTheEncryptedUser() {
        assertTrue(UserRepository.insertUser("42", "Anna", "secret", "tok", "anna@example.org", "{}") > 0);
        UserSession user = UserRepository.getUserByNameAndPassword("ANNA", "secret");
        assertNotNull(user);
        assertEquals("42", user.getUserId());
        assertEquals("anna@example.org", user.getEmail());
        assertNull(UserRepository.getUserByNameAndPassword("anna", "wrong"));
    }

    @Test
    public void userAppsEmailsStatusesAndCommandsAreKept() {
        AppInstallChecker.INSTANCE.saveAppInstall("42", "crm", 0);
        AppInstallChecker.INSTANCE.saveAppInstall("42", "crm", 0);
        assertTrue(AppInstallChecker.INSTANCE.isAppInstalled("42", "crm"));
        assertFalse(AppInstallChecker.INSTANCE.isAppInstalled("42", "shop"));
        assertFalse(AppInstallChecker.INSTANCE.isAppInstalled("7", "crm"));

        long id = OfflineEmailDao.insertEmail("Report", "body", "boss@example.org", null, null, new LinkedHashMap(), "anna", "customer");
        assertTrue(id > 0);
        assertEquals(1, OfflineEmailDao.getUnsentEmails().size());

        assertTrue(NetworkStatusDao.insertStatus(NetworkStatus.EventType.CONNECTIVITY_CHANGE, "wifi", NetworkStatus.ConnectionStatus.CONNECTED) > 0);
        assertEquals(1, NetworkStatusDao.getAllStatuses().size());

        Command command = new Command();
        command.put("_id", new DtText("cmd1"));
        command.put("_rev", new DtText("1-a"));
        assertFalse(ExecutedCommandDao.isExecuted(command));
        ExecutedCommandDao.insertCommand(command);
        assertTrue(ExecutedCommandDao.isExecuted(command));
    }

    @Test
    public void aDatabaseOfVersionTwoGetsTheTablesOfTheLaterVersions() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("obrolio.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(2);
        old.close();

        assertTrue(NetworkStatusDao.insertStatus(NetworkStatus.EventType.CONNECTIVITY_CHANGE, "wifi", NetworkStatus.ConnectionStatus.CONNECTED) > 0);
        assertTrue(OfflineEmailDao.insertEmail("Report", "body", "boss@example.org", null, null, new LinkedHashMap(), "anna", "customer") > 0);
        assertEquals(4, DatabaseUtils.queryNumEntries(ObrolioDatabaseHelper.getInstance().getDatabase(), "sqlite_master",
                "name IN ('Widgets','WidgetAttributes','Variables','Stack')"));
    }
}
