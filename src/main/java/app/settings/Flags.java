/*
 * Holds three boolean settings, all false unless passed to the three-argument constructor.
 */
package app.settings;

public class Flags {

    private boolean enabled, verbose, cached;

    public Flags(boolean enabled, boolean verbose, boolean cached) {
        this.enabled = enabled;
        this.verbose = verbose;
        this.cached = cached;
    }

    public Flags() {
    }
}
