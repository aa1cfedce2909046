package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.android.qrcodeservice.kotlin.LiveBarcodeScanningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A QR scan, QrService opening the scan screen and the LayoutActivity handing its result to the listener. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    private final List<Bundle> codes = new ArrayList<>();

    @Before
    public void speaker() {
        // the scan screen beeps; Robolectric's media player needs to know the sound
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @Test
    public void scannedCodeReachesTheListener() {
        LayoutActivity host = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("$defaultApp"));
        QrService service = new QrService(host, "qrcode", 1, codes::add);
        host.setQrService(service);
        service.setTorchEnabled(true);
        service.start();

        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(LiveBarcodeScanningActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        assertTrue(request.intent.getBooleanExtra("torchStatus", false));

        Activity scanner = Robolectric.buildActivity(LiveBarcodeScanningActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("4006381333931");
        form.getChildAt(2).performClick();
        shadowOf(host).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals(1, codes.size());
        assertEquals("4006381333931", codes.get(0).getString("QR"));
    }

    @Test
    public void cancelledScanDeliversNothing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        QrService service = new QrService(host, "qrcode", 1, codes::add);
        service.start();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();

        Activity scanner = Robolectric.buildActivity(LiveBarcodeScanningActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(3).performClick();
        service.onActivityResult(request.requestCode, shadowOf(scanner).getResultCode(), new Intent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(codes.isEmpty());
    }
}
