package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.log.AppLogger;
import app.storage.AppDirectories;
import app.util2.StringHelper;

import com.obrolio.activities.CaptureSignature;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.util.Map;

/**
 * A signature pad placed in a layout (e.g. the screen named by gn:layoutSignature). The layout
 * drives it with gn:act_callWidgetEvent "id,save" / "id,clear": save stores the drawing as a PNG
 * in the signature folder, keeps it as the widget's DtSignatures value and runs
 * gn:act_setAfterSignatureTaken; when nothing was drawn it runs gn:act_setAfterSignatureNotTaken.
 */
public class GnCaptureSignatureEmbedded extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges {

    public static final String ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN = "gn:act_setAfterSignatureNotTaken";
    /** "true": the saved signature is drawn over the widget's background (e.g. a form image). */
    public static final String ATTRIB_MERGE_WITH_BACKGROUND = "gn:mergeWithBackground";
    private static final String TAG = GnCaptureSignatureEmbedded.class.getName();

    /** The events the layout can send to the widget. */
    public enum GnCaptureSignatureEmbeddedInternalEvents {
        SAVE("save"),
        CLEAR("clear");

        private final String value;

        GnCaptureSignatureEmbeddedInternalEvents(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The event named value (exact match), or null. */
        public static GnCaptureSignatureEmbeddedInternalEvents getEnumByValue(String value) {
            for (GnCaptureSignatureEmbeddedInternalEvents e : values()) {
                if (e.value.equals(value))
                    return e;
            }
            return null;
        }
    }

    private final CaptureSignature.SignaturePad pad;
    private DtSignatures signatures = new DtSignatures();
    private ActionRunner glEvHandler;

    public GnCaptureSignatureEmbedded(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pad = new CaptureSignature.SignaturePad(context);
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GnCaptureSignatureEmbedded(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pad = new CaptureSignature.SignaturePad(context);
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GnCaptureSignatureEmbedded(Context context, int orientation) {
        this(context);
    }

    public CaptureSignature.SignaturePad getPad() {
        return pad;
    }

    public void executeInternalEvent(GnCaptureSignatureEmbeddedInternalEvents event) {
        switch (event) {
            case SAVE:
                if (pad.isEmpty()) {
                    runAction(ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN);
                    return;
                }
                try {
                    // gn:mergeWithBackground is read from the tag: the inflater passes it to no setter.
                    boolean merge = Boolean.parseBoolean(StringHelper.getMapValueTrimmed(ATTRIB_MERGE_WITH_BACKGROUND, getTag()));
                    File file = pad.saveTo(AppDirectories.INSTANCE.getSignatureFolder(), merge ? getBackground() : null);
                    signatures = new DtSignatures();
                    signatures.getMediaAddress().add(new MediaAddress(file.getAbsolutePath()));
                    runAction(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN);
                } catch (Exception e) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Signature could not be saved: " + e.getMessage());
                    runAction(ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN);
                }
                break;
            case CLEAR:
                pad.clear();
                signatures = new DtSignatures();
                break;
        }
    }

    private void runAction(String name) {
        if (glEvHandler != null && StringHelper.hasMapKey(name, getTag())) {
            glEvHandler.resolveAction(new Action2(name, StringHelper.getMapValueTrimmed(name, getTag())), this);
        }
    }

    @Override
    public GnValue getData() {
        return signatures;
    }

    @Override
    public boolean setData(GnValue value) {
        if (!(value instanceof DtSignatures)) {
            signatures = new DtSignatures();
            return false;
        }
        signatures = (DtSignatures) value;
        return true;
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return DataType.SIGNATURES;
    }

    @Override
    public void setupWidget() {
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {
        this.glEvHandler = actionRunner;
    }

    @Override
    public void onSetTagComplete(Object tag) {
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater inflater) {
        return false;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
