/*
 * Holds an enable flag and, while it is on, a Notifier that routes events to MessageHandler.send.
 * The Notifier looks up a target by the upper-cased event name in its registry. setEnabled is the
 * only place mode changes: true creates a new Notifier with an empty registry, and false sets mode
 * to null.
 */
package app.mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunContext {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private boolean enabled;

    protected final Logger log = LoggerFactory.getLogger(
            RunContext.class);

    protected final ConcurrentMap registry = new ConcurrentHashMap();

    private Notifier mode = null;

    public RunContext() {
        this(false);
    }

    public RunContext.Notifier getMode() {
        return this.mode;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(enabled) {
            this.mode = new RunContext.Notifier();
        } else {
            this.mode = null;
        }

    }

    public RunContext(boolean enabled) {
        this.setEnabled(enabled);
    }

    /**
     * Its implicit super() runs RunContext(), which calls setEnabled(false), so a Notifier's own
     * mode is null and construction does not recurse.
     */
    public static class Notifier extends RunContext {
        public Notifier() {
        }

        public boolean send(String eventID, String event, StreamHelper dataHub, String wtfSource) {
            if(wtfSource == null) {
                wtfSource = "";
            }

            try {
                // super.registry is this Notifier's own inherited map, not the enclosing
                // RunContext's. A null event throws here, and the catch turns that into false.
                String target = (String)super.registry.get(event.toUpperCase());
                return target != null?MessageHandler.send(target, eventID, "", dataHub, wtfSource):false;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
