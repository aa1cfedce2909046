package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

/**
 * Interface defines a number of files which are contained by some form of archive. This can be a filesystem archive.
 * Additionally a ZIP container might be used as a backing store. Further implementations are thinkable.
 * 
 */
public interface ApplicationContainer extends Iterable<FileContainer>
{
}
