package app.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.ProgressDialog;

import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.storage.AppDirectories;
import app.log.ObrolioLogger;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.ShortcutHelper;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.model.Action2;
import app.model.ActionList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTimeZone;

/**
 * Action handler
 */
public class WidgetActions {
    private static String logTag = "c5.j";
    /**
     * Maps a progress dialog key to the ProgressDialog shown for it.
     */
    private final HashMap cache = new HashMap();
    public static ProgressDialog progressDialog;
    private ActionRunner actionRunner;
    /**
     * Used to query for language, timeZone and clock settings.
     *
     * @param action Action model
     * @param source Source view
     */
    public void getPhoneSettings(final Action2 action, View source){

        String[] actionParams = action.getParameters().split(",");
        String informationType = actionParams[0];
        // A parameter string without a comma throws ArrayIndexOutOfBoundsException here.
        String targetId = action.getParameters().split(",")[1];
        if (informationType == null || targetId == null ){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPhoneSettings informationType or targetId must be entered." );
            return;
        }
        GnWidgetDataChanges target = findWidget(action, source, targetId);
        if (target == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPhoneSettings Target not found:" + targetId );
            return;
        }
        // Only timeZone, autoDateTime and language are supported. Any other type aborts before a
        // value is built.
        if (!(informationType.equals("timeZone") ||informationType.equals("autoDateTime")||informationType.equals("language") )){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPhoneSettings non existing informationType. Aborting" );
            return;
        }
        GnValue info = null;
        if(informationType.equals("timeZone")) {
            TimeZone devTimeZone = TimeZone.getDefault();
            // The Joda zone id of the device default time zone, for example "Europe/Berlin", is
            // stored as text.
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(devTimeZone);
            info = new DtText(dateTimeZone.getID());
        }
        if(informationType.equals("autoDateTime")) {
            if(DeviceInfo.isAutoTimeEnabled()){
                info = new DtStatus(false);
            }
            else{
                info = new DtStatus(true);
            }
        }
        if(informationType.equals("language")) {
            Locale devLanguage = Locale.getDefault();
            // Only the language code of the default locale is stored, for example "en", without
            // the country.
            String language = devLanguage.getLanguage();
            info = new DtText(language);
        }
        if (info != null){
            target.setData(info);
        }
    }

