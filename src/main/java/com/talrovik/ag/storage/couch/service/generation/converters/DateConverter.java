package com.talrovik.ag.storage.couch.service.generation.converters;

import java.util.Date;

import org.joda.time.LocalDate;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads and writes an xs:date text ("yyyy-MM-dd") as a {@link Date} at local midnight of that day.
 */
public class DateConverter implements Converter<Date> {

    @Override
    public Date read(final InputNode node) throws Exception {
        final String value = node.getValue();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return LocalDate.parse(value.trim()).toDate();
    }

    @Override
    public void write(final OutputNode node, final Date value) throws Exception {
        node.setValue(value == null ? null : LocalDate.fromDateFields(value).toString());
    }
}
