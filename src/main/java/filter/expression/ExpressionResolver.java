/*
 * Turns filter expressions into filter key strings of the form rf_<company>_<appId>_<filterId>,
 * optionally followed by a user placeholder and one date-period placeholder. evaluateExpression
 * tokenizes the expression, checks keyword counts, parses it into a tree, binds column variables
 * and evaluates it. Only a true result gets a key, which buildKeyPattern builds and resolveDates
 * then fills from the tree's binding. buildFilterKeys instead steps a UTC calendar back one period
 * at a time and fills the same pattern through replaceKeywords, keeping the distinct keys. All
 * paths share the static UTC formatters and cutoffTime, which decides between day keys and
 * month-start keys for long day ranges.
 */
package filter.expression;

import com.talrovik.ag.storage.api.entity.Table;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import expression.ConstrainedNode;
import expression.Node2;
import expression.Parser;
import expression.Token;
import expression.Token.TokenType;
import expression.Tokenizer;
import expression.VariableSubstitutor;

import app.table.error.TableException;
import message.MessageTemplate;

import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.table.compute.ColumnValueResolver;

import util.FileNames;

import static app.table.error.TableException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT;
import static expression.Token.TokenType.DAYS;
import static expression.Token.TokenType.DAYS_IN_PAST;
import static expression.Token.TokenType.HALF_YEARS_IN_PAST;
import static expression.Token.TokenType.MONTHS_IN_PAST;
import static expression.Token.TokenType.QUATER_YEARS_IN_PAST;
import static expression.Token.TokenType.TODAY;
import static expression.Token.TokenType.USER;
import static expression.Token.TokenType.VARIABLE;
import static expression.Token.TokenType.WEEKS_IN_PAST;
import static expression.Token.TokenType.YEARS_IN_PAST;

/**
 * This class resolves expressions that are used in filters into filter keys.
 */
public class ExpressionResolver implements ColumnValueResolver {

    private static final FastDateFormat dayFormat = FastDateFormat.getInstance("yyyyMMdd", TimeZone.getTimeZone("UTC"));
    /**
     * Week keys are the week-based year followed by the unpadded week number, with the German
     * locale supplying the week rules, so week 5 and week 50 of the same year give keys of
     * different lengths.
     */
    private static final FastDateFormat weekFormat = FastDateFormat.getInstance("YYYYw", TimeZone.getTimeZone("UTC"), new Locale("de", "de"));
    private static final FastDateFormat monthFormat = FastDateFormat.getInstance("yyyyMM", TimeZone.getTimeZone("UTC"));
    private static final FastDateFormat yearFormat = FastDateFormat.getInstance("yyyy", TimeZone.getTimeZone("UTC"));
    /**
     * Formats the year only; the half index 0 or 1 from halfYearSuffix is appended after it.
     */
    private static final FastDateFormat halfYearFormat = FastDateFormat.getInstance("yyyy", TimeZone.getTimeZone("UTC"));
    /**
     * Formats the year followed by a literal Q; quarterSuffix appends the quarter digit.
     */
    private static final FastDateFormat quarterFormat = FastDateFormat.getInstance("yyyy'Q'", TimeZone.getTimeZone("UTC"));
    private final Logger logger = LoggerFactory.getLogger(getClass());
    // since 2020-02-24:
    private long cutoffTime = 1582502400000L;
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Fills the date placeholders of a key pattern from a UTC timestamp and then the user
     * placeholder, leaving date placeholders untouched when timestamp is null.
     */
    private String replaceKeywords(String key, Long timestamp, String userId) {
        if (timestamp != null) {
            if (key.contains("#yyyyH")) {
                // A half-year key skips the other replacements entirely, so its "#yyyy" prefix is
                // never consumed by the plain year replacement.
                key = key.replaceAll("#yyyyH", halfYearFormat.format(timestamp) + halfYearSuffix(timestamp));
            } else {
                Format df = dayFormat;
                // Longer placeholders must be replaced before "#yyyy", which is a prefix of all of
                // them; moving the year replacement earlier would corrupt every other date key.
                // After the cutoff, "#yyyyMM01" becomes the first day of the timestamp's month, so
                // every day of one month maps to the same key.
                key = key.replaceAll("#yyyyMMdd", df.format(timestamp))
                        .replaceAll("#yyyyMM01", timestamp > cutoffTime ? monthFormat.format(timestamp) + "01" : df.format(timestamp))
                        .replaceAll("#yyyyw", weekFormat.format(timestamp))
                        .replaceAll("#yyyyMM", monthFormat.format(timestamp))
                        .replaceAll("#yyyyQ", quarterFormat.format(timestamp) + quarterSuffix(timestamp))
                        .replaceAll("#yyyy", yearFormat.format(timestamp));
            }
        }
        return userId != null ? key.replaceAll("#userId", userId) : key;
    }

