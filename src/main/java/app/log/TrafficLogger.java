/*
 * Formats the app's cumulative received and sent byte counts in binary units and logs them with a
 * caller-supplied note.
 */
package app.log;

import android.net.TrafficStats;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public abstract class TrafficLogger {

    private static final String tag = "TrafficLogger";

    public static String formatBytes(long bytes) {

        // Long.MIN_VALUE has no positive counterpart, so it is mapped to Long.MAX_VALUE instead of
        // being passed to Math.abs.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);

        if (absB < 1024) {
            return bytes + " B";
        }

        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");

        // Each step divides by 1024 and moves the unit letter on from K. The loop stops one step
        // short, so the division below supplies the final step as a fraction with two decimals.
        for (int i = 40; i >= 0 && absB > 1152865209611504844L >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }

        value *= Long.signum(bytes);
        return String.format("%.2f %cB", value / 1024.0, ci.current());

    }

    public static void logTrafficStats(String message) {

       int uid = android.os.Process.myUid();

        long rx =  TrafficStats.getUidRxBytes(uid);
        long tx =  TrafficStats.getUidTxBytes(uid);

        String formattedTx = formatBytes(tx);
        String formattedRx = formatBytes(rx);
        String formattedTotal = formatBytes(rx + tx);

        AppLogger.log(AppLogger.LogGroup.TRAFFIC, tag, "Since install, received: " + formattedRx +
                " , transmitted: " + formattedTx + ", total: " + formattedTotal + " " + message);

    }

}
