package app.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.AppManagerTestSupport;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the program's path (backend, SSO and sync stand-ins): anna installs "Demo deliveries", opens it and logs in
 * there; its rows pull from the sync endpoint, two deliveries she types in reach it, one put there arrives. On the same
 * device emma, whose role may only read deliveries, is refused when she saves one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {

    @Test
    public void appDataReplicatesBothWaysAndOnlyARoleThatMayCreateWrites() throws Exception {
        AppManagerTestSupport anna = new AppManagerTestSupport();
        GnAppManager manager = anna.logIn("anna@acme.example", "Anna-2026!");
        AppManagerTestSupport.install(manager, "Demo deliveries");
        anna.open(manager, "Demo deliveries");
        assertEquals("Deliveries", anna.find(GnTextView.class).getText().toString());
        GnButton saveDelivery = anna.logInToApp("anna@acme.example", "Anna-2026!");
        assertEquals("Customer", anna.find(GnEditText.class).getEditText().getHint().toString());
        save(saveDelivery, "Kiosk Nord");
        save(saveDelivery, "Kiosk Ost");
        Database demo = StorageManager.getInstance().getDatabaseManager().openDatabase("demo");
        assertTrue(LayoutTestSupport.waitFor(() -> demo.getExistingDocument("demo_deliveries_1") != null, 30000));
        for (String customer : new String[] {"Kiosk Nord", "Kiosk Ost"})
            assertTrue(LayoutTestSupport.waitFor(() -> AppManagerTestSupport.sync("GET", "/_all_docs?include_docs=true", null).contains(customer), 30000));
        AppManagerTestSupport.sync("PUT", "/demo_deliveries_3",
                "{\"$type\":\"entry\",\"$tableId\":\"demo_deliveries\",\"customer\":\"Hof Süd\",\"channels\":[\"appdata_demo_deliveries\"]}");
        assertTrue(LayoutTestSupport.waitFor(() -> demo.getExistingDocument("demo_deliveries_3") != null, 30000));

        AppManagerTestSupport emma = new AppManagerTestSupport();
        emma.open(emma.logIn("emma@acme.example", "Emma-2026!"), "Demo deliveries");
        GnButton save = emma.logInToApp("emma@acme.example", "Emma-2026!");
        int documents = demo.getDocumentCount();
        save(save, "Kiosk West");
        assertTrue(LayoutTestSupport.waitFor(() -> "You have no right to create records here.".equals(message(emma)), 10000));
        assertEquals(documents, demo.getDocumentCount());
    }

    /** The message the screen shows at its bottom (ToastManager's snackbar). */
    private static String message(AppManagerTestSupport user) {
        TextView message = user.screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return message == null ? null : message.getText().toString();
    }

    /** Types a customer into the deliveries screen and taps "Save". */
    private static void save(GnButton save, String customer) {
        LayoutTestSupport.find((View) save.getParent(), GnEditText.class).getEditText().setText(customer);
        save.performClick();
        LayoutTestSupport.idle(1000);
    }
}
