/*
 * A named list type for access points from one scan or parsed string.
 */
package app.wifilocation;

import java.util.ArrayList;

public class ApScanList extends ArrayList<AccessPoint> {

}
