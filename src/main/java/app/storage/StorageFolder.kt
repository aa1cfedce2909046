package app.storage

import exceptions.NotDirectoryException
import java.io.File

/**
 * A File that only names a path. Constructing it or deriving children never touches the disk.
 */
class StorageFolder : File {
    constructor(parent: String?, child: String) : super(parent, child)
    /**
     * With a null parent, the whole string becomes the path.
     */
    constructor(path: String) : this(null, path) {
        File(path)
    }

    /**
     * Ensures this folder exists and is a directory, then returns the child path without creating
     * the file.
     */
    @Throws
    fun createChildFile(fileName: String): StorageFolder {
        if(!this.exists()){
            this.mkdirs()
        }
        if(!this.isDirectory){
            throw NotDirectoryException("${this.absolutePath}, is not a directory")
        }
        return StorageFolder(this.path, fileName)
    }

    fun createSubfolder(folderName: String): StorageFolder {
        val newFolder = StorageFolder(this.path, folderName)
        newFolder.mkdirs()
        return newFolder
    }

    /**
     * Empty when this is not a readable directory.
     */
    fun listChildNames(): MutableList<String> {
        val folder = this.listFiles()
        val names = mutableListOf<String>()
        folder?.forEach { names.add(it.name) }
        return names
    }

    fun childFile(fileName: String): StorageFolder {
        return StorageFolder(this.path, fileName)
    }

    @Throws
    fun childFolder(folderName: String): StorageFolder {
        return StorageFolder(this.path, folderName)
    }
}
