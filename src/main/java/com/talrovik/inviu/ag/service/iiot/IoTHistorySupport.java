package com.talrovik.inviu.ag.service.iiot;

/**
 * history records support.
 */
public class IoTHistorySupport {

    /**
     * History records.
     */
    public static final String editHistory = "editHistory";
}
