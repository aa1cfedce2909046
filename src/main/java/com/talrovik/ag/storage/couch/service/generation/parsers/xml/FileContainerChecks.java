package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

/**
 * Contains the checks to perform on a FileContainer
 *
 */
public abstract  class FileContainerChecks {
	/**
	 * Checks if the file container files indicate a directory via their path, which must end with "/"
	 * @param currentContainer the container to check
	 * @return true if it ends with "/" otherwise false
	 */
	public static boolean isDirectoryPath(FileContainer currentContainer)
	{
		return currentContainer.getRelativePath().endsWith("/");
	}

	/**
	 * Checks if a FileContainer does not point to a directory
	 * @param currentContainer current Container
	 * @return true if it does not point to a directory
	 */
	public static boolean isRegularFile(FileContainer currentContainer)
	{
		return !currentContainer.isDirectory();
	}

}
