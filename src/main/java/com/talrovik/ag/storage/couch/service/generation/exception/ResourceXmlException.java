package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * A resource XML file (values/strings.xml) of an application archive can't be read.
 * The details are kept as a {@link Formattable}, formatted into the message.
 */
public class ResourceXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Formattable exceptionDetails;

    public ResourceXmlException(final Formattable exceptionDetails) {
        this(exceptionDetails, null);
    }

    public ResourceXmlException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails != null ? exceptionDetails.format() : null, cause);
        this.exceptionDetails = exceptionDetails;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }
}
