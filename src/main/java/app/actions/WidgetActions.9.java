package app.actions;

import android.os.Handler;
import android.view.View;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;

import app.actions.model.Action2;
import app.actions.model.ActionList;
import app.log.ObrolioLogger;
import app.replication.ReplicationManager;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.QueryExecutor.RawQueryMode;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class WidgetActions {
	private static String logTag = "c5.j";
	public static boolean globalFlag;
	private int state = ActionDefaults.initialState;
	boolean active = true;
	private ActionRunner actionRunner;

	enum AccountSettingKey {
		DATEFORMAT("dateFormat"),
		TIMEFORMAT("timeFormat"),
		DATETIMEFORMAT("dateTimeFormat"),
		USERNAME("userName"),
		IS24HOURSTIME("is24HoursTime"),
		IS24HOURSDATETIME("is24HoursDateTime"),
		FIRSTDAYOFWEEK("firstDayOfWeek");

		private final String key;

		private AccountSettingKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * The match is exact and case-sensitive. Unknown strings give null.
		 */
		public static AccountSettingKey findByValue(String value) {
			for (AccountSettingKey accountSettingKey : values()) {
				if (accountSettingKey.getKey().equals(value))
					return accountSettingKey;
			}
			return null;
		}
	}

	/**
	 * Parameters are "source,target", and parts after the second comma are ignored. TEXT gives the
	 * character count, and NUMBER gives the length of its string form. Any other data type stores
	 * 0.
	 */
	public void storeTextLength(Action2 action, View view) {
		String source = null, target = null;
		int i = 0;

		if (action.getParameters().contains(",")) {
			source = action.getParameters().split(",")[0];
			target = action.getParameters().split(",")[1];
		}
		if (source == null || target == null) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "getTargetLength error, source or target are null.");
			return;
		}
		GnValue sourceValue = findWidget(action, view, source).getData();
		if (sourceValue == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getTargetLength - Source value is null. Aborting.");
			return;
		}
		switch (sourceValue.getDataType()) {
			case TEXT:
				i = sourceValue.getValue(DtText.class).getText().length();
				break;
			case NUMBER:
				i = sourceValue.getValue(DtNumber.class).toString().length();
				break;
			default:
				break;
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		targetWidget.setData(new DtNumber(Integer.valueOf(i)));
	}

	public boolean executeAction(Action2 action, View view, RawQueryMode mode) {
		return rawQuery(action, view, mode);
	}

	/**
	 * Parameters are "target,direction,sortType". Widgets other than list and table views are left
	 * unchanged.
	 */
	public void sortWidgetData(Action2 action, View view) {
		String[] params = action.getParameters().split(",");
		String target = params[0];
		String direction = params[1];
		String sortType = params[2];

		GnWidgetDataChanges widget = findWidget(action, view, target);
		if (widget instanceof GnListView) {
			((GnListView) widget).getListAdapter().sortData(direction, sortType);
		} else if (widget instanceof GnTableView) {
			((GnTableView) widget).sortData(direction, sortType);
		}
	}

	Handler handler;

	/**
	 * Parameters are "id1,id2,...;statusWidget". All listed widgets are disabled first. The
	 * optional status widget decides whether the rest of the chain runs: a STATUS value of false
	 * stops it. A missing or non-status value lets it continue.
	 */
	public void disableWidgetsAndDelay(final Action2 action, final View view) {
		String[] params = action.getParameters().split(";");
		boolean runAfterDisabling = true;
		if (params.length == 2) {
			GnWidgetDataChanges changes = findWidget(action, view, params[1]);
			GnValue data = changes.getData();
			if (data != null) {
				if (data.getDataType() == DataType.STATUS)
					runAfterDisabling = data.getValue(DtStatus.class).getStatus();
			}
		}
		ArrayList<String> disableIds = new ArrayList<String>(Arrays.asList(params[0].split(",")));
		for (String targetId : disableIds) {
			View targetView = ViewUtils2.findViewAny(view, targetId);
			if (targetView instanceof GnWidgetUIChanges) {
				((GnWidgetUIChanges) targetView).disableWidget();
			}
		}
		if (runAfterDisabling) {
			// The action id stays pending from here until the delayed runnable removes it. If no
			// LayoutActivity is current when the delay ends, nothing runs and the id is never
			// removed.
			this.actionRunner.addPendingKey(action.getId());
			handler = new Handler();
			// The remaining chain resumes no sooner than 100 ms later, on the UI thread of
			// whichever LayoutActivity is current at that moment. It runs against the original
			// view.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					LayoutActivity layoutActivity = LayoutActivity.currentInstance;
					if (layoutActivity != null) {
						layoutActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// breakActions is cleared and the pending id removed before the
								// remaining actions start.
								getActionRunner(WidgetActions.this).breakActions = null;
								getActionRunner(WidgetActions.this).removePending(action.getId());
								ActionList nextActions = splitActionChain(action);
								if (nextActions != null && nextActions.size() > 0) {
									getActionRunner(WidgetActions.this).runActions(nextActions, view);
								}
							}
						});
					}
				}
			}, 100);

		}
	}

	/**
	 * Parameters are "source,target,regex[,group]". The regex is read from a widget, not taken
	 * literally. Both source and regex must hold TEXT.
	 */
	public void replaceWithRegex(Action2 action, View view) {
		String[] params = action.getParameters().split(",");

		String source = StringHelper.elementAt(params, 0);
		String target = StringHelper.elementAt(params, 1);
		String regex = StringHelper.elementAt(params, 2);
		String groupValue = StringHelper.elementAt(params, 3);
		int group = 0;

		if (source == null || target == null || regex == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Source, target and regex should all be provided. Parameters, source: " + source + " , target: " + target + " , regex: " + regex + " . Aborting.");
			return;
		}
		// The group is either a literal number or the id of a widget holding a NUMBER. Anything
		// else falls back to group 0.
		if (groupValue != null) {
			if(!NumberUtils2.isDecimal(groupValue)) {
				GnValue groupGnValue = findWidget(action, view, groupValue).getData();
				if (groupGnValue != null && groupGnValue.getDataType() == DataType.NUMBER) {
					group = groupGnValue.getValue(DtNumber.class).getNumber().intValue();
				} else {
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Group value can be hardcoded number or value stored in dt number. Setting group to 0");
				}
			} else {
				group = Integer.valueOf(groupValue);
			}
		}

		GnWidgetDataChanges sourceWidget = findWidget(action, view, source);
		GnWidgetDataChanges regexWidget = findWidget(action, view, regex);
		GnWidgetDataChanges targetWidget = findWidget(action, view, target);

		if (sourceWidget == null || targetWidget == null || regexWidget == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Source or target or regex can not be found. Source: " + source + " , target: " + target + " , regex:" + regexWidget);
			return;
		}

		GnValue sourceValue = sourceWidget.getData();
		GnValue regexValue = regexWidget.getData();

		if (sourceValue.getDataType() != DataType.TEXT) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Source should return text datatype. Current datatype: " + sourceValue.getDataType() + ", aborting.");
			return;
		}
		if (regexValue.getDataType() != DataType.TEXT) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Regex should return text datatype. Current datatype: " + regexValue.getDataType() + ", aborting.");
			return;
		}

		String sourceStr = sourceValue.getValue(DtText.class).getText();
		String regexStr = regexValue.getValue(DtText.class).getText();
		String result = StringHelper.regexGroupAt(regexStr, sourceStr, group);

		GnValue returnValue = new DtText(result);
		targetWidget.setData(returnValue);
	}

	/**
	 * Parameters are "idSource;appNameWidget". The id is resolved and read as text, and any
	 * exception while doing so is treated as a missing id. Without an app name widget, the current
	 * app id is used.
	 */
	public boolean deleteRow(Action2 action, View view) {
		boolean result = false;

		String[] params = action.getParameters().split(";");
		String idValue = StringHelper.elementAt(params, 0);
		GnWidgetDataChanges appNameWidget = findWidget(action, view, StringHelper.elementAt(params, 1));
		String appName = null;
		if (appNameWidget != null)
			appName = appNameWidget.getData().getValue(DtText.class).getText();

		if (idValue != null) {
			try {
				GnValue v = resolveObrolioValue(action, view, idValue);
				if (v == null){
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Row id value is NULL, skipping deletion.");
					return false;
				}
				idValue =  v.getValue(DtText.class).getText();
			} catch (Exception e) {
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Row id value is NULL, skipping deletion.");
				return false;
			}
		} else {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Row id target is not defined, skipping deletion.");
			return false;
		}

		ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Row id for deletion:" + idValue);

		if(appName == null){
			appName = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		}

		//before deletion lets check if this row is referenced somewhere else
		HashSet<String> docAppIds = ReplicationManager.collectAppIds(appName);

		ArrayList<String> docIds = new ArrayList<String>();
		String query = "CouchDbTable/documentReferrals";
		docIds.add(idValue);

		for(String appId : docAppIds) {
			DtRows referralRows = StorageManager.getInstance().getRepository(appName).queryView(query, docIds);

			if(referralRows.getRows().size() > 0){
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Deletion failed for " + idValue + " because it is referenced in another documents!");
				return false;
			}
		}

		result = StorageManager.getInstance().deleteRow(appName, idValue, false);

		ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "End of deletion:" + idValue + " - " + result);

		return result;

	}

	/**
	 * Parameters are "table,target" or "table,target;col1,col2,...". The target must hold ROWS,
	 * and the user needs update rights on the table.
	 */
	public boolean bulkUpdateRows(Action2 action, View view) {
		String[] params = action.getParameters().split(";");
		String table = null;
		String target = null;
		String[] additionals = null;

		if (action.getParameters().contains(";")) {
			// inputParams
			String inputParams = StringHelper.elementAt(params, 0);
			if (inputParams != null) {
				String[] params2 = inputParams.split(",");
				table = params2[0];
				target = params2[1];
			}
			//additionals
			String additionalParams = StringHelper.elementAt(params, 1);
			if (additionalParams != null)
				additionals = additionalParams.split(",");
		} else {
			String[] tableAndTarget = action.getParameters().split(",");
			table = tableAndTarget[0];
			target = tableAndTarget[1];
		}
		if (table == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - table name must be entered");
			return false;
		}
		if (target == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - target must be entered.");
			return false;
		}
		if (!checkUpdateRights(table, view)) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - no update rights on table aborting");
			return false;
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if (targetWidget == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - target not found:" + target);
			return false;
		}
		GnValue targetValue = targetWidget.getData();
		if (targetValue == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - value in target can not be null.");
			return false;
		}
		if (targetValue.getDataType() != DataType.ROWS) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - datatype of value contained in target must be rows.");
			return false;
		}
		DtRows rows = targetValue.getValue(DtRows.class);

		DtRows rows2 = null;
		// With a column list, each row is cut down to _id plus the listed columns it actually has.
		// For example, {_id,a,b,c} with "a,c" becomes {_id,a,c}. An empty row set leaves rows2
		// null, so the original empty set is kept.
		if (additionals != null) {
			for (DtRow dtRow : rows.getRows()) {
				AbstractMap tmp = dtRow;
				DtRow row = new DtRow();

				if (tmp.containsKey("_id")) {
					row.put("_id", (GnValue) tmp.get("_id"));
				}

				for (String column : additionals) {
					if (tmp.containsKey(column)) {
						row.put(column, (GnValue) tmp.get(column));
					}
				}
				if (rows2 == null)
					rows2 = new DtRows();
				rows2.addRow(row);
			}
			if (rows2 != null)
				rows = rows2;
		}

		boolean result;
		// Rows are updated one at a time and the loop stops at the first failure. Rows updated
		// before that point are not reverted here.
		for (DtRow row : rows.getRows()) {
			result = StorageManager.getInstance().updateRow(table, row);
			if (!result) {
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Update did not succeed for row: " + row.get("_id"));
				return false;
			}
		}
		return true;
	}

	public void startChronometer(Action2 action, View view) {
		String chronometerWidgetName = action.getParameters();
		GnWidgetDataChanges chronometerWidget = findWidget(action, view, chronometerWidgetName);
		if (chronometerWidget != null && chronometerWidget instanceof GnChronometer)
			((GnChronometer) chronometerWidget).start();
	}

	/**
	 * Parameters are "target,eventName". Only widgets implementing GnWidgetEvents can have an
	 * event disabled.
	 */
	public void disableWidgetEvent(Action2 action, View view) {
		String params[] = action.getParameters().split(",");
		GnWidgetDataChanges widget = findWidget(action, view, params[0]);
		if (!(widget instanceof GnWidgetEvents)) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "disableWidgetEvent - Target does not support event disabling.");
			return;
		}
		GnWidgetEvents widgetEvents = (GnWidgetEvents) widget;
		String eventName = params[1];
		widgetEvents.setEventDisabled(eventName);
	}

	/**
	 * Parameters are "target,key[,triggerId,triggerAction]". An unknown key or a missing target
	 * makes this a no-op.
	 */
	public void setAccountValue(Action2 action, View view) {
		String target = action.getParameters().split(",")[0];
		AccountSettingKey key = AccountSettingKey.findByValue(action.getParameters().split(",")[1]);

		String triggerId = null, triggerAction = null;
		// The trigger is used only when there are exactly four comma parts. It runs after the
		// target has been set.
		if (action.getParameters().split(",").length == 4) {
			triggerId = action.getParameters().split(",")[2];
			triggerAction = action.getParameters().split(",")[3];
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if (targetWidget != null && key != null) {
			LayoutActivity activity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
			AgUserAndroid user = activity.getAgUser();


			// USERNAME is the only key served when the user has no account settings. Every other
			// key returns without touching the target.
			if (key != AccountSettingKey.USERNAME && user.getAccountSettings() == null)
				return;

			GnValue value = null;
			switch (key) {
				case DATEFORMAT:
					value = new DtText(user.getAccountSettings().getDateFormat());
					break;
				case DATETIMEFORMAT:
					value = new DtText(user.getAccountSettings().getDateTimeFormat());
					break;
				case TIMEFORMAT:
					value = new DtText(user.getAccountSettings().getTimeFormat());
					break;
				case USERNAME:
					value = new DtText(user.getUserName());
					break;
				case IS24HOURSTIME:
					// A format that ends in "A" after upper-casing counts as 12-hour. "hh:mm a"
					// gives false, and "HH:mm" gives true.
					if (user.getAccountSettings().getTimeFormat().toUpperCase().endsWith("A"))//12hours format
						value = new DtStatus(false);
					else
						value = new DtStatus(true);
					break;
				case IS24HOURSDATETIME:
					if (user.getAccountSettings().getDateTimeFormat().toUpperCase().endsWith("A"))//12hours format
						value = new DtStatus(false);
					else
						value = new DtStatus(true);
					break;
				case FIRSTDAYOFWEEK:
					value = new DtText(user.getAccountSettings().getFirstDayOfWeek().value());
					break;
			}

			targetWidget.setData(value);

			if(triggerId != null && triggerAction != null) {
				ActionList al = ActionParser.parseActions("[gn:act_trigger]|[" + triggerId + "," + triggerAction + "]", null, null, null);
				actionRunner.runActions(al, view);
			}

		}
	}


	public boolean stopLocationService(Action2 action, View view) {
		String[] params = action.getParameters().split(",");
		boolean stoped = false;

		GnWidgetDataChanges locationProviderWidget = findWidget(action, view, StringHelper.elementAt(params, 0));
		// Only the first matching widget kind is checked, in the order WIFI, BT, BLE, GSM. The
		// result is true only when that kind's service existed and stop was called.
		if (locationProviderWidget instanceof GnEditText)
			if (((GnEditText) locationProviderWidget).isWIFIWidget()) {
				if (((GnEditText) locationProviderWidget).wifiLocationService != null) {
					((GnEditText) locationProviderWidget).wifiLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isBTWidget()) {
				if (((GnEditText) locationProviderWidget).btLocationService != null) {
					((GnEditText) locationProviderWidget).btLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isBLEWidget()) {
				if (((GnEditText) locationProviderWidget).bleLocationService != null) {
					((GnEditText) locationProviderWidget).bleLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isGSMWidget()) {
				if (((GnEditText) locationProviderWidget).gsmLocationService != null) {
					((GnEditText) locationProviderWidget).gsmLocationService.stop();
					stoped = true;
				}
			}


		return stoped;
	}

	/**
	 * Parameters are "flag;id1,id2,...". Boolean.parseBoolean treats anything but "true" (any
	 * case) as false. With true the views are removed from the current page's touchable set, and
	 * with false they are added. Ids with no view are skipped.
	 */
	public void updateViewSet(Action2 action, View view) {
		boolean flag = Boolean.parseBoolean(action.getParameters().split(";")[0]);
		String targets = action.getParameters().split(";")[1];
		ArrayList<String> targetIds = new ArrayList<String>(Arrays.asList(targets.split(",")));
		View targetView;
		int key;
		for (String targetId : targetIds) {
			targetView = ViewUtils2.findViewAny(view, targetId);
			if (targetView == null)
				continue;

			// The set is keyed by the id of the pager's current view and is created on first use.
			key = LayoutActivity.currentInstance.viewPager.getCurrentView().getId();
			if (!LayoutActivity.currentInstance.getTouchableViews().containsKey(key)) {
				LayoutActivity.currentInstance.getTouchableViews().put(key, new HashSet<View>());
			}
			HashSet<View> touchableViews = LayoutActivity.currentInstance.getTouchableViews().get(key);

			if (flag) {
				touchableViews.remove(targetView);
			} else {
				touchableViews.add(targetView);
			}
		}

	}

	/**
	 * Parameters are "source,target". Without a comma, both are null. A null source value is still
	 * written to the target.
	 */
	public void copyValue(Action2 action, View view){

		String source = null, target = null;

		if (action.getParameters().contains(",")) {
			source = action.getParameters().split(",")[0];
			target = action.getParameters().split(",")[1];
		}

		GnValue sourceValue = resolveObrolioValue(action, view, source);

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if(targetWidget == null)
			return;
		ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, action, source, (sourceValue != null ? sourceValue.toString() : null));
		targetWidget.setData(sourceValue);
		// This logs the value read back from the target after the write, which may differ from
		// what was set.
		ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, action, target, (targetWidget.getData() != null ? targetWidget.getData().toString() : null));

	}

}
