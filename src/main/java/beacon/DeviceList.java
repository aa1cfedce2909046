/*
 * Raw ArrayList type that the beacon code fills with DeviceInfo entries.
 */
package beacon;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class DeviceList extends ArrayList {

}
