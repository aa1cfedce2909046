/*
 * Requests a device serial from a URL with an empty-body POST on the shared OkHttp client. When
 * the reply yields a valid serial, it is passed to a DeviceSerial callback. requestSerial returns
 * at once, and the outcome is handled on OkHttp's callback thread, not the caller's. Network
 * failures, non-200 replies, empty bodies and invalid serials are only logged; the callback is
 * invoked solely for a valid serial.
 */
package app.login;

import com.obrolio.ObrolioLauncherApplication;

import app.auth.DeviceSerial;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SerialFetcher {

    public static final String TAG = "SerialFetcher";

    private DeviceSerial serialCallback;
    private String url;
    private String serial = "";

    public SerialFetcher(String url, DeviceSerial callback) {
        this.url = url;
        this.serialCallback = callback;
    }

    public void requestSerial() {
        // The body is an empty byte array with a null media type, so the POST carries no content.
        Request request = new Request.Builder()
                .url(url)
                .method("POST", RequestBody.create(null, new byte[0]))
                .build();

        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.log(LogGroup.CONNECTION, TAG, "getSerialAsync ERROR:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful alone accepts 200–299; also requiring 200 sends, for example, a 204
                // to the error branch.
                if (response.isSuccessful() && response.code() == 200) {
                    // The whole body is read into memory in 4096-byte chunks before being decoded.
                    InputStream input = response.body().byteStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[4096];
                    int count = -1;
                    while ((count = input.read(data)) != -1) {
                        buffer.write(data, 0, count);
                    }
                    input.close();
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    String msg = buffer.toString();
                    AppLogger.log(LogGroup.CONNECTION, TAG, "getSerialAsync response from server:" + msg);
                    if (msg != null && !msg.equals("")) {
                        // All newlines are removed, then the first seven characters are cut off as
                        // a prefix. For example, a 20-character reply leaves a 13-character
                        // candidate. A reply shorter than seven characters makes substring throw
                        // StringIndexOutOfBoundsException.
                        msg = msg.replace("\n", "");
                        int startIndex = 7;
                        int endIndex = msg.length();
                        String serialFormat = msg.substring(startIndex, endIndex);
                        if (DeviceSerial.isValidSerial(serialFormat)) {
                            serialCallback.onSerialReceived(serialFormat);
                            AppLogger.log(LogGroup.CONNECTION, TAG, "getSerialAsync serial:" + serialFormat);
                        }
                        else {
                            AppLogger.log(LogGroup.CONNECTION, TAG, "getSerialAsync invalid serial:" + serialFormat);
                        }
                    }
                }
                else {
                    AppLogger.log(LogGroup.CONNECTION, TAG, "getSerialAsync ERROR:" + response.toString());
                    response.close();
                    return;
                }
            }
        });
    }
}
