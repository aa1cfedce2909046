package com.talrovik.ag.storage.couch.service.generation.converters;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads and writes an xs:dateTime text without zone ("yyyy-MM-ddTHH:mm[:ss]") as a {@link Date} at that local
 * date and time.
 */
public class DateTimeConverter implements Converter<Date> {

    @Override
    public Date read(final InputNode node) throws Exception {
        final String value = node.getValue();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return LocalDateTime.parse(value.trim()).toDate();
    }

    @Override
    public void write(final OutputNode node, final Date value) throws Exception {
        node.setValue(value == null ? null : LocalDateTime.fromDateFields(value).toString("yyyy-MM-dd'T'HH:mm:ss"));
    }
}
