/*
 * A form widget that records or picks media (photo, video, audio, gallery image, document or
 * signature) and keeps the collected addresses in one typed media list shown as a "#n" counter.
 * The order of calls matters. onSetTagComplete builds the child views, from a control layout file
 * or the built-in layout. The gn:s_actionType attribute then picks the source code, and
 * configureAction labels the buttons and creates the matching capture service. onAllMethodsInvoked
 * passes GPS and timestamp settings to that service, and setupWidget parses validators and
 * backgrounds. Debounced clicks go through buttonOneActions or buttonTwoActions, which check the
 * limit and permissions before starting a capture. Results come back through processFinish, which
 * adds to storedPaths and schedules the after-media action; getData and setData convert
 * storedPaths to and from a GnValue.
 */
package com.obrolio.widgets;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.actions.WidgetActions;

import com.obrolio.R;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.auth.AudioRecorder;
import app.auth.DocumentPicker;
import app.auth.PhotoCapture;
import app.auth.VideoCapture;

import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.resources.cache.ResourceManager;
import app.log.AppLogger;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.PermissionUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.validation2.ValidationManager;
import validators.ValidatorHelper;

import app.actionmodel.Action2;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import listeners.AsyncResultListener;

import org.jetbrains.annotations.NotNull;

/**
 * Either the built-in layout or an inflated custom control layout becomes this LinearLayout's
 * child, and textView, button and button2 point into it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GnMediaAction extends LinearLayout implements GnWidgetLifeCycle, AsyncResultListener, GnWidgetDataChanges, AudioRecorder.RecordingListener,
        GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Source codes 0 to 6 are the values of the map built by layoutConfiguration;
     * SOURCE_VAL_SIGNATURE also serves as the request code for the signature activity.
     */
    public final static int SOURCE_VAL_PHOTO = 0;
    public final static int SOURCE_VAL_VIDEO = 1;
    public final static int SOURCE_VAL_AUDIO = 2;
    public final static int SOURCE_VAL_GALLERY = 3;
    public final static int SOURCE_VAL_PHOTO_OR_GALLERY = 4;
    public final static int SOURCE_VAL_DOCUMENT = 5;
    public final static int SOURCE_VAL_SIGNATURE = 6;
    /**
     * Tag key whose value is resolved as an action 500 ms after each processFinish call that gets
     * a non-null bundle.
     */
    public static String ACTION_SET_AFTER_MEDIA_TAKEN = "gn:act_setAfterMediaTaken";
    private static String TAG = "com.obrolio.widgets.GnMediaAction";
    /**
     * Source names that gn:s_actionType may carry; layoutConfiguration maps them to the codes
     * above, with "signature" written there as a literal.
     */
    private static String SOURCE_TYPE_PHOTO = "photo";
    private static String SOURCE_TYPE_VIDEO = "video";
    private static String SOURCE_TYPE_AUDIO = "audio";
    private static String SOURCE_TYPE_GALLERY = "gallery";
    private static String SOURCE_TYPE_PHOTO_OR_GALLERY = "photogallery";
    private static String SOURCE_TYPE_DOCUMENT = "document";
    /**
     * Tag key whose action is resolved on every button-one click, before the limit and permission
     * checks.
     */
    public static String ACTION_SET_ON_MEDIA_ACTION_CLICK = "gn:act_onMediaActionClick";
    /**
     * Id names that checkCustomLayout and the click listener match in custom layouts; they equal
     * the ids of the built-in layout's views.
     */
    public static String BUTTON_ONE = "enMediaActionButton";
    public static String BUTTON_TWO = "enMediaActionButton2";
    public static String TEXT_COUNTER = "enMediaActionTextView";
    public static final String LAYOUT_SIGNATURE_VARIABLE_ID = "LAYOUT_SIGNATURE_VARIABLE_ID";
    /**
     * invokeObrolioMethod accepts this key without storing it; onGalleryPhotoDeleted reads it
     * straight from the tag.
     */
    public static final String ACTION_SET_AFTER_GALLERYPHOTO_DELETED = "gn:act_setAfterGalleryPhotoDeleted";
    private Context context;
    /**
     * Shared by both buttons' listeners, so the one-second debounce spans both buttons.
     */
    private long lastClickTime = 0;
    TextView textView;
    Button button;
    Button button2;
    /**
     * Source name to source code map, built once in createView and read by sets_actionType.
     */
    Map layoutConfigurationMap;
    /**
     * Reference ids are kept rather than resolved text so onLanguageChange can fetch the text
     * again in the new language.
     */
    String buttonStringReferenceId;
    String button2StringReferenceId;
    boolean isRequired = false;
    /**
     * Single-value mode: when true, addTakenMedia replaces the whole list with the new entry
     * instead of appending it.
     */
    boolean mode = false;
    /**
     * Either a literal number or a reference resolved by getMinRequiredItems; -1 is the default
     * and the fallback.
     */
    String minRequiredItems = "-1";
    /**
     * forceGpsReception and gpsMaximumWaitingTime also decide whether the photo button first
     * demands that GPS be enabled.
     */
    boolean forceGpsReception;
    float photoGPSAndTimestampFontSize;
    boolean isPhotoGPSAndTimestampEmbedded;
    long gpsMaximumWaitingTime;
    List<ValidationDefinition> validationDefinitions = null;
    /**
     * Default of 100, passed to PhotoCapture.setQuality when gn:maxFileSize is numeric.
     */
    private int maxFileSize = 100;
    String fileNameColumn;
    /**
     * Starts at 0, the photo code, until gn:s_actionType is applied.
     */
    private int actionType;
    private PhotoCapture photoService;
    private VideoCapture videoService;
    private AudioRecorder audioService;
    private DocumentPicker documentService;
    private DataType dataType;
    private int orientation;
    /**
     * Created lazily, with a subclass that matches actionType, by addTakenMedia or setStoredPaths.
     */
    private DtMedia storedPaths;
    String buttonText;
    /**
     * Both backgrounds are held until setupWidget combines them into a pressed/normal state list.
     */
    private Drawable backgroundPhoto;
    private Drawable backgroundPhotoPressed;
    private boolean hidePhotoText;
    private ActionRunner glEvHandler;
    /**
     * Entry for the current recording: it is added when recording starts and gets its duration and
     * stop time in recordingStopped.
     */
    MediaAddress singleAudioRecoringHolder = null;
    /**
     * Either a literal count or a NUMBER reference resolved by getMaxMediaTaken; the default is
     * "1", and 0 disables the limit.
     */
    String maxMediaTaken;

    /**
     * Only defaults and the source map are set here; the child views do not exist until
     * onSetTagComplete runs.
     */
    public GnMediaAction(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        maxMediaTaken = "1";
        fileNameColumn = null;
        createView();
    }

    /**
     * The XML constructor leaves orientation at 0 and passes that value to whichever capture
     * service is created later.
     */
    public GnMediaAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        maxMediaTaken = "1";
        fileNameColumn = null;
        createView();
    }

    /**
     * The container is created on first use, so the media subtype follows the current actionType.
     * For example, with mode false and 2 stored entries, adding one gives 3 entries and the
     * counter shows "#3"; with mode true the list holds only the new entry and shows "#1".
     */
    private void addTakenMedia(MediaAddress mediaAddress) {
        if (storedPaths == null) {
            switch (getActionType()) {
                case GnMediaAction.SOURCE_VAL_PHOTO:
                    storedPaths = new DtPictures();
                    break;
                case GnMediaAction.SOURCE_VAL_VIDEO:
                    storedPaths = new DtVideo();
                    break;
                case GnMediaAction.SOURCE_VAL_DOCUMENT:
                    storedPaths = new DtDocuments();
                    break;
                case GnMediaAction.SOURCE_VAL_AUDIO:
                    storedPaths = new DtAudio();
                    break;
                case GnMediaAction.SOURCE_VAL_GALLERY:
                    storedPaths = new DtPictures();
                    break;
                case GnMediaAction.SOURCE_VAL_SIGNATURE:
                    storedPaths = new DtSignatures();
                    break;
                case GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY:
                    storedPaths = new DtPictures();
                    break;
            }
        }
        if (mode == true) {
            storedPaths.getMediaAddress().clear();
            storedPaths.getMediaAddress().add(mediaAddress);
        } else {
            storedPaths.getMediaAddress().add(mediaAddress);
        }
        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "MODE : " + mode + " , PATHS : " + storedPaths.toString());
        // The counter always shows the list size after the change, so it stays in step with what
        // getData would return.
        textView.setText("#" + storedPaths.getMediaAddress().size());
    }

    /**
     * Each source runs its own chain of checks: custom click action, limit check, permission
     * request, and then the capture call. The capture starts only when every check passes; each
     * limit check uses its own warning message.
     */
    private void buttonOneActions() {
        if (StringHelper.hasMapKey(ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag())) {
            Action2 action = new Action2(ACTION_SET_ON_MEDIA_ACTION_CLICK,
                    StringHelper.getMapValueTrimmed(ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag()));
            glEvHandler.resolveAction(action, this);
        }

        if (actionType == SOURCE_VAL_PHOTO) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {
                // The camera is used only when requestPermissions returns true for request code
                // 102.
                if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                    // Without GPS, a photo that needs a position must not be taken
                    if (!WidgetActions.isGpsEnabled(null, null) && (forceGpsReception || gpsMaximumWaitingTime > 0)) {
                        DialogManager.INSTANCE.showGpsDialog();
                    } else {
                        photoService.takePhoto();
                    }
                }
            }
        } else if (actionType == SOURCE_VAL_VIDEO) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxVideosTaken")) {
                // Video needs both the camera and the microphone, asked for together under request
                // code 105.
                if (PermissionUtils.requestPermissions(105, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                    videoService.capture();
                }
            }
        } else if (actionType == SOURCE_VAL_AUDIO) {
            // A click during a recording does nothing here, and nothing happens when no audio
            // service was created.
            if (audioService != null) {
                if (!audioService.isRecording()) {
                    if (!isMaximumMediaReached("@string/$msgBoxMaxAudiosTaken")) {
                        if (PermissionUtils.requestPermissions(104, new String[]{Manifest.permission.RECORD_AUDIO})) {
                            // The recording flag is set before start because recordAudio checks
                            // isRecording to decide whether to add the file entry.
                            audioService.setRecording(true);
                            audioService.start();
                            // The entry is added as recording begins; its duration is filled in
                            // later by recordingStopped.
                            recordAudio();
                        }
                    }
                }
            }
        } else if (actionType == SOURCE_VAL_GALLERY) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
                // Gallery picking needs no runtime permission request here, unlike the camera and
                // microphone branches.
                photoService.pickFromGallery();
            }
        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {
                if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                    photoService.takePhoto();
                }
            }
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxDocumentsTaken")) {
                documentService.pickDocument();
            }
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxSignaturesTaken")) {
                // When gn:layoutSignature is set, the tap navigates to that layout through a
                // gn:act_toLayoutClick action. Otherwise the widget registers with the activity
                // and starts CaptureSignature as a single-top activity, using request code 6 for
                // the result.
                if (StringHelper.hasMapKey("gn:layoutSignature", getTag())) {
                    Action2 action = new Action2();
                    action.setName("gn:act_toLayoutClick");
                    action.setValue(StringHelper.getMapValueTrimmed("gn:layoutSignature", getTag()));
                    glEvHandler.resolveAction(action, this);
                } else {
                    ((LayoutActivity) context).setMediaAction(this);
                    ((Activity) context).startActivityForResult(new Intent(context, CaptureSignature.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), SOURCE_VAL_SIGNATURE);
                }
            }
        }
    }

    /**
     * Button two acts only for the gallery and photo-or-gallery sources, and both use the gallery
     * limit message.
     */
    private void buttonTwoActions() {
        if (actionType == SOURCE_VAL_GALLERY || actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
                photoService.pickFromGallery();
            }
        }
    }

    /**
     * Returns the inflated custom control layout, or null so the caller falls back to the built-in
     * layout. The file name comes from gn:controlLayout, or from a default name for each source
     * type. Along the way it points button, button2 and textView at the matching views inside the
     * custom layout.
     */
    private View checkCustomLayout() {
        // The source is read from the tag, not from the actionType field, because this runs from
        // onSetTagComplete, before configureAction has to have set that field.
        Integer actionType = (Integer) layoutConfigurationMap.get(StringHelper.getMapValueTrimmed("gn:s_actionType", getTag()));
        // Check Control file existence
        StorageFolder controlFolder = AppDirectories.INSTANCE.getControlFolder();
        // Construct file name if it isn't defined in xml
        String controlFileName = null;
        if (StringHelper.getMapValueTrimmed("gn:controlLayout", getTag()) != null) {
            controlFileName = StringHelper.getMapValueTrimmed("gn:controlLayout", getTag());
        } else {
            if (actionType == SOURCE_VAL_PHOTO) {
                controlFileName = "widget_en_mediaaction_photo.xml";
            } else if (actionType == SOURCE_VAL_VIDEO) {
                controlFileName = "widget_en_mediaaction_video.xml";
            } else if (actionType == SOURCE_VAL_AUDIO) {
                controlFileName = "widget_en_mediaaction_audio.xml";
            } else if (actionType == SOURCE_VAL_GALLERY) {
                controlFileName = "widget_en_mediaaction_gallery.xml";
            } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
                controlFileName = "widget_en_mediaaction_photo_or_gallery.xml";
            } else if (actionType == SOURCE_VAL_DOCUMENT) {
                controlFileName = "widget_en_mediaaction_document.xml";
            } else if (actionType == SOURCE_VAL_SIGNATURE) {
                controlFileName = "widget_en_mediaaction_signature.xml";
            }
        }
        // The app's control folder must exist, and the file may sit either there or in the default
        // app's control folder.
        if (controlFileName != null && controlFolder.exists() && (controlFolder.childFile(controlFileName).exists() ||
                AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile(controlFileName).exists())) {
            ResourceManager.getInstance();
            String layoutXml = ResourceManager.getInstance().loadControlLayout(controlFileName);
            if (layoutXml != null) {
                // Resources referenced by the XML are preloaded before inflating, so the inflater
                // can resolve them.
                ViewUtils2.preloadLayoutResources(layoutXml);
                XmlLayoutInflater layoutInflater = new XmlLayoutInflater((LayoutActivity) context);
                View layoutFromXml = layoutInflater.inflateFromString(controlFileName, layoutXml);
                if (layoutFromXml != null) {
                    // Maps the id names of the inflated layout to their view ids
                    Hashtable localIddTable = layoutInflater.getLocalIdTable();
                    List<View> list = new ArrayList<>();
                    // Walks the root and every descendant. A tag id such as
                    // "@+id/enMediaActionButton2" is stripped to "enMediaActionButton2", looked up
                    // in the id table, and its view becomes button2.
                    List<View> children = ViewUtils2.collectSelfAndChildren((ViewGroup) layoutFromXml, list);
                    for (View item : children) {
                        if (item.getTag() != null && StringHelper.hasMapKey("android:id", item.getTag())) {
                            String destinationButtonId = StringHelper.getMapValueTrimmed("android:id", item.getTag()).replace("@+id/", "");
                            if (localIddTable.containsKey(destinationButtonId)) {
                                // The local id table maps the name to the view id assigned during
                                // this inflation, which findViewById needs.
                                int buttonId = (int) localIddTable.get(destinationButtonId);
                                View actionButton = layoutFromXml.findViewById(buttonId);
                                if (actionButton != null) {
                                    // Views with any other id names are left alone; only the two
                                    // buttons and the counter are taken over.
                                    if (destinationButtonId.equals(BUTTON_ONE)) {
                                        button = (Button) actionButton;
                                    } else if (destinationButtonId.equals(BUTTON_TWO)) {
                                        button2 = (Button) actionButton;
                                    } else if (destinationButtonId.equals(TEXT_COUNTER)) {
                                        textView = (TextView) actionButton;
                                    }
                                }
                            }
                        }
                    }
                    // The root is returned even if some of the three views were not found in it.
                    return layoutFromXml;
                }
            }
        }
        return null;
    }

    /**
     * Sets the counter to "#0", labels the buttons or hides the one the source does not use, and
     * creates that source's capture service. The gallery source hides button one and works only
     * through button two; photo-or-gallery keeps both buttons.
     */
    private void configureAction() {
        if (actionType == SOURCE_VAL_PHOTO) {
            textView.setText("#" + 0);
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            button2.setVisibility(View.GONE);
            photoService = new PhotoCapture(context, this, orientation);
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            ((LayoutActivity) context).setMediaAction(this);
            textView.setText("#" + 0);
            // A label already set by the custom layout or by gn:buttonText is kept; the default
            // signature text is used only when both are empty.
            if (button.getText().length() == 0 && buttonText == null) {
                buttonStringReferenceId = "@string/$gnMediaActionTakeSignature";
                button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            }
            button2.setVisibility(View.GONE);
        } else if (actionType == SOURCE_VAL_VIDEO) {
            textView.setText("#" + 0);
            buttonStringReferenceId = "@string/$gnMediaActionTakeVideo";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            button2.setVisibility(View.GONE);
            videoService = new VideoCapture(context, this, getId(), orientation);
        } else if (actionType == SOURCE_VAL_AUDIO) {
            audioService = new AudioRecorder(context, this, orientation);
            textView.setText("#" + 0);
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            button2.setVisibility(View.GONE);
        } else if (actionType == SOURCE_VAL_GALLERY) {
            textView.setText("#" + 0);
            button.setVisibility(View.GONE);
            button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getStringForApp(button2StringReferenceId));
            photoService = new PhotoCapture(context, this, orientation);
        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            textView.setText("#" + 0);
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getStringForApp(button2StringReferenceId));
            photoService = new PhotoCapture(context, this, orientation);
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            textView.setText("#" + 0);
            buttonStringReferenceId = "@string/$gnMediaActionPickDocument";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            button2.setVisibility(View.GONE);
            documentService = new DocumentPicker(context, this, orientation);
        }
        // Only the photo service receives the gn:maxFileSize value, and it is applied as the
        // capture quality.
        if (photoService != null) {
            String fileSize = StringHelper.getMapValueTrimmed("gn:maxFileSize", getTag());
            if (fileSize != null) {
                if (NumberUtils2.isDecimal(fileSize)) {
                    maxFileSize = Integer.valueOf(fileSize);
                    photoService.setQuality(maxFileSize);
                }
            }
        }
    }

    /**
     * Only the source map is built here, because the views are created later in onSetTagComplete.
     */
    private void createView() {
        layoutConfigurationMap = layoutConfiguration();
    }

    private LayoutActivity getLayoutActivity() {
        return ((LayoutActivity) context);
    }

    /**
     * Returns true and shows a warning when the stored count has reached a nonzero limit. For
     * example, with a limit of 3 and 3 stored entries it warns and returns true; with a limit of 0
     * it never blocks. getMaxMediaTaken may resolve a variable on each of its two calls.
     */
    private boolean isMaximumMediaReached(String messageId) {
        if (storedPaths != null && storedPaths.getMediaAddress().size() >= getMaxMediaTaken() && getMaxMediaTaken() != 0) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp(messageId));
            return true;
        }
        return false;
    }

    /**
     * The file entry is added only if the recorder's output file already exists; while recording,
     * the button label switches to the stop text unless the text is hidden.
     */
    private void recordAudio() {
        if (audioService.isRecording()) {
            File audioFile = new StorageFolder(audioService.getFilePath());
            if (audioFile.exists()) {
                singleAudioRecoringHolder = new MediaAddress(audioFile.getAbsolutePath());
                singleAudioRecoringHolder.setMediaType(MediaType.AUDIO);
                addTakenMedia(singleAudioRecoringHolder);
            }
            if (!hidePhotoText) {
                buttonStringReferenceId = "@string/$gnMediaActionStopAudio";
                button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            }
        }
    }

    @Override
    public void disableValidators(@NotNull List validatorNames) {
        ValidatorHelper.disableValidators(this, validatorNames);
    }

    @Override
    public void disableValidatorsById(@NotNull List ids) {
        ValidatorHelper.disableValidatorsById(this, ids);
    }

    /**
     * All three views are disabled together, so a custom layout behaves the same as the built-in
     * one.
     */
    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(textView);
        ViewUtils.Companion.disableWidget(button);
        ViewUtils.Companion.disableWidget(button2);
    }

    @Override
    public void enableValidators(@NotNull List validatorNames) {
        ValidatorHelper.enableValidators(this, validatorNames);
    }

    @Override
    public void enableValidatorsById(@NotNull List ids) {
        ValidatorHelper.enableValidatorsById(this, ids);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(textView);
        ViewUtils.Companion.enableWidget(button);
        ViewUtils.Companion.enableWidget(button2);
    }

    /**
     * Returns null when nothing is stored. Otherwise it wraps storedPaths in a new value of the
     * type that matches the source and attaches gn:maxFileSize (only if it is an integer) and
     * gn:fileNameColumn as XML settings.
     */
    @Override
    public GnValue getData() {
        GnValue newValue = null;
        if (getStoredPaths() != null && getStoredPaths().getMediaAddress().size() != 0) {

            // Photo, gallery and photo-or-gallery all produce pictures, matching the container
            // that addTakenMedia creates.
            if (getActionType() == SOURCE_VAL_VIDEO)
                newValue = new DtVideo(getStoredPaths());
            else if (getActionType() == SOURCE_VAL_AUDIO)
                newValue = new DtAudio(getStoredPaths());
            else if (getActionType() == SOURCE_VAL_DOCUMENT)
                newValue = new DtDocuments(getStoredPaths());
            else if (getActionType() == SOURCE_VAL_PHOTO ||
                    getActionType() == SOURCE_VAL_GALLERY ||
                    getActionType() == SOURCE_VAL_PHOTO_OR_GALLERY)
                newValue = new DtPictures(getStoredPaths());
            else if (getActionType() == SOURCE_VAL_SIGNATURE)
                newValue = new DtSignatures(getStoredPaths());
            // These locals hide the fields and read straight from the tag, so values set with
            // setMaxFileSize or setFileNameColumn are not used here.
            String maxFileSize = StringHelper.getMapValueTrimmed("gn:maxFileSize", getTag());
            if (maxFileSize != null) {
                if (NumberUtils2.isInteger(maxFileSize))
                    newValue.addXmlSetting("gn:maxFileSize", maxFileSize);
            }
            String fileNameColumn = StringHelper.getMapValueTrimmed("gn:fileNameColumn", getTag());
            if (fileNameColumn != null)
                newValue.addXmlSetting("gn:fileNameColumn", fileNameColumn);
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id",
                    getTag()) + ", type: " + newValue.getDataType() + "): " + newValue);
            return newValue;
        }
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id",
                getTag()) + ", type: " + "NULL" + "): " + "NULL");
        return null;
    }

    @Override
    public DataType getDataType() {
        // PICTURES is the starting value, so gallery, photo-or-gallery and any code not listed
        // below report pictures.
        DataType type = DataType.PICTURES;
        switch (getActionType()) {
            case SOURCE_VAL_PHOTO:
                type = DataType.PICTURES;
                break;
            case SOURCE_VAL_VIDEO:
                type = DataType.VIDEO;
                break;
            case SOURCE_VAL_AUDIO:
                type = DataType.AUDIO;
                break;
            case SOURCE_VAL_DOCUMENT:
                type = DataType.DOCUMENTS;
                break;
            case SOURCE_VAL_SIGNATURE:
                type = DataType.SIGNATURES;
                break;
        }
        return type;
    }

    /**
     * A numeric string is parsed directly; anything else is resolved as a variable, which must be
     * a NUMBER and is truncated, so 2.7 gives 2. A missing or non-numeric target logs an error and
     * falls back to 1.
     */
    public int getMaxMediaTaken() {
        if (NumberUtils2.isDecimal(maxMediaTaken)) {
            return Integer.valueOf(maxMediaTaken);
        } else {
            GnValue obrolioVariable = WidgetActions.resolveObrolioValue(null, this, maxMediaTaken);
            if (obrolioVariable == null) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "maxMediaTaken target is not found. Returning 1.");
                return 1;
            } else {
                if (obrolioVariable.getDataType() != DataType.NUMBER) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Invalid target provided, target must be of type NUMBER. Returning 1.");
                    return 1;
                } else {
                    return ((DtNumber) obrolioVariable).getNumber().intValue();
                }
            }
        }
    }

    /**
     * Resolved the same way as getMaxMediaTaken, but with -1 as the fallback.
     */
    public int getMinRequiredItems() {
        if (NumberUtils2.isDecimal(minRequiredItems)) {
            return Integer.valueOf(minRequiredItems);
        } else {
            GnValue obrolioVariable = WidgetActions.resolveObrolioValue(null, this, minRequiredItems);
            if (obrolioVariable == null) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "minRequiredItems target is not found. Returning -1.");
                return -1;
            } else {
                if (obrolioVariable.getDataType() != DataType.NUMBER) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Invalid target provided, target must be of type NUMBER. Returning -1.");
                    return -1;
                } else {
                    return ((DtNumber) obrolioVariable).getNumber().intValue();
                }
            }
        }
    }

    public PhotoCapture getPhotoService() {
        return photoService;
    }

    /**
     * Applies one layout attribute and returns true when it handled it, false for unknown names.
     * Numeric attributes are parsed with the standard parse methods, so text that does not parse
     * throws. gn:buttonText needs button to exist already, and it sets buttonText so the signature
     * branch of configureAction keeps the label.
     */
    @Override
    public boolean invokeObrolioMethod(String tag, View view, String method, String parameter, XmlLayoutInflater parentInflater) {
        switch (method) {
            case "gn:s_actionType": {
                // This resolves the source code and runs configureAction, which creates the
                // capture service.
                sets_actionType(new SpannableStringBuilder(parameter));
                return true;
            }
            case "gn:minRequiredItems": {
                minRequiredItems = parameter;
                return true;
            }
            case "gn:forceGpsReception": {
                forceGpsReception = Boolean.parseBoolean(parameter);
                return true;
            }
            case "gn:gpsMaximumWaitingTime": {
                gpsMaximumWaitingTime = Long.parseLong(parameter);
                return true;
            }
            case "gn:buttonText": {
                buttonStringReferenceId = parameter;
                buttonText = ResourceManager.getInstance().getStringForApp(buttonStringReferenceId);
                button.setText(buttonText);
                return true;
            }
            case "gn:maxMediaTaken": {
                maxMediaTaken = parameter;
                return true;
            }
            // These two are accepted without being stored, because checkCustomLayout and
            // buttonOneActions read them straight from the tag.
            case "gn:controlLayout":
            case "gn:layoutSignature": {
                return true;
            }
            case "gn:photoGPSandTimestampShow": {
                isPhotoGPSAndTimestampEmbedded = Boolean.parseBoolean(parameter);
                return true;
            }
            case "gn:photoGPSandTimestampFontSize":
                photoGPSAndTimestampFontSize = Float.parseFloat(parameter);
                return true;
            case ACTION_SET_AFTER_GALLERYPHOTO_DELETED:
                return true;
            case "gn:hidePhotoText":
                sethidePhotoText(Boolean.parseBoolean(parameter));
                return true;
            case "gn:fileNameColumn":
                setFileNameColumn(parameter);
                return true;
            case "gn:maxFileSize":
                setMaxFileSize(Integer.parseInt(parameter));
                return true;
            case "gn:singleValueMode":
                setsingleValueMode(Boolean.parseBoolean(parameter));
                return true;
            case "gn:hideCounter":
                sethideCounter(Boolean.parseBoolean(parameter));
                return true;
            default:
                return false;
        }
    }

    /**
     * Every value is one of the SOURCE_VAL codes; sets_actionType looks up the attribute text
     * here.
     */
    @Override
    public Map layoutConfiguration() {
        Map constants = new HashMap();
        constants.put(SOURCE_TYPE_PHOTO, SOURCE_VAL_PHOTO);
        constants.put(SOURCE_TYPE_VIDEO, SOURCE_VAL_VIDEO);
        constants.put(SOURCE_TYPE_AUDIO, SOURCE_VAL_AUDIO);
        constants.put(SOURCE_TYPE_GALLERY, SOURCE_VAL_GALLERY);
        constants.put(SOURCE_TYPE_PHOTO_OR_GALLERY, SOURCE_VAL_PHOTO_OR_GALLERY);
        constants.put(SOURCE_TYPE_DOCUMENT, SOURCE_VAL_DOCUMENT);
        constants.put("signature", SOURCE_VAL_SIGNATURE);
        return constants;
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

    /**
     * Reads the GPS and timestamp settings from the tag again and forwards them to the photo
     * service; when no photo service exists, nothing reaches a service. The font size is applied
     * only when cropping is enabled, which the first block turns on when timestamps are shown, so
     * the order of the blocks matters.
     */
    @Override
    public void onAllMethodsInvoked(View view) {
        String isPhotoGPSAndTimestampEmbedded = StringHelper.getMapValueTrimmed("gn:photoGPSandTimestampShow", getTag());
        if (isPhotoGPSAndTimestampEmbedded != null) {
            if (Boolean.parseBoolean(isPhotoGPSAndTimestampEmbedded)) {
                this.isPhotoGPSAndTimestampEmbedded = true;
                if (photoService != null) {
                    photoService.setCropEnabled(true);
                }
            }
        }
        String photoGPSAndTimestampFontSize = StringHelper.getMapValueTrimmed("gn:photoGPSandTimestampFontSize", getTag());
        if (photoGPSAndTimestampFontSize != null) {
            if (photoService != null && photoService.isCropEnabled()) {
                this.photoGPSAndTimestampFontSize = Float.parseFloat(photoGPSAndTimestampFontSize);
                photoService.setCropMargin(this.photoGPSAndTimestampFontSize);
            }
        }
        String forceGpsReception = StringHelper.getMapValueTrimmed("gn:forceGpsReception", getTag());
        if (forceGpsReception != null) {
            if (photoService != null) {
                this.forceGpsReception = Boolean.parseBoolean(forceGpsReception);
                // The forceGpsReception flag is passed as given to setGpsOptional.
                photoService.setGpsOptional(this.forceGpsReception);
            }
        }
        String gpsMaximumWaitingTime = StringHelper.getMapValueTrimmed("gn:gpsMaximumWaitingTime", getTag());
        if (gpsMaximumWaitingTime != null) {
            if (photoService != null) {
                this.gpsMaximumWaitingTime = Long.parseLong(gpsMaximumWaitingTime);
                photoService.setTimeoutMillis(this.gpsMaximumWaitingTime);
            }
        }
    }

    /**
     * Resolves the action configured for deleted gallery photos, if the tag defines one.
     */
    public void onGalleryPhotoDeleted() {
        if (StringHelper.hasMapKey(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag())) {
            Action2 action = new Action2(ACTION_SET_AFTER_GALLERYPHOTO_DELETED,
                    StringHelper.getMapValueTrimmed(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag()));
            glEvHandler.resolveAction(action, this);
        }
    }

    /**
     * Labels are fetched again from the stored reference ids. setupWidget sets the id to null when
     * the text is hidden, so a hidden label stays blank.
     */
    @Override
    public void onLanguageChange() {
        if (button != null) {
            if (buttonStringReferenceId != null) {
                button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
            }
        }
        if (button2 != null) {
            if (button2StringReferenceId != null) {
                button2.setText(ResourceManager.getInstance().getStringForApp(button2StringReferenceId));
            }
        }
    }

    /**
     * Must run before gn:s_actionType is applied, because configureAction writes to the views
     * assigned here.
     */
    @Override
    public void onSetTagComplete(Object tag) {
        View customView = checkCustomLayout();
        if (customView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_en_mediaaction, this, true);
            textView = (TextView) findViewById(R.id.enMediaActionTextView);
            button = (Button) findViewById(R.id.enMediaActionButton);
            button2 = (Button) findViewById(R.id.enMediaActionButton2);
        } else {
            this.addView(customView);
        }
        // The flag tells the listener whether to match buttons by id name (custom layout) or by
        // resource id (built-in layout).
        button.setOnClickListener(new DefaultOnClickListener(customView != null));
        button2.setOnClickListener(new DefaultOnClickListener(customView != null ? true : false));
    }

    /**
     * Adds the entry carried by the first bundle key found: STRING_DATA, then VIDEO_URI,
     * DOCUMENT_DATA or SIGNATURE_DATA. An empty bundle, as passed by setData and recordingStopped,
     * adds nothing but still schedules the after-media action.
     */
    @Override
    public void processFinish(Bundle output) {
        if (output != null) {
            if (output.getString("STRING_DATA") != null) {
                addTakenMedia(new MediaAddress(output.getString("STRING_DATA")));
            } else {
                if (output.getString("VIDEO_URI") != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String time;
                    try {
                        retriever.setDataSource(context, Uri.parse(output.getString("VIDEO_URI")));
                        time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Releasing metadata retriever failed: " + e);
                        }
                    }
                    // The duration comes back in milliseconds and is stored in whole seconds, so
                    // "125400" becomes 125.
                    long timeInMilliSeconds = Long.parseLong(time);
                    MediaAddress mediaHolder = new MediaAddress(output.getString("VIDEO_URI"));
                    mediaHolder.setMediaType(MediaType.VIDEO);
                    mediaHolder.setDuration(timeInMilliSeconds / 1000L);
                    mediaHolder.setTimeOfCreation(new Date().getTime());
                    addTakenMedia(mediaHolder);
                } else {
                    if (output.getString("DOCUMENT_DATA") != null) {
                        addTakenMedia(new MediaAddress(output.getString("DOCUMENT_DATA")));
                    } else if (output.getString("SIGNATURE_DATA") != null) {
                        addTakenMedia(new MediaAddress(output.getString("SIGNATURE_DATA")));
                    }
                }
            }
            if (StringHelper.hasMapKey(ACTION_SET_AFTER_MEDIA_TAKEN, getTag())) {
                Action2 action = new Action2(ACTION_SET_AFTER_MEDIA_TAKEN,
                        StringHelper.getMapValueTrimmed(ACTION_SET_AFTER_MEDIA_TAKEN, getTag()));
                // The action runs 500 ms later on the main looper, after the current result
                // handling has finished.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glEvHandler.resolveAction(action, GnMediaAction.this);
                    }
                }, 500);

            }
        }
    }

    /**
     * Restores the record label and fills in the duration and stop time on the entry added when
     * recording started, so a recording must have begun before this is called. The empty-bundle
     * processFinish call then fires the after-media action.
     */
    @Override
    public void recordingStopped() {
        if (!hidePhotoText) {
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getStringForApp(buttonStringReferenceId));
        }
        singleAudioRecoringHolder.setDuration(audioService.getDuration());
        singleAudioRecoringHolder.setTimeOfCreation(audioService.getStopTime());
        processFinish(new Bundle());
    }

    /**
     * Builds an empty container of the right subtype and copies in the incoming addresses; the
     * value is cast to DtMedia without a type check. It then replaces the stored list and fires
     * processFinish. A null value clears the list and sets the counter to "#0". Returns false only
     * when actionType is not one of the seven codes.
     */
    @Override
    public boolean setData(GnValue obrolioVariable) {
        if (obrolioVariable == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id",
                    getTag()) + ", type: " + "NULL" + "): " + "NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id",
                    getTag()) + ", type: " + obrolioVariable.getDataType() + "): " + obrolioVariable.toString());
        }
        DtMedia newValue = null;
        if (getActionType() == SOURCE_VAL_VIDEO)
            newValue = new DtVideo();
        else if (getActionType() == SOURCE_VAL_AUDIO)
            newValue = new DtAudio();
        else if (getActionType() == SOURCE_VAL_DOCUMENT)
            newValue = new DtDocuments();
        else if (getActionType() == SOURCE_VAL_PHOTO ||
                getActionType() == SOURCE_VAL_GALLERY ||
                getActionType() == SOURCE_VAL_PHOTO_OR_GALLERY)
            newValue = new DtPictures();
        else if (getActionType() == SOURCE_VAL_SIGNATURE)
            newValue = new DtSignatures();
        if (obrolioVariable != null) {
            List<MediaAddress> mediaAddressList = ((DtMedia) obrolioVariable).getMediaAddress();
            for (MediaAddress mediaAddress : mediaAddressList) {
                newValue.getMediaAddress().add(mediaAddress);
            }
        }
        if (newValue != null) {
            setStoredPaths(newValue);
            processFinish(new Bundle());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner ref) {
        glEvHandler = ref;
    }

    /**
     * The container is created if needed, and its address list is then replaced by the value's
     * list, or by an empty list when the value is null; the counter is updated to match.
     */
    public void setStoredPaths(DtMedia value) {
        if (storedPaths == null) {
            if (getActionType() == SOURCE_VAL_VIDEO)
                storedPaths = new DtVideo();
            else if (getActionType() == SOURCE_VAL_AUDIO)
                storedPaths = new DtAudio();
            else if (getActionType() == SOURCE_VAL_DOCUMENT)
                storedPaths = new DtDocuments();
            else if (getActionType() == SOURCE_VAL_PHOTO ||
                    getActionType() == SOURCE_VAL_GALLERY ||
                    getActionType() == SOURCE_VAL_PHOTO_OR_GALLERY)
                storedPaths = new DtPictures();
            else if (getActionType() == SOURCE_VAL_SIGNATURE) {
                storedPaths = new DtSignatures();
            }
        }
        if (value != null) {
            storedPaths.setMediaAddress(value.getMediaAddress());
            textView.setText("#" + storedPaths.getMediaAddress().size());
        } else {
            storedPaths.setMediaAddress(new ArrayList<MediaAddress>());
            textView.setText("#" + 0);
        }
    }

    /**
     * A null drawable is ignored. Otherwise it is applied at once and kept for setupWidget's
     * pressed-state list.
     */
    public void setbackgroundPhoto(Drawable backgroundPhoto) {
        if (backgroundPhoto != null) {
            this.backgroundPhoto = backgroundPhoto;
            button.setBackground(backgroundPhoto);
        }
    }

    /**
     * This can only hide the counter; passing false does not make it visible again.
     */
    public void sethideCounter(boolean hideCounter) {
        if (hideCounter)
            textView.setVisibility(View.GONE);
    }

    /**
     * The string is looked up in the source map, and the resulting code decides which branch
     * configureAction takes.
     */
    public void sets_actionType(SpannableStringBuilder actionType) {
        this.actionType = (int) layoutConfigurationMap.get(actionType.toString());
        configureAction();
    }

    /**
     * Parses the validation rules from the tag text and clears the label when text is hidden. When
     * both backgrounds were given, it installs a state list, pressed first and then the wildcard
     * default; the stored drawables are then cleared so they are not combined twice.
     */
    @Override
    public void setupWidget() {
        setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationManager.parseDefinitions(getTag().toString()));
        if (hidePhotoText) {
            buttonStringReferenceId = null;
            button.setText("");
        }
        if (backgroundPhoto != null && backgroundPhotoPressed != null) {
            // A custom layout may already have set a state list background
            if (!(button.getBackground() instanceof StateListDrawable)) {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed}, backgroundPhotoPressed);
                drawable.addState(StateSet.WILD_CARD, backgroundPhoto);
                button.setBackground(drawable);
                backgroundPhoto = null;
                backgroundPhotoPressed = null;
            }
        }
    }

    /**
     * Refreshes the counter from the current list, for callers that changed that list directly.
     */
    public void updateCountOfStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress() != null) {
            textView.setText("#" + storedPaths.getMediaAddress().size());
        }
    }

    /**
     * Adding data is not supported; storage changes go through setData.
     */
    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public void backLoad() {
    }

    public int getActionType() {
        return actionType;
    }

    public DtMedia getStoredPaths() {
        return storedPaths;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public View getValidatedView() {
        return this;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public void removeWidget() {
    }

    public void setFileNameColumn(String fileNameColumn) {
        this.fileNameColumn = fileNameColumn;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    public void setValidationDefinitions(@org.jetbrains.annotations.NotNull ArrayList<ValidationDefinition> definitions) {
        validationDefinitions = definitions;
    }

    public void setbackgroundPhotoPressed(Drawable backgroundPhotoPressed) {
        if (backgroundPhotoPressed != null) {
            this.backgroundPhotoPressed = backgroundPhotoPressed;
        }
    }

    /**
     * Only true is stored, so once the text is hidden, passing false does not show it again.
     */
    public void sethidePhotoText(boolean hidePhotoText) {
        if (hidePhotoText) {
            this.hidePhotoText = hidePhotoText;
        }
    }

    public void setsingleValueMode(boolean mode) {
        this.mode = mode;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Drops clicks that come too soon after the last one and sends each accepted click to the
     * handler for button one or button two.
     */
    class DefaultOnClickListener implements View.OnClickListener {
        private boolean isCustomLayout;

        public DefaultOnClickListener(boolean isCustomLayout) {
            this.isCustomLayout = isCustomLayout;
        }

        @Override
        public void onClick(View v) {
            // Ignore clicks that follow the previous one within a second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // The time is updated only for accepted clicks. With the last click at 1000 ms, a
            // click at 1500 is ignored, and one at 2100 is accepted because 1100 ms have passed.
            lastClickTime = SystemClock.elapsedRealtime();
            if (isCustomLayout) {
                // Custom layouts get their view ids at inflation time, so the buttons are matched
                // by id name rather than by resource id.
                if (ViewUtils2.matchesViewId(BUTTON_ONE, v)) {
                    buttonOneActions();
                } else if (ViewUtils2.matchesViewId(BUTTON_TWO, v)) {
                    buttonTwoActions();
                }
            } else {
                switch (v.getId()) {
                    case R.id.enMediaActionButton: {
                        buttonOneActions();
                        break;
                    }
                    case R.id.enMediaActionButton2: {
                        buttonTwoActions();
                        break;
                    }
                }
            }
        }
    }
}
