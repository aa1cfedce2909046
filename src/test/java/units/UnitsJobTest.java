package units;

import static org.junit.Assert.assertEquals;

import app.units.UnitConverterKt;

import java.util.Map;

import kotlin.time.DurationUnit;

import org.junit.Test;

/** The units offered for number columns, and duration conversion. */
public class UnitsJobTest {

    @Test
    public void catalogueListsUnitsPerCategoryAndSystem() {
        Map<?, ?> options = UnitsCatalog.buildOptions();
        Map<?, ?> units = (Map<?, ?>) options.get("UnitOptions");

        assertEquals("[currency, general, length, volume, weight]", units.keySet().toString());
        Map<?, ?> weight = (Map<?, ?>) units.get("weight");
        assertEquals("kilogram", ((Map<?, ?>) weight.get("metric")).get("kg"));
        assertEquals("pound", ((Map<?, ?>) weight.get("imperial")).get("lb"));
        assertEquals("EUR", ((Map<?, ?>) ((Map<?, ?>) units.get("currency")).get("iso4217")).get("EUR"));
        assertEquals("{leading=leading, trailing=trailing}", new java.util.TreeMap<>((Map<?, ?>) options.get("placement")).toString());
    }

    @Test
    public void convertsDurationsTruncating() {
        assertEquals(1L, UnitConverterKt.convert(1500L, DurationUnit.MILLISECONDS, DurationUnit.SECONDS));
        assertEquals(7200000L, UnitConverterKt.convert(2L, DurationUnit.HOURS, DurationUnit.MILLISECONDS));
        // overflow is clamped
        assertEquals(Long.MAX_VALUE, UnitConverterKt.convert(Long.MAX_VALUE / 2, DurationUnit.DAYS, DurationUnit.NANOSECONDS));
    }
}
