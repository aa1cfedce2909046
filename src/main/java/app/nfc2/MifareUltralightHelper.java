/*
 * Drives Mifare Ultralight tags taken from an NFC intent through raw transceive commands. It
 * detects the tag type, reads and writes text page by page, and turns password protection on or
 * off. Methods that take an intent look up the tag, close and reconnect it before sending
 * commands, and close it again on their normal path, so no connection is kept between calls.
 * Protection changes read the configuration page and, when its byte 3 is 0x00, authenticate before
 * writing the password, acknowledgement and configuration pages. Text starts at page 4 and is
 * ended by 0xFE bytes, which readText treats as its stop marker.
 */
package app.nfc2;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.util.Log;

import app.util.ByteMixer;
import nfcmodel.NfcResult;
import nfcmodel.ProtectionMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MifareUltralightHelper {

    /**
     * Values written by applyProtection in REMOVE mode in place of the derived password and
     * acknowledgement.
     */
    abstract static class Defaults {
        static final byte[] password = new byte[]{0x00, 0x00, 0x00, 0x00};
        static final byte[] pack = new byte[]{0x00, 0x00, 0x00, 0x00};
    }

    /**
     * These two arrays are the inputs to getPassword, and keySalt is also passed wherever an
     * acknowledgement is expected: as the pack argument to authenticate and to
     * writeProtectionConfig in SET mode.
     */
    static final byte[] keyPart = "".getBytes();
    static final byte[] keySalt = "".getBytes();

    /**
     * Sends the command byte and the first four password bytes, so password needs at least four
     * bytes. It returns the caller's result unchanged when the reply's first two bytes equal
     * pack[0] and pack[1], which lets callers chain it after earlier steps. It also returns that
     * result unchanged when the reply is shorter than two bytes.
     */
    public static NfcResult authenticate(final MifareUltralight mifare, final NfcResult result, final byte[] password, final byte[] pack) {
        byte[] response;
        try {
            response = mifare.transceive(new byte[]{
                    (byte) 0x1B,
                    password[0],
                    password[1],
                    password[2],
                    password[3]});
        } catch (TagLostException e) {
            // A lost tag during this exchange is reported as INVALID_PASSWORD rather than
            // EXCEPTION. This catch must stay ahead of the IOException one because
            // TagLostException is a subclass of it.
            e.printStackTrace();
            return NfcResult.INVALID_PASSWORD;
        } catch (IOException e) {
            e.printStackTrace();
            return NfcResult.EXCEPTION;
        }

        // Only the first two reply bytes are compared, so pack needs at least two bytes and any
        // further bytes are ignored.
        if (response.length >= 2) {
            byte[] password2 = Arrays.copyOf(response, 2);
            if (pack[0] != password2[0] || pack[1] != password2[1]) {
                return NfcResult.NO_AUTHENTICATION;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Returns null when the intent carries no tag, and MifareUltralight.get also yields null for a
     * tag without that technology. Public callers other than isNtag do not check for null.
     */
    private static MifareUltralight getUltralight(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            return MifareUltralight.get(tag);
        }
        return null;
    }

    /**
     * Cuts the payload into consecutive chunks, with a shorter last chunk. For example, 10 bytes
     * with pageSize 4 give chunks of 4, 4 and 2 bytes, and an empty payload gives an empty list.
     */
    private static List<byte[]> splitIntoPages(byte[] payload, int pageSize) {
        List<byte[]> pages = new ArrayList<>();

        for (int i = 0; i < payload.length; i += pageSize) {
            int maxIndex = Math.min(payload.length, i + pageSize);
            byte[] arr = Arrays.copyOfRange(payload, i, maxIndex);
            pages.add(arr);
        }

        return pages;
    }

    /**
     * The password used for SET mode and for authenticating, built by ByteMixer.mergeBytes from
     * keyPart and keySalt.
     */
    public static byte[] getPassword() {
        return ByteMixer.mergeBytes(keyPart, keySalt);
    }

    /**
     * Only tags of type TYPE_ULTRALIGHT_C get past the early checks, and those checks return false
     * without connecting. Version bytes 1, 2 and 6 must match the three constants for true.
     */
    public static boolean isNtag(Intent intent) throws IOException {
        MifareUltralight mifare = getUltralight(intent);

        if (mifare == null)
            return false;

        if (mifare.getType() != MifareUltralight.TYPE_ULTRALIGHT_C)
            return false;

        // Closing first drops any connection left open by an earlier call, because connect fails
        // on an already connected tag.
        mifare.close();
        mifare.connect();

        byte[] version = getVersion(mifare);

        if (version[1] == 0x04 && version[2] == 0x04 && version[6] == 0x13) {
            try {
                mifare.close();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return true;
        }
        try {
            mifare.close();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connects, reads the configuration page through isAuthEnabled and reports its answer. An
     * IOException during connect or close counts as not protected.
     */
    public static boolean isPasswordProtected(final Intent intent) {
        MifareUltralight mifare = getUltralight(intent);
        try {
            mifare.close();
            mifare.connect();
            boolean locked = isAuthEnabled(mifare);
            mifare.close();
            return locked;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Byte 3 of the configuration response equal to 0x00 means authentication is on. A
     * disconnected tag or a failed read yields false.
     */
    private static boolean isAuthEnabled(MifareUltralight mifare) {
        try {
            if (mifare.isConnected()) {
                byte[] configSettings = readConfigPage(mifare);
                return (configSettings[3] == 0x00 ? true : false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Any nonzero byte at index 2 or 3 of the response counts as locked, and writeText then
     * refuses to write.
     */
    private static boolean isLocked(final MifareUltralight mifare) throws IOException {
        byte[] data = mifare.transceive(new byte[]{});

        return !((data[2] == (byte) 0x00) && (data[3] == (byte) 0x00));
    }

    /**
     * Both modes go through writeProtectionConfig. SET writes getPassword() and keySalt with a new
     * byte 3 of 0x00, and REMOVE writes the Defaults with 0xFF, matching the 0x00 test in
     * isAuthEnabled.
     */
    public static NfcResult applyProtection(final Intent intent, final ProtectionMode mode) {
        MifareUltralight mifare = getUltralight(intent);
        NfcResult result = NfcResult.SUCCESS;
        try {
            mifare.close();
            mifare.connect();
            if (mifare.isConnected()) {
                switch (mode) {
                    case SET:
                        result = writeProtectionConfig(mifare, getPassword(), keySalt, (byte) 0x00, (byte) 0x80);
                        break;
                    case REMOVE:
                        result = writeProtectionConfig(mifare, Defaults.password, Defaults.pack, (byte) 0xFF, (byte) 0x00);
                        break;
                }
            }
            mifare.close();
        } catch (IOException e) {
            e.printStackTrace();
            return NfcResult.EXCEPTION;
        }
        return result;
    }

    /**
     * If protection is already on, it authenticates with the current derived password and stops on
     * failure. Each following write receives the previous result and returns it on success, so a
     * WRITE_FAILED from an earlier write survives later successful ones. Later writes are still
     * attempted after a failure.
     */
    private static NfcResult writeProtectionConfig(MifareUltralight mifare, byte[] password, byte[] pack, byte auth0, byte prot) throws IOException {
        NfcResult result = NfcResult.SUCCESS;
        byte[] configDataPage = readConfigPage(mifare);
        if (configDataPage[3] == (byte) 0x00) {
            Log.i("", "Authentication is enabled");
            result = authenticate(mifare, result, getPassword(), keySalt);
            if (result != NfcResult.SUCCESS)
                return result;
        }

        result = writePassword(mifare, result, pack);
        result = writePack(mifare, result, password);
        // The configuration write reuses bytes 0 to 2 just read and replaces only byte 3 with
        // auth0.
        result = writeConfigPage(mifare, result, configDataPage, auth0);

        return result;
    }

    /**
     * Returns the raw transceive response. Callers read index 3 of it as the authentication
     * setting.
     */
    private static byte[] readConfigPage(MifareUltralight mifare) throws IOException {
        return mifare.transceive(new byte[]{});
    }

    /**
     * Reads four pages per command, starting at page 4, and appends bytes until the first 0xFE,
     * which leaves both loops through the pages label. The collected bytes are decoded as UTF-8.
     * It returns null if the tag is not connected after connect.
     */
    public static String readText(Intent intent) throws IOException {
        MifareUltralight mifare = getUltralight(intent);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Page 4 is where writeText starts writing, so both sides agree on the layout.
        int remoteHeader = 4;

        mifare.close();
        mifare.connect();
        if (mifare.isConnected()) {
            pages:
            for (byte i = (byte) (remoteHeader); i < Integer.parseInt("", 16); i += (byte) 4) {
                byte[] data = mifare.transceive(new byte[]{
                        (byte) 0x30,
                        i,
                });
                for (int j = 0; j < data.length; j++) {
                    // 0xFE marks the end of the stored text
                    if (data[j] == (byte) 0xFE) {
                        break pages;
                    }
                    // from page 224 on only the first 8 bytes of a read are taken
                    if (Integer.parseInt(new BigInteger(1, new byte[]{i}).toString()) >= 224 && j == 8) {
                        break;
                    }
                    output.write(data[j]);
                }
                // The page number is a signed byte, so it is read as unsigned first: page 224 is
                // the byte -32, which BigInteger(1, ...) turns back into 224. Reads go 4, 8, ...,
                // 220, then 224. The 224 read contributes only 8 bytes and then ends the loop,
                // because 224 is at least 221.
                if (Integer.parseInt(new BigInteger(1, new byte[]{i}).toString()) >= 221) {
                    break;
                }
            }
            byte[] packetBytes = output.toByteArray();
            String nxpString = new String(packetBytes, StandardCharsets.UTF_8);
            output.close();
            mifare.close();
            return nxpString;
        }
        return null;
    }

    /**
     * Sends a single command byte and returns the whole reply. isNtag then indexes bytes 1, 2 and
     * 6 of it without checking its length.
     */
    private static byte[] getVersion(MifareUltralight mifare) throws IOException {
        final byte[] GET_VERSION = new byte[]{
                (byte) 0x60,
        };
        return mifare.transceive(GET_VERSION);
    }

    /**
     * Writes the configuration page with the old bytes 0 to 2 and the new byte 3. A first reply
     * byte other than 0x0A becomes WRITE_FAILED, and otherwise the incoming result is passed
     * through.
     */
    private static NfcResult writeConfigPage(final MifareUltralight mifare, final NfcResult result, final byte[] oldData, byte newAuth0) throws IOException {
        byte[] response = mifare.transceive(new byte[]{
                (byte) 0xA2,
                (byte) 0xE3,
                oldData[0],
                oldData[1],
                oldData[2],
                newAuth0});

        if (response[0] != (byte) 0x0A) {
            return NfcResult.WRITE_FAILED;
        }
        return result;
    }

    /**
     * Authenticates first when protection is on, and writes nothing when that fails, returning the
     * failure. Locked tags and texts over 888 bytes are rejected before any write. Any
     * IOException, including one from a page write, becomes WRITE_FAILED.
     */
    public static NfcResult writeText(final Intent intent, String text) {
        NfcResult result = NfcResult.SUCCESS;
        MifareUltralight mifare = getUltralight(intent);

        try {
            mifare.close();
            mifare.connect();
            if (mifare.isConnected()) {
                if (isAuthEnabled(mifare)) {
                    result = authenticate(mifare, result, getPassword(), keySalt);
                }
                if (result == NfcResult.SUCCESS) {
                    if (isLocked(mifare)) {
                        mifare.close();
                        return NfcResult.NOT_WRITEABLE;
                    }
                    if (text.getBytes().length > 888) {
                        mifare.close();
                        return NfcResult.WRITE_CONTENT_TOO_LONG;
                    }
                    // Pages shorter than four bytes are padded with 0xFE when sent, so a partial
                    // last page doubles as the end marker. For example, "abcde" becomes page 4
                    // "abcd" and page 5 "e" followed by three 0xFE bytes.
                    List<byte[]> pages = splitIntoPages(text.getBytes(), 4);
                    if (text.length() == 0)
                        pages.add(new byte[]{});
                    // When the last page is full, an empty page is added so a terminator page of
                    // four 0xFE bytes follows. For example, "abcd" is written to page 4, and page
                    // 5 gets 0xFE four times. Empty text already has one empty page here, so it
                    // gets two 0xFE pages.
                    if (text.getBytes().length < 888)
                        if (pages.size() > 0)
                            if (pages.get(pages.size() - 1).length % 4 == 0)
                                pages.add(new byte[]{});
                    byte writeStart = 4;
                    for (byte[] page : pages) {
                        if ((int) writeStart >= Integer.parseInt("", 16)) {
                            break;
                        }
                        byte[] response = mifare.transceive(new byte[]{
                                (byte) 0xA2,
                                writeStart,
                                page.length >= 1 ? page[0] : (byte) 0xFE,
                                page.length >= 2 ? page[1] : (byte) 0xFE,
                                page.length >= 3 ? page[2] : (byte) 0xFE,
                                page.length >= 4 ? page[3] : (byte) 0xFE
                        });
                        // Pages are written one after another from page 4, and the first write
                        // whose reply does not start with 0x0A stops the loop.
                        writeStart += 1;
                        if (response[0] != 0x0A) {
                            mifare.close();
                            return NfcResult.WRITE_FAILED;
                        }
                    }
                }
                mifare.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return NfcResult.WRITE_FAILED;
        }
        return result;
    }

    /**
     * Sends only password[0] and password[1] followed by two zero bytes, so just two bytes of the
     * argument reach the tag.
     */
    private static NfcResult writePassword(final MifareUltralight mifare, final NfcResult result, final byte[] password) throws IOException {
        byte[] response = mifare.transceive(new byte[]{
                (byte) 0xA2,
                (byte) 0xE6,
                password[0],
                password[1],
                (byte) 0x00,
                (byte) 0x00,
        });

        if (response[0] != (byte) 0x0A) {
            return NfcResult.WRITE_FAILED;
        }

        return result;
    }

    /**
     * Writes all four bytes of the argument, so it needs at least four. A reply not starting with
     * 0x0A gives WRITE_FAILED.
     */
    private static NfcResult writePack(final MifareUltralight mifare, final NfcResult result, final byte[] pack) throws IOException {
        byte[] response = mifare.transceive(new byte[]{
                (byte) 0xA2,
                (byte) 0xE5,
                pack[0],
                pack[1],
                pack[2],
                pack[3]
        });

        if (response[0] != (byte) 0x0A) {
            return NfcResult.WRITE_FAILED;
        }

        return result;
    }
}
