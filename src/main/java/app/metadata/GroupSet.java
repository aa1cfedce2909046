/*
 * Exposes ten FieldGroups: five category groups, from data to event, and five more such as
 * identifiers and timestamps.
 */
package app.metadata;

public interface GroupSet {

    FieldGroup getDataGroup();
    FieldGroup getSettingsGroup();
    FieldGroup getStatusGroup();
    FieldGroup getAlarmGroup();
    FieldGroup getEventGroup();

    FieldGroup identifiers();
    FieldGroup topics();
    FieldGroup timestamps();
    FieldGroup proximityCounters();
    FieldGroup trackingEvents();
    
}
