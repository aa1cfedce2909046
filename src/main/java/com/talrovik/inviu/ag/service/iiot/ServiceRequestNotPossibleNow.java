/*
 * Checked exception signalling that no service request was created for a section, with the reason
 * in the message.
 */
package com.talrovik.inviu.ag.service.iiot;

public class ServiceRequestNotPossibleNow extends Exception {

    public ServiceRequestNotPossibleNow(String sectionId, String message) {
        // For example, section "S1" and message "x" give "No Service Request created for section
        // S1 because x".
        super("No Service Request created for section " + sectionId + " because " + message);
    }

    private static final long serialVersionUID = 3686386898139837936L;

}
