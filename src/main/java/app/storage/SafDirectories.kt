/*
 * Resolves folders inside the tree the user granted through the storage access framework, creating
 * each level when absent: the granted tree, then assetLocationManager, then bin, then upload.
 * Every read walks the whole chain again and lists each folder on the way.
 */
package app.storage

import androidx.documentfile.provider.DocumentFile
import com.obrolio.ObrolioLauncherApplication

object SafDirectories {

    /**
     * Matches by name among all children, files included, and returns the first match; when
     * nothing matches it creates the directory and throws if creation fails.
     */
    private fun findOrCreateSubfolder(parent: DocumentFile, name: String): DocumentFile {
        val folders = parent.listFiles().filter { folder -> folder.getName() == name }
        if (folders.isEmpty()) {
            return parent.createDirectory(name) ?: throw RuntimeException("can not create directory $name")
        } else {
            return folders.first()
        }
    }

    private val binFolder: DocumentFile
        get() = findOrCreateSubfolder(assetLocationFolder, "bin")

    // tree of the first persisted storage access permission
    private val assetLocationFolder: DocumentFile
        get() = findOrCreateSubfolder(
            DocumentFile.fromTreeUri(
                ObrolioLauncherApplication.getInstance().applicationContext,
                ObrolioLauncherApplication.getInstance().contentResolver.persistedUriPermissions[0].uri
            ) ?: throw RuntimeException("no access to external storage"),
            "assetLocationManager"
        )

    /**
     * With no persisted permission, the index lookup in assetLocationFolder throws
     * IndexOutOfBoundsException before any folder is touched.
     */
    val uploadFolder: DocumentFile
        get() = findOrCreateSubfolder(binFolder, "upload")
}
