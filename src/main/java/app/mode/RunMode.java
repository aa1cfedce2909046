/*
 * Names five run modes as enum constants.
 */
package app.mode;

public enum RunMode {
    BACKEND, LAUNCHER, PLUGIN, MIGRATION, NO_VALIDATION
}
