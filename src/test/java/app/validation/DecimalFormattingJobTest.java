package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

/** Decimal places of number columns: counting, rounding to the column's format. */
public class DecimalFormattingJobTest {

    private static Table table() {
        Table table = new Table();
        table.setId("t-orders");
        table.setColumns(Collections.singletonList(
                new Column("price", "price", "number", Collections.singletonMap("decimalPlaces", 2))));
        return table;
    }

    @Test
    public void roundsToTheColumnsDecimalPlaces() throws Exception {
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            DecimalFormat format = DecimalFormatting.formatForField(table(), "price");
            assertEquals(2, format.getMaximumFractionDigits());
            assertEquals(2.35, DecimalFormatting.roundToFormat(2.345, format).doubleValue(), 0.0);
            assertEquals(-1.2, DecimalFormatting.parseRounded(DecimalFormatting.createDecimalFormat(1), "-1.25").doubleValue(), 0.0);
            assertNull(DecimalFormatting.roundToFormat(null, format));
            assertEquals("0.00", DecimalFormatting.padFraction("0", 2, '0'));
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void countsDecimalsUnderTheShippedStrategy() throws Exception {
        assertEquals(3, DecimalFormatting.countDecimals(2, 1.125, "1.125"));
        // without a fraction there is nothing to count under DoesNotExceed
        assertEquals(0, DecimalFormatting.countDecimals(2, 7.0, "7"));
        try {
            DecimalFormatting.formatValue(table(), "price", 2.5);
            fail("values are formatted as text only under the Exact strategy");
        } catch (DecimalFormatting.UnsupportedStrategyException expected) {
        }
    }
}
