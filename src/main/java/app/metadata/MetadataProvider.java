/*
 * Supplies a MetadataModel through two accessors, getModel and getMetadata.
 */
package app.metadata;

public interface MetadataProvider {

    MetadataModel getModel();

    MetadataModel getMetadata();
    
}
