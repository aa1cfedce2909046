/*
 * Edits a list of name and address entries held in a DtEmail. The constructor builds the UI from a
 * custom control layout when the file exists and can be inflated, else from the built-in layout;
 * both paths fill the same button, field and list references. setEmails then supplies the data and
 * the adapter, and setGlEvHandler must come before Add or Edit is clicked. Clicking a row copies
 * it into the two fields and records its index in lastClickedLocation, which Edit and Remove act
 * on. Close and Back pass the same DtEmail, changed in place, to the listener.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GnEmailDialog extends Dialog {

    Button btnEmailClose;
    Button btnEmailAdd;
    Button btnEmailRemove;
    Button btnEmailEdit;
    EditText etEmailName;
    EditText etEmail;
    ListView lstEmailsList;
    LayoutActivity context;
    int orientation;
    private ActionRunner glEvHandler;
    /**
     * -1 means no row is selected. Set by a row click or a row's delete view, reset to -1 only by
     * deleteRow, so after an Edit the same row stays selected.
     */
    private int lastClickedLocation = -1;
    OnEmailDialogEventListener onEmailDialogListener;
    DtEmail emails;
    EmailsAdapter emailsAdapter;
    //custom layouts
    List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String, Integer>>();
    /**
     * Shared inflater for the list rows; created in createView before any row is built.
     */
    XmlLayoutInflater parser;
    private static final String XML_ROW_DEFINITION = "dialog_en_email_row.xml";
    private static final String EMAIL_CLOSE = "btnEmailDialogClose";
    private static final String EMAIL_ADD = "btnEmailDialogAdd";
    private static final String EMAIL_EDIT = "btnEmailDialogEdit";
    private static final String EMAIL_REMOVE = "btnEmailDialogRemove";
    private static final String EMAIL_LIST = "lstEmailDialogAddresses";
    private static final String EMAIL_NAME = "etEmailDialogName";
    private static final String EMAIL_ADDRESS = "etEmailDialogAddress";

    /**
     * Uses the custom layout when the control folder exists and either it or the "$defaultApp"
     * control folder holds dialog_en_email.xml. Returns null whenever the text cannot be loaded or
     * inflated, which makes createView fall back to the built-in layout.
     */
    private View checkCustomLayout() {
        boolean customLayout = false;
        String layoutText = null;
        StorageFolder layoutDir = AppDirectories.INSTANCE.getControlFolder();
        if (layoutDir.exists()){
            if (layoutDir.childFile("dialog_en_email.xml").exists()) {
                customLayout = true;
            } else if (AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp"))
                    .childFile("dialog_en_email.xml").exists()) {
                customLayout = true;
            }
        }
        if (customLayout) {
            layoutText = ResourceManager.getInstance().loadControlLayout("dialog_en_email.xml");
            if (layoutText != null) {
                ViewUtils2.preloadLayoutResources(layoutText);
                XmlLayoutInflater localInflater = new XmlLayoutInflater (context);
                View contentView = localInflater.inflateFromString("dialog_en_email.xml", layoutText);
                if (contentView != null) {
                    // Maps the string ids in the XML to the ints given to the inflated views; each
                    // view's tag keeps its attributes, including android:id.
                    Hashtable<String, Integer> dialogIds = localInflater.getLocalIdTable();
                    ArrayList <View> dialoglistViews = new ArrayList<View>();
                    dialoglistViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup)contentView,dialoglistViews);
                    for (View view : dialoglistViews) {
                        if (view.getTag() == null) continue;
                        if (!StringHelper.hasMapKey("android:id", view.getTag())) continue;
                        // A tagged id counts only if it is in this inflation's table and resolves
                        // to a view under contentView.
                        String id = StringHelper.getMapValueTrimmed("android:id", view.getTag()).replace("@+id/", "");
                        if (!dialogIds.containsKey(id)) continue;

                        View v = contentView.findViewById(dialogIds.get(id));
                        if (v == null) {
                            continue;
                        }
                        // Ids not named here are ignored, and fields not found stay null. Add and
                        // Edit are wired below without a null check, so a custom layout must
                        // define both buttons and both fields.
                        if (id.equals(EMAIL_CLOSE)){
                            btnEmailClose = (Button) v;
                        } else if (id.equals(EMAIL_ADD)){
                            btnEmailAdd = (Button) v;
                        } else if (id.equals(EMAIL_EDIT)){
                            btnEmailEdit = (Button) v;
                        } else if (id.equals(EMAIL_REMOVE)){
                            btnEmailRemove = (Button) v;
                        } else if (id.equals(EMAIL_LIST)) {
                            lstEmailsList = (ListView)v;
                        } else if (id.equals(EMAIL_NAME)) {
                            etEmailName = getEditTextFromWidget(v);
                        } else if (id.equals(EMAIL_ADDRESS)) {
                            etEmail = getEditTextFromWidget(v);
                            // Only the address widget gets setupWidget; the name widget is used as
                            // it is.
                            if (v instanceof GnEditText) ((GnEditText)v).setupWidget();
                        }
                    }
                    // The content is returned even when some expected ids were missing.
                    return contentView;
                }
            }
        }
        return null;
    }

    private void clearErrorBoxes() {
        // setError(null) removes any error marker shown on the field.
        etEmailName.setError(null);
        etEmail.setError(null);
    }


    private void createView(){
        // Android needs window features requested before content is added, so this precedes both
        // layout paths.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        parser = new XmlLayoutInflater (context);
        View contentView = checkCustomLayout();
        // Both layout paths assign lstEmailsList, and setEmails attaches the adapter only when it
        // is set.
        if (contentView == null) {
            setContentView(R.layout.widget_en_email_dialog);
            etEmailName = getEditTextFromWidget(findViewById(R.id.etEmailDialogName));
            etEmail = getEditTextFromWidget(findViewById(R.id.etEmailDialogAddress));
            btnEmailClose = (Button)findViewById(R.id.btnEmailDialogClose);
            btnEmailAdd = (Button)findViewById(R.id.btnEmailDialogAdd);
            btnEmailEdit = (Button)findViewById(R.id.btnEmailDialogEdit);
            btnEmailRemove = (Button)findViewById(R.id.btnEmailDialogRemove);
            lstEmailsList = (ListView)findViewById(R.id.lstEmailDialogAddresses);
        } else {
            setContentView(contentView);
        }


        // A custom layout may leave out the close button, unlike Add and Edit.
        if (btnEmailClose != null) {
            btnEmailClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before dismissing. The dismiss happens only when the
                    // current context is an Activity that is not destroyed; a failed cast or any
                    // other exception is swallowed and the dialog stays open.
                    notifyOnEmailDialogEventListenerClose();
                    try {
                        if (!((Activity) StorageManager.getInstance().getCurrentContext()).isDestroyed()) {
                            dismiss();
                        }
                    } catch (Exception ex) {
                        //eat it, nothing to do here
                    }

                }
            });
        }

        btnEmailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only after validation passes is a new entry appended at the end of the list; the
                // fields and their error markers are then cleared and the list redrawn.
                if (glEvHandler.getHelper().validateAndFocus(btnEmailAdd, "")) {
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setName(etEmailName.getText().toString());
                    emailAddress.setEmail(etEmail.getText().toString());
                    emails.getEmails().add(emailAddress);
                    etEmailName.setText("");
                    etEmail.setText("");
                    clearErrorBoxes();
                    emailsAdapter.notifyDataSetChanged();
                }
            }
        });

        btnEmailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (glEvHandler.getHelper().validateAndFocus(btnEmailEdit, "")) {
                    // Validation runs before the selection check, so with no row selected Edit
                    // still validates but changes nothing.
                    if (lastClickedLocation ==- 1) {
                        return;
                    }
                    // The entry at the selected index is changed in place, so the same object is
                    // stored back at that index.
                    EmailAddress emailAddress = emails.getEmails().get(lastClickedLocation);
                    emailAddress.setName(etEmailName.getText().toString());
                    emailAddress.setEmail(etEmail.getText().toString());
                    etEmailName.setText("");
                    etEmail.setText("");
                    clearErrorBoxes();
                    emails.getEmails().set(lastClickedLocation, emailAddress);
                    emailsAdapter.notifyDataSetChanged();

                }
            }
        });


        // Remove is optional in a custom layout; a row's delete view calls the same deleteRow.
        if (btnEmailRemove != null) {
            btnEmailRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow();
                }
            });
        }
        if (etEmail != null) {
            etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Leading and trailing spaces are trimmed when the field loses focus, so
                        // added or edited entries are saved trimmed only after focus has left the
                        // field.
                        etEmail.setText(etEmail.getText().toString().trim());
                    }
                }
            });
        }
        if (etEmailName != null) {
            etEmailName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etEmailName.setText(etEmailName.getText().toString().trim());
                    }
                }
            });
        }
    }

    private void deleteRow() {
        // With entries [a, b, c] and row 1 selected, the list becomes [a, c] and the selection
        // returns to -1, so a second Remove does nothing.
        if (lastClickedLocation ==- 1) {
            return;
        }
        emails.getEmails().remove(lastClickedLocation);
        lastClickedLocation = -1;
        etEmailName.setText("");
        etEmail.setText("");
        clearErrorBoxes();
        emailsAdapter.notifyDataSetChanged();
    }

    /**
     * Any view that is not an EditText is cast to GnEditText, so other widget types throw
     * ClassCastException here.
     */
    private EditText getEditTextFromWidget(View v) {
        if (v instanceof EditText){
            return (EditText)v;
        } else {
            return ((GnEditText)v).getEditText();
        }
    }

    public void notifyOnEmailDialogEventListenerClose() {
        if (onEmailDialogListener != null) {
            // The listener gets the same DtEmail instance that Add, Edit and Remove changed, not a
            // copy.
            onEmailDialogListener.onDialogClosed(emails);
        }
    }

    @Override
    public void onBackPressed() {
        // Back notifies the listener like the close button, but dismisses without checking the
        // Activity state.
        notifyOnEmailDialogEventListenerClose();
        super.onBackPressed();
    }

    /**
     * The view is built at once; setEmails and setGlEvHandler have to be called afterwards.
     */
    public GnEmailDialog(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void setOnEmailDialogEventListener(OnEmailDialogEventListener onEmailDialogListener) {
        this.onEmailDialogListener = onEmailDialogListener;
    }

    public interface OnEmailDialogEventListener {
        /**
         * call when gnDialog is closed.
         *
         * @param emails
         */
        public void onDialogClosed(DtEmail emails);
    }

    public void setEmails(DtEmail emails) {
        // A new adapter is made on every call. It is attached only when a list view exists; a null
        // DtEmail gives a count of 0.
        emailsAdapter = new EmailsAdapter();
        this.emails = emails;
        if (lstEmailsList != null) {
            lstEmailsList.setAdapter(emailsAdapter);
        }
    }

    class EmailsAdapter extends BaseAdapter {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated with the shared parser, and that inflation's id table is
            // appended to allIds so the row's ids can be resolved later.
            if (v == null) {
                v = ViewUtils2.inflateLayout(parser, "", XML_ROW_DEFINITION, parent);

                // The row's width and height are kept but wrapped in AbsListView.LayoutParams, the
                // params type that ListView rows use.
                v.setLayoutParams(new AbsListView.LayoutParams(v.getLayoutParams().width, v.getLayoutParams().height));
                allIds.add(parser.getLocalIdTable());

            } else {
                ((TextView) findExternalViewById(parser, v, "etEmailRowName")).setText("");
                ((TextView) findExternalViewById(parser, v, "etEmailRowAddress")).setText("");
            }
            // The click listener is set on every bind so it captures this row's current position,
            // not the one it had when first inflated.
            LinearLayout emailRow = (LinearLayout)findExternalViewById(parser, v, "etEmailRow");
            emailRow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    emailRowClickEventActions(position);
                }
            });

            // Row name, address and container views are used without a null check, so the row
            // layout must define them; only deleteRow is optional.
            final TextView etEmailRowName = (TextView) findExternalViewById(parser, v, "etEmailRowName");
            final TextView etEmailRowAddress = (TextView) findExternalViewById(parser, v, "etEmailRowAddress");
            View deleteRowView = findExternalViewById(parser, v, "deleteRow");
            if (deleteRowView != null) {
                deleteRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selecting the row first lets deleteRow remove exactly this entry.
                        lastClickedLocation = position;
                        deleteRow();
                    }
                });
            }

            etEmailRowName.setText(emails.getEmails().get(position).getName());
            etEmailRowAddress.setText(emails.getEmails().get(position).getEmail());
            return v;
        }

        private void emailRowClickEventActions(int position) {
            lastClickedLocation = position;
            etEmailName.setText(emails.getEmails().get(position).getName());
            etEmail.setText(emails.getEmails().get(position).getEmail());
        }


        /**
         * Walks the row and all its descendants, resolves each tagged android:id through
         * getViewById, and returns the first view whose id equals viewId; returns null when none
         * match.
         */
        private View findExternalViewById(XmlLayoutInflater parser, View parent, String viewId) {
            //check custom local ids
            ArrayList <View> dialoglistViews = new ArrayList<View>();
            dialoglistViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup)parent,dialoglistViews);
            for (View view : dialoglistViews) {
                if (view.getTag() == null) continue;
                if (!StringHelper.hasMapKey("android:id", view.getTag())) continue;

                String id = StringHelper.getMapValueTrimmed("android:id", view.getTag()).replace("@+id/", "");
                View found = getViewById(id, parent);
                if (found != null && id.equals(viewId)) {
                    return found;
                }
            }

            return null;
        }

        /**
         * Tables are tried in the order rows were inflated. A lookup counts only when findViewById
         * finds the int inside rootView, so ints from other rows' inflations do not match.
         */
        private View getViewById(String viewId, View rootView){
            View v = null;
            for (Hashtable<String,Integer> table : allIds) {
                if (table.containsKey(viewId)) {
                    v = rootView.findViewById(table.get(viewId));
                    if (v != null) {
                        break;
                    }
                }
            }
            return v;
        }

        @Override
        public int getCount() {
            if (emails != null) {
                return emails.getEmails().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (emails != null) {
                return emails.getEmails().get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified only by position.
            return 0;
        }
    }

    /**
     * Add and Edit call validation through this handler, so it must be set before either button is
     * clicked.
     */
    public void setGlEvHandler(ActionRunner glEvHandler){
        this.glEvHandler = glEvHandler;
    }
}