    /**
     * Builds the unresolved key: the base "rf_" prefix with company, app and filter id, then
     * "_#userId" if a $USERID token appears, then at most one date placeholder. With $USERID and
     * $MONTHSINPAST_3 the result is rf_<company>_<appId>_<filterId>_#userId_#yyyyMM.
     */
    private String buildKeyPattern(LinkedList tokens, String company, String appId, String filterId) {

        String key = "rf_#company_#appId_#filterId".replaceAll("#company", company).replaceAll("#appId", appId).replaceAll("#filterId",
                        filterId);
        boolean userFlag = false;
        boolean dayFlag = false;
        boolean dayFlagAfterCutOff = false;
        boolean weekFlag = false;
        boolean monthFlag = false;
        boolean yearFlag = false;
        boolean halfYearFlag = false;
        boolean quaterFlag = false;

        for (Token t : (LinkedList<Token>) tokens) {
            if (t.getType() == DAYS || t.getType() == DAYS_IN_PAST || t.getType() == TODAY) {
                // parseDayCount reads the first date token's number, not necessarily this token's,
                // and the check uses the current wall-clock time rather than the timestamp being
                // resolved. Ranges of more than 40 days switch to month-start keys.
                if (parseDayCount(tokens) > 40 && System.currentTimeMillis() > cutoffTime) {
                    dayFlagAfterCutOff = true;
                } else {
                    dayFlag = true;
                }
            } else if (t.getType() == WEEKS_IN_PAST) {
                weekFlag = true;
            } else if (t.getType() == MONTHS_IN_PAST) {
                monthFlag = true;
            } else if (t.getType() == QUATER_YEARS_IN_PAST) {
                quaterFlag = true;
            } else if (t.getType() == HALF_YEARS_IN_PAST) {
                halfYearFlag = true;
            } else if (t.getType() == YEARS_IN_PAST) {
                yearFlag = true;
            } else if (t.getType() == USER) {
                userFlag = true;
            }
        }

        if (userFlag) {
            key += "_#userId";
        }

        // Only one date suffix is kept, picked in this priority order, so an expression mixing
        // period types gets the finest-grained placeholder.
        if (dayFlag) {
            key += "_#yyyyMMdd";
        } else if (dayFlagAfterCutOff) {
            key += "_#yyyyMM01";
        } else if (weekFlag) {
            key += "_#yyyyw";
        } else if (monthFlag) {
            key += "_#yyyyMM";
        } else if (yearFlag) {
            key += "_#yyyy";
        } else if (halfYearFlag) {
            key += "_#yyyyH";
        } else if (quaterFlag) {
            key += "_#yyyyQ";
        }
        return key;
    }

    private int halfYearSuffix(Long timestamp) {
        // Months July to December give 1 and January to June give 0, so "#yyyyH" becomes the year
        // plus "0" or "1".
        return new DateTime(timestamp, DateTimeZone.forID("UTC")).getMonthOfYear() > 6 ? 1 : 0;
    }

