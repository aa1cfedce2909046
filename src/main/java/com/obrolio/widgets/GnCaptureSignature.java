/*
 * Button that opens the signature capture activity and holds the resulting signature file as a
 * DtSignatures value. A click, throttled to one per second, registers this widget with the hosting
 * LayoutActivity and starts CaptureSignature for a result, and setIntPathToFile reads a path from
 * a result Intent. setData takes the first media address of a given value, stores it and calls
 * processFinish, which runs the action named by the tag's gn:act_setAfterSignatureTaken entry
 * through the ActionRunner received in setGlobalEventHandlerReference. Validation definitions are
 * parsed from the tag in setupWidget and handed to ValidatorHelper.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import app.actions.ActionRunner;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.log.AppLogger;

import app.util2.StringHelper;

import app.validation2.ValidationManager;

import validators.ValidatorHelper;

import listeners.AsyncResultListener;

import app.actionmodel.Action2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GnCaptureSignature extends AppCompatButton implements AsyncResultListener, GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Tag key whose value names the action that processFinish resolves after a signature is set.
     */
    public static String ACTION_SET_AFTER_SIGNATURE_TAKEN = "gn:act_setAfterSignatureTaken";

    /**
     * Must be set through setGlobalEventHandlerReference before processFinish runs whenever the
     * tag contains the after-signature action.
     */
    private ActionRunner glEvHandler;

    private final String TAG = GnCaptureSignature.class.getName();
    private Context context = null;
    /**
     * Current signature value: null until the first set, afterwards a DtSignatures whose list is
     * empty or holds one address.
     */
    private DtSignatures pathToFile = null;
    /**
     * elapsedRealtime of the last accepted click, used to drop clicks less than 1000 ms apart.
     */
    private long lastClickTime = 0;
    List<ValidationDefinition> validationDefinitions;
    private int orientation;

    public GnCaptureSignature(Context c, int orientation) {
        super(c);

        this.setGravity(Gravity.CENTER);

        context = c;
        this.orientation = orientation;

        createView();
    }

    public GnCaptureSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setGravity(Gravity.CENTER);
        this.context = context;
        this.validationDefinitions = null;
        createView();
    }

    private void createView(){

        // Once focused, the button stops being focusable in touch mode, so a later tap is
        // delivered as a click instead of being spent on taking focus.
        this.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                this.setFocusableInTouchMode(false);
            }
        });


        this.setOnClickListener((v) -> {
            // Deny double click
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                // Example: a click accepted at 5000 ms followed by one at 5600 ms gives 600 < 1000
                // and is ignored; a click at 6100 ms is accepted and becomes the new reference.
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            ((LayoutActivity)context).setSignatureWidget(this);
            // The widget is handed to the LayoutActivity before the capture activity starts with
            // request code 5 and FLAG_ACTIVITY_SINGLE_TOP; the context must be that activity or
            // the casts throw.
            Intent i = new Intent(context, CaptureSignature.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ((Activity)context).startActivityForResult(i, 5);
        });
    }

    @Override
    public void onSetTagComplete(Object foundLayoutConfiguration) {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public Map<String, String> layoutConfiguration() {
        return null;
    }

    @Override
    public Map<String, String> storageConfiguration() {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public boolean setData(GnValue gnValueToSet) {

        // FOR LOGGING PURPOSES ONLY
        if (gnValueToSet == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + "NULL" + "): " + "NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + gnValueToSet.getDataType() + "): " + gnValueToSet.toString());
        }
        // A null value clears the stored signature to an empty list and reports false.
        if (gnValueToSet == null) {
            this.setPathToFile(null);
            return false;
        }

        // The value must be a DtSignatures itself, or the cast throws; only its first media
        // address is used.
        DtSignatures dtSignatures = (DtSignatures) gnValueToSet;

        if (dtSignatures.getMediaAddress().size() > 0) {
            String path = dtSignatures.getMediaAddress().get(0).getMediaAddress();
            FileInfo fi = dtSignatures.getMediaAddress().get(0).getFileInfo();

            // With a containing row id the address is built with that id, otherwise from the path
            // alone; in both cases file info is copied when present, the value is stored and the
            // after-signature action fires through processFinish.
            if (path != null && gnValueToSet.getContainingRow_Id() != null) {
                MediaAddress mediaAddress = new MediaAddress(path, gnValueToSet.getContainingRow_Id());
                if(fi != null){
                    mediaAddress.setFileInfo(fi);
                }
                this.setPathToFile(mediaAddress);
                this.processFinish(null);
                return true;
            } else if (path != null) {
                MediaAddress mediaAddress = new MediaAddress(path);
                if(fi != null){
                    mediaAddress.setFileInfo(fi);
                }
                this.setPathToFile(mediaAddress);
                this.processFinish(null);
                return true;
            } else {
                // A first entry without a path returns false and leaves the stored signature
                // unchanged.
                return false;
            }
        } else {
            this.setPathToFile(null);
            return false;
        }
    }

    public void setIntPathToFile(Intent intent){
        // Reads the KEY_SIGNATURE_PATH extra and replaces the stored value with a single-entry
        // list; unlike setData it does not call processFinish.
        String pathToFile = (String) intent.getExtras().get("KEY_SIGNATURE_PATH");

        DtSignatures signatures = new DtSignatures();
        signatures.getMediaAddress().add(new MediaAddress(pathToFile));
        this.pathToFile = signatures;
    }

    public void setPathToFile(MediaAddress pathToFile){
        DtSignatures signatures = new DtSignatures();
        // Null yields an empty DtSignatures rather than null, so getData returns null only before
        // anything was ever set.
        if(pathToFile != null) {
            signatures.getMediaAddress().add(pathToFile);
        }
        this.pathToFile = signatures;
    }

    @Override
    public GnValue getData() {

        DtSignatures retVal = getPathToFile();

        { // FOR LOGGING PURPOSES ONLY
            if (retVal != null) {
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + retVal.getDataType() + "): " + retVal.toString() );
            } else {
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", NULL");
            }
        }

        return retVal;
    }
    @Override
    public DataType getDataType() { return DataType.SIGNATURES; }

    public DtSignatures getPathToFile(){
        return pathToFile;
    }

    @Override
    public void processFinish(Bundle b) {

        // Nothing happens unless the tag names an after-signature action; the bundle argument is
        // not used.
        if (StringHelper.hasMapKey(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag())) {
            String afterSignatureTaken = StringHelper.getMapValueTrimmed(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag());
            glEvHandler.resolveAction(new Action2(ACTION_SET_AFTER_SIGNATURE_TAKEN, afterSignatureTaken), this);
        }
    }

    @Override
    public boolean invokeObrolioMethod(String appNameId, View view, String attributeName, String absoluteAttributeValue, XmlLayoutInflater fLayoutRepresentation) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View v) {

    }

    @Override
    public void disableValidators(List<String> validatorNames) {
        ValidatorHelper.disableValidators(this, validatorNames);
    }

    @Override
    public void disableValidatorsById(List<String> validatorIds) {
        ValidatorHelper.disableValidatorsById(this, validatorIds);
    }

    @Override
    public void enableValidators(List<String> validatorNames) {
        ValidatorHelper.enableValidators(this, validatorNames);
    }

    @Override
    public void enableValidatorsById(List<String> validatorIds) {
        ValidatorHelper.enableValidatorsById(this, validatorIds);
    }

    @Override
    public void listAllValidators() {
        ValidatorHelper.listAllValidators(this);
    }

    @Override
    public void listDisabledValidators() {
        ValidatorHelper.listDisabledValidators(this);
    }

    @Override
    public void listEnabledValidators() {
        ValidatorHelper.listEnabledValidators(this);
    }

    @Override
    public void setupWidget() {
        setValidationDefinitions((ArrayList) ValidationManager.parseDefinitions(this.getTag().toString()));
        // Clearing the text transformation shows the label exactly as set.
        this.setTransformationMethod(null);
    }

    @NotNull
    @Override
    public View getValidatedView() {
        return this;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }
}
