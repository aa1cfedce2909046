/*
 * Hides every member whose declaring class is exactly DataRecord, so those properties are neither
 * written nor read; other members fall back to Jackson's standard annotation checks.
 */
package app.json;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class PluginIgnoreIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember m) {
        return m.getDeclaringClass() == DataRecord.class || super.hasIgnoreMarker(m);
    }
}
