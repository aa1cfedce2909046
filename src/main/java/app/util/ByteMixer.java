/*
 * Builds a four-byte array from a four-byte input and a second byte array.
 */
package app.util;

public abstract class ByteMixer {

    public static byte[] mergeBytes(byte[] basicBytes, byte[] sysAppPasswdBytes) {
        // Input of any length other than four yields null.
        if (basicBytes.length != 4) {
            return null;
        }

        byte[] mergedBytes = new byte[4];
        int j = 0;

        // The middle slots copy basicBytes[0] and [1]. Each outer slot takes the second array's
        // byte at that index when basicBytes there is even, or that array's last byte if it is too
        // short; otherwise it takes basicBytes[j]. E.g. {1,5,7,4} with {9,8} gives {1,1,5,8}, and
        // odd negative bytes count as odd.
        for (int i = 0; i < 4; i++) {
            if (i != 0 && i != 3) {
                mergedBytes[i] = basicBytes[j];
                j++;
            } else {
                // the outer positions take a password byte when the basic byte there is even
                if (basicBytes[i] % 2 == 0) {
                    if (sysAppPasswdBytes.length <= i) {
                        mergedBytes[i] = sysAppPasswdBytes[sysAppPasswdBytes.length - 1];
                    } else {
                        mergedBytes[i] = sysAppPasswdBytes[i];
                    }
                } else {
                    mergedBytes[i] = basicBytes[j];
                }
            }
        }
        return mergedBytes;
    }

}
