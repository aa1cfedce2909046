/*
 * Turns numeric column values into values rounded and padded to a column's decimal-place setting,
 * and counts fraction digits for validation. A column's "decimalPlaces" setting becomes a
 * root-locale DecimalFormat with equal minimum and maximum fraction digits. roundToFormat pads the
 * value's plain string up to that minimum, and parseRounded then rounds it to the maximum. The
 * formatting path formatValue → formatForTable → formatWithFormat runs only under the Exact
 * strategy, read through isExactStrategy from the defaultStrategy constant. countDecimals also
 * handles strings without a dot differently depending on that constant.
 */
package app.validation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import app.table.error.TableException;
import message.MessageTemplate;

import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DecimalFormatting {
	protected static final Logger logger = LoggerFactory.getLogger(DecimalFormatting.class);
	public enum DecimalStrategy {
		DoesNotExceed,
		Exact
	}
	/**
	 * The strategy checks here and in EntryValidator go through isExactStrategy, which compares
	 * against this constant.
	 */
	public final static DecimalStrategy defaultStrategy =DecimalStrategy.DoesNotExceed;

	@SuppressWarnings("serial")
	public static final class UnsupportedStrategyException extends RuntimeException {
		public UnsupportedStrategyException() {
			super("Prepapration of Numbers as Strings can only be perfomed with a setting of DecimalPlaceValidationStrategy.Equals");
		}
	}

	/**
	 * Guard at the top of each step of the formatting path; it throws UnsupportedStrategyException
	 * unless the strategy is Exact.
	 */
	private static void ensureExactStrategy() {
		if (!isExactStrategy()) {
			throw new UnsupportedStrategyException();
		}
	}

	public static String padFraction(String strDouble, int fractionPlaces, char charToPad) {
		if (fractionPlaces <= 0) {
			return strDouble;
		}
		// A freshly allocated CharBuffer holds fractionPlaces NUL chars, so replacing them yields
		// the padding: padFraction("5", 3, '0') gives "5.000". A dot is always appended, so
		// strDouble must be a whole-number string.
		String padding = CharBuffer.allocate(fractionPlaces).toString().replace('\0',charToPad);
		return strDouble + "." + padding;

	}

	public static Object formatValue(Table table, String field, Double value) {
		ensureExactStrategy();
		// Without a table there is no column format, so null becomes an empty string and other
		// values use Double.toString.
		if (table == null) {
			if (value == null) {
				return "";
			}
			return value.toString();
		} else {
			return formatForTable(table, field, value);
		}
	}

	private static String formatForTable(Table table, String field, Double value) {
		ensureExactStrategy();
		return formatWithFormat(value, formatForField(table, field));
	}

	private static String formatWithFormat(Double value, DecimalFormat decimalFormat) {
		ensureExactStrategy();
		Number n = roundToFormat(value, decimalFormat);
		if (n == null) {
			// n is null only for a null value, and the fallback is a zero padded to the column's
			// places: 2 places give "0.00", 0 places give "0", and no format gives "0.0".
			return (decimalFormat == null) ? "0.0" : padFraction("0", decimalFormat.getMinimumFractionDigits(), '0');

		} else {
			return n.toString();
		}
	}

	public static Number roundToFormat(Double value, DecimalFormat decimalFormat) {
		if (value == null) {
			return null;
		}

		if (decimalFormat != null) {
			int fractionCount = decimalFormat.getMinimumFractionDigits();
			// The scale is forced to at least 1 so the string always has a dot for countDecimals;
			// 1e20 has scale -19 and becomes "100000000000000000000.0". NaN and infinities keep
			// Double.toString.
			String strValue = Double.isFinite(value)
					? BigDecimal.valueOf(value).setScale(Math.max(1, BigDecimal.valueOf(value).scale())).toPlainString()
					: Double.toString(value);
			try {
				int currentLevels = DecimalFormatting.countDecimals(fractionCount, value, strValue);
				// Pads with zeros up to the minimum digits: 1.5 with 3 places counts 1 digit, adds
				// 2, and gives "1.500".
				int additionalFractionCount = fractionCount - currentLevels;
				if ((additionalFractionCount) > 0) {
					strValue += CharBuffer.allocate(additionalFractionCount).toString().replace('\0', '0');
				}
			} catch (TableException e) {
				// When countDecimals rejects the string, the unrounded value is returned
				// unchanged.
				return value;
			}
			try {
				return parseRounded(decimalFormat, strValue);
			} catch (ParseException e) {
				logger.error(e.getMessage());
				return value;
			}
		} else {
			return value;
		}
	}

	public static Number parseRounded(DecimalFormat decimalFormat, String strValue) throws ParseException {
		// Rounds the parsed value to the format's maximum fraction digits
		double mulfactor = Math.pow(10, decimalFormat.getMaximumFractionDigits());
		double mulVal = decimalFormat.parse(strValue).doubleValue() * mulfactor;
		// Math.round gives a long that is divided by a double, so the result is a Double:
		// "3.14159" with 2 places becomes 314.159, rounds to 314 and returns 3.14.
		return (Math.round(mulVal) / mulfactor);
	}

	//static helper methods

	public static DecimalFormat decimalFormatOf(Column column) {
		Map<String, Object> settings = column.getSettings();
		Object decimalPlaces = settings.get("decimalPlaces");
		if (decimalPlaces != null) {
			// The setting must hold a Number; a null return makes roundToFormat hand values back
			// unrounded.
			return createDecimalFormat((Number) decimalPlaces);
		}
		return null;
	}

	/**
	 * Uses the root locale. Minimum and maximum are equal, so exactly n places, and fractional
	 * n is truncated, e.g. 2.7 gives 2.
	 */
	public static DecimalFormat createDecimalFormat(Number decimalPlaces) {
		// The cast relies on the root-locale number instance being a DecimalFormat, so parsing and
		// formatting use '.' as the decimal separator.
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ROOT);
		int decimalPlacesAsInt = decimalPlaces.intValue();
		format.setMinimumFractionDigits(decimalPlacesAsInt);
		format.setMaximumFractionDigits(decimalPlacesAsInt);
		return format;
	}

	public static DecimalFormat formatForField(Table table, String field) {
		return decimalFormatOf(table.getColumnByFieldName(field));
	}

	public static int countDecimals(Object settingValue, Double number, String stringValue) throws TableException {
		// The regex escapes the dot: "12.345" splits into "12" and "345" and gives 3 places.
		String[] values = stringValue.split("\\.");
		int Levels = 0;
		int whole = values[0].length();

		// A string with no dot counts as 0 places, except under Exact, where reading values[1]
		// fails and becomes an ENTRY_COLUMN_VALUE_INVALID error quoting the number and the
		// setting.
		if (values.length == 1 && !isExactStrategy()) {
			return 0;
		} else {
			try {
				Levels = values[1].length();
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new TableException(
						TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
						new MessageTemplate(
								"Column value is not accepted by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, " +
										"value: {0}, setting value: {1}",
								number.toString(),
								settingValue
						)
				);
			}
		}
		return Levels;
	}

	public static boolean isExactStrategy() {
		return defaultStrategy.equals(DecimalStrategy.Exact);
	}
}
