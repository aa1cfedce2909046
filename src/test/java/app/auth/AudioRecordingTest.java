package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.MediaAddress;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.widgets.GnMediaAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/** The audio button of a media widget records from the microphone until the dialog it shows stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecordingTest.RecorderWritingItsFile.class)
public class AudioRecordingTest {

    /** The device's recorder creates its output file when it is prepared; Robolectric's does not. */
    @Implements(MediaRecorder.class)
    public static class RecorderWritingItsFile extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            super.prepare();
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void audioButtonRecordsUntilTheDialogStopsIt() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        GnMediaAction widget = PhotoCaptureTest.mediaWidget(activity, "audio");

        widget.findViewById(R.id.enMediaActionButton).performClick();
        LayoutTestSupport.idle(200);
        assertEquals(1, PhotoCaptureTest.count(widget));
        MediaAddress recording = widget.getStoredPaths().getMediaAddress().get(0);
        assertTrue(new File(recording.getMediaAddress()).getName().startsWith("widget" + widget.getId() + "_audio_"));

        // The dialog shown while recording stops it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Thread.sleep(1100);
        ((Button) dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        LayoutTestSupport.idle(200);

        assertTrue(recording.getDuration() >= 1);
        assertTrue(recording.getTimeOfCreation() > 0);
        assertEquals(1, PhotoCaptureTest.count(widget));
    }
}
