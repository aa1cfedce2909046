package app.actions;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.layout.ViewCache;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import d5.Action2;
import d5.ActionList;
import app.storage.StorageFolder;
import app.log.ObrolioLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.auth.ActionSetTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import org.apache.commons.io.FilenameUtils;

import app.util2.DialogManager;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

public class WidgetActions {

    private static long lastTime;
    private static String logTag = "c5.j";
    private final HashMap cache = new HashMap();
    boolean enabled = true;
    private ActionRunner actionRunner;
    private int counter;

    /**
     * Goes back either a number of screens or to a named layout that is currently open. The value
     * is "target,skip,cleanWidgets", and only the first part is required.
     */
    public void goLayoutBack(Action2 action2, View view) {
        boolean isSet = action2.containsAction(action2, "gn:act_setBack");
        String[] layoutBackParams = action2.getValue().split(",");
        String resValueIndex = StringHelper.elementAt(layoutBackParams, 0);
        String skip = StringHelper.elementAt(layoutBackParams, 1);
        String cleanWidgets = StringHelper.elementAt(layoutBackParams, 2);

        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Executing goLayoutBack with params: " + "attValue: " + resValueIndex + ", skipAtt: " + skip + ", cleanWidgets: " + cleanWidgets);
        // The flags match only the exact trimmed words "cleanWidgets" (third part) and "skip"
        // (second part). A missing part counts as false.
        boolean clean = cleanWidgets != null && cleanWidgets.trim().equals("cleanWidgets");
        boolean skipFor = skip != null && skip.trim().equals("skip");

        // When the action also carries gn:act_setBack, its key is marked pending and blockBack is
        // set. Unless "skip" is given, a circular-reference warning with restart is shown and
        // nothing else happens.
        if (isSet) {

            actionRunner.addPendingKey(action2.getKey());

            actionRunner.blockBack = true;
            if (!skipFor) {
                DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCircularReferenceGoLayoutBack") + view.getTag().toString());
                return;
            }

        }

        int j;
        try {
            // A value that does not parse as an integer, including a missing one, is treated as a
            // layout name. For example, "2" goes back two screens, while a name looks the layout
            // up.
            j = Integer.valueOf(resValueIndex);
        } catch (Exception exception1) {
            // the value is not a step count, so it names the layout to go back to

            try {
                // The name must be in the layout table and also among the currently open layout
                // items. Otherwise a warning is shown and no screen is left.
                if (!(getLayoutTable().containsKey(StringHelper.removeIdPrefix(resValueIndex)))) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutIdNotExists"));
                    return;
                }

                final int layoutId = (Integer) getLayoutTable().get(StringHelper.removeIdPrefix(resValueIndex));

                if (!(getLayoutItems().contains(layoutId))) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutIdNotRoot"));
                    return;
                }

                Stack stack = getLayoutStack();

                // Entries on the layout stack are used as indexes into the layout items. Each pass
                // first drops entries that point past the current item count, then checks whether
                // the top entry names the target layout. If it does not, the method goes back one
                // screen and tries again until the stack is empty.
                while (getLayoutStack() != null && !stack.isEmpty()) {

                    if (getLayoutItems() != null) {
                        while (getLayoutItems().size() < (Integer) stack.peek()) {
                            stack.pop();
                        }
                    }

                    if (!stack.isEmpty()) {
                        if (getLayoutItems() != null && getLayoutItems().size() > (Integer) stack.peek()) {
                            if (((Integer) getLayoutItems().get((Integer) stack.peek())) == layoutId) {
                                // When the target is found the method always returns, but it goes
                                // back one more screen only while the stack holds fewer entries
                                // than there are layout items.
                                if (stack.size() < getLayoutItems().size()) {
                                    if (!skipFor) {
                                        actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                                        actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                                        actionRunner.removeCurrentLayout((LayoutActivity) StorageManager.getInstance().getActivity());
                                    }
                                    if (actionRunner.blockBack) {
                                        actionRunner.blockBack = false;
                                    }
                                    hideKeyboard();
                                    ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack2();
                                    actionRunner.restoreLayout(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);
                                }
                                return;
                            }
                        }
                    }

                    if (!skipFor) {
                        actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                        actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                        actionRunner.removeCurrentLayout(((LayoutActivity) StorageManager.getInstance().getActivity()));
                    }

                    hideKeyboard();
                    ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack2();
                    actionRunner.restoreLayout(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);

                    // The stack is fetched again after each step instead of reusing the earlier
                    // reference.
                    stack = getLayoutStack();
                }

                // This is reached only when the stack runs out without finding the target layout.
                // The message ends with the name as given in the action.
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutGoingBackNoId") + resValueIndex);

            } catch (Exception exception) {
                // Any exception while going back by name is only printed, so the user sees no
                // message and the method simply returns.
                exception.printStackTrace();
            }
            return;
        }

        hideKeyboard();
        // A count of zero or less goes back no screens and only hides the keyboard. Without skip,
        // the ALL back actions run before the LOGIC ones, and both run before the layout is
        // removed. This is the same order as in the by-name path.
        for (int i = 0; i < j; i++) {
            if (!skipFor) {
                actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                actionRunner.runBackActions(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                // Back actions can stop the walk. If they set blockBack, the flag is cleared and
                // the remaining steps are skipped, so a count of 3 may stop after one screen.
                if (actionRunner.blockBack) {
                    actionRunner.blockBack = false;
                    return;
                }
            }

            actionRunner.removeCurrentLayout(((LayoutActivity) StorageManager.getInstance().getActivity()));
            // blockBack is cleared after the layout is removed, whether or not the back actions
            // ran, so it does not carry into the next step of this loop.
            if (actionRunner.blockBack) {
                actionRunner.blockBack = false;
            }

            ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack2();
            actionRunner.markEditTextsVisible(actionRunner.getCurrentView(((LayoutActivity) StorageManager.getInstance().getActivity())));
            actionRunner.restoreLayout(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);
        }
    }

    /**
     * Writes one row built from widget values. The value is "tableId;columns;targets", with
     * columns and targets comma-separated and paired by position. For example, "T;a,b;x,y" writes
     * x into column a and y into column b. Returns false when nothing is written.
     */
    public boolean saveTargetsToTable(Action2 a, View v) {
        String writeTableId = null;
        String columnList = null;
        String targetList = null;
        // Without a ';' the action is rejected. With one, all three parts must be present.
        if (a.getValue().contains(";")) {
            writeTableId = a.getValue().split(";")[0];
            columnList = a.getValue().split(";")[1];
            targetList = a.getValue().split(";")[2];
        }

        if (writeTableId == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag,
                    "no table found");
            return false;
        }

        Table writeTable = StorageManager.getInstance().getTable(writeTableId);

        if (writeTable == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag,
                    "Write table does not exist.1");
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxShandlerErrorNoTable")) + writeTableId);
            return false;
        }

        if (!checkWriteRights(writeTableId, v)) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "no write rights on table aborting");
            return false;
        }


        ArrayList<String> columns = null;
        if (columnList != null) {
            columns = new ArrayList<>(Arrays.asList(columnList.split(",")));
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Columns to which data will be saved: " + columnList);
        }

        ArrayList<GnValue> _targets = null;
        if (targetList != null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Collecting targets which contain data for save: " + targetList);
            ArrayList<String> _tempTargets = new ArrayList<String>(Arrays.asList(targetList.split(",")));
            for (String target : _tempTargets) {
                if (_targets == null) {
                    _targets = new ArrayList<>();
                }
                _targets.add(resolveObrolioValue(a, v, target));
            }
        }

        // Pairing is by position, so the two lists must have the same length.
        if (columns != null && _targets != null && columns.size() != _targets.size()) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets");
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + a.getName());
            return false;
        }

        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Collecting targets data for save:");
        if (_targets != null && _targets.size() != 0) {
            DtRow dtRow = new DtRow();
            for (int i = 0; i < _targets.size(); i++) {
                GnValue val = _targets.get(i);
                // A null target is skipped but keeps its place, so later targets still land in
                // their own columns.
                if (val == null)
                    continue;

                switch (val.getDataType()) {
                    case POINTER:
                        DtPointer pointer = val.getValue(DtPointer.class);
                        // A pointer without an id or value is left out of the row rather than
                        // written empty.
                        if (pointer == null || pointer.getId() == null || pointer.getValue() == null) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                val.setColumn_Id(columns.get(i));
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "column: " + columns.get(i) + ", target prepared value: " + val.toString());
                dtRow.put(columns.get(i), val);

            }
            // The result of rawWrite is returned unchanged.
            boolean b = StorageManager.getInstance().rawWrite(writeTableId, dtRow);

            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "End of rawWrite.");

            return b;

        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "No data for save found in targets");
        }
        return false;
    }

    public boolean storeFileTimestamp(Action2 action2, View view) {
        // Only the first comma-separated part is used. Paths containing the drawable prefix are
        // read through the resource cache, and all others as storage folders.
        String str = action2.getValue().split(",")[0];
        String timestamp = null;
        String length = null;
        if (str.contains(ResourcePaths.DRAWABLE_PREFIX)) {
            timestamp = String.valueOf(ResourceManager.getInstance().getResourceFile(str).lastModified());
            length = String.valueOf(ResourceManager.getInstance().getResourceFile(str).length());
        } else {

            timestamp = String.valueOf(new StorageFolder(str).lastModified());
            length = String.valueOf(new StorageFolder(str).length());
        }
        if (timestamp == null || length == null) {
            return false;
        }
        // Only the file name is used in the key, so files with the same name in different folders
        // share one entry per app. Each key is the app id followed by the name and then
        // "timestamp" or "size".
        PreferenceUtils.putString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(str) + "timestamp", timestamp);
        PreferenceUtils.putString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(str) + "size", length);
        return true;
    }

    public void runInBackground(Action2 action2, View view) {
        // The task is added to pendingItems after it has been started on the shared executor.
        ActionSetTask actionSetTask = new ActionSetTask(actionRunner, 1000, "", view);
        actionSetTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new Action2[]{action2});
        actionRunner.pendingItems.add(actionSetTask);
    }

    public void goLayoutHome(Action2 action2, View view) {
        // Steps back until the pager shows its first page. Unlike goLayoutBack, no back actions
        // run and no layouts are removed.
        while (getViewPager().getCurrentItem() > 0) {
            ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack2();
        }
        getController().reloadScreen(((LayoutActivity) StorageManager.getInstance().getActivity()), action2);
    }

    public void refreshListView2(Action2 action2, View view) {
        Integer num = ViewUtils2.findAncestorIdIn(getLayoutItems(), view);
        View baseVIew = ViewCache.getView(num);
        View viewById = baseVIew.findViewById(ViewUtils2.getIdByName(action2.getValue(), getLayoutTable()));
        // The id is searched only under the layout that contains the view. If nothing is found
        // nothing happens, and a view that is not a list gets a warning.
        if (viewById != null) {
            if (viewById instanceof GnListView) {
                ((GnListView) viewById).refreshListView();
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxListViewWrongAction") + "gn:act_refreshEnListView");

            }
        }
    }

    public void refreshLayoutActivity(Action2 action2, View view) {
        // Despite the name, this calls exitApp on the current LayoutActivity.
        LayoutActivity.currentInstance.exitApp();
    }

    public void playBeep(Action2 action2, View view) {
        // Nothing plays unless the beep preference is set, and it defaults to false.
        if (PreferenceUtils.getBoolean("PREF_KEY_BEEP", Boolean.FALSE)) {
            // The value is "tone,duration,volume". Each part is resolved and must yield an
            // integer: duration in milliseconds, volume as a ToneGenerator percentage from 0 to
            // 100.
            String mTone = action2.getValue().split(",")[0];
            String mDuration = action2.getValue().split(",")[1];
            String mVolume = action2.getValue().split(",")[2];

            final int tone = Integer.parseInt(resolveObrolioValue(action2, view, mTone).toString());
            final int duration = Integer.parseInt(resolveObrolioValue(action2, view, mDuration).toString());
            final int volume = Integer.parseInt(resolveObrolioValue(action2, view, mVolume).toString());


            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    ToneGenerator gen = new ToneGenerator(
                            AudioManager.STREAM_MUSIC, volume);
                    gen.startTone(tone, duration);
                    try {
                        // Sleeping 100 ms longer than the tone, e.g. 300 ms for a 200 ms beep,
                        // lets it finish before release frees the generator. Doing this on a
                        // separate thread keeps the caller from waiting.
                        Thread.sleep(duration + 100);
                    } catch (Exception e) {
                    }
                    gen.release();
                }
            });
            th.start();
        }
    }

    public void scanGsm(Action2 action2, View view) {
        // The incoming value is kept as the query. The action's own value is replaced by the
        // view's gn:act_setOnGSM actions, which are resolved and then filtered with that query.
        String aValue = action2.getValue();
        action2.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnGSM", view.getTag()));
        ActionList resolvedLV = actionRunner.resolve(action2);
        if (resolvedLV != null) {
            resolvedLV = actionRunner.applyQuery(resolvedLV, aValue);
        }
        // This logs the replaced value, not the scanned one.
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "GSM SCAN VALUE : " + action2.getValue());
        actionRunner.runActions(resolvedLV, view);
    }

    public void clearEditTexts(Action2 action2, View view) {

        ArrayList<String> array = new ArrayList<String>();

        array = new ArrayList<>(Arrays.asList(action2.getValue().split(",")));

        // Splitting an empty value yields one empty string, so both cases mean "clear every
        // GnEditText under the view".
        if (array.size() == 0 || (array.size() == 1 && array.get(0).equals("")))
            array = null;

        List<View> views = ViewUtils2.getViewsUnder(getLayoutItems(), view);
        for (View v : views) {
            // Only widgets with an android:id in their tag are touched, even when clearing all.
            // The trimmed id must equal a listed entry exactly.
            if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
                if (array != null) {
                    for (String s : array) {
                        if (StringHelper.getMapValueTrimmed("android:id", v.getTag()).equals(s)) {
                            if (v instanceof GnEditText) {
                                GnEditText wid = (GnEditText) v;
                                wid.getEditText().setText("");
                                wid.reloadAutoFilledServices();
                            }
                        }
                    }
                } else {
                    if (v instanceof GnEditText) {
                        GnEditText wid = (GnEditText) v;
                        wid.getEditText().setText("");
                        wid.reloadAutoFilledServices();
                    }
                }
            }
        }


    }

    /**
     * Runs sub-actions once per data item of a widget. The value is
     * "widget,parentHeader,progressHeader,orientation,altFlag,valueTitle;subActions". It must
     * contain ';', and everything after the first ';', further semicolons included, is the
     * sub-action text.
     */
    public void forEachDataItem(Action2 action2, View view) {
        List<?> loopOver = null;
        String hodnota = action2.getValue();
        int firstIndexOf = hodnota.indexOf(";");
        String directive = hodnota.substring(0, firstIndexOf);
        String parentHeader;
        String directives[] = directive.split(",");


        if (directives.length > 1) {
            parentHeader = directives[1];
        } else {
            parentHeader = null;
        }

        String progressDialogHeader = StringHelper.elementAt(directives, 2);
        String progressOrientation = StringHelper.elementAt(directives, 3);
        String altFlag = StringHelper.elementAt(directives, 4);
        String valueTitle = StringHelper.elementAt(directives, 5);

        String subActions = hodnota.substring(firstIndexOf);
        subActions = subActions.substring(1);

        GnWidgetDataChanges widget = findWidget(action2, view, directives[0]);


        if (widget != null && widget.getData() != null) {
            if (widget.getDataType() == DataType.ROWS || widget.getDataType() == DataType.ROWSCOLUMN || widget.getDataType() == DataType.PICTURES || widget.getDataType() == DataType.EMAIL || widget.getDataType() == DataType.DOCUMENTS || widget.getDataType() == DataType.NUMBER || widget.getDataType() == DataType.ASSIGNMENT) {
                switch (widget.getDataType()) {
                    case ROWS:
                        loopOver = ((DtRows) widget.getData().getValue(DtRows.class)).getRows();
                        break;
                    case ROWSCOLUMN:
                        loopOver = ((DtRowsColumn) widget.getData().getValue(DtRowsColumn.class)).getRowsColumn();
                        break;
                    case PICTURES:
                        DtMedia tempPictures = widget.getData().getValue(DtMedia.class);
                        loopOver = tempPictures.getMediaAddress();
                        break;
                    case EMAIL:
                        DtEmail emailWidget = widget.getData().getValue(DtEmail.class);
                        loopOver = emailWidget.getEmails();
                        break;
                    case DOCUMENTS:
                        DtMedia tempAttachments = widget.getData().getValue(DtMedia.class);
                        loopOver = tempAttachments.getMediaAddress();
                        break;
                    case NUMBER:
                        loopOver = new ArrayList<Integer>();
                        DtNumber number = widget.getData().getValue(DtNumber.class);
                        // A NUMBER widget loops over 0 to n-1, so 3 gives items 0, 1 and 2. Any
                        // fraction is cut off by intValue.
                        for (int i = 0; i < number.getNumber().intValue(); i++) {
                            ((ArrayList<Integer>) loopOver).add(i);
                        }

                        break;
                    case ASSIGNMENT:
                        if (widget.getData() != null) {
                            DtAssignment assign = widget.getData().getValue(DtAssignment.class);
                            loopOver = assign.getAssignmentList();
                        }
                        break;
                }

                if (loopOver != null) {
                    if (progressDialogHeader == null) {
                        int j = 0;
                        GnWidgetDataChanges tempWidget = widget;
                        while (j < loopOver.size()) {
                            setProgress(action2, view, String.valueOf(j));
                            ActionList subLvNotRep;
                            LoopContext loopContext = new LoopContext(j, parentHeader, tempWidget);
                            // The sub-actions are parsed again for every item, so each parse
                            // receives that item's index through the LoopContext.
                            subLvNotRep = ActionParser.parseActions(subActions, action2, loopContext, null);

                            for (Action2 a2 : subLvNotRep) {
                                // Only actions whose value names the looped widget keep the index,
                                // payload and source set by the parser. All others have them
                                // cleared.
                                if (!a2.getValue().contains(directives[0])) {
                                    a2.setIndex(-1);
                                    a2.setPayload(null);
                                    a2.setSource(null);
                                }
                            }
                            actionRunner.runActions(subLvNotRep, view);
                            // If the sub-actions leave the runner busy, the remaining items are
                            // skipped.
                            if (actionRunner.isBusy) {
                                break;
                            }
                            j++;
                        }
                    } else {
                        if (progressOrientation == null) {
                            progressOrientation = "HORIZONTAL";
                        }
                        // The dialog gets the item count as its maximum and 0 as its start.
                        // Orientation defaults to HORIZONTAL.
                        Action2 showProgressDialogAction2 = new Action2("gn:act_showProgressDialog", progressDialogHeader + "," + loopOver.size() + "," + 0 + "," + progressOrientation);
                        actionRunner.resolveAction(showProgressDialogAction2, view);
                        actionRunner.resolveAction(new Action2("gn:act_break", ""), view);

                        // the items are processed on a worker thread while the progress dialog is shown
                        final List<?> tempLO = loopOver;
                        final String subA = subActions;
                        final String subh = parentHeader;
                        final WidgetActions pointerToThis = this;
                        final GnWidgetDataChanges tempWidget = widget;
                        final String widgetName = directives[0];
                        Thread t = new Thread(() -> {
                            pointerToThis.runOnAllWidgets(tempLO, action2, view, subA, subh, tempWidget, widgetName, altFlag, valueTitle);
                        });
                        t.start();
                    }
                }
            }
        }
        // isBusy is reset here on every path, including while the worker thread may still be
        // running.
        actionRunner.isBusy = false;
    }

    /**
     * Checks the current user's CRUD rights on a table. The value is "tableId==rights" or
     * "tableId!=rights", where rights are C, R, U or D separated by ';'. All listed rights must be
     * granted. Any '!' in the value inverts the result, so "orders!=D" is true when the user
     * cannot delete.
     */
    public boolean checkCrudAccess(Action2 action2, View view) {

        Map<String, Action> crudMap = new HashMap<>();
        crudMap.put("C", Action.CREATE);
        crudMap.put("R", Action.READ);
        crudMap.put("U", Action.UPDATE);
        crudMap.put("D", Action.DELETE);

        int operatorIndex = action2.getValue().lastIndexOf("==");
        int notIndex = action2.getValue().lastIndexOf("!");
        String tableId;
        if (operatorIndex != -1) {
            tableId = action2.getValue().substring(0, operatorIndex);
        } else {
            // Without "==", the table id ends at the last '!', so the value must contain one of
            // the two.
            tableId = action2.getValue().substring(0, notIndex);
        }
        String rights = action2.getValue().replace(tableId, "").replace("==", "").replace("!=", "");
        String[] toCheck = StringHelper.split(rights, ";"); // rights to check


        Table table = StorageManager.getInstance().getTable(tableId);
        // An unknown table gives false, also with "!=".
        if (table == null)
            return false;

        boolean value = true;

        for (String s : toCheck) {
            if (crudMap.containsKey(s)) {

                if (!((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser().hasCRUDAccessToTable(crudMap.get(s), table)) {
                    value = false;
                }


            } else {
                // An unknown letter stops the check with a warning and returns false, even in the
                // negated form.
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxIncorrectCRUDRight") + s);
                return false;
            }
        }


        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "hasAccessToTable " + tableId + ": " + value);

        if (notIndex != -1) {
            return !value;
        }
        return value;
    }

    /**
     * Removes entries from a ROWS value, either one by index or all that match. The value is
     * "target;index;idColumns;valueTargets". When there are more than two parts the fourth must be
     * present, and idColumns pair by position with valueTargets.
     */
    public void removeRows(Action2 action2, View view) {
        String col = null;
        String index = null;
        String array[] = null;
        String ids[] = null;

        array = action2.getValue().split(";");
        col = array[0];
        index = array[1];
        if (array.length > 2) {
            ids = array[2].split(",");
        }
        if (array.length > 2)
            array = array[3].split(",");
        else
            array = null;


        GnValue variable = resolveObrolioValue(action2, view, col);
        if (variable == null || variable.getDataType() != DataType.ROWS) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Target data type must be ROWS!");
            return;
        }
        int indexOfRow = -1;
        // An empty index selects search mode. An index that does not resolve to a number also
        // falls back to it.
        if (!index.equals("")) {
            GnValue value = resolveObrolioValue(action2, view, index);
            try {
                indexOfRow = value.getValue(DtNumber.class).getNumber().intValue();
            } catch (Exception e) {
                indexOfRow = -1;
            }
        }

        if (variable instanceof DtRows) {
            DtRows rows = variable.getValue(DtRows.class);

            if (indexOfRow != -1) {
                rows.getRows().remove(indexOfRow);
                GnWidgetDataChanges component = findWidget(action2, view, col);
                component.setData(variable);
                return;
            } else {
                // The loop runs backwards so that removing an entry does not shift the ones not
                // yet checked.
                for (int i = rows.getRows().size() - 1; i > -1; i--) {
                    boolean delete = false;
                    if (ids == null) {
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Undefined search columns!");
                        return;
                    }
                    DtRow row = rows.getRows().get(i);
                    for (int j = 0; j < ids.length; j++) {
                        GnValue val = resolveObrolioValue(action2, view, array[j]);
                        GnValue variableToCompare = row.get(ids[j]);

                        // A row is removed only when every listed column matches, ignoring case. A
                        // missing column keeps the row, and a null compare value counts as a
                        // match.
                        if (variableToCompare == null) {
                            delete = true;
                        } else if (val != null && !variableToCompare.toString().toUpperCase().equals(val.toString().toUpperCase())) {
                            delete = true;
                        }
                    }
                    if (!delete) {
                        rows.getRows().remove(i);
                        GnWidgetDataChanges component = findWidget(action2, view, col);
                        // The widget receives the changed value after each removal.
                        component.setData(variable);
                    }
                }

            }
        } else if (variable instanceof DtEmail) {
            DtEmail rows = variable.getValue(DtEmail.class);

            if (indexOfRow != -1) {
                rows.getEmails().remove(indexOfRow);
                GnWidgetDataChanges component = findWidget(action2, view, col);
                component.setData(variable);
                return;
            } else {
                for (int i = rows.getEmails().size() - 1; i > -1; i--) {
                    boolean delete = false;
                    EmailAddress row = rows.getEmails().get(i);
                    if (ids == null) {
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Undefined search columns!");
                        return;
                    }
                    for (int j = 0; j < ids.length; j++) {
                        // Here the compare value is taken directly from the named widget's data. A
                        // missing address field keeps the entry only when that value is non-null.
                        GnValue val = findWidget(action2, view, array[j]).getData();
                        String variableToCompare = row.get(ids[j]);

                        if (variableToCompare != null) {
                            if (!variableToCompare.toUpperCase().equals(val.toString().toUpperCase())) {
                                delete = true;
                            }
                        } else if (val != null) {
                            delete = true;
                        }
                    }
                    if (!delete) {
                        rows.getEmails().remove(i);
                        GnWidgetDataChanges component = findWidget(action2, view, col);
                        component.setData(variable);
                    }
                }

            }
        }

    }
}
