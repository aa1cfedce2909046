package app.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C11: the screen state (layout stack, variables) is saved per app and user and read back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {

    private LayoutActivity<?> screen;

    @Before
    public void setUp() {
        ObrolioDatabaseHelper.destroyInstance();
        TableRowsTestSupport.startApp("shop");
        screen = new LayoutActivity<>();
        screen.agUser = new AgUserAndroid();
        screen.agUser.setUserId("42");
        screen.rootIds = new ArrayList<>(Arrays.asList(100, 200, 300));
        screen.screenNameToId = new Hashtable<>();
        screen.screenNameToId.put("main", 100);
        screen.screenNameToId.put("orders", 200);
        screen.screenNameToId.put("detail", 300);
        screen.screenStack = new Stack<>();
        screen.screenStack.push(0);
        screen.screenStack.push(1);
    }

    private static int stackRows() {
        Cursor c = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT layoutId FROM Stack WHERE appId=? AND userId=? ORDER BY stackIndex", new String[]{"shop", "42"});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void stackAndVariablesAreSavedAndRestored() {
        StackStore.saveStack(screen);
        // the stacked screen and the current (last) screen
        assertEquals(2, stackRows());

        Variable counter = new Variable();
        counter.setId("counter");
        counter.setDataType(com.obrolio.entities.DataType.TEXT);
        counter.setData(new DtText("7"));
        StorageManager.getInstance().getVariables().put("counter", counter);
        VariableStore.saveVariables(screen);

        counter.setData(new DtText("changed"));
        assertTrue(VariableStore.restoreVariables(screen));
        assertEquals("7", counter.getData().toString());

        BackupManager.deleteBackup(screen);
        assertEquals(0, stackRows());
        assertFalse(VariableStore.restoreVariables(screen));
    }
}