    /**
     * Returns the quarter, 1 to 4, in UTC, so a timestamp in August turns "#yyyyQ" into the year,
     * "Q" and "3".
     */
    private int quarterSuffix(Long timestamp) {
        // Integer division maps months 1 to 3 onto 1 and months 10 to 12 onto 4.
        return (new DateTime(timestamp, DateTimeZone.forID("UTC")).getMonthOfYear() + 2) / 3;
    }

    /**
     * Fills the placeholders of a built key from the binding of a ConstrainedNode root; for any
     * other node type, or without a binding, the placeholders stay in the returned key as they
     * are.
     */
    private String resolveDates(Node2 node, String key, LinkedList tokens) {

        Long timestamp = null;
        String userId = null;

        if (node instanceof ConstrainedNode) {
            ConstrainedNode cnode = (ConstrainedNode) node;
            if (cnode.getBinding() != null) {
                if (cnode.getBinding().getDays() != null) {
                    // The binding's days value is used as an epoch-millisecond timestamp for all
                    // the date formatters below.
                    timestamp = cnode.getBinding().getDays();
                }
                if (cnode.getBinding().getUserId() != null) {
                    userId = cnode.getBinding().getUserId();
                }
            }
        }

        if (userId != null) {
            key = key.replaceAll("#userId", userId);
        }

        // Each date token replaces only the placeholder that buildKeyPattern emits for its own
        // period type.
        if (timestamp != null) {
            for (Token token : (LinkedList<Token>) tokens) {

                if (token.getType() == DAYS || token.getType() == DAYS_IN_PAST || token.getType() == TODAY) {
                    Format df = dayFormat;
                    key = key.replaceAll("#yyyyMMdd", df.format(timestamp))
                            .replaceAll("#yyyyMM01", timestamp > cutoffTime ? monthFormat.format(timestamp) + "01" : df.format(timestamp));
                } else if (token.getType() == WEEKS_IN_PAST) {
                    key = key.replaceAll("#yyyyw", weekFormat.format(timestamp));
                } else if (token.getType() == MONTHS_IN_PAST) {
                    key = key.replaceAll("#yyyyMM", monthFormat.format(timestamp));
                } else if (token.getType() == QUATER_YEARS_IN_PAST) {
                    key = key.replaceAll("#yyyyQ", quarterFormat.format(timestamp) + quarterSuffix(timestamp));
                } else if (token.getType() == HALF_YEARS_IN_PAST) {
                    key = key.replaceAll("#yyyyH", halfYearFormat.format(timestamp) + halfYearSuffix(timestamp));
                } else if (token.getType() == YEARS_IN_PAST) {
                    // The negative lookahead stops the year replacement from matching the start of
                    // a month, week, half-year or quarter placeholder.
                    key = key.replaceAll("#yyyy(?![MwHQ])", yearFormat.format(timestamp));
                }
            }
        }
        return key;
    }

    /**
     * For each VARIABLE token, attaches the alias found in columnIdToAliases to the tree through a
     * VariableSubstitutor. A missing column id yields a null alias from the map.
     */
    private void bindVariables(Node2 node, LinkedList tokens, Map columnIdToAliases, Table table) {
        for (Token token : (LinkedList<Token>) tokens) {
            if (token.getType() == VARIABLE) {
                if (token.getText().startsWith("@columnId/")) {
                    // Strips the 10-character "@columnId/" prefix, so "@columnId/abc" looks up the
                    // alias of "abc".
                    String columnId = token.getText().substring(10);
                    node.accept(new VariableSubstitutor(columnId, columnIdToAliases.get(columnId)));
                } else {
                    node.accept(new VariableSubstitutor(token.getText(), columnIdToAliases.get(token.getText())));
                }
            }
        }
    }

