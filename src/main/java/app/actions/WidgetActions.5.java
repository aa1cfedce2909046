package app.actions;

import android.view.View;
import app.actionconfig.Action;
import app.log.AppLogger;
import app.util2.StringHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * Widget-level actions. copyData copies a widget's value, or one row, column or entry of it, into
 * another widget, converting data types where ValueConverter allows.
 */
public class WidgetActions {

	private static String logTag = "c5.j";

	/**
	 * Returns false when a widget is missing, when the source value or its type is null, when id
	 * brackets are malformed, or when a column or index does not fit the source or target.
	 * Otherwise it returns true.
	 */
	public boolean copyData(Action action, View v) {
		String sourceWidgetId = null;
		String targetWidgetId = null;
		String actionType = "set"; // "set" or "update"
		// Parameters come as "source,target", or as "actionType;source,target" where the first
		// field before the semicolon picks "set" or "update". For example, "update;A,B" copies A
		// into B by update. Without a semicolon the text needs at least two comma fields.
		if (action.getParameters().contains(";")) {
			String[] sourceAndTarget = action.getParameters().split(";");
			String source = StringHelper.elementAt(sourceAndTarget, 0);
			String target = StringHelper.elementAt(sourceAndTarget, 1);
			actionType = StringHelper.elementAt(source.split(","), 0);
			sourceWidgetId = StringHelper.elementAt(target.split(","), 0);
			targetWidgetId = StringHelper.elementAt(target.split(","), 1);
		} else {
			sourceWidgetId = action.getParameters().split(",")[0];
			targetWidgetId = action.getParameters().split(",")[1];
		}
		AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "actionType", actionType);
		GnWidgetDataChanges sourceWidget = findWidget(action, v, sourceWidgetId);
		GnWidgetDataChanges targetWidget = findWidget(action, v, targetWidgetId);
		if (targetWidget != null && sourceWidget != null) {
			// A widget id that uses brackets must contain exactly two opening ones, as in
			// "id(x)(y)". "id(x)" alone aborts.
			if(sourceWidgetId.contains("(") && StringUtils.countMatches(sourceWidgetId, "(") != 2) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: if column or index or both is used always both brackets need to be used ()().Aborting.");
				return false;
			}
			if(targetWidgetId.contains("(") && StringUtils.countMatches(targetWidgetId, "(") != 2) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: if column or index or both is used always both brackets need to be used ()().Aborting.");
				return false;
			}
			int indexSource = parseIntArgument(action, v, sourceWidgetId);
			int indexTarget = parseIntArgument(action, v, targetWidgetId);
			String columnSource = resolveStringArgument(action, v, sourceWidgetId);
			String columnTarget = resolveStringArgument(action, v, targetWidgetId);
			GnValue sourceValue = sourceWidget.getData();
			GnValue targetValue = targetWidget.getData(); // for target widget
			GnValue originalTargetValue;
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: indexSource "+indexSource+", indexTarget "+indexTarget+", columnSource "+columnSource+", columnTarget "+columnTarget);
			if (sourceValue != null && sourceValue.getDataType() != null) {
				
				if(columnSource != null) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "columnSource", columnSource);
				}
				
				if(columnTarget != null) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "columnTarget", columnTarget);
				}
				
				GnValue valueForCopy = null;
				DataType valueForCopyDataType = null;
				switch(sourceValue.getDataType()) {
				case STATUS:
					DtStatus sourceStatus = (DtStatus)sourceValue;
					// Simple types take neither column nor index. Supplying one aborts the action
					// instead of being ignored.
					if(columnSource != null || indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					} else {
						valueForCopy = sourceStatus.clone();
					}
					break;
				case ROWS:
					// The row list is copied into a new DtRows so the branches can wrap or slice
					// it without touching the widget's own list. The DtRow objects themselves are
					// shared, not cloned.
					DtRows sourceRows = new DtRows();
					sourceRows.getRows().addAll(((DtRows)sourceValue).getRows());
					// An index of -1 means no index was given. Each branch below handles one
					// combination of column and index.
					if(columnSource == null && indexSource == -1) {
						valueForCopy = sourceRows; 
					} else if(columnSource == null && indexSource != -1) {
						// An index past the end is only logged. valueForCopy stays null and the
						// copy goes on with a null value.
						if(indexSource >= sourceRows.getRows().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRows size: "+sourceRows.getRows());
						} else {
							DtRows sourceRowsIndex = new DtRows();
							sourceRowsIndex.addRow(sourceRows.getRows().get(indexSource));
							valueForCopy = sourceRowsIndex;
						}
					} else if(columnSource != null && indexSource == -1) {
						// A column without an index is only accepted for a single-row source,
						// because with more rows the row to read from is ambiguous.
						if(sourceRows.getRows().size() == 1) {
							GnValue sourceColumnValue = sourceRows.getRows().get(0).get(columnSource);
							if(sourceColumnValue != null) {
								// The cell's own type replaces the source type, so a later
								// conversion is judged against the cell rather than the rows.
								valueForCopyDataType = sourceColumnValue.getDataType();
								valueForCopy = sourceColumnValue.clone();
							}
						} else {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourceRows.getRows().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
							return false;
						}
					} else if(columnSource != null && indexSource == -2) {
						valueForCopy = sourceRows.clone();
						valueForCopyDataType =  DataType.ROWS;
					} else { // columnSource != null && indexSource > -1
						if(indexSource >= sourceRows.getRows().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRows size: "+sourceRows.getRows());
						} else {
							GnValue sourceColumnValue;
							// An empty column name with an index copies that whole row, wrapped as
							// a one-row DtRows, instead of a single cell.
							if(columnSource.equals("")) {
								DtRows sourceRowsIndex = new DtRows();
								sourceRowsIndex.addRow(sourceRows.getRows().get(indexSource));
								sourceColumnValue = sourceRowsIndex;
							} else {
								sourceColumnValue = sourceRows.getRows().get(indexSource).get(columnSource);
							}
							if(sourceColumnValue != null) {
								valueForCopyDataType = sourceColumnValue.getDataType();
								valueForCopy = sourceColumnValue.clone();
							}
						}
					}
					break;
				case ROWS_COLUMN:
					DtRowsColumn sourceRowsColumn = new DtRowsColumn();
					sourceRowsColumn.getRowsColumn().addAll(((DtRowsColumn)sourceValue).getRowsColumn());
					
					// Row columns are not read by column name here. columnSource is ignored and
					// only the index is used.
					if(indexSource == -1) {
						valueForCopy = sourceRowsColumn; 
					} else { // indexSource != -1
						if(indexSource >= sourceRowsColumn.getRowsColumn().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowColumns size: "+sourceRowsColumn.getRowsColumn());
						} else {
							DtRowsColumn sourceRowsColumnIndex = new DtRowsColumn();
							sourceRowsColumnIndex.getRowsColumn().add(sourceRowsColumn.getRowsColumn().get(indexSource));
							valueForCopy = sourceRowsColumnIndex;
						}
					} 
					break;
				case PHONE_NUMBERS:
					DtPhoneNumbers sourcePhoneNumbers = (DtPhoneNumbers)sourceValue;
					
					if(columnSource != null) {
						if(indexSource == -1) {
							if(sourcePhoneNumbers.getPhoneNumbers().size() == 1) {
								String phoneNumberColumnValue = sourcePhoneNumbers.getPhoneNumbers().get(0).get(columnSource);
								if(phoneNumberColumnValue != null) {
									// A field picked from a phone number is always copied as TEXT.
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(phoneNumberColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourcePhoneNumbers.getPhoneNumbers().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
								return false;
							}
						} else { // indexSource != -1
							if(indexSource < sourcePhoneNumbers.getPhoneNumbers().size()) {
								String phoneNumberColumnValue = sourcePhoneNumbers.getPhoneNumbers().get(indexSource).get(columnSource);
								if(phoneNumberColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(phoneNumberColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsPhoneNumbers size: "+sourcePhoneNumbers.getPhoneNumbers().size());
							}
						}
					} else { // columnSource == null
						if(indexSource == -1) {
							valueForCopy = sourcePhoneNumbers;
						} else { // indexSource != -1
							if(indexSource < sourcePhoneNumbers.getPhoneNumbers().size()) {
								List<PhoneNumber> onePhoneNumber = new ArrayList<PhoneNumber>();
								onePhoneNumber.add(sourcePhoneNumbers.getPhoneNumbers().get(indexSource));
								valueForCopy = new DtPhoneNumbers(onePhoneNumber);
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsPhoneNumbers size: "+sourcePhoneNumbers.getPhoneNumbers().size());
							}
						}
					}
					break;
				case POINTER:
					DtPointer sourcePointer = (DtPointer)sourceValue;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							// The pointer object itself is handed on, not a clone. With no column
							// the target gets the same instance.
							valueForCopy = sourcePointer;
						} else { // columnSource != null & indexSource == -1
							GnValue pointerRow = sourcePointer.getValueByColumnName(columnSource);
							if(pointerRow instanceof DtText) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = sourcePointer.getValueByColumnName(columnSource);
							} else if(pointerRow instanceof DtEmail) {
								try {
									valueForCopyDataType = DataType.EMAIL;
									// The email value is rebuilt from its JSON form. If that fails
									// only the stack trace is printed, valueForCopy stays null and
									// the type stays EMAIL.
									String dtEmailStr = ((DtEmail)sourcePointer.getValueByColumnName(columnSource)).dtToJsonString();
									valueForCopy = new DtEmail().dtFromJsonString(dtEmailStr);
								} catch (JsonProcessingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = new DtText(pointerRow.toString());
							}
						}
					}
					break;
				case LOOKUP:
					DtLookup sourceLookup = (DtLookup)sourceValue;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = sourceLookup;
						} else { // columnSource != null & indexSource == -1
							GnValue lookupRow = sourceLookup.getValueByColumnName(columnSource);
							// A missing lookup column is copied as null typed TEXT, and the action
							// continues instead of aborting.
							if(lookupRow == null) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = null;
							} else if(lookupRow instanceof DtText) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = sourceLookup.getValueByColumnName(columnSource);
							} else if(lookupRow instanceof DtEmail) {
								try {
									valueForCopyDataType = DataType.EMAIL;
									String dtEmailStr = ((DtEmail)sourceLookup.getValueByColumnName(columnSource)).dtToJsonString();
									valueForCopy = new DtEmail().dtFromJsonString(dtEmailStr);
								} catch (JsonProcessingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = new DtText(lookupRow.toString());
							}
						}
					}
					break;
				case ASSIGNMENT:
					DtAssignment sourceAssignment = (DtAssignment)sourceValue;
					valueForCopy = sourceAssignment;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = sourceAssignment;
						} else { // columnSource != null & indexSource == -1
							Object assignmentColumnValue = sourceAssignment.getAssignmentList().get(indexSource).get(columnSource);
							valueForCopyDataType = DataType.TEXT;
							valueForCopy = new DtText(assignmentColumnValue.toString());
						}
					}
					break;
				case EMAIL:
					DtEmail sourceEmails = (DtEmail)sourceValue;
					
					if(columnSource != null) {
						if(indexSource == -1) {
							if(sourceEmails.getEmails().size() == 1) {
								String emailColumnValue = sourceEmails.getEmails().get(0).get(columnSource);
								if(emailColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(emailColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourceEmails.getEmails().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
								return false;
							}
						} else { // indexSource != -1
							if(indexSource < sourceEmails.getEmails().size()) {
								String emailColumnValue = sourceEmails.getEmails().get(indexSource).get(columnSource);
								if(emailColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(emailColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsEmails size: "+sourceEmails.getEmails().size());
							}
						}
					} else { // columnSource == null
						if(indexSource == -1) {
							valueForCopy = sourceEmails;
						} else { // indexSource != -1
							if(indexSource < sourceEmails.getEmails().size()) {
								DtEmail tempEmails = new DtEmail();
								tempEmails.getEmails().add(sourceEmails.getEmails().get(indexSource));
								valueForCopy = tempEmails;
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsEmails size: "+sourceEmails.getEmails().size());
							}
						}
					}
					break;
				case GPS:
					DtGps gps = (DtGps)sourceValue;
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = gps.clone();
						} else { // columnSource != null
							// The GPS column is parsed as a double. A non-numeric string throws
							// NumberFormatException, which is not caught here.
							Double gpsCol = Double.valueOf(gps.getValueByColumnName(columnSource));
							valueForCopyDataType = DataType.NUMBER;
							valueForCopy = new DtNumber(gpsCol);
						}
					}
					break;
				case IBEACON:
					DtIBeacon iBeacon = (DtIBeacon)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = iBeacon.clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case COUNTER:
					DtCounter counter = (DtCounter)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = counter.clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
					case ENUM:
						DtEnum enumValue = (DtEnum)sourceValue;
						valueForCopy = enumValue;
						if (indexSource != -1) {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
							return false;
						} else if (columnSource == null) {
							valueForCopy = enumValue;
						} else {
							valueForCopyDataType = DataType.TEXT;
							// Only the columns "key" and "localizedValue" are known. Any other
							// name is logged and null is copied.
							if (columnSource.equals("key")) {
								valueForCopy = new DtText(enumValue.getCurrentKey());
							} else if (columnSource.equals("localizedValue")) {
								valueForCopy = new DtText(enumValue.getCurrentLocalizedValue());
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: invalid column name!");
								valueForCopy = null;
							}
						}
						break;
				case NUMBER:
					valueForCopy = (DtNumber)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtNumber)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case TIME:
					valueForCopy = (DtTime)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtTime)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case DATE_TIME:
					valueForCopy = (DtDateTime)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtDateTime)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case DATE:
					valueForCopy = (DtDate)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtDate)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case TEXT:
					valueForCopy = (DtText)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtText)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					
					break;
				// file attachments - SIGNATURES, PICTURES, AUDIO, VIDEO, DOCUMENTS
				case AUDIO:
				case SIGNATURES:
				case PICTURES:
				case VIDEO:
				case DOCUMENTS:
					// A fresh container of the source's own media type receives the same
					// MediaAddress entries, so later slicing leaves the widget's list unchanged.
					DtMedia tempAttachment = null;
					switch(sourceValue.getDataType()) {
						case SIGNATURES:
							tempAttachment = new DtSignatures();
							break;
						case PICTURES:
							tempAttachment = new DtPictures();
							break;
						case AUDIO:
							tempAttachment = new DtAudio();
							break;
						case VIDEO:
							tempAttachment = new DtVideo();
							break;
						case DOCUMENTS:
							tempAttachment = new DtDocuments();
							break;
					}
					if(sourceValue instanceof DtMedia) {
						for(MediaAddress row : ((DtMedia)sourceValue).getMediaAddress()) {
							tempAttachment.getMediaAddress().add(row);
						}
						
						if(columnSource != null) {
							if(indexSource == -1) {
								if (tempAttachment.getMediaAddress().size() == 1) {
									// Media that has not been saved yet carries no file info, so
									// no file field can be read from it.
									if(tempAttachment.getMediaAddress().get(0).getFileInfo() == null) {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source image is just taken. It does not yet have information that gets stored at save. Aborting. ");
										return false;
									}
									// A name not listed here leaves valueForCopy null, and the
									// copy continues with null.
									switch(columnSource) {
									case "thumbnailId": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getThumbnailId());
										break;
									}
									case "filename": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getFilename());
										break;
									}
									case "uploadedBy": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getUploadedBy());
										break;
									}
									case "id": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getId());
										break;
									}
									case "size": {
										valueForCopyDataType = DataType.NUMBER;
										valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(0).getFileInfo().getSize());
										break;
									}
									case "timestamp": {
										valueForCopyDataType = DataType.NUMBER;
										valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(0).getFileInfo().getTimestamp());
										break;
									}
									}
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+tempAttachment.getMediaAddress().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
									return false;
								}
							} else { // indexSource != -1
								// The first entry must have file info or an address, else the
								// action aborts as unsaved media. An index past the end leaves
								// valueForCopy null.
								if (tempAttachment.getMediaAddress().get(0).getFileInfo() != null || tempAttachment.getMediaAddress().get(0).getMediaAddress() != null) {
									if(tempAttachment.getMediaAddress().size() > indexSource) {
										switch(columnSource) {
										case "thumbnailId": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getThumbnailId());
											break;
										}
										case "filename": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getFilename());
											break;
										}
										case "uploadedBy": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getUploadedBy());
											break;
										}
										case "id": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getId());
											break;
										}
										case "size": {
											valueForCopyDataType = DataType.NUMBER;
											valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getSize());
											break;
										}
										case "timestamp": {
											valueForCopyDataType = DataType.NUMBER;
											valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getTimestamp());
											break;
										}
										// Any other column name given with an index copies that
										// one entry as PICTURES, whatever the source media type
										// was.
										default: {
											valueForCopyDataType = DataType.PICTURES;
											List<MediaAddress> tempAttachmentRowList = new ArrayList<MediaAddress>();
											tempAttachmentRowList.add(tempAttachment.getMediaAddress().get(indexSource));
											DtPictures tempDt = new DtPictures();
											tempDt.setMediaAddress(tempAttachmentRowList);
											valueForCopy = tempDt;
										}
										}
									}
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source image is just taken. It does not yet have information that gets stored at save. Aborting. ");
									return false;
								}
							}
						} else { // columnSource == null
							// With no column and no index the container built above is copied. The
							// casts hold because it was created for the same type.
							if(indexSource == -1) {
								switch(sourceValue.getDataType()) {
									case SIGNATURES:
										valueForCopy = (DtSignatures)tempAttachment;
										break;
									case PICTURES:
										valueForCopy = (DtPictures)tempAttachment;
										break;
									case AUDIO:
										valueForCopy = (DtAudio)tempAttachment;
										break;
									case VIDEO:
										valueForCopy = (DtVideo)tempAttachment;
										break;
									case DOCUMENTS:
										valueForCopy = (DtDocuments)tempAttachment;
										break;
								}
							} else { // indexSource != -1
								// With an index and no column, a one-entry container of the same
								// media type is built. The index must be below the entry count or
								// get throws.
								switch(sourceValue.getDataType()) {
									case SIGNATURES: {
										DtSignatures tempSignatureAttachment = new DtSignatures();
										tempSignatureAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = (DtSignatures)tempSignatureAttachment;
										break;
									}
									case PICTURES: {
										DtPictures tempPicturesAttachment = new DtPictures();
										tempPicturesAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = (DtPictures)tempPicturesAttachment;
										break;
									}
									case AUDIO:{
										DtAudio tempAudioAttachment = new DtAudio();
										tempAudioAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = (DtAudio)tempAudioAttachment;
										break;
									}
									case VIDEO:{
										DtVideo tempVideoAttachment = new DtVideo();
										tempVideoAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = (DtVideo)tempVideoAttachment;
										break;
									}
									case DOCUMENTS: {
										DtDocuments tempDocumentAttachment = new DtDocuments();
										tempDocumentAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = (DtDocuments)tempDocumentAttachment;
										break;
									}
								}
							}
						}
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: invalid attachment type: " + sourceValue + ". Aborting.");
						return false;
					}
					break;
				}
				GnValue tempValue = null;
				DataType tempValueDataType = null;
				if(valueForCopy == null) {
					tempValue = null;
					tempValueDataType = null;
				} else {
					tempValue = valueForCopy;
					tempValueDataType = valueForCopyDataType;
				}
				
				// Rows can reach an ASSIGNMENT only through conversion. The general rule below
				// skips anything whose type is ROWS, so this pair is forced into the convert
				// branch.
				boolean isRowsToAssignment = (tempValueDataType == DataType.ROWS && targetWidget.getDataType() == DataType.ASSIGNMENT);
				if (tempValue != null) {
					// convert only between different non-rows datatypes, or from rows to an assignment
					if ((tempValueDataType != targetWidget.getDataType() && tempValueDataType != DataType.ROWS && targetWidget.getDataType() != DataType.ROWS) || isRowsToAssignment) {
						if (!ValueConverter.canConvert(targetWidget.getDataType(), tempValue)) {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source and target datatypes have to be the same or convertible. Aborting. Source dt: "+tempValueDataType+", target dt: "+targetWidget.getDataType());
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy: "+tempValue.toString());
							return false;
						} else {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: converting value to target datatype: "+targetWidget.getDataType());
							// Only the -2 marker with an ASSIGNMENT target passes the source
							// column on as the key. Every other conversion ignores the column.
							if(indexSource == -2 && targetWidget.getDataType() == DataType.ASSIGNMENT) {
								tempValue = ValueConverter.convertWithKey(targetWidget.getDataType(), tempValue, columnSource);
							} else {
								tempValue = ValueConverter.convert(targetWidget.getDataType(), tempValue);
							}
						}
					}
				} else {
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is null no conversion");
				}
				
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: copying value to target of datatype " + targetWidget.getDataType());
				AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "indexes", "s\\|"+indexSource);
				AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "indexes", "t\\|"+indexTarget);
				
				// For logging
				if(tempValue instanceof List<?>) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+((List<GnValue>)tempValue));
				} else if(tempValue instanceof Map<?, ?>) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+((Map<String, GnValue>)tempValue));
				} else if(tempValue instanceof GnValue) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+ (tempValue != null ? ((GnValue)tempValue).toString() : null));
				}
				
				// For datatype Rows
				switch(targetWidget.getDataType()) {
				case ROWS:
					if(columnTarget == null) { // columnTarget is null
						if(indexTarget == -1) { // indexTarget == -1
							if(!(tempValue instanceof DtRows) && tempValue instanceof GnValue) {
								// the converted value is not used, the current target value is written back
								((GnValue)tempValue).getValue(DtRows.class);
								tempValue = targetValue;
							} else if(!(tempValue instanceof DtRows)) {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: invalid value, "+(tempValue != null ? tempValue.toString() : "NULL")+".");
							}
							if (actionType.equals("update")) {
								ValueConverter.updateCollectionTarget(targetWidget, tempValue);
								AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
							} else {
								ValueConverter.setValueToTarget(targetWidget, tempValue);
								AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
							}
						} else { // indexTarget != -1
							// Without a target column the copied rows go to position indexTarget.
							// A non-rows value is first turned into DtRows, and the current target
							// rows receive its row.
							originalTargetValue = targetValue;
							if(!(tempValue instanceof DtRows) && tempValue instanceof GnValue) {
								tempValue = ((GnValue)tempValue).getValue(DtRows.class);
							} else {
								if(!(tempValue instanceof DtRows)) {
									AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: invalid value, "+(tempValue != null ? tempValue.toString() : "NULL")+".");
								}
								originalTargetValue = tempValue;
							}
							DtRows convertedValueRows = ((DtRows)tempValue);
							// Only the first copied row is used. An empty row list makes get(0)
							// throw, and more than one row aborts below.
							DtRow copyRow = convertedValueRows.getRows().get(0);
							if(originalTargetValue != null) {
								if(((DtRows)tempValue).getRows().size() > 1) {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: you can copy only single row from source to target row index location. Aborting.");
									return false;
								} else {
									((DtRows)originalTargetValue).getRows().set(indexTarget, copyRow);
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, (DtRows)originalTargetValue);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, (DtRows)originalTargetValue);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
								}
							} else {
								// When there is no current target value, the converted rows are
								// set as they are and the index is not applied.
								ValueConverter.setValueToTarget(targetWidget, tempValue);
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
							}
						}
					} else { // columnTarget != null
						// With a target column the rows already in the target are edited in place
						// and written back. The action returns here instead of falling through to
						// the end.
						if(targetValue != null) {
							DtRows convertedValueRows = (DtRows)targetValue;
							if(indexTarget == -1) {
								if(convertedValueRows.getRows().size() == 1) {
									if(tempValue instanceof GnValue) {
										// A column may only be written if its current value is
										// non-null. A column that is absent or holds null aborts,
										// so this path never adds a new column.
										if (convertedValueRows.getRows().get(0).get(columnTarget) != null) {
											convertedValueRows.getRows().get(0).put(columnTarget, tempValue);
										} else {
											AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target column does not exist. Aborting.");
											return false;
										}
									} else {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is not a single column value. Aborting.");
										return false;
									}
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
									return true;
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target rows needs to have single row to use it with no index, current rows:"+convertedValueRows.getRows().size()+". Please use index with columnTarget to understand column to which row column is copied. Aborting. ");
									return false;
								}
							} else { // indexTarget != -1
								// The target index must name an existing row. Otherwise the action
								// aborts and logs the highest valid index.
								if(indexTarget < convertedValueRows.getRows().size()) {
									if (tempValue instanceof GnValue) {
										if (convertedValueRows.getRows().get(indexTarget).get(columnTarget) != null) {
											convertedValueRows.getRows().get(indexTarget).put(columnTarget, tempValue);
										} else {
											AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target column does not exist. Aborting.");
											return false;
										}
									} else {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is not a single column value. Aborting.");
										return false;
									}
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
									return true;
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: index is out of bounds, target rows max index is: "+(convertedValueRows.getRows().size()-1)+", set index is: "+indexTarget);
									return false;
								}
							}
						} else {
							// An empty target gets a new single row that holds only this column.
							// indexTarget is ignored in this case.
							DtRows tempRows = new DtRows();
							DtRow tempRowsRowss = new DtRow();
							tempRowsRowss.put(columnTarget, tempValue);
							tempRows.addRow(tempRowsRowss);
							ValueConverter.setValueToTarget(targetWidget, tempRows);
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
						}
					}
					break;
				default: // target is not of datatype Rows
					// "update" goes through updateCollectionTarget. Any other action type,
					// including the default "set", replaces the target value.
					if (actionType.equals("update")) {
						ValueConverter.updateCollectionTarget(targetWidget, tempValue);
						AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
					} else {
						ValueConverter.setValueToTarget(targetWidget, tempValue);
						AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
					}
					break;
				}
				// true is also returned when the copied value was null, for example after an index
				// past the end.
				return true;
			} else {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source value is null. Aborting.");
				return false;
			}
		} else {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source or target is null. Aborting.");
			return false;
		}
	}
}
