package app.actions;

import android.view.View;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.login.NominatimGeocoder;
import app.lanrinex.ViewQueryExecutor;
import app.log.ObrolioLogger;
import app.util2.ComparatorUtils2;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.actionmodel.Action2;
import app.datasource.DataSourceRef;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetActions {

	private static String logTag = "c5.j";

	public static boolean globalFlag;

	private ActionRunner actionRunner;

	DataSourceRef dataSourceRef;

	private final HashMap cache = new HashMap();
	boolean enabled = true;
	private int counter;

	public void fillAvailableDevices(Action2 action, View applicationView) {

		String[] properties = action.getParams().split(";");
		String[] defTableAndView = properties[0].split(",");
		String[] btParams = properties[1].split(",");
		String[] nfcParams = properties[2].split(",");
		String[] reservationParams = properties[3].split(",");
		String dataChangesParam = properties[4];


		String appId = null;
		String defTableName = defTableAndView[0];
		String defViewName = defTableAndView[1];
		String nfcTableName = nfcParams[0];
		String nfcViewName = nfcParams[1];

		Table defTable = StorageManager.getInstance().getTable(defTableName);

		DtRows rows = new DtRows();
		DtRow row = null;

		long reservationFromDialog = findWidget(action, applicationView, reservationParams[0]).getData().getValue(DtDate.class).getDate();
		long reservationToDialog = findWidget(action, applicationView, reservationParams[1]).getData().getValue(DtDate.class).getDate();


		GnWidgetDataChanges dataChanges = findWidget(action, applicationView, dataChangesParam);

		if(dataChanges == null){
			return;
		}

		List<Object> menuKeys = new ArrayList<Object>();
		menuKeys.add(StorageManager.getInstance().getTableId(defTableName));

		// Each reference becomes one key part after the table id. Pointers give their id, lookups
		// their reference and any other text value is upper-cased, while a status stays a Boolean
		// so that it matches a boolean key.
		for (String reference : btParams) {
			GnValue x = resolveObrolioValue(action, applicationView, reference);
			if (x.getDataType() == DataType.POINTER)
				menuKeys.add(x.getValue(DtPointer.class).getId().toString().toUpperCase());
			else if (x.getDataType() == DataType.LOOKUP)
				menuKeys.add(x.getValue(DtLookup.class).getReference().toString().toUpperCase());
			else if (x.getDataType() == DataType.STATUS)
				menuKeys.add((Boolean.valueOf(x.getValue(DtStatus.class).getStatus())));
			else
				menuKeys.add(x.toString().toUpperCase());
		}


		StorageManager.getInstance().getDatabaseManager().ensureView(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), defViewName));
		Query query = StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
				.getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), defViewName)).createQuery();

		query.setMapOnly(true);
		query.setDescending(true);
		query.setKeys(ViewQueryExecutor.toKeys(menuKeys, true));

		QueryEnumerator enumerator = null;
		try {
			enumerator = query.run();
			DtRows dtRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), enumerator, QueryType.REGULAR, appId);

			for (DtRow dtrow : dtRows.getRows()) {
				// Only devices with a non-empty devices_nfcId are considered. A device without one
				// never appears in the result, even when it has no reservations.
				if(dtrow.get("devices_nfcId") != null && !dtrow.get("devices_nfcId").toString().equals("")){
					List<Object> nfcKeys = new ArrayList<Object>();
					nfcKeys.add(StorageManager.getInstance().getTableId(nfcTableName));

					final GnValue deviceNfcId = dtrow.get("_id");
					// The reservation view is keyed by the NFC table id plus the device's _id in
					// upper case. The case must match how that view emits its keys.
					nfcKeys.add(deviceNfcId.toString().toUpperCase());


					StorageManager.getInstance().getDatabaseManager().ensureView(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), nfcViewName));
					Query queryNfc = StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
							.getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), nfcViewName)).createQuery();

					queryNfc.setMapOnly(true);
					queryNfc.setDescending(true);
					queryNfc.setKeys(ViewQueryExecutor.toKeys(nfcKeys, true));
					QueryEnumerator nfcEnumerator = queryNfc.run();

					if (nfcEnumerator.getCount() > 0) {
						DtRows nfcRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), nfcEnumerator, QueryType.REGULAR, appId);
						// Despite its name, this flag turns true when a reservation overlaps the
						// requested period, and a true value keeps the device out of the list.
						boolean devicecanInserted = false;

						// a device is skipped when one of its reservations overlaps the requested period
						for (DtRow rowNfc : nfcRows.getRows()) {
							long firstDayReservation = ((GnValue) rowNfc.get("deviceReservations_firstDayReservation")).getValue(DtNumber.class).getNumber().longValue();
							long lastDayReservation = ((GnValue) rowNfc.get("deviceReservations_lastDayReservation")).getValue(DtNumber.class).getNumber().longValue();

							// Both bounds are inclusive, so a request of 10..20 overlaps a
							// reservation of 20..25 and that device is skipped, while a
							// reservation of 21..25 lets it through.
							if(reservationToDialog >= firstDayReservation && reservationFromDialog <= lastDayReservation){
								devicecanInserted = true;
							}
						}

						if(!devicecanInserted){
							row = new DtRow();
							row.put("devices_inventoryNumber", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_inventoryNumber"), dtrow.get("devices_inventoryNumber"), null, null, null));
							row.put("devices_deviceName", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_deviceName"), dtrow.get("devices_deviceName"), null, null, null));
							row.put("devices_subsidiary", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_subsidiary"), dtrow.get("devices_subsidiary"), null, null, null));
							row.put("devices_gps", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_gps"), dtrow.get("devices_gps"), null, null, null));
							row.put("devices_km", new DtNumber(Double.valueOf(9999999999l)));
							row.put("devices_kmText", new DtText(""));
							row.put("devices_selected", new DtStatus(false));
							rows.getRows().add(row);
						}
					}else{
						row = new DtRow();
						row.put("devices_inventoryNumber", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_inventoryNumber"), dtrow.get("devices_inventoryNumber"), null, null, null));
						row.put("devices_deviceName", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_deviceName"), dtrow.get("devices_deviceName"), null, null, null));
						row.put("devices_subsidiary", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_subsidiary"), dtrow.get("devices_subsidiary"), null, null, null));
						row.put("devices_gps", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_gps"), dtrow.get("devices_gps"), null, null, null));
						row.put("devices_km", new DtNumber(Double.valueOf(9999999999l)));
						row.put("devices_kmText", new DtText(""));
						row.put("devices_selected", new DtStatus(false));
						rows.getRows().add(row);
					}
				}
			}

			// The result list replaces the target's data in full. When a query throws, the catch
			// below skips this line, so the target keeps its previous rows.
			dataChanges.setData(rows);

		} catch (CouchbaseLiteException e1) {
			e1.printStackTrace();
		}
	}

	public void copyData2(Action2 action, View view) {
		String v1Tag, v2Tag = null;
		// Params are "fromTag,toTag". Any other count leaves both tags null.
		if ((action.getParams() != null) && (action.getParams().split(",").length == 2)) {
			String[] pars = action.getParams().split(",");
			v1Tag = StringHelper.elementAt(pars,0);
			v2Tag = StringHelper.elementAt(pars, 1);
		} else {
			v1Tag = null;
		}

		GnWidgetDataChanges wdgtFrom = findWidget(action, view, v1Tag);
		GnWidgetDataChanges wdgtTo = findWidget(action, view, v2Tag);

		// The source data is added to the target with addData rather than setData.
		wdgtTo.addData(wdgtFrom.getData());
	}

	public boolean generateReport(Action2 action, View view) {
		try{
			// Params: [0] "reportName,outputType", [1..3] to, cc and bcc, [4] "subject,body", [5]
			// table names, [6] documentId/columnId pairs, then one group per report parameter from
			// [7] on. Groups 0 to 6 must all be present.
			String[] properties = action.getParams().split(";");
			String[] reportProperties = properties[0].split(",");
			String[] mailParametersTo = properties[1].split(",");
			String[] mailParametersCc = properties[2].split(",");
			String[] mailParametersBcc = properties[3].split(",");
			String[] mailParametersSubjectAndBody = properties[4].split(",");
			String[] tableNames = properties[5].split(",");
			String[] documentIds = properties[6].split(",");
			// Every group after the seventh is a report parameter, so seven groups give zero
			// parameters and no "parameters" key.
			int parametersSize = properties.length - 7;
			String[] parametersNames = new String[parametersSize];

			String nameOfReport = resolveObrolioValue(action, view, reportProperties[0]).toString();
			String receivedSubject = "";
			String receivedBody = "";
			// Subject and body are read only when both are given. A single entry leaves both
			// empty, and then neither goes into mailParameters.
			if(mailParametersSubjectAndBody.length > 1){
				receivedSubject = resolveObrolioValue(action, view, mailParametersSubjectAndBody[0]).toString();
				receivedBody = resolveObrolioValue(action, view, mailParametersSubjectAndBody[1]).toString();
			}

			int j = 0;
			for(int i = 7; i < properties.length; i++){
				parametersNames[j++] = properties[i];
			}

			JSONObject parameters = new JSONObject();
			JSONObject mailParameters = new JSONObject();
			JSONArray mailArrayTo = new JSONArray();
			// Empty entries, such as the one a blank group yields, are skipped. An address list
			// that ends up empty is left out of the JSON entirely.
			for(String mail: mailParametersTo){
				if(!mail.equals("")){
					mailArrayTo.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayTo.length() > 0){
				mailParameters.put("to", mailArrayTo);
			}

			JSONArray mailArrayCc = new JSONArray();
			for(String mail: mailParametersCc){
				if(!mail.equals("")){
					mailArrayCc.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayCc.length() > 0){
				mailParameters.put("cc", mailArrayCc);
			}

			JSONArray mailArrayBcc = new JSONArray();
			for(String mail: mailParametersBcc){
				if(!mail.equals("")){
					mailArrayBcc.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayBcc.length() > 0){
				mailParameters.put("bcc", mailArrayBcc);
			}

			if(!receivedSubject.equals("")){
				mailParameters.put("subject", receivedSubject);
			}

			if(!receivedBody.equals("")){
				mailParameters.put("body", receivedBody);
			}

			if(mailParameters.length() > 0){
				parameters.put("mailParameters", mailParameters);
			}

			JSONObject reportParameters = new JSONObject();
			JSONArray tables = new JSONArray();
			for(String tableName: tableNames){
				if(!tableName.equals("")){
					JSONObject table = new JSONObject();
					table.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
					table.put("tableName", resolveObrolioValue(action, view, tableName).toString());
					tables.put(table);
				}
			}
			if(tables.length() > 0){
				reportParameters.put("tables", tables);
			}

			JSONArray jsonArray = new JSONArray();
			if(parametersSize > 0){
				for(int i = 0; i < parametersSize; i++){
					String[] reportParametersAndValues = parametersNames[i].split(",");
					JSONObject parameter = new JSONObject();
					parameter.put("id", resolveObrolioValue(action, view, reportParametersAndValues[0]).toString());

					JSONObject settings = new JSONObject();
					for(int k = 1; k < reportParametersAndValues.length; k++){
						// Settings come in key/value pairs after the id. The k++ in the body
						// together with the loop step moves two places per pair, so "p1,a,x,b,y"
						// gives id p1 and settings {a:x, b:y}.
						settings.put(resolveObrolioValue(action, view, reportParametersAndValues[k]).toString(), resolveObrolioValue(action, view, reportParametersAndValues[k + 1]).toString());
						k++;
					}

					parameter.put("settings", settings);
					jsonArray.put(parameter);
				}
				reportParameters.put("parameters",jsonArray);
			}

			reportParameters.put("locale", ObrolioLauncherApplication.getLocaleTag());
			reportParameters.put("timezone", TimeZone.getDefault().getID());
			reportParameters.put("outputType", resolveObrolioValue(action, view, reportProperties[1]).toString());

			JSONArray jsonDocuments = new JSONArray();
			// Document ids come in pairs of documentId and columnId, so "d1,c1,d2,c2" gives two
			// entries. A single entry, including the empty one from a blank group, adds none.
			if(documentIds.length > 1){
				for(int i = 0; i < documentIds.length; i+=2){
					JSONObject jsonDocument = new JSONObject();
					jsonDocument.put("documentId", resolveObrolioValue(action, view, documentIds[i]).toString());
					jsonDocument.put("columnId", resolveObrolioValue(action, view, documentIds[i + 1]).toString());

					jsonDocuments.put(jsonDocument);
				}
			}

			if(jsonDocuments.length() > 0){
				parameters.put("saveReportToDocument", jsonDocuments);
			}

			parameters.put("reportParameters", reportParameters);


			HashMap<String, Object> reportRequest = new HashMap<String, Object>();
			reportRequest.put("reportId", nameOfReport);
			reportRequest.put("parameters", parameters.toString());

			// The report is queued under its name with the finished JSON and the user of the
			// current activity, which must be a LayoutActivity.
			StorageManager.getInstance().getReportManager(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).addReport(nameOfReport, parameters.toString(),
					((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getAgUser());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	public boolean checkRowsCount(Action2 action, View view){
		GnWidgetDataChanges data1 = null;
		GnWidgetDataChanges data2 = null;

		// Params are "rowsTag,numberTag". Without a comma the check is always false.
		if(action.getParams().contains(",")){
			String[] properties = action.getParams().split(",");
			final String s = properties[0];
			String s2 = properties[1];

			// A tag such as "rows(x)" is looked up as "rows". Everything from the last '(' on is
			// dropped.
			if (s.contains("(") && s.contains(")")) {
				data1 = findWidget(action, view, s.substring(0, s.lastIndexOf("(")));
			} else {
				data1 = findWidget(action, view, s);
			}
			data2 = findWidget(action, view, s2);

			Integer top5 = null;
			if (data2.getDataType() == DataType.NUMBER && data2.getData() != null) {
				top5 = (int) data2.getData().getValue(DtNumber.class).getNumber().intValue();
			}

			if (data1.getData() == null)
				return false;

			DtRows orderBy = data1.getData().getValue(DtRows.class);


			if(orderBy == null && !(orderBy instanceof List)){
				return false;
			}
			if (top5 == null && !NumberUtils2.isInteger(String.valueOf(top5)))
				return false;

			int i = Integer.valueOf(String.valueOf(top5));

			// True only when the row count is one more than the number, so a number of 5 matches 6
			// rows.
			int j = i + 1;

			return orderBy.getRows().size() == j;
		}

		return false;
	}

	public void storeRowsSize(Action2 action, View view) {

		int size = 0;
		String dataName = null;
		String varName = null;

		// Params are "dataTag,varTag". Without a comma both tags stay null.
		if (action.getParams().contains(",")) {
			dataName = action.getParams().split(",")[0];
			varName = action.getParams().split(",")[1];
		}

		GnValue data = findWidget(action, view, dataName).getData();


		// Null data, or a data type with no case below, stores 0 with the "#" format.
		DtNumber dtNumber = new DtNumber(Double.valueOf(size), "#");

		if (data != null) {
			switch (data.getDataType()) {
				case MEDIA:
				case MEDIA_VIDEO:
				case MEDIA_AUDIO:
				case MEDIA_PHOTO:
				case SIGNATURE:
					size = data.getValue(DtMedia.class).getMediaAddress().size();
					break;
				case PHONENR:
					size = data.getValue(DtPhoneNumbers.class).getPhoneNumbers().size();
					break;
				case EMAIL:
					size = data.getValue(DtEmail.class).getEmails().size();
					break;
				case ROWS:
					size = data.getValue(DtRows.class).getRows().size();
					break;
				case ROWSCOLUMN:
					size = data.getValue(DtRowsColumn.class).getRowsColumn().size();
					break;
			}

			dtNumber = new DtNumber(Double.valueOf(size), "#");
		}

		GnWidgetDataChanges widget = findWidget(action, view, varName);
		if (widget != null) {
			widget.setData(dtNumber);
		} else {
			ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "rowsSize(): Variable " + varName + " is missing!");
		}
	}

	public boolean compare2(Action2 action, View applicationView) {

		// Params are "comparator,aRef" or "comparator,aRef,bRef". With only two entries, b is
		// resolved from a null reference.
		String comparatorText, aId, bId;
		try {
			ArrayList<String> params = new ArrayList<>(Arrays.asList(action.getParams().split(",")));
			comparatorText = params.get(0);

			// log comparator and its params
			ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, action, "comparator", comparatorText);

			aId = params.get(1);
			if (params.size() == 3) {
				bId = params.get(2);
			} else {
				bId = null;
			}

			GnValue a = resolveObrolioValue(action, applicationView, aId);
			GnValue b = resolveObrolioValue(action, applicationView, bId);

			// log comparator params with names and values
			ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, action, aId, a != null ? a.toString() : null);
			ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, action, bId, b != null ? b.toString() : null);

			if (comparatorText != null) {
				ComparatorUtils2.ComparatorType comparatorType = ComparatorUtils2.ComparatorType.fromLabel(comparatorText);
				boolean result = ComparatorUtils2.compare(comparatorType, a, b);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the false paths reach this log. A successful comparison returns above without
		// logging a result.
		ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, action, "result", Boolean.toString(false));

		return false;
	}

	public void addPointerToAssignment2(Action2 action, View view) {
		// Params are "sourceTag,targetTag". The source must hold a pointer or lookup, and the
		// target must hold an assignment.
		String[] params = action.getParams().split(",");
		String sourceTag = params[0];
		String targetTag = params[1];
		GnWidgetDataChanges source = findWidget(action, view, sourceTag);
		if ((source.getDataType() != DataType.POINTER) && (source.getDataType() != DataType.LOOKUP)) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Source " + sourceTag
					+ "must be of pointer or lookup DT!");
			return;
		}
		GnWidgetDataChanges target = findWidget(action, view, targetTag);
		if (target.getDataType() != DataType.ASSIGNMENT) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Target " + targetTag
					+ " must be of assignment DT!");
			return;
		}
		DtAssignmentItem destPointer = new DtAssignmentItem();
		if (source.getDataType() == DataType.POINTER) {
			DtPointer sourcePointer = source.getData().getValue(DtPointer.class);
			destPointer.put("id", sourcePointer.getId());
			destPointer.put("name", sourcePointer.getValue());
		} else {
			DtLookup lookUp = source.getData().getValue(DtLookup.class);
			destPointer.put("id", lookUp.getReference());
			destPointer.put("name", lookUp.getValue());
		}
		// Items are matched by id alone, so a second pointer to the same record is skipped even
		// when its name differs.
		if (target.getData() != null) {
			// get the existing assignment object
			DtAssignment assignment = target.getData().getValue(DtAssignment.class);
			// first check if this pointer is already in the assignment list
			for (DtAssignmentItem a : assignment.getAssignmentList()) {
				if (a.get("id").equals(destPointer.get("id"))) {
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Pointer with id: "
							+ destPointer.get("id") + " already exists in " + targetTag + ". Skipping!");
					return;
				}
			}
			// The item is added to the list held by the existing assignment, and setData is not
			// called for this path.
			assignment.getAssignmentList().add(destPointer);
		} else {
			DtAssignment assignment = new DtAssignment();
			assignment.getAssignmentList().add(destPointer);
			target.setData(assignment);
		}
	}

	public void geocode(Action2 action, View applicationView) {
		// Params are "targetTag,queryTag". The query widget must hold text.
		String targetTag = action.getParams().split(",")[0];
		String queryTag = action.getParams().split(",")[1];

		if (targetTag == null || queryTag == null) {
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Target and query must be entered.");
			return;
		}

		final GnWidgetDataChanges target = findWidget(action, applicationView, targetTag);
		GnValue data = (findWidget(action, applicationView, queryTag)).getData();

		if(data == null || data.getDataType() != DataType.TEXT){
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Query data must not be null and has to be of datatype 'text'. Aborting.");
			return;
		}else if (!(target instanceof GnWidgetDataChanges)){
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Target must be valid obrolio widget which can store and get data. Aborting.");
			return;
		}

		NominatimGeocoder.instance.geocode(data.getValue(DtText.class).getText(), new Continuation<Object>(){

			private void onFound(GnWidgetDataChanges target, DtGps gps, View applicationView, Action2 action){
				target.setData(gps);
				// The follow-up action is read from the view tag under this exact key. The
				// not-found key below is spelled with a capital C in "GeoCode", so the two keys
				// are not symmetric.
				Action2 found = new Action2("gn:act_setOnGeocodeFound", StringHelper.getMapValueTrimmed("gn:act_setOnGeocodeFound", applicationView.getTag()));
				// The parent link ties the follow-up to the geocode action that started it.
				found.setParent(action);
				WidgetActions.getActionRunner(WidgetActions.this).runAction(found, applicationView);
			}

			private void onNotFound(View applicationView, Action2 action){
				Action2 notFound = new Action2("gn:act_setOnGeoCodeNotFound", StringHelper.getMapValueTrimmed("gn:act_setOnGeoCodeNotFound", applicationView.getTag()));
				notFound.setParent(action);
				WidgetActions.getActionRunner(WidgetActions.this).runAction(notFound, applicationView);
			}

			@Override
			public void resumeWith(Object result) {
				// Any result other than an array of hits, for example a failure, is only logged,
				// and neither follow-up action runs.
				if(!(result instanceof NominatimGeocodeResult[])){
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.getLogTag(), "Geocode: action failure.");
					return;
				}else{
					NominatimGeocodeResult[] locations = ((NominatimGeocodeResult[])result);
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.getLogTag(), "Geocode: coordinates results received. Results size:" + locations.length);
					// Only the first hit is used. Its lat and lon strings are parsed as doubles,
					// and a non-numeric value throws here.
					if(locations.length > 0){
						DtGps gps = new DtGps();
						gps.setLatitude(Double.parseDouble(locations[0].getLat()));
						gps.setLongitude(Double.parseDouble(locations[0].getLon()));

						((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).runOnUiThread(()-> onFound(target, gps, applicationView, action));
					}else{
						((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).runOnUiThread(()-> onNotFound(applicationView, action));
					}
				}
			}

			@Override
			public CoroutineContext getContext(){
				return EmptyCoroutineContext.INSTANCE;
			}
		});
	}

}
