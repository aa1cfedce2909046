package actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.ViewCache;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.ProgressDialog;

import model.Action2;

import app.resources.cache.ResourceManager;

import app.auth.GpsActions;
import app.auth.LocationTracker;
import app.auth.NfcActions;
import app.auth.NfcVariableBinder;
import app.auth.QrActions;
import app.auth.QrScanner;
import app.auth.WidgetChangeRegistry;

import app.database.schema.BackupManager;
import app.log.ObrolioLogger;
import app.log.ObrolioLogger.LogGroup;
import app.log.ToastManager;
import app.util2.DialogManager;
import app.util2.PreferenceUtils;
import app.util2.RowUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionHelper {

	/* ---------------------------------------------
	 * Local fields
	 *--------------------------------------------- */
	private static String logTag = "c5.j";
	private final HashMap cache = new HashMap();
	private int state = Defaults.NONE;
	private ActionRunner actionRunner;

	public enum ServiceType {
		NFC(GnEditText.NFC), GPS(GnEditText.GPS), QR(GnEditText.QR), TIMER("timer");

		private final String key;

		ServiceType(String value) {
			this.key = value;
		}

		/**
		 * Matching is exact and case-sensitive; an unknown or null key gives null.
		 */
		public static ServiceType findByValue(String key) {
			for (ServiceType month : ServiceType.values()) {
				if (month.getKey().equals(key)) return month;
			}
			return null;
		}

		public String getKey() {
			return key;
		}
	}

	public boolean toLayoutSwitch2(Action2 myAction, View context) {
		long startTime = System.currentTimeMillis();

		String targetId;
		boolean isAnimated = false;
		String[] args = myAction.getArgs().split(",");

		targetId = StringHelper.elementAt(args, 0);

		// Any non-null second argument turns animation on, whatever its text.
		if (StringHelper.elementAt(args, 1) != null) isAnimated = true;

		hideKeyboard();

		// The tab-free, trimmed target id is written back into the action arguments.
		myAction.setArgs(targetId.replace("\t", "").trim());
		FragmentViewPager viewPager = getViewPager();
		((LayoutActivity) StorageManager.getInstance().getContext()).backPressedFlag = false;
		// In the RIGHT state the switch becomes a single step back and the state returns to NONE.
		if (state == Defaults.RIGHT) {
			goLayoutBack(new Action2(myAction.getName(), "1"), context);
			state = Defaults.NONE;
			return true;
		}
		if (!ViewCache.isCreated(ViewUtils2.getIdByName(targetId, getLayoutTable()))) {
			GnWidgetDataChanges tmpView = findWidget(myAction, context, targetId);
			if (tmpView != null) {
				if (tmpView instanceof GnDropDown) {//check to see if viewpager dropdown
					GnDropDown viewsDropDown = (GnDropDown) tmpView;
					// For a tab dropdown backed by a string array, the selected entry picks the
					// target screen: "<key>" holds the labels and "<key>_value" holds screen ids
					// at the same positions.
					if (viewsDropDown.getSourceType() == GnDropDown.SOURCE_VAL_RES.intValue()) {//if tab button using stringArray
						String dataKey = StringHelper.getMapValueTrimmed("gn:data_source_key_local", viewsDropDown.getTag());
						if (dataKey != null) {
							String[] values = ResourceManager.getInstance().getStringArray(dataKey);
							String[] actions = ResourceManager.getInstance().getStringArray(dataKey + "_value");
							String selectedValue = ((DropdownData) viewsDropDown.getSelectedItem()).getValue().toString();
							int i;
							for (i = 0; i < values.length; i++) {
								if (selectedValue.equals(values[i])) {
									myAction.setArgs("@+id/" + actions[i]);//new targetId as a screenId ("@+id/screenId")
									targetId = myAction.getArgs();
									break;
								}
							}
							// Returns false when the label array is empty; if no label matches,
							// the target id stays unchanged.
							if (values.length <= 0 || i < 0 || i > values.length) {
								return false;
							}
						}
					}
				}
			}
		}
		int idByName;
		if (!ViewCache.isCreated(ViewUtils2.getIdByName(targetId, getLayoutTable()))) {
			idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());//layout not created yet
			// An unknown id triggers a layout load; if loadLayout3 returns true the switch stops,
			// otherwise the id is looked up again.
			if (idByName == -1) {
				if (ViewUtils2.loadLayout3(targetId, ((LayoutActivity) StorageManager.getInstance().getContext()).getResources().getConfiguration().orientation, false)) {
					return false;
				}
				idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());
			}
		} else {//layout already created
			if (ViewUtils2.getIdByName(targetId, getLayoutTable()) == -1) {
				ObrolioLogger.log(LogGroup.ACTION, logTag, "Target view can not be created");
				return false;

			}

			idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());
		}
		// An id of -1 here means the layout is not available yet, so only a toast is shown and
		// false is returned.
		if (idByName != -1) {//process if the target layout has been found
			ObrolioLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.AFTERPREACTIONEXECUTE toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			// Long-click switches, direct or nested, clear the back-pressed flag.
			if((myAction.getName().equals("gn:act_toLayoutLongClick"))||myAction.hasNested(myAction, "gn:act_setLongClick")) {
				((LayoutActivity) StorageManager.getInstance().getContext()).clearBackPressedFlag();
			}
			try {
				int indexOf = getLayoutItems().indexOf(idByName);
				// A layout not yet in the list is appended and the pager root ids are refreshed,
				// so indexOf gives its new position.
				if (indexOf == -1) {
					getLayoutItems().add(idByName);//newly added sub view
					((LayoutActivity) StorageManager.getInstance().getContext()).viewPager.setRootIds(getLayoutItems());
					indexOf = getLayoutItems().indexOf(idByName);
				}
				ObrolioLogger.log(LogGroup.INFO, logTag, "Switching to view : toLayoutSwitch() " + indexOf);
				LayoutActivity lA = LayoutActivity.currentInstance;
				// The previous screen id is read before setCurrentItem, while getCurrentItem still
				// points at the page being left; after the switch it would name the new page.
				viewPager.setPreviousScreenId((String)lA.previousScreens.get(lA.rootIds.get(viewPager.getCurrentItem())));
				viewPager.setCurrentItem(indexOf, isAnimated);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			ObrolioLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.BEFORE ACTIONS toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			List<GnWidgetDataChanges> removeWidgetsAncestors;
			removeWidgetsAncestors = ViewUtils2.collectWidgets(getLayoutItems(), context);
			removeWidgetsAncestors = ViewCache.filterWidgets(removeWidgetsAncestors);
			actionRunner.removeAllWidgets(removeWidgetsAncestors);

			//delete empty fields if reloading target layout
			if (ViewCache.isReloaded(idByName)) {
				applyToWidgets("", ViewUtils2.getViewById(idByName));
				List<View> tmpViews = new ArrayList<View>();
				for (View view : ViewUtils2.getViewsUnder(getLayoutItems(), ViewUtils2.getViewById(idByName))) {
					if (StringHelper.hasMapKey("android:id", view.getTag())) {
						if (StringHelper.hasMapKey("gn:s_text", view.getTag())) {
							if (view instanceof GnEditText) {
								GnEditText tmpET = (GnEditText) view;
								if (tmpET.getText().length() == 0) {
									tmpET.getEditText().setText(ResourceManager.getInstance().getStringForApp(StringHelper.getMapValueTrimmed("gn:s_text", tmpET.getTag())));
								}
							}
						}
					}
				}
			}
			// Widgets are set up before the beforeLoad and afterLoad actions run, so those actions
			// see configured widgets.
			actionRunner.setupAllWidgets(ViewUtils2.getViewById(idByName));
			actionRunner.runForTag(ViewUtils2.getViewById(idByName), "gn:act_beforeLoad", myAction);
			actionRunner.runForTag(ViewUtils2.getViewById(idByName), "gn:act_afterLoad", myAction);
			ObrolioLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.AFTER ACTIONS toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			// The backup runs in the background after the actions of the new layout have finished.
			BackupManager.backupInBackground((LayoutActivity) StorageManager.getInstance().getContext());
			ObrolioLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
		} else {// show toast
			try{
				if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof  Activity && !((Activity)StorageManager.getInstance().getContext()).isDestroyed()) {
					ToastManager.show(StorageManager.getInstance().getContext(), "()", "Requested layout still loading try again in few seconds", Toast.LENGTH_SHORT);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Only ProgressDialog entries are dismissed; entries of other types are dropped from the cache
	 * without being dismissed.
	 */
	public void dismissDialogs() {
		Collection<Dialog> dialogs = this.cache.values();
		for(Dialog d : dialogs) {
			if(d instanceof ProgressDialog) {
				DialogManager.INSTANCE.dismissProgressDialog((ProgressDialog) d);
			}
		}
		cache.clear();
	}

	/**
	 * Arguments are "targetId;col1,col2"; the columns are removed from every row in place.
	 */
	public void removeRowsColumns(Action2 action, View view) {
		String[] paramStr = action.getArgs().split(";");
		String targetId = paramStr[0];
		String[] columns = paramStr[1].split(",");

		if (targetId == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn targetId must be entered.");
			return;
		}

		GnValue obrolioValue = resolveObrolioValue(action, view, targetId);

		if (obrolioValue.getDataType() != DataType.ROWS) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn must be Rows DT. Aborting");
			return;
		}

		DtRows value = obrolioValue.getValue(DtRows.class);
		for (DtRow row : value.getRows()) {
			for (String columnsId : columns) {
				row.remove(columnsId);
			}

		}
		ObrolioLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn - columns removed");

	}

	/**
	 * Arguments are "listId,columnId,targetId", and "@+id/" is stripped from the target id.
	 */
	public void setRowColumnId(Action2 action, View view) {
		// Sets the column id of the target value in the list row identified by "rowId"
		String[] paramStr = action.getArgs().split(",");
		String listId = paramStr[0];
		String columnId = paramStr[1];
		String targetId = paramStr[2].replace("@+id/","");


		// Lookups stay inside the enclosing list item, so the "rowId" text view is the one of the
		// same row.
		ViewGroup listGroup = ViewUtils2.getListAncestor((ViewGroup)view);//search within the list area
		View viewAny = ViewUtils2.findViewAny(listGroup, listId);

		if (viewAny != null && viewAny instanceof GnListView) {

			GnListView list = (GnListView) viewAny;
			View targetLastView = ViewUtils2.findViewByIdName(listGroup, targetId);
			TextView viewRowId = (TextView) ViewUtils2.findViewByIdName(listGroup, "rowId");

			DtRows data = (list.getData()).getValue(DtRows.class);

			// The value is written only when the row id names an existing row.
			if (data!=null && viewRowId.getText() != null && RowUtils.findRowById(data, viewRowId.getText().toString()) != null) {
				GnValue value = ((GnWidgetDataChanges) targetLastView).getData();

				if (value != null) {
					value.setColumn_Id(columnId);
					RowUtils.upsertValue(viewRowId.getText().toString(), data, value, true);// update row column information about Id
				}
			}
		} else if ( viewAny !=null && viewAny instanceof GnTableView){
			GnTableView list = (GnTableView) viewAny;
			View targetLastView = ViewUtils2.findViewByIdName(listGroup, targetId);
			TextView viewRowId = (TextView) ViewUtils2.findViewByIdName(listGroup, "rowId");
			DtRows data = (list.getData()).getValue(DtRows.class);
			if (data!=null && viewRowId.getText() != null && RowUtils.findRowById(data, viewRowId.getText().toString()) != null) {
				GnValue value = ((GnWidgetDataChanges) targetLastView).getData();
				if (value != null) {
					value.setColumn_Id(columnId);
					RowUtils.upsertValue(viewRowId.getText().toString(), data, value, true);// update row column information about Id
				}
			}
		}
	}

	public void enableServices(Action2 myAction, View context) {

		String serviceName = null;
		String[] targetIds = null;

		// Arguments are "service;id1,id2,…"; without a ";" the service name stays null and the
		// method returns.
		if (myAction.getArgs().contains(";")) {
			String[] signals = myAction.getArgs().split(";");
			serviceName = StringHelper.elementAt(signals, 0);

			if (StringHelper.elementAt(signals, 1) != null) {
				targetIds = StringHelper.elementAt(signals, 1).split(",");
			} else {
				ObrolioLogger.log(LogGroup.ACTION, logTag, "Invalid service target id's");
			}
		}

		if (serviceName == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "Service name can not be null");
			return;
		}

		if (targetIds == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "No targets defined to attach to service. Aborting");
			return;
		}

		ServiceType serviceType = ServiceType.findByValue(serviceName);

		if (serviceType == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "Service by name " + serviceName + " does not exist.");
			return;
		}

		for (String targetId : targetIds) {

			GnWidgetDataChanges targetView = findWidget(myAction, context, targetId);

			if (targetView == null) {
				ObrolioLogger.log(LogGroup.ACTION, logTag, "Target not found:" + targetId + " . Skipping target.");
				continue;
			}

			// Although named enable, this removes handlers: NFC the secondary, GPS the primary, QR
			// the tertiary. TIMER has no case, so its targets are left untouched.
			switch (serviceType) {

				case NFC:

					WidgetChangeRegistry.getInstance().removeSecondaryHandler(targetView);
					break;

				case GPS:
					WidgetChangeRegistry.getInstance().removePrimaryHandler(targetView);
					break;

				case QR:
					WidgetChangeRegistry.getInstance().removeTertiaryHandler(targetView);
					break;

			}

		}

	}

	/**
	 * The first part may be "sourceId,index"; a valid index updates that single row directly.
	 */
	public void updateRows(Action2 action, View view) {
		// updateRows(sourceId, columnId (optional), columnValue (optional), updateColumnId, updateColumnValue)
		String[] argumentsAll = action.getArgs().split(";");

		DtRow valueMapToUpdate = new DtRow();
		DtRow valueMapToFind = new DtRow();

		//arguments
		String[] targetsWillFind = argumentsAll[0].split(",");
		String[] columnIdsToFind = null;
		String[] columnValuesToFind = null;
		if(argumentsAll.length>1) {
			columnIdsToFind=argumentsAll[1].split(",");
		}
		if(argumentsAll.length>2) {
			columnValuesToFind=argumentsAll[2].split(",");
		}
		String[] colmumnIdsToUpdate = null;
		if(argumentsAll.length>3) {
			colmumnIdsToUpdate = argumentsAll[3].split(",");
		}
		String[] colmumnValuesToUpdate = null;
		if(argumentsAll.length>4) {
			colmumnValuesToUpdate = argumentsAll[4].split(",");
		}

		String targetId = targetsWillFind[0];
		String indexVal = "";

		if (targetsWillFind.length > 1) {
			indexVal = targetsWillFind[1]; //identifies index in rows - may contain variable expression
		}

		GnValue obrolioValue = getObrolioValue(action, view, targetId);
		int rowIndex = -1;

		// The index part may be a variable expression; if it cannot be resolved to a number,
		// rowIndex stays -1 and rows are matched by column values.
		if (!indexVal.equals("")) {
			GnValue resolveObrolioValue = resolveObrolioValue(action, view, indexVal);

			try {
				rowIndex = resolveObrolioValue.getValue(DtNumber.class).getNumber().intValue();
			} catch (Exception e) {
				rowIndex = -1;
			}

		}
		//make DT row for search conditions
		if (rowIndex == -1) {
			int valueIndex = 0;
			// Column ids and values are paired by position, so the two lists need the same length.
			for (String column_Id : columnIdsToFind) {
				GnValue obrolioValueToFind = resolveObrolioValue(action, view, columnValuesToFind[valueIndex]);
				valueMapToFind.put(column_Id, obrolioValueToFind);
				valueIndex++;
			}
		}
		//make DT row for update
		int updateIndex = 0;
		// Update column ids and values are paired by position as well.
		for (String column_Id : colmumnIdsToUpdate) {
			GnValue obrolioValueToUpdate = resolveObrolioValue(action, view, colmumnValuesToUpdate[updateIndex]);
			valueMapToUpdate.put(column_Id, obrolioValueToUpdate);
			updateIndex++;
		}

		if (obrolioValue != null && obrolioValue instanceof DtRows) {

			DtRows rowsValue = obrolioValue.getValue(DtRows.class);

			DtRow checkKey;
			if (rowIndex != -1) {
				Set<String> keySet = valueMapToUpdate.keySet();
				DtRow currRow = (DtRow) rowsValue.getRows().get(rowIndex);
				for (String key : keySet) {
					currRow.put(key, valueMapToUpdate.get(key));
				}
			} else {
				for (DtRow row : rowsValue.getRows()) {

					boolean found = true;
					checkKey = row;
					// A row matches only if every search column exists in it and its string form
					// equals the search value; with no search columns every row matches.
					for (String key : valueMapToFind.keySet()) {
						GnValue checkValue = checkKey.get(key);
						if (checkValue != null) {
							if (valueMapToFind.get(key)!= null ) {
								GnValue columnClause= valueMapToFind.get(key);
								if (checkValue.toString().equals(columnClause.toString())) {
									found = true;
								} else {
									found = false;
									break;
								}
							} else {
								found = false;
								break;
							}
						} else {
							found = false;
							break;
						}
					}

					if (found) {

						// The same GnValue instance is put into every matching row.
						for (String key : valueMapToUpdate.keySet()) {
							row.put(key, valueMapToUpdate.get(key));
						}

					}
				}

			}

			// The changed rows are pushed back into the widget so it shows the update.
			GnWidgetDataChanges findWidget = findWidget(action, view, targetId);
			findWidget.setData(obrolioValue);

		}
	}

	/**
	 * Runs only when the PREF_KEY_VIBRATE preference is true; it defaults to false.
	 */
	public void vibrate2(Action2 myAction, View targetView) {

		if (PreferenceUtils.getBoolean("PREF_KEY_VIBRATE", Boolean.FALSE)) {

			String[] values = myAction.getArgs().split(",");
			long[] vibratePattern = new long[values.length];

			// Each argument must resolve to a whole number of milliseconds, since Long.parseLong
			// throws otherwise. The pattern starts with a wait: "0,200,100,200" waits 0 ms,
			// vibrates 200 ms, pauses 100 ms, then vibrates 200 ms.
			for (int i = 0; i < values.length; i++) {
				GnValue obrolioValue = resolveObrolioValue(myAction, targetView, values[i]);
				vibratePattern[i] = Long.parseLong(obrolioValue.toString());
			}

			Vibrator vibrator = (Vibrator) StorageManager.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(vibratePattern, -1);
		}

	}

	/**
	 * Empty or missing arguments hide every view under the given view; otherwise only the listed
	 * ids are hidden.
	 */
	public void selectViews(Action2 action, View view) {

		//hides views
		if(action.getArgs()!=null && action.getArgs().length()>0) {
			ArrayList<String> targetIds = new ArrayList<String>(Arrays.asList(action.getArgs().split(",")));

			View targetView = null;
			List<View> result = new ArrayList<View>();
			for (String targetId : targetIds) {
				if (view instanceof ViewGroup) {
					targetView = ViewUtils2.findViewByTag((ViewGroup) view, targetId);
				}

				if (targetView != null) {
					result.add(targetView);
				} else {

					// When a tag lookup finds nothing, views are matched by their android:id tag
					// value instead.
					List<View> widgetList = ViewUtils2.getViewsUnder(getLayoutItems(), view);
					for (View v : widgetList) {
						if (v.getTag() != null
								&& StringHelper.hasMapKey("android:id", v.getTag())) {

							String id = StringHelper.getMapValueTrimmed("android:id", v.getTag());

							if (id.equals(targetId)) {
								result.add(v);
							}

						}
					}

				}

			}
			ViewUtils2.hideViews(result);
		}else{
			ViewUtils2.hideViews(ViewUtils2.getViewsUnder(getLayoutItems(), view));
		}
	}

	public void renameMediaFile(Action2 action, View view) {
		String sourceId = action.getArgs().split(",")[0];
		String newValue = action.getArgs().split(",")[1];
		GnWidgetDataChanges findWidget = findWidget(action, view, sourceId);
		GnValue resolveObrolioValue = resolveObrolioValue(action, view, newValue);
		String filename = resolveObrolioValue.toString();

		if (filename != null) {
			// Replaces each of \ < > | . : * / with "-", so "a/b.c" becomes "a-b-c"; the extension
			// is added back separately below.
			filename = filename.replaceAll("[\\\\<>|\\.:\\*/]", "-");

			// filename is limited to 123 characters
			if (filename.length() > 123) {
				// Keeps the name at exactly 123 characters, e.g. 130 characters become the first
				// 120 plus "...".
				filename = filename.substring(0, 123 - 3) + "...";
			}
		}

		// check datatypes
		GnValue value = findWidget.getData();
		if (value == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "renameMediaFile, source " + sourceId + " value is null, aborting.");
			return;
		} else {
			DataType dataType = value.getDataType();
			if( dataType!= DataType.VIDEO && dataType!= DataType.AUDIO && dataType!= DataType.DOCUMENTS && dataType!= DataType.PICTURES && dataType!= DataType.SIGNATURES) {
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "Invalid source datatype target.");
				return;
			}
		}
		// The index comes from the source id argument; a negative result falls back to the first
		// media entry.
		int idx = parseIntArgument(action, view, sourceId);
		if(idx<0){idx = 0;}
		DtMedia medias = value.getValue(DtMedia.class);

		MediaAddress media = null;

		if (medias != null && medias.getMediaAddress()!= null && medias.getMediaAddress().size() > idx) {
			media = (MediaAddress) medias.getMediaAddress().get(idx);
			if (media.getFileInfo()==null) {

				File file = new File(media.getMediaAddress());
				int i = 0;
				String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/"));
				// The extension starts at the last "." of the full path and includes the dot, e.g.
				// ".jpg".
				String extension = (file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."), file.getAbsolutePath().length()));

				String newName = path + "/" + filename + extension;

				if (file.exists()) {

					// Appends a counter until the name is free, e.g. "report.jpg" taken gives
					// "report-1.jpg", then "report-2.jpg".
					while (new File(newName).exists()) {
						i++;
						newName = path + "/" + filename + "-" + i + extension;
					}

					if (file.renameTo(new File(newName))) {
						media.setMediaAddress(newName);
						media.setFileRenamed(true);
					} else {
						ObrolioLogger.log(LogGroup.ACTION, logTag, "renameMediaFile failed to rename file. Illegal characters in new file name? : " + newName);
					}
				} else {
					// The source file is gone, but a file with the new name exists, so the media
					// is pointed at that file as if the rename had already happened.
					if (new File(newName).exists()) {
						media.setMediaAddress(newName);
						media.setFileRenamed(true);
					} else {
						ObrolioLogger.log(LogGroup.ACTION, logTag, "renameMediaFile failed to rename file. Illegal characters in new file name? : " + newName);
					}
				}
			}
			else {//set filename as fileInfo value
					media.getFileInfo().setFilename(filename);
					media.setFileRenamed(true);
				}

			}



	}

	public void startServices(Action2 myAction, View mainView) {

		String[] targetIds = null;

		String serviceName = null;

		if (myAction.getArgs().contains(";")) {
			String[] signals = myAction.getArgs().split(";");

			serviceName = StringHelper.elementAt(signals, 0);

			if (StringHelper.elementAt(signals, 1) != null) {
				targetIds = StringHelper.elementAt(signals, 1).split(",");
			} else {
				ObrolioLogger.log(LogGroup.ACTION, logTag, "Invalid service target id's");
			}
		}

		if (serviceName == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "Service name can not be null");
			return;
		}

		if (targetIds == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "No targets defined to attach to service. Aborting");
			return;
		}

		ServiceType serviceType = ServiceType.findByValue(serviceName);

		if (serviceType == null) {
			ObrolioLogger.log(LogGroup.ACTION, logTag, "Service by name " + serviceName + " does not exist.");
			return;
		}

		NfcActions nfA = null;
		GpsActions gA = null;
		QrActions qrA = null;

		// Each handler is built once from the current service state and then shared by all
		// targets.
		switch (serviceType) {

			case NFC:
				// The service state is stored per ServiceType in the timer variables, under the
				// null key.
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) != null) {

					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC);
					NfcVariableBinder nfcVariableBinder = (NfcVariableBinder) storedVariables.get(null);
					nfA = new NfcActions();
					nfA.setSourceType(nfcVariableBinder.getSourceType());
					nfA.setTriggerAction(nfcVariableBinder.getPendingEntry());
				} else {
					ObrolioLogger.log(LogGroup.ACTION, logTag, "Service NFC is not started. Aborting");
					return;
				}
				break;
			case GPS:
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables() != null) {

					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS);

					LocationTracker locationTracker = (LocationTracker) storedVariables.get(null);
					gA = new GpsActions();
					gA.setShowAddress(locationTracker.isAddressLookup());
					gA.setTriggerAction(locationTracker.getLastEntry());
				} else {
					ObrolioLogger.log(LogGroup.ACTION, logTag, "Service GPS is not started. Aborting");
					return;
				}
				break;
			case QR:
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables() != null) {
					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR);
					QrScanner qrScanner = (QrScanner) storedVariables.get(null);
					qrA = new QrActions();
					qrA.setTriggerAction(qrScanner.getResult());
				} else {
					ObrolioLogger.log(LogGroup.ACTION, logTag, "Service QR is not started. Aborting");
					return;
				}
				break;
		}

		for (String targetId : targetIds) {

			GnWidgetDataChanges targetView = findWidget(myAction, mainView, targetId);

			if (targetView == null) {
				ObrolioLogger.log(LogGroup.ACTION, logTag, "Target not found:" + targetId + " . Skipping target.");
				continue;
			}

			// TIMER passes the lookup but has no case here, so no handler is replaced.
			switch (serviceType) {
				case NFC:
					WidgetChangeRegistry.getInstance().replaceSecondaryHandler(targetView, nfA);
					break;
				case GPS:
					WidgetChangeRegistry.getInstance().replacePrimaryHandler(targetView, gA);
					break;
				case QR:
					WidgetChangeRegistry.getInstance().replaceTertiaryHandler(targetView, qrA);
					break;
			}
		}

	}

}
