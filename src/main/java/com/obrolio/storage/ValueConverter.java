/*
 * Converts typed GnValue objects from one DataType to another and delivers values to their
 * targets: widgets, "@drawable/" resource names or named variables. convertWithKey is a two-level
 * switch, first on the target type and then on the source type; a pair with no branch returns the
 * input unchanged, and a failed parse returns null. canConvert answers the same question without
 * building values, sometimes by test-parsing the content. setValueToTarget and
 * updateCollectionTarget first unwrap a DtRows value according to the kind of target, then pass
 * the result to setData or updateData, to loadDrawable, or to a variable found through
 * StorageManager. loadDrawable copies the first picture of a value from app storage to a drawable
 * file path.
 */
package com.obrolio.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import app.actions.WidgetActions.TimeZoneMode;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.views.ObjectUtils2;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.util2.DateUtils2;
import app.util2.FileUtils2;
import app.util2.NumberUtils2;

public abstract class ValueConverter {

	/**
	 * Tag passed to every AppLogger.log call in this class, so its log lines can be filtered
	 * together.
	 */
	public static String logTag = "ValueConverter";

	/**
	 * @param newDataType the dataType to convert the value into
	 * @param oldValue the value that should be converted
	 * @return the converted value, the original value if no conversion between the two dataTypes is defined, or null if the conversion failed
	 */
	public static GnValue convert(DataType newDataType, GnValue oldValue){
		// Passes a null key. The key is only read in the ROWS-to-ASSIGNMENT branch, so every other
		// conversion behaves the same through either entry point.
		return convertWithKey(newDataType, oldValue, null);
	}
	
