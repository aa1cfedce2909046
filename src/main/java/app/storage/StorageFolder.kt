package app.storage

import java.nio.file.NotDirectoryException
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

    /**
     * The child to be written: ensures this folder exists first, as [createChildFile] does.
     */
    fun resolve(fileName: String): StorageFolder = createChildFile(fileName)

    /** The child as it stands on disk; nothing is created. */
    fun resolveFile(fileName: String): StorageFolder = childFile(fileName)

    fun getFile(fileName: String): StorageFolder = childFile(fileName)

    /** A child path relative to this folder; may name a nested path ("db/file"). */
    fun getChild(fileName: String): StorageFolder = childFile(fileName)

    fun getFolder(folderName: String): StorageFolder = childFolder(folderName)

    fun getChildPath(fileName: String): String = childFile(fileName).absolutePath

    /**
     * The child of this folder, created as a folder if needed; null when this path can't be a
     * directory.
     */
    fun findFile(fileName: String): StorageFolder? =
        try { createChildFile(fileName) } catch (e: java.nio.file.NotDirectoryException) { null }

    fun getFileNames(): MutableList<String> = listChildNames()
}
