/*
 * Checks that numeric column values carry only allowed signs, and governs how changes to the list
 * of allowed signs are migrated. The setting value is a list of NumberSign constants or texts that
 * NumberSign.fromValue maps to constants. toNumberSigns splits this list into the signs present
 * and the signs missing from NumberSign.values(), and matchesSetting rejects a value that shows
 * any missing sign. checkMigration drops a legacy "notNegative" entry instead of checking;
 * otherwise it defers to isDecreased, which compares sorted lists.
 */
package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;

import app.table.error.TableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import static java.util.stream.Collectors.toList;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the setting is enabled, the value has to have the correct sign. The setting value lists the allowed signs;
 * a column value is accepted if it has none of the signs missing from that list.
 */
public class NumberSignSetting extends RegexSetting {

    protected final Logger log = LoggerFactory.getLogger(NumberSignSetting.class);
    /**
     * While this is false, signs are tested by parsing the value to a double rather than by each
     * sign's own regex.
     */
    private boolean useRegex = false;
    private List signs;

    public NumberSignSetting(String name, boolean required, List signs, List targetFields, String errorMessage, List fields) {
        super(name, required, null, targetFields, errorMessage, fields);
        this.signs = signs;
    }

    /**
     * NumberSign elements are kept as they are, while other elements go through fromValue on their
     * text and are dropped if that gives null. The combined list is paired with the constants it
     * lacks. A setting value that is not a List makes the cast throw ClassCastException.
     */
    private static Pair toNumberSigns(Object settingValue) {
        final List settings = (List) settingValue;
        final List filtered =
                (List) settings.stream()
                        .filter(n -> n instanceof NumberSign)
                        .collect(toList());
        final List remainder =
                (List) filtered.stream()
                        .map(e -> ((NumberSign) e))
                        .collect(toList());
        final List filtered2 =
                (List) settings.stream()
                        .filter(n -> !filtered.contains(n))
                        .map(n -> NumberSign.fromValue(n.toString()))
                        .filter(Objects::nonNull)
                        .collect(toList());
        final List extra =
                (List) filtered2.stream()
                        .map(e -> ((NumberSign) e))
                        .collect(toList());

        final List result =
                (List) (Stream.concat(remainder.stream(), extra.stream())
                        .collect(toList()));
        final List all =
                (List) Arrays.asList(NumberSign.values());
        return Pair.of(result, missingSigns(result, all));
    }

    /**
     * Keeps the order of all and tests membership through contains (equals), so the result is the
     * constants of all that are absent from the given list.
     */
    public static List missingSigns(List santitized, final List all) {

        final List diff =
                (List) all.stream()
                        .filter(n -> !santitized.contains(n))
                        .collect(toList());
        return diff;
    }

    private String stringOrNull(Object o) {
        return o == null ? "null" : o.toString();
    }

    @Override
    public void checkMigration(TableTemplate.SettingMigrationCheck check) throws TableException {
        final Column column = check._columnFrom;

        final Map oldSettings = column.getSettings();
        log.info("oldSettings for column " + column.getField() + " ==> " + oldSettings.toString());

        final Object notNegative = oldSettings.get("notNegative");
        log.info("old notNegativeSetting for column " + column.getField() + " ==> " + notNegative);

        // A legacy notNegative entry marks the old settings as already migrated. It is removed
        // from the map returned by getSettings, and no decrease check runs. Unlike the inherited
        // checkMigration, only one direction is ever checked here.
        if (notNegative != null) {
            log.info("Old configuration xml contains a 'notNegative' setting which has been already migrated and so the check for a prior 'numberSigns' is not performed");
            oldSettings.remove("notNegative");
        } else {
            validateDecrease(check._table, column, check._settingFrom, check._settingTo,
                    check._emptyTable);
        }
    }

    @Override
    protected boolean matchesSetting(final Object columnValue, final Object sst) {

        final Pair sts = toNumberSigns(sst);

        final List present = (List) sts.getLeft();
        final List missing = (List) sts.getRight();

        // Each missing sign must be absent from the value, so an empty missing list accepts every
        // value. With allowed signs greaterThanZero and equalToZero, lessThanZero is missing, so
        // -3 fails and 0 passes.
        final boolean res =
                missing.stream()
                        .allMatch(n -> {
                            final NumberSign ns = ((NumberSign) n);
                            final String regex = ns.getRegex();
                            final String inputCell = formatNumber(columnValue);
                            if (useRegex) {
                                if (inputCell.matches(regex)) {
                                    return false;
                                }
                            } else {
                                // The formatNumber output is parsed after a comma is turned into a
                                // dot; text that is not a number makes parseDouble throw
                                // NumberFormatException. Constants other than the three cases
                                // below never cause rejection.
                                final double columnValueDbl = Double.parseDouble(inputCell.replace(',', '.'));
                                switch (ns) {
                                    case equalToZero:
                                        if (columnValueDbl == 0.0) return false;
                                        break;
                                    case greaterThanZero:
                                        if (columnValueDbl > 0) return false;
                                        break;
                                    case lessThanZero:
                                        if (columnValueDbl < 0) return false;
                                        break;
                                }
                            }
                            return true;
                        });
        return res;
    }

    @Override
    protected boolean isDecreased(Object originalVal0, Object changedVal0) {
        log.info("ruleDecreased(" + stringOrNull(originalVal0) + ", " + stringOrNull(changedVal0) + ")");
        // Null is treated as an empty list. When both sides are lists they are sorted in place, so
        // the caller's lists are reordered and their elements must be mutually comparable.
        Object originalVal = (originalVal0 == null ? new ArrayList() : originalVal0);
        Object changedVal = (changedVal0 == null ? new ArrayList() : changedVal0);
        boolean bbTypes = false;
        if (originalVal instanceof List && changedVal instanceof List) {
            bbTypes = true;
            Collections.sort((List) originalVal);
            Collections.sort((List) changedVal);
        }
        final boolean equals = valuesEqual(originalVal, changedVal);
        // Equal values never count as a decrease; unequal values that are not both lists always
        // do.
        if (equals || !bbTypes) {
            return !equals;
        }
        final List changedList = (List) changedVal;
        final List originalList = (List) originalVal;
        // An empty old list followed by a non-empty new one is a decrease unless the new list
        // holds the name of every NumberSign constant; for example, [] to ["greaterThanZero"]
        // returns true.
        if (originalList.isEmpty()) {
            if (changedList.isEmpty()) {
                return false;
            } else {
                for (NumberSign s : NumberSign.values()) {
                    if (!changedList.contains(s.name()))
                        return true;
                }
            }
        } else {
            // Otherwise every old entry must remain: ["lessThanZero","greaterThanZero"] to
            // ["greaterThanZero"] returns true, while going from any non-empty list to an empty
            // one returns false.
            if (changedList.isEmpty()) {
                return false;
            } else {
                for (Object e : originalList) {
                    if (!changedList.contains(e))
                        return true;
                }
            }
        }
        return false;
    }
}
