package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * configuration.xml of an application archive can't be read or doesn't fit its schema.
 * The details are kept as a {@link Formattable}, formatted into the message.
 */
public class ConfigurationXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Formattable exceptionDetails;

    public ConfigurationXmlException(final Formattable exceptionDetails) {
        this(exceptionDetails, null);
    }

    public ConfigurationXmlException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails != null ? exceptionDetails.format() : null, cause);
        this.exceptionDetails = exceptionDetails;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }
}
