package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * A file contained in a ZipInputStream.
 * 
 */
public class ZipFileContainer implements FileContainer
{
	// TODO this is only a single file stream and can be read only one time. So this is a one spot usage or a second read must be synchronized somehow.
	/** the wrapped entry */
	private ZipEntry zipEntry;

	/** the reference to the currently open ZipApplicationContainer */
	private ZipApplicationContainer zipApplicationContainer;




	/**
	 * Creates a new Zip based file container
	 * 
	 * @param zipEntry the entry to open
	 * @param zipApplicationContainer the reference to the current open zip stream
	 */
	public ZipFileContainer(ZipEntry zipEntry, ZipApplicationContainer zipApplicationContainer)
	{
		this.zipEntry = zipEntry;
		this.zipApplicationContainer = zipApplicationContainer;
	}




	@Override
	public byte[] getFileContent() throws IOException
	{
		return zipApplicationContainer.getContent();
	}




	@Override
	public String getRelativePath()
	{
		return zipEntry.getName();
	}




	@Override
	public boolean isDirectory()
	{
		return FileContainerChecks.isDirectoryPath(this);
	}




	@Override
	public boolean isFile()
	{
		return FileContainerChecks.isRegularFile(this);
	}




	@Override
	public String getFileContentAsString() throws IOException
	{
		return zipApplicationContainer.getContentAsString();
	}
}
