package listeners;

import android.os.Bundle;

/**
 * Receives the result of an asynchronous job (a capture, a scan, a location fix, a broadcast) as a
 * Bundle.
 */
public interface AsyncResultListener {

    void processFinish(Bundle output);
}
