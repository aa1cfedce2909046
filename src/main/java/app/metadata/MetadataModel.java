/*
 * A metadata model exposes its field groups through a GroupSet.
 */
package app.metadata;

public interface MetadataModel {

    GroupSet groups();

}
