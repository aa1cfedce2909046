package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * A ZIP container file.
 * 
 */
public class ZipApplicationContainer implements ApplicationContainer
{
	private final ZipInputStream configurationSetZipInputStream;




	public ZipApplicationContainer(ZipInputStream configurationSetZipInputStream)
	{
		super();
		this.configurationSetZipInputStream = configurationSetZipInputStream;
	}




	byte[] getContent() throws IOException
	{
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
		private ZipEntry currentEntry = null;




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
			try
			{
				currentEntry = configurationSetZipInputStream.getNextEntry();
				return currentEntry != null;
			}
			catch (IOException e)
			{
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
			return new ZipFileContainer(currentEntry, ZipApplicationContainer.this);
		}
	}
}
