package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * An application archive can't be read (a file is missing, unreadable or in a wrong format).
 * The details are kept as a {@link Formattable}, formatted into the message.
 */
public class InvalidArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Formattable exceptionDetails;

    public InvalidArchiveException(final Formattable exceptionDetails) {
        this(exceptionDetails, null);
    }

    public InvalidArchiveException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails != null ? exceptionDetails.format() : null, cause);
        this.exceptionDetails = exceptionDetails;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }
}
