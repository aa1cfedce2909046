package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * An application archive can't be read (a file is missing, unreadable or in a wrong format).
 */
public class InvalidArchiveException extends FormattedDetailsException {

    private static final long serialVersionUID = 1L;

    public InvalidArchiveException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails, cause);
    }
}
