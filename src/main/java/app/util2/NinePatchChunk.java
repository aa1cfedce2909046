/*
 * Parses a serialized nine-patch chunk from a byte array, read in the device's native byte order,
 * into division arrays, colors and padding. fromBytes reads in a fixed order: a flag byte, three
 * count bytes, two skipped ints, four padding ints, one skipped int, then the three arrays.
 */
package app.util2;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
    public int[] xDivs;
    public int[] yDivs;
    public int[] colors;
    public Rect padding;

    public NinePatchChunk() {
        padding = new Rect();
    }

    public static NinePatchChunk fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        // A zero flag byte means there is nothing to read, so the method returns null.
        int wasDeserialized = buffer.get();
        if (wasDeserialized == 0)
            return null;

        NinePatchChunk chunk = new NinePatchChunk();
        chunk.xDivs = new int[buffer.get()];
        chunk.yDivs = new int[buffer.get()];
        chunk.colors = new int[buffer.get()];

        checkDivisionLength(chunk.xDivs.length);
        checkDivisionLength(chunk.yDivs.length);

        buffer.getInt();
        buffer.getInt();

        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();

        buffer.getInt();

        readInts(chunk.xDivs, buffer);
        readInts(chunk.yDivs, buffer);
        readInts(chunk.colors, buffer);

        return chunk;
    }

    private static void readInts(int[] ints, ByteBuffer buffer) {
        int length = ints.length;
        for (int i = 0; i < length; i++) {
            ints[i] = buffer.getInt();
        }
    }

    /**
     * Division counts must be non-zero and even; e.g. 4 passes, while 0 or 3 throws.
     */
    private static void checkDivisionLength(int length) {
        if (length == 0 || (length & 0x01) != 0) {
            throw new RuntimeException("invalid nine-patch: " + length);
        }
    }

}
