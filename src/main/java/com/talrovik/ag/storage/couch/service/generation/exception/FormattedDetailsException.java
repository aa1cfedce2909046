package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * Base of the exceptions of reading an application archive: the details are kept as a
 * {@link Formattable}, formatted into the message.
 */
public abstract class FormattedDetailsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Formattable exceptionDetails;

    protected FormattedDetailsException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails != null ? exceptionDetails.format() : null, cause);
        this.exceptionDetails = exceptionDetails;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }
}
