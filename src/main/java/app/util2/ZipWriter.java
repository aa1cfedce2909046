/*
 * Writes ZIP archives in three ways: one file, a map from entry names to source paths, or a list
 * of paths held by an instance. Each copies source bytes through a 1 KB buffer into a
 * ZipOutputStream and logs the archive name on success. On an instance, collectFiles must run
 * before zipPaths because both share the paths list, which is never cleared, so repeated collects
 * accumulate. On an IOException, zipFile deletes the destination, zipEntries rethrows, and
 * zipPaths only prints.
 */
package app.util2;

import app.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class ZipWriter {

    private static final String logTag = "ZipWriter";
    /**
     * Holds the path strings of regular files added by collectFiles, which zipPaths reads.
     */
    private List paths = new ArrayList();

    /**
     * Writes one entry named by the source's simple name, so no folder structure is stored.
     */
    public static void zipFile(File source, File destination){
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        try {
            FileOutputStream fos = new FileOutputStream(destination);
            zos = new ZipOutputStream(fos);
            zos.putNextEntry(new ZipEntry(source.getName()));

            FileInputStream in = null;

            try {
                in = new FileInputStream(source);
                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            zos.closeEntry();
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "Generated zip: " + destination.getName());

        } catch (IOException e){
            // The unfinished archive is removed, so callers that take only existing zips skip it.
            e.printStackTrace();
            destination.delete();
        } finally {
            // Close the zip file
            try {
                if (zos != null) zos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Keys become entry names and values are source paths, and the map's iteration order sets the
     * entry order; a missing source throws FileNotFoundException, which propagates.
     */
    public static void zipEntries(Map<String, String> arguments, String destination) throws IOException {
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        try {
            FileOutputStream fos = new FileOutputStream(destination);
            zos = new ZipOutputStream(fos);

            for(Map.Entry<String, String> entry : arguments.entrySet()){
                zos.putNextEntry(new ZipEntry(entry.getKey()));

                FileInputStream in = null;

                try {
                    in = new FileInputStream(entry.getValue());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            // putNextEntry closes the previous entry, so only the last one needs an explicit
            // closeEntry here.
            zos.closeEntry();
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "Generated zip: " + new File(destination).getName());

        } catch (IOException e){
            e.printStackTrace();
            // The stream is still closed in finally, but the partly written destination is left on
            // disk, unlike in zipFile.
            throw e;
        } finally {
            // Close the zip file
            try {
                if (zos != null) zos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Entries are named by their path below the archive's folder, so files of the same name in
     * different folders stay apart. A path outside that folder keeps its full path.
     */
    public void zipPaths(String destination) {
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        // Paths starting with the destination's parent folder plus "/" lose that prefix when named
        // inside the archive.
        String root = new File(destination).getParent() + "/";
        try {
            FileOutputStream fos = new FileOutputStream(destination);
            zos = new ZipOutputStream(fos);

            for(Object entry : paths){
                // For example, "x/a/b/c.txt" zipped into "x/a.zip" gives entry "a/b/c.txt", and
                // "x/a/b/" gives the directory entry "a/b/".
                String name = StringUtils.removeStart(entry.toString(), root);
                zos.putNextEntry(new ZipEntry(name));

                FileInputStream in = null;

                try {
                    in = new FileInputStream(entry.toString());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            zos.closeEntry();
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "Generated zip: " + new File(destination).getName());

        } catch (IOException e){
            e.printStackTrace();
        } finally {
            // Close the zip file
            try {
                if (zos != null) zos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Walks the tree depth first and adds only regular files; directories contribute their
     * children, not entries of their own.
     */
    public void collectFiles(File folder){
        if(folder.isFile()){
            paths.add(folder.toString());
        }

        if(folder.isDirectory()){
            String[] children = folder.list();
            // A null result from list() is treated as an empty folder.
            for(String subFolder : children == null ? new String[0] : children){
                collectFiles(new File(folder, subFolder));
            }
        }
    }
}
