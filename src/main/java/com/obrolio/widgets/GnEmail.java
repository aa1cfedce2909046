/*
 * Shows a text field that summarizes a list of email addresses, plus a button that opens a
 * GnEmailDialog for editing them. Both views come from a widget_en_email.xml control layout when
 * the current app's or the default app's control folder has one; otherwise they come from the
 * bundled layout. The list is held in emails. setData copies incoming addresses into a new
 * DtEmail, and the dialog receives the current list and hands back its result through
 * onDialogClosed. Both paths refresh the summary through formatListContent. Validation calls go to
 * ValidatorHelper, using definitions that setupWidget parses from the view's tag.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.validation2.ValidationManager;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.GnEmailDialog;
import com.obrolio.widgets.internal.ViewUtils;

import app.storage.AppDirectories;
import app.storage.StorageFolder;

import validators.ValidatorHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The widget for EMails. It add the capability of managing emails.
 */
public class GnEmail extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges,
        GnEmailDialog.OnEmailDialogEventListener, GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {

    private static String TAG = "com.obrolio.widgets.GnEmail";
    /**
     * Comes from either the bundled layout or a custom one. createView sets a click listener on it
     * unconditionally, so a custom layout must contain a Button with this id.
     */
    Button gnBtnEmailManage;
    /**
     * Displays the summary built by formatListContent. A custom layout must provide it as a
     * TextView.
     */
    TextView gnEtNumber;
    /**
     * Id names, without the @+id/ prefix, that checkCustomLayout matches to pick the two views out
     * of a custom layout. They equal the ids used in the bundled layout.
     */
    public static final String EMAIL_MANAGE = "etEmailManage";
    public static final String EMAIL = "etEmail";
    GnEmailDialog gnEmailDialog;
    /**
     * Null until the dialog is first opened, or until setData or setEmails runs.
     */
    DtEmail emails;
    /**
     * Both constructors cast the given Context to this type, so the widget can only be built
     * inside a LayoutActivity.
     */
    private LayoutActivity context;
    private ActionRunner glEvHandler;
    /**
     * Only the first constructor sets this; after the AttributeSet constructor it stays 0 when
     * handed to the dialog.
     */
    private int orientation;

    /**
     * Constructor
     *
     * @param context
     * @param orientation
     */
    public GnEmail(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    /**
     * Constructor
     *
     * @param context
     */
    public GnEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;
        createView();
    }

    /**
     * Returns a view inflated from the custom XML, or null in four cases: the current control
     * folder is missing, neither folder holds the file, loading returns null, or inflation fails.
     * A null result makes createView fall back to the bundled layout.
     */
    private View checkCustomLayout() {
        AppDirectories appDirectories = AppDirectories.INSTANCE;
        StorageFolder customLayoutFolder = appDirectories.getControlFolder();
        if (customLayoutFolder.exists()) {
            // The file may sit in the current app's folder or the default app's, but the lookup
            // only runs when the current app's folder exists.
            if (customLayoutFolder.childFile("widget_en_email.xml").exists() || appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_email.xml").exists()) {
                String xmlLayout = ResourceManager.getInstance().loadControlLayout("widget_en_email.xml");
                if (xmlLayout == null) return null;
                ViewUtils2.preloadLayoutResources(xmlLayout);

                XmlLayoutInflater xlm = new XmlLayoutInflater(context);
                View view = xlm.inflateFromString("widget_en_email.xml", xmlLayout);
                if (view != null) {
                    Hashtable localIdTable = xlm.getLocalIdTable();
                    ArrayList<View> views = new ArrayList<>();
                    // Walks the root and all its descendants and strips @+id/ from each tag's
                    // android:id. Each name is resolved through the inflater's local id table, and
                    // the two matching views are cast to TextView and Button.
                    for (View v : (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) view, views)) {
                        if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
                            String idName = StringHelper.getMapValueTrimmed("android:id", v.getTag()).replace("@+id/", "");
                            if (localIdTable.containsKey(idName)) {
                                View cv = view.findViewById((Integer) localIdTable.get(idName));
                                if (cv != null) {
                                    if (idName.equals(EMAIL)) {
                                        gnEtNumber = (TextView) cv;
                                    } else if (idName.equals(EMAIL_MANAGE)) {
                                        gnBtnEmailManage = (Button) cv;
                                    }
                                }
                            }
                        }
                    }

                    return view;
                }
            }
        }
        return null;
    }

    private void createView() {
        View v = checkCustomLayout();
        if (v == null) {
            // The bundled layout is attached straight to this LinearLayout, while a custom view is
            // added as one child in the else branch.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mInflater.inflate(R.layout.widget_en_email, this, true);
            gnBtnEmailManage = findViewById(R.id.etEmailManage);
            gnEtNumber = findViewById(R.id.etEmail);
        } else {
            addView(v);
        }
        gnBtnEmailManage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click, with this widget as its listener and the
                // shared event handler passed in.
                gnEmailDialog = new GnEmailDialog(context, orientation);
                gnEmailDialog.setOnEmailDialogEventListener(GnEmail.this);
                gnEmailDialog.setGlEvHandler(glEvHandler);
                // Copies the dialog window's attributes and stretches width and height to match
                // the parent before showing.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(gnEmailDialog.getWindow().getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                gnEmailDialog.getWindow().setAttributes(lp);
                // Creating an empty list on demand lets the dialog open before any data has been
                // set.
                if (emails == null) {
                    emails = new DtEmail();
                }
                gnEmailDialog.setEmails(emails);
                gnEmailDialog.show();
            }
        });
    }

    /**
     * Builds the count in parentheses, then each entry's name, or its address when the name is
     * null or empty, joined by commas. For a first entry named A and an unnamed second entry with
     * address b@c, the result is "(2) A,b@c".
     */
    private String formatListContent() {
        if (emails != null && emails.getEmails().size() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(" + emails.getEmails().size() + ") ");
            if (emails.getEmails().get(0).getName() != null && !emails.getEmails().get(0).getName().equals("")) {
                sb.append(emails.getEmails().get(0).getName());
            } else {
                sb.append(emails.getEmails().get(0).getEmail());
            }
            for (int i = 1; i < emails.getEmails().size(); i++) {
                sb.append(",");
                if (emails.getEmails().get(i).getName() != null && !emails.getEmails().get(i).getName().equals("")) {
                    sb.append(emails.getEmails().get(i).getName());
                } else {
                    sb.append(emails.getEmails().get(i).getEmail());
                }
            }
            return sb.toString();
        } else {
            // A null list and an empty list both give "(0)".
            return "(0)";
        }
    }

    @Override
    public boolean invokeObrolioMethod(String methodName, View view, String viewName, String value, XmlLayoutInflater xmlLayoutInflater) {
        // Handles no custom method names and returns false for all of them.
        return false;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner gEv) {
        this.glEvHandler = gEv;
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(gnEtNumber);
        ViewUtils.Companion.disableWidget(gnBtnEmailManage);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(gnEtNumber);
        ViewUtils.Companion.enableWidget(gnBtnEmailManage);
    }

    @Override
    public GnValue getData() {
        GnValue val = null;
        // Returns the DtEmail object held by the widget itself, or null when that list is null or
        // empty.
        if (getEmails() != null && getEmails().getEmails().size() > 0) {
            val = getEmails();
        }

        if (val != null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + val.getDataType() + "): " + val.toString());
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
        }
        return val;
    }

    @Override
    public DataType getDataType() {
        return DataType.EMAIL;
    }

    @Override
    public void onDialogClosed(DtEmail newEmails) {
        // Listener callback registered in createView; it replaces the list with the dialog's
        // result and redraws the summary.
        emails = newEmails;
        gnEtNumber.setText(formatListContent());
    }

    /**
     * Handler for update data on Language is change.
     * GnButton is {@link GnLanguageChange}, so "onLanguageChange()" is called on it,
     * using reference of its object.
     */
    @Override
    public void onLanguageChange() {
        // Forwards only when the manage button is a GnButton; otherwise nothing is relabeled.
        if (gnBtnEmailManage != null && gnBtnEmailManage instanceof GnButton) {
            ((GnButton) gnBtnEmailManage).onLanguageChange();
        }
    }

    @Override
    public boolean setData(GnValue data) {
        try {
            // A null value is logged and then clears the widget to an empty list.
            if (data == null) {
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
            } else {
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + data.getDataType() + "): " + data.toString());
            }

            DtEmail value = new DtEmail();
            if (data != null) {
                // Each address is cloned into a new DtEmail, so the widget holds its own entries
                // rather than the caller's objects. A non-null argument must be a DtEmail for this
                // cast to pass.
                for (EmailAddress ea : ((DtEmail) data).getEmails()) {
                    value.getEmails().add((EmailAddress) ea.clone());
                }
            }
            setEmails(value);
            return true;
        } catch (Throwable t) {
            // Any Throwable, including a checked one from clone, leaves unchanged through
            // sneakyThrow; the throw keyword here only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }


    /**
     * Stores the list without copying and refreshes the summary. gnEtNumber is always set by the
     * time the constructors return.
     */
    public void setEmails(DtEmail emails) {
        this.emails = emails;
        gnEtNumber.setText(formatListContent());
    }

    public DtEmail getEmails() {
        return emails;
    }


    // GnWidgetValidation implementation
    @Override
    public void onSetTagComplete(Object o) {

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * Null until setupWidget or setValidationDefinitions runs.
     */
    List<ValidationDefinition> validationDefinitions = null;

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @NotNull
    @Override
    public View getValidatedView() {
        // Validators act on the whole widget rather than on the inner text field.
        return this;
    }

    @Override
    public void setupWidget() {
        // Parses the definitions from the tag's full string form, so a tag must be set before this
        // call.
        setValidationDefinitions((ArrayList) ValidationManager.parseDefinitions(getTag().toString()));
    }

    @Override
    public void enableValidators(List validators) {
        // This and the validator methods below all hand this widget to ValidatorHelper.
        ValidatorHelper.enableValidators(this, validators);
    }

    @Override
    public void disableValidators(List validators) {
        ValidatorHelper.disableValidators(this, validators);
    }

    @Override
    public void listAllValidators() {
        ValidatorHelper.listAllValidators(this);
    }

    @Override
    public void listEnabledValidators() {
        ValidatorHelper.listEnabledValidators(this);
    }

    @Override
    public void listDisabledValidators() {
        ValidatorHelper.listDisabledValidators(this);
    }

    @Override
    public void disableValidatorsById(List validators) {
        ValidatorHelper.disableValidatorsById(this, validators);
    }

    @Override
    public void enableValidatorsById(List validators) {
        ValidatorHelper.enableValidatorsById(this, validators);
    }

    // rethrows checked exceptions (e.g. from clone()) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as-is while
        // callers only see a RuntimeException return type.
        throw (T) thrown;
    }

}
