/*
 * A raw ArrayList that holds the CellRecord entries of one cell scan.
 */
package ocid;

import java.util.ArrayList;

public class CellList extends ArrayList {

}
