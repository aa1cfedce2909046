package app.actions;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;

import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import app.auth.GpsActions;
import app.auth.LocationTracker;
import app.auth.NfcActions;
import app.auth.NfcVariableBinder;
import app.auth.QrActions;
import app.auth.QrScanner;
import app.auth.WidgetChangeRegistry;

import app.lanrinex.ViewQueryExecutor;
import app.database.schema.VariableStorage;
import app.log.ObrolioLogger;
import app.nfc.NfcSourceType;
import app.storage.AppDirectories;
import app.util2.BitmapUtils;
import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import launcher.LauncherUrls;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class WidgetActions{
	
    private static String logTag="c5.j";
    
    private ActionRunner actionRunner;

    /**
     * Params hold only the target id. The target must be a Number widget, and it receives the
     * remaining battery capacity as a percentage.
     */
    public void readBatteryLevel(Action2 action , View v){
        String targetId = action.getParams();
        if(targetId==null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel targetId must be entered.");
            return;
        }
        GnWidgetDataChanges w = findWidget(action , v, targetId );
        if(w==null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel Target not found:" + targetId );
            return;
        }
        if(!(w.getDataType() == DataType.NUMBER)){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel must be Number DT. Aborting" );
            return;
        }

        BatteryManager bm = (BatteryManager)ObrolioLauncherApplication.instance.getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        w.setData(new DtNumber(batLevel));
    }

    /**
     * Returns false when the device has no NFC adapter or NFC is switched off.
     */
    public boolean isNfcEnabled(Action2 action, View v) {
        NfcManager m = (NfcManager) StorageManager.getInstance().getActivity().getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = m.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Params take the form "variableTarget,valueSource", and only the first two comma parts are
     * used. Params without a comma stop the action.
     */
    public void saveToVariable(Action2 action, View v) {
        System.currentTimeMillis();
        widgetId(v);

        String targetId=null, valueTargetId=null;
        if(action.getParams().contains(",")){
            targetId = action.getParams().split(",")[0];
            valueTargetId = action.getParams().split(",")[1];
        }
        if(valueTargetId==null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Value for save to variable is empty. Stoping action.");
            return;
        }

        GnWidgetDataChanges w = findWidget(action, v, targetId);
        if(w==null || !(w instanceof Variable)){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Variable not found, stopping action." );
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING , null ,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxActionVariableNotFound") + targetId );
            return;
        }
        Variable var = (Variable)w;

        // The resolved value may be null. It is still stored and is logged as "NULL".
        GnValue gnVal = resolveObrolioValue(action, v, valueTargetId);

        // The variable prefix is removed so storage is keyed by the bare variable name, scoped by
        // the current app id.
        String targetIdVal = targetId.replace(ResourcePaths.VARIABLE_PREFIX , "");

        VariableStorage.INSTANCE.setValue(
                targetIdVal,
                ObrolioLauncherApplication.getAppState().getObrolioApp().getAppId(),
                var.getDefaultValue(),
                gnVal );

        String debugValue= "NULL";
        if(gnVal!=null) debugValue=gnVal.toString();
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Saving value from target " + valueTargetId + " to var of type " +
        									var.getDataType().toString() + ", default value: " + var.getDefaultValue() + ", value: " + debugValue);
    }

	private static long lastTime;

	
	private int counter;
	private final HashMap cache = new HashMap<>();
	private int state = ActionState.NONE;
	boolean enabled = true;
	Handler handler;

	
	/**
	 * Each service type is identified by the key used in startService params.
	 */
	public enum ServiceType { NFC(GnEditText.NFC),
							  GPS(GnEditText.GPS),
							  QR(GnEditText.QR),
							  TIMER("timer");

		private final String key;

		ServiceType(String key) {
			this.key = key;
		}


		/**
		 * Matching is an exact, case-sensitive comparison with each constant's key. An unknown key
		 * returns null.
		 */
		public static ServiceType findByValue(String key) {
			for (ServiceType t : values()) {
				if (t.getKey().equals(key)) return t;
			}
			return null;
		}

		public String getKey() {
			return key;
		}
	}


    /**
     * The action's params are replaced with the view tag's "gn:act_setOnWiFi" value and stay
     * replaced after this call. The original params are applied as the query to the resolved
     * actions.
     */
    public void scanWifi(Action2 action, View v) {
        String oldParams = action.getParams();
        String gn_act_setOn = StringHelper.getMapValueTrimmed("gn:act_setOnWiFi", v.getTag());
        action.setParams(gn_act_setOn);
        ActionList actions = actionRunner.resolve(action);
        if(actions!=null) actions = actionRunner.applyQuery(actions, oldParams);
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "WIFI SCAN VALUE : " + action.getParams());
        actionRunner.runActions(actions , v);
    }

    /**
     * Params take the form "rowsTarget;col1,col2;widget1,widget2". Columns and widgets are paired
     * by index, so the widget list needs at least as many entries as the column list.
     */
    public void addRowsColumn(Action2 action, View v) {
        String[] params = action.getParams().split(";");
        String targetId = params[0];
        String[] columns = params[1].split(",");
        String[] widgets = params[2].split(",");

        if(targetId==null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "addRowsColumn targetId must be entered.");
            return;
        }

        GnValue val = resolveObrolioValue(action, v, targetId);
        if(val==null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "addRowsColumn - no existing data. Aborting" );
            return;
        }
        if(!(val.getDataType() == DataType.ROWS)){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "addRowsColumn must be Rows DT. Aborting" );
            return;
        }

        DtRows data = (DtRows)val.getValue(DtRows.class);
        // Every row receives the same widget values for the listed columns.
        for(DtRow row : data.getRows()){
            for(int i = 0 ; i < columns.length ; i++) {
                GnWidgetDataChanges w = findWidget(action , v, widgets[i] );
                row.put(columns[i] , w.getData());
            }
        }

        GnWidgetDataChanges w = findWidget(action , v, targetId);
        // The filled rows value is set back on the target widget.
        w.setData(val);
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "addRowsColumn - columns added" );
    }

    public void attachFilesFromRow(Action2 action, View v){
        // Params take the form
        // "table,rowIdTarget,columnTarget;succTarget,succEvent[,failTarget,failEvent];progressTarget".
        // Only the first part is required.
        String[] params = action.getParams().split(";");
        String[] rowsTargets = params[0].split(",");
        String[] callbacks = null;
        if(params.length > 1) callbacks = params[1].split(",");
        String progressTarget = null;
        if(params.length > 2) progressTarget = params[2];

        String logRowsTargetId = StringHelper.elementAt(rowsTargets, 0);
        String rowIdTarget = StringHelper.elementAt(rowsTargets , 1);
        String columnTarget = StringHelper.elementAt(rowsTargets , 2);
        StringHelper.elementAt(rowsTargets , 3);

        String onSuccCbTraget = null;
        if(callbacks != null) onSuccCbTraget = StringHelper.elementAt(callbacks , 0);
        String onSuccCbEvent = null;
        if(callbacks != null) onSuccCbEvent = StringHelper.elementAt(callbacks , 1);
        String onFailCbTraget = null;
        if(callbacks != null && callbacks.length > 2) onFailCbTraget = StringHelper.elementAt(callbacks , 2);
        String onFailCbEvent = null;
        if(callbacks != null && callbacks.length > 2) onFailCbEvent = StringHelper.elementAt(callbacks , 3);

        // With fewer than three callback entries, a failure reuses the success target and event,
        // so both outcomes fire the same trigger.
        if(onFailCbTraget == null){
            onFailCbTraget = onSuccCbTraget;
            onFailCbEvent = onSuccCbEvent;
        }

        // fetch data from table
        GnWidgetDataChanges rowIdWdg = findWidget(action , v, rowIdTarget );
        GnWidgetDataChanges columnNameWdg = findWidget(action , v, columnTarget);
        GnWidgetDataChanges progressWdg = null;
        if(progressTarget != null){
            progressWdg = findWidget(action, v, progressTarget);
        }

        // widgets not found
        if(rowIdWdg==null || columnNameWdg == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "RowId target or columnName target that holds value can not be found, rowId:" + (String) null + ", columnName:" + (String) null );
            return;
        }

        if(logRowsTargetId == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , WidgetActions.logTag , "tableId can not be null" );
            return;
        }
        // The progress widget is cleared before the lookup. Each finished download then sets it to
        // that file's id, so it ends up holding the id of whichever download finished last.
        if(progressWdg != null) progressWdg.setData(new DtText(""));

        GnValue rowId = rowIdWdg.getData();
        GnValue columnName = columnNameWdg.getData();

        // widgets values are null
        if(rowId == null || columnName == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "RowId target or columnName target values are null, rowId:" + (String) null + ", columnName:" + (String) null );
            return;
        }
        // widgets values types are not TEXT
        if(!(rowId.getDataType() == DataType.TEXT) || !(columnName.getDataType() == DataType.TEXT) ){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "RowId target or columnName target datatypes are invalid they must be \"text\", rowId:" + rowId.getDataType() + ", columnName:" + columnName.getDataType() );
            return;
        }

        final String rId = rowId.getValue(DtText.class).getText();
        String columnNmb = columnName.getValue(DtText.class).getText();

        final Set< String > rowIdSet = new HashSet<>();
        rowIdSet.add(rId);

        String tableName = StorageManager.getDatabaseName(logRowsTargetId);
        StorageManager.releaseTable(logRowsTargetId);

        // fetch data from database
        DtRows rows = ViewQueryExecutor.rowsFromDocIds(StorageManager.getInstance().getDatabases().getDatabase(tableName) , rowIdSet, QueryType.REGULAR , null);
        // Exactly one document must match the row id. Zero matches or several matches abort
        // without triggering any callback.
        if(rows.getRows().size() != 1){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "invalid number of documents returned from database by rowId: " + rId );
            return;
        }

        GnValue attachmentColumnVal = rows.getRows().get(0).get(columnNmb);

        if(attachmentColumnVal == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "no existing attachment column: " + columnNmb + ", in record: " + rows.getRows().get(0) );
            return;
        }
        // Only media columns (pictures, video, documents, audio, signatures) are accepted, because
        // their value is read as DtMedia below.
        if(!(attachmentColumnVal.getDataType() == DataType.PICTURES)
           && !(attachmentColumnVal.getDataType() == DataType.VIDEO)
           && !(attachmentColumnVal.getDataType() == DataType.DOCUMENTS)
           && !(attachmentColumnVal.getDataType() == DataType.AUDIO)
           && !(attachmentColumnVal.getDataType() == DataType.SIGNATURES)
        ){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "invalid datatype of column with attachments: " + columnNmb + ", column datatype: " + attachmentColumnVal.getDataType() );
            return;
        }

        DtMedia mediaColumn = attachmentColumnVal.getValue(DtMedia.class);
        List<MediaAddress> files = mediaColumn.getMediaAddress();
        // A row with no attachments ends the action without firing any callback.
        if(files == null || files.size() == 0){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "row: " + rId + ", has no attachments" );
            return;
        }

        final GnWidgetDataChanges f_progressWdg = progressWdg;
        final String fOnSuccTarget = onSuccCbTraget;
        final String fOnSuccEvent = onSuccCbEvent;
        final String fOnFailTarget = onFailCbTraget;
        final String fOnFailEvents = onFailCbEvent;
        final View view = v;

        // Each attachment gets its own thread and request, so with N files the success or failure
        // trigger can fire up to N times, in no fixed order.
        for(MediaAddress f: files){

            final String url = LauncherUrls.getMyConfig("api/attachment/" + f.getFileInfo().getId() + "/" +
                    BitmapUtils.toBase32Safe(f.getFileInfo().getFilename()) + "?1=1").build();

            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Attachment URL: " + url);
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait until the SSO ticket is available
                        while(((LayoutActivity)StorageManager.getInstance().getActivity()).getSsoUser().getTicket() == null){
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Request request = new Request.Builder()
            					.url(url)
            					.addHeader("Authorization", ((LayoutActivity)StorageManager.getInstance().getActivity()).getSsoUser().getTicket())
            					.build();
        				
                		ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            				@Override
                    		public void onFailure(Call call, IOException e) {
                				ObrolioLogger.log(ObrolioLogger.LogGroup.CONNECTION , getLogTag(), "Exception, attachment was not fetched." + e.getMessage());

                				if(fOnFailTarget != null){
                                    // OkHttp runs enqueue callbacks on a background thread, so the
                                    // failure trigger is posted to the main looper before actions
                                    // run against views.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                         getActionRunner(WidgetActions.this).runActions(onFailActions, view);
                                                     }
                                                 }
                                    );
                                }
                    		}

                    		@Override
                    		public void onResponse(Call call, Response response) throws IOException  {
                    			// A missing body or content type cannot be typed or saved, so it
                    			// takes the failure path.
                    			if( response.body() == null || response.body().contentType() == null){
                    				ObrolioLogger.log(ObrolioLogger.LogGroup.CONNECTION , getLogTag(), "Error, response body or contentType is null");
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).runActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                    				return;
                    			}
                        	    
                        	    String fileType = null;
                        	    // The extension is chosen from the content type, and the first
                        	    // match wins. Any image type becomes ".png" (for example
                        	    // "image/jpeg" is still saved as .png), then a PDF becomes ".pdf",
                        	    // then "text/xml" becomes ".xml". Any other type goes to the
                        	    // failure path.
                        	    fileType = response.body().contentType().type().equals( "image" ) ? ".png" : fileType;
                        	    fileType = fileType == null && response.headers().get( "Content-Type" ) != null && response.headers().get( "Content-Type" ).contains( "application/pdf" ) ? ".pdf" : fileType;
                                fileType = fileType == null && response.headers().get( "Content-Type" ) != null && response.headers().get( "Content-Type" ).contains( "text/xml" ) ? ".xml" : fileType;


                                if(fileType == null){
                        	    	ObrolioLogger.log(ObrolioLogger.LogGroup.CONNECTION , getLogTag(), "Invalid mediaType returned: " + response.body().contentType().type());
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).runActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                        	    	return;
                        	    }
                        	    
                        	    final String fileId = response.header("X-Obrolio-FileId");

                				if(f_progressWdg != null) f_progressWdg.setData(new DtText(fileId));

                                AppDirectories directories = AppDirectories.INSTANCE;
                        	    File attFile = directories.getAttachmentsFolder().getChild(fileId + fileType);
                                // The download proceeds only when the file resolved inside the
                                // attachments folder has exactly the name built from the header's
                                // file id and the extension. Any other result triggers the failure
                                // callback, and nothing is written.
                                if(!attFile.getName().equals(fileId + fileType)){
                                    ObrolioLogger.log(ObrolioLogger.LogGroup.CONNECTION , getLogTag(), "Invalid file id returned: " + fileId);
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).runActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                                    return;
                                }
                                // Any earlier copy is deleted so the new body replaces it. The
                                // folder is created first, because createNewFile fails when the
                                // parent directory is missing.
                                if(attFile.exists()) attFile.delete();
                                directories.getAttachmentsFolder().mkdirs();
                                attFile.createNewFile();

                        	    BufferedSink sink = Okio.buffer( Okio.sink( attFile ) );
               
                        	    // writeAll drains the whole response body into the file before the
                        	    // sink is closed.
                        	    sink.writeAll( response.body().source() );
                        	    sink.close();

                        	    
                        	    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , getLogTag(), "File saved to filesystem.");
                				
                				// Unlike the failure paths, the success trigger is run directly on
                				// the OkHttp callback thread, without posting to the main looper.
                				if(fOnSuccTarget != null) {
                                    ActionList onSuccActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnSuccTarget + "," + fOnSuccEvent + "]" ,null, null, null);
                                    getActionRunner(WidgetActions.this).runActions(onSuccActions, view);
                                }
                    		}
                	    });
            		}
            	}).start();
            } catch (Exception ex) {
                ex.printStackTrace();
        	}
        }
    }

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Scroll to view according to ID in parameter
	 * @param v
	 * @param act
	 */
	public void scrollToView(final View v, Action2 act) {
		// Params take the form "scrollContainerId,elementId".
		String params = act.getParams();
		String[] resources = params.split(",");
		String targetIdXml = resources[0];
		String idOfElementToScroll = resources[1];

		final View scrollView = ViewUtils2.findViewAny(v, targetIdXml);

		// Scrolling happens only when the second param is an "@+id" reference and both views are
		// found. Otherwise the call does nothing.
		if(scrollView != null && idOfElementToScroll.contains( "@+id" ) ) {
			final View view = ViewUtils2.findViewAny(v, idOfElementToScroll);

            if(view == null) return;
    		// Measuring is posted to the main looper, so it runs on the UI thread after the
    		// current message.
    		Handler mainHandler = new Handler(Looper.getMainLooper());
    		Runnable myRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// The status bar height is taken as 0 when the platform does not expose the
    				// dimension.
    				final int resourceId = v.getResources().getIdentifier("status_bar_height", "dimen", "android");
    		        final int statusBarHeight = resourceId > 0 ? v.getResources().getDimensionPixelSize(resourceId) : 0;

    			    final int[] location = new int[2];
    		        view.getLocationOnScreen(location);
    		        // The scroll moves so the element's top sits just below the status bar. For
    		        // example, scrollY 300, element top on screen 900 and status bar 60 give
    		        // scrollTo(0, 1140).
    		        scrollView.scrollTo(0, scrollView.getScrollY() + location[1] - statusBarHeight  );
    			}
    		};
    		mainHandler.post(myRunnable);
        }
    }
	
	
	public void startService(Action2 act, View v) {
		
		String serviceKey = null;
        String[] inputParams = null;
        String[] srcForParams = null;
        
        // Params take the form "serviceKey;target1,target2;source". Without a ';' the service key
        // stays null and the action aborts.
        if (act.getParams().contains(";")) {
        	String[] spl = act.getParams().split(";");
        	serviceKey = StringHelper.elementAt(spl, 0);
        	String src = StringHelper.elementAt(spl, 1);
        	if(src != null){
        		inputParams = src.split(",");
        	} else ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Invalid service target id's");
	        src = StringHelper.elementAt(spl, 2);
        	if(src != null) srcForParams = src.split(",");
		}

        if(serviceKey == null){
        	ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Service name can not be null" );
            return;
        }
        if(inputParams == null){
        	ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "No targets defined to attach to service. Aborting");
            return;
        }
		
		ServiceType servType = ServiceType.findByValue(serviceKey);
		if(servType == null){
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Service by name " + serviceKey + " does not exist.");
			return;
		}

        NfcActions nfcActs = null;
        QrActions qrActs = null;
        GpsActions gpsActs = null;
        NfcSourceType nfcSouType;


        // Build the handler from the already running service instance
		switch (servType) {
			case GPS:
				if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
						WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS) == null){
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Service GPS is not started. Aborting");
					return;
				}
				// The running service instance is stored under the null key of the map registered
				// for its service type.
				LocationTracker gpsService = (LocationTracker) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS)).get(null);
                gpsActs = new GpsActions();
                gpsActs.setShowAddress(gpsService.isAddressLookup());
                gpsActs.setTriggerAction( gpsService.getLastEntry() );
				break;
			case NFC:
				if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
						WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) == null){
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Service NFC is not started. Aborting");
					return;
				}
		
				NfcVariableBinder nfcService = (NfcVariableBinder) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC)).get(null);
				nfcSouType = nfcService.getSourceType();

                // Parse parameter type and change extracting of source type of data
                if(srcForParams != null){
                    // "id" reads the tag id and "data" reads embedded data. Any other value keeps
                    // the source type the running NFC service already uses.
                    if( srcForParams[0].equals("id") ) nfcSouType = NfcSourceType.TAGID;
                    else if( srcForParams[0].equals("data") ) nfcSouType = NfcSourceType.EMBEDDED;
                }

                nfcActs = new NfcActions();
                nfcActs.setSourceType( nfcSouType );
                nfcActs.setTriggerAction( nfcService.getPendingEntry() );
                break;

            case QR:
                if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR) == null){
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Service GPS is not started. Aborting");
                    return;
                }
                QrScanner qrService = (QrScanner) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR)).get(null);
                qrActs = new QrActions();
                qrActs.setTriggerAction( qrService.getResult() );
                break;
		
			default:
                break;
		}
        String widgetId;

		// Every listed target gets the handler that matches the service: GPS attaches as primary,
		// NFC as secondary, QR as tertiary. Targets that are not found are skipped, and TIMER
		// attaches nothing.
		for(String s : inputParams){
			widgetId = s;
			GnWidgetDataChanges w = findWidget(act , v, widgetId);
			if(w == null){
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION , logTag , "Target not found:" + widgetId + " . Skipping target.");
				continue;
			}
			switch (servType) {
				case GPS:
					WidgetChangeRegistry.getInstance().addPrimaryHandler(w, gpsActs);
					break;
					
				case NFC:
					WidgetChangeRegistry.getInstance().addSecondaryHandler(w, nfcActs);
					break;
				case QR:
					WidgetChangeRegistry.getInstance().addTertiaryHandler(w, qrActs);
					break;
				default:
					break;
				}
		}
	}
}
