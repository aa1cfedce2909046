package com.talrovik.ag.storage.couch.service.generation.converters;

import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads and writes an xs:time text ("HH:mm[:ss]") as a {@link Date} holding that local time of day
 * (on 1970-01-01).
 */
public class TimeConverter implements Converter<Date> {

    private static final LocalDate EPOCH_DAY = new LocalDate(1970, 1, 1);

    @Override
    public Date read(final InputNode node) throws Exception {
        final String value = node.getValue();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return EPOCH_DAY.toLocalDateTime(LocalTime.parse(value.trim())).toDate();
    }

    @Override
    public void write(final OutputNode node, final Date value) throws Exception {
        node.setValue(value == null ? null : LocalTime.fromDateFields(value).toString("HH:mm:ss"));
    }
}