    /**
     * Runs the actions stored under the source view's NFC action attribute, with the scanned value
     * applied as query to them.
     *
     * @param action Current action, its parameters hold the scanned value
     * @param source The caller
     */
    public void onNfcScan(Action2 action, View source) {
        // The scanned value is saved before the parameters are overwritten with the configured NFC
        // action list.
        String queryValue = action.getParameters(); // Scanned value is passed as parameter.

        // Resolving uses the source view's gn:act_setOnNfc attribute, not the scanned value.
        action.setParameters(StringHelper.getMapValueTrimmed("gn:act_setOnNfc", source.getTag()));

        ActionList aList = actionRunner.resolve(action);

        // Perform query on ActionList parameters.
        if (aList != null) {
            // The scanned value is applied as a query to the resolved actions before they run.
            aList = actionRunner.applyQuery(aList, queryValue);
        }

        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "NFC SCAN VALUE : " + action.getParameters());
        actionRunner.runActions(aList, source);
    }

    /**
     * Shows a progress dialog and caches it under its key.
     * @param source Source view
     * @param action Action model
     */
    public void showProgressDialog(View source, Action2 action) {
        try {
            String[] actionParams = action.getParameters().split(",");
            String transDialogMsgKey = actionParams[0];
            String progressVal = actionParams[1];
            String secProgressVal = actionParams[2];
            String dialogType = actionParams[3];
            GnWidgetDataChanges progressTarget;
            GnWidgetDataChanges secondaryProgressTarget;
            progressTarget = findWidget(action, source, progressVal);
            secondaryProgressTarget = findWidget(action, source, secProgressVal);
            GnValue progressValTarget = progressTarget.getData();
            GnValue secProgressValTarget = secondaryProgressTarget.getData();
            int progress;
            int secondaryProgress;
            // Each progress parameter may be a literal integer or the id of a widget that holds a
            // NUMBER value. Anything else aborts before a dialog is shown.
            if (!NumberUtils2.isInteger(progressVal) && (progressValTarget == null || progressValTarget.getDataType() != DataType.NUMBER)) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "showProgressDialog, maxValue invalid value");
                return;
            }
            if (!NumberUtils2.isInteger(secProgressVal) && (secProgressValTarget == null || secProgressValTarget.getDataType() != DataType.NUMBER)) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "showProgressDialog, currentValue invalid value, setting 0");
                return;
            }
            // 0 = spinner, 1 = horizontal bar
            int spinnerStyle = -1;
            if (dialogType.equals("SPINNER")) {
                spinnerStyle = 0;
            }else if (dialogType.equals("HORIZONTAL")) {
                spinnerStyle = 1;
            }
            if (NumberUtils2.isInteger(progressVal)){
                progress = Integer.parseInt(progressVal);
            } else {
                progress = progressValTarget.getValue(DtNumber.class).getNumber().intValue();
            }
            if (NumberUtils2.isInteger(secProgressVal)){
                secondaryProgress = Integer.parseInt(secProgressVal);
            } else {
                secondaryProgress = secProgressValTarget.getValue(DtNumber.class).getNumber().intValue();
            }
            // The key is built from the same message and style as the dialog, so a later lookup
            // with these arguments finds the cached dialog.
            int key = DialogManager.INSTANCE.progressDialogKey(resolveObrolioValue(action, source, transDialogMsgKey).toString(), spinnerStyle, false);
            ProgressDialog dialog = DialogManager.INSTANCE.showProgressDialog2(resolveObrolioValue(action, source, transDialogMsgKey).toString(), spinnerStyle, false, secondaryProgress, progress, null);
            cache.put(key, dialog);
            // The static field keeps only the most recently shown dialog, while the cache keeps
            // every dialog by key.
            progressDialog = dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the text field to the value that belongs to the key selected in the dropdown.
     * @param action Action model
     * @param source Source view
     */
    public void setTextFromDropdown(Action2 action, View source) {
        ArrayList<String> views = new ArrayList();

        if (action.getParameters() == null) {
            return;
        }

        views = new ArrayList<String>(Arrays.asList(action.getParameters().split(",")));
        // Exactly two ids are required: the dropdown first, the text field second.
        if (views.size() != 2) {
            return;
        }

        String gnDropDownTarget = views.get(0);

        String textFieldTarget = views.get(1);

        List<View> viewsUnder = ViewUtils2.getViewsUnder(getLayoutItems(), source);


        View dropDownView = null;
        View editTextView = null;

        if (action.getParameters() != null && action.getParameters().length() > 0) {

            for (View view : viewsUnder) {
                if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag())) {
                    if (StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(gnDropDownTarget)) {
                        dropDownView = view;
                    } else if (StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(textFieldTarget)) {
                        editTextView = view;
                    }
                    if (dropDownView != null && editTextView != null) {
                        break;
                    }
                }

            }
            if (dropDownView == null || editTextView == null) {
                return;
            }

            if (!(editTextView instanceof GnEditText) || !(dropDownView instanceof GnDropDown)) {
                return;
            }
            GnDropDown gnDropDown = (GnDropDown) dropDownView;
            GnEditText gnEditText = (GnEditText) editTextView;
            // Only dropdowns filled from local value resources are handled. Their keys and values
            // live in two parallel string arrays.
            if (gnDropDown.getSourceType() != GnDropDown.SOURCE_VAL_RES.intValue()) {
                return;
            }

            String key = StringHelper.getMapValueTrimmed("gn:data_source_key_local", gnDropDown.getTag());
            if (key == null) {
                return;
            }

            String[] keys = ResourceManager.getInstance().getStringArray(key);
            // Values are looked up by the index of the matching key, so the "_value" array must be
            // at least as long as the key array. Example: key "colors" reads "colors" and
            // "colors_value"; if "red" is keys[1], the text becomes values[1].
            String[] values = ResourceManager.getInstance().getStringArray(key + "_value");

            String item = ((DropdownData) gnDropDown.getSelectedItem()).getValue().toString();

            for (int i = 0; i < keys.length; i++) {
                if (item.equals(keys[i])) {

                    gnEditText.getEditText().setText(values[i]);
                    return;
                }
            }
            // A selection with no matching key clears the text field.
            gnEditText.getEditText().setText("");

        }
    }

    /**
     * Stores the previous screen's id in the target.
     * @param action Action model
     * @param source Source view
     */
    public void getPreviousScreenId(Action2 action, View source) {

        String targetId = action.getParameters();
        if (targetId == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPreviousScreenId targetId must be entered." );
            return;
        }
        GnWidgetDataChanges target = findWidget(action, source, targetId);
        if (target == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPreviousScreenId Target not found:" + targetId );
            return;
        }

        // Only a TEXT target can receive the previous screen value.
        if (target.getDataType() != DataType.TEXT){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getPreviousScreenId must be Text DT. Aborting" );
            return;
        }
        target.setData(LayoutActivity.currentInstance.viewPager.getPreviousScreenValue());
    }

    /**
     * Downloads an attachment into the attachments folder if needed and opens it in a chosen app.
     * @param action Action model
     * @param source Source view
     */

    public void openAttachment(final Action2 action, View source){
        // Parameters are fileIdTarget,contentType,thumbIdTarget,appIdTarget. Only the file id
        // target and the content type are required.
        String [] parameters = action.getParameters().split(",");
        String targetFileId = StringHelper.getValueAt(parameters, 0);
        String contentType = StringHelper.getValueAt(parameters, 1);
        String targetThumbId = StringHelper.getValueAt(parameters, 2);
        String targetAppId = StringHelper.getValueAt(parameters, 3);

        String fileId = null;
        String appId = null;
        String thumbId = null;

        GnWidgetDataChanges fileIdTarget = findWidget(action, source, targetFileId);
        GnWidgetDataChanges thumbIdTarget = findWidget(action, source, targetThumbId);
        GnWidgetDataChanges appIdTarget = findWidget(action, source, targetAppId);

        if (contentType == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "You need to specify type of data parameter. Aborting" );
            return;
        }
        if (fileIdTarget == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Can not open attachment, target is null. Aborting" );
            return;
        }
        if (fileIdTarget.getData() == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Attachment does not exist! Aborting" );
            return;
        }
        fileId = fileIdTarget.getData().getValue(DtText.class).getText();
        if (thumbIdTarget != null ){
            thumbId = thumbIdTarget.getData().getValue(DtText.class).getText();
        } else {
            thumbId = null;
        }
        if (appIdTarget != null) {
            appId = appIdTarget.getData().getValue(DtText.class).getText();
        } else {
            appId = null;
        }
        // Without an app id target, the attachment is read from the current app's storage.
        if (appId == null) appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

        String fileExtension =  null;
        if (contentType.contains("pdf")){
            fileExtension = ".pdf";
        } else if (contentType.contains("png")){
            fileExtension = ".png";
        }

        NamedInputStream inputStream =  null;
        if (thumbId != null){
            inputStream = StorageManager.getInstance().getAppStorage(appId).getFileById(fileId,thumbId );
        } else {
            inputStream = StorageManager.getInstance().getAppStorage(appId).getFileById(fileId,fileId);
        }
        // The local file is named after the thumbnail id when one is given, otherwise after the
        // file id, plus the extension from the content type. Only pdf and png map to an extension.
        String path = thumbId != null ? thumbId + fileExtension:
                fileId + fileExtension;
        File attachmentFile = AppDirectories.INSTANCE.getAttachmentsFolder().getFile(path);
        InputStream fileInputStream = null;

        if (attachmentFile.exists()) {
            try {
                fileInputStream = FileUtils.openInputStream(attachmentFile);
                if (inputStream != null){
                    // A cached file is rewritten only when its local length differs from the
                    // stored content length. Equal lengths keep the existing file.
                    if (inputStream.getContentLength()!= fileInputStream.available()) {
                        FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile);
                        fileOutputStream.write(IOUtils.toByteArray(inputStream));
                        fileOutputStream.close();
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (inputStream != null) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile);
                    fileOutputStream.write(IOUtils.toByteArray(inputStream));
                    fileOutputStream.close();
                    inputStream.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri attachmentUri = FileProvider.getUriForFile(StorageManager.getInstance().getContext(),
                "com.obrolio.assetLocationManager.provider", attachmentFile);
        i.setDataAndType(attachmentUri, contentType);
        // The viewing app gets read access to the content URI only through this grant.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(i, ResourceManager.getInstance().getStringForApp("@string/$intentChooserAttachmentMessage"));
        StorageManager.getInstance().getContext().startActivity(chooser);
    }

    /**
     * Shows a dialog on the main thread after a short delay.
     * @param source Source view
     * @param action Action model
     */
    public void showDelayedToast(View source, Action2 action) {
        String [] actionParams = action.getParameters().split(",");
        String transActionKey = resolveObrolioValue( action, source,  actionParams[0]).toString();
        // The message comes from a widget's data. Literal "\n" sequences are turned into line
        // breaks.
        String messageText = findWidget(action, source, actionParams[1]).getData().toString().replace("\\n", "\n");
        String toastMsgKey = resolveObrolioValue( action, source,  actionParams[2]).toString();
        String dialogPosition = actionParams[3];
        String toastDuration = actionParams[4];
        if (actionParams.length > 5) {
            try {
                Boolean.parseBoolean(actionParams[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new ShowChoiceDialogTask(this, transActionKey, messageText, toastMsgKey, dialogPosition, toastDuration, action, source);
        // The dialog is shown on the main thread after 100 ms.
        mainHandler.postDelayed(myRunnable,100);

    }


    /**
     * Updates all shortcuts.
     */
    public void resetState() {
        // Refreshes every shortcut and keeps no other state.
        ShortcutHelper.updateAllShortcuts();
    }
    /**
     * Opens the GPS location of the target in a chosen map app.
     * @param action Action model
     * @param source Source view
     */
    public void openGpsLocation(Action2 action, View source) {

        GnWidgetDataChanges dtGpsWidget = findWidget(action, source, action.getParameters());

        // Without GPS data the action returns silently.
        if (dtGpsWidget.getData() == null || dtGpsWidget.getDataType() != DataType.GPS) {
            return;
        }

        DtGps dtGps = dtGpsWidget.getData().getValue(DtGps.class);

        Uri geoUri = Uri.parse("geo:<"+ dtGps.getLatitude() +">,<"+ dtGps.getLongitude() + ">?q=<"+ dtGps.getLatitude() +">,<"+ dtGps.getLongitude() + ">()");

        Intent googleMaps = new Intent(Intent.ACTION_VIEW);
        googleMaps.setData(geoUri);
        Intent chooser = Intent.createChooser(googleMaps, "");
        // Exceptions from startActivity, such as a missing map app, are caught and printed.
        try {
            StorageManager.getInstance().getContext().startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast whose id and string placeholders are replaced by their values.
     * An optional last parameter gives the duration in seconds.
     * @param action Action model
     * @param source Source view
     */
    public void showToast(Action2 action, View source) {

        final String parameters = action.getParameters();

        double delay = 3.5;

        String workingParameters = parameters;
        // The part after the last comma is tried as the duration in seconds. If it does not parse,
        // the exception is caught, the delay stays 3.5 and the whole string is used as the text
        // key. Example: "@string/msg,2" gives key "@string/msg" and 2000 ms, while "@string/msg"
        // alone gives 3500 ms.
        if (parameters.lastIndexOf(",") != -1) {
            try {
                delay = Double.parseDouble(parameters.substring(parameters.lastIndexOf(",") + 1));
                workingParameters = parameters.substring(0, parameters.lastIndexOf(","));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String toastText = ResourceManager.getInstance().getStringForApp(workingParameters);
        ArrayList<String> viewTargets  = StringHelper.findAllGroupsOrNull("@\\+id/[a-zA-Z1-9\\._]+", toastText);
        ArrayList<String> stringTargets  = StringHelper.findAllGroupsOrNull(ResourcePaths.STRING_PREFIX + "[a-zA-Z1-9_]+", toastText);


        // Id placeholders are resolved and replaced first, string placeholders second. Every
        // occurrence of a matched placeholder is replaced.
        if (viewTargets != null) {
            for (String s : viewTargets) {
                String targetVal = resolveObrolioValue(action, source, s).toString();
                if (targetVal != null) {
                    toastText = toastText.replace(s, targetVal);
                }
            }
        }

        if (stringTargets != null) {
            for (String s : stringTargets) {
                String targetVal = resolveObrolioValue(action, source, s).toString();
                if (targetVal != null) {
                    toastText = toastText.replace(s, targetVal);
                }
            }
        }

        String str = null;
        // str is cut at the last comma whether or not the duration parsed, and stays null when
        // there is no comma.
        if (action.getParameters().contains(",")) {
            str = action.getParameters().substring(0, action.getParameters().lastIndexOf(","));
        }

        String finalStr = str;
        String finalToastText = toastText;
        int finalDelay = (int) (delay * 1000);
        // showMessage touches the UI, so it is posted to the main looper. The lambda needs the
        // effectively final copies made above.
        new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(() -> showMessage(finalStr, finalToastText, finalDelay));
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "showToast: " + toastText);
    }

    /**
     * Builds a pointer from an id and a value and stores it in the target.
     * @param action Action model
     * @param sourceView Source view
     */
    public void setPointerValue(Action2 action, View sourceView) {
        try {
            String[] actionParams = action.getParameters().split(",");
            String pointerTarget = actionParams[0];
            String pointerIdVal = actionParams[1];
            String pointerValueVal = actionParams[2];
            GnWidgetDataChanges pointerIdValue = findWidget(action, sourceView, pointerIdVal);
            GnWidgetDataChanges pointerValueValue = findWidget(action, sourceView, pointerValueVal);
            GnValue pointerIdValueTarget = pointerIdValue.getData();
            if (pointerIdValueTarget == null){
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "pointerIdValue is null, aborting!" );
                return;
            }
            GnValue pointerValueValueTarget = pointerValueValue.getData();
            if (pointerValueValueTarget == null){
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "pointerValueValue is null, aborting!" );
                return;
            }
            GnWidgetDataChanges target = findWidget(action, sourceView, pointerTarget);
            DtPointer pointer = new DtPointer();
            // The pointer id is read as text, while the value widget's data is stored unchanged.
            DtText dtText = pointerIdValueTarget.getValue(DtText.class);
            pointer.setId(dtText);
            pointer.setValue(pointerValueValueTarget);
            target.setData(pointer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the columns of one row of a rows or rowsColumn source into the targets.
     * Parameters: source,rowNumber;column,...;target,...
     * @param action Action model
     * @param source Source view
     * @return always false
     */
    public boolean getRowValues(Action2 action, View source) {

        boolean goToNext = false;

        String selectedRowTargetVal = null;
        String projectListTarget = null;
        String projectListValue = null;
        List<GnWidgetDataChanges> widgets;

        // Parameters have the form source,rowNumber;column,...;target,... Example:
        // "@+id/list,@+id/idx;name,city;@+id/t1,@+id/t2" with idx = 2 copies name and city of the
        // third row into t1 and t2.
        if (action.getParameters().contains(";")) {
            String[] gnActionImportParams = action.getParameters().split(";");
            selectedRowTargetVal = StringHelper.getValueAt(gnActionImportParams, 0);
            projectListTarget = StringHelper.getValueAt(gnActionImportParams, 1);
            projectListValue = StringHelper.getValueAt(gnActionImportParams, 2);
        }

        String source1 = null;
        String target4 = null;

        if (selectedRowTargetVal != null && selectedRowTargetVal.contains(",")) {
            String[] gnActionSource1NumberParams = selectedRowTargetVal.split(",");
            source1 = StringHelper.getValueAt(gnActionSource1NumberParams, 0);
            target4 = StringHelper.getValueAt(gnActionSource1NumberParams, 1);
        }

        // The row number is a 0-based index into the rows and must be below the row count.
        int selectedRow = resolveObrolioValue(action, source, target4).getValue(DtNumber.class).getNumber().intValue();

        ArrayList<String> cols = null;
        if (projectListTarget != null) {
            cols = new ArrayList(Arrays.asList(projectListTarget.split(",")));

            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Collecting columns from which data will be extracted:");
            int counter = 1;
            for (String s : cols) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, counter + ". " + s);
                counter++;
            }

        }

        widgets = null;
        if (projectListValue != null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Collecting targets into which data will be stored from row:");
            ArrayList<String> targets = new ArrayList(Arrays.asList(projectListValue.split(",")));
            int counter = 1;
            for (String s : targets) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, counter + ". " + s);
                counter++;
                if (widgets == null) {
                    widgets = new ArrayList<>();
                }
                GnWidgetDataChanges targetWidget = findWidget(action, source, s);
                if (targetWidget != null) {
                    // Targets that are not found are left out, so any missing target makes the
                    // counts differ and the check below rejects the action.
                    widgets.add(targetWidget);
                } else {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Target not found:" + s );
                }
            }
        }

        GnWidgetDataChanges projectsTarget = findWidget(action, source, source1);

        GnValue projectsTargetValue = projectsTarget.getData();

        if (projectsTargetValue == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "gn:act_getRow, source gnValue is empty. Aborting." );
            return goToNext;
        }

        // Columns and targets are paired by position, so their counts must be equal.
        if (cols.size() != widgets.size()) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + action.getName());
            return goToNext;
        }

        switch (projectsTargetValue.getDataType()) {
            case ROWS:
                List<DtRow> dtRows = projectsTargetValue.getValue(DtRows.class).getRows();

                DtRow dtRow = dtRows.get(selectedRow);

                for (int i = 0; i < cols.size(); i++) {
                    GnValue value = dtRow.get(cols.get(i));
                    ValueConverter.setValueToTarget(widgets.get(i), value);
                }
               break;
            case ROWSCOLUMN:
                DtRowsColumn rowsColumn = projectsTargetValue.getValue(DtRowsColumn.class);
                if(projectsTarget instanceof Variable) {
                    Variable variable = (Variable) projectsTarget;
                    if (variable.getDataType() == DataType.ROWSCOLUMN) {
                        // A row index past the end leaves all targets unchanged.
                        if (rowsColumn.getRowsColumn().size() <= selectedRow) {
                            return goToNext;
                        }
                        // For a rowsColumn variable the same single value goes to every target,
                        // and column names are not used. An ASSIGNMENT column is handed over as
                        // text.
                        GnValue value = variable.getColumnType() == DataType.ASSIGNMENT ?
                                (rowsColumn.getRowsColumn().get(selectedRow)).getValue(DtText.class)
                                : rowsColumn.getRowsColumn().get(selectedRow);
                        for (int i = 0; i < cols.size(); i++) {
                            ValueConverter.setValueToTarget(widgets.get(i), value);
                        }
                    }
                }
                break;
            default:
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "gn:act_getRow, source does not match any supported types : rows, rowsColumn." );
                return goToNext;
        }

        return goToNext;
    }
    /**
     * Opens a driving route in Google Maps from the source position over the GPS values of the tour stops.
     * @param action Action model
     * @param source Source view
     */
    public void openGoogleMapsRoute(Action2 action, View source){
        // Parameters are sourceGps,stopsRows,stopColumnName,returnTourStatus. Fewer than four
        // comma-separated parts throws ArrayIndexOutOfBoundsException before the null check.
        String googleMapsSrcVal = action.getParameters().split(",")[0];
        String tourStopsListVal = action.getParameters().split(",")[1];
        String tourStopNameVal = action.getParameters().split(",")[2];
        String rtnTourVal = action.getParameters().split(",")[3];

        if (googleMapsSrcVal == null || tourStopsListVal == null || tourStopNameVal == null || rtnTourVal == null){
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "All action parameters have to be entered. Aborting." );
            return;
        }

        String stopName = resolveObrolioValue(action, source, tourStopNameVal).getValue(DtText.class).getText();

        DtGps gpsSrc = resolveObrolioValue(action, source, googleMapsSrcVal).getValue(DtGps.class);
        // The format gives "latitude,longitude" with no spaces, as the Maps URL parameters expect.
        gpsSrc.setFormat("%1$s,%2$s");

        DtRows nonOptimizedTour = resolveObrolioValue(action, source, tourStopsListVal).getValue(DtRows.class);
        Boolean rtnTour = resolveObrolioValue(action, source, rtnTourVal).getValue(DtStatus.class).getStatus();

        String destination = null;
        String rtnPoint = null;
        Boolean rtnSet = false;
        StringBuilder tourVia = new StringBuilder();

        Iterator<DtRow> iterator = nonOptimizedTour.getRows().iterator();
        while (iterator.hasNext()) {
            DtRow dtRow = iterator.next();

            GnValue stopValue = dtRow.get(stopName);
            if (stopValue != null && stopValue instanceof DtGps) {

                DtGps dtGps = stopValue.getValue(DtGps.class);
                dtGps.setFormat("%1$s,%2$s");

                // This tests the row iterator, not the GPS stops, so the destination is set only
                // when the last row of the list holds a GPS value under the stop column.
                if(!iterator.hasNext()){

                    // Reaching the last row with no earlier GPS stop means fewer than two stops,
                    // so a warning is shown and no route is opened.
                    if (tourVia.length() == 0){
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumTwoTourStops"));
                        return;
                    }
                    // drop the trailing separator
                    tourVia.setLength(tourVia.length() - 3);
                    destination = dtGps.toString();

                    if(rtnTour){
                        tourVia.append("%7C");
                        tourVia.append(dtGps.toString());
                        destination = rtnPoint;
                    }

                } else {

                    // The first GPS stop is kept as the return point for round tours.
                    if(!rtnSet){
                        rtnPoint = dtGps.toString();
                        rtnSet = true;
                    }

                    tourVia.append(dtGps.toString());
                    tourVia.append("%7C");
                }

            }
        }

        String googleMapsUri = "https://www.google.com/maps/dir/?api=1&origin="
                + gpsSrc.toString() + "&destination="
                + destination + "&waypoints="
                + tourVia + "&travelmode=driving&dir_action=navigate";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUri));
        // This targets the Google Maps activity directly instead of offering a chooser, so
        // startActivity throws ActivityNotFoundException when that app is not installed.
        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        StorageManager.getInstance().getContext().startActivity(i);

    }

}
