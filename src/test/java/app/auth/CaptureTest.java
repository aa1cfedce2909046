package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Video and document capture, started from the LayoutActivity and finished by its activity results. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private LayoutActivity activity;
    private final List<Bundle> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("$defaultApp"));
    }

    @Test
    public void recordedVideoIsCopiedToTheVideoFolder() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        new VideoCapture(activity, results::add, 7, 0).capture();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        File saved = new File(results.get(0).getString("VIDEO_URI"));
        assertTrue(saved.getName().startsWith("widget7_video_"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void pickedDocumentIsHandedOnAndACancelIsNot() {
        DocumentPicker picker = new DocumentPicker(activity, results::add, 3);
        picker.pickDocument();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.docs/report.pdf")));

        picker.pickDocument();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(1, results.size());
        assertEquals("content://com.example.docs/report.pdf", results.get(0).getString("DOCUMENT_DATA"));
    }

    /** A result reaching a screen that started no capture (as after its process was restarted) is dropped. */
    @Test
    public void resultsWithoutTheirCaptureAreDropped() {
        for (int code : new int[]{3, 7, 8}) {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), code);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), code);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.example.docs/report.pdf")));
        }
        assertTrue(results.isEmpty());
    }
}
