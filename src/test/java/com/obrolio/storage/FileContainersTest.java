package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.attachment.Attachment2;
import app.stream.ByteArraySource;

/** C7: files of an entry are kept in file containers (with a thumbnail) and read back. */
@RunWith(RobolectricTestRunner.class)
public class FileContainersTest {

    private Table table;

    @Before
    public void setUp() throws Exception {
        TableRowsTestSupport.startApp("shop");
        String tableId = TableRowsTestSupport.putTable("shop", "Visits", "photo");
        table = StorageManager.getInstance().getTableRepository("shop").getTableById(tableId);
    }

    private static Attachment2 file(String name, String content) {
        return new Attachment2(new ByteArraySource(content.getBytes(StandardCharsets.UTF_8)), name, "image/jpeg");
    }

    @Test
    public void fileWithThumbnailIsStoredAndRead() throws Exception {
        StorageManager.AppStorage storage = StorageManager.getInstance().getAppStorage("shop");
        Column column = new Column("photo", "photo", "pictures", new HashMap<>());
        FileContainer thumb = storage.fileStore.createFileContainerWithThumbnail(
                file("thumb.jpg", "small"), file("photo.jpg", "the full picture"), "photo.jpg", table, column, "e1", false);
        assertNotNull(thumb.getThumbnailId());

        NamedInputStream full = storage.getFileById("e1", thumb.getThumbnailId());
        assertEquals("the full picture", new String(full.readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("photo.jpg", full.getName());
        NamedInputStream small = storage.getFileById("e1", thumb.getId());
        assertEquals("small", new String(small.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void anUnknownFileIsNotFound() {
        assertNull(StorageManager.getInstance().getAppStorage("shop").getFileById("e1", "no-such-file"));
    }
}
