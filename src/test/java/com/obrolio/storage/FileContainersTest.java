package com.obrolio.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.replicator.Replication;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.widgets.GnEditText;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util2.ViewUtils2;
import app.views.ReplicatorRegistry;

/**
 * A picture and a document picked on an app's screen (test app "demo", user emma) go into a row with it,
 * each over one chunk, the picture with a thumbnail; both are read back, file and thumbnail, and go up to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileContainersTest {

    private static final int CHUNK = 19922944;

    /** The user picks the file in the app the media widget opens; it answers with its address. */
    private static void pick(LayoutActivity activity, String widget, File file) {
        ViewUtils2.findViewByTag((ViewGroup) activity.getWindow().getDecorView(), "@+id/" + widget)
                .findViewById(R.id.enMediaActionButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static byte[] read(String rowId, String fileId) throws Exception {
        NamedInputStream in = StorageManager.getInstance().getAppStorage("demo").getFileById(rowId, fileId);
        assertNotNull(fileId, in);
        return in.readAllBytes();
    }

    @Test
    public void pickedPictureAndDocumentAreStoredInChunksWithTheRowAndReadBack() throws Exception {
        LayoutActivity activity = TestAppSupport.openAndLogIn("demo", "emma@acme.example", "Emma-2026!", "note");
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
        // the table as the server replicates it; hidden tables may be written by every user of the app
        Map<String, Object> visits = ObrolioLauncherApplication.objectMapper.readValue(("{'$type':'table','name':'visits',"
                + "'appId':'demo','$company':'acme','hidden':true,'columns':["
                + "{'id':'note','field':'note','name':'note','dataTypeDefinitionId':'text','settings':{}},"
                + "{'id':'photo','field':'photo','name':'photo','dataTypeDefinitionId':'pictures','settings':{}},"
                + "{'id':'report','field':'report','name':'report','dataTypeDefinitionId':'documents','settings':{}}]}")
                .replace('\'', '"'), Map.class);
        StorageManager.getInstance().getDatabaseManager().openDatabase("demo").getDocument("demo_visits").putProperties(visits);

        // a picture (a PNG followed by the rest of the camera's file) and a document, each over one chunk
        Bitmap blue = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] photo = Arrays.copyOf(png.toByteArray(), CHUNK + 1000);
        byte[] report = new byte[CHUNK + 7];
        new Random(7).nextBytes(report);
        File photoFile = File.createTempFile("IMG_", ".png");
        File reportFile = File.createTempFile("report", ".pdf");
        Files.write(photoFile.toPath(), photo);
        Files.write(reportFile.toPath(), report);

        ((GnEditText) ViewUtils2.findViewByTag(screen, "@+id/note")).getEditText().setText("Gate code 4711");
        pick(activity, "photo", photoFile);
        pick(activity, "report", reportFile);
        // one document is the most the widget takes: a further pick is refused in words
        LayoutTestSupport.idle(1000);
        ViewUtils2.findViewByTag(screen, "@+id/report").findViewById(R.id.enMediaActionButton).performClick();
        assertEquals("The maximum number of documents is reached.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Replication push = ReplicatorRegistry.getInstance().getReplicator("replicatorPushAll",
                StorageManager.getInstance().getDatabaseManager().openDatabase("demo")).getReplication();
        int pushed = push.getChangesCount();
        ViewUtils2.findViewByTag(screen, "@+id/save").performClick();
        LayoutTestSupport.idle(1000);

        DtRows rows = StorageManager.getInstance().getQueryHelper("demo")
                .queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList("demo_visits"));
        assertEquals(1, rows.getRows().size());
        DtRow row = rows.getRows().get(0);
        String rowId = row.get("_id").toString();
        assertEquals("Gate code 4711", row.get("note").toString());
        FileInfo picture = ((DtMedia) row.get("photo")).getMediaAddress().get(0).getFileInfo();
        assertTrue(row.get("photo") instanceof DtPictures);
        assertEquals(photoFile.getName(), picture.getFilename());
        assertEquals("emma@acme.example", picture.getUploadedBy());
        assertArrayEquals(photo, read(rowId, picture.getId()));
        byte[] thumbnail = read(rowId, picture.getThumbnailId());
        assertTrue(thumbnail.length < 1000);
        assertNotNull(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        FileInfo document = ((DtDocuments) row.get("report")).getMediaAddress().get(0).getFileInfo();
        assertEquals(reportFile.getName(), document.getFilename());
        assertArrayEquals(report, read(rowId, document.getId()));
        // the second chunk sits beside the first in the document's container
        assertNotNull(StorageManager.getInstance().getDatabaseManager().openDatabase("demo").getDocument(document.getId()).getCurrentRevision().getAttachment(reportFile.getName() + ".1"));
        // the files go up to the server with the row; the test ends once they are there
        assertTrue(LayoutTestSupport.waitFor(() -> push.getChangesCount() > pushed && push.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE
                && push.getCompletedChangesCount() == push.getChangesCount(), 120000));
    }

    @Test
    public void anUnknownFileIsNotFound() {
        TableRowsTestSupport.startApp("shop");
        assertNull(StorageManager.getInstance().getAppStorage("shop").getFileById("e1", "no-such-file"));
    }
}
