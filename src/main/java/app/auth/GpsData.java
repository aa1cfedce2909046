/*
 * A DtGps that also carries a text label, empty until set.
 */
package app.auth;

import com.obrolio.entities.datatypes.DtGps;

public class GpsData extends DtGps {

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
