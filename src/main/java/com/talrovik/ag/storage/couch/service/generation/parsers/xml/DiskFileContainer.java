package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Contains files in a filesystem backing store.
 * 
 */
public class DiskFileContainer implements FileContainer
{
    /** the file container */
    private final File file;

    /**
     * The root folder's length on the filesystem, which actually is the first part of all the files persisted in this archive and is
     * truncated to create the relative name.
     */
    private final int rootFolderPathLength;

    /**
     * Creates a new Disk based file container
     * @param file the file to be contained
     * @param rootFolder the root folder where the file originates from
     */
    public DiskFileContainer(File file, File rootFolder)
    {
        super();
        this.file = file;
        this.rootFolderPathLength = rootFolder.getAbsolutePath().length();
    }


    @Override
    public byte[] getFileContent() throws IOException
    {
        return FileUtils.readFileToByteArray(file);
    }

    @Override
    public String getFileContentAsString() throws IOException
    {
        return FileUtils.readFileToString(file, "UTF-8");
    }

    @Override
    public String getRelativePath()
    {
        return file.getAbsolutePath().length() == rootFolderPathLength ? "/" : file.getAbsolutePath().substring(
                rootFolderPathLength + 1);
    }




    @Override
    public boolean isDirectory()
    {
        return file.isDirectory();
    }




    @Override
    public boolean isFile()
    {
        return FileContainerChecks.isRegularFile(this);
    }

}
