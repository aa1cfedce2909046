package enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talrovik.ag.storage.api.forms.FirstDayOfWeek;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableMode;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableReplication;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureFormat;

import org.junit.Test;

/** The text forms of the configuration enums, read back through their own fromValue. */
public class EnumValuesTest {

    @Test
    public void readsConstantsByTheirTextForm() {
        assertEquals(TableMode.BIG_DATA, TableMode.fromValue("bigData"));
        assertEquals(TableMode.SMALL_DATA, TableMode.fromValue(TableMode.SMALL_DATA.value()));
        assertNull(TableMode.fromValue(null));
    }

    @Test
    public void strictLookupRejectsAnUnknownText() {
        try {
            TableMode.fromValue("BIG_DATA");
            fail("the Java name is not the text form");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void defaultFormsFallBackInsteadOfFailing() {
        assertEquals(FirstDayOfWeek.MONDAY, FirstDayOfWeek.fromValue("someday"));
        assertEquals(FirstDayOfWeek.MONDAY, FirstDayOfWeek.fromValue(null));
        assertEquals(TableReplication.ALL, TableReplication.fromValue("nowhere"));
    }

    @Test
    public void ignoreCaseFormMatchesAnyLetterCase() {
        PictureFormat first = PictureFormat.values()[0];
        assertEquals(first, PictureFormat.fromValue(first.value().toUpperCase()));
        assertEquals(first, PictureFormat.fromValue(first.value().toLowerCase()));
    }
}
