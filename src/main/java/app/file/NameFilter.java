package app.file;

/**
 * Accepts or rejects a name (an attachment id).
 */
public interface NameFilter {

    boolean apply(Object name);
}
