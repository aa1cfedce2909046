package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored secrets encrypted with CryptoHelper (AES-GCM) and read back. */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void encryptsAndDecryptsAStoredSecret() {
        String first = CryptoHelper.INSTANCE.encrypt("04A1B2C3");
        String second = CryptoHelper.INSTANCE.encrypt("04A1B2C3");

        assertNotEquals("04A1B2C3", first);
        assertNotEquals(first, second);
        assertEquals("04A1B2C3", CryptoHelper.INSTANCE.decrypt(first));
        assertEquals("Grüße", CryptoHelper.INSTANCE.decrypt(CryptoHelper.INSTANCE.encrypt("Grüße")));
    }

    @Test
    public void unreadableValuesGiveNull() {
        String stored = CryptoHelper.INSTANCE.encrypt("secret");
        String tampered = (stored.charAt(20) == 'A' ? "B" : "A");
        tampered = stored.substring(0, 20) + tampered + stored.substring(21);

        assertNull(CryptoHelper.INSTANCE.decrypt(tampered));
        assertNull(CryptoHelper.INSTANCE.decrypt(""));
        assertNull(CryptoHelper.INSTANCE.encrypt(null));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", KeyUtils.INSTANCE.sha1Hex("abc"));
    }
}
