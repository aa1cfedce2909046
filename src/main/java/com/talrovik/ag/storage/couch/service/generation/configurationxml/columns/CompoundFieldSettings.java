package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.TableGeneratorExceptionDecorator;

import app.table.error.TableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.form.FormField;

/**
 * Interface to add different irregular logic for field types.
 * <p>
 */
public interface CompoundFieldSettings {

    /** Logger instance. */
    final Logger logger = LoggerFactory.getLogger(TableGeneratorExceptionDecorator.class);

    /**
     * Called to validate preset value for specified field.
     *
     * @param presetValue value from xml to set as preset value
     *
     * @param formField field attached to specified primary type
     *
     * @return {@code true} if presetValue is suitable, {@code false} otherwise
     */
    boolean validatePresetValue(Object presetValue, FormField formField);

    /**
     * Value for form field
     *
     * @param formField field to get the value for
     *
     * @return an Object presenting the field value
     *
     * @throws TableException throws {@link TableException}
     */
    Object valueFor(FormField formField) throws TableException;

}
