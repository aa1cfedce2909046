/*
 * Implements a Simple XML Converter for TableType in which both read and write throw
 * IllegalStateException, so any conversion routed through it ends in that exception.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Converter used for historicize attribute in table type.
 *
 */
@Deprecated
public class TableTypeHistoricizeBooleanToIntegerConverter implements Converter<TableType>
{
    @Override
    public TableType read(InputNode node)
    {
        throw new IllegalStateException();
    }

    @Override
    public void write(OutputNode node, TableType type)
    {
        throw new IllegalStateException();
    }
}
