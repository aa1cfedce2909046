package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.MediaAddress;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;

/**
 * The photo button of a media widget takes a photo with the camera app; the picture becomes the
 * widget's value.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {

    static GnMediaAction mediaWidget(LayoutActivity activity, String type) {
        String xml = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/media\""
                + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                + "<com.obrolio.widgets.GnMediaAction android:id=\"@+id/" + type + "\" gn:s_actionType=\"" + type + "\""
                + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>"
                + "</LinearLayout>";
        View root = new XmlLayoutInflater(activity).inflateFromString(type + ".xml", xml);
        assertNotNull(root);
        GnMediaAction widget = LayoutTestSupport.find(root, GnMediaAction.class);
        ((GnWidgetLifeCycle) widget).setupWidget();
        return widget;
    }

    static void installCameraApp(LayoutActivity activity) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    static int count(GnMediaAction widget) {
        return widget.getStoredPaths() == null ? 0 : widget.getStoredPaths().getMediaAddress().size();
    }

    @Test
    public void photoButtonTakesAPhotoWithTheCameraApp() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        installCameraApp(activity);
        GnMediaAction widget = mediaWidget(activity, "photo");

        widget.findViewById(R.id.enMediaActionButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        android.net.Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);

        // The camera app writes the picture to the address it was given, then returns.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File[] photos = app.storage.AppDirectories.INSTANCE.getPhotoFolder().listFiles();
        assertEquals(1, photos.length);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(1, count(widget));
        MediaAddress taken = widget.getStoredPaths().getMediaAddress().get(0);
        assertEquals(photos[0].getAbsolutePath(), taken.getMediaAddress());
        assertNotNull(BitmapFactory.decodeFile(taken.getMediaAddress()));
        assertEquals("#1", ((TextView) widget.findViewById(R.id.enMediaActionTextView)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenWithGpsOnCarriesTheLocation() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        installCameraApp(activity);
        // GPS is on and has a fix (48.8583 N, 2.2945 E)
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8583);
        fix.setLongitude(2.2945);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        GnMediaAction widget = mediaWidget(activity, "photo");

        widget.findViewById(R.id.enMediaActionButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        // the stored photo carries the fix in its GPS EXIF tags
        double[] latLong = new ExifInterface(widget.getStoredPaths().getMediaAddress().get(0).getMediaAddress()).getLatLong();
        assertNotNull(latLong);
        assertEquals(48.858, latLong[0], 0.001);
        assertEquals(2.294, latLong[1], 0.001);
    }
}
