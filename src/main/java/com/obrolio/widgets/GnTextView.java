/*
 * Displays a typed value as text in layouts built by XmlLayoutInflater, and reads the text back as
 * a typed value. The inflater passes gn: attributes to invokeObrolioMethod. That method sets flags
 * and formats (decimal, date-time, gravity, style, letter spacing) that later steer how setData
 * turns a GnValue into HTML-parsed text. getData parses the shown text back according to the
 * gn:dataType tag. When gn:showCurrentDate or gn:showCurrentTime is given, setupWidget or backLoad
 * start a Handler loop that pushes the current date and/or time through setData each second until
 * removeWidget clears isDisplayedOnScreen. The view's tag is read throughout as a map of layout
 * attributes.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.actions.ActionRunner;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnResetWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import app.util2.DateUtils2;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.ShortcutHelper;
import app.util2.StringHelper;

import column.definition.DataTypeRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GnTextView extends AppCompatTextView implements GnWidgetLifeCycle, GnWidgetDataChanges, GnLanguageChange, GnWidgetUIChanges, GnResetWidget {
    private static final String TAG = GnTextView.class.getName();
    /**
     * Default cap on the characters setData passes to setText; longer text is cut before HTML
     * parsing.
     */
    static final int MAX_LENGTH = 100000;
    /**
     * Set by createView from layoutConfiguration(), which returns null in this class.
     */
    Map layoutConfigurationMap;
    /**
     * Controls the max length of displayed text.
     */
    public int customMaxLength = MAX_LENGTH;
    /**
     * Maps android:autoLink tag values to Linkify masks; filled once by the static block and only
     * read afterwards.
     */
    private static HashMap<String, Integer> autoLinkMap = new HashMap<>();
    /**
     * Set by setupWidget and backLoad and cleared by removeWidget; the date-time loop reschedules
     * itself only while this is true.
     */
    boolean isDisplayedOnScreen = false;
    private boolean isBlinking = false;
    /**
     * Pattern handed to DtNumber.setFormat for NUMBER values in setData; gn:s_decimalFormat
     * replaces it, and onLanguageChange re-renders numbers with it.
     */
    String decimalFormat = "0.00";
    /**
     * Set by gn:showCurrentDate; together with showCurrentTime it decides whether the clock shows
     * a DtDateTime, DtDate or DtTime.
     */
    private boolean showCurrentDate = false;
    private boolean showCurrentTime = false;
    /**
     * Pattern for DateUtils2.formatDate on DATETIME, DATE and TIME values; null shows the raw
     * value as a string instead.
     */
    String dateTimeFormat = null;
    /**
     * Holds the Handler from the latest runDateTimeShowing call; each call replaces it with a new
     * one.
     */
    Handler dateTimeUpdater = null;
    String inputFieldWidget = null;
    private Integer defaultTextColor = null;

    /**
     * Used by the clock, which casts it to Activity to post to the UI thread, so it must be an
     * Activity once the clock runs.
     */
    private Context context;
    private int orientation;

    public GnTextView(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * Marks the view as shown again and restarts the clock at once if a date or time flag is set;
     * unlike setupWidget, it does not reapply auto-linking.
     */
    @Override
    public void backLoad() {
        isDisplayedOnScreen = true;
        runDateTimeShowing(0);
    }

    static {
        autoLinkMap.put("web", Linkify.WEB_URLS);
        autoLinkMap.put("email", Linkify.EMAIL_ADDRESSES);
        autoLinkMap.put("phone", Linkify.PHONE_NUMBERS);
        autoLinkMap.put("map", Linkify.MAP_ADDRESSES);
        autoLinkMap.put("all", Linkify.ALL);
    }

    /**
     * Reads android:autoLink from the tag map and adds the matching Linkify mask to the text
     * present at call time. Values other than web, email, phone, map and all are ignored.
     */
    private void autoLink() {
        if (this.getTag() != null && StringHelper.hasMapKey("android:autoLink", getTag())) {
            if (autoLinkMap.containsKey(StringHelper.getMapValueTrimmed("android:autoLink", getTag()))) {
                Linkify.addLinks(this, autoLinkMap.get(StringHelper.getMapValueTrimmed("android:autoLink", getTag())));
            }
        }
    }

    public void createView() {
        layoutConfigurationMap = layoutConfiguration();
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    public static SpannableString getTextWithLetterSpacing(CharSequence text, String letterSpacing) {
        float percentage;
        if (!NumberUtils2.isDecimal(letterSpacing)) {
            return null;
        } else if (letterSpacing.equals("0")) {
            return new SpannableString(text);
        }
        percentage = Float.valueOf(letterSpacing) * 20;

        SpannableString finalText;
        if (!(text instanceof SpannableString)) {
            // Checked only after the spacing, so an invalid spacing returns null before the text
            // is looked at.
            if (text == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                builder.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    builder.append("\u00A0");
                }
            }
            String lastText = builder.toString();
            finalText = new SpannableString(lastText);
        } else {
            finalText = (SpannableString) text;
        }
        // Starts at 1 and steps by 2, so only the inserted separators are scaled, not the letters.
        for (int i = 1; i < finalText.length(); i += 2) {
            try {
                finalText.setSpan(new ScaleXSpan((1 + percentage) / 10),
                        i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException expt) {
                expt.printStackTrace();
            }
        }
        return finalText;
    }


    /**
     * Reads the displayed text back according to gn:dataType. No tag means text; a tag missing
     * from DataTypeRegistry.columnDefinitions shows a warning dialog and returns null. Text is
     * trimmed. For number, commas become dots, so "3,5" gives DtNumber 3.5, and non-decimal text
     * gives null. Any other registered type also returns null, since only text and number are
     * built.
     */
    @Override
    public GnValue getData() {
        String gnDataTypeTag = StringHelper.getMapValueTrimmed("gn:dataType", getTag());
        if (gnDataTypeTag != null) {
            if (!DataTypeRegistry.columnDefinitions.containsKey(gnDataTypeTag)) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + getTag().toString());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
                return null;
            }
        } else {
            gnDataTypeTag = "text";
        }


        GnValue data = null;
        if (gnDataTypeTag.equals("text")) {
            data = new DtText(getText().toString().trim());
        } else if (gnDataTypeTag.equals("number")) {
            String tmpText = getText().toString().trim().replace(",", ".");
            if (NumberUtils2.isDecimal(tmpText)) {
                data = new DtNumber(new Double(tmpText));
            }
        }
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "(id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + this.getDataType() + "): " + data);
        return data;
    }

    /**
     * No gn:dataType tag means TEXT; otherwise the tag is looked up with
     * DataType.getDataTypeByValue, without the registry check that getData makes.
     */
    @Override
    public DataType getDataType() {
        DataType gnDataType = null;
        String gnDataTypeTag = StringHelper.getMapValueTrimmed("gn:dataType", getTag());
        if (gnDataTypeTag != null) {
            gnDataType = DataType.getDataTypeByValue(gnDataTypeTag);
        } else {
            gnDataType = DataType.TEXT;
        }
        return gnDataType;

    }


    /**
     * Applies one gn: attribute from the inflater, returning true when the name is handled and
     * false otherwise. gn:letterSpacing is only claimed here; its value is read from the tag while
     * gn:s_text is applied, so it only takes effect together with gn:s_text.
     */
    @Override
    public boolean invokeObrolioMethod(String appName, View widget, String name, String rawValue, XmlLayoutInflater inflater) {

        switch (name) {
            // Only sets the flag; the clock starts when setupWidget or backLoad calls
            // runDateTimeShowing.
            case "gn:showCurrentDate": {
                showCurrentDate = true;
                return true;
            }
            case "gn:showCurrentTime": {
                showCurrentTime = true;
                return true;
            }
            case "gn:s_gravity": {
                GnTextView.this.sets_Gravity(new SpannableStringBuilder(rawValue));
                return true;
            }
            case "gn:letterSpacing": {
                return true;
            }
            case "gn:s_text": {
                // rawValue is first resolved as a string resource of the app. If that yields a
                // string, it is parsed as HTML; otherwise rawValue itself is parsed.
                String i18Text = ResourceManager.getInstance().loadString(new ObrolioApp(appName), rawValue);
                Spanned spannedText = null;
                if (i18Text != null) {
                    spannedText = Html.fromHtml(i18Text);
                }
                if (spannedText == null) {
                    spannedText = Html.fromHtml(rawValue);
                }
                if (StringHelper.hasMapKey("gn:letterSpacing", getTag())) {
                    String letterSpacing = StringHelper.getMapValueTrimmed("gn:letterSpacing", getTag());
                    // From API 25 (N_MR1) the native letter spacing is used. There, a non-decimal
                    // value leaves both text and spacing unset.
                    if (ShortcutHelper.isSdkAtLeast(Build.VERSION_CODES.N_MR1)) {
                        if (NumberUtils2.isDecimal(letterSpacing)) {
                            GnTextView.this.sets_Text((SpannableStringBuilder) spannedText);
                            this.setLetterSpacing(Float.valueOf(letterSpacing));
                        }
                    } else {
                        // Below N_MR1, the helper inserts separators between the characters and
                        // widens them. If the helper returns null, the text is not
                        // set.
                        SpannableString ciao = getTextWithLetterSpacing(spannedText.toString(), letterSpacing);
                        if (ciao != null) {
                            super.setText(ciao, TextView.BufferType.SPANNABLE);
                        }
                    }
                } else
                    GnTextView.this.sets_Text((SpannableStringBuilder) spannedText);
                return true;
            }
            // Used by later setData calls for date and time values; text already shown is not
            // re-rendered.
            case "gn:dateTimeFormat": {
                this.dateTimeFormat = rawValue;
                return true;
            }
            case "gn:s_decimalFormat": {
                GnTextView.this.setdecimalFormat(new SpannableStringBuilder(rawValue));
                return true;
            }
            case "gn:s_textStyle": {
                GnTextView.this.sets_textStyle(new SpannableStringBuilder(rawValue));
                return true;
            }
            case "gn:inputFieldWidget": {
                this.inputFieldWidget = rawValue;
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Clears any error, then re-renders locale-dependent text. A NUMBER widget passes its own text
     * through getData and setData so the current decimal format is applied again. An android:text
     * tag is resolved again as a string resource and shown as HTML; when both apply, it overwrites
     * the number. The tag must be a HashMap for the cast.
     */
    @Override
    public void onLanguageChange() {
        this.setError(null);
        HashMap map = (HashMap) getTag();
        String gnDataTypeTag = StringHelper.getMapValueTrimmed("gn:dataType", map);
        DataType gnDataType = null;
        if (gnDataTypeTag != null) {
            gnDataType = DataType.getDataTypeByValue(StringHelper.getMapValueTrimmed("gn:dataType", map));
        }
        if (gnDataType == DataType.NUMBER) {
            GnTextView.this.setData(GnTextView.this.getData());
        }

        String androidText = (String) map.get("android:text");
        if (androidText != null) {
            GnTextView.this.setText(Html.fromHtml(ResourceManager.getInstance().getStringForApp(androidText)));
        }
    }

    /**
     * Restores the color captured by the first setTextColor call; does nothing if the color was
     * never changed.
     */
    @Override
    public void resetWidget() {
        if (defaultTextColor != null) {
            this.setTextColor(defaultTextColor);
        }
    }

    /**
     * Turns a GnValue into display text by its data type and shows it parsed as HTML. A null value
     * or null type clears the view. Invalid TEXT, NUMBER, IBEACON or COUNTER values, an empty
     * phone list and unhandled types set text to null, which leaves the current display untouched.
     * A null date, time, datetime, pointer or lookup keeps the initial empty string and so clears
     * the view. Returns false on every path.
     */
    @Override
    public boolean setData(GnValue gnValue) {
        if (gnValue == null)
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
        else
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + gnValue.getDataType() + "): " +  gnValue.toString());
        String text = "";
        if (gnValue != null && gnValue.getDataType() != null) {
            switch (gnValue.getDataType()) {
                case TEXT:
                    if (InstanceUtils.checkIfValueIsValid(gnValue, DtText.class))
                        text = gnValue.getValue(DtText.class).getText();
                    else
                        text = null;
                    break;
                case NUMBER: {
                    if (InstanceUtils.checkIfValueIsValid(gnValue, DtNumber.class)) {
                        gnValue.getValue(DtNumber.class).setFormat(this.decimalFormat);
                        text = gnValue.getValue(DtNumber.class).toString();
                    } else
                        text = null;
                    break;
                }
                case GPS: {
                    double latitude = gnValue.getValue(DtGps.class).getLatitude();
                    double longitude = gnValue.getValue(DtGps.class).getLongitude();
                    // Joined as latitude,longitude, for example 45.1,7.6.
                    text = latitude + "," + longitude;
                    break;
                }
                case PHONENUMBERS: {
                    List phoneNumberList = gnValue.getValue(DtPhoneNumbers.class).getPhoneNumbers();
                    if (phoneNumberList.size() == 0) {
                        text = null;
                    } else {
                        // Only the first phone number in the list is shown.
                        PhoneNumber phoneNumber = (PhoneNumber) phoneNumberList.get(0);
                        text = phoneNumber.getPhoneNumber();
                    }
                    break;
                }
                case DATETIME: {
                    if (gnValue.getValue(DtDateTime.class) == null) {
                        break;
                    }
                    if (this.dateTimeFormat != null) {
                        text = DateUtils2.formatDate(gnValue.getValue(DtDateTime.class).getDateTime(), this.dateTimeFormat, null, null);
                    } else {
                        text = String.valueOf(gnValue.getValue(DtDateTime.class).getDateTime());
                    }
                    break;
                }
                case DATE: {
                    if (gnValue.getValue(DtDate.class) == null) {
                        break;
                    }
                    if (this.dateTimeFormat != null) {
                        text = DateUtils2.formatDate(gnValue.getValue(DtDate.class).getDate(), this.dateTimeFormat, null, null);
                    } else {
                        text = String.valueOf(gnValue.getValue(DtDate.class).getDate());
                    }
                    break;
                }
                case TIME: {
                    if (gnValue.getValue(DtTime.class) == null) {
                        break;
                    }
                    if (this.dateTimeFormat != null) {
                        text = DateUtils2.formatDate(gnValue.getValue(DtTime.class).getTime(), this.dateTimeFormat, null, null);
                    } else {
                        text = String.valueOf(gnValue.getValue(DtTime.class).getTime());
                    }
                    break;
                }
                case POINTER: {
                    if (gnValue.getValue(DtPointer.class) != null)
                        text = gnValue.getValue(DtPointer.class).getValueAsString();
                    break;
                }
                case LOOKUP: {
                    if (gnValue.getValue(DtLookup.class) != null)
                        text = gnValue.getValue(DtLookup.class).getValueAsString();
                    break;
                }
                case IBEACON:
                    if (InstanceUtils.checkIfValueIsValid(gnValue, DtIBeacon.class))
                        text = String.valueOf(((DtIBeacon) gnValue).getIBeacon());
                    else
                        text = null;
                    break;
                case COUNTER:
                    if (InstanceUtils.checkIfValueIsValid(gnValue, DtCounter.class)) {
                        text = Long.toString(gnValue.getValue(DtCounter.class).getLongNumber());
                    } else
                        text = null;
                    break;
                case ENUM:
                    DtEnum enumData = gnValue.getValue(DtEnum.class);
                    text = enumData.getCurrentLocalizedValue();
                    break;
                default:
                    text = null;
            }

            if (text != null) {
                // The cut happens before HTML parsing, so the limit counts markup characters:
                // "<b>hi</b>" counts as 9, not 2.
                this.setText(Html.fromHtml(text.length() > customMaxLength ? text.substring(0, customMaxLength) : text));
            }
        } else {
            GnTextView.this.setText("");
        }
        return false;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {

    }


    /**
     * Accepts angles from -90 to 90 inclusive. It attaches a RotateAnimation whose start and end
     * angle are both the given angle, pivoting on the view centre and repeating endlessly, instead
     * of using the View rotation property. Other angles only show a warning dialog.
     */
    @Override
    public void setRotation(float angle) {
        if (angle <= 90 && angle >= -90) {
            RotateAnimation rotate = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            rotate.setRepeatMode(RotateAnimation.RESTART);
            this.setAnimation(rotate);
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, this.getClass().getName() + ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnImageViewErrorInvalidAngle"));
        }
    }

    @Override
    public void setTextColor(int color) {
        // Records the color in effect before the first override; null means nothing has been
        // recorded yet. resetWidget restores this color.
        if (this.defaultTextColor == null) {
            this.defaultTextColor = this.getTextColors().getDefaultColor();
        }
        super.setTextColor(color);
    }

    /**
     * A null builder keeps the current format.
     */
    public void setdecimalFormat(SpannableStringBuilder ssb) {
        if (ssb != null) {
            this.decimalFormat = ssb.toString();
        }
    }

    /**
     * Recognises exactly four case-sensitive values: CENTER_HORIZONTAL, top|left, bottom, and
     * bottom|center in either order. Anything else leaves the gravity unchanged.
     */
    public void sets_Gravity(SpannableStringBuilder ssb) {
        String value = ssb.toString();
        if (value.equals("CENTER_HORIZONTAL")) {
            this.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (value.equals("top|left")) {
            this.setGravity(Gravity.TOP | Gravity.LEFT);
        } else if (value.equals("bottom")) {
            this.setGravity(Gravity.BOTTOM);
        } else if (value.equals("bottom|center") || value.equals("center|bottom")) {
            this.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        }
    }


    /**
     * A null builder clears the text.
     */
    public void sets_Text(SpannableStringBuilder ssb) {
        if (ssb != null)
            this.setText(ssb);
        else
            this.setText("");
    }

    /**
     * Only bold, boldItalic and italic change the typeface; setTypeface with a null typeface
     * switches to the default family in that style. Other values, including normal, change
     * nothing.
     */
    public void sets_textStyle(SpannableStringBuilder ssb) {
        if (ssb != null) {
            String value = ssb.toString();
            if (value.equals("bold")) {
                this.setTypeface(null, Typeface.BOLD);
            } else if (value.equals("boldItalic")) {
                this.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (value.equals("italic")) {
                this.setTypeface(null, Typeface.ITALIC);
            }
        }
    }

    /**
     * Marks the view as shown, links the text according to android:autoLink, and starts the clock
     * with no delay if a date or time flag is set.
     */
    @Override
    public void setupWidget() {
        isDisplayedOnScreen = true;
        autoLink();
        runDateTimeShowing(0);
    }

    public void setAutoLink(SpannableStringBuilder ssb) {
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    public void setBlinking(boolean blinking) {
        isBlinking = blinking;
    }


    /**
     * Returns null, so createView leaves layoutConfigurationMap null.
     */
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Clearing the flag stops the clock: a tick already posted still runs, but does not reschedule
     * itself.
     */
    @Override
    public void removeWidget() {
        isDisplayedOnScreen = false;
    }

    /**
     * Appending is not supported here and reports false.
     */
    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object o) {

    }

    public boolean isDisplayedOnScreen() {
        return isDisplayedOnScreen;
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    /**
     * These static accessors give the clock runnable this view's context, flags and rescheduling.
     */
    static Context getViewContext(GnTextView textView) {
        return textView.context;
    }

    static boolean isShowCurrentDate(GnTextView textView) {
        return textView.showCurrentDate;
    }

    static boolean isShowCurrentTime(GnTextView textView) {
        return textView.showCurrentTime;
    }

    static void scheduleDateTimeShowing(GnTextView textView, int delay) {
        textView.runDateTimeShowing(delay);
    }

    /**
     * Does nothing unless a date or time flag is set. Otherwise it posts a task after delay ms on
     * a new Handler bound to the calling thread's looper. The task builds a DtDateTime when both
     * flags are set, or else a DtDate or DtTime, from the current millis. It hands that value to
     * setData on the UI thread through the Activity context, then reschedules itself at 1000 ms.
     */
    private void runDateTimeShowing(int delay) {
        if (showCurrentDate || showCurrentTime) {
            dateTimeUpdater = new Handler();
            dateTimeUpdater.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isShowCurrentDate(GnTextView.this) && isShowCurrentTime(GnTextView.this)) {
                        final GnValue finalValue = new DtDateTime(System.currentTimeMillis());
                        ((Activity) getViewContext(GnTextView.this)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GnTextView.this.setData(finalValue);
                            }
                        });
                    } else if (isShowCurrentDate(GnTextView.this)) {
                        final GnValue finalValue = new DtDate(System.currentTimeMillis());
                        ((Activity) getViewContext(GnTextView.this)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GnTextView.this.setData(finalValue);
                            }
                        });
                    } else if (isShowCurrentTime(GnTextView.this)) {
                        final GnValue finalValue = new DtTime(System.currentTimeMillis());
                        ((Activity) getViewContext(GnTextView.this)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GnTextView.this.setData(finalValue);
                            }
                        });
                    }
                    // keep refreshing once per second while the view is shown
                    if (isDisplayedOnScreen) {
                        scheduleDateTimeShowing(GnTextView.this, 1000);
                    }

                }
            }, delay);
        }
    }

}