	/**
	 * The key names the column read from each row when ROWS becomes ASSIGNMENT. The result is a
	 * new value, the input itself when no branch matches the type pair, or null when a parse or
	 * cast fails inside a guarded branch.
	 */
	public static GnValue convertWithKey(DataType newDataType, GnValue oldValue, String key) {
		// Starting from the input means any type pair or sub-case that sets nothing falls through
		// and returns oldValue unchanged rather than null.
		GnValue newValue = oldValue;
		// A null input yields null for any target type, before the input's own type is read.
		if (oldValue == null) {
			return null;
		}

		DataType originalDataType = oldValue.getDataType();
		// Equal types return the same instance, not a clone, so callers may share the object with
		// the source.
		if (originalDataType.equals(newDataType)){
			return oldValue;
		}

		// The outer switch picks the target type and each inner switch picks the source type;
		// every inner case only assigns newValue, apart from the early returns that signal
		// failure.
		switch (newDataType) {
		case TEXT:
			switch (originalDataType) {
			case NUMBER:
				DtNumber numberValue = oldValue.getValue(DtNumber.class);
				newValue = new DtText(numberValue.toString());
				break;
			case COUNTER:
				DtCounter counterValue = oldValue.getValue(DtCounter.class);
				newValue = new DtText(counterValue.toString());
				break;
			case GPS:
				DtGps gpsvalue = oldValue.getValue(DtGps.class);
				// Writes latitude and longitude joined by a comma with no space, so 48.1 and 17.1
				// become "48.1,17.1". The GPS-from-TEXT branch splits on that same comma.
				newValue = new DtText(gpsvalue.getLatitude() + "," + gpsvalue.getLongitude());
				break;
			case STATUS:
				DtStatus statusValue = oldValue.getValue(DtStatus.class);
				newValue = new DtText(statusValue.toString());
				break;
			case DATE:
				DtDate dateValue = oldValue.getValue(DtDate.class);
				// DATE, TIME and DATETIME become the decimal text of their stored long, not a
				// formatted date. For example, 86400000 becomes "86400000", which the
				// TEXT-to-NUMBER and TEXT-to-DATE branches can parse back.
				newValue = new DtText(String.valueOf(dateValue.getDate()));
				break;
			case TIME:
				DtTime timeValue = oldValue.getValue(DtTime.class);
				newValue = new DtText(String.valueOf(timeValue.getTime()));
				break;
			case DATETIME:
				DtDateTime datetimeValue = oldValue.getValue(DtDateTime.class);
				newValue = new DtText(String.valueOf(datetimeValue.getDateTime()));
				break;
			case POINTER:
				// A value typed POINTER that is not a DtPointer instance skips this block and is
				// returned unchanged.
				if(oldValue instanceof DtPointer){
					try{
						// isGetPointerValue chooses the text of the pointed-to value over the text
						// of the pointer id. A pointer with no value gives empty text rather than
						// null.
						if(oldValue.isGetPointerValue()){
							DtPointer var = (DtPointer) oldValue;
							if (var.getValue() != null) {
								String resultValue = var.getValueAsString();
								newValue = new DtText(resultValue);
							} else {
								newValue = new DtText("");
							}
						}else{
							DtPointer var = (DtPointer) oldValue;
							String resultValue = var.getId().getText();
							newValue = new DtText(resultValue);
						}
					}catch (Exception e){
						AppLogger.log(LogGroup.ACTION, logTag, "Source value '" + oldValue.toString() + "' is not DtPointer!");
						return null;
					}
				}
				break;
			case LOOKUP:
				// Uses the lookup's own string form; a lookup whose reading throws ends the
				// conversion with null.
				if(oldValue instanceof DtLookup){
					try{
						DtLookup var = (DtLookup) oldValue;
						String resultValue = var.getValueAsString();
						newValue = new DtText(resultValue);
					}catch (Exception e){
						AppLogger.log(LogGroup.ACTION, logTag, "Source value '" + oldValue.toString() + "' is not DtPointer!");
						return null;
					}
				}
				break;
			case PICTURES:
				// Pictures become a single base64 string through convertImageToBase64String. When
				// getValue returns null, the input passes through unchanged.
				if(oldValue.getValue(DtPictures.class) != null){
					DtPictures pictures = oldValue.getValue(DtPictures.class);
					newValue = new DtText(pictures.convertImageToBase64String());
				}
				break;
			default:
				break;
			}
			break;
		case EMAIL:
			switch (originalDataType) {
			// Rebuilds each address from the "name" and "email" keys of the pointed-to DtEmail,
			// copying only the keys present. canConvert accepts this pair only when
			// ObjectUtils2.isEmailValue holds for the pointed value.
			case POINTER: {
				DtEmail email = new DtEmail();
				for(EmailAddress cemail : oldValue.getValue(DtPointer.class).getValue(DtEmail.class).getEmails()){
					EmailAddress free = new EmailAddress();
					if(cemail.containsKey("name")){
						free.setName(cemail.get("name").toString());
					}
					if(cemail.containsKey("email")){
						free.setEmail(cemail.get("email").toString());
					}
					email.getEmails().add(free);
				}
				newValue = email;
				break;
			}
			// Same rebuild as the POINTER case, with the addresses read from the lookup's value.
			case LOOKUP: {
				DtEmail email = new DtEmail();
				for(EmailAddress cemail : oldValue.getValue(DtLookup.class).getValue(DtEmail.class).getEmails()){
					EmailAddress free = new EmailAddress();
					if(cemail.containsKey("name")){
						free.setName(cemail.get("name").toString());
					}
					if(cemail.containsKey("email")){
						free.setEmail(cemail.get("email").toString());
					}
					email.getEmails().add(free);
				}
				newValue = email;
				break;
			}
			// The whole text becomes one address with an empty name, and the text is not checked
			// for address form.
			case TEXT:
				DtEmail email = new DtEmail();
				EmailAddress emailAddress = new EmailAddress();
				emailAddress.setEmail(oldValue.getValue(DtText.class).toString());
				emailAddress.setName("");
				email.getEmails().add(emailAddress);
				newValue = email;
				break;
			default:
				break;
			}
			break;
		case GPS:
			switch (originalDataType) {
			case TEXT:
				DtGps gpsresult = new DtGps();
				// The text must split into exactly two comma-separated parts. "48.1, 17.1" parses
				// after trimming, while "1,2,3" or "48.1" returns null.
				String[] parts = oldValue.getValue(DtText.class).getText().split(",");
				if (parts.length != 2){
					return null;
				}
				double lat, lon;
				try {
					lat = Double.parseDouble(parts[0].trim());
					lon = Double.parseDouble(parts[1].trim());
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				gpsresult.setLatitude(lat);
				gpsresult.setLongitude(lon);
				newValue = gpsresult;
				break;
			default:
				break;
			}
			break;
		case POINTER:
			switch (originalDataType) {
			// For scalar sources, the pointer id is the containing row id when the value came from
			// a row. Otherwise it is the value's own text, so TEXT "abc" outside a row gives id
			// "abc" and a clone of "abc" as the value.
			case NUMBER:
			case COUNTER:
			case DATE:
			case DATETIME:
			case TEXT:
			case ENUM:
				DtPointer pointerResult = new DtPointer();
				if(oldValue.getContainingRow_Id() != null){
					pointerResult.setId(new DtText(oldValue.getContainingRow_Id()));
					pointerResult.setValue(oldValue.clone());
					newValue = pointerResult;
				}else{
					pointerResult.setId(new DtText(oldValue.toString()));
					pointerResult.setValue(oldValue.clone());
					newValue = pointerResult;
				}
				break;
			case EMAIL:
			// The id is the containing row id without a null check, since canConvert requires it
			// for these types. Here oldValue itself is passed to setValue, where the scalar branch
			// passes a clone.
			case PHONENUMBERS:
				DtPointer pointerResult2 = new DtPointer();
				pointerResult2.setId(new DtText(oldValue.getContainingRow_Id()));
				pointerResult2.setValue(oldValue);
				newValue = pointerResult2;
				break;
			default:
				break;
			}
			break;
		case NUMBER:
			switch (originalDataType) {
			// The same id-or-value choice as POINTER-to-TEXT, then parsed as a double. Text that
			// is not numeric returns null, and a non-DtPointer passes through unchanged.
			case POINTER:
				try{
					if(oldValue instanceof DtPointer){
						if(oldValue.isGetPointerValue()){
							String pointerValueString = oldValue.getValue(DtPointer.class).getValueAsString();
							newValue = new DtNumber(Double.parseDouble(pointerValueString));
						}else{
							String pointerValueString = oldValue.getValue(DtPointer.class).getId().getText();
							newValue = new DtNumber(Double.parseDouble(pointerValueString));
						}
					}
				}catch(Exception ex){
					AppLogger.log(LogGroup.ACTION, logTag, "Source value '" + oldValue.toString() + "' is not DtPointer!");
					return null;
				}
				break;
			// The lookup's string form is parsed as a double; a parse failure logs and returns
			// null.
			case LOOKUP:
				try{
					if(oldValue instanceof DtLookup){
						String lookupValueString = oldValue.getValue(DtLookup.class).getValueAsString();
						newValue = new DtNumber(Double.parseDouble(lookupValueString));
					}
				}catch(Exception ex){
					AppLogger.log(LogGroup.ACTION, logTag, "Source value '" + oldValue.toString() + "' is not DtPointer!");
					return null;
				}
				break;
			case COUNTER: {
				// Counter, date, time and datetime values carry a long, which is wrapped as a
				// number without any unit change.
				Long value = oldValue.getValue(DtCounter.class).getLongNumber();
				newValue = new DtNumber(value);
				break;
			}
			case DATE: {
				Long value = oldValue.getValue(DtDate.class).getDate();
				newValue = new DtNumber(value);
				break;
			}
			case TIME: {
				Long value = oldValue.getValue(DtTime.class).getTime();
				newValue = new DtNumber(value);
				break;
			}
			case DATETIME: {
				Long value = oldValue.getValue(DtDateTime.class).getDateTime();
				newValue = new DtNumber(value);
				break;
			}
			// Only text accepted by NumberUtils2.isDecimal is converted, so "12.5" becomes 12.5
			// and "abc" stays as TEXT instead of becoming null.
			case TEXT:
				if(oldValue instanceof DtText){
					String value = ((DtText)oldValue).getText();
					if (NumberUtils2.isDecimal(value)) {
						Double numberValue = Double.valueOf(oldValue.getValue(DtText.class).getText());
						newValue = new DtNumber(numberValue);
					}
				}
				break;
			default:
				break;
			}
			break;
		case COUNTER:
			switch (originalDataType) {
			case NUMBER: {
				// longValue truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
				long value = oldValue.getValue(DtNumber.class).getNumber().longValue();
				newValue = new DtCounter(value);
				break;
			}
			case DATE: {
				long value = oldValue.getValue(DtDate.class).getDate();
				newValue = new DtCounter(value);
				break;
			}
			case TIME: {
				long value = oldValue.getValue(DtTime.class).getTime();
				newValue = new DtCounter(value);
				break;
			}
			case DATETIME: {
				long value = oldValue.getValue(DtDateTime.class).getDateTime();
				newValue = new DtCounter(value);
				break;
			}
			case TEXT:
				if(oldValue instanceof DtText){
					String value = ((DtText)oldValue).getText();
					if (NumberUtils2.isDecimal(value)) {
						// The text is parsed as a double and then truncated, so "7.8" gives the
						// counter 7.
						long longValue = Double.valueOf(oldValue.getValue(DtText.class).getText()).longValue();
						newValue = new DtCounter(longValue);
					}
				}
				break;
			default:
				break;
			}
			break;
		case STATUS:
			switch (originalDataType) {
			case TEXT:
				boolean value = Boolean.parseBoolean(oldValue.getValue(DtText.class).getText());
				newValue = new DtStatus(value);
				break;	
			default:
				break;
			}
			break;
		case DATE:
			switch (originalDataType) {
			case NUMBER: {
				Long value = oldValue.getValue(DtNumber.class).getNumber().longValue();
				// Numeric and time sources are cut to the start of their day with
				// TimeZoneMode.GMT, so any value inside one GMT day maps to that day's first
				// instant.
				value = DateUtils2.startOfDayIn(value, TimeZoneMode.GMT);
				newValue = new DtDate(value);
				break;
			}
			case COUNTER: {
				Long value = oldValue.getValue(DtCounter.class).getLongNumber();
				value = DateUtils2.startOfDayIn(value, TimeZoneMode.GMT);
				newValue = new DtDate(value);
				break;
			}
			case TIME: {
				Long value =  oldValue.getValue(DtTime.class).getTime();
				value = DateUtils2.startOfDayIn(value, TimeZoneMode.GMT);
				newValue = new DtDate(value);
				break;
			}
			case DATETIME: {
				Long value =  oldValue.getValue(DtDateTime.class).getDateTime();
				value = DateUtils2.startOfDayIn(value, TimeZoneMode.GMT);
				newValue = new DtDate(value);
				break;
			}
			case TEXT:
				if(oldValue instanceof DtText){
					String value = ((DtText)oldValue).getText();
					if (NumberUtils2.isDecimal(value)) {
						Long longValue = Double.valueOf(oldValue.getValue(DtText.class).getText()).longValue();
						// The TEXT source uses TimeZoneMode.LOCAL where the other DATE sources use
						// GMT, so the same number given as text and as NUMBER can land on
						// different day starts.
						longValue = DateUtils2.startOfDayIn(longValue, TimeZoneMode.LOCAL);
						newValue = new DtDate(longValue);
					}
				}
				break;
			default:
				break;
			}
			break;
		case TIME:
			switch (originalDataType) {
			// TIME takes the source long unchanged; unlike DATE, no start-of-day step is applied.
			case NUMBER: {
				Long value = oldValue.getValue(DtNumber.class).getNumber().longValue();
				newValue = new DtTime(value);
				break;
			}
			case COUNTER: {
				Long value = oldValue.getValue(DtCounter.class).getLongNumber();
				newValue = new DtTime(value);
				break;
			}
			case DATE: {
				Long value = oldValue.getValue(DtDate.class).getDate();
				newValue = new DtTime(value);
				break;
			}
			case DATETIME: {
				Long value = oldValue.getValue(DtDateTime.class).getDateTime();
				newValue = new DtTime(value);
				break;
			}
			case TEXT:
				if(oldValue instanceof DtText){
					String value = ((DtText)oldValue).getText();
					if (NumberUtils2.isDecimal(value)) {
						Long longValue = Double.valueOf(oldValue.getValue(DtText.class).getText()).longValue();
						newValue = new DtTime(longValue);
					}
				}
				break;
			default:
				break;
			}
			break;
		case DATETIME:
			switch (originalDataType) {
			// DATETIME also takes the source long unchanged, so a DATE keeps its start-of-day
			// instant.
			case NUMBER: {
				Long value = oldValue.getValue(DtNumber.class).getNumber().longValue();
				newValue = new DtDateTime(value);
				break;
			}
			case COUNTER: {
				Long value = oldValue.getValue(DtCounter.class).getLongNumber();
				newValue = new DtDateTime(value);
				break;
			}
			case DATE: {
				Long value = oldValue.getValue(DtDate.class).getDate();
				newValue = new DtDateTime(value);
				break;
			}
			case TIME: {
				Long value = oldValue.getValue(DtTime.class).getTime();
				newValue = new DtDateTime(value);
				break;
			}
			case TEXT:
				if(oldValue instanceof DtText){
					String value = ((DtText)oldValue).getText();
					if (NumberUtils2.isDecimal(value)) {
						Long longValue = Double.valueOf(oldValue.getValue(DtText.class).getText()).longValue();
						newValue = new DtDateTime(longValue);
					}
				}
				break;
			default:
				break;
			}
			break;
		case WEEKDAY:
			switch(originalDataType){
			case DATE:
				DtDate date = oldValue.getValue(DtDate.class);
				// Produces a one-element set holding the weekday that DateUtils2 computes from the
				// stored long.
				EnumSet<DtWeekDay.WeekDays> enumSet = EnumSet.of(DateUtils2.getWeekDay(date.getDate()));
				newValue = new DtWeekDay(enumSet);
				break;
			case DATETIME:
				DtDateTime datetime = oldValue.getValue(DtDateTime.class);
				enumSet = EnumSet.of(DateUtils2.getWeekDay(datetime.getDateTime()));
				newValue = new DtWeekDay(enumSet);
				break;
			case TEXT:
				// The text is matched as a day name by getWeekDayByDayName. With no default case,
				// other source types pass through unchanged.
				EnumSet<DtWeekDay.WeekDays> weekDays = EnumSet.of(DtWeekDay.WeekDays.getWeekDayByDayName(oldValue.getValue(DtText.class).getText()));
				newValue = new DtWeekDay(weekDays);
				break;
			}
			break;
		case AUDIO:
			switch (originalDataType) {
			// Takes the first cell of the first row, in the row's entry iteration order, and casts
			// it to DtAudio. An empty table gives null.
			case ROWS:
				DtAudio audio=null;
				DtRows cRows = (DtRows)oldValue;
				if(!cRows.getRows().isEmpty()){
					audio = (DtAudio) cRows.getRows().get(0).entrySet().iterator().next().getValue();
				}
				newValue= audio;
				break;
			default:
				break;
			}
			break;
		case ROWS:	
			switch (originalDataType) {
			// Wraps the media value as a one-row, one-column table keyed by the value's own column
			// id, storing a clone.
			case VIDEO:
			case AUDIO:
			case PICTURES:
				DtRows rows = new DtRows();
				DtRow dtrow = new DtRow();
				dtrow.put(oldValue.getColumn_Id(), oldValue.clone());
				rows.addRows(Collections.singletonList(dtrow));
				newValue = rows;
				break;
			// Same one-row wrapping as the media case, for documents and signatures.
			case DOCUMENTS:
			case SIGNATURES:
				DtRows documents = new DtRows();
				DtRow toDoc = new DtRow();
				toDoc.put(oldValue.getColumn_Id(), oldValue.clone());
				documents.addRows(Collections.singletonList(toDoc));
				newValue = documents;
				break;
			}
			break;
		case PICTURES:
			switch (originalDataType) {
			case SIGNATURES:
				// Copies the signature media addresses into a new DtPictures; with no addresses
				// the result is an empty DtPictures rather than the input.
				DtSignatures signatures = (DtSignatures) oldValue;
				DtPictures dtPictures = new DtPictures();
				if(!signatures.getMediaAddress().isEmpty()){
					dtPictures.getMediaAddress().addAll(signatures.getMediaAddress());
				}
				newValue = dtPictures;
				break;
			default:
				break;
			}
			break;
		case ASSIGNMENT:
			switch (originalDataType) {
			case ROWS:
				// Reads the cell under the key from each row and turns TEXT, POINTER or LOOKUP
				// cells into id/name items. The ids set keeps the first item per id text, so rows
				// with ids "1", "1", "2" give two items. The continue statements skip to the next
				// row, not out of the inner switch.
				DtAssignment assignment = new DtAssignment();
				Set<String> ids = new HashSet<>();
				for(DtRow row : oldValue.getValue(DtRows.class).getRows()){
					if(row.get(key) != null){
						GnValue value = row.get(key);
						DtAssignmentItem dtassignment = new DtAssignmentItem();
						switch (value.getDataType()) {
						case TEXT:
							// TEXT cells take their id from the same row's "_id" column and their
							// name from the cell text.
							if(ids.contains(row.get("_id").getValue(DtText.class).getText())){
								continue;
							}
							ids.add(row.get("_id").getValue(DtText.class).getText());
							dtassignment.put("id", row.get("_id").getValue(DtText.class));
							dtassignment.put("name", value.getValue(DtText.class));
							assignment.getAssignmentList().add(dtassignment);
							break;
						case POINTER:
							// POINTER cells supply both parts: the pointer id as id and the
							// pointed-to value as name.
							if(ids.contains(value.getValue(DtPointer.class).getId().getText())){
								continue;
							}
							ids.add(value.getValue(DtPointer.class).getId().getText());
							dtassignment.put("id", value.getValue(DtPointer.class).getId());
							dtassignment.put("name", value.getValue(DtPointer.class).getValue());
							assignment.getAssignmentList().add(dtassignment);
							break;
						case LOOKUP:
							// LOOKUP cells use the lookup reference as id and the lookup value as
							// name.
							if(ids.contains(value.getValue(DtLookup.class).getReference().getText())){
								continue;
							}
							ids.add(value.getValue(DtLookup.class).getReference().getText());
							dtassignment.put("id", value.getValue(DtLookup.class).getReference());
							dtassignment.put("name", value.getValue(DtLookup.class).getValue());
							assignment.getAssignmentList().add(dtassignment);
							break;
						default:
							break;
						}
					}
				}
				// An assignment is returned even when no row had a usable cell, giving an empty
				// list.
				newValue = assignment;
				break;
			}
			break;
		case LOOKUP:
			switch (originalDataType) {
			case EMAIL:
			case PHONENUMBERS:
				// The lookup reference is the containing row id, and the value is oldValue itself
				// rather than a clone.
				DtLookup lookup = new DtLookup();
				lookup.setReference(new DtText(oldValue.getContainingRow_Id()));
				lookup.setValue(oldValue);
				newValue = lookup;
				break;
			case NUMBER:
			case COUNTER:
			case DATE:
			case DATETIME:
			case TEXT:
			case ENUM:
				// Scalars are stored as their text form, whereas POINTER keeps a clone of the
				// typed value.
				DtLookup el = new DtLookup();
				el.setReference(new DtText(oldValue.getContainingRow_Id()));
				el.setValue(new DtText(oldValue.toString()));
				newValue = el;
				break;
			}
			break;
		default:
			break;
		}

		return newValue;
	}

	/**
	 * Conversion check without actual conversion
	 * @param newDataType the dataType to convert the value into
	 * @param value the value that should be converted
	 * @return true if conversion is possible, false if conversion is impossible
	 */
	public static boolean canConvert(DataType newDataType, GnValue value){
		// A null value may take any type, matching convertWithKey, which turns a null input into
		// null.
		if (value == null) {
			return true; // let's allow null values to set their datatype to new datatype
		}

		DataType originalDataType = value.getDataType();
		
		// A value without a type cannot be matched to any branch.
		if (originalDataType == null) {
			return false;
		}
		// DataType values are enum constants, so == has the same result as the equals check in
		// convertWithKey.
		if (originalDataType == newDataType) {
			return true;
		}

		// Most pairs are answered from the types alone. Some inspect content: POINTER and LOOKUP
		// to EMAIL check the referenced value, POINTER, LOOKUP and TEXT to NUMBER try a parse, and
		// most sources for LOOKUP and POINTER need a containing row id.
		switch (newDataType) {
		case TEXT:
			switch(originalDataType){
			case NUMBER:
			case COUNTER:
			case STATUS:
			case DATE:
			case TIME:
			case DATETIME:
			case GPS:
			case POINTER:
			case LOOKUP:
			case PICTURES:
				return true;
			default:
				return false;
			}
		case EMAIL:
			switch (originalDataType) {
			case TEXT:
				return true;
			case POINTER:
				if(ObjectUtils2.isEmailValue(value.getValue(DtPointer.class).getValue())){
					return true;
				}
				return false;
			case LOOKUP:
				if(ObjectUtils2.isEmailValue(value.getValue(DtLookup.class).getValue())){
					return true;
				}
				return false;
			default:
				return false;
			}
		case NUMBER:
			switch (originalDataType) {
			case COUNTER:
			case DATE:
			case TIME:
			case DATETIME:
				return true;
			case POINTER:
				try{
					// The parse is actually run and its result discarded. A failure prints the
					// stack trace and answers false. The pointer's value string is used here
					// whatever isGetPointerValue says.
					Double.parseDouble(value.getValue(DtPointer.class).getValueAsString());
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			case LOOKUP:
				try{
					Double.parseDouble(value.getValue(DtLookup.class).getValueAsString());
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			case TEXT:
				try{
					// The test uses Double.parseDouble, while convertWithKey gates this pair on
					// NumberUtils2.isDecimal.
					Double.parseDouble(value.getValue(DtText.class).getText());
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			default:
				return false;
			}
		case COUNTER:
			switch (originalDataType) {
			case NUMBER:
			case DATE:
			case TIME:
			case DATETIME:
			case TEXT:
				return true;
			default:
				return false;
			}
		case STATUS:
			switch (originalDataType) {
			case TEXT:
				return true;	
			default:
				return false;
			}
		case DATE:
			switch (originalDataType) {
			case NUMBER:
			case COUNTER:
			case DATETIME:
				return true;
			default:
				return false;
			}
		case TIME:
			switch (originalDataType) {
			case NUMBER:
			case COUNTER:
				return true;
			default:
				return false;
			}
		case DATETIME:
			switch (originalDataType) {
			case NUMBER:
			case COUNTER:
			case DATE:
			case TIME:
				return true;
			default:
				return false;
			}
		case WEEKDAY:
			switch(originalDataType){
			case DATE:
			case DATETIME:
			case TEXT:
				return true;
			default:
				return false;
			}
		case AUDIO:
			switch (originalDataType) {
			case ROWS:
				return true;
			default:
				return false;
			}
		case ROWS:
			switch (originalDataType) {
			case VIDEO:
			case AUDIO:
			case PICTURES:
				return true;
			case DOCUMENTS:
			case SIGNATURES:
				return true;
			default:
				return false;
			}
		case PICTURES:
			switch (originalDataType) {
			case SIGNATURES:
				return true;
			default:
				return false;
			}
		case ASSIGNMENT:
			switch (originalDataType) {
			case ROWS:
			case NUMBER:
			case COUNTER:
			case DATE:
			case TIME:
			case DATETIME:
			case TEXT:
				return true;
			default:
				return false;
			}
		case LOOKUP:
			switch (originalDataType) {
			case TEXT:
				// TEXT becomes LOOKUP only when it came from stored data: column "_id" or
				// "$tableId", or a containing row id. A TEXT value in column "name" with no row id
				// logs and answers false.
				if(value.getColumn_Id() != null && (value.getColumn_Id().equals("_id") || value.getColumn_Id().equals("$tableId") || value.getContainingRow_Id() != null)){
					return true;
				}else{
					AppLogger.log(LogGroup.ACTION, logTag, "TEXT can only be converted to LOOKUP if value originates from database");
					return false;
				}
			case NUMBER:
			case COUNTER:
			case DATE:
			case DATETIME:
			case EMAIL:
			case PHONENUMBERS:
			case ENUM:
				// These sources need a containing row id because convertWithKey uses it as the
				// lookup reference.
				if(value.getContainingRow_Id() != null){
					return true;
				}else{
					return false;
				}
			default:
				return false;
			}
		case POINTER:
			switch (originalDataType) {
			case NUMBER:
			case COUNTER:
			case DATE:
			case DATETIME:
			case EMAIL:
			case PHONENUMBERS:
			case ENUM:
				// POINTER needs the row id for the same reason. TEXT is always accepted, since
				// convertWithKey falls back to the text itself as the id.
				if(value.getContainingRow_Id() != null){
					return true;
				}else{
					return false;
				}
			case TEXT:
				return true;
			default:
				return false;
			}
		default:
			break;
		}	

		// Target types without a case in the switch above reach this line and are refused.
		return false;
	}

	public static void loadDrawable(Object colLink, GnValue data){
		if ((colLink instanceof String) && (((String) colLink).startsWith("@drawable/"))) {
			String uri = ResourceManager.getInstance().getDrawablePath(colLink.toString());
			// replace changes every "null" in the path, not only the ending, so ".../iconnull"
			// becomes ".../icon.png".
			if (uri.endsWith("null")) {
				uri = uri.replace("null", ".png");
			}
			if (data != null) {
				if (data instanceof DtPictures) {
					DtPictures dtpicture = (DtPictures)data;
					if (dtpicture.getMediaAddress().size() > 0) {
						FileInfo info = dtpicture.getMediaAddress().get(0).getFileInfo();
						NamedFilterInputStream inputStrem = StorageManager.getInstance()
								.getAppStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
								.getFileById(data.getContainingRow_Id(), info.getId());
						// A missing file leaves the drawable path untouched.
						if (inputStrem != null) {
							try {
								Drawable d = Drawable.createFromStream(inputStrem, inputStrem.getName());
								// Only bitmap drawables are saved; a decoded drawable of another
								// kind is dropped.
								if (d instanceof BitmapDrawable) {
									FileUtils2.saveBitmap(uri, ((BitmapDrawable)d).getBitmap());
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							finally {
								try {
									inputStrem.close();
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Works in two phases. A DtRows value is first narrowed according to the target, then the
	 * result is sent to a widget, a drawable path or a named variable. Values that are not DtRows,
	 * and null, skip the first phase.
	 */
	public static void setValueToTarget(Object targetObject, GnValue value){
		if (value != null) {
			if (value instanceof DtRows) {

				DtRows rows  = value.getValue(DtRows.class);
				// List, table, drop-down and autocomplete widgets take the whole table.
				if ((targetObject instanceof GnListView)
						|| (targetObject instanceof GnExpandableListView)
						|| (targetObject instanceof GnTableView)
						|| (targetObject instanceof GnDropDown)
						|| (targetObject instanceof GnAutoCompleteTextView)){
					//zanechat ako je
					value = rows;
				} else if (targetObject instanceof Variable) {
					//ak je rows na presun do ineho rows, zanechat ako to je, ak je rows a ide to natvrdo do variable (typ nie rows), 
					//tak treba vytiahnut podla column_id hodnotu
					Variable dataTarget = (Variable) targetObject;
					DtRowsColumn converted = new DtRowsColumn();
					// A ROWSCOLUMN variable receives one entry per row, read from the column named
					// by the DtRows value's own column id.
					if (dataTarget.getDataType() == DataType.ROWSCOLUMN){
						// Without a declared column type, every row's cell is cloned with no type
						// check.
						if(dataTarget.getColumnType() == null){
							for(int i = 0; rows.getRows().size() > i; i++){
								converted.getRowsColumn().add(rows.getRows().get(i).get(value.getColumn_Id()).clone());
							}
							value = converted;
						}else{
							// With a declared column type, only cells of that type are kept. For a
							// NUMBER column over cells 1, "x" and 2, the result is [1, 2], and "x"
							// is logged and dropped.
							switch (dataTarget.getColumnType()) {
							case TEXT:
								for(int i = 0; rows.getRows().size() > i; i++){
									GnValue convertvalue = rows.getRows().get(i).get(value.getColumn_Id());
									if(dataTarget.getColumnType() == convertvalue.getDataType()){
										converted.getRowsColumn().add(convertvalue.clone());
									}else{
										AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
									}
								}
								value = converted;
								break;
							case ASSIGNMENT:
								// Each non-null cell is read as a DtAssignment, or as a raw item
								// collection when that throws, and every item's "name" is added as
								// text. The list is cleared per row, so only that row's items are
								// added each time.
								DtAssignment assign = new DtAssignment();
								for(int i = 0; rows.getRows().size() > i; i++){
									if(rows.getRows().get(i).get(value.getColumn_Id()) != null){
										assign.getAssignmentList().clear();
										try{
											assign.getAssignmentList().addAll(rows.getRows().get(i).get(value.getColumn_Id()).getValue(DtAssignment.class).getAssignmentList());
										}catch(Exception ex){
											assign.getAssignmentList().addAll((Collection<? extends DtAssignmentItem>) rows.getRows().get(i).get(value.getColumn_Id()));
										}
										for(DtAssignmentItem item : assign.getAssignmentList()){
											if(item != null){
												converted.getRowsColumn().add(new DtText(item.get("name").toString()));
											}
										}
									}
								}
								value = converted;
								break;
							case NUMBER:
								for(int i = 0; rows.getRows().size() > i; i++){
									GnValue convertvalue = rows.getRows().get(i).get(value.getColumn_Id());
									if(dataTarget.getColumnType() == convertvalue.getDataType()){
										converted.getRowsColumn().add(convertvalue.clone());
									}else{
										AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
									}
								}
								value = converted;
								break;
							case POINTER:
								for(int i = 0; rows.getRows().size() > i; i++){
									GnValue convertvalue = rows.getRows().get(i).get(value.getColumn_Id());
									if(dataTarget.getColumnType() == convertvalue.getDataType()){
										converted.getRowsColumn().add(convertvalue.clone());
									}else{
										AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
									}
								}
								value = converted;
								break;
							case LOOKUP:
								for(int i = 0; rows.getRows().size() > i; i++){
									GnValue convertvalue = rows.getRows().get(i).get(value.getColumn_Id());
									if(dataTarget.getColumnType() == convertvalue.getDataType()){
										converted.getRowsColumn().add(convertvalue.clone());
									}else{
										AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
									}
								}
								value = converted;
								break;
							default:
								// Other column types yield an empty DtRowsColumn, not the original
								// table.
								value = converted;
								break;
							}
						}
					}else if (dataTarget.getDataType() == DataType.ROWS){
						// A ROWS variable takes the table as it is.
						value = rows;
					}else{
						// A variable of any other type takes the cell under the column id from the
						// first row.
						value = rows.getRows().get(0).get(value.getColumn_Id());
					}
				} else {
					//ak je do normalneho objektu, tak vytiahnut z rows
					value = rows.getRows().get(0).get(value.getColumn_Id());
				}
			}
		}

		// Widgets get setData, "@drawable/" strings go to loadDrawable, and strings with the
		// variable prefix update the named variable. Any other target receives nothing.
		if (targetObject instanceof GnWidgetDataChanges){
			GnWidgetDataChanges uWidget = (GnWidgetDataChanges)targetObject;
			uWidget.setData(value);
		} else if ((targetObject instanceof String) && (((String) targetObject).startsWith("@drawable/"))) {
			loadDrawable(targetObject, value);
		} else if ((targetObject instanceof String) && (((String) targetObject).startsWith(ResourcePaths.VARIABLE_PREFIX))) {
			// The variable name is the target string with every occurrence of the prefix removed.
			Variable variable = StorageManager.getInstance().getVariables().get(targetObject.toString().replace(ResourcePaths.VARIABLE_PREFIX, ""));
			variable.setData(value);
		}
	}
	
	/**
	 * Follows the same unwrapping as setValueToTarget, with value as the target and action as the
	 * data. It ends in updateData on collection widgets or named variables instead of setData, and
	 * has no drawable branch. Its log text still names setValueToTarget.
	 */
	public static void updateCollectionTarget(Object value, GnValue action) {
				if (action != null) {
					if (action instanceof DtRows) {

						DtRows rows  = action.getValue(DtRows.class);
						// Collection widgets keep the whole table, as in setValueToTarget.
						if ((value instanceof GnListView)
								|| (value instanceof GnExpandableListView)
								|| (value instanceof GnTableView)
								|| (value instanceof GnDropDown)
								|| (value instanceof GnAutoCompleteTextView)){
							//zanechat ako je
							action = rows;
						} else if (value instanceof Variable) {
							//ak je rows na presun do ineho rows, zanechat ako to je, ak je rows a ide to natvrdo do variable (typ nie rows), 
							//tak treba vytiahnut podla column_id hodnotu
							Variable dataTarget = (Variable)value;
							DtRowsColumn converted = new DtRowsColumn();
							// A ROWSCOLUMN variable gets one entry per row, read from the column
							// named by action's column id.
							if (dataTarget.getDataType() == DataType.ROWSCOLUMN){
								if(dataTarget.getColumnType() == null){
									for(int i = 0; rows.getRows().size() > i; i++){
										converted.getRowsColumn().add(rows.getRows().get(i).get(action.getColumn_Id()).clone());
									}
									action = converted;
								}else{
									switch (dataTarget.getColumnType()) {
									case TEXT:
										for(int i = 0; rows.getRows().size() > i; i++){
											GnValue convertvalue = rows.getRows().get(i).get(action.getColumn_Id());
											// Only cells matching the declared column type are
											// cloned in; others are logged and skipped.
											if(dataTarget.getColumnType() == convertvalue.getDataType()){
												converted.getRowsColumn().add(convertvalue.clone());
											}else{
												AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
											}
										}
										action = converted;
										break;
									case ASSIGNMENT:
										DtAssignment assign = new DtAssignment();
										for(int i = 0; rows.getRows().size() > i; i++){
											if(rows.getRows().get(i).get(action.getColumn_Id()) != null){
												// As in setValueToTarget, the cell is read as a
												// DtAssignment first. If that throws, it is treated
												// as a raw collection of items.
												assign.getAssignmentList().clear();
												try{
													assign.getAssignmentList().addAll(rows.getRows().get(i).get(action.getColumn_Id()).getValue(DtAssignment.class).getAssignmentList());
												}catch(Exception ex){
													assign.getAssignmentList().addAll((Collection<? extends DtAssignmentItem>) rows.getRows().get(i).get(action.getColumn_Id()));
												}
												for(DtAssignmentItem item : assign.getAssignmentList()){
													if(item != null){
														converted.getRowsColumn().add(new DtText(item.get("name").toString()));
													}
												}
											}
										}
										action = converted;
										break;
									case NUMBER:
										for(int i = 0; rows.getRows().size() > i; i++){
											GnValue convertvalue = rows.getRows().get(i).get(action.getColumn_Id());
											if(dataTarget.getColumnType() == convertvalue.getDataType()){
												converted.getRowsColumn().add(convertvalue.clone());
											}else{
												AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
											}
										}
										action = converted;
										break;
									case POINTER:
										for(int i = 0; rows.getRows().size() > i; i++){
											GnValue convertvalue = rows.getRows().get(i).get(action.getColumn_Id());
											if(dataTarget.getColumnType() == convertvalue.getDataType()){
												converted.getRowsColumn().add(convertvalue.clone());
											}else{
												AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
											}
										}
										action = converted;
										break;
									case LOOKUP:
										for(int i = 0; rows.getRows().size() > i; i++){
											GnValue convertvalue = rows.getRows().get(i).get(action.getColumn_Id());
											if(dataTarget.getColumnType() == convertvalue.getDataType()){
												converted.getRowsColumn().add(convertvalue.clone());
											}else{
												AppLogger.log(LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + convertvalue.getDataType() +") is trying to be stored in rowsColumn (" + dataTarget.getColumnType() +") variable!");
											}
										}
										action = converted;
										break;
									default:
										// Unlisted column types give an empty DtRowsColumn.
										action = converted;
										break;
									}
								}
							}else if (dataTarget.getDataType() == DataType.ROWS){
								action = rows;
							}else{
								// Variables of other types take the first row's cell under the
								// column id.
								action = rows.getRows().get(0).get(action.getColumn_Id());
							}
						} else {
							//ak je do normalneho objektu, tak vytiahnut z rows
							action = (rows.getRows().get(0).get(action.getColumn_Id()));
						}
					}
				}
				// Collection widgets get updateData, and variable-prefixed strings update the
				// variable found by name through the same interface. Other targets receive
				// nothing.
				if (value instanceof GnCollectionWidgetDataChanges){
					GnCollectionWidgetDataChanges uWidget = (GnCollectionWidgetDataChanges)value;
					uWidget.updateData(action);
				} else if ((value instanceof String) && (((String) value).startsWith(ResourcePaths.VARIABLE_PREFIX))) {
					// The name is the target string with every occurrence of the variable prefix
					// removed, looked up in StorageManager's variables.
					Variable variable = StorageManager.getInstance().getVariables().get(value.toString().replace(ResourcePaths.VARIABLE_PREFIX, ""));
					((GnCollectionWidgetDataChanges) variable).updateData(action);
				}
	}

}
