package app.actions;
import android.view.View;
import android.widget.EditText;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.log.ObrolioLogger;
import app.model.Action2;
import app.util2.NumberUtils2;
import app.util2.ViewUtils2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Actions driven by an Action2 whose params string names widgets or views by id, usually as a
 * comma-separated list.
 */
public class WidgetActions {
    private static String TAG = "c5.j";

    public boolean isRowIndexInRange(Action2 myAction, View view)
    {
        // Params without a comma always yield false.
        if (myAction.getParams().contains(","))
        {

            // The params are "table,rowIndexWidget". Only the first two entries are read.
            String tableName = myAction.getParams().split(",")[0];
            String rowId = myAction.getParams().split(",")[1];


            // A trailing "(...)" suffix is cut at the last '(' before lookup, so "rows(2)" looks
            // up "rows".
            if (tableName.contains("(") && tableName.contains(")"))
            {
                tableName = tableName.substring(0, tableName.lastIndexOf("("));
            }

            GnWidgetDataChanges table = findWidget(myAction, view, tableName);

            GnWidgetDataChanges row = findWidget(myAction, view, rowId);

            Integer intId = null;
            // The index is taken only from a NUMBER widget that holds data. Otherwise intId stays
            // null and the method returns false.
            if (row.getDataType() == DataType.NUMBER && row.getData() != null)
            {
                intId = row.getData().getValue(DtNumber.class).getNumber().intValue();
            }
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, TAG, "String value of index:" + intId);

            DtRows rows = table.getData().getValue(DtRows.class);
            if (rows != null)
            {
                String stringIntValue = String.valueOf(intId);
                if (intId != null && NumberUtils2.isInteger(stringIntValue))
                {
                    int startId = Integer.valueOf(stringIntValue);
                    startId++;
                    // startId is the index plus one, so this returns true only when 1 <= index <=
                    // size - 2. With 5 rows, index 3 gives startId 4 and returns true; index 0
                    // gives startId 1 and index 4 gives startId 5 (equal to size), and both return
                    // false.
                    if (rows.getRows().size() != startId && startId != 1)
                        if (startId < rows.getRows().size() && startId > 0)
                        {
                            return true;
                        }
                }
            }

        }

