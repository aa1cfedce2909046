/*
 * A vertical LinearLayout form widget holding a text field and an optional button, whose text
 * comes from typing or from one source chosen by the gn:s_sourceType attribute: NFC, QR, GPS,
 * device serial, timestamp, app version, user name, Wi-Fi, Bluetooth, BLE or cell scans.
 * onSetTagComplete must run before the source type is applied, because configureSource touches
 * editText and button, which it builds from a default or custom layout. setupWidget then registers
 * with the LayoutActivity and starts the chosen service, and removeWidget or onDestroy stop it
 * again. Service results reach the field through processFinish and the inner listener classes,
 * which can fire tag-configured actions through globalEvent. getData and setData convert between
 * the field's text and typed GnValue objects.
 */
package com.obrolio.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.actionmodel.Action2;
import app.nfc.options.AlertType;
import listeners.AsyncResultListener;
import beacon.BeaconScanner;
import beacon.DeviceList;
import app.location.bluetooth.BluetoothLocationService;
import app.location.bluetooth.ScanEntry;
import app.location.bluetooth.ScanResultList;
import column.definition.DataTypeRegistry;
import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import ocid.CellList;
import ocid.CellRecord;
import ocid.OcidLocationService;
import app.auth.DeviceSerial;
import app.auth.LocationTracker;
import app.auth.NfcActions;
import app.auth.NfcVariableBinder;
import app.auth.QrService;
import app.log.AppLogger;
import app.log.ToastManager;
import app.nfc.scan.NfcScanResult;
import app.resources.cache.ResourceManager;
import app.service.ServiceResult;
import app.service.ServiceResultListener;
import app.service.ServiceResumeListener;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.PermissionUtils;
import app.util2.PreferenceUtils;
import app.util2.RowUtils;
import app.util2.ShortcutHelper;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.util2.XmlResourceParser;
import app.validation2.ValidationManager;
import validators.ValidatorHelper;
import app.wifilocation.AccessPoint;
import app.wifilocation.ApScanList;
import app.wifilocation.WifiLocationService;

import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.math.BigDecimal;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Besides the inflated layout, the container can hold two more children: a 1x1 EditText that takes
 * focus away from the field, and a hidden, zero-sized Spinner of addresses added by
 * showMultipleAddressResult.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored","rawtypes","unchecked"})
