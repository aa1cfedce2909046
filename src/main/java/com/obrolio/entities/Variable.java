package com.obrolio.entities;

import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.log.AppLogger;

/**
 * Named variable holding one GnValue of a declared dataType. Incoming values of another type are
 * converted to it when possible.
 */
public class Variable implements GnWidgetDataChanges, GnCollectionWidgetDataChanges {

	public static final String TAG = Variable.class.getName();
	
	private String id;
	private DataType dataType;
	private DataType columnType;
	private boolean isPersistent = false;
	private GnValue value;
	private GnValue defaultValue;
	/**
	 * Public and settable directly as well as through setGetPointerValue. When true, getData marks
	 * the returned value as a pointer value.
	 */
	public boolean getPointerValue;
	private String format = null;
	protected GnValue gnWrapper = null;
	
	/**
	 * Puts the data passed to this variable into this variable. It expects the data passed
	 * to have the same data type as this this variable! Works only for data types
	 * PICTURES, SIGNATURES and ROWS. Pictures and signatures can get several inputs from
	 * the GnWidget, which have to be added to this variable - finally the variable
	 * contains a list of all the passed pictures/signatures. Rows are appended to the
	 * existing rows.
	 * @param data the data to add
	 * @return false if the data type of this variable doesn't support adding
	 */
	@Override
	public boolean addData(GnValue data) {
		// An empty variable just takes the data. True is returned even if setData rejects the
		// data.
		if(value == null) {
			setData(data);
			return true;
		}
		else if(data == null) {
			return true;
		}
		
		// Only ROWS, PICTURES and SIGNATURES accumulate. Every other type logs the attempt and
		// leaves the value unchanged.
		switch (getDataType()) {
			case ROWS:
				// Appends in place to the existing DtRows instance; no new object is created.
				this.value.getValue(DtRows.class).addRows(data.getValue(DtRows.class).getRows());
				return true;
			case PICTURES:
				// put the path to the newly added picture/signature into this variable
				// the current variable list of pictures/signatures (pictures and signatures
				// in the data type DtPictures and DtSignatures are stored in a list!) must
				// be copied completely, then the new one must be added - resetting the list
				// of pictures would result in losing all the pictures taken before this one!
				DtMedia pictures = new DtPictures();
				// Both value and data are cast to DtMedia, so passing a non-media value here
				// throws ClassCastException. Existing entries come first, then the new ones.
				pictures.getMediaAddress().addAll(((DtMedia)value).getMediaAddress());
				pictures.getMediaAddress().addAll(((DtMedia)data).getMediaAddress());
				value = pictures;				
				return true;
			case SIGNATURES:
				// put the path to the newly added picture/signature into this variable
				// the current variable list of pictures/signatures (pictures and signatures
				// in the data type DtPictures and DtSignatures are stored in a list!) must
				// be copied completely, then the new one must be added - resetting the list
				// of pictures would result in losing all the pictures taken before this one!
				DtMedia signatures = new DtSignatures();
				signatures.getMediaAddress().addAll(((DtMedia)value).getMediaAddress());
				signatures.getMediaAddress().addAll(((DtMedia)data).getMediaAddress());
				value = signatures;				
				return true;
			default:
				AppLogger.log(
						AppLogger.LogGroup.GNVALUE,
						TAG,
						"addData() (id: " + this.id + ", dataType: " + getDataType() + "): " +  data);
				return false; // for any other data types - do NOT add!
		}		
	}

	@Override
	public GnValue getData() {
		if (value == null) {
			return null;
		}

		// getData changes the stored value on each call (format, wrapper attributes, pointer flag)
		// and returns that same instance, not a copy.
		if(value instanceof DtWithFormat && this.format != null) {
			((DtWithFormat)value).setFormat(format);
		}
		if (gnWrapper != null) {
			value.copyAllAttributesExceptValue(gnWrapper);
		}
		if(isGetPointerValue()) {
			value.setIsGetPointerValue(true);
		}

		AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + this.id + ", dataType: " + getDataType() + "): " + (value != null ? value.toString() : null));
		return value;
	}
	
	/**
	 * Returns a clone so that callers changing the result cannot alter the stored default.
	 */
	public GnValue getDefaultValue() {
		if (defaultValue != null) {
			return defaultValue.clone();
		}
		
		return null;
	}

	@Override
	public boolean setData(GnValue data) {
		// Null clears both the value and the wrapper and reports false.
		if(data == null) {
			gnWrapper = null;
			value = null;
			return false;
		}

		// ! this HAS to be setted before the value is converted,
		// otherwise the attributes may be lost in the columns or forms !
		if(data.getDataType() == DataType.POINTER && this.dataType == DataType.TEXT) {
			data = ValueConverter.convert(DataType.TEXT, data);
		}
		// Keeps the incoming data, not the converted value, so getData can copy its attributes
		// onto value later. It is replaced even when the conversion below fails.
		gnWrapper = data;

		if (this.dataType != data.getDataType()) {
			if (ValueConverter.canConvert(this.dataType, data)) {
				GnValue c = ValueConverter.convert(this.dataType, data);

				// If conversion yields null, the previous value is kept but true is still
				// returned.
				if (c != null) {
					value = c; // this value is converted from the data type passed,
					// in case it was evaluated successfully!
				}
				// else: value stays the same
				AppLogger.log(
						AppLogger.LogGroup.GNVALUE,
						TAG,
						"setData() (id: " + this.id + ", dataType: " + getDataType() + "): " + (value != null ? value.toString() : null));
				
				return true;
			}
			else {
				AppLogger.log(
						AppLogger.LogGroup.EXCEPTION,
						TAG,
						"Unable to set the " + data.getDataType() + " data into the variable " + this.id + ", which is of type " + this.dataType + " !!!");
				// value is unchanged here, but gnWrapper already points at the rejected data.
				return false;
			}
		}
		else { // data types are the same - no conversion required
			value = data;
			AppLogger.log(
					AppLogger.LogGroup.GNVALUE,
					TAG,
					"setData() (id: " + this.id + ", dataType: " + getDataType() + "): " + (value != null ? value.toString() : null));
			return true;
		}
	}

	public DataType getColumnType() {
		return columnType;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}
	
	public String getFormat() {
		return format;
	}

	public String getId() {
		return id;
	}
	
	public boolean isGetPointerValue() {
		return getPointerValue;
	}

	public boolean isPersistent() {
		return isPersistent;
	}

	public void setColumnType(DataType columnType) {
		this.columnType = columnType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public void setDefaultValue(GnValue defaultValue) {
		this.defaultValue = defaultValue;
	}


	public void setFormat(String format) {
		this.format = format;
	}

	public void setGetPointerValue(boolean getPointerValue) {
		this.getPointerValue = getPointerValue;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}
	/**
	 * A variable has no rendered rows, so a partial update of its rows (ValueConverter, for a
	 * rows variable as target) simply takes the new value.
	 */
	@Override
	public void updateData(GnValue newData) {
		setData(newData);
	}
}
