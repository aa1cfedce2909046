/*
 * Gathers file utilities for the launcher: UTF-8 text reading, writing and appending, zipping
 * through ZipWriter, listing a folder tree as text, and copying data into internal storage. Two
 * copy paths fill AppDirectories.appsFolder. migrateLegacyStorage copies a legacy folder on shared
 * storage and records that in preferences. copyUploadedApps walks the storage-access upload folder
 * from SafDirectories and hands each entry to copyDocumentToInternal. The object also opens the
 * system create-document screen and builds shareable URIs through a FileProvider.
 */
package app.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import app.log.AppLogger
import app.util2.PreferenceUtils
import app.util2.ShortcutHelper
import app.util2.ZipWriter
import com.obrolio.ObrolioLauncherApplication
import java.nio.file.NotDirectoryException
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.io.filefilter.FileFilterUtils

object FileHelper {

    private val TAG: String = FileHelper::class.java.simpleName

    /**
     * Rewrites the whole file as old text plus new; the file must exist or FileInputStream throws
     * FileNotFoundException. With isWithNewLine, "a" then "b" gives "a", a line separator, then
     * "b", and the separator is added even to an empty file.
     */
    @Throws(FileNotFoundException::class)
    fun appendToFile(file: File, data: String, isWithNewLine: Boolean) {
        val inputStream = FileInputStream(file)
        val existingData = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
        // opened only after reading, since opening truncates the file
        val outputStream = FileOutputStream(file)

        val result = (if (isWithNewLine) existingData + System.lineSeparator() else existingData) + data
        try {
            IOUtils.write(result, outputStream, Charset.forName(StandardCharsets.UTF_8.name()))
            // Closing inside try lets a write error surface, while closeQuietly in finally still
            // releases the stream when write throws.
            outputStream.close()
        } finally {
            IOUtils.closeQuietly(outputStream)
        }
    }

    fun zipFile(sourcefile: File): File {
        // The archive sits beside the source with ".zip" appended, so "log.txt" gives
        // "log.txt.zip".
        val zipfile = File(sourcefile.path + ".zip")
        val zipper = ZipWriter()
        zipper.collectFiles(sourcefile)
        zipper.zipPaths(zipfile.path)
        return zipfile
    }

    fun zipFileNamed(sourcefile: File, fileName: String): File {
        // Like zipFile, but the archive takes fileName in the source's parent folder, so "report"
        // gives "report.zip".
        val zipfile = File(sourcefile.parent + "/" + fileName + ".zip")
        val zipper = ZipWriter()
        zipper.collectFiles(sourcefile)
        zipper.zipPaths(zipfile.path)
        return zipfile
    }

    fun zipFiles(sourcefiles: Array<File>, zipFileName: String): File {
        // The archive goes into the first file's parent folder, and zipFileName is used as given
        // with no extension added; an empty array throws ArrayIndexOutOfBoundsException.
        val zipfile = File(sourcefiles[0].parent + "/" + zipFileName)
        val zipper = ZipWriter()
        for (sourcefile in sourcefiles) {
            zipper.collectFiles(sourcefile)
        }
        zipper.zipPaths(zipfile.path)
        return zipfile
    }

