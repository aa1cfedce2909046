/*
 * Exposes the entries of one ZipInputStream as FileContainer objects in stream order. Every
 * ZipFileContainer reads its content back through getContent on this same container, which reads
 * from wherever the shared stream is positioned. Content of an entry is therefore only available
 * between the iterator's next() for that entry and the following advance, because getNextEntry
 * moves the stream on to the next entry's data. Callers must read each entry before moving the
 * iterator forward.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * A ZIP container file.
 * 
 */
public class ZipApplicationContainer implements ApplicationContainer
{
	/**
	 * Shared by all iterators and all ZipFileContainer instances created from this container; its
	 * position decides which entry's bytes are read.
	 */
	private final ZipInputStream configurationSetZipInputStream;




	public ZipApplicationContainer(ZipInputStream configurationSetZipInputStream)
	{
		super();
		this.configurationSetZipInputStream = configurationSetZipInputStream;
	}




	byte[] getContent() throws IOException
	{
		// Reads to the end of the current entry only, because ZipInputStream reports end of data
		// at each entry boundary; a second call for the same entry returns an empty array.
		return IOUtils.toByteArray(configurationSetZipInputStream);
	}




	String getContentAsString() throws IOException
	{
		return new String(getContent(), StandardCharsets.UTF_8);
	}




	@Override
	public Iterator<FileContainer> iterator()
	{
		return new FileContainerIterator();
	}

	/**
	 * A simple iterator for a ZIP based content.
	 */
	protected class FileContainerIterator implements Iterator<FileContainer>
	{
		/**
		 * Holds the last entry returned by getNextEntry; null once the stream is exhausted.
		 */
		private ZipEntry currentEntry = null;

		/**
		 * Prevents repeated hasNext() calls from each calling getNextEntry and skipping entries.
		 */
		private boolean entryFetched = false;




		/**
		 * Creates a new instance
		 */
		protected FileContainerIterator()
		{
			super();
		}




		@Override
		public boolean hasNext()
		{
			return fetchEntry();
		}




		/**
		 * Reads the next entry unless it is read already. next() calls this, not hasNext(), which
		 * FilteredZipApplicationContainer overrides with a look-ahead that calls next()
		 */
		private boolean fetchEntry()
		{
			try
			{
				if (!entryFetched)
				{
					currentEntry = configurationSetZipInputStream.getNextEntry();
					entryFetched = true;
				}
				return currentEntry != null;
			}
			catch (IOException e)
			{
				// Iterator methods cannot throw checked exceptions, so the IOException is wrapped
				// unchecked.
				throw new RuntimeException(e);
			}
		}




		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("remove is not allowed");
		}




		@Override
		public FileContainer next()
		{
			if (!fetchEntry())
			{
				throw new NoSuchElementException();
			}
			// Cleared so the following fetch advances the stream; the returned container keeps
			// currentEntry for its path.
			entryFetched = false;
			return new ZipFileContainer(currentEntry, ZipApplicationContainer.this);
		}
	}
}
