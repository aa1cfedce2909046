/*
 * Holds two required XML attributes: the step taken when a client transaction times out, and the
 * timeout length in seconds.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Client transaction control.
 *
 */
@Root(strict = false)
public class ClientTransactionControl {

    /**
     * Parsed into a ClientTransactionEventType, either commit or rollback.
     */
    @Attribute(name = "onTimeout", required = true)
    protected ClientTransactionEventType onTimeout;

    @Attribute(name = "timeoutSeconds", required = true)
    private Integer timeoutSeconds;
}
