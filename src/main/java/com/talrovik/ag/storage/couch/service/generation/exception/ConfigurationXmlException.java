package com.talrovik.ag.storage.couch.service.generation.exception;

import message.Formattable;

/**
 * configuration.xml of an application archive can't be read or doesn't fit its schema.
 */
public class ConfigurationXmlException extends FormattedDetailsException {

    private static final long serialVersionUID = 1L;

    public ConfigurationXmlException(final Formattable exceptionDetails, final Throwable cause) {
        super(exceptionDetails, cause);
    }
}
