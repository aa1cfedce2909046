package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * A resource XML file (values/strings.xml) of an application archive can't be read.
 */
public class ResourceXmlException extends FormattedDetailsException {

    private static final long serialVersionUID = 1L;

    public ResourceXmlException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails, cause);
    }
}
