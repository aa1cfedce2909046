package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Entries checked against the settings of columns read from a configuration.xml. */
public class EntryValidatorJobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String CONFIGURATION = "<configuration generate=\"true\"><tables>"
            + "<table id=\"contacts\" name=\"contactsLabel\">"
            + "<columnText id=\"title\" required=\"true\"><len>10</len><pattern errorMessage=\"capital\">[A-Z].*</pattern></columnText>"
            + "<columnNumber id=\"qty\"><minValue>1</minValue><maxValue>10</maxValue><decimalPlaces>1</decimalPlaces></columnNumber>"
            + "<columnDate id=\"due\"><minDate>2024-01-01</minDate></columnDate>"
            + "<columnEmail id=\"mails\"><maxItems>2</maxItems></columnEmail>"
            + "<columnPhoneNumber id=\"phones\"/>"
            + "<columnBanking id=\"account\"/>"
            + "<columnText id=\"size\"><valuesList><value>S</value><value>M</value></valuesList></columnText>"
            + "<columnTime id=\"start\"><minTime>08:00</minTime><maxTime>18:00</maxTime></columnTime>"
            + "<columnNumber id=\"delta\"><numberSigns><numberSign>greaterThanZero</numberSign></numberSigns></columnNumber>"
            + "</table></tables></configuration>";

    private static Table table;

    @BeforeClass
    public static void readColumns() throws Exception {
        File file = tmp.newFile("configuration.xml");
        Files.write(file.toPath(), CONFIGURATION.getBytes(StandardCharsets.UTF_8));
        table = new Table();
        table.setId("t-contacts");
        table.setName("contacts");
        table.setColumns(new TablesGeneratorImpl().generateTableTemplate(file, "contacts").getColumns());
    }

    private static Map<String, Object> validEntry() {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", "Offer");
        entry.put("qty", 2.5);
        entry.put("due", 1718409600000L); // 2024-06-15T00:00Z
        entry.put("mails", Collections.singletonList(Collections.singletonMap("email", "anna@example.com")));
        entry.put("phones", Collections.singletonList(Collections.singletonMap("phoneNumber", "+49 30 901820")));
        Map<String, Object> account = new HashMap<>();
        account.put("iban", "DE89 3704 0044 0532 0130 00");
        account.put("bic", "COBADEFFXXX");
        entry.put("account", Collections.singletonList(account));
        entry.put("size", "M");
        entry.put("start", 9 * 3600000L);
        entry.put("delta", 5.0);
        return entry;
    }

    /** The failing setting of an entry with one changed value. */
    private static String rejectedSetting(String field, Object value) {
        Map<String, Object> entry = validEntry();
        entry.put(field, value);
        try {
            EntryValidator.validateEntry(entry, table, table.getColumns());
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID, e.getType());
            return String.valueOf(e.getDetails().get("setting"));
        }
        fail(field + "=" + value + " must be rejected");
        return null;
    }

    @Test
    public void acceptsAnEntryWithinAllSettings() throws Exception {
        Map<String, Object> entry = validEntry();
        entry.put("size", "");
        EntryValidator.validateEntry(entry, table, table.getColumns());
        // a blank optional value is dropped, the others stay as given
        assertEquals(false, entry.containsKey("size"));
        assertEquals(2.5, entry.get("qty"));
    }

    @Test
    public void rejectsTextBeyondLengthOrPattern() {
        assertEquals("len", rejectedSetting("title", "Much too long"));
        assertEquals("pattern", rejectedSetting("title", "offer"));
        assertEquals("valuesList", rejectedSetting("size", "XL"));
    }

    @Test
    public void rejectsNumbersOutOfRange() {
        assertEquals("minValue", rejectedSetting("qty", 0.5));
        assertEquals("maxValue", rejectedSetting("qty", 11.0));
    }

    @Test
    public void rejectsTooManyDecimals() {
        try {
            Map<String, Object> entry = validEntry();
            entry.put("qty", 2.25);
            EntryValidator.validateEntry(entry, table, table.getColumns());
            fail("two decimals exceed decimalPlaces=1");
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID, e.getType());
        }
    }

    @Test
    public void rejectsTimesOutsideTheDayAndWrongSigns() {
        assertEquals("minTime", rejectedSetting("start", 7 * 3600000L));
        assertEquals("maxTime", rejectedSetting("start", 19 * 3600000L));
        assertEquals("numberSigns", rejectedSetting("delta", -1.0));
    }

    @Test
    public void rejectsADateBeforeTheMinimum() {
        assertEquals("minDate", rejectedSetting("due", 1700006400000L)); // 2023-11-15T00:00Z
    }

    @Test
    public void rejectsMalformedContactData() {
        assertEquals("emailFormat", rejectedSetting("mails",
                Collections.singletonList(Collections.singletonMap("email", "anna.example.com"))));
        assertEquals("maxItems", rejectedSetting("mails", Arrays.asList(
                Collections.singletonMap("email", "a@example.com"), Collections.singletonMap("email", "b@example.com"),
                Collections.singletonMap("email", "c@example.com"))));
        assertEquals("phoneNumberFormat", rejectedSetting("phones",
                Collections.singletonList(Collections.singletonMap("phoneNumber", "030/1234567"))));
    }

    @Test
    public void rejectsBadBankData() {
        Map<String, Object> badIban = new HashMap<>();
        badIban.put("iban", "DE00 3704 0044 0532 0130 00");
        badIban.put("bic", "COBADEFFXXX");
        assertEquals("ibanFormat", rejectedSetting("account", Collections.singletonList(badIban)));
        Map<String, Object> badBic = new HashMap<>(badIban);
        badBic.put("iban", "DE89 3704 0044 0532 0130 00");
        badBic.put("bic", "NOBIC");
        assertEquals("bicFormat", rejectedSetting("account", Collections.singletonList(badBic)));
    }

    @Test
    public void requiresTheRequiredColumn() {
        Map<String, Object> entry = validEntry();
        entry.remove("title");
        try {
            EntryValidator.validateEntry(entry, table, table.getColumns());
            fail("title is required");
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.ENTRY_COLUMN_VALUE_MISSED, e.getType());
            assertEquals("title", e.getDetails().get("column"));
        }
    }
}