    /**
     * Returns the number after the keyword prefix of the first date token that carries one, such
     * as 30 for "$DAYSINPAST_30" or 2 for "$TODAY-2", or null if there is none. Quarter tokens are
     * never matched, and non-numeric text after a prefix throws NumberFormatException.
     */
    private Integer parseDayCount(LinkedList tokens) {
        for (Token token : (LinkedList<Token>) tokens) {
            if (token.getType() == DAYS && token.getText().startsWith("$DAYS_")) {
                return Integer.parseInt(token.getText().substring(6));
            } else if (token.getType() == DAYS_IN_PAST && token.getText().startsWith("$DAYSINPAST_")) {
                return Integer.parseInt(token.getText().substring(12));
            } else if (token.getType() == WEEKS_IN_PAST && token.getText().startsWith("$WEEKSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            } else if (token.getType() == MONTHS_IN_PAST && token.getText().startsWith("$MONTHSINPAST_")) {
                return Integer.parseInt(token.getText().substring(14));
            } else if (token.getType() == HALF_YEARS_IN_PAST && token.getText().startsWith("$HALFYEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(17));
            } else if (token.getType() == YEARS_IN_PAST && token.getText().startsWith("$YEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            } else if (token.getType() == TODAY && token.getText().startsWith("$TODAY-")) {
                return Integer.parseInt(token.getText().substring(7));
            }
        }
        return null;
    }

    /**
     * Gives the type of the first date token, which buildFilterKeys uses to choose the calendar
     * step; quarter tokens are not considered.
     */
    private TokenType findDateKeywordType(LinkedList tokens) {
        for (Token token : (LinkedList<Token>) tokens) {
            if (token.getType() == DAYS || token.getType() == DAYS_IN_PAST || token.getType() == WEEKS_IN_PAST || token.getType() == MONTHS_IN_PAST
                            || token.getType() == HALF_YEARS_IN_PAST || token.getType() == YEARS_IN_PAST
                            || token.getType() == TODAY) {
                return token.getType();
            }
        }
        return null;
    }

    /**
     * Counts user tokens and day, today, week and month tokens; half-year, year and quarter tokens
     * are not counted toward the date limit. The user limit is checked first, so an expression
     * over both limits reports the user error.
     */
    private void validateKeywordCounts(LinkedList tokens, int maxDateCount, int maxUserCount, String tableId, String expression)
                    throws TableException {
        int userCount = 0;
        int dateCount = 0;
        for (Token token : (LinkedList<Token>) tokens) {
            if (token.getType() == DAYS || token.getType() == TODAY || token.getType() == DAYS_IN_PAST || token.getType() == WEEKS_IN_PAST
                            || token.getType() == MONTHS_IN_PAST) {
                dateCount++;
            } else if (token.getType() == USER) {
                userCount++;
            }
        }

        if (userCount > maxUserCount) {
            throw new TableException(EXPRESSION_VALIDATION_INVALID_ARGUMENT,
                            new MessageTemplate("To much $USERID keywords in expression: {1} for filter of table: {0}. Only {2} is allowed but found {3}",
                                            tableId, expression, maxUserCount, userCount));
        }

        if (dateCount > maxDateCount) {
            throw new TableException(EXPRESSION_VALIDATION_INVALID_ARGUMENT, new MessageTemplate(
                            "To much date type keywords ($DAYSINPAST_X, $WEEKSINPAST_X, $MONTHSINPAST_X ) in expression: {1} for filter of table: {0}. Only {2} is allowed but found {3}",
                            tableId, expression, maxDateCount, dateCount));
        }
    }

    private void validateExpression(LinkedList tokens, String tableId, String expression) throws TableException {
        // Allows at most one date keyword and one $USERID keyword per expression.
        validateKeywordCounts(tokens, 1, 1, tableId, expression);
    }

    @Override
    public Object resolve(String expression, Table table, Map columnIdToAliases) throws TableException {
        // Uses the normalized table name as the filter id part of the key.
        return resolveForTable(expression, table, columnIdToAliases, FileNames.normalize(table.getName()));
    }

    /**
     * Produces every key the expression can resolve to over a span of past periods ending at
     * currentDate, or now if it is null. The tokens are not validated here, and the list comes
     * from a HashSet, so its order is unspecified.
     */
    public List buildFilterKeys(String expression, String company, String appId, String tableId, String userId, Date currentDate) {
        Tokenizer tokenizer = Tokenizer.getInstance();
        tokenizer.tokenize(expression);
        LinkedList tokens = tokenizer.getTokens();
        Set keys = new HashSet();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(currentDate != null ? currentDate : new Date());

        // A null count means no numbered date keyword, and only the single key below is built.
        Integer dayCount = parseDayCount(tokens);
        String key;
        if (dayCount != null) {
            TokenType datePeriod = findDateKeywordType(tokens);
            // The loop is inclusive, so N periods back give N + 1 keys: $DAYSINPAST_2 yields
            // today, yesterday and the day before. Duplicates collapse in the set. For example,
            // $DAYSINPAST_60 after the cutoff walks 61 days but produces only one month-start key
            // per month touched.
            for (int i = 0; i <= dayCount; i++) {
                key = buildKeyPattern(tokens, company, appId, tableId);
                keys.add(replaceKeywords(key, calendar.getTimeInMillis(), userId));
                if (datePeriod == DAYS_IN_PAST || datePeriod == TODAY || datePeriod == DAYS) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                } else if (datePeriod == WEEKS_IN_PAST) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                } else if (datePeriod == MONTHS_IN_PAST) {
                    calendar.add(Calendar.MONTH, -1);
                } else if (datePeriod == HALF_YEARS_IN_PAST) {
                    calendar.add(Calendar.MONTH, -6);
                } else if (datePeriod == YEARS_IN_PAST) {
                    calendar.add(Calendar.YEAR, -1);
                }

                currentDate = calendar.getTime();
            }
        } else {
            key = buildKeyPattern(tokens, company, appId, tableId);
            // Unlike the loop, a null currentDate here leaves the date placeholders unresolved
            // instead of using the current time.
            keys.add(replaceKeywords(key, currentDate != null ? currentDate.getTime() : null, userId));
        }

        return new ArrayList(keys);
    }

    public String resolveExpression(String expression, Table table, String company, String appId, Map columnIdToAliases, String tableId)
                    throws TableException {
        return evaluateExpression(expression, table, company, appId, columnIdToAliases, tableId, false);
    }


    /**
     * Steps must run in this order: tokenize, then read the tokens, validate, parse, bind the
     * variables and only then evaluate. simulate is passed on to the Parser, and a validation
     * failure throws before any parsing happens.
     */
    public String evaluateExpression(String expression, Table table, String company, String appId, Map columnIdToAliases, String tableId,
                    boolean simulate) throws TableException {
        Tokenizer tokenizer = Tokenizer.getInstance();
        tokenizer.tokenize(expression);
        LinkedList tokens = tokenizer.getTokens();
        validateExpression(tokens, table.getId(), expression);
        Node2 expressionTree = new Parser(simulate).parse(tokens);
        bindVariables(expressionTree, tokens, columnIdToAliases, table);
        Object evaluate = expressionTree.getValue();
        String key = null;
        // Any result other than Boolean.TRUE, including null, makes the method return a null key.
        if (Boolean.TRUE.equals(evaluate)) {
            key = buildKeyPattern(tokens, company, appId, tableId);
            key = resolveDates(expressionTree, key, tokens);
        }
        logger.debug(key);
        return key;
    }

    public String resolveForTable(String expression, Table table, Map columnIdToAliases, String tableId) throws TableException {
        // Takes company and app id from the table itself, while the caller supplies the filter id.
        return resolveExpression(expression, table, table.getCompany(), table.getAppId(), columnIdToAliases, tableId);
    }
}
