/*
 * One observed cell: its cell id, lac and signal value.
 */
package ocid;

public class CellRecord  {
	public int cellId;
	public int lac;
	public int signal;
}
