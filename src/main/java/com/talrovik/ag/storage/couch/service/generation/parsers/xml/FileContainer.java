package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.IOException;

/**
 * A file container is a wrapper instance for a single file as a ZipInputStream is or a File initiates.
 * 
 */
public interface FileContainer
{
	/**
	 * Returns the real file's bytes. This is needed to access the real contents of the file.
	 * 
	 * @return the file's content as a byte array
	 * @throws IOException if something fails.
	 */
	byte[] getFileContent() throws IOException;

    /**
     * Returns the real file's contents as String using a UTF-8 encoding.
     * 
     * @return the file's content as a {@link String} using UTF-8 encoding
     * @throws IOException something fails
     */
    String getFileContentAsString() throws IOException;

    /**
     * The relative path of the current file inside this container
     * 
     * @return the relative path
     */
    String getRelativePath();




    /**
     * Shall return true if this file point to a directory and should be used with care. Some implementations do not rely
     * on the correct folder structure, such as ZipInputStream does.
     * 
     * @return true if the current container is marked or supposed to be a directory, otherwise false.
     */
    boolean isDirectory();




    /**
     * Shall return the contrary of @see {@link FileContainer#isDirectory()}
     * 
     * @return true if the container points to a file and not a directory
     */
    boolean isFile();
}
