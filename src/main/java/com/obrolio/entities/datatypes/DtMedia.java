/*
 * Base for media values that hold an ordered list of MediaAddress entries. Subclasses supply the
 * data type and the JSON round trip. This class supplies the list, the two text forms and loading
 * of the first entry's bytes as Base64.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class DtMedia extends GnValue {
	/**
	 * Stored by reference: a list passed to the constructor or setter is kept as is, not copied.
	 */
	private List<MediaAddress> mediaAddresses;
	
	protected DtMedia() {
		mediaAddresses = new ArrayList<MediaAddress>();
	}
	
	protected DtMedia(List<MediaAddress> mediaAddresses) {
		this.mediaAddresses = mediaAddresses;
	}
	
	@Override
	public DataType getDataType() {
		return null;
	}
	
	@Override
	public abstract String dtToJsonString();
	
	@Override
	public abstract GnValue dtFromJsonString(String jsonstr);
	
	/**
	 * Only the first address is read. A PATH source is read from the local file system, and any
	 * other source is fetched from the current app's storage. On any exception, including an empty
	 * list, the stack trace is printed and null is returned.
	 */
	public String convertImageToBase64String() {
		try {
			MediaAddress mediaAddress = this.mediaAddresses.get(0);
			if (mediaAddress.getSourceType() == MediaAddress.MediaSourceType.PATH) {
				String imgPath = mediaAddress.getMediaAddress();
				
				
				try (FileInputStream in = new FileInputStream(imgPath)) {
					byte[] bytes = IOUtils.toByteArray(in);
					return Base64.getEncoder().encodeToString(bytes);
				}
			}
			else {
				// Uses the id of the attached file info when present, and otherwise the raw
				// address string, as the file id.
				String fileId = (mediaAddress.getFileInfo() != null) ? 
						mediaAddress.getFileInfo().getId() : mediaAddress.getMediaAddress();
				byte[] fileToByte = IOUtils.toByteArray(StorageManager.getManager()
						.getAppStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
						.getFileById(fileId, fileId));
				return Base64.getEncoder().encodeToString(fileToByte);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public List<MediaAddress> getMediaAddress() {
		return this.mediaAddresses;
	}
	
	public void setMediaAddress(List<MediaAddress> mediaAddresses) {
		this.mediaAddresses = mediaAddresses;
	}
	
	@Override
	public String toString() {
		// Each address is followed by a newline. A null list gives an empty string.
		String str = "";
		List<MediaAddress> mediaAddresses = getMediaAddress();
		if (mediaAddresses != null) {
			for (MediaAddress ma : getMediaAddress()) {
				str += ma.getMediaAddress() + "\n";
			}
		}
		return str;
	}

	@Override
	public String uniqueToString() {
		return this.mediaAddresses.toString();
	}

	@Override
	public GnValue clone() {
		return null;
	}
}
