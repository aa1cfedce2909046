/*
 * Names a metadata group by its name() value.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface MetadataGroupAPI {
    String name();
}
