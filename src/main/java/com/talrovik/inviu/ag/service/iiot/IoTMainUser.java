package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.List;
import java.util.Map;

/**
 * Wraps a customer row that holds the main user's id and email assignment.
 */
public class IoTMainUser extends DataRecord {
    /**
     * @param src contains customers_mainUserEmail field
     */
    public IoTMainUser(Map<String, Object> src) {
        super(src);
    }

    /**
     * Get list of emails of the main user.
     *
     * @return list of emails
     */
    public List<Map<String, Object>> getEmailList() {
        return getAssignment("customers_mainUserEmail");
    }

    /**
     * Get only first email of the main user.
     *
     * @return first email
     */
    public Map<String, Object> getMainUserEmail() {
        // An empty email list makes get(0) throw IndexOutOfBoundsException, so at least one entry
        // must exist.
        return getEmailList().get(0);
    }

    /**
     * Get main user identifier.
     *
     * @return user id
     */
    public String getMainUserId() {
        return getAsString("customers_mainUserId");
    }
}
