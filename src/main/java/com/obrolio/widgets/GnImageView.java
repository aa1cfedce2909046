/*
 * An image widget that stores a GnValue and shows the picture it points to. setData picks an
 * attachment name: the last entry of a list value, or the first media address of a DtMedia. It
 * then tries the current app's storage by the value's containing row id, then a file path, then a
 * named drawable from ResourceManager. getData returns the stored value unchanged, while addData
 * always refuses changes. setRotation holds the view at a fixed angle through an animation and
 * rejects angles outside -90 to 90.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import app.actions.ActionRunner;
import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import app.log.AppLogger;
import app.log.AppLogger.LogGroup;

import app.resources.cache.ResourceManager;

import java.util.List;
import java.util.Map;

import app.util2.BitmapUtils;
import app.util2.DialogManager;
import app.util2.StringHelper;

/**
 * Simple Image View that can display image.
 */
public class GnImageView extends AppCompatImageView implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges {

    /** Log tag. */
    private static final String TAG = GnImageView.class.getName();

    
    /**
     * Last value passed to setData, kept even when no image could be loaded; getData returns it.
     */
    GnValue data;
    /**
     * Used to get resources when wrapping a bitmap loaded from a file path.
     */
    Context context;
    /**
     * Set only by the two-argument constructor; the XML constructor leaves it at 0.
     */
    int orientation;

    public GnImageView(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Constructor used for XML inflation; orientation keeps its default of 0.
     */
    public GnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public GnValue getData() {
        // The id shown in the log is read from the "android:id" entry of the view's tag.
        AppLogger.log(LogGroup.GNVALUE, TAG, "getData() (id: "
                + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                + ", type: "
                + (data != null ? data.getDataType() : "NULL")
                + "): "
                + (data != null ? data.toString() : "NULL"));

        return data;
    }

    @Override
    public DataType getDataType() {
        // Fixed answer, independent of the type of the stored value.
        return DataType.PICTURES;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner globalActionHandler) {
        // not used
    }

    @Override
    public void removeWidget() {
        // not used
    }

    @Override
    public boolean setData(GnValue data) {
        long start = System.currentTimeMillis();

        // Logging is split so a null value can be logged without dereferencing it.
        if (data == null)
            AppLogger.log(LogGroup.GNVALUE, TAG, "setData() (id: "
                    + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                    + ", type: "
                    + "NULL): "
                    + "NULL");
        else
            AppLogger.log(LogGroup.GNVALUE, TAG, "setData() (id: "
                    + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                    + ", type: "
                    + data.getDataType()
                    + "): "
                    + data.toString());

        // Stored before any loading, so getData returns this value even when loading fails and
        // setData returns false.
        this.data = data;

        // A null value clears the image and still counts as success.
        if (data == null) {
            this.setImageDrawable(null);
            return true;
        }

        String attachmentName = null;

        // For a list, the last element is used as the name, for example "b.png" from ["a.png",
        // "b.png"]; an empty list gives null and clears the image.
        if (data instanceof List<?>) {
            List<String> list = ((List<String>) data);
            attachmentName = list.isEmpty() ? null : list.get(list.size() - 1);
        } else {
            // Otherwise the value is cast to DtMedia. Any exception, for example a failed cast or
            // an empty address list, is printed and leaves attachmentName null, so the image is
            // cleared.
            try {
                // #If there is no image we don't care.
                if (((DtMedia) data).getMediaAddress() != null)
                    attachmentName = ((DtMedia) data).getMediaAddress().get(0).getMediaAddress();
                else {
                    AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "No image in container skipping setting image to imageView " + StringHelper.getMapValueTrimmed("android:id", this.getTag()));
                    attachmentName = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The literal string "null" is treated the same as no name.
        if (attachmentName == null || attachmentName.equals("null")) {
            this.setImageDrawable(null);
        } else {
            // Looks the attachment up in the current app's storage by the row id of the value and
            // the attachment name.
            NamedFilterInputStream stream = StorageManager.getInstance().getAppStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getFileById(data.getContainingRow_Id(), attachmentName);

            try {
                if (stream != null) {
                    // The stream's name is passed as the source name for the decoded drawable.
                    this.setImageDrawable(Drawable.createFromStream(stream, stream.getName()));
                    return true;
                } else {
                    AppLogger.log(LogGroup.GNVALUE, TAG, "ImageView image not found in database, checking absolute path");
                    // #Can be path to file on device
                    Bitmap bitmap = BitmapUtils.loadBitmapFromFile(attachmentName);

                    if (bitmap != null) {
                        this.setImageDrawable(new BitmapDrawable(this.context.getResources(), bitmap));
                        return true;
                    } else {
                        AppLogger.log(LogGroup.GNVALUE, TAG, "ImageView image not found by absolute path, checking drawable folder");
                        // #Can be drawable
                        this.setImageDrawable(ResourceManager.getInstance().getDrawable(attachmentName).getDrawable());
                    }

                    // Reached only after the drawable-folder fallback, because the stream and
                    // file-path branches return earlier.
                    AppLogger.log(LogGroup.SPEED, TAG, "setData END : " + (System.currentTimeMillis() - start) / 1000.0);
                }
            } catch (Exception e) {
                // Any exception while decoding or in the fallbacks makes setData report false,
                // although the image may already have been cleared or left as before.
                e.printStackTrace();
                return false;
            } finally {
                // The finally block also runs after the early returns, so an opened stream is
                // closed on every path.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached for a missing name and after the drawable-folder fallback.
        return true;
    }

    @Override
    public boolean addData(GnValue data) {
        /* This widget doesn't allow data change */
        return false;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void setupWidget() {
        // nothing
    }

    @Override
    public void backLoad() {
        // nothing
    }

    @Override
    public void setRotation(float value) {
        // The bounds are inclusive. A value of 120 shows a warning dialog and applies no
        // animation, while -90 is accepted. super.setRotation is never called, so the view's own
        // rotation property is left unchanged.
        if (!(value <= 90.0f && value >= -90.0f)) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, this.getClass().getName() + ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnImageViewErrorInvalidAngle"));
            return;
        }

        // Start and end angles are equal, so the animation holds one angle instead of spinning; a
        // value of 45 keeps the image at 45 degrees, pivoting around the view's centre (0.5, 0.5
        // of its own size).
        Animation an = new RotateAnimation(value, value, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // Infinite restarting keeps the fixed angle applied instead of letting it end and snap
        // back.
        an.setRepeatCount(Animation.INFINITE);
        an.setRepeatMode(Animation.RESTART);
        this.setAnimation(an);
    }

    @Override
    public boolean invokeObrolioMethod(String methodName, View widgetInflatedView, String attributeName, String attributeValue, XmlLayoutInflater layoutInflater) {
        // No layout attributes are handled by this widget.
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View inflatedView) {
        // nothing
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // nothing
    }
}