public class GnEditText extends LinearLayout
        implements GnWidgetLifeCycle, GnWidgetDataChanges, AsyncResultListener, GnLanguageChange,
        GnWidgetUIChanges, LayoutActivity.LifecycleListener, GnWidgetValidation {

  private static String TAG = GnEditText.class.getName();

  // Accepted values of the gn:imeOptions attribute; setupImeOptionsMap maps each to its EditorInfo
  // action, and setImeOptions ignores any other value.
  private static final String IME_GO = "actionGo";
  private static final String IME_SEND = "actionSend";
  private static final String IME_NEXT = "actionNext";
  private static final String IME_DONE = "actionDone";

  public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
  // Id names that checkCustomLayout looks for in a custom layout to bind editText and button;
  // DefaultOnClickListener matches the custom button by the same name.
  public static final String EDITTEXT = "enEditText";
  public static final String EDITTEXT_BUTTON = "enEditTextButton";


  /** Maximum allowed length of the user input. */
  static final int MAX_LENGTH = 100000;

  // setData cuts prepared text to this many characters, so a 100005-character value keeps its
  // first 100000 characters with the default.
  public int customMaxLength = MAX_LENGTH;

  // Each source pairs an attribute string with an integer code; layoutConfiguration maps the
  // string to the code, which sets_sourceType stores in sourceType and the is*Widget checks
  // compare against.
  private static Integer SOURCE_VAL_INPUT = 0;
  public static String INPUT = "input";

  public static Integer SOURCE_VAL_NFC = 1;
  public static String NFC = "nfc";
  // When nfcContentType equals this value, NfcScanListener writes the tag's embedded content
  // instead of its plain content.
  private static String NFC_CONTENT_EMBEDDED = "embedded";


  private static Integer SOURCE_VAL_QR = 2;
  public static String QR = "qr";

  public static Integer SOURCE_VAL_GPS = 3;
  public static String GPS = "gps";

  private static Integer SOURCE_VAL_SERIAL = 4;
  private static String SERIAL = "serial";

  public static Integer SOURCE_VAL_TIMESTAMP = 5;
  public static String TIMESTAMP = "time";

  public static Integer SOURCE_VAL_AGVERSION = 6;
  public static String AG_VERSION = "agversion";

  public static Integer SOURCE_VAL_AGUSER = 7;
  public static String AG_USER = "aguser";

  public static Integer SOURCE_VAL_WIFI = 8;
  public static String WIFI = "wifi";

  public static Integer SOURCE_VAL_BT = 9;
  public static String BT = "bt";

  public static Integer SOURCE_VAL_GSM = 10;
  public static String GSM = "gsm";

  public static Integer SOURCE_VAL_BLE = 11;
  public static String BLE = "ble";

  // Created by configureSource only for the matching source type, started by setupWidget, and
  // stopped and reset by removeWidget and onDestroy.
  public OcidLocationService gsmLocationService;
  public BluetoothLocationService btLocationService;
  public BeaconScanner bleLocationService;


  // Id of the bound editText, random for the default layout; it also keys this widget's NFC
  // service in LayoutActivity through addNfcService and removeNfcService.
  int classID;
  private Context context;
  // Compared against the upper-cased gn:dataType value in getData.
  public static String NUMBER = "NUMBER";


  // The last phone numbers and emails loaded by setData are kept so getData can carry their name
  // and info fields into the values it rebuilds from the text.
  public DtPointer dbPointer;
  public DtPhoneNumbers dbPhoneNumbers;
  public DtEmail dbEmails;
  // Set when setData resolves a pointer or lookup value from storage; holds the referenced row id.
  public String dbRowId;


  // Stays -1 until sets_sourceType succeeds, so every is*Widget check returns false before then.
  int sourceType = -1;
  boolean focusable = true;
  // -10 means no style was set; setTypeFace then applies the typeface without a style argument.
  int textStyle = -10;
  boolean isVisible = true;
  // True only between setupWidget and removeWidget; the NFC, Wi-Fi, BLE, Bluetooth and cell
  // listeners drop results while it is false.
  boolean isDisplayedOnScreen = false;
  boolean isRequired = false;
  boolean showAddress = false;
  private String hint;

  // Combined with a non-empty field in isNoServiceOnUpdate(), this freezes the value: NFC and
  // location results no longer overwrite it.
  boolean isNoServiceOnUpdate = false;

  String nfcAlertType = null;
  String nfcContentType;

  int nfcIntSequence;

  // Passed to the NFC service's setReadIntervalMs in setupWidget.
  int nfcReadingsTime = 5;
  boolean isReadingIntervalForSameNfcContent = true;
  boolean isNfcReadingAdditionalInfo = false;
  String nfcSoundPathAssets = null;
  // When true, losing focus clears a field whose whole text is a single ".".
  boolean nfcActionLostFocus = false;

  // When true, setupWidget adds the 1x1 focus-sink field and losing focus fires the
  // gn:act_setOnFocusLost action.
  boolean actionSetOnFocusLost = false;

  // While true, losing focus does not fire the focus-lost action.
  boolean isCleanAction = false;


  // Applied in setupWidget as a PasswordTransformationMethod; setisMasked can only turn it on.
  boolean isMasked = false;
  // Child visibilities saved by savelastVisibilitySettings and restored by
  // setLastVisibilitySettings around setVisible.
  boolean visibilityButton = false;
  boolean visibilityEditText = false;

  // Pattern given to each DtNumber built or shown here; getData switches it to "#" for the serial
  // source, and that change stays for later calls.
  String decimalFormat = "#.###############";

  // Makes setupEditTextPadding add the configured padding once, even when setupWidget runs again.
  boolean isPaddingSet = false;
  // When set, the next focus loss clears it and skips the focus-lost action; gaining focus also
  // clears it.
  private boolean isDisableFocusTrigger = false;
  // When not -1, reloadAutoFilledServices writes this value instead of the current time into an
  // empty timestamp field.
  long timestampValue = -1;


  private boolean isQrTorchEnabled = false;
  private boolean isGetPointerValue = false;


  private boolean isButtonTextVisible = true;

  public boolean isAutoCapitalize = false;

  // Stored from gn:maxNumberOfDecimals and exposed by getNumberOfDecimalDigits.
  private int numberOfDecimalDigits = -1;

  /** Private members */
  private int paddingLeft=0, paddingTop=0, paddingRight=0, paddingBottom=0;
  // Extra padding in the order left, top, right, bottom, added on top of the field's current
  // padding; entries never set count as 0.
  private Integer[] editTextPadding;
  LocationTracker gpsServiceLauncher;
  QrService qrServiceLauncher;
  DeviceSerial serialImeiService;
  NfcVariableBinder nfcService;
  public WifiLocationService wifiLocationService;
  // Built on first use by setupImeOptionsMap.
  Map imeOptionsMap;
  // Set through setGlobalEventHandlerReference; every tag-configured action is resolved through
  // it.
  ActionRunner globalEvent;


  /** UI Members **/
  EditText editText,editTextForLooseFocus;
  Button button;
  View inflatedHierarchy=null;
  /** Ids of the views of a custom layout. */
  Hashtable<String, Integer> allIds;

  // Filled once in createView; sets_sourceType looks attribute values up in it.
  Map layoutConfigurationMap;

  // Typing actions: each text change restarts a timer of typingTimeInterval ms, and when it runs
  // out the gn:act_setOnTypingEnd action fires; the start action fires once per typing burst.
  private boolean triggerOnTypingEndEmptyItem = true;
  private Long typingTimeInterval = null;
  private String onTypingStartAction = null;
  private boolean typingStartActionExecuted = false;
  private String onTypingEndAction = null;
  private boolean disableMinDistanceCheck = true;
  private boolean isContinuousLocationService = false;
  private boolean isAutoLoadLocation = true;
  private boolean isInteger =  false;
  // Stored only; getData decides trimming from the gn:trimDecimalPlaces tag key.
  private boolean trimDecimalPlaces;

  private boolean isAutoloadTimestamp = true;

  String[] splitAddresses = null;
  private boolean gpsPrecision = true;

  private String customXmlLayout;

  int orientation;


  // Hidden spinner of candidate addresses; its tag holds the full "|||"-joined string it was built
  // from, so the same result is not rebuilt.
  Spinner multipleAddressSpinner;

  // Created by checkTypingTimeAction only when a typing interval is configured.
  RefreshHandler rhTypingEnd;

  List<ValidationDefinition> validationDefinitions = null;

  // Set when this NFC widget accepted a scan; setNextNfcTargetWidget reads it and clears it.
  public boolean nfcScanDone = false;

  // Returns a new map on each call, from attribute value to source code, such as "gps" to 3.
  @Override
  public Map layoutConfiguration() {
    Map map = new HashMap();
    map.put(INPUT, SOURCE_VAL_INPUT);
    map.put(NFC, SOURCE_VAL_NFC);
    map.put(QR, SOURCE_VAL_QR);
    map.put(GPS, SOURCE_VAL_GPS);
    map.put(SERIAL, SOURCE_VAL_SERIAL);
    map.put(TIMESTAMP, SOURCE_VAL_TIMESTAMP);
    map.put(AG_USER, SOURCE_VAL_AGUSER);
    map.put(AG_VERSION, SOURCE_VAL_AGVERSION);
    map.put(WIFI, SOURCE_VAL_WIFI);
    map.put(BT, SOURCE_VAL_BT);
    map.put(GSM, SOURCE_VAL_GSM);
    map.put(BLE, SOURCE_VAL_BLE);
    return map;
  }



  // Requires editText and button to exist. Each source hides the button except QR and serial;
  // services are created here but not started, and setVisible at the end applies the visibility
  // saved so far, with the field marked visible.
  private void configureSource() {
    visibilityEditText = true;

    if (sourceType == SOURCE_VAL_INPUT) {
      button.setVisibility(GONE);


     } else


    if (sourceType == SOURCE_VAL_NFC) {
      // Scan results reach NfcScanListener; setupWidget later registers the service with the
      // activity and starts it.
      nfcService = new NfcVariableBinder(context);
      nfcService.addResultListener(new NfcScanListener());
      NfcActions.configureMessages(nfcService);

      button.setVisibility(GONE);


    } else if (sourceType == SOURCE_VAL_QR) {
      // This widget is the result listener, so a scanned code arrives in processFinish under the
      // "QR" key; the activity is told which QR service is current.
      qrServiceLauncher = new QrService(context, "qrcode", 1, this);


      // A gn:isButtonTextVisible tag value set before this point decides whether the button gets
      // the localized label.
      if (StringHelper.hasMapKey("gn:isButtonTextVisible",this.getTag())) {
        isButtonTextVisible = Boolean.valueOf(StringHelper.getMapValueTrimmed("gn:isButtonTextVisible", this.getTag()));
      }

      if (isButtonTextVisible)
        button.setText(ResourceManager.getInstance().getStringForApp("@string/$editTextTakeQR"));

      ((LayoutActivity) context).setQrService(qrServiceLauncher);

    } else if (sourceType == SOURCE_VAL_GPS) {
      button.setVisibility(GONE);
      // The tracker is not started here; reloadAutoFilledServices or startLocationService starts
      // it, and the mock preference is read once at creation.
      gpsServiceLauncher = new LocationTracker(context, showAddress, this, gpsPrecision, PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", false), new String[]{"gps"}, null,null, null, disableMinDistanceCheck);

    } else if (sourceType == SOURCE_VAL_TIMESTAMP) {
      button.setVisibility(GONE);
      // With autoloading off the field stays empty and this branch returns before setVisible;
      // reloadAutoFilledServices(true) can still fill it.
      if (!isAutoloadTimestamp) {
        return;
      }
      // The timestamp is epoch milliseconds as decimal text, which getData parses back into a
      // DtDateTime.
      Calendar c = Calendar.getInstance();
      editText.setText(String.valueOf(c.getTimeInMillis()));

    } else if (sourceType == SOURCE_VAL_SERIAL) {

      // This widget listens for the serial; a serial found later comes back through processFinish
      // under "ASYNC_SERIAL".
      serialImeiService = new DeviceSerial(this);
      editText.setText(DeviceSerial.getSerial());

      button.setVisibility(GONE);

    } else if (sourceType == SOURCE_VAL_AGVERSION) {

      button.setVisibility(GONE);

      editText.setText(DeviceInfo.getAppVersionName());

    } else if (sourceType == SOURCE_VAL_AGUSER) {

      button.setVisibility(GONE);

      editText.setText(((LayoutActivity) context).getAgUser().getUserName());

    } else if (sourceType == SOURCE_VAL_WIFI) {
      button.setVisibility(GONE);

      wifiLocationService = new WifiLocationService(context, "obrolioLauncher");
      // In continuous mode each scan result reaches WiFiLocationListener, which rewrites the field
      // while the widget is on screen.
      wifiLocationService.setContinuousMode(true);
      wifiLocationService.addResultListener(new WiFiLocationListener());

    } else if (sourceType == SOURCE_VAL_BLE) {
      button.setVisibility(GONE);

      bleLocationService = new BeaconScanner(context, "obrolioLauncher");
      bleLocationService.setContinuousMode(true);
      // Asks for a scan count of 1 and a scan duration of 3000 ms; results go to
      // BLELocationListener.
      bleLocationService.setScanCount(1L);
      bleLocationService.setScanDuration(3000L);
      bleLocationService.addResultListener(new BLELocationListener());

    } else if (sourceType == SOURCE_VAL_BT) {
      button.setVisibility(GONE);

      btLocationService = new BluetoothLocationService(context, "obrolioLauncher");
      btLocationService.setContinuousMode(true);
      btLocationService.addResultListener(new BTLocationListener());

    } else if (sourceType == SOURCE_VAL_GSM) {
      button.setVisibility(GONE);

      gsmLocationService = new OcidLocationService(context, "obrolioLauncher");
      gsmLocationService.setContinuousMode(true);
      gsmLocationService.addResultListener(new GSMLocationListener());

    }


    setVisible(isVisible);
  }




  // The orientation argument is stored, but createView always makes the container vertical;
  // nothing is inflated until onSetTagComplete.
  public GnEditText(Context context, int orientation) {
    super(context);
    this.context = context;
    this.orientation = orientation;
    createView();
  }

  // Reads only android:hint from the XML attributes; the hint is applied once onSetTagComplete has
  // built the field.
  public GnEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // A hint given in an Android layout (the built-in login's fields) goes on the text field that
    // onSetTagComplete builds.
    TypedArray given = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
    hint = given.getString(0);
    given.recycle();
    createView();
  }

  private void createView() {
    layoutConfigurationMap = layoutConfiguration();

    setOrientation(LinearLayout.VERTICAL);
  }

  // Always reports false; values enter only through setData.
  @Override
  public boolean addData(GnValue gnValue) {
    return false;
  }



  @Override
  public void backLoad() {

    // With the mock-location preference on, a running tracker is stopped and switched to mock
    // locations.
    if (PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", false)) {
      if (gpsServiceLauncher != null) {
        gpsServiceLauncher.stop();
        gpsServiceLauncher.setUseMockLocation(true);
      }
    }

    // A QR widget gets a new QrService and registers it again, so the activity's current QR
    // service is this widget's once more.
    if (sourceType == SOURCE_VAL_QR) {
      qrServiceLauncher = new QrService(context, "qrcode", 1, this);

      if (isButtonTextVisible)
        button.setText(ResourceManager.getInstance().getStringForApp("@string/$editTextTakeQR"));

      ((LayoutActivity) context).setQrService(qrServiceLauncher);
    }
  }




  // Walks the views under the activity's root ids; a GnEditText counts when its gn:s_sourceType
  // tag is "nfc" and its field is focused. NfcScanListener uses this so a focused NFC widget takes
  // the scan from the others.
  public boolean chkIfAnyNfcWidgetHasFocus() {

    List<View> views = (ArrayList<View>) ViewUtils2.getViewsUnder(((LayoutActivity) context).getRootIds(), this);
    for (View view:views) {
      if (view instanceof GnEditText) {
        String s = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
        if (s.equals("nfc")) {
          GnEditText nfcWidget = (GnEditText) view;
          if (nfcWidget.getEditText().isFocused()) return true;
        }
      }
    }

    return false;
  }

  // Focusing the 1x1 sink first moves focus off editText, so DefaultOnFocusListener sees the loss
  // before the container clears its own focus.
  @Override
  public void clearFocus() {
    if (editTextForLooseFocus != null) {
      editTextForLooseFocus.requestFocus();
    }
    super.clearFocus();
  }

  // Clears focus on the first NFC widget found under the roots only, because of the break.
  public void clearFocusOnNfcWidget() {
    List<View> views = (ArrayList<View>) ViewUtils2.getViewsUnder(((LayoutActivity) context).getRootIds(), this);
    for (View view:views) {
      if (view instanceof GnEditText) {
        String s = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
        if (s.equals("nfc")) {
          GnEditText nfcWidget = (GnEditText) view;
          nfcWidget.getEditText().clearFocus();
          break;
        }
      }
    }
  }



  @Override
  public void disableValidators(List names) {
    ValidatorHelper.disableValidators(this, names);
  }

  @Override
  public void disableValidatorsById(List ids) {
    ValidatorHelper.disableValidatorsById(this, ids);
  }

  @Override
  public void disableWidget() {
    ViewUtils.Companion.disableWidget(editText);
    ViewUtils.Companion.disableWidget(button);
  }

  @Override
  public void enableValidators(List names) {
    ValidatorHelper.enableValidators(this, names);
  }

  @Override
  public void enableValidatorsById(List ids) {
    ValidatorHelper.enableValidatorsById(this, ids);
  }

  @Override
  public void enableWidget() {
    ViewUtils.Companion.enableWidget(editText);
    ViewUtils.Companion.enableWidget(button);
  }

  // The type comes from the gn:dataType tag or, without it, from the source type. An unknown
  // gn:dataType name shows a warning dialog but conversion goes on; text that does not parse for
  // the type gives null.
  @Override
  public GnValue getData() {
    String text = getEditText().getText().toString();

    String tempDataType2 = StringHelper.getMapValueTrimmed("gn:dataType", getTag());
    String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", getTag());
    if (tempDataType2 != null) {
      if (!DataTypeRegistry.columnDefinitions.containsKey(tempDataType2)) {
        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + getTag().toString());
      }
    }

    // Fallback without gn:dataType: input, QR and NFC give TEXT, time gives DATETIME, GPS gives
    // GPS or TEXT when showing an address, and every other source gives TEXT.
    if (tempDataType2 == null) {
      if (sourceType.equals(INPUT) || sourceType.equals(QR) || sourceType.equals(NFC) ) {
        if (tempDataType2 != null && tempDataType2.toUpperCase().equals(NUMBER)) {
          tempDataType2 = (DataType.NUMBER.getValue());
        } else {
          tempDataType2 = (DataType.TEXT.getValue());
        }
      } else if (sourceType.equals(TIMESTAMP) ) {
        tempDataType2 = (DataType.DATETIME.getValue());
      } else if (sourceType.equals(GPS) ) {
        if (showAddress)
          tempDataType2 = (DataType.TEXT.getValue());

        else
          tempDataType2 = (DataType.GPS.getValue());

      } else {
        tempDataType2 = (DataType.TEXT.getValue());
      }
    }

    GnValue data = null;

    switch (DataType.getDataTypeByValue(tempDataType2)) {
      case TEXT:
        data = new DtText(text.trim());
        break;
      case GPS:
        // Newlines are removed before splitting, so "12.5,\n45.1" becomes "12.5,45.1", latitude
        // 12.5 and longitude 45.1; a parse error or a single part leaves data null.
        List<String> latLngList = StringHelper.splitToList(text.trim().replace("\n", ""), ",");
        DtGps gps = new DtGps();
        try {
          double lat = Double.valueOf(latLngList.get(0));
          double lng = Double.valueOf(latLngList.get(1));
          gps.setLatitude(lat);
          gps.setLongitude(lng);
          data = gps;
        } catch (Exception ignored) {
        }
        break;

      case NUMBER:
        // The exponent form needs a sign, so "1.5E+3" matches and gives 1500.0, while "1E5" goes
        // to the plain branch. A comma is read as the decimal point, so "1,25" becomes 1.25; empty
        // text gives null.
        String value = text.trim().toUpperCase();

        if (value.contains("E")&& value.matches("[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?")) {
          data = new DtNumber(Double.valueOf(value), decimalFormat);
        } else if (value.length() != 0) {
          if (value.contains(",")) {
            String replaced = value.replace(",", ".");
            if (NumberUtils2.isDecimal(replaced)) {
              data = new DtNumber(Double.valueOf(replaced), decimalFormat);
            }
          } else {
            if (sourceType.equals(SERIAL)) {
              decimalFormat = "#";
            }
            if (NumberUtils2.isDecimal(value)) {
              data = new DtNumber(Double.valueOf(value), decimalFormat);
            }
          }
        }
        // Only the presence of gn:trimDecimalPlaces counts; its value is not checked.
        if (data != null && StringHelper.getMapValueTrimmed("gn:trimDecimalPlaces", getTag()) != null)
          data.getValue(DtNumber.class).setTrim(true);

        break;
      // Empty text gives null; otherwise one address is built, taking its name from the first
      // email of the value last loaded by setData.
      case EMAIL:
        if (text.length() > 0) {
          data = new DtEmail();
          EmailAddress dd = new EmailAddress();

          if (getDbEmails() != null) {
            dd.setName(getDbEmails().getEmails().get(0).getName());
          }
          dd.setEmail(text);
          ((DtEmail)data).getEmails().add(dd);

        }
        break;
      case PHONENUMBERS:

        // As with email, the name and info of the first stored number are carried over and the
        // text becomes the number.
        if (text.length() > 0) {
          data = new DtPhoneNumbers();
          PhoneNumber dd = new PhoneNumber();
          if (getDbPhoneNumbers() != null) {
            dd.setName(getDbPhoneNumbers().getPhoneNumbers().get(0).getName());
            dd.setInfo(getDbPhoneNumbers().getPhoneNumbers().get(0).getInfo());
          }
          dd.setPhoneNumber(getText().toString());

          ((DtPhoneNumbers)data).getPhoneNumbers().add(dd);

        }
        break;
      case DATETIME:

        // Parsed through BigDecimal and truncated to a long, so "1234.9" becomes 1234; text that
        // NumberUtils2 does not accept as decimal gives null.
        if (NumberUtils2.isDecimal(text)) {

          data = new DtDateTime(new BigDecimal(text).longValue());
        }
        break;

      case POINTER:


        // Empty text gives null; otherwise the text is both the pointer's id and its value.
        DtPointer pp = new DtPointer();
        if (!text.equals("")) {
          pp.setId(new DtText(text));
          pp.setValue(new DtText(text));
          data = pp;
        }
        break;

      case LOOKUP:

        // Unlike POINTER, a lookup is built even for empty text, with the text as both reference
        // and value.
        DtLookup pl = new DtLookup();
        pl.setReference(new DtText(text));
        pl.setValue(new DtText(text));
        data = pl;
        break;

      default:
        // A type without a branch is logged and returns null.
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL" + "): " + "NULL");
        return null;
    }

    if (data != null) {
      AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + data.getDataType() + "): " + data.toString());
    } else {
      AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: null" + ")");
    }

    return data;
  }

  // Uses the same fallback as getData, so both agree on the type for a given tag.
  @Override
  public DataType getDataType() {
    String dataTypeStr = StringHelper.getMapValueTrimmed("gn:dataType", getTag());
    String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", getTag());

    if (dataTypeStr == null)      {
      if (sourceType.equals(INPUT) || sourceType.equals(QR) || sourceType.equals(NFC) ) {
        dataTypeStr = (DataType.TEXT.getValue());
      } else if (sourceType.equals(TIMESTAMP) ) {
        dataTypeStr = (DataType.DATETIME.getValue());
      } else if (sourceType.equals(GPS) ) {
        if (showAddress)
          dataTypeStr = (DataType.TEXT.getValue());

        else
          dataTypeStr = (DataType.GPS.getValue());

      } else {
        dataTypeStr = (DataType.TEXT.getValue());
      }
    }
    if (dataTypeStr == null)
      return DataType.TEXT;

    return DataType.getDataTypeByValue(dataTypeStr);
  }

  public EditText getEditText() {
    // The container's content description is copied onto the field on each call.
    if (getContentDescription() != null) {
      editText.setContentDescription(getContentDescription());
    }
    return editText != null ? editText : null;
  }

  public LocationTracker getGpsServiceLauncher() {
    return gpsServiceLauncher;
  }

  public NfcVariableBinder getNfcService() {
    return nfcService;
  }

  public String getText() {
    return editText.getText().toString();
  }

  // Applies one layout attribute and returns true when its name is handled here, or false so the
  // caller can handle it.
  @Override
  public boolean invokeObrolioMethod(String rootId, View child, String obrolioMethodName, String value, XmlLayoutInflater inflater) {
    switch (obrolioMethodName) {
      case "gn:s_hint": {
        // The value is tried first as a string resource key for the app; if nothing loads, the
        // value itself is parsed as HTML.
        String s = ResourceManager.getInstance().loadString(new ObrolioApp(rootId), value);
        Spanned o = null;
        if (s != null) {
          o = Html.fromHtml(s);
        }
        sets_Hint((SpannableStringBuilder) (o != null ? o : Html.fromHtml(value)));
        break;
      }
      case "gn:maxNumberOfDecimals":
        numberOfDecimalDigits = Integer.parseInt(value);
        break;
      case "gn:s_text": {
        String leLoadedValue = ResourceManager.getInstance().loadString(new ObrolioApp(rootId), value);
        Spanned ee = null;
        if (leLoadedValue != null) {
          ee = Html.fromHtml(leLoadedValue);
        }
        sets_Text((SpannableStringBuilder) (ee != null ? ee : Html.fromHtml(value)));
        break;
      }
      case "gn:s_nfcContentType":
        sets_NfcContentType(new SpannableStringBuilder(value));
        break;
      case "gn:autoloadTimestamp":
        setAutoloadTimestamp(Boolean.parseBoolean(value));
        break;
      case "gn:autoLoadLocation":
        setAutoLoadLocation(Boolean.parseBoolean(value));
        break;
      case "gn:isInteger":
        setIsInteger(Boolean.parseBoolean(value));
        break;
      case "gn:continuousLocationService":
        setContinuousLocationService(Boolean.parseBoolean(value));
        break;
      case "gn:autoCapitalize":
        isAutoCapitalize = Boolean.parseBoolean(value);
        // Turning capitalization on also runs checkTypingTimeAction again.
        checkTypingTimeAction();
        break;
      case "gn:disableMinDistanceCheck":
        disableMinDistanceCheck =  Boolean.parseBoolean(value);
        break;
      // Accepted so they count as handled; onSetTagComplete reads these values from the tag map
      // itself.
      case "gn:triggerOnTypingEndEmptyItem":
        break;

      case "gn:qrAutoEnableTorch":
        setqrAutoEnableTorch(Boolean.parseBoolean(value));
        break;
      case "gn:showAddress":
        setShowAddress(Boolean.parseBoolean(value));
        break;
      case "gn:s_gravity":
        sets_Gravity(new SpannableStringBuilder(value));
        break;
      case "gn:noServiceOnUpdate":
        setNoServiceOnUpdate(Boolean.parseBoolean(value));
        break;
      case "gn:s_decimalFormat":
        sets_DecimalFormat(new SpannableStringBuilder(value));
        break;
      case "gn:decimalFormat":
        sets_DecimalFormat(new SpannableStringBuilder(value));
        break;
      case "gn:ellipsize":
        // An unknown value keeps TruncateAt.START.
        TextUtils.TruncateAt type = TextUtils.TruncateAt.START;
        switch(value) {
          case "start": type = TextUtils.TruncateAt.START; break;
          case "marquee": type = TextUtils.TruncateAt.MARQUEE; break;
          case "end": type = TextUtils.TruncateAt.END; break;
          case "middle": type = TextUtils.TruncateAt.MIDDLE; break;
        }
        setEllipsize(type);
        break;
      case "gn:textStyle":
        // An unknown value keeps Typeface.NORMAL.
        int type1 = Typeface.NORMAL;
        switch(value) {
          case "bold": type1 = Typeface.BOLD; break;
          case "normal": type1 = Typeface.NORMAL; break;
          case "italic": type1 = Typeface.ITALIC; break;
        }
        setTextStyle(type1);
        break;

      case "gn:s_nfcAlertType":
        sets_NfcAlertType(new SpannableStringBuilder(value));
        break;
      case "gn:nfcReadingsInterval":
        setNfcReadingsInterval(Integer.parseInt(value));
        break;
      case "gn:nfcPlaySoundAssetsFileName":
        setNfcSoundPathAssets(new SpannableStringBuilder(value));
        break;
      case "gn:nfcIntSequence":
        setNfcIntSequence(Integer.parseInt(value));
        break;
      case "gn:s_sourceType":
        sets_sourceType(new SpannableStringBuilder(value));
        break;
      case "gn:nfcRequired":
        setNfcRequired(Boolean.parseBoolean(value));
        break;
      case "gn:minLines":
        setMinLines(Integer.parseInt(value));
        break;
      case "gn:maxLines":
        // Unlike minLines, the value goes through the inflater's attribute parser before use.
        setMaxLines((Integer)inflater.parseAttributeValue(child, obrolioMethodName, value, int.class));
        break;
      case "gn:singleLine":
        setSingleLine(Boolean.parseBoolean(value));
      case "gn:typingTimeInterval":
        break;
      case "gn:actionSetOnFocusLost":
        setActionSetOnFocusLost(Boolean.parseBoolean(value));
        break;
      case "gn:autoAdjustHeight":
        // The attribute's value is ignored; its presence sets autoAdjustHeight to true.
        setAutoAdjustHeight();
        break;
      case "gn:isMasked":
        setisMasked(Boolean.parseBoolean(value));
      case "gn:gpsPrecision":
        break;
      case "gn:s_customLayoutXml":
        sets_customLayoutXml(new SpannableStringBuilder(value));
        break;
      case "gn:visible":
      case "gn:Visible":
        setVisible(Boolean.parseBoolean(value));
        break;
      case "gn:isButtonTextVisible":
        isButtonTextVisible = Boolean.parseBoolean(value);
        break;
      case "gn:focusable":
        setFocusableWidget(Boolean.parseBoolean(value));
        break;
      case "gn:textColor":
        setTextColor(Color.parseColor(value));
        break;
      case "gn:imeOptions":
        setImeOptions(value);
        break;
      // The value is ignored; the attribute's presence turns pointer-value resolution on in
      // setData.
      case "gn:getPointerValue":
        setGetPointerValue(true);
        break;
      case "gn:inputType":
        String[] input_types = null;
        int a = 0;
        // A "|"-separated value is split and each part is looked up as an InputType constant by
        // the inflater and ORed; parts resolving to TYPE_CLASS_TEXT (1) and
        // TYPE_TEXT_FLAG_MULTI_LINE (0x20000) give 0x20001.
        if (value.contains("|")) {
          input_types = value.split("\\|");
          a = 1;
        }
        int formattedType = 0;
        if (a != 0) {
          for (int i = 0; i < input_types.length; i = i + 1) {
            formattedType = formattedType | Integer.valueOf(String.valueOf(inflater.findConstant(InputType.class, input_types[i])));
          }
        }
        setInputType((a == 0) ? ((Integer) inflater.findConstant(InputType.class, value)) : formattedType);
        break;
      case "gn:paddingLeft": {
        // Paddings are only stored here; setupWidget adds them to the field through
        // setupEditTextPadding.
        Integer paddingLeft = ((Integer) inflater.parseDimension(value));
        setPaddingLeft(paddingLeft);
        break;
      }
      case "gn:paddingRight": {
        Integer paddingRight = ((Integer) inflater.parseDimension(value));
        setPaddingRight(paddingRight);
        break;
      }
      case "gn:paddingTop": {
        Integer paddingTop = ((Integer) inflater.parseDimension(value));
        setPaddingTop(paddingTop);
        break;
      }
      case "gn:paddingBottom": {
        Integer paddingBottom = ((Integer) inflater.parseDimension(value));
        setPaddingBottom(paddingBottom);
        break;
      }
      default:
        return false;
    }
    return true;
  }

  private boolean isNfcStart = false;



  public boolean isBLEWidget() {
    return sourceType==SOURCE_VAL_BLE;
  }

  public boolean isBTWidget() {
    return sourceType==SOURCE_VAL_BT;
  }

  public boolean isGPSWidget() {
    return sourceType==SOURCE_VAL_GPS;
  }

  public boolean isGSMWidget() {
    return sourceType==SOURCE_VAL_GSM;
  }



  // True only when the freeze flag is set and the field already holds text; an empty field still
  // accepts service results.
  public boolean isNoServiceOnUpdate() {
    if (isNoServiceOnUpdate && editText.getText().length() > 0)
      return true;
    else
      return false;
  }

  public boolean isWIFIWidget() {
    return sourceType==SOURCE_VAL_WIFI;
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
  public void onAllMethodsInvoked(View view) {
    // Puts back the padding captured by savePaddings when the field was bound, once every
    // attribute has been applied.
    restorePaddings();
  }



  @Override
  public void onDestroy() {
    // Stops every service this widget may own; each one that exists is stopped and reset.
    stopLocationService();

    if (wifiLocationService!=null) {
      wifiLocationService.stop();
      wifiLocationService.reset();
    }

    if (btLocationService!=null) {
      btLocationService.stop();
      btLocationService.reset();
    }

    if (bleLocationService!=null) {
      bleLocationService.stop();;
      bleLocationService.reset();
    }

    if (gsmLocationService!=null) {
      gsmLocationService.stop();;
      gsmLocationService.reset();
    }
  }

  @Override
  public void onLanguageChange() {

    // Clears any validation error shown on the field, so its old-language text goes away.
    editText.setError(null);

    HashMap mm = ((HashMap)getTag());


    // The raw gn:s_hint tag value, a resource key, is looked up again so the hint follows the new
    // language.
    String hintLangString = (String) mm.get("gn:s_hint");


    DataType dataType2 = null;
    String tempDataType2 = StringHelper.getMapValueTrimmed("gn:dataType", mm);

    if (tempDataType2 != null)
      dataType2 = DataType.getDataTypeByValue(tempDataType2);

    // A NUMBER field is round-tripped through getData and setData so its text is formatted again
    // with decimalFormat.
    if (dataType2 == DataType.NUMBER) {
      setData(getData());
    }



    if (hintLangString!= null) {
      String resource = ResourceManager.getInstance().getStringForApp(hintLangString);
      SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(resource));
      sets_Hint(text);
    }

    if (sourceType == SOURCE_VAL_QR) {

      if (isButtonTextVisible)
        button.setText(ResourceManager.getInstance().getStringForApp("@string/$editTextTakeQR"));

      if (qrServiceLauncher!=null)
      qrServiceLauncher.refreshLabels();

    } else if (sourceType == SOURCE_VAL_GPS) {

      // Only a visible address-choice button is relabelled and set to 50 dp high.
      if (showAddress)
        if ( button.getVisibility()==View.VISIBLE) {
          button.setText(ResourceManager.getInstance().getStringForApp("@string/$gnEditTextChooseLocation"));
          buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
          button.setHeight(buttonHeight);
        }
    }

    NfcActions.configureMessages(nfcService);

  }

  /** Customize onSetTagComplete to programmatically create the UI. */
  @Override
  public void onSetTagComplete(Object tag) {

    // Reads timestamp, typing and GPS-precision settings from the tag; a value that fails to parse
    // prints the error and skips the keys after it.
    if (tag != null) {
      try {
        String temp = StringHelper.getMapValueTrimmed("gn:autoloadTimestamp", getTag());
        if (temp != null)
          isAutoloadTimestamp = Boolean.valueOf(temp);

        String tt2 = StringHelper.getMapValueTrimmed("gn:typingTimeInterval", getTag());
        if (tt2 != null)
          typingTimeInterval = Long.parseLong(tt2);

        String tt = StringHelper.getMapValueTrimmed("gn:triggerOnTypingEndEmptyItem", getTag());
        if (tt != null)
          triggerOnTypingEndEmptyItem = Boolean.parseBoolean(tt);

        onTypingStartAction = StringHelper.getMapValueTrimmed("gn:act_setOnTypingStart", getTag());
        onTypingEndAction = StringHelper.getMapValueTrimmed("gn:act_setOnTypingEnd", getTag());

        String tt4 = StringHelper.getMapValueTrimmed("gn:gpsPrecision", getTag());
        if (tt4 != null)
          gpsPrecision = Boolean.parseBoolean(tt4);

     } catch (Exception e) {
         e.printStackTrace();
     }
    }


    if (tag != null && StringHelper.hasMapKey("gn:s_customLayoutXml", this.getTag())) {

      // The custom layout must contain a field named enEditText; classID takes that field's id,
      // and both listeners go on the bound views.
      String path=StringHelper.getMapValueTrimmed("gn:s_customLayoutXml", this.getTag());
      View inflatedHierarchy2 = checkCustomLayout(path);
      if (inflatedHierarchy2!=null) {
        classID = editText.getId();
        addView(inflatedHierarchy2);
        if (button != null) {
          button.setOnClickListener(new DefaultOnClickListener());
        }
        editText.setOnFocusChangeListener(new DefaultOnFocusListener());

      } else {
        // When the custom layout cannot be loaded, a warning names the path and no field is built.
        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorNoControlXml") + path);
      }

    } else {

      inflatedHierarchy = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
              .inflate(R.layout.widget_en_edittext, GnEditText.this, true);

      // The default field gets a random id below 999999999, which classID also keeps for NFC
      // registration.
      classID = (int) (Math.random() * 999999999);

      editText = inflatedHierarchy.findViewById(R.id.enEditText);
      // Caps input at MAX_LENGTH characters.
      editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
      // Captured right after binding, before any attribute changes padding, so onAllMethodsInvoked
      // can restore it.
      savePaddings();
      button = inflatedHierarchy.findViewById(R.id.enEditTextButton);
      editText.setId(classID);
      if (button != null) {
        button.setOnClickListener(new DefaultOnClickListener());
      }
      editText.setOnFocusChangeListener(new DefaultOnFocusListener());
    }

    // Applies the hint from the XML constructor, if one was given.
    if (hint != null) {
      editText.setHint(hint);
    }

    // For Arabic the text is right-aligned.
    if (ResourceManager.getInstance().isArabic()) {
      editText.setGravity(Gravity.RIGHT);
    }

    checkTypingTimeAction();
  }

  private void checkTypingTimeAction () {
    // When not set by attribute, capitalization is read from the autoCapitalize entry of
    // common.xml in the settings folder.
    if (!isAutoCapitalize) {
      String autocapitalize = XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().childFile("common.xml"), "autoCapitalize");
      isAutoCapitalize = Boolean.parseBoolean(autocapitalize);
    }

    if(typingTimeInterval != null) {
      rhTypingEnd = new RefreshHandler();

      editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
              // Only user typing counts, since the field must be focused; empty text counts only
              // when triggerOnTypingEndEmptyItem is true. With an interval of 800 ms and
              // keystrokes at 0, 300 and 500 ms, the end action fires once at about 1300 ms.
              if (editText.isFocused() && (triggerOnTypingEndEmptyItem || s.toString().length() > 0)) {
                if (!typingStartActionExecuted && onTypingStartAction != null && !onTypingStartAction.equals("")) {
                  executeTypingStartAction();
                }
                rhTypingEnd.sleep(typingTimeInterval);
              }
            }
          }
      );
    }
  }

  private int getCurrentLayout() {
    try {
      // Returns -1 when the context is not a LayoutActivity or the call fails.
      return ((LayoutActivity) context).getCurrentViewId();
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }

  /** Fires the typing end action once typing has paused, if the layout has not changed meanwhile. */
  class RefreshHandler extends Handler {
    /**
     * The screen shown when the timer was last restarted; a different screen at expiry cancels the
     * action.
     */
    int layoutAtStartOfSleep = -1;
    @Override
    public void handleMessage(Message msg) {

      // Drops the end action when the user has moved to another screen while the timer ran.
      if (getCurrentLayout()!=layoutAtStartOfSleep) return;

      Action2 action = new Action2();
      action.setName("gn:act_setOnTypingEnd");
      action.setValue(onTypingEndAction);
      globalEvent.resolveAction(action, GnEditText.this);

      // Lets the next keystroke fire the start action again.
      typingStartActionExecuted = false;
    }

    public void sleep(long delayMillis) {
      layoutAtStartOfSleep = getCurrentLayout();
      // Cancels any pending expiry, so only the last restart fires.
      removeMessages(0);
      sendMessageDelayed(obtainMessage(0), delayMillis);
    }
  }

  private void executeTypingStartAction() {

    // Set before the action is resolved so further keystrokes in the same burst do not fire it
    // again.
    typingStartActionExecuted = true;

    Action2 action = new Action2();
    action.setName("gn:act_setOnTypingStart");
    action.setValue(onTypingStartAction);
    globalEvent.resolveAction(action, GnEditText.this);

  }

  /** Handles the results of the QR, location and serial services. */
  @Override
  public void processFinish(Bundle output) {
    // One bundle may carry several keys, and each section below checks for its own.
    if (output == null) {
      return;
    }

    if (output.get("QR") != null) {
      editText.setText(output.getString("QR"));
      // The QR action is resolved only when the tag defines gn:act_setOnQr and an action runner is
      // set.
      if (globalEvent != null) {
        if (StringHelper.hasMapKey("gn:act_setOnQr", this.getTag())) {
          Action2 action = new Action2("gn:act_setOnQr", StringHelper.getMapValueTrimmed("gn:act_setOnQr", this.getTag()));
          globalEvent.resolveAction(action, GnEditText.this);
        }
      }
    }

    // While frozen the result is ignored, and a non-continuous tracker is stopped anyway.
    if (!isNoServiceOnUpdate()) {
      // ASYNC_ADDRESS is used only in address mode, while ASYNC_ADDRESS_LEGACY is used in either
      // mode.
      if ((output.get("ASYNC_ADDRESS") != null && getShowAddress()) || (output.get("ASYNC_ADDRESS_LEGACY") != null)) {
        String address = output.get("ASYNC_ADDRESS") != null ? output.getString("ASYNC_ADDRESS") : output.getString("ASYNC_ADDRESS_LEGACY");

        // Several addresses joined by "|||" go to the chooser spinner; a single address goes
        // straight into the field.
        if (address.contains("|||")) {
          showMultipleAddressResult(address);
        }
        else {
          button.setVisibility(View.GONE);
          editText.setText(address);
        }
        // A non-continuous tracker stops after the first address, address error or coordinate
        // result.
        if (!isContinuousLocationService)
          stopLocationService();
      } else if (output.get("ASYNC_ADDRESS_ERROR") != null) {
        if (!isContinuousLocationService)
          stopLocationService();
      } else if (output.get("ASYNC_LATITUDE") != null && !getShowAddress()) {
        // Coordinates are written as "lat,\nlng", the form getData's GPS branch parses back.
        editText.setText(output.getString("ASYNC_LATITUDE") + ",\n" + output.getString("ASYNC_LONGITUDE"));
        if (!isContinuousLocationService)
          stopLocationService();
      }
      // Fires whenever the widget is not frozen, whichever keys the bundle held.
      if (globalEvent != null) {
        if (StringHelper.hasMapKey("gn:act_setOnGps", this.getTag())) {
          Action2 action = new Action2("gn:act_setOnGps", StringHelper.getMapValueTrimmed("gn:act_setOnGps", this.getTag()));
          globalEvent.resolveAction(action, GnEditText.this);
        }
      }
    }  else {
      if (!isContinuousLocationService)
        stopLocationService();
    }


    if (serialImeiService != null && !isNoServiceOnUpdate()) {
      // Posting to the main looper sets the text on the UI thread, whichever thread delivered the
      // bundle.
      Handler handler = new Handler(Looper.getMainLooper());
      // Post a Runnable to the main thread's message queue
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (output.getString("ASYNC_SERIAL") != null) {
            // Use retrieved serial
            editText.setText(output.getString("ASYNC_SERIAL"));
          } else {
            // No valid serial, try getting serial from device
            editText.setText(DeviceSerial.getSerial());
          }

        }
      });
    }
  }

  public void reloadAutoFilledServices() {
    // Forces the timestamp even when autoloading is off.
    reloadAutoFilledServices(true);
  }

  public void reloadAutoFilledServices(boolean forceTimestamp) {
    if (gpsServiceLauncher != null && isAutoLoadLocation) {
      // With the mock preference on, no tracker starts: a bundle is built from the activity's
      // cardReaderService address or coordinates and passed through processFinish, as a real
      // result would be.
      if (PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", false)) {
        Bundle bundle = new Bundle();
        if (showAddress) {
          String address = ((LayoutActivity) context).cardReaderService.getLabel();
          if (address.contains("|||")) {
            showMultipleAddressResult(address);
          } else {
            editText.setText(address);
          }
          bundle.putString("ASYNC_ADDRESS", address);
        } else {
          editText.setText(((LayoutActivity) context).cardReaderService.getLatitude() + ",\n"
                  + ((LayoutActivity) context).cardReaderService.getLongitude());
          bundle.putString("ASYNC_LATITUDE", Double.toString(((LayoutActivity) context).cardReaderService.getLatitude()));
          bundle.putString("ASYNC_LONGITUDE", Double.toString(((LayoutActivity) context).cardReaderService.getLongitude()));
        }
        processFinish(bundle);
        return;
      }
      // Starts the tracker only once and registers it with the activity, which is given the
      // tracker through addGpsServiceLauncher-style listener registration.
      if (!gpsServiceLauncher.isStarted()) {
        gpsServiceLauncher.setAddressLookup(showAddress);
        gpsServiceLauncher.start();
        ((LayoutActivity) context).addGpsServiceListener(gpsServiceLauncher);
      }
    }

    // Without gn:useEntry the serial is filled at once, either the cached one or one requested
    // from the service; with gn:useEntry the button asks for it on click.
    if (serialImeiService != null && !StringHelper.hasMapKey("gn:useEntry", this.getTag())) {
      if (!DeviceSerial.getSerial().equals(""))
        editText.setText(DeviceSerial.getSerial());
      else {
        button.setVisibility(View.GONE);
        serialImeiService.requestSerialFromService();
      }
    } else if (serialImeiService != null) {
      button.setText("Get Serial");
      if (button != null) {
        button.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            serialImeiService.requestSerialFromService();
          }
        });
      }
    }

    // Only an empty field is filled, and autoloading-off wins only when the call does not force
    // the timestamp.
    if (sourceType == SOURCE_VAL_TIMESTAMP && editText.getText().length() == 0) {
      if (!forceTimestamp && !isAutoloadTimestamp) {
        return;
      }
      Calendar c = Calendar.getInstance();
      editText.setText(String.valueOf(c.getTimeInMillis()));
      // A preset timestampValue replaces the current time.
      if (timestampValue != -1) {
        editText.setText(String.valueOf(timestampValue));
      }
    }

    // Version and user name are filled only into an empty field, so loaded data is kept.
    if (sourceType == SOURCE_VAL_AGVERSION && editText.getText().length() == 0) {
      editText.setText(DeviceInfo.getAppVersionName());
    }

    if (sourceType == SOURCE_VAL_AGUSER && editText.getText().length() == 0) {
      editText.setText(((LayoutActivity) context).getAgUser().getUserName());
    }
  }

  public void startLocationService() {
    // Does nothing when the tracker is missing or already started.
    if (gpsServiceLauncher != null && !gpsServiceLauncher.isStarted()) {
      gpsServiceLauncher.setAddressLookup(showAddress);
      gpsServiceLauncher.start();
      ((LayoutActivity) context).addGpsServiceListener(gpsServiceLauncher);
    }
  }

  public void stopLocationService() {
    // With the mock preference on, the tracker is stopped and switched to mock locations even if
    // it was not running.
    if (PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", false)) {
      if (gpsServiceLauncher != null) {
        gpsServiceLauncher.stop();
        gpsServiceLauncher.setUseMockLocation(true);
      }
    }

    // A running tracker is stopped and unregistered from the activity.
    if (gpsServiceLauncher != null && gpsServiceLauncher.isStarted()) {
      gpsServiceLauncher.stop();
      ((LayoutActivity) context).removeGpsServiceListener(gpsServiceLauncher);
    }
  }

  @Override
  public void removeWidget() {
    // Reverses setupWidget: unregisters, clears error and focus, drops NFC registration and stops
    // all services.
    if (context instanceof LayoutActivity) {
      ((LayoutActivity) context).removeLifecycleListener(this);
    }

    if (getEditText() != null && getEditText().getError() != null) {
      getEditText().setError(null);
    }


    if (hasFocus()) {
      clearFocus();
      WidgetActions.hideKeyboard();
    }
    ((LayoutActivity) context).lastLayoutName = null;

    // From here on the service listeners drop results for this widget.
    isDisplayedOnScreen = false;

    if (nfcService != null) {
      ((LayoutActivity) context).removeNfcService(classID);
    }

    stopLocationService();

    if (wifiLocationService!=null) {
      wifiLocationService.stop();
      wifiLocationService.reset();
    }

    if (btLocationService!=null) {
      btLocationService.stop();
      btLocationService.reset();
    }

    if (bleLocationService!=null) {
      bleLocationService.stop();;
      bleLocationService.reset();
    }

    if (gsmLocationService!=null) {
      gsmLocationService.stop();;
      gsmLocationService.reset();
    }
  }

  @Override
  public void onPause() {


  }

  @Override
  public void onResume() {


  }

  public void savelastVisibilitySettings() {
    // Records the current visibility of button and field so setLastVisibilitySettings can restore
    // it.
    if (button.getVisibility()==View.VISIBLE) {
      visibilityButton = true;
    } else {
      visibilityButton = false;
    }
    if (editText.getVisibility()==View.VISIBLE) {
      visibilityEditText = true;
    } else {
      visibilityEditText = false;
    }
  }

  public void setActionSetOnFocusLost(boolean actionSetOnFocusLost) {

      this.actionSetOnFocusLost = actionSetOnFocusLost;
  }

  public void setBackground(int background) {
    this.editText.setBackgroundColor(background);
  }

  @Override
  public boolean setData(GnValue gnValue) {
    try {
      String preparedText = null;

      if (gnValue == null) {
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL" + "): " + "NULL");
      } else {
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
      }

      if (gnValue == null) {
        sets_Text(new SpannableStringBuilder(""));
        return false;
      }

      // Text loaded into a POINTER field becomes a pointer whose id is that text; its value stays
      // empty, so without pointer-value mode the field shows "".
      if (getDataType() == DataType.POINTER && gnValue.getDataType() == DataType.TEXT) {
        DtPointer dtp = new DtPointer();
        dtp.setId(gnValue.getValue(DtText.class));
        gnValue = dtp;
      }

      switch (gnValue.getDataType()) {
        case GPS: {
          // Coordinates show as "lat,\nlng" only when the widget is not in address mode; latitude
          // 12.5 and longitude 45.1 give "12.5,\n45.1".
          if (!getShowAddress()) {
            // an address value is not shown as coordinates
            if (!(gnValue instanceof Map) && InstanceUtils.checkIfValueIsValid(gnValue, DtGps.class)) {
              DtGps gps = gnValue.getValue(DtGps.class);
              preparedText = String.valueOf(gps.getLatitude()) + ",\n" + String.valueOf(gps.getLongitude());
            }
          }
          break;
        }
        case NUMBER: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtNumber.class)) {
            DtNumber number = gnValue.getValue(DtNumber.class);
            // The passed number gets this widget's format before it is turned into text.
            number.setFormat(this.decimalFormat);
            preparedText = number.toString();
          }
          break;
        }
        case TEXT: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtText.class)) {
            DtText text = gnValue.getValue(DtText.class);
            preparedText = text.getText();
          }
          break;
        }
        case PHONENUMBERS: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtPhoneNumbers.class)) {
            DtPhoneNumbers text = gnValue.getValue(DtPhoneNumbers.class);
            if (text != null && text.getPhoneNumbers().size() > 0) {
              // The whole value is kept for getData, and the first number is shown with spaces
              // removed, so "+1 555 0100" shows as "+15550100".
              setDbPhoneNumbers(text);
              preparedText = text.getPhoneNumbers().get(0).getPhoneNumber().replace(" ","");
            }

          }
          break;
        }
        case EMAIL: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtEmail.class)) {
            DtEmail text = gnValue.getValue(DtEmail.class);
            if (text!= null && text.getEmails().size()>0) {
              setDbEmails(text);
              preparedText = text.getEmails().get(0).getEmail();
            }

          }
          break;
        }
        case DATETIME: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtDateTime.class)) {
            DtDateTime dateTime = gnValue.getValue(DtDateTime.class);
            preparedText = String.valueOf(dateTime.getDateTime());
          }
          break;
        }

        case POINTER: {
          DtPointer p = gnValue.getValue(DtPointer.class);
          if (p == null) {
            break;
          }
          // In pointer-value mode the pointer's value text is shown unless it is null or "NULL";
          // otherwise the row with the pointer's id is loaded from gn:data_source_table using
          // gn:data_source_request, and gn:data_source_field of the first row is shown.
          if (isGetPointerValue()) {
            if (p.getValueAsString() != null && !p.getValueAsString().equals("NULL")) {
              preparedText = p.getValueAsString();
            } else {
                String request = StringHelper.getMapValueTrimmed("gn:data_source_request", this.getTag());
                String field = StringHelper.getMapValueTrimmed("gn:data_source_field", this.getTag());
                String table = StringHelper.getMapValueTrimmed("gn:data_source_table", this.getTag());

                if (request != null && field != null && p.getId() != null) {
                  ArrayList ids = new ArrayList<>();
                  ids.add(p.getId());
                  // The row lookup needs request, field and id; without any of them nothing is
                  // shown.
                  GnValue value = RowUtils.getCellValue(0, StorageManager.getInstance().loadRows(ids, table, request, table, QueryType.REGULAR, null), field);
                  if (value != null) {
                    if ((Object) value instanceof String) {
                      setDbRowId(p.getId().getText());
                      preparedText = value.toString();
                    } else {
                      setDbRowId(p.getId().getText());
                      preparedText = value.toString();
                    }
                  }
                }
            }
          } else {
            // Outside pointer-value mode the stored value is shown, or empty text when there is
            // none.
            if (p.getValue() != null) {
              preparedText = p.getValue().toString();
            } else {
              preparedText = "";
            }
          }
          break;
        }

        case LOOKUP: {
          DtLookup p = gnValue.getValue(DtLookup.class);
          if (p == null) {
            break;
          }
          if (isGetPointerValue()) {
            // Same resolution as POINTER, keyed by the lookup's reference; here only a null value
            // string triggers the row lookup.
            if (p.getValueAsString() != null ) {
              preparedText = p.getValueAsString();
            } else {
              String request = StringHelper.getMapValueTrimmed("gn:data_source_request", this.getTag());
              String field = StringHelper.getMapValueTrimmed("gn:data_source_field", this.getTag());
              String table = StringHelper.getMapValueTrimmed("gn:data_source_table", this.getTag());

              if (request != null && field != null && p.getReference() != null) {
                ArrayList ids = new ArrayList<>();
                ids.add(p.getReference());
                GnValue value = RowUtils.getCellValue(0, StorageManager.getInstance().loadRows(ids, table, request, table, QueryType.REGULAR, null), field);
                if (value != null) {
                  if ((Object) value instanceof String) {
                    setDbRowId(p.getReference().getText());
                    preparedText = value.toString();
                  } else {
                    setDbRowId(p.getReference().getText());
                    preparedText = value.toString();
                  }
                }
              }
            }
          } else {
            preparedText = p.getValue().toString();
          }
          break;
        }

        case COUNTER: {
          if (InstanceUtils.checkIfValueIsValid(gnValue, DtCounter.class)) {
            // A counter shows its long value in decimal, for example 42 as "42".
            preparedText = Long.toString(gnValue.getValue(DtCounter.class).getLongNumber());
          }
          break;
        }

        case ENUM: {
          DtEnum e = gnValue.getValue(DtEnum.class);
          // An enum shows the text of its current value in the current language.
          preparedText = e.getCurrentLocalizedValue();
          break;
        }

        default:
          preparedText = gnValue.toString();
          break;
      }

      if (preparedText != null) {
        // Text longer than customMaxLength is cut; with a limit of 5, "abcdefg" shows as "abcde".
        String text = preparedText.length() > this.customMaxLength ? preparedText.substring(0, this.customMaxLength) : preparedText;
        sets_Text(new SpannableStringBuilder(text));
        return true;
      } else {
        sets_Text(new SpannableStringBuilder(""));
        return false;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public void setEditText(EditText editText) {
    // A field bound from outside gets the same length limit and padding capture as the default
    // one.
    this.editText = editText;
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
    savePaddings();
  }

  private void setEllipsize(TextUtils.TruncateAt where) {
    editText.setEllipsize(where);
  }

  private void setSingleLine(boolean singleLine) {
    editText.setSingleLine(singleLine);
  }

  public void setFocusableWidget(boolean t) {
    // Focus in touch mode, focus and cursor all follow the same flag.
    this.focusable = t;
    this.editText.setFocusableInTouchMode(t);
    this.editText.setFocusable(t);
    this.editText.setCursorVisible(t);
  }

  @Override
  public void setGlobalEventHandlerReference(ActionRunner ger) {
    globalEvent = ger;

  }

  public void setImeOptions(String imeAction) {
    // An unknown action name changes nothing. Otherwise the key listener is installed and the
    // EditorInfo action set.
    setupImeOptionsMap();

    if(imeOptionsMap.containsKey(imeAction)) {
      setupImeListener();
      // Exactly plain multi-line text is switched to plain text with setRawInputType, since a
      // multi-line field shows Enter instead of the action key.
      if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE) )
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
      editText.setImeOptions((int) imeOptionsMap.get(imeAction));
    }
  }


  @SuppressLint("NewApi")
  public void setImgBackground(Drawable img) {
    // A null drawable is ignored; from API 16 setBackground is used, below that
    // setBackgroundDrawable.
    if (img != null) {

      if (ShortcutHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
        editText.setBackground(img);
      } else {
        editText.setBackgroundDrawable(img);
      }
    }
  }



  public void setIsInteger(boolean isInteger) {

    this.isInteger = isInteger;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setInputType(int type) {

    // Line limits are saved first and restored after the type change, because changing input type
    // and single-line mode can reset them.
    int min = editText.getMinLines();
    int max = editText.getMaxLines();

    // A bare decimal flag gets the number class added and accepts digits, "." and ",", so "1,25"
    // can be typed and getData reads it as 1.25.
    if (type == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
      editText.setInputType(type | InputType.TYPE_CLASS_NUMBER);
      editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    } else
    if (type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)) {
      // The signed decimal combination keeps the current input type and only replaces the key
      // listener, which also accepts "-".
      editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
    } else {
      editText.setInputType(type);
    }

      editText.setSingleLine(false);
      editText.setMinLines(min);
      editText.setMaxLines(max);
  }

  public void setLastVisibilitySettings() {
    if (visibilityButton) {
      button.setVisibility(View.VISIBLE);
    } else {
      button.setVisibility(View.GONE);
    }
    if (visibilityEditText) {
      editText.setVisibility(View.VISIBLE);
    } else {
      editText.setVisibility(View.GONE);
    }
  }

  public void setLines(int lines) {
    editText.setLines(lines);
  }

  public void setMaxLines(int maxLines) {
    editText.setMaxLines(maxLines);
  }

  public void setMinLines(int minLines) {
    editText.setMinLines(minLines);
  }



  public void setNextNfcTargetWidget() {
    // Takes the first NFC widget under the roots that accepted a scan, hands its next target to
    // the activity as lastLayoutName and clears its flag.
    List<View> views = (ArrayList<View>) ViewUtils2.getViewsUnder(((LayoutActivity) context).getRootIds(), this);
    for (View view:views) {
      if (view instanceof GnEditText) {
        String s = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
        if (s.equals("nfc")) {
          GnEditText nfcWidget = (GnEditText) view;
          if (nfcWidget.nfcScanDone) {
            ((LayoutActivity)context).lastLayoutName = nfcWidget.getNextNfcTarget();
            nfcWidget.nfcScanDone = false;
            break;
          }
        }
      }
    }


  }

  // Both spellings of this setter write the same flag.
  public void setNfcActionLostFocus(boolean v) {
    this.nfcActionLostFocus = v;
  }

  public void setnfcActionLostFocus(boolean v) {
    this.nfcActionLostFocus = v;
  }

  public void setNfcIntSequence(int nfcIntSequence) {

    this.nfcIntSequence = nfcIntSequence;
  }

  public void setNfcReadingGetAdditionalInfo(boolean getAdditionalInfo) {
    isNfcReadingAdditionalInfo = getAdditionalInfo;
  }

  public void setNfcReadingIntervalForSameContent(boolean readingIntervalForSameContent) {
    isReadingIntervalForSameNfcContent = readingIntervalForSameContent;
  }

  public void setNfcReadingsInterval(int nfcReadingsTime) {
    this.nfcReadingsTime = nfcReadingsTime;
  }


  public void setNfcRequired(boolean nfcRequired) {
    // With the inputs-automation preference on, NFC is checked with false whatever the attribute
    // says.
    boolean toggleNfc = false;

    if (PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)) {
      toggleNfc = false;
    } else {
      toggleNfc = nfcRequired;
    }

    NfcService.checkNfcEnabled(context, toggleNfc);
  }

  public void setNfcSoundPathAssets(SpannableStringBuilder nfcSoundPathAssets) {
    // A null path keeps the sound unset; setupWidget resolves a set path inside the assets folder.
    this.nfcSoundPathAssets = nfcSoundPathAssets != null ? nfcSoundPathAssets.toString() : null;
  }

  public void setNfcStartSequence(String nextNfcTarget) {
    // Marks this widget as the start of an NFC sequence; setupWidget copies isNfcStart into
    // isNfcStartScreen again.
    this.nfcNextTarget = nextNfcTarget;
    this.isNfcStart = true;
    this.isNfcStartScreen = true;
  }

  public void setNoServiceOnUpdate(boolean value) {
    this.isNoServiceOnUpdate = value;
  }

  public void setPaddingBottom(int padding) {
    if (editTextPadding == null) {
      editTextPadding = new Integer[4];
    }
    // Index 3 holds bottom; 0 is left, 1 top, 2 right, as setupEditTextPadding reads them.
    editTextPadding[3] = padding;
  }

  public void setPaddingLeft(int padding) {
    if (editTextPadding == null) {
      editTextPadding = new Integer[4];
    }
    editTextPadding[0] = padding;
  }

  public void setPaddingRight(int padding) {
    if (editTextPadding == null) {
      editTextPadding = new Integer[4];
    }
    editTextPadding[2] = padding;
  }

  public void setPaddingTop(int padding) {
    if (editTextPadding == null) {
      editTextPadding = new Integer[4];
    }
    editTextPadding[1] = padding;
  }

  public void setQrCameraRequired(boolean qrCameraRequired) {
    // The button is hidden only when a camera is required and the device has none.
    if (qrCameraRequired) {
      // hide the button when the device has no camera
      if (!ShortcutHelper.hasCamera()) {
        button.setVisibility(View.GONE);
      }
    }
  }

  public void setServerTableGenerator(Boolean aBoolean) {
  }

  public void setShowAddress(boolean showAddress) {
    this.showAddress = showAddress;
  }

  public void setTextColor(int color) {
    this.editText.setTextColor(color);
  }

  public void setTextColorHint(int color) {
    this.editText.setHintTextColor(color);
  }

  public void setTextSize(float size) {
    this.editText.setTextSize(size);
  }


  public void setTextStyle(int textStyle) {
    this.textStyle = textStyle;
    this.editText.setTypeface(null, textStyle);
  }

  public void setTypeFace(Typeface tf) {
    // With no style set the typeface goes on alone; otherwise the stored style is applied with it.
    if (textStyle == -10) {
      this.editText.setTypeface(tf);
    } else {
      this.editText.setTypeface(tf, textStyle);
    }
  }

  // Hiding saves the child visibilities. Showing restores them, and shows the container again when
  // setVisible(false) hid it.
  public void setVisible(boolean isVisible) {
    boolean wasVisible = this.isVisible;
    this.isVisible = isVisible;
    // For example, hiding while the field is shown and the button gone saves that pair and hides
    // all three views; showing again makes the container visible and restores the field while the
    // button stays gone.
    if (isVisible) {
      if (wasVisible) {
        savelastVisibilitySettings();
      } else {
        setVisibility(View.VISIBLE);
      }
      setLastVisibilitySettings();
    } else {
      if (getVisibility() == View.VISIBLE) {
        savelastVisibilitySettings();
      }
      setVisibility(View.GONE);
      editText.setVisibility(View.GONE);
      button.setVisibility(View.GONE);
    }
  }

  public void sets_DecimalFormat(SpannableStringBuilder s) {
    // Null keeps the current pattern.
    if (s != null) {
      decimalFormat = s.toString();
    }
  }

  public void sets_Gravity(SpannableStringBuilder gravity)
  {
    // Only "CENTER_HORIZONTAL" and "top|left" are recognized; other values leave gravity
    // unchanged.
    String gravityType = gravity.toString();

    if (gravityType.equals("CENTER_HORIZONTAL")) {
      editText.setGravity(Gravity.CENTER_HORIZONTAL);
    } else if (gravityType.equals("top|left")) {
      editText.setGravity(Gravity.LEFT | Gravity.TOP);
    }


  }

  public void sets_Hint(SpannableStringBuilder text) {
    // HTML markup is removed and the plain text kept, which getHint returns and onSetTagComplete
    // applies.
    hint = Html.fromHtml(text.toString()).toString();
    this.editText.setHint(hint);
  }

  public void sets_NfcAlertType(SpannableStringBuilder alertType) {
    this.nfcAlertType = alertType.toString();
  }

  public void sets_NfcContentType(SpannableStringBuilder s) {


    this.nfcContentType = s != null ? s.toString() : "";
  }

  public void sets_Text(SpannableStringBuilder text) {

    Spanned fromHtml = null;
    if (text!= null) {
      // Newlines become <br/> before HTML parsing, so "12.5,\n45.1" still shows on two lines; any
      // markup in the text is rendered as HTML.
      fromHtml = Html.fromHtml(text.toString().replace("\n", "<br/>"));
    } else {
      fromHtml = new SpannableString("");
    }
    this.editText.setText(fromHtml);
  }

  public void sets_customLayoutXml(SpannableStringBuilder customXmlLayoutName) {
  }

  private int imeActionNext= -1;

  public void sets_sourceType(SpannableStringBuilder type) {
    String t =type.toString();
    // An unknown value shows an error dialog offering a restart, and the source stays as it was.
    if(layoutConfigurationMap.containsKey(t)){
      sourceType = (int) layoutConfigurationMap.get(t);
      configureSource();
    } else {
      DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, "@string/$msgBoxGnEditTextErrorInvalidValueAtt",
              "Class : "+getClass().getName()+"\n" +
                      ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnEditTextErrorInvalidValueAtt"));
    }
  }



  private boolean isNfcStartScreen = false;

  @Override
  public void setupWidget() {


    // Run when the widget is placed on screen; every step below relies on onSetTagComplete and the
    // attributes having run first.
    if (context instanceof LayoutActivity) {
      ((LayoutActivity) context).addLifecycleListener(this);
    }

    // Validation rules are parsed from the tag's string form on each setup.
    setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationManager.parseDefinitions(getTag().toString()));

    if (PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", false)) {
      if (gpsServiceLauncher != null) {
        gpsServiceLauncher.stop();
        gpsServiceLauncher.setUseMockLocation(true);
      }
    }



    if (actionSetOnFocusLost) {
      // A 1x1 field is added once as the focus target for clearFocus, so focus-lost actions can
      // fire.
      if (editTextForLooseFocus == null) {
        editTextForLooseFocus = new EditText(context);
        addView(editTextForLooseFocus,1,1);
      }
    }


    setupEditTextPadding();

    isDisplayedOnScreen = true;

    // Masking only turns on; text is shown as password dots.
    if (isMasked) {


      editText.setTransformationMethod(new PasswordTransformationMethod());
    }
    if (nfcService != null) {
      // The NFC service is registered under classID, started once, and started again on resume if
      // it was stopped; sound, interval and feedback settings follow.
      nfcService.setSelectedIndex(nfcIntSequence);
      button.setVisibility(GONE);

      isNfcStartScreen = isNfcStart;
      ((LayoutActivity) context).addNfcService(classID, nfcService);

      if (!nfcService.isStarted()) {
        nfcService.start();
        nfcService.addOnResumeListener(new ServiceResumeListener() {
          @Override
          public void onServiceOnResume() {

            if (!nfcService.isStarted()) {
              nfcService.start();
            }

          }
        });
      }

      if (nfcSoundPathAssets!=null)
        nfcService.setSoundFile(AppDirectories.INSTANCE.getAssetsFolder().childFile(nfcSoundPathAssets).getAbsolutePath() );

      nfcService.setReadIntervalMs(nfcReadingsTime);
      nfcService.setReadingIntervalForSameContent(isReadingIntervalForSameNfcContent);
      nfcService.extendedReading = isNfcReadingAdditionalInfo;

      // Only "sound", "vibrate" and "none" change the feedback; other values keep the service
      // default.
      if (nfcAlertType != null) {
        if (nfcAlertType.equals("sound")) {
          nfcService.setFeedbackType(AlertType.SOUND);
        }
        if (nfcAlertType.equals("vibrate")) {
          nfcService.setFeedbackType(AlertType.VIBRATE);
        }
        if (nfcAlertType.equals("none")) {
          nfcService.setFeedbackType(AlertType.NONE);
        }
      }
    }

    // Passes false so the autoloadTimestamp setting is respected on setup.
    reloadAutoFilledServices(false);

    //activate wifi location service if needed

    if (wifiLocationService!=null) {
      wifiLocationService.start();
      if (!wifiLocationService.isWifiEnabled()) {
        try {
          // The toast about a radio being off is shown only while the activity is alive.
          if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
            ToastManager.show(context, "()",ResourceManager.getInstance().getStringForApp("@string/$gnEditTextWifiNotActive"), Toast.LENGTH_SHORT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }

    if (btLocationService!=null) {
      btLocationService.start();
      if (!btLocationService.isBluetoothEnabled()) {
        try {
          if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
            ToastManager.show(context, "()",ResourceManager.getInstance().getStringForApp("@string/$gnEditTextBluetoothNotActive"), Toast.LENGTH_SHORT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }

    if (bleLocationService!=null) {
      bleLocationService.start();
      if (!bleLocationService.isBluetoothAvailable()) {
        try {
          if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
            ToastManager.show(context, "()",ResourceManager.getInstance().getStringForApp("@string/$gnEditTextBluetoothLENotActive"), Toast.LENGTH_SHORT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (gsmLocationService!=null) {
      gsmLocationService.start();
      if (!gsmLocationService.hasNetworkOperator()) {
        try {
          if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
            ToastManager.show(context, "()",ResourceManager.getInstance().getStringForApp("@string/$gnEditTextGsmNotActive"), Toast.LENGTH_SHORT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  // Height in pixels set on the address-choice button, 50 dp converted for the display.
  int buttonHeight;



  @Override
  public Map storageConfiguration() {
    return null;
  }







  public void setqrAutoEnableTorch(boolean value) {
    isQrTorchEnabled = value;

  }



  private View checkCustomLayout(String customXmlLayout) {
    AppDirectories appDirectories = AppDirectories.INSTANCE;
    StorageFolder controlFolder = appDirectories.getControlFolder();

    // The file must exist in the current control folder, or in the control folder of a fixed
    // fallback app, and the current folder itself must exist.
    if (controlFolder.exists() && (controlFolder.childFile(customXmlLayout).exists()
            || appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).childFile(customXmlLayout).exists())) {
        String inputXml = ResourceManager.getInstance().loadControlLayout(customXmlLayout);

        if (inputXml != null) {
          ViewUtils2.preloadLayoutResources(inputXml);
          XmlLayoutInflater inflater = new XmlLayoutInflater((LayoutActivity)context);
          // XML that names this class is refused, since inflating it would build this widget
          // inside itself.
          if (inputXml.contains(GnEditText.class.getName())) { //parsing layout would cause circular dependency
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Layout : " + customXmlLayout + " can not contain widget: " + GnEditText.class.getName() + " to avoid circular dependency.");
            return null;
          } else {
              View rootView = inflater.inflateFromString(customXmlLayout, inputXml);

              if (rootView!=null) {
                // Views are bound by their android:id with "@+id/" stripped, looked up in the
                // inflater's local id table; enEditText becomes editText and enEditTextButton
                // becomes button.
                allIds = inflater.getLocalIdTable();


                ArrayList<View> allViews = new ArrayList<View>();
                allViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) rootView, allViews);
                for (View v: allViews) {
                  if (v.getTag()!=null)
                  if (StringHelper.hasMapKey("android:id", v.getTag())) {
                    String s = StringHelper.getMapValueTrimmed("android:id", v.getTag());
                    s=s.replace("@+id/","");
                    if (allIds.containsKey(s)) {
                      View boundView = rootView.findViewById(allIds.get(s));
                      if (boundView!=null) {
                        if (s.equals(EDITTEXT)) {
                          if (boundView instanceof EditText) {
                            editText = (EditText) boundView;
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
                          }
                          savePaddings();
                        } else if (s.equals(EDITTEXT_BUTTON)) {
                          button =  (Button) boundView;


                        }
                      }
                    }
                  }
                }
              }
          // Returns the inflated root, or null when the file or its XML is missing or refused.
          return rootView;
        }
          }
    }
    return null;
  }

  class DefaultOnFocusListener implements OnFocusChangeListener {

    @SuppressLint("NewApi")
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

      // Focus changes during a back press are ignored.
      if (context instanceof LayoutActivity && ((LayoutActivity)context).backPressedFlag) return;

      if (hasFocus) {
        // Gaining focus clears any pending suppression and shows the cursor again.
        if (isDisableFocusTrigger) setDisableFocusTrigger (false);
        editText.setCursorVisible(true);

      } else {

        // An NFC focus-lost widget clears a field holding only ".".
        if (nfcActionLostFocus) {
          if (editText.getText().toString().equals(".")) {
            editText.setText("");
          }
        } else if (nfcActionLostFocus && !isCleanAction) {
          if (editText.getText().length() == 0) {
          editText.setText(".");
          }
          Action2 action = new Action2("gn:act_setOnNfc", editText.getText().toString());
          globalEvent.resolveAction(action, GnEditText.this);
          if (isCleanAction)  {
            isCleanAction =false;
          }

        } else

        if (actionSetOnFocusLost && !isCleanAction) {

          // One suppressed focus loss is used up here without firing the action.
          if (isDisableFocusTrigger) {
            setDisableFocusTrigger(false);
            return;
          }


          // The visible cursor marks a loss not yet handled; hiding it makes repeated losses fire
          // once until focus returns, and a tag without gn:act_setOnFocusLost fires nothing.
          if (editText.isCursorVisible()) {

          editText.setCursorVisible(false);
          Action2 action = new Action2("gn:act_setOnFocusLost", StringHelper.getMapValueTrimmed("gn:act_setOnFocusLost", getTag()));

          if (action.getValue() != null)
          globalEvent.resolveAction(action, GnEditText.this);
           if (isCleanAction)  {
             isCleanAction =false;
           }
          }
        }
      }
    }

  }

  @Override
  public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> list) {
    this.validationDefinitions = list;
  }

  @Override
  @NotNull
  public List<ValidationDefinition> getValidationDefinitions() {
    return validationDefinitions;
  }

  @Override
  @NotNull
  public View getValidatedView() {
    return this;
  }

  public boolean isFocusableWidget() {

    return focusable;

  }

  public boolean isCleanAction() {
    return isCleanAction;
  }

  public void setCleanAction(boolean cleanAction) {
    isCleanAction = cleanAction;
  }

  class DefaultOnClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      // Matches the button by the default layout id, or by the custom layout's id for
      // enEditTextButton.
      if (v.getId() == R.id.enEditTextButton ||
              (allIds!= null && v.getId() == ViewUtils2.getIdByName("@+id/"+ EDITTEXT_BUTTON, allIds))
              ) {
        if (qrServiceLauncher != null) {
          // Only QR widgets react; the scan starts only when requestPermissions for the camera
          // with code 1022 returns true, with the torch first if gn:qrAutoEnableTorch was set.
          if (PermissionUtils.requestPermissions(1022, new String[]{Manifest.permission.CAMERA})) {
            ((LayoutActivity)context).setQrService(qrServiceLauncher);
            if (isQrTorchEnabled) {
              qrServiceLauncher.setTorchEnabled(true);
            }
            qrServiceLauncher.start();
          }
        }
      }
    }
  }

  private class OnGeoSpinnerChange implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> view, View arg1, int arg2, long arg3) {

      // The chosen address replaces the field's text, and the container is set to full width and
      // wrap-content height.
      editText.setText((CharSequence) multipleAddressSpinner.getSelectedItem());

      if (GnEditText.this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams trueparams = (LinearLayout.LayoutParams)  GnEditText.this.getLayoutParams();
        trueparams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        trueparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        GnEditText.this.setLayoutParams(trueparams);
      } else if (GnEditText.this.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
        RelativeLayout.LayoutParams trueparams = (RelativeLayout.LayoutParams)  GnEditText.this.getLayoutParams();
        trueparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        trueparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        GnEditText.this.setLayoutParams(trueparams);
      } else {
        ViewGroup.LayoutParams trueparams = GnEditText.this.getLayoutParams();
        trueparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        trueparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        GnEditText.this.setLayoutParams(trueparams);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  }


  class NfcScanListener implements ServiceResultListener {

    @Override
    public void onServiceResult(ServiceResult result) {

      // Results are ignored while frozen or off screen, and yield to another focused NFC widget.
      NfcScanResult list = (NfcScanResult) result.getPayload();
      String adta = StringHelper.getMapValueTrimmed("android:id",getTag());
      if (isNoServiceOnUpdate()) return;

      if (!isDisplayedOnScreen) return;

      if (((LayoutActivity) context).lastLayoutName != null) {
        int idn = ViewUtils2.getIdByName(((LayoutActivity) context).lastLayoutName, ((LayoutActivity) context).getScreenIds());
      }
      int id = getId();

      if (chkIfAnyNfcWidgetHasFocus() && !editText.isFocused() ) {
        return;
      }

      // The scan is taken when there is no next target, when this is the start screen and no
      // target is set, when the activity's target names this widget, or when the field is focused.
      if (nfcNextTarget == null || (isNfcStartScreen && ((LayoutActivity) context).lastLayoutName == null) ||
              (((LayoutActivity) context).lastLayoutName != null && (ViewUtils2.getIdByName(((LayoutActivity) context).lastLayoutName, ((LayoutActivity) context).getScreenIds()) == getId())) || editText.isFocused()) {

      nfcScanDone = true;
      if (isNfcStartScreen) {
        isNfcStartScreen = false;
      }


      // Embedded mode writes the tag's embedded content, or empty text when there is none;
      // otherwise the plain content.
      if (nfcContentType != null && nfcContentType.equals(NFC_CONTENT_EMBEDDED)) {
        if (list.getEmbeddedContent() != null) {
          editText.setText((list.getEmbeddedContent()));
          String attrId = StringHelper.getMapValueTrimmed("android:id", getTag());
          attrId.contains("serial_number");

        }  else {
          editText.setText("");
        }
      } else {
        editText.setText((list.getContent()));
      }

      // The NFC action always carries the plain content, and the back-press flag is cleared before
      // it runs.
      if (globalEvent != null) {
        if (StringHelper.hasMapKey("gn:act_setOnNfc", GnEditText.this.getTag())) {
          Action2 action = new Action2("gn:act_setOnNfc",list.getContent() );
          ((LayoutActivity)context).clearBackPressedFlag();
          globalEvent.resolveAction(action, GnEditText.this);
        }
      }
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "NFC READ : " + list.getContent() + "WIDGET: "+ GnEditText.this.getTag() );

      }

      // After the last entry of a sequence, focus leaves the NFC widget and the next target is
      // handed to the activity.
      if  (((LayoutActivity)context).isLastNfcEntry) {
        clearFocusOnNfcWidget();
        setNextNfcTargetWidget();
      }
    }
  }
  class WiFiLocationListener implements ServiceResultListener {
    @Override
    public void onServiceResult(ServiceResult result) {
              if (GnEditText.this.isDisplayedOnScreen) {
                  // Each access point becomes one line "ssid;bssid;level", so one network gives
                  // "ssidA;bssidA;-60\n"; the field and the gn:act_setOnWiFi action get the same
                  // text.
                  AbstractCollection aps = (ApScanList) result.getPayload(); // contains wifi scan data
                if (aps!=null) {
                  String title="";

                  for (AccessPoint ac:(AbstractCollection<AccessPoint>) aps) {
                    title=title+ac.ssid+";"+ac.bssid+";"+ac.level+"\n";
                  }
                 editText.setText(title);
                 if (globalEvent!=null)
                  if(StringHelper.hasMapKey("gn:act_setOnWiFi",getTag())){
                    Action2 action=new Action2("gn:act_setOnWiFi",  title);
                    globalEvent.resolveAction(action, GnEditText.this);
                  }
                }
        }
    }
  }

  class BLELocationListener implements ServiceResultListener {

    @Override
    public void onServiceResult(ServiceResult result) {
              if (GnEditText.this.isDisplayedOnScreen) {
                  AbstractCollection aps = (DeviceList) result.getPayload();
                if (aps!=null) {
                  String title="";
                  for (beacon.DeviceInfo ac:(AbstractCollection<beacon.DeviceInfo>) aps) {
                    // One line per device: "name;address;rssi;txPower".
                    title=title+ac.name+";"+ac.address+";"+ac.rssi+";"+ac.txPower+"\n";
               }
               editText.setText(title);
                if (globalEvent!=null)
                  if(StringHelper.hasMapKey("gn:act_setOnBLE",getTag())){
                    Action2 action=new Action2("gn:act_setOnBLE",  title);
                    globalEvent.resolveAction(action, GnEditText.this);
                  }
             }
          }
    }
  }

  class BTLocationListener implements ServiceResultListener {

    @Override
    public void onServiceResult(ServiceResult result) {

                  if (GnEditText.this.isDisplayedOnScreen) {
                  AbstractCollection aps = (ScanResultList) result.getPayload();
                  if (aps!= null) {
                    String title="";
                    for (ScanEntry ac:(AbstractCollection<ScanEntry>) aps) {
                        // One line per device: "name;address;rssi".
                        title=title+ac.name+";"+ac.address+";"+ac.rssi+"\n";
                      }
                    editText.setText(title);
                    if (globalEvent!=null)
                      if(StringHelper.hasMapKey("gn:act_setOnBT",getTag())){
                        Action2 action=new Action2("gn:act_setOnBT",  title);
                        globalEvent.resolveAction(action, GnEditText.this);
                      }
               }
            }

      }
  }

  class GSMLocationListener implements ServiceResultListener {

    @Override
    public void onServiceResult(ServiceResult result) {
              if(GnEditText.this.isDisplayedOnScreen) {

                  AbstractCollection aps = (CellList) result.getPayload();
                if (aps!= null) {
                  String title="";
                  for (CellRecord ac:(AbstractCollection<CellRecord>) aps) {
                        // One line per cell: "cellId;lac;signal".
                        title=title+ac.cellId+";"+ac.lac+";"+ac.signal+"\n";
                      }
               editText.setText(title);
                if (globalEvent!=null)
                  if(StringHelper.hasMapKey("gn:act_setOnGSM",getTag())){
                    Action2 action=new Action2("gn:act_setOnGSM",  title);
                    globalEvent.resolveAction(action, GnEditText.this);
                  }
            }
      }
    }
  }
  private void setupEditTextPadding() {

    // Adds to the field's current padding once: a left of 8 on a field with 10 gives 18.
    if (editTextPadding!= null && !isPaddingSet) {
      for(int i=0;i<editTextPadding.length;i++) {
        if (editTextPadding[i] == null) {
          editTextPadding[i] = 0;
        }
      }
      editText.setPadding(editText.getPaddingLeft()+editTextPadding[0],editText.getPaddingTop()+editTextPadding[1],editText.getPaddingRight()+editTextPadding[2],editText.getPaddingBottom()+editTextPadding[3]);
      isPaddingSet=true;
    }
  }

  private void savePaddings() {
    // Captures the field's padding so restorePaddings can put it back.
    paddingTop = editText.getPaddingTop();
    paddingLeft = editText.getPaddingLeft();
    paddingRight = editText.getPaddingRight();
    paddingBottom = editText.getPaddingBottom();
  }

  private void restorePaddings() {
    editText.setPadding(paddingLeft,paddingTop ,paddingRight,paddingBottom);
  }


  private void setupImeListener() {
    // Installed only when the tag has gn:imeOptions, and only if the field is not itself an
    // editor-action listener.
    if(StringHelper.hasMapKey("gn:imeOptions",getTag())){

      if (!(editText instanceof TextView.OnEditorActionListener)) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Each action reacts to its IME action id or, when its gn:imeAction* key exists, to an
            // Enter key-down.
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && StringHelper.hasMapKey("gn:imeActionGo", getTag())) ) {
              String action = null;
              if (StringHelper.hasMapKey("gn:imeActionGo", getTag())) {
                action = StringHelper.getMapValueTrimmed("gn:imeActionGo", getTag());
              }
              if (action != null){
                Action2 toLayoutClick = new Action2("gn:act_toLayoutClick",action );
                // Go resolves gn:act_toLayoutClick with the gn:imeActionGo value.
                globalEvent.resolveAction(toLayoutClick, GnEditText.this);
              }
            } else if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && StringHelper.hasMapKey("gn:imeActionNext", getTag())) ) {

              String vals = StringHelper.getMapValueTrimmed("gn:imeActionNext", getTag());
              switch (vals != null ? vals : "")
              {
                case "FOCUS_DOWN":
                  setImeActionNext(FOCUS_DOWN);
                  break;
                case "FOCUS_LEFT":
                  setImeActionNext(FOCUS_LEFT);
                  break;
                case "FOCUS_RIGHT":
                  setImeActionNext(FOCUS_RIGHT);
                  break;
                case "FOCUS_FORWARD":
                  setImeActionNext(FOCUS_FORWARD);
                  break;
                case "FOCUS_UP":
                  setImeActionNext(FOCUS_UP);
                  break;
                case "FOCUS_BACKWARD":
                  setImeActionNext(FOCUS_BACKWARD);
                  break;
                default:
                  setImeActionNext(-1);
                  break;
              }
              // A missing or unknown direction returns false so the default Next handling runs;
              // otherwise focusSearch from this container picks the next view, and only a TextView
              // gets focus.
              if (imeActionNext != -1) {

                View nextView= focusSearch(imeActionNext);

                if (nextView instanceof TextView) {
                  TextView nextTextView = (TextView) nextView;
                    if (nextTextView!= null) {
                      nextTextView.requestFocus();
                      if (nextTextView instanceof EditText) {
                        ((EditText)nextTextView).setCursorVisible(true);

                      }
                  }
                }

              } else {
                return false;
              }
            } else if (actionId == EditorInfo.IME_ACTION_SEND ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && StringHelper.hasMapKey("gn:imeActionSend", getTag())) ) {
              String action = null;
              if (StringHelper.hasMapKey("gn:imeActionSend", getTag())) {
                action = StringHelper.getMapValueTrimmed("gn:imeActionSend", getTag());
              }
              if (action != null )
              {
                // Send and Done both resolve gn:act_setClick with the value of their own key.
                Action2 setClick = new Action2("gn:act_setClick",action);
                globalEvent.resolveAction(setClick, GnEditText.this);
              }
            } else if (actionId == EditorInfo.IME_ACTION_DONE ||  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && StringHelper.hasMapKey("gn:imeActionDone", getTag())) ) {
              if (StringHelper.hasMapKey("gn:imeActionDone", getTag())) {
                String action = null;
                action = StringHelper.getMapValueTrimmed("gn:imeActionDone", getTag());
                if (action != null)
                {
                  Action2 setClick = new Action2("gn:act_setClick",action);
                  globalEvent.resolveAction(setClick, GnEditText.this);
                }
              }
            }
            // Every other handled case consumes the event.
            return true;
          }

        });
      }
    }
  }

  private void setupImeOptionsMap() {
    // Built once, on the first setImeOptions call.
    if (imeOptionsMap == null) {
      imeOptionsMap = new HashMap();
      imeOptionsMap.put(IME_GO, EditorInfo.IME_ACTION_GO);
      imeOptionsMap.put(IME_SEND, EditorInfo.IME_ACTION_SEND);
      imeOptionsMap.put(IME_NEXT, EditorInfo.IME_ACTION_NEXT);
      imeOptionsMap.put(IME_DONE, EditorInfo.IME_ACTION_DONE);
    }
  }


  /** Shows a hidden spinner that lets the user choose one of several found addresses. */
  private void showMultipleAddressResult(String result) {

    // "A|||B|||C" splits into three addresses.
    this.splitAddresses = result.split("\\|\\|\\|");

    if (multipleAddressSpinner != null) {
      // The same result as the current spinner only fills the first address back into an empty
      // field and shows the button.
      if (result.equals(multipleAddressSpinner.getTag())) {
        if (editText.getText().length() == 0) {
          button.setVisibility(View.VISIBLE);
          multipleAddressSpinner.setSelection(0, false);
          editText.setText(splitAddresses[0]);
        }
        return;
      }
    }

    if (button.getVisibility() != View.VISIBLE) {
      button.setText(ResourceManager.getInstance().getStringForApp("@string/$gnEditTextChooseLocation"));
      button.setVisibility(View.VISIBLE);
      // 50 dp in pixels; at a density of 2.0 this gives 100.
      buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
      button.setHeight(buttonHeight);
    }

    // A new zero-sized, invisible spinner is added for each new result; the button opens its
    // dropdown with performClick.
    multipleAddressSpinner = new Spinner(context);
    multipleAddressSpinner.setTag(result);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            0);

    this.addView(multipleAddressSpinner,params);
    multipleAddressSpinner.setVisibility(View.INVISIBLE);

    ArrayAdapter<CharSequence> adapter = new ArrayAdapter(context, R.layout.lst_item_choose_location, android.R.id.text1, this.splitAddresses);
    multipleAddressSpinner.setAdapter(adapter);


    multipleAddressSpinner.setOnItemSelectedListener(new OnGeoSpinnerChange());

    if (button != null) {
      button.setOnClickListener(view -> multipleAddressSpinner.performClick());

      }

  }



  public void setisMasked(boolean checked) {
    // false is ignored, so masking cannot be switched off here.
    if (checked) {
      isMasked = checked;
    }
  }

  public void setAutoLoadLocation(boolean isAutoLoadLocation) {
    this.isAutoLoadLocation = isAutoLoadLocation;
  }

  public DtPointer getDbPointer() {
    return dbPointer;
  }

  public void setDbPointer(DtPointer dbPointer) {
    this.dbPointer = dbPointer;
  }

  public DtPhoneNumbers getDbPhoneNumbers() {
    return dbPhoneNumbers;
  }

  public void setDbPhoneNumbers(DtPhoneNumbers dbPhoneNumbers) {
    this.dbPhoneNumbers = dbPhoneNumbers;
  }

  public DtEmail getDbEmails() {
    return dbEmails;
  }

  public void setDbEmails(DtEmail dbEmails) {
    this.dbEmails = dbEmails;
  }

  public String getDbRowId() {
    return dbRowId;
  }

  public void setDbRowId(String dbRowId) {
    this.dbRowId = dbRowId;
  }

  public boolean isDisableFocusTrigger() {
    return isDisableFocusTrigger;
  }

  public void setDisableFocusTrigger(boolean disableFocusTrigger) {
    isDisableFocusTrigger = disableFocusTrigger;
  }

  public void setDisplayedOnScreen(boolean isDisplayedOnScreen) {
    this.isDisplayedOnScreen = isDisplayedOnScreen;
  }

  public int getNumberOfDecimalDigits() {
    return numberOfDecimalDigits;
  }

  public void setNumberOfDecimalDigits(int numberOfDecimalDigits) {
    this.numberOfDecimalDigits = numberOfDecimalDigits;
  }

  // Name of the next view in an NFC sequence; setNextNfcTargetWidget copies it to the activity
  // after a scan.
  private String nfcNextTarget = null;

  public void setNfcSequence (String nextTarget) {
    nfcNextTarget = nextTarget;
  }

  public String getNextNfcTarget() {
    return nfcNextTarget;
  }

  public int getNfcIntSequence() {
    return nfcIntSequence;
  }

  public String getNfcSoundPathAssets() {
    return nfcSoundPathAssets;
  }

  public boolean isNfcActionLostFocus() {
    return nfcActionLostFocus;
  }

  public boolean isActionSetOnFocusLost() {
    return actionSetOnFocusLost;
  }

  public String getDecimalFormat() {
    return decimalFormat;
  }

  public void setGetPointerValue(boolean getPointerValue) {
    isGetPointerValue = getPointerValue;
  }

  public boolean isGetPointerValue() {
    return isGetPointerValue;
  }

  public String getHint() {
    return hint;
  }

  public Spinner getAddressSpinner() {
    return multipleAddressSpinner;
  }

  public Button getButton() {
    return button != null ? button : null;
  }

  public boolean getShowAddress() {
    return showAddress;
  }

  public int gets_sourceType() {
    return sourceType;
  }

  public boolean isAutoAdjustHeight() {
    return autoAdjustHeight;
  }

  private boolean autoAdjustHeight = false;

  // Sets the flag to true; nothing here clears it.
  public void setAutoAdjustHeight() {
    autoAdjustHeight = true;
  }

  public void setImeActionNext(int focusDirection) {
    imeActionNext = focusDirection;
  }

  public void setAutoloadTimestamp(boolean autoloadTimestamp) {
    isAutoloadTimestamp = autoloadTimestamp;
  }

  public void setContinuousLocationService (boolean continuousLocationService) {
    isContinuousLocationService = continuousLocationService;
  }

  public void setTrimDecimalPlaces(boolean t) {
   this.trimDecimalPlaces = t;
  }
}
