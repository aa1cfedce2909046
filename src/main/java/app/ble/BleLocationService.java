/*
 * Runs Bluetooth LE scans in timed windows for subclasses that turn discovered peripherals into
 * locations. The constructor builds a BluetoothCentralManager whose callback forwards each
 * discovery to onPeripheralDiscovered. onStart calls scheduleScan, which starts a scan and posts a
 * delayed stop after scanDuration; the stop calls onScanFinished and, in continuous mode, posts
 * the next scheduleScan. The handler, the scanning flag and the scansDone counter are shared by
 * these posted runnables, and onStop clears continuousMode so a pending stop does not schedule
 * another scan.
 */
package app.ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;

import app.log.AppLogger;
import app.service.BaseService;

public abstract class BleLocationService extends BaseService
{
    /**
     * When true, each finished scan posts the next one; it starts false and onStop sets it back to
     * false.
     */
    protected boolean continuousMode;
    /**
     * Created with new Handler() in the constructor, so it runs the stop and restart runnables on
     * the constructing thread's looper.
     */
    protected Handler handler;
    /**
     * Milliseconds to wait after every scanCount-th scan before the next one starts; defaults to
     * 2000.
     */
    protected Long pauseInterval;
    /**
     * Milliseconds each scan runs before the posted runnable stops it; defaults to 2000.
     */
    protected Long scanDuration;
    protected Long scanTimeout;
    /** Beacons estimated farther away than this are left out of a scan's result. */
    protected Long maxDistance;
    /** How many scans run one after another before each pause. */
    protected long scanCount = 1L;
    /**
     * Counts scans finished in continuous mode; it is incremented before the modulo, so the first
     * finished scan counts as 1.
     */
    private long scansDone;

    public void setContinuousMode(boolean enable)
    {
        log(Log.INFO, "BLELocationService", (new StringBuilder("ContinuousMode = ")).append(enable).toString());
        continuousMode = enable;
    }

    public void setScanTimeout(long timeout)
    {
        scanTimeout = timeout;
    }

    public void setMaxDistance(long distance)
    {
        maxDistance = distance;
    }

    /**
     * The count is used as a modulus when continuous mode reschedules, so 0 makes that step throw
     * ArithmeticException.
     */
    public void setScanCount(long count)
    {
        scanCount = count;
    }

    public void setScanDuration(Long duration)
    {
        scanDuration = duration;
    }

    public void setPauseInterval(Long interval)
    {
        pauseInterval = interval;
    }

    /**
     * Reached through centralCallback for each peripheral the central manager reports while a scan
     * runs.
     */
    public abstract void onPeripheralDiscovered(BluetoothPeripheral peripheral, ScanResult scanResult);

    /**
     * Called after each scan window has been stopped and before any next scan is posted.
     */
    public abstract void onScanFinished();

    public void log(int priority, String tag, String message)
    {
        if (logger != null)
        {
            logger.log(priority, tag, message);
        }
    }

    public BleLocationService(Context context, String serviceCode)
    {
        super(context, serviceCode);
        continuousMode = false;
        // new Handler() with no Looper argument needs a Looper on the calling thread, which the
        // main thread has.
        handler = new Handler();
        scanDuration = pauseInterval = Long.valueOf(2000L);
        scanTimeout = Long.valueOf(Long.MAX_VALUE);
        maxDistance = Long.valueOf(Long.MAX_VALUE);
        scanning = false;
        this.context = context;
        logger = new AppLogger(context);
        logger.initialize();
        peripheralCallback = new BluetoothPeripheralCallback() {
        };
        centralCallback = new BluetoothCentralManagerCallback() {

            @Override
            public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult)
            {
                BleLocationService.this.onPeripheralDiscovered(peripheral, scanResult);
            }

        };
        centralManager = new BluetoothCentralManager(context, centralCallback, new Handler(Looper.getMainLooper()));
        log(Log.INFO, "BLELocationService", "service initialized!");
    }

    /**
     * Posts the stop first and then starts scanning. Trace with scanCount 3 and pauseInterval
     * 2000: after scans 1 and 2 the next scan is posted with delay 0, and after scan 3 (3 % 3 ==
     * 0) it waits 2000 ms.
     */
    private void scheduleScan()
    {
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                scanning = false;
                centralManager.stopScan();
                onScanFinished();
                if (continuousMode)
                {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            scheduleScan();
                        }

                    }, ++scansDone % scanCount == 0 ? pauseInterval.longValue() : 0L);
                }
            }

        }, scanDuration.longValue());
        scanning = true;
        centralManager.scanForPeripherals();
    }

    @Override
    public void onStart()
    {
        log(Log.INFO, "BLELocationService", "service started!");
        // No scan is started when the central manager is missing.
        if (centralManager != null)
        {
            scheduleScan();
        }
    }

    @Override
    public void onStop()
    {
        // Cleared first so that a stop runnable still running does not post another scan.
        continuousMode = false;
        handler.removeMessages(0);
        centralManager.stopScan();
        log(Log.INFO, "BLELocationService", "service stopped!");
    }

    public boolean isBluetoothAvailable()
    {
        return centralManager != null && centralManager.isBluetoothEnabled();
    }

    protected AppLogger logger;
    protected Context context;
    /**
     * True from scanForPeripherals until the posted stop runs.
     */
    protected boolean scanning;
    BluetoothPeripheralCallback peripheralCallback;
    BluetoothCentralManagerCallback centralCallback;
    BluetoothCentralManager centralManager;
}