        return false;
    }

    public boolean saveQuestionnaire(Action2 myAction, View view)
    {

        try
        {
            GnQuestionnaire questionnaire = (GnQuestionnaire) findWidget(myAction, view, myAction.getParams());
            // The answers on the visible page are stored first, so getResults() below includes
            // them.
            questionnaire.storeCurrentPageResults();

            // A transaction is opened only if none is running, so a surrounding transaction is
            // joined rather than restarted. endTransaction at the end closes it and decides the
            // return value.
            if (!StorageManager.getInstance().isInTransaction())
            {
                StorageManager.getInstance().setInTransaction(true);
            }

            Set<String> keySet = questionnaire.getResults().keySet();

            // Each non-null answer becomes its own row in resultsTableName. Every row carries the
            // questionnaire name pointer and the label pointer for that answer key.
            for (String key : keySet)
            {
                GnValue value = questionnaire.getResults().get(key);

                // Ignore null value
                if (value == null)
                    continue;

                DtRow row = new DtRow();
                DtPointer configurationSetNamePointer = questionnaire.configurationSetNamePointer;
                row.put(questionnaire.resultsTableName + "_questionnaireName", configurationSetNamePointer);


                GnValue alPointers = questionnaire.alPointers.get(key);
                row.put(questionnaire.resultsTableName + "_labelValue", alPointers);

                DataType dataType = value.getDataType();
                // Column names are resultsTableName plus a suffix chosen by value type. Types not
                // listed here only get the name and label columns.
                switch (dataType)
                {
                    case NUMBER:
                        row.put(questionnaire.resultsTableName + "_numberValue", value);
                        break;
                    case TEXT:
                        row.put(questionnaire.resultsTableName + "_textValue", value);
                        break;
                    case DATE:
                        row.put(questionnaire.resultsTableName + "_dateValue", value);
                        break;
                    case PHONENUMBERS:
                        row.put(questionnaire.resultsTableName + "_phoneNumbersValue", value);
                        break;
                    case STATUS:
                        row.put(questionnaire.resultsTableName + "_statusValue", value);
                        break;
                    // Signatures share the picture column with pictures.
                    case SIGNATURES:
                    case PICTURES:
                        row.put(questionnaire.resultsTableName + "_pictureValue", value);
                        break;
                    case DATETIME:
                        row.put(questionnaire.resultsTableName + "_dateTimeValue", value);
                        break;
                    default:
                        break;
                }

                // Saving external data
                HashMap<String, String> extData = questionnaire.externalData;
                // externalData maps a target column id to the id of a widget. That widget's
                // current value is copied into every answer row under that column, and widgets
                // without data are left out.
                if (extData != null)
                {
                    Set<String> keys = extData.keySet();
                    for (String kKey : keys)
                    {
                        GnWidgetDataChanges extargetValue = findWidget(myAction, view, questionnaire.externalData.get(kKey));
                        GnValue extWidgetData = extargetValue.getData();
                        if (extWidgetData != null)
                        {
                            // The value is relabelled with the target column id before it is put
                            // into the row under that key.
                            extWidgetData.setColumn_Id(kKey);
                            row.put(kKey, extWidgetData);
                        }
                    }
                }

                StorageManager.getInstance().insertRow(questionnaire.resultsTableName, row);

            }
            // The questionnaire is rebuilt after all rows are inserted, which discards the answers
            // shown.
            questionnaire.removeAllViews();
            questionnaire.setupWidget();
            return endTransaction(myAction, view);

        } catch (Exception e)
        {
            // Any failure, including a widget that is not a GnQuestionnaire, returns false.
            e.printStackTrace();
            return false;
        }
    }

    // The first id is the target field, the following ids are concatenated into it
    public void copyTextFields(Action2 myAction, View view)
    {
        ArrayList<String> arrID;
        String texfieldID;
        View targetView = null;
        StringBuilder stringBuilder = new StringBuilder();

        // String.split always yields at least one entry, so the first id is always the target.
        arrID = new ArrayList<String>(Arrays.asList(myAction.getParams().split(",")));

        if (arrID.size() > 0)
        {
            texfieldID = arrID.get(0);
            targetView = ViewUtils2.findViewAny(view, texfieldID);
        }

        // Without a target view nothing is read or written.
        if (targetView == null)
        {
            return;
        }
        // Sources are concatenated in order with no separator. With "total,first,last", total gets
        // first's text immediately followed by last's text. Missing ids and non-text views are
        // skipped.
        for (int i = 1; i < arrID.size(); i++)
        {
            String eText = arrID.get(i);
            View mView = ViewUtils2.findViewAny(view, eText);

            if (mView == null)
                continue;
            if (!(mView instanceof GnEditText) && !(mView instanceof EditText))
                continue;

            if (mView instanceof EditText)
            {
                EditText mText = (EditText) mView;
                stringBuilder.append(mText.getText().toString());
            } else if (mView instanceof GnEditText)
            {
                GnEditText mEditText = (GnEditText) mView;
                stringBuilder.append(mEditText.getEditText().getText().toString());
            }
        }
        // A target that is neither EditText nor GnEditText is left unchanged.
        if (targetView instanceof EditText)
            ((EditText) targetView).setText(stringBuilder.toString());
        else if (targetView instanceof GnEditText)
            ((GnEditText) targetView).getEditText().setText(stringBuilder.toString());
    }

    // Parameters: target[,index];column,...;source,...
    public void addRowFromSources(Action2 myAction, View action)
    {
        // An example of the format is "list,idxWidget;name,email;srcName,srcEmail". Columns and
        // sources pair up by position.
        String[] parts = myAction.getParams().split(";");
        String[] info = parts[0].split(",");
        String[] columns = null;
        if (parts.length > 1)
            columns = parts[1].split(",");
        String[] sources = null;
        if (parts.length > 1)
            sources = parts[2].split(",");

        // -1 means append at the end. An index that cannot be resolved as a number leaves it at
        // -1.
        int targetIndex = -1;
        String targetId = info[0];
        String index = info.length > 1 ? info[1] : "";

        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "targetId", targetId);

        GnWidgetDataChanges changes = findWidget(myAction, action, targetId);

        // Only container types that hold a list of entries are accepted. Anything else, including
        // a missing widget, is only logged.
        if (changes != null && (changes.getDataType() == DataType.ROWS || changes.getDataType() == DataType.ROWSCOLUMN || changes.getDataType() == DataType.EMAIL || changes.getDataType() == DataType.ASSIGNMENT || changes.getDataType() == DataType.DOCUMENTS || changes.getDataType() == DataType.PICTURES ||
                changes.getDataType() == DataType.SIGNATURES))
        {

            GnValue value = changes.getData();


            if (!index.equals(""))
            {
                GnValue destVal = resolveObrolioValue(myAction, action, index);
                try
                {
                    targetIndex = destVal.getValue(DtNumber.class).getNumber().intValue();
                } catch (Exception e)
                {
                    // keep appending at the end
                }

            }

            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "columns", String.join("\\|", columns));
            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "targetIndex", Integer.toString(targetIndex));

            // A widget without data gets an empty container of its own type, and that container is
            // attached to the widget before any row is built.
            if (changes.getData() == null)
            {
                switch (changes.getDataType())
                {
                    case ROWS:
                        value = new DtRows();
                        break;
                    case ROWSCOLUMN:
                        value = new DtRowsColumn();
                        break;
                    case EMAIL:
                        value = new DtEmail();
                        break;
                    case DOCUMENTS:
                        value = new DtDocuments();
                        break;
                    case PICTURES:
                        value = new DtPictures();
                        break;
                    case SIGNATURES:
                        value = new DtSignatures();
                        break;
                    case ASSIGNMENT:
                        value = new DtAssignment();
                        break;
                }
                changes.setData(value);
            }

            if (value == null)
            {
                value = new DtRows();
            }


            Object row = null;

            // The entry type follows the container type. ROWSCOLUMN has no entry object; the
            // source value itself becomes the entry.
            switch (value.getDataType())
            {

                case EMAIL:
                    row = new EmailAddress();
                    break;
                case DOCUMENTS:
                case SIGNATURES:
                case PICTURES:
                    row = new MediaAddress();
                    break;
                case ASSIGNMENT:
                    row = new DtAssignmentItem();
                    break;
                case ROWS:
                    row = new DtRow();
                    break;
                case ROWSCOLUMN:
                    row = null;
                    break;
                default:
                    row = new HashMap<String, GnValue>();
                    ((HashMap<String, GnValue>) row).put("_id", new DtText(""));
                    break;
            }

            for (int i = 0; i < columns.length; i++)
            {
                // A source that does not resolve is skipped, so its column stays absent from the
                // entry.
                GnValue source = resolveObrolioValue(myAction, action, sources[i]);
                if (source == null)
                {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, TAG, "Add row source value is missing, skipping source:" + sources[i]);
                    continue;
                }
                ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "sources", sources[i] + "\\|" + source);

                switch (value.getDataType())
                {
                    // Email columns are written as plain text from the source.
                    case EMAIL:
                        ((EmailAddress) row).put(columns[i], source.getValue(DtText.class).getText());
                        continue;

                    case DOCUMENTS:
                    case SIGNATURES:
                    case PICTURES:
                        // One FileInfo is created on the first media column and then reused, so
                        // all media columns fill the same entry.
                        MediaAddress mRow = (MediaAddress) row;
                        FileInfo fi = null;
                        if (mRow.getFileInfo() != null)
                        {
                            fi = mRow.getFileInfo();
                        }
                        else
                        {
                            fi = new FileInfo();
                            mRow.setFileInfo(fi);
                        }


                        // When a source is itself media, the address of its first item is copied
                        // onto the entry. An empty media source leaves the address unchanged.
                        if (source instanceof DtMedia)
                        {
                            DtMedia mMedia = source.getValue(DtMedia.class);
                            if (mMedia.getMediaAddress().size() > 0)
                                mRow.setMediaAddress(source.getValue(DtMedia.class).getMediaAddress().get(0).getMediaAddress());
                        }

                        // Column names select FileInfo fields. Unknown names are ignored. size is
                        // truncated to int and timestamp to long.
                        switch (columns[i])
                        {
                            case "id":
                                fi.setId(source.getValue(DtText.class).getText());
                                break;
                            case "filename":
                                fi.setFilename(source.getValue(DtText.class).getText());
                                break;
                            case "uploadedBy":
                                fi.setUploadedBy(source.getValue(DtText.class).getText());
                                break;
                            case "size":
                                fi.setSize(source.getValue(DtNumber.class).getNumber().intValue());
                                break;
                            case "timestamp":
                                fi.setTimestamp(source.getValue(DtNumber.class).getNumber().longValue());
                                break;
                            case "thumbnailId":
                                fi.setThumbnailId(source.getValue(DtText.class).getText());
                                break;
                        }
                        break;

                    case ASSIGNMENT:
                        ((HashMap<String, GnValue>) row).put(columns[i], source.getValue(DtText.class));
                        continue;
                    case ROWS:
                        ((HashMap<String, GnValue>) row).put(columns[i], source);
                        continue;

                    // Each resolved source replaces the previous one, so a ROWSCOLUMN entry is the
                    // last resolved source.
                    case ROWSCOLUMN:
                        row = (GnValue) source;
                        continue;
                    default:
                        ((HashMap<String, GnValue>) row).put(columns[i], source);

                }
            }

            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "addedRow", row != null ? row.toString() : "NULL");

            // Each branch logs the list size before and after, so the logs show whether the entry
            // was added.
            if (targetIndex == -1)
            {
                switch (value.getDataType())
                {
                    case EMAIL:
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                        value.getValue(DtEmail.class).getEmails().add((EmailAddress) row);
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                        break;

                    case ASSIGNMENT:
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                        value.getValue(DtAssignment.class).getAssignmentList().add((DtAssignmentItem) row);
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                        break;
                    case SIGNATURES:
                    case PICTURES:
                    case DOCUMENTS:
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                        value.getValue(DtMedia.class).getMediaAddress().add((MediaAddress) row);
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                        break;
                    case ROWS:
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                        value.getValue(DtRows.class).getRows().add((DtRow) row);
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                        break;
                    case ROWSCOLUMN:
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                        value.getValue(DtRowsColumn.class).getRowsColumn().add((GnValue) row);
                        ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                        break;

                }
            } else
            {
                // List.add(index, e) throws when index < 0 or index > size. The catch below then
                // appends instead. With 3 entries, index 5 ends up at position 3.
                try
                {
                    switch (value.getDataType())
                    {
                        case EMAIL:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            value.getValue(DtEmail.class).getEmails().add(targetIndex, (EmailAddress) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            break;

                        case ASSIGNMENT:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            value.getValue(DtAssignment.class).getAssignmentList().add(targetIndex, (DtAssignmentItem) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            break;
                        case SIGNATURES:
                        case PICTURES:
                        case DOCUMENTS:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size() + "");
                            value.getValue(DtMedia.class).getMediaAddress().add(targetIndex, (MediaAddress) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            break;
                        case ROWS:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            value.getValue(DtRows.class).getRows().add(targetIndex, (DtRow) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            break;
                        case ROWSCOLUMN:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            value.getValue(DtRowsColumn.class).getRowsColumn().add(targetIndex, (GnValue) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            break;
                    }

                } catch (Exception e)
                {
                    // Index insert failed: append at the end instead
                    switch (value.getDataType())
                    {
                        case EMAIL:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            value.getValue(DtEmail.class).getEmails().add((EmailAddress) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            break;

                        case ASSIGNMENT:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            value.getValue(DtAssignment.class).getAssignmentList().add((DtAssignmentItem) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            break;

                        case SIGNATURES:
                        case DOCUMENTS:
                        case PICTURES:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            value.getValue(DtMedia.class).getMediaAddress().add((MediaAddress) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            break;
                        case ROWS:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            value.getValue(DtRows.class).getRows().add((DtRow) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            break;
                        case ROWSCOLUMN:
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.IP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            value.getValue(DtRowsColumn.class).getRowsColumn().add((GnValue) row);
                            ObrolioLogger.logEvent(TAG, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            break;
                    }
                }

            }

            // The value is set again so the widget also holds a container that was created above.
            changes.setData(value);


        } else
        {
			ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, TAG, "Variable (" + targetId + ") data type must be ROWS or ROWSCOLUMN or EMAIL or DOCUMENTS or ASSIGNMENT or PICTURES or SIGNATURES!");
        }
    }

}
