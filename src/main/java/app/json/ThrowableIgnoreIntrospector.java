/*
 * Hides members declared directly on Exception or Throwable, leaving subclass fields visible. It
 * does not consult the standard annotation checks, so other ignore annotations have no effect.
 */
package app.json;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class ThrowableIgnoreIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember m) {
        return m.getDeclaringClass() == Exception.class || m.getDeclaringClass() == Throwable.class;
    }
}
