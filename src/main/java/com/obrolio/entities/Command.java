/*
 * Read-only view over a DtRow that pulls named fields out as plain Java values. Each getter looks
 * its field up by key, returns a fallback when it is absent, and otherwise unwraps it through the
 * matching datatype: DtText for strings, DtDateTime for times, DtStatus for the active flag and
 * DtPointer for the parent command.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

public class Command extends DtRow {
    public String getCommandParams() {
        if (get("commandParams") == null) {
            return null;
        }
        return get("commandParams").getValue(DtText.class).getText();
    }

    public String getCommandDescription() {
        if (get("commandDescription") == null) {
            return null;
        }
        return get("commandDescription").getValue(DtText.class).getText();
    }

    public long getValidFrom() {
        // An absent bound falls back to an extreme of long, and getValidUntil mirrors this with
        // Long.MAX_VALUE, so a command with neither field spans every possible time value.
        if (get("validFrom") == null) {
            return Long.MIN_VALUE;
        }
        return get("validFrom").getValue(DtDateTime.class).getDateTime();
    }

    public long getValidUntil() {
        if (get("validUntil") == null) {
            return Long.MAX_VALUE;
        }
        return get("validUntil").getValue(DtDateTime.class).getDateTime();
    }

    public String getCompanyName() {
        if (get("companyName") == null) {
            return null;
        }
        return get("companyName").getValue(DtText.class).getText();
    }

    public String getDeviceSerialNumber() {
        if (get("deviceSerialNumber") == null) {
            return null;
        }
        return get("deviceSerialNumber").getValue(DtText.class).getText();
    }

    public String getEventType() {
        if (get("eventType") == null) {
            return null;
        }
        return get("eventType").getValue(DtText.class).getText();
    }

    public String getNetworkType() {
        if (get("network") == null) {
            return null;
        }
        return get("network").getValue(DtText.class).getText();
    }

    public String getUserName() {
        if (get("userName") == null) {
            return null;
        }
        return get("userName").getValue(DtText.class).getText();
    }

    public String getDocumentId() {
        // The _id and _rev keys hold the row's document identity as text.
        if (get("_id") == null) {
            return null;
        }
        return get("_id").getValue(DtText.class).getText();
    }

    public String getRevisionId() {
        if (get("_rev") == null) {
            return null;
        }
        return get("_rev").getValue(DtText.class).getText();
    }

    public String getSuperCommandId() {
        // The command field points to another row; this getter returns that row's id text, while
        // getSuperCommandName reads the referenced value as text.
        if (get("command") == null) {
            return null;
        }
        return get("command").getValue(DtPointer.class).getId().getText();
    }

    public String getSuperCommandName() {
        if (get("command") == null) {
            return null;
        }
        // Assumes the pointed-to value holds DtText; both pointer getters guard only against the
        // command field itself being absent.
        return get("command").getValue(DtPointer.class).getValue().getValue(DtText.class).getText();
    }

    public boolean isActive() {
        // A missing flag counts as inactive instead of failing.
        if (get("active") == null) {
            return false;
        }
        return get("active").getValue(DtStatus.class).getStatus();
    }
}
