package filter.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.Table;

import expression.ParseException2;
import expression.Token;
import expression.Tokenizer;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/** Replication/purge filter expressions turned into filter keys. */
public class ExpressionResolverJobTest {

    private static final Date JUNE_15 = new Date(1718409600000L); // 2024-06-15T00:00Z

    private final ExpressionResolver resolver = new ExpressionResolver();

    private static Table table() {
        Table table = new Table();
        table.setId("t-tasks");
        table.setName("tasks");
        table.setCompany("acme");
        table.setAppId("tasksApp");
        return table;
    }

    @Test
    public void buildsOneKeyPerDayOfTheWindow() {
        List<?> keys = resolver.buildFilterKeys("@columnId/due $DAYSINPAST_3", "acme", "tasksApp", "recent", null, JUNE_15);

        assertEquals("[rf_acme_tasksApp_recent_20240612, rf_acme_tasksApp_recent_20240613, "
                + "rf_acme_tasksApp_recent_20240614, rf_acme_tasksApp_recent_20240615]", new TreeSet<>(keys).toString());
    }

    @Test
    public void buildsMonthAndUserKeys() {
        List<?> months = resolver.buildFilterKeys("@columnId/due $MONTHSINPAST_1", "acme", "tasksApp", "old", null, JUNE_15);
        List<?> user = resolver.buildFilterKeys("@columnId/owner == $USERID", "acme", "tasksApp", "mine", "u7", null);

        assertEquals("[rf_acme_tasksApp_old_202405, rf_acme_tasksApp_old_202406]", new TreeSet<>(months).toString());
        assertEquals(Collections.singletonList("rf_acme_tasksApp_mine_u7"), user);
    }

    @Test
    public void weekKeysAtTheTurnOfTheYear() {
        // Monday 2024-12-30 lies in week 1 of 2025, the Monday before in week 52 of 2024
        List<?> weeks = resolver.buildFilterKeys("@columnId/due $WEEKSINPAST_1", "acme", "tasksApp", "week", null, new Date(1735516800000L));

        assertEquals("[rf_acme_tasksApp_week_202452, rf_acme_tasksApp_week_20251]", new TreeSet<>(weeks).toString());
    }

    @Test
    public void quarterKeysNameTheQuarter() throws Exception {
        List<?> keys = resolver.buildFilterKeys("@columnId/due $QUATERSINPAST_1", "acme", "tasksApp", "q", null, JUNE_15);
        assertEquals(Collections.singletonList("rf_acme_tasksApp_q_2024Q2"), keys);

        Map<String, Object> row = new HashMap<>();
        row.put("due", JUNE_15.getTime());
        assertEquals("rf_acme_tasksApp_tasks_2024Q2", resolver.resolve("@columnId/due $QUATERSINPAST_1", table(), row));
    }

    @Test
    public void resolvesTheKeyOfARow() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("owner", "u7");
        row.put("qty", 12.0);

        assertEquals("rf_acme_tasksApp_tasks_u7", resolver.resolve("@columnId/owner == $USERID", table(), row));
        assertEquals("rf_acme_tasksApp_tasks", resolver.resolve("@columnId/qty > 10 AND @columnId/qty < 20", table(), row));
        // a row the filter doesn't select has no key
        assertNull(resolver.resolve("@columnId/qty > 20", table(), row));
    }

    @Test
    public void tokenizesKeywordsAndRejectsUnknownInput() {
        Tokenizer tokenizer = Tokenizer.getInstance();
        tokenizer.tokenize("@columnId/due $WEEKSINPAST_2 or $NULL");
        LinkedList<?> tokens = tokenizer.getTokens();
        assertEquals(Token.TokenType.VARIABLE, ((Token) tokens.get(0)).getType());
        assertEquals(Token.TokenType.MORE_THAN_OPERATION, ((Token) tokens.get(1)).getType());
        assertEquals(Token.TokenType.WEEKS_IN_PAST, ((Token) tokens.get(2)).getType());
        assertEquals(Token.TokenType.OR_OPERATOR, ((Token) tokens.get(3)).getType());
        try {
            tokenizer.tokenize("@columnId/due = 3");
            fail("'=' is no operator");
        } catch (ParseException2 expected) {
        }
    }

    @Test
    public void rejectsMoreThanOneUserKeyword() {
        try {
            resolver.resolve("@columnId/owner == $USERID OR @columnId/editor == $USERID", table(), new HashMap<>());
            fail("only one $USERID is allowed");
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT, e.getType());
        }
    }
}