    fun migrateLegacyStorage() {
        // only execute if legacy folder is present
        val legacyDirectory = File(Environment.getExternalStorageDirectory().path + "/.com.obrolio")
        val internalAppsFolder = AppDirectories.appsFolder
        if (legacyDirectory.exists()) {
            val cacheComFilter = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("cache"))
            val filesComFilter = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("files"))
            val orgComFilter = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("\$configSets"))
            // Entries named cache, files, $configSets, $defaultApp, $debug or serial.cts are
            // skipped wherever the copy meets them; everything else lands in appsFolder.
            val comFilter = FileFilterUtils.and(cacheComFilter, filesComFilter, FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("\$defaultApp")), orgComFilter, FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("\$debug")), FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("serial.cts")))

            FileUtils.copyDirectory(legacyDirectory, internalAppsFolder, comFilter)
            val legacySerial = File(legacyDirectory.absolutePath + "/serial.cts")
            // The serial is copied into misc only when no copy exists there, so an existing one is
            // kept; a failed copy is only printed and the migration goes on.
            if (legacySerial.exists()) {
                if (!AppDirectories.miscFolder.childFolder("obrolioSerial.obrolio").exists()) {
                    try {
                        FileUtils.copyFile(legacySerial, AppDirectories.miscFolder.createChildFile("obrolioSerial.obrolio"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // createChildFile makes the misc folder and returns the child path without creating
            // the file itself.
            AppDirectories.miscFolder.createChildFile("obrolioSerial.obrolio")
            // The legacy folder is deleted only when isSdkBelow(Q) is true, yet the flag below is
            // written either way.
            if (ShortcutHelper.isSdkBelow(Build.VERSION_CODES.Q)) {
                FileUtils.deleteDirectory(legacyDirectory)
            }
            PreferenceUtils.putBoolean("isScopedStorageLegacyMigrated", true)
        }
    }

    /**
     * Copies a storage-access document or tree to a File path. A single document is streamed into
     * intDirectory as a file after its parent folders are made. A directory becomes a folder whose
     * children are copied recursively under their own names. A document the resolver can't open,
     * giving a null descriptor, is skipped without error.
     */
    @Throws(IOException::class)
    fun copyDocumentToInternal(pubDirectory: DocumentFile, intDirectory: File) {
        val isDir = pubDirectory.isDirectory()
        if (!isDir) {
            val parent = intDirectory.getParentFile()
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw IOException("Cannot create dir " + parent.getAbsolutePath())
                }
            }
            val descriptor: ParcelFileDescriptor? = ObrolioLauncherApplication.getInstance().contentResolver.openFileDescriptor(pubDirectory.getUri(), "r")
            if (descriptor == null) {
                return
            }
            AppLogger.info(TAG, "Copying public file ${pubDirectory.getName()} to internal.")
            descriptor.use {
                val fileDescriptor: FileDescriptor = descriptor.getFileDescriptor()
                FileInputStream(fileDescriptor).use { inputStream ->
                    FileOutputStream(intDirectory).use { outputStream ->
                        val buf = ByteArray(1024)
                        var len: Int
                        // Copies in 1 KB chunks until read reports no more bytes, replacing any
                        // existing file at intDirectory.
                        while (inputStream.read(buf).also { len = it } > 0) {
                            outputStream.write(buf, 0, len)
                        }
                    }
                }
            }
            AppLogger.info(TAG, "Copying public file ${pubDirectory.getName()} to internal end.")
            return
        }

        if (!intDirectory.exists()) {
            if (!intDirectory.mkdirs()) {
                throw IOException("Cannot create dir " + intDirectory.getAbsolutePath())
            }
        }

        val files: Array<DocumentFile> = pubDirectory.listFiles()
        for (i in files.indices) {
            val child = files[i]
            // A child without a name throws NullPointerException here, which also stops the copy
            // of the remaining children.
            val childName = files[i].getName()!!
            copyDocumentToInternal(child, File(intDirectory, childName))
        }
    }

    /**
     * Ensures appsFolder exists, then copies each top-level upload entry into it under the same
     * name. Reading uploadFolder first creates assetLocationManager/bin/upload in the granted tree
     * if they are missing.
     */
    fun copyUploadedApps() {
        val internalAppsFolder = AppDirectories.appsFolder
        val externalUploadsFolder = SafDirectories.uploadFolder
        if (!internalAppsFolder.exists()) {
            if (!internalAppsFolder.mkdirs()) {
                throw IOException("Cannot create dir " + internalAppsFolder.getAbsolutePath())
            }
        }
        val files: Array<DocumentFile> = externalUploadsFolder.listFiles()
        for (i in files.indices) {
            AppLogger.info(TAG, "Copying uploaded app ${files[i].getName()} to internal.")
            val uploadedApp = files[i]
            val appName = files[i].getName()!!
            copyDocumentToInternal(uploadedApp, File(internalAppsFolder, appName))
            AppLogger.info(TAG, "Copying app ${files[i].getName()} to internal finished.")
        }
        AppLogger.info(TAG, "Copying all uploaded apps to internal finished.")
    }

    /**
     * Builds a text listing recursively, where floor is the depth and each level indents two more
     * spaces. A folder line is the indent, a slash and the absolute path, then a line break, and
     * its contents follow one level deeper. A file line is indented (floor+1)*2 spaces and ends
     * with " - " and length/1000 in integer division. At floor 1, a 2500-byte file gets four
     * spaces and ends in " - 2". A folder that can't be listed yields "".
     */
    @Throws
    fun listTree(root: File, floor: Int): String {
        var floor = floor
        val filesList = root.listFiles()
        var fileTree = ""
        if (filesList != null) {
            for (file in filesList) {
                if (file.isDirectory()) {
                    val dash = ""
                    val dash2 = if (floor == 0) dash else String.format("%" + floor * 2 + "s", dash)
                    val folderStart = dash2 + """
                /${file.absoluteFile}
                
                """.trimIndent()

                    fileTree = fileTree + folderStart
                    fileTree = fileTree + listTree(file, floor + 1)
                } else {
                    val floorNesting = ""
                    val floorPrefix = String.format("%" + (floor + 1) * 2 + "s", floorNesting)
                    fileTree = fileTree + floorPrefix + file.absoluteFile + " - " + file.length() / 1000 + "\n"
                }
            }
        }
        return fileTree
    }

    /**
     * Returns null both when the file is missing and when reading fails, so callers can't tell the
     * two apart.
     */
    fun readFile(file: File): String? {
        try {
            if (file.exists()) {
                return FileUtils.readFileToString(file, "UTF-8")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns "" when filePath doesn't exist and throws NotDirectoryException when it is a file.
     * Inside a folder, first throws NoSuchElementException if no entry is named fileName. The
     * extension is the part after the last dot, so "a.tar.gz" gives "gz".
     */
    fun getFileExtension(filePath: String, fileName: String): String {
        val file = File(filePath);

        return if (!file.exists()) {
            ""
        } else if (file.isDirectory) {
            val firstFile = file.listFiles()?.first { it.name == fileName }
            FilenameUtils.getExtension(firstFile?.let { it.absolutePath })
        } else {
            throw NotDirectoryException("$file, is not a directory")
        }
    }

    /**
     * The path of the first file in the folder whose name without extension is [baseName]
     * ("image" finds image.png), or null when the folder is missing or holds no such file.
     */
    fun findFile(folderPath: String, baseName: String): String? =
        File(folderPath).listFiles()?.firstOrNull { it.isFile && FilenameUtils.getBaseName(it.name) == baseName }
            ?.absolutePath

    /**
     * Reads to the end of the stream without closing it, so the caller keeps ownership.
     */
    fun readBytes(inputStream: InputStream) = inputStream.readBytes()

    /**
     * The result returns to the activity's onActivityResult with requestCode; EXTRA_TITLE offers
     * fileName as the suggested name for a text document.
     */
    fun startCreateDocument(activity: Activity, fileName: String, requestCode: Int) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/*"
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun writeString(destinationFile: File, data: String): File {
        // FileUtils creates missing parent folders and replaces any existing content.
        FileUtils.writeStringToFile(destinationFile, data, Charset.forName(StandardCharsets.UTF_8.name()))
        return destinationFile
    }

    fun getUriForFile(context: Context?, file: File?): Uri {
        // From API 24 the file is shared through the FileProvider authority, so context and file
        // must be non-null there; older versions get a plain file URI.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(context!!, "com.obrolio.assetLocationManager.provider", file!!)
        else
            Uri.fromFile(file)
    }
}
