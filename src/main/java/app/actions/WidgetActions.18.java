package app.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import app.actionmodel.Action2;
import app.actionmodel.ActionList;
import app.components.Component;
import app.lanrinex.ViewQueryExecutor;
import app.database.schema.BackupManager;
import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;
import app.log.ObrolioLogger;
import app.resources.cache.ResourceManager;
import app.util2.BitmapUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.services.EmailService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.AlertingDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import launcher.LauncherUrls;

public class WidgetActions {

    private static String logTag = "c5.j";

    private int counter;

    Component component;

    private final HashMap cache = new HashMap();

    private int state = Defaults.DEFAULT_STATE;

    boolean enabled = true;

    private ActionRunner actionRunner;

    public void copyAttachmentsToColumn(Action2 ac, View enclosingView) {

        // The parameter is four comma-separated values: the store id, the id of the widget holding
        // the row id, the id of the widget holding the column name, and the id of the widget that
        // receives the attachment URLs.
        String s = ac.getParameter();
        String[] eles = s.split(",");
        String mStoreId = StringHelper.elementAt(eles, 0);
        String pRowId = StringHelper.elementAt(eles, 1);
        String columnName = StringHelper.elementAt(eles, 2);
        String newmStoreId = StringHelper.elementAt(eles, 3);

        GnWidgetDataChanges valueDCRowId = WidgetActions.findWidget(ac, enclosingView, pRowId);
        GnWidgetDataChanges valueDCColumnName = WidgetActions.findWidget(ac, enclosingView, columnName);

        if (valueDCRowId == null || valueDCColumnName == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "RowId target or columnName target that holds value can not be found, rowId:null, columnName:null");
            return;
        }
        if (mStoreId == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "tableId can not be null");
            return;
        }

        GnValue value = valueDCRowId.getData();
        GnValue label = valueDCColumnName.getData();

        if (value == null || label == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "RowId target or columnName target values are null, rowId:null, columnName:null");
            return;
        }

        if (value.getDataType() == DataType.TEXT && label.getDataType() == DataType.TEXT) {

            String rowId = value.getValue(DtText.class).getText();
            String columnNameText = label.getValue(DtText.class).getText();
            Set<String> rowIdSet = new HashSet<>();
            rowIdSet.add(rowId);
            String tableId = StorageManager.getTableId(mStoreId);
            StorageManager.getLocalDatabase(mStoreId);
            DtRows tokenRows = ViewQueryExecutor.rowsFromDocIds(StorageManager.getInstance().getDatabaseManager()
                    .getDatabase(tableId), rowIdSet, QueryType.REGULAR, null);
            // Exactly one row must match the id. Zero or several rows abort without touching the
            // target.
            if (tokenRows.getRows().size() != 1) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "invalid number of documents returned from database by rowId: " + rowId);
                return;
            }

            GnWidgetDataChanges valueDCNewmStoreRowsColumn = WidgetActions.findWidget(ac, enclosingView, newmStoreId);

            DtRowsColumn rowsColumn = new DtRowsColumn();
            GnValue gValue = ((DtRow) tokenRows.getRows().get(0)).get(columnNameText);
            if (gValue != null) {
                // Only these five media types are accepted. Any other type aborts and leaves the
                // target unchanged.
                if (gValue.getDataType() == DataType.PICTURES || gValue.getDataType() == DataType.VIDEO
                        || gValue.getDataType() == DataType.DOCUMENTS || gValue.getDataType() == DataType.AUDIO
                        || gValue.getDataType() == DataType.SIGNATURES) {

                    DtMedia profileImage = gValue.getValue(DtMedia.class);
                    List<MediaAddress> mediaAddressList = profileImage.getMediaAddress();

                    // A media column with no addresses aborts, so the target keeps its previous
                    // data. This differs from the missing-column case below.
                    if (mediaAddressList != null && mediaAddressList.size() != 0) {
                        for (MediaAddress addr : mediaAddressList) {
                            String $apiSection = "api/attachment/";
                            String $resourceId = addr.getFileInfo().getId();
                            String $resourceName = BitmapUtils.encodeFileName(addr.getFileInfo().
                                    getFilename());
                            // Builds one URL per attachment from "api/attachment/" + file id + "/"
                            // + encoded file name, then resolves it through LauncherUrls. For
                            // example, id "17" gives "api/attachment/17/" followed by the encoded
                            // name.
                            String fileUrl = LauncherUrls.resolve($apiSection + $resourceId + "/" + $resourceName).getUrl();

                            DtText text = new DtText();
                            text.setText(fileUrl);
                            rowsColumn.addRow(text);
                        }
                    } else {
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "row: " + rowId + ", has no attachments");
                        return;
                    }
                } else {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "invalid datatype of column with attachments: " + columnNameText + ", column datatype: " + gValue.getDataType());
                    return;
                }
            } else {
                // A missing column is only logged. Execution continues and the target receives an
                // empty DtRowsColumn.
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "no existing attachment column: " + columnNameText + ", in record: " + tokenRows.getRows().get(0));
            }

            valueDCNewmStoreRowsColumn.setData(rowsColumn);
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "RowId target or columnName target datatypes are invalid they must be \"text\", " + "rowId:" + value.getDataType() + ", columnName:" + label.getDataType());
        }
    }

    public void recordNfcLogin(Action2 ac, View enclosingView) {

        String s = ac.getParameter();
        if (s == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "isNFCLogin targetId must be entered.");
            return;
        }
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, s);

        if (valueDC == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "isNFCLogin Target not found:" + s);

            return;
        }
        if (valueDC.getDataType() != DataType.STATUS) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "isNFCLogin must be Status DT. Aborting");
            return;
        }

        // Stores the result of ObrolioLauncherApplication.isPending() as the status. The target
        // must already hold a STATUS value.
        DtStatus status = new DtStatus(ObrolioLauncherApplication.isPending());
        valueDC.setData(status);
    }

    public void sendEmailWithDialog(final Action2 ac, final View enclosingView, String value) {

        try {
            String afterActionAlertingDialogClosed = StringHelper.getMapValueTrimmed("gn:event_afterAlertingDialogClosed", enclosingView.getTag());
            // String.split drops trailing empty strings, so "a,b,c,d,e,1,2,f," gives only eight
            // tokens. Fewer than nine tokens throws ArrayIndexOutOfBoundsException, which the
            // outer catch swallows, and then nothing is saved or sent.
            String[] tokens = value.split(",");

            final String[] actionToEmail = tokens[0].split(";");
            final String[] actionCcEmail = tokens[1].split(";");
            final String[] actionBccEmail = tokens[2].split(";");
            final String[] actionSubjectEmail = tokens[3].split(";");
            final String[] actionTextEmail = tokens[4].split(";");
            // Tokens 5 and 6 must parse as an int and a long. Otherwise NumberFormatException ends
            // the whole action in the outer catch.
            int numberOfFiles = Integer.parseInt(tokens[5]);
            long maxSize = Long.parseLong(tokens[6]);
            final String[] successEmail = tokens[7].split(";");
            final String[] failureEmail = tokens[8].split(";");
            boolean saveAsDraft = false;
            if (tokens.length > 9) {
                saveAsDraft = Boolean.parseBoolean(tokens[9]);
            }
            LinkedHashMap attachmentFileMap = new LinkedHashMap<String, String>();
            if (tokens.length > 10) {
                try {
                    if (!tokens[10].trim().equals("")) {
                        attachmentFileMap = collectFileMap(ac, enclosingView, tokens[10]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            String toEmail = "";
            // Each token that resolves overwrites toEmail, so only the last resolvable token's
            // value is kept. Values are not concatenated.
            for (String token : actionToEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        toEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        toEmail = gnValue.toString();
                    }
                }
            }
            if (toEmail.length() > 0)
                toEmail = toEmail.substring(0, toEmail.length() - 1);

            String ccEmail = "";
            for (String token: actionCcEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        ccEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        ccEmail = gnValue.toString();
                    }
                }
            }
            if (ccEmail.length() > 0)
                ccEmail = ccEmail.substring(0, ccEmail.length() - 1);

            String bccEmail = "";
            for (String token: actionBccEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        bccEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        bccEmail = gnValue.toString();
                    }
                }
            }
            if (bccEmail.length() > 0)
                bccEmail = bccEmail.substring(0, bccEmail.length() - 1);

            String subjectEmail = "";
            for (String token: actionSubjectEmail) {
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                // Unlike the address loops, a token that resolves to null throws here. That ends
                // the action in the outer catch before the email is saved.
                subjectEmail += gnValue.toString();
            }

            String bodyEmail = "";
            for (String token: actionTextEmail) {
                GnWidgetDataChanges valueDC2 = WidgetActions.findWidget(ac, enclosingView, token);
                if (valueDC2 != null) {
                    // Body text is read from widgets found by id, and ids that are not found are
                    // skipped. A found widget whose data is null throws into the outer catch.
                    bodyEmail += valueDC2.getData().toString();
                }
            }

            String successEmailMessage = "";
            for (String successEmailStr: successEmail) {
                GnValue successGnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, successEmailStr);
                if (successGnValue != null) {
                    successEmailMessage += successGnValue.toString();
                }
            }
            String failureEmailMessage = "";
            for (String failureEmailStr: failureEmail) {
                GnValue failGnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, failureEmailStr);
                if (failGnValue != null) {
                    failureEmailMessage += failGnValue.toString();
                }
            }


            final OfflineEmail email =  OfflineEmailDao.saveEmail(OfflineEmailDao.buildEmail(subjectEmail, bodyEmail,
                    toEmail, ccEmail, bccEmail, attachmentFileMap, ((LayoutActivity) (StorageManager.getInstance().getCurrentActivity())).ssoUser.getUserName(), OfflineEmail.CUSTOMER_EMAIL_TYPE));

            // A one-element array lets the sender thread and the posted runnable share one result.
            // Anonymous classes may only capture effectively final locals.
            final Boolean[] success = new Boolean[1];

            // When saveEmail returns null, no send is attempted and no dialog appears.
            if (email != null) {

                // The dialog and the follow-up actions exist only when the view tag carries
                // gn:event_afterAlertingDialogClosed. Without it the email is sent in the
                // background with no feedback.
                if (afterActionAlertingDialogClosed != null) {
                    AlertingDialog.getInstance().show();
                    AlertingDialog.getInstance().setSuccessMessage(successEmailMessage);
                    AlertingDialog.getInstance().setFailMessage(failureEmailMessage);
                    AlertingDialog.getInstance().setEmailItem(toEmail, 2, 0, 1);
                    AlertingDialog.getInstance().setCallBackAction(actionRunner, enclosingView, afterActionAlertingDialogClosed);
                }


                // The send runs on its own thread, and its result is handed over through
                // success[0].
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        success[0] = EmailService.sendEmail(email);

                    }
                }).start();

                if (afterActionAlertingDialogClosed != null) {
                    // Waits for the send result, then updates the dialog and runs the follow-up actions on success.
                    final String to = toEmail;
                    final String finalAfterActionAlertingDialogClosed = afterActionAlertingDialogClosed;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            // Runs on the main looper 500 ms after posting and polls every 500 ms
                            // until the sender thread stores a result. A null in success[0] means
                            // the send has not finished yet.
                            while (success[0] == null) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (success[0]) {

                                AlertingDialog.getInstance().setEmailItem(to, 0, 0, 1);

                                // Only on success are the actions named in
                                // gn:event_afterAlertingDialogClosed parsed and run against the
                                // same enclosing view.
                                ActionList targetActionList = ActionParser.parseActions(finalAfterActionAlertingDialogClosed, null, null, null);
                                getActionRunner(WidgetActions.this).runActions(targetActionList, enclosingView);
                            } else {
                                AlertingDialog.getInstance().setEmailItem(to, 1, 0, 1);
                            }
                        }
                    }, 500);
                } else {
                    success[0] = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWindowBackground(Action2 ac, View enclosingView) {

        android.view.Window window = ((LayoutActivity) (StorageManager.getInstance().getCurrentActivity())).getWindow();
        Drawable normDrawable = ResourceManager.getInstance().getDrawable(ac.getParameter()).getDrawable();
        window.setBackgroundDrawable(normDrawable);

    }

    public boolean isSyncEnabled(Action2 ac, View enclosingView) {
        return BackupManager.restoring;
    }

    public void sendEmailIntent(Action2 ac, View enclosingView) {

        String emailTarget = ac.getParameter();
        // The parameter is five semicolon-separated widget ids: to, cc, bcc, subject and body. A
        // field is left out of the intent when its widget is not found or its extracted value is
        // null.
        String[] tokens = emailTarget.split(";");
        String actionToEmail = StringHelper.elementAt(tokens, 0);
        String actionCcEmail = StringHelper.elementAt(tokens, 1);
        String actionBccEmail = StringHelper.elementAt(tokens, 2);
        String actionSubjectEmail = StringHelper.elementAt(tokens, 3);
        String actionTextEmail = StringHelper.elementAt(tokens, 4);

        GnWidgetDataChanges valueDC2 = WidgetActions.findWidget(ac, enclosingView, actionToEmail);
        String toEmail = null;
        if (valueDC2 != null) {
            GnValue gnValue = valueDC2.getData();
            toEmail = extractTextValue(actionToEmail, gnValue);
        }

        GnWidgetDataChanges valueDC3 = WidgetActions.findWidget(ac, enclosingView, actionCcEmail);
        String ccEmail = null;
        if (valueDC3 != null) {
            ccEmail = extractTextValue(actionCcEmail, valueDC3.getData());
        }
        GnWidgetDataChanges valueDC4 = WidgetActions.findWidget(ac, enclosingView, actionBccEmail);
        String bccEmail = null;
        if (valueDC4 != null) {
            bccEmail = extractTextValue(actionBccEmail, valueDC4.getData());
        }

        GnWidgetDataChanges valueDC5 = WidgetActions.findWidget(ac, enclosingView, actionSubjectEmail);
        String subjectEmail = null;
        if (valueDC5 != null) {
            subjectEmail = extractTextValue(actionSubjectEmail, valueDC5.getData());
        }
        GnWidgetDataChanges valueDC6 = WidgetActions.findWidget(ac, enclosingView, actionTextEmail);
        String bodyEmail = null;
        if (valueDC6 != null) {
            bodyEmail = extractTextValue(actionTextEmail, valueDC6.getData());
        }
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        // EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC expect String arrays, hence the split on commas.
        if (toEmail != null)
            intent.putExtra(Intent.EXTRA_EMAIL, toEmail.split(","));
        if (ccEmail != null)
            intent.putExtra(Intent.EXTRA_CC, ccEmail.split(","));
        if (bccEmail != null)
            intent.putExtra(Intent.EXTRA_BCC, bccEmail.split(","));
        if (subjectEmail != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subjectEmail);
        if (bodyEmail != null)
            intent.putExtra(Intent.EXTRA_TEXT, bodyEmail);
        StorageManager.getInstance().getCurrentActivity().startActivity(Intent.createChooser(intent, "Send Email"));

    }

    public void startBleScan(Action2 ac, View enclosingView) {

        //START ACTION ASSIGNED
        String query = ac.getParameter();
        // The original parameter is kept as the query before it is replaced by the gn:act_setOnBLE
        // value from the view tag. Swapping these two steps would lose the query.
        ac.setParameter(StringHelper.getMapValueTrimmed("gn:act_setOnBLE", enclosingView.getTag()));

        ActionList targetActionList = actionRunner.resolve(ac);
        if (targetActionList != null)
            targetActionList = actionRunner.applyQuery(targetActionList, query);

        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "BLE SCAN VALUE : "
                + ac.getParameter());
        actionRunner.runActions(targetActionList, enclosingView);

    }

    public void fillCurrentScreenId(Action2 ac, View enclosingView) {

        String s = ac.getParameter();
        if (s == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getCurrentScreenId targetId must be entered.");
            return;
        }
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, s);

        if (valueDC == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getCurrentScreenId Target not found:" + s);

            return;
        }
        if (valueDC.getDataType() != DataType.TEXT) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getCurrentScreenId must be Text DT. Aborting");
            return;
        }

        // The target must hold TEXT. The value comes from the view pager of the current
        // LayoutActivity.
        DtText screen = LayoutActivity.currentInstance.viewPager.getCurrentScreenValue();

        valueDC.setData(screen);
    }

    public boolean isWifiEnabled2(Action2 ac, View view) {
        Context context = StorageManager.getInstance().getCurrentActivity().getApplicationContext();
        // WifiManager is taken from the application context, because one obtained from an activity
        // context can leak that activity on older Android versions.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean status = wifiManager.isWifiEnabled();

        if (status) {
            return true;
        } else {
            return false;
        }
    }

    public void fillDeviceId(Action2 ac, View enclosingView) {

        String targetId = ac.getParameter();
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, targetId);

        // An unknown target is ignored without logging, unlike the other fill actions.
        if (valueDC == null) {
            return;
        }

        valueDC.setData(new DtText(app.auth.DeviceSerial.getSerial()));
    }

    public void blinkTextView(Action2 ac, View enclosingView) {

        String targetId = null;
        String durationString = null;
        // The parameter is "targetId" or "targetId,durationMs". Without a duration,
        // Integer.valueOf(null) throws, the exception is caught and the default of 1000 stays.
        if (ac.getParameter().contains(",")) {
            targetId = ac.getParameter().split(",")[0];
            durationString = ac.getParameter().split(",")[1];
        } else {
            targetId = ac.getParameter();
        }
        int duration = 1000;

        //NumberFormatException may occur
        try {
            duration = Integer.valueOf(durationString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (targetId == null) {
            return;
        }
        View target = ViewUtils2.findViewAny(enclosingView, targetId);
        if (target == null) {
            return;
        }

        if (target instanceof GnTextView) {

            final GnTextView textView = (GnTextView) target;
            // One full blink cycle lasts the given duration: 1000 ms means 500 ms visible, then
            // 500 ms invisible.
            final int finalDuration = duration / 2;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Toggling continues on a background thread until the view leaves the screen
                    // or reports isBlinking.
                    while (textView.isDisplayedOnScreen() && !textView.isBlinking()) {
                        try {
                            // The current activity is switched back to the LayoutActivity instance
                            // so that the cast below succeeds when building the main-looper
                            // Handler.
                            if (!(StorageManager.getInstance().getCurrentActivity() instanceof LayoutActivity) && LayoutActivity.currentInstance != null) {
                                StorageManager.getInstance().setCurrentActivity(LayoutActivity.currentInstance);
                            }
                            Handler handler = new Handler(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getMainLooper());
                            // Visibility changes are posted to the main looper because Android
                            // views may only be changed on the UI thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            });
                            try {
                                Thread.sleep(finalDuration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            handler = new Handler(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setVisibility(View.INVISIBLE);
                                }
                            });

                            try {
                                Thread.sleep(finalDuration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    public boolean isQuestionnaireLoaded(Action2 ac, View enclosingView) {
        String localStore = ac.getParameter();

        View target = (View) WidgetActions.findWidget(ac, enclosingView, localStore);
        // A missing widget, or one that is not a GnQuestionnaire, counts as not loaded.
        if (target instanceof GnQuestionnaire) {
            return ((GnQuestionnaire) (target)).isWidgetLoaded();
        }
        return false;
    }

}
