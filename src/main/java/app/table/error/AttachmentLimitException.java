/*
 * Unchecked exception that records which attachment or row limit was hit, the limit, the count
 * that was reached, the column and a details map. No message is passed to RuntimeException, so
 * getMessage returns null and these fields carry all of the information.
 */
package app.table.error;

import com.talrovik.ag.storage.api.entity.Column;

import java.util.Map;

public class AttachmentLimitException extends RuntimeException {

    private Map details;

    private Column column;

    private LimitType limitType;

    private long limit;

    private long count;

    public AttachmentLimitException(Map details, Column column, LimitType limitType, long limit, long count) {
        this.details = details;
        this.column = column;
        this.limitType = limitType;
        this.limit = limit;
        this.count = count;
    }

    /**
     * The kind of limit that was exceeded, stored alongside the limit and count values.
     */
    public static enum LimitType {
        ATTACHMENT_DISABLED,
        ATTACHMENT_ONE_FILE_LIMIT,
        ATTACHMENT_ALL_FILE_LIMIT,
        ATTACHMENT_TOTAL_LIMIT,
        ROWS_COUNT_LIMIT
    }
}
