/*
 * Plays a MediaAddress on an Android MediaPlayer, either the application's shared player or one
 * passed in. Media stored in the database is read by entry and file id from the current app's
 * storage. It is copied to a temporary file in the misc folder and handed to the player through a
 * file descriptor. Other addresses go straight to setDataSource. Preparation is synchronous, and
 * the temporary file and its stream are removed once start returns or fails.
 */
package app.util2;

import android.media.MediaPlayer;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;

import app.storage.AppDirectories;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import com.obrolio.storage.StorageManager;

public abstract class MediaPlayerHelper {

    /**
     * Play media on the default media player
     *
     * @param mediaAddress Media address
     */
    public static void play(MediaAddress mediaAddress) {
        MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();

        playOn(player, mediaAddress);
    }

    /**
     * Play media on a given media player
     *
     * @param mediaPlayer  Media player
     * @param mediaAddress Media address
     */
    public static void playOn(MediaPlayer mediaPlayer, MediaAddress mediaAddress) {
        // reset returns the player to its idle state, so setDataSource is allowed even if the
        // player was already prepared or playing.
        mediaPlayer.reset();

        File tmpFile = null;
        FileInputStream fileInputStream = null;
        try {
            if (mediaAddress.getSourceType() == MediaAddress.MediaSourceType.DATABASE) {
                // read InputStream
                NamedInputStream dbFileInputStream = StorageManager.getInstance().
                        getAppStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).
                        getFileById(mediaAddress.getDbEntryId(), mediaAddress.getFileInfo().getId());

                // When there is no stored file nothing plays: the player stays reset, no temp file
                // is made, and the finally block finds nothing to close.
                if (dbFileInputStream == null) {
                    return;
                }

                // The temp file's prefix and suffix both come from the stored name through
                // StringHelper.substringAroundLast, with a dot added before the suffix.
                // createTempFile throws IllegalArgumentException for a prefix shorter than three
                // characters, and that exception is printed below.
                try {
                    // prepare temporary file
                    tmpFile = File.createTempFile(
                            StringHelper.substringAroundLast(".", StringHelper.enabled, dbFileInputStream.getName()),
                            "." + StringHelper.substringAroundLast(".", StringHelper.verbose, dbFileInputStream.getName()),
                            AppDirectories.INSTANCE.getMiscFolder());

                    // write data to temporary file
                    FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
                    try {
                        // The whole stream is read into memory before it is written, so large
                        // media briefly takes its full size in heap.
                        byte[] fileData = IOUtils.toByteArray(dbFileInputStream);
                        fileOutputStream.write(fileData);
                    } finally {
                        fileOutputStream.close();
                    }
                } finally {
                    dbFileInputStream.close();
                }

                // set media address to temporary file
                fileInputStream = new FileInputStream(tmpFile);
                FileDescriptor fileDescriptor = fileInputStream.getFD();
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // closing the stream and deleting the file in finally does not stop playback.
                mediaPlayer.setDataSource(fileDescriptor);
            } else {
                mediaPlayer.setDataSource(mediaAddress.getMediaAddress());
            }

            // prepare blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
