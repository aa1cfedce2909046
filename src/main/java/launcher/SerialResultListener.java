package launcher;

import android.os.Bundle;

import com.obrolio.activities.LayoutActivity;

import app.auth.DeviceSerial;
import app.log.AppLogger;
import listeners.AsyncResultListener;

/**
 * Asks the IMEI service for this device's serial and stores the answer (DeviceSerial.setSerial),
 * so the launcher has a serial once the network is back.
 */
public class SerialResultListener implements AsyncResultListener {

    private final LayoutActivity activity;

    public SerialResultListener(LayoutActivity activity) {
        this.activity = activity;
    }

    public void register() {
        new DeviceSerial(this).requestSerialFromService();
    }

    @Override
    public void processFinish(Bundle output) {
        String serial = output.getString("ASYNC_SERIAL");
        if (serial != null) {
            DeviceSerial.setSerial(serial);
            AppLogger.log(AppLogger.LogGroup.SERVICE, "SerialResultListener", "Serial stored for " + activity.getClass().getSimpleName());
        }
    }
}
