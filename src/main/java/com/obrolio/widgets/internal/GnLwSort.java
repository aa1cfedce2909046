/*
 * Sorts the row list of a DtRows in place, choosing a comparator from each sort column's DataType.
 * sortRowsByColumn takes one column's type from the first row and hands off to the single-column
 * sort methods, while sortRowsByColumns takes types from the widest row and chains one comparator
 * per FieldOrder. Every comparator finds its column by scanning a row's entries and converts the
 * GnValue to a Long, Double or String through an unwrap helper. Missing or unreadable values go
 * first in REGULAR order and last in REVERSE order. POINTER and LOOKUP columns compare as text or
 * number, depending on their wrapped value.
 */
package com.obrolio.widgets.internal;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

import app.log.AppLogger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.sorting.FieldOrder;

import org.apache.commons.collections4.ComparatorUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GnLwSort {
    /**
     * Log tag, used only when sortRowsByColumns gives up on a POINTER or LOOKUP column whose
     * values are all null.
     */
    private String TAG = GnLwSort.class.getName();
    public enum SortOrder {
        REGULAR("regular"),
        REVERSE("reverse"),
        UNSORTED("unsorted");
        private final String value;

        SortOrder(String value) { this.value = value; }

        public String getValue() {
            return value;
        }

        /**
         * Maps a stored order string to a constant: "ASC" gives REGULAR, "DESC" gives REVERSE, and
         * otherwise the string must equal a constant's lowercase value such as "reverse". Anything
         * else returns null. The ASC and DESC checks sit inside the loop but return on its first
         * pass, so the loop only matters for the lowercase names. A null argument throws
         * NullPointerException at the first equals.
         */
        public static SortOrder getEnumByValue(String value) {
            for(SortOrder e: SortOrder.values()) {
                if(value.equals("ASC")) return REGULAR;
                if(value.equals("DESC")) return REVERSE;
                if(e.getValue().equals(value)) return e;
            }
            return null;
        }
        /**
         * True when getEnumByValue recognises s, including the ASC and DESC aliases.
         */
        public static boolean containsSort(String s) {
            return getEnumByValue(s) != null;
        }
    }

    /**
     * Sorts rows in place by one column, reading the column's type only from the first row. The
     * list is left as is when rows is null or empty, when the first row lacks the column or holds
     * a null value or type there, or when the type has no branch below, such as TIME.
     */
    public void sortRowsByColumn(DtRows rows, SortOrder sortOrder, String fieldMapping) {
        if (rows != null) {
            if (rows.getRows().size() > 0) {
                DataType dataType = null;
                for (Map.Entry<String, GnValue> field : rows.getRows().get(0).entrySet()) {
                    if (field.getKey() != null) {
                        if (field.getKey().equals(fieldMapping)) {
                            if (field.getValue() != null && field.getValue().getDataType() != null) {
                                dataType = field.getValue().getDataType();
                            }
                        }
                    }
                }
                if (dataType == null) return;
                if (dataType == DataType.TEXT) {
                    sortRowsByTextColumn(rows, sortOrder, fieldMapping);
                } else if (dataType == DataType.NUMBER) {
                    sortRowsByNumber(rows, sortOrder, fieldMapping);
                } else if (dataType == DataType.DATETIME || dataType == DataType.DATE) {
                    sortRowsByDate(rows, sortOrder, fieldMapping);
                } else if (dataType == DataType.EMAIL) {
                    sortRowsByTextColumn(rows, sortOrder, fieldMapping);
                } else if (dataType == DataType.ENUM) {
                    sortRowsByTextColumn(rows, sortOrder, fieldMapping);
                } else if (dataType == DataType.POINTER) {
                    if (rows.getRows().size() > 0) {
                        GnValue fieldValue = rows.getRows().get(0).get(fieldMapping);
                        if (fieldValue != null) {
                            if (fieldValue.getValue(DtPointer.class).getValue() instanceof DtText) {
                                sortRowsByTextColumn(rows, sortOrder, fieldMapping);
                            } else if (fieldValue.getValue(DtPointer.class).getValue() instanceof DtNumber) {
                                sortRowsByNumber(rows, sortOrder, fieldMapping);
                            }
                        }
                    }
                } else if (dataType == DataType.LOOKUP) {
                    if (rows.getRows().size() > 0) {
                        GnValue fieldValue = rows.getRows().get(0).get(fieldMapping);
                        if (fieldValue != null) {
                            if (fieldValue.getValue(DtLookup.class).getValue() instanceof DtText) {
                                sortRowsByTextColumn(rows, sortOrder, fieldMapping);
                            } else if (fieldValue.getValue(DtLookup.class).getValue() instanceof DtNumber) {
                                sortRowsByNumber(rows, sortOrder, fieldMapping);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Sorts rows in place by several columns in priority order. Each later comparator in the chain
     * only decides between rows that the earlier ones rate equal. For example, orders (city ASC,
     * age DESC) put two rows with the same city in descending age.
     */
    public void sortRowsByColumns(DtRows rows, List<FieldOrder> sortDefaults) {
        if (rows != null) {
            if (rows.getRows().size() > 0) {
                Map<String, DataType> rowsKeyValueDataType = new HashMap<>();
                // the row with the most columns determines the column data types
                DtRow dtRowWithMaxCols = null;
                // Only a strictly larger entry set replaces the current choice, so among equally
                // wide rows the first one wins. Narrower rows may lack a key, which the
                // comparators treat as a null value.
                for (DtRow dtRow : rows.getRows()) {
                    if (dtRowWithMaxCols == null) {
                        dtRowWithMaxCols = dtRow;
                    }
                    if (dtRow.entrySet().size() > dtRowWithMaxCols.entrySet().size()) {
                        dtRowWithMaxCols = dtRow;
                    }
                }
                for (Map.Entry<String, GnValue> field : dtRowWithMaxCols.entrySet()) {
                    // Null values are skipped, so a column that is null in the widest row gets no
                    // type, and its FieldOrder adds no comparator.
                    if (field.getValue() != null ) {
                        rowsKeyValueDataType.put(field.getKey(), field.getValue().getDataType());
                    }
                }

                if (rowsKeyValueDataType.size() == 0) return;

                List<Comparator<DtRow>> comparators = new ArrayList<>();
                for (FieldOrder defaultRowSort : sortDefaults) {
                    String column = defaultRowSort.getField().toString();
                    // A column absent from the type map yields a null dataType, falls through
                    // every branch and is left out of the chain.
                    DataType dataType = rowsKeyValueDataType.get(column);
                    SortOrder order = SortOrder.getEnumByValue(defaultRowSort.getOrder().toString());
                    if(dataType == DataType.TEXT) {
                        comparators.add(dtRowsDtTextComparator(column, order));
                    } else if (dataType == DataType.NUMBER) {
                        comparators.add(dtRowsDtNumberComparator(column, order));
                    } else if (dataType == DataType.DATETIME || dataType == DataType.DATE) {
                        comparators.add(dtRowsDtDateComparator(column, order));
                    } else if (dataType == DataType.EMAIL) {
                        comparators.add(dtRowsDtTextComparator(column, order));
                    } else if (dataType == DataType.ENUM) {
                        comparators.add(dtRowsDtTextComparator(column, order));
                    } else if (dataType == DataType.POINTER) {
                        // Here the wrapped type comes from the first row with a non-null value for
                        // the column, not from the first row. If every row is null there, the
                        // whole method returns and no column is sorted, including those already
                        // queued.
                        if (rows.getRows().size() > 0) {
                            GnValue fieldValue = null;
                            for (DtRow row : rows.getRows()) {
                                if (row.get(column) != null) {
                                    fieldValue = row.get(column);
                                    break;
                                }
                            }
                            if( fieldValue == null) {
                                AppLogger.log( AppLogger.LogGroup.ACTION,TAG,"Skipping sort all values in sorting column are null");
                                return;
                            }
                            if (fieldValue.getValue(DtPointer.class).getValue() instanceof DtText) {
                                comparators.add(dtRowsDtTextComparator(column, order));
                            } else if (fieldValue.getValue(DtPointer.class).getValue() instanceof DtNumber) {
                                comparators.add(dtRowsDtNumberComparator(column, order));
                            }
                        }
                    } else if (dataType == DataType.LOOKUP) {
                        if (rows.getRows().size() > 0) {
                            GnValue fieldValue = null;
                            for (DtRow row : rows.getRows()) {
                                if (row.get(column) != null) {
                                    fieldValue = row.get(column);
                                    break;
                                }
                            }
                            if( fieldValue == null) {
                                AppLogger.log( AppLogger.LogGroup.ACTION,TAG,"Skipping sort all values in sorting column are null");
                                return;
                            }
                            if (fieldValue.getValue(DtLookup.class).getValue() instanceof DtText) {
                                comparators.add(dtRowsDtTextComparator(column, order));
                            } else if (fieldValue.getValue(DtLookup.class).getValue() instanceof DtNumber) {
                                comparators.add(dtRowsDtNumberComparator(column, order));
                            }
                        }
                    }
                }
                // ComparatorUtils.chainedComparator returns the first non-zero result in list
                // order. Collections.sort is stable, so rows equal on every column keep their
                // relative order.
                if (comparators.isEmpty()) return;
                Comparator<DtRow>[] comparatorsArr = comparators.toArray(new Comparator[comparators.size()]);
                Collections.sort(rows.getRows(), ComparatorUtils.chainedComparator(comparatorsArr));
            }
        }
    }
    /**
     * The column value is taken from whichever entry has the column's key; a missing key or null
     * value counts as null, and two nulls compare equal. ObjectUtils.compare puts null before any
     * value, so with REGULAR missing dates come first. With REVERSE the operands are swapped and
     * they come last.
     */
    private Comparator<DtRow> dtRowsDtDateComparator(final String column, SortOrder order) {
        return (o1, o2) -> {
            Long field1Date = null;
            for (Map.Entry<String, GnValue> os1 : o1.entrySet()) {
                if(os1.getKey().equals(column)) {
                    if(os1.getValue() != null) {
                        field1Date = unwrapSortingColumnAsDate(os1.getValue());
                    }
                    break;
                }
            }
            Long field2Date = null;
            for (Map.Entry<String, GnValue> os2 : o2.entrySet()) {
                if(os2.getKey().equals(column)) {
                    if(os2.getValue() != null) {
                        field2Date = unwrapSortingColumnAsDate(os2.getValue());
                    }
                    break;
                }
            }
            if (field1Date == null && field2Date == null) {
                return 0;
            } else {
                if(order.equals(SortOrder.REGULAR)) {
                    return ObjectUtils.compare(field1Date, field2Date);
                } else if(order.equals(SortOrder.REVERSE)) {
                    return ObjectUtils.compare(field2Date, field1Date);
                }
                return 1;
            }
        };
    }
    /**
     * Unlike the date comparator, there is no null check before unwrapping. A null GnValue makes
     * unwrapSortingColumnAsNumber fail inside its try and return null. ObjectUtils.compare then
     * sorts that null first in REGULAR and last in REVERSE order.
     */
    private Comparator<DtRow> dtRowsDtNumberComparator(final String column, SortOrder order) {
        return (o1, o2) -> {
            Double field1Number = null;
            for (Map.Entry<String, GnValue> os1 : o1.entrySet()) {
                if(os1.getKey().equals(column)) {
                    field1Number = unwrapSortingColumnAsNumber(os1.getValue());
                    break;
                }
            }
            Double field2Number = null;
            for (Map.Entry<String, GnValue> os2 : o2.entrySet()) {
                if(os2.getKey().equals(column)) {
                    field2Number = unwrapSortingColumnAsNumber(os2.getValue());
                    break;
                }
            }
            if(order.equals(SortOrder.REGULAR)) {
                return ObjectUtils.compare(field1Number, field2Number);
            } else if(order.equals(SortOrder.REVERSE)) {
                return ObjectUtils.compare(field2Number, field1Number);
            }
            return 1;
        };
    }
    private Comparator<DtRow> dtRowsDtTextComparator(final String column, SortOrder order) {
        // The collator is created once per comparator from the application's locale tag and reused
        // for every comparison, so text sorts follow that locale's collation rules.
        Collator collator = Collator.getInstance(new Locale(ObrolioLauncherApplication.getLocaleTag()));

        return (o1, o2) -> {
            String field1Str = null;
            for (Map.Entry<String, GnValue> os1 : o1.entrySet()) {
                if(os1.getKey().equals(column)) {
                    field1Str = unwrapSortingColumnAsString(os1.getValue());
                    break;
                }
            }
            String field2Str = null;
            for (Map.Entry<String, GnValue> os2 : o2.entrySet()) {
                if(os2.getKey().equals(column)) {
                    field2Str = unwrapSortingColumnAsString(os2.getValue());
                    break;
                }
            }
            // Nulls are settled before the collator is called. REGULAR returns -1 when only the
            // first is null, placing nulls first. REVERSE flips both the null results and the
            // collator's operands, placing nulls last.
            if (field1Str == null && field2Str == null) {
                return 0;
            } else {
                if (order.equals(SortOrder.REGULAR)) {
                    if(field1Str==null && field2Str != null) {
                        return -1;
                    } else if(field1Str !=null && field2Str == null) {
                        return 1;
                    }else {
                        return collator.compare(field1Str, field2Str);
                    }
                } else if (order.equals(SortOrder.REVERSE)) {
                    if(field1Str==null && field2Str != null) {
                        return 1;
                    } else if(field1Str !=null && field2Str == null) {
                        return -1;
                    }else {
                        return collator.compare(field2Str, field1Str);
                    }

                }
                return 1;
            }
        };
    }
    /**
     * Converts a column value to a Long for date comparison. DATETIME, DATE and TIME return their
     * own stored value, NUMBER casts the stored number to Long, and any other type parses
     * toString. Any exception, including a failed cast or parse, prints its stack trace and yields
     * null, so such values sort like missing ones.
     */
    private Long unwrapSortingColumnAsDate(GnValue fieldValue) {
        try
        {
            switch(fieldValue.getDataType()) {
                case DATETIME:
                    return fieldValue.getValue(DtDateTime.class).getDateTime();
                case DATE:
                    return fieldValue.getValue(DtDate.class).getDate();
                case TIME:
                    return fieldValue.getValue(DtTime.class).getTime();
                case NUMBER:
                    Long value = ((Long) fieldValue.getValue(DtNumber.class).getNumber()).longValue();
                    return value;
            }
            return Long.parseLong(fieldValue.toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Converts a column value to a Double. POINTER and LOOKUP use the number they wrap when it is
     * a DtNumber; otherwise they parse toString, as every other type does. Any exception,
     * including a null fieldValue or unparsable text, yields null.
     */
    private Double unwrapSortingColumnAsNumber(GnValue fieldValue) {
        try
        {
            switch(fieldValue.getDataType()) {
                case NUMBER:
                    Double value = fieldValue.getValue(DtNumber.class).getNumber().doubleValue();
                    return value;
                case POINTER:
                    if (fieldValue.getValue(DtPointer.class).getValue() instanceof DtNumber) {
                        return fieldValue.getValue(DtPointer.class).getValue().getValue(DtNumber.class).getNumber().doubleValue();
                    } else {
                        return Double.parseDouble(fieldValue.toString());
                    }
                case LOOKUP:
                    if (fieldValue.getValue(DtLookup.class).getValue() instanceof DtNumber) {
                        return fieldValue.getValue(DtLookup.class).getValue(DtNumber.class).getNumber().doubleValue();
                    } else {
                        return Double.parseDouble(fieldValue.toString());
                    }
            }

            return Double.parseDouble(fieldValue.toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Converts a column value to the string the collator compares. ENUM uses its currently
     * localized label, so enums sort by their displayed wording. EMAIL uses its first address, or
     * null when there are none. Types without a case fall back to toString, and exceptions yield
     * null.
     */
    private String unwrapSortingColumnAsString(GnValue fieldValue) {
        try
        {
            switch(fieldValue.getDataType()) {
                case TEXT:
                    String value = fieldValue.getValue(DtText.class).getText();
                    return value;
                case POINTER:
                    return fieldValue.getValue(DtPointer.class).getValueAsString();
                case LOOKUP:
                    return fieldValue.getValue(DtLookup.class).getValueAsString();
                case ENUM:
                    return fieldValue.getValue(DtEnum.class).getCurrentLocalizedValue();
                case EMAIL:
                    DtEmail dtEmail = fieldValue.getValue(DtEmail.class);
                    if (dtEmail.getEmails().size() > 0) {
                        return (dtEmail.getEmails().get(0).getEmail());
                    } else {
                        return null;
                    }
            }
            return String.valueOf(fieldValue.toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Date sort in place; TIME and NUMBER values are accepted too through
     * unwrapSortingColumnAsDate.
     */
    public void sortRowsByDate(DtRows listOfRows, final SortOrder sortOrder, String fieldMapping) {
        if (listOfRows.getRows().size() > 0) {
            Collections.sort(listOfRows.getRows(), dtRowsDtDateComparator(fieldMapping, sortOrder));
        }
    }
    /**
     * Number sort in place; values that cannot be read as numbers become null and group at one
     * end.
     */
    public void sortRowsByNumber(DtRows listOfRows, final SortOrder sortOrder, String fieldMapping) {
        if (listOfRows.getRows().size() > 0) {
            Collections.sort(listOfRows.getRows(), dtRowsDtNumberComparator(fieldMapping, sortOrder));
        }
    }
    /**
     * Text sort, also used for EMAIL, ENUM and text-valued POINTER or LOOKUP columns. A null or
     * empty rows object is left as is.
     */
    public void sortRowsByTextColumn(DtRows listOfRows, final SortOrder sortOrder, String fieldMapping) {
        if(listOfRows != null) {
            if (listOfRows.getRows().size() > 0) {
                Collections.sort(listOfRows.getRows(), dtRowsDtTextComparator(fieldMapping, sortOrder));
            }
        }
    }
}
