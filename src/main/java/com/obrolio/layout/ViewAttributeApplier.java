/*
 * Maps attribute name/value pairs from a layout definition onto Android views during inflation.
 * applyAttribute switches on the attribute key and parses the value, either through
 * XmlLayoutInflater or through WidgetActions and ResourceManager. It applies the result according
 * to the view's runtime type and returns whether the key was handled. applyWidgetAttribute first
 * tries a "gn:style" reference through applyStyleAttribute, then falls back to the widget's own
 * invokeObrolioMethod. collectStyleAttributes walks a style's parent chain to gather attributes
 * the view does not set itself, and these are fed back through the inflater. Some cases read extra
 * settings such as "gn:setBackgroundPressed" and "gn:letterSpacing" from the view's tag, so those
 * settings only take effect if the tag is in place when the attribute is applied.
 */
package com.obrolio.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.WidgetActions;

import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.TimePicker;

import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import app.util2.BitmapUtils;
import app.util2.ShortcutHelper;
import app.util2.NumberUtils2;
import app.util2.StringHelper;

/**
 * Declared abstract and holds only static methods, so callers use it without creating an instance.
 */
public abstract class ViewAttributeApplier {

    /**
     * Tag passed to AppLogger for the style-tree and parsing log entries written by the style
     * methods.
     */
    private static final String TAG = "ViewAttributeApplier";

    /**
     * Applies one standard attribute to v and returns true when the key is recognised and fits the
     * view type. It returns false when the view type does not take the key, when the key is not in
     * the switch, or when any step throws. Some cases return true without changing anything, so
     * true means the key was consumed rather than that the view changed.
     */
    public static boolean applyAttribute(String appId, View v, String key, String value, XmlLayoutInflater xmlLayoutInflater, Context context) {
        // Everything below runs inside this try, so a malformed number, a failed cast or a missing
        // resource ends in the catch and a false result instead of propagating out of inflation.
        try {
            switch (key) {
                case "android:id":
                    // The inflater turns the id string into an Integer; a null result would fail
                    // on unboxing and land in the catch.
                    v.setId((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    return true;
                case "android:visibility":
                    // parseAttributeValue is expected to yield one of the View visibility
                    // constants as an Integer.
                    v.setVisibility((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    return true;
                case "android:enabled":
                    // Parsed once and reused for the container and its children.
                    boolean enabled = (Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null);
                    // Enabling the picker container does not reach the date and time pickers
                    // inside it, so they are looked up by R.id.dpDate and R.id.dpTime and switched
                    // as well.
                    if (v instanceof GnDateTimePicker) {
                        v.setEnabled(enabled);
                        ((DatePicker) v.findViewById(R.id.dpDate)).setEnabled(enabled);
                        ((TimePicker) v.findViewById(R.id.dpTime)).setEnabled(enabled);
                    } else {
                        v.setEnabled(enabled);
                    }
                    return true;
                case "android:maxLength":
                    // For Gn text widgets the limit is also stored in customMaxLength. setFilters
                    // replaces the whole filter array, so any filter installed earlier on the
                    // inner field is dropped. For example, "20" leaves exactly one
                    // LengthFilter(20). A non-numeric value throws NumberFormatException and the
                    // method returns false.
                    if (v instanceof GnEditText) {
                        ((GnEditText) v).customMaxLength = Integer.parseInt(value);
                        ((GnEditText) v).getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(value))});
                    } else if (v instanceof GnTextView) {
                        ((GnTextView) v).customMaxLength = Integer.parseInt(value);
                        ((GnTextView) v).setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(value))});
                    } else if (v instanceof GnAutoCompleteTextView) {
                        ((GnAutoCompleteTextView) v).getAutoCompleteTextView().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(value))});
                    } else return false;
                    return true;
                case "android:clickable":
                    v.setClickable((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    return true;
                case "android:background":
                    // Holds the resolved background reference; it starts empty so a value that
                    // resolves to neither a colour nor a resource leaves the background untouched.
                    String strValue = "";
                    // The raw value may be a reference resolved by WidgetActions. For a PICTURES
                    // value the first picture's media address is used, and an empty picture list
                    // makes get(0) throw into the catch; any other type is used via toString.
                    if (WidgetActions.resolveObrolioValue(null, null, value).getDataType() == DataType.PICTURES) {
                        strValue = WidgetActions.resolveObrolioValue(null, null, value).getValue(DtPictures.class).getMediaAddress().get(0).getMediaAddress();
                    } else {
                        strValue = WidgetActions.resolveObrolioValue(null, null, value).toString();
                    }
                    // A leading "#" means a literal colour such as "#FF3300", parsed by
                    // Color.parseColor. GnEditText has its own int-based setBackground, so it gets
                    // a dedicated call.
                    if (strValue.startsWith("#")) {
                        if (v instanceof GnEditText) {
                            ((GnEditText) v).setBackground(Color.parseColor(strValue));
                        } else
                            v.setBackgroundColor(Color.parseColor(strValue));
                    } else if (strValue.startsWith("@")) {
                        Drawable gnDrawable = null;
                        // When loading yields null, gnDrawable stays null and the background set
                        // below is cleared.
                        GnDrawable g = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), strValue);
                        if (g != null) {
                            // newDrawable on the constant state gives this view its own drawable
                            // instance, so state or bounds changes on it do not bleed into other
                            // views sharing the cached resource. A nine-patch variant is preferred
                            // when the loaded resource has one.
                            if (g.getNinePatchDrawable() == null)
                                gnDrawable = g.getDrawable().getConstantState().newDrawable();
                            else
                                gnDrawable = g.getNinePatchDrawable().getConstantState().newDrawable();
                        }
                        //get padding of current view in case the new drawable is a nine patch drawable
                        int paddingLeft = 0;
                        // All four stay 0 unless the new drawable is a nine-patch, and then they
                        // are only written back in that case.
                        int paddingRight = 0;
                        int paddingTop = 0;
                        int paddingBottom = 0;
                        if (gnDrawable instanceof NinePatchDrawable) {
                            paddingLeft = v.getPaddingLeft();
                            paddingRight = v.getPaddingRight();
                            paddingTop = v.getPaddingTop();
                            paddingBottom = v.getPaddingBottom();
                        }
                        // For GnEditText the drawable goes on the inner EditText rather than on
                        // the wrapper view.
                        if (v instanceof GnEditText) {
                            // View.setBackground exists from API 16; older releases only have
                            // setBackgroundDrawable, hence the split here and at every later
                            // background call.
                            if (ShortcutHelper.isSdkAtLeast(16)) {
                                ((GnEditText) v).getEditText().setBackground(gnDrawable);
                            } else {
                                ((GnEditText) v).getEditText().setBackgroundDrawable(gnDrawable);
                            }
                        } else {
                            if (ShortcutHelper.isSdkAtLeast(16)) {
                                v.setBackground(gnDrawable);
                            } else {
                                v.setBackgroundDrawable(gnDrawable);
                            }
                        }
                        // Setting a background that carries its own padding, as a nine-patch does,
                        // replaces the view's padding with the drawable's. Writing the saved
                        // values back afterwards keeps the padding the layout already gave the
                        // view.
                        if (gnDrawable instanceof NinePatchDrawable) {
                            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        }
                    }
                    // Runs after the background above has been set, so the default state built
                    // here captures the new background. The pressed drawable name comes from the
                    // view's tag map, not from this attribute's value, and only buttons and image
                    // views get a state list.
                    if ((v instanceof Button || v instanceof GnButton || v instanceof ImageView) && v.getTag() != null &&
                            StringHelper.hasMapKey("gn:setBackgroundPressed", v.getTag())) {
                        String drawableValue = StringHelper.getMapValueTrimmed("gn:setBackgroundPressed", v.getTag());
                        boolean isColor = false;
                        GnDrawable gnDrawable = null;
                        // Color.parseColor is used as a test. If it accepts the string, the value
                        // is a colour; if it throws IllegalArgumentException, the value is treated
                        // as a drawable resource path.
                        try {
                            Color.parseColor(drawableValue);
                            isColor = true;
                        } catch (IllegalArgumentException exc) {
                        }
                        if (isColor) {
                            // A colour is wrapped in a ColorDrawable so both branches yield a
                            // GnDrawable.
                            gnDrawable = new GnDrawable(new ColorDrawable(Color.parseColor(drawableValue)));
                        } else {
                            gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), drawableValue);
                        }
                        if (gnDrawable != null) {
                            // StateListDrawable picks the first entry whose state set matches.
                            // Pressed and disabled views show the pressed drawable, and the
                            // WILD_CARD entry added last catches every other state; moving it
                            // earlier would hide the pressed look.
                            StateListDrawable states = new StateListDrawable();
                            states.addState(new int[]{android.R.attr.state_pressed},
                                    gnDrawable.getDrawableVal());
                            states.addState(new int[]{-android.R.attr.state_enabled},
                                    gnDrawable.getDrawableVal());
                            // The fallback image is taken from what the view currently shows, in a
                            // different way depending on whether the pressed drawable is a
                            // nine-patch.
                            Drawable defDraw = null;
                            // For a plain pressed drawable the current look is flattened to a
                            // bitmap. Buttons use their background; image views prefer the image
                            // content and only fall back to the background when that yields no
                            // bitmap.
                            if (gnDrawable.getNinePatchDrawable() == null) {
                                Bitmap defaultBitmap = null;
                                if (v instanceof Button || v instanceof GnButton) {
                                    defaultBitmap = BitmapUtils.drawableToBitmap(v.getBackground());
                                } else {
                                    defaultBitmap = BitmapUtils.drawableToBitmap(((ImageView) v).getDrawable());
                                    if (defaultBitmap == null) {
                                        defaultBitmap = BitmapUtils.drawableToBitmap(((ImageView) v).getBackground());
                                    }
                                }
                                // Wraps the flattened bitmap with the context's resources so it is
                                // scaled for the screen density.
                                defDraw = new BitmapDrawable(context.getResources(), defaultBitmap);
                            } else {
                                // For a nine-patch pressed drawable the current drawable object is
                                // used directly. Image views prefer the background over the image
                                // here, the reverse of the bitmap branch.
                                if (v instanceof Button || v instanceof GnButton) {
                                    defDraw = v.getBackground();
                                } else {
                                    defDraw = ((ImageView) v).getBackground();
                                    if (defDraw == null) {
                                        defDraw = ((ImageView) v).getDrawable();
                                    }
                                }
                                // A fresh instance from the constant state, so the state list does
                                // not share a drawable object with the view's old background or
                                // image.
                                defDraw = defDraw.getConstantState().newDrawable();
                            }
                            states.addState(StateSet.WILD_CARD,
                                    defDraw);
                            // The image content is now the default state of the background, so the
                            // source image is cleared to avoid drawing it twice on top of the
                            // state list.
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageDrawable(null);
                            }
                            if (ShortcutHelper.isSdkAtLeast(16)) {
                                v.setBackground(states);
                            } else {
                                v.setBackgroundDrawable(states);
                            }
                        }
                    }
                    return true;
                case "android:checked":
                    // Only CheckBox takes this key; the inflater supplies a Boolean.
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:textColor":
                    // The Integer.TYPE hint asks the inflater for an int colour. Plain TextView
                    // subclasses are checked first; the Gn wrappers come next with their own
                    // setTextColor.
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor((Integer) (xmlLayoutInflater.parseAttributeValue(v, key, value, Integer.TYPE)));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).setTextColor((Integer) (xmlLayoutInflater.parseAttributeValue(v, key, value, Integer.TYPE)));
                        return true;
                    } else if (v instanceof GnDropDown) {
                        ((GnDropDown) v).setTextColor((Integer) (xmlLayoutInflater.parseAttributeValue(v, key, value, Integer.TYPE)));
                        return true;
                    } else return false;
                case "android:textColorHint":
                    // The raw string goes straight to Color.parseColor instead of through the
                    // inflater. Only literal colours such as "#80FF0000" work here, and anything
                    // else throws and makes the method return false.
                    if (v instanceof TextView) {
                        ((TextView) v).setHintTextColor(Color.parseColor(value));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).setTextColorHint(Color.parseColor(value));
                        return true;
                    } else return false;
                case "android:scaleType":
                    // Matching is case-insensitive because of toLowerCase, so "centerCrop" and
                    // "CENTERCROP" both map to CENTER_CROP.
                    if (v instanceof ImageView) {
                        ImageView.ScaleType scaleType = null;
                        switch (value.toLowerCase()) {
                            case "fitxy":
                                scaleType = ImageView.ScaleType.FIT_XY;
                                break;
                            case "fitstart":
                                scaleType = ImageView.ScaleType.FIT_START;
                                break;
                            case "fitcenter":
                                scaleType = ImageView.ScaleType.FIT_CENTER;
                                break;
                            case "fitend":
                                scaleType = ImageView.ScaleType.FIT_END;
                                break;
                            case "center":
                                scaleType = ImageView.ScaleType.CENTER;
                                break;
                            case "centercrop":
                                scaleType = ImageView.ScaleType.CENTER_CROP;
                                break;
                            case "centerinside":
                                scaleType = ImageView.ScaleType.CENTER_INSIDE;
                                break;
                            case "matrix":
                                scaleType = ImageView.ScaleType.MATRIX;
                                break;
                        }
                        ((ImageView) v).setScaleType(scaleType);
                        return true;
                    } else return false;
                case "android:padding":
                    // One dimension is applied to all four sides; parseDimension is called once
                    // per side with the same value.
                    v.setPadding((Integer) xmlLayoutInflater.parseDimension(value),
                            (Integer) xmlLayoutInflater.parseDimension(value),
                            (Integer) xmlLayoutInflater.parseDimension(value),
                            (Integer) xmlLayoutInflater.parseDimension(value));
                    return true;
                case "android:paddingLeft":
                    // Each single-side key keeps the other three sides at their current values.
                    // When several padding keys appear, the later one overrides only its own side.
                    v.setPadding((Integer) xmlLayoutInflater.parseDimension(value), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
                    return true;
                case "android:paddingTop":
                    v.setPadding(v.getPaddingLeft(), (Integer) xmlLayoutInflater.parseDimension(value), v.getPaddingRight(), v.getPaddingBottom());
                    return true;
                case "android:paddingRight":
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), (Integer) xmlLayoutInflater.parseDimension(value), v.getPaddingBottom());
                    return true;
                case "android:paddingBottom":
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), (Integer) xmlLayoutInflater.parseDimension(value));
                    return true;
                // Source values are resolved the same way as backgrounds: the first picture
                // address for PICTURES values, otherwise the resolved value's text.
                case "android:src":
                    String drawableValue = "";
                    if (WidgetActions.resolveObrolioValue(null, null, value).getDataType() == DataType.PICTURES) {
                        drawableValue = WidgetActions.resolveObrolioValue(null, null, value).getValue(DtPictures.class).getMediaAddress().get(0).getMediaAddress();
                    } else {
                        drawableValue = WidgetActions.resolveObrolioValue(null, null, value).toString();
                    }
                    // Only "@" resource references are loaded for the image. A colour string or an
                    // unloaded resource leaves the existing image as it was.
                    if (v instanceof ImageView && drawableValue.startsWith("@")) {
                        GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), drawableValue);
                        Drawable drawable = null;
                        if (gnDrawable != null) {
                            // The same per-view copy logic as for backgrounds, preferring the
                            // nine-patch variant when present.
                            if (gnDrawable.getNinePatchDrawable() == null)
                                drawable = gnDrawable.getDrawable().getConstantState().newDrawable();
                            else
                                drawable = gnDrawable.getNinePatchDrawable().getConstantState().newDrawable();
                            ((ImageView) v).setImageDrawable(drawable);
                        }
                    }

                    // The pressed-state handling also runs after an image source is set. The
                    // default state is captured from the image just assigned, and the image is
                    // then moved into the background.
                    if ((v instanceof Button || v instanceof GnButton || v instanceof ImageView) && v.getTag() != null &&
                            StringHelper.hasMapKey("gn:setBackgroundPressed", v.getTag())) {
                        // drawableValue is reused here for the pressed drawable name from the tag
                        // map, so the source path resolved above is no longer needed.
                        drawableValue = StringHelper.getMapValueTrimmed("gn:setBackgroundPressed", v.getTag());
                        // Unlike the background case, the value is always looked up as a resource,
                        // with no colour parsing first.
                        GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), drawableValue);
                        if (gnDrawable != null) {
                            StateListDrawable states = new StateListDrawable();
                            // Only a pressed entry is added here, with no disabled entry, before
                            // the WILD_CARD default.
                            states.addState(new int[]{android.R.attr.state_pressed},
                                    gnDrawable.getDrawableVal());
                            Drawable defDraw = null;
                            if (gnDrawable.getNinePatchDrawable() == null) {
                                Bitmap defaultBitmap = null;
                                if (v instanceof Button || v instanceof GnButton) {
                                    defaultBitmap = BitmapUtils.drawableToBitmap(v.getBackground());
                                } else {
                                    defaultBitmap = BitmapUtils.drawableToBitmap(((ImageView) v).getDrawable());
                                    if (defaultBitmap == null) {
                                        defaultBitmap = BitmapUtils.drawableToBitmap(((ImageView) v).getBackground());
                                    }
                                }
                                defDraw = new BitmapDrawable(context.getResources(), defaultBitmap);
                            } else {
                                if (v instanceof Button || v instanceof GnButton) {
                                    defDraw = v.getBackground();
                                } else {
                                    defDraw = ((ImageView) v).getBackground();
                                    if (defDraw == null) {
                                        defDraw = ((ImageView) v).getDrawable();
                                    }
                                }
                                defDraw = defDraw.getConstantState().newDrawable();
                            }
                            states.addState(StateSet.WILD_CARD,
                                    defDraw);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageDrawable(null);
                            }
                            if (ShortcutHelper.isSdkAtLeast(16)) {
                                v.setBackground(states);
                            } else {
                                v.setBackgroundDrawable(states);
                            }
                        }
                    }
                    return true;
                case "android:divider":
                    // A "#" value becomes a ColorDrawable and an "@" value a loaded resource. Any
                    // other value, or a resource that fails to load, leaves drawable null, and
                    // setDivider(null) removes the divider.
                    if (v instanceof ListView) {
                        Drawable drawable = null;
                        if (value.startsWith("#"))
                            drawable = new ColorDrawable(Color.parseColor(value));
                        else if (value.startsWith("@")) {
                            GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), value);
                            if (gnDrawable != null) {
                                if (gnDrawable.getNinePatchDrawable() == null)
                                    drawable = gnDrawable.getDrawable().getConstantState().newDrawable();
                                else
                                    drawable = (NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable();
                            }
                        }
                        ((ListView) v).setDivider(drawable);
                        return true;
                    } else return false;
                case "android:dividerHeight":
                    // parseDimension supplies the height in pixels as an Integer.
                    if (v instanceof ListView) {
                        ((ListView) v).setDividerHeight((Integer) xmlLayoutInflater.parseDimension(value));
                        return true;
                    } else if (v instanceof ExpandableListView) {
                        ((ExpandableListView) v).setDividerHeight((Integer) xmlLayoutInflater.parseDimension(value));
                        return true;
                    } else return false;
                case "android:scrollbarSize":
                    if (v instanceof ListView) {
                        // ListView.setScrollBarSize is only called on Android Q and later. Older
                        // releases skip it but still report the key as handled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ((ListView) v).setScrollBarSize((Integer) xmlLayoutInflater.parseDimension(value));
                        }
                        return true;
                    } else return false;
                case "android:minLines":
                    // Plain EditText and TextView get the value directly, while GnEditText
                    // forwards it to its inner EditText. A non-numeric value throws and yields
                    // false.
                    if (v instanceof EditText) {
                        ((EditText) v).setMinLines(Integer.parseInt(value));
                        return true;
                    } else if (v instanceof TextView) {
                        ((TextView) v).setMinLines(Integer.parseInt(value));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).getEditText().setMinLines(Integer.parseInt(value));
                        return true;
                    } else return false;
                case "android:minWidth":
                    // Buttons use setMinWidth, and GnEditText sets the minimum width on its inner
                    // EditText.
                    if (v instanceof Button || v instanceof GnButton) {
                        ((Button) v).setMinWidth((Integer) xmlLayoutInflater.parseDimension(value));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).getEditText().setMinimumWidth((Integer) xmlLayoutInflater.parseDimension(value));
                        return true;
                    } else return false;
                case "android:minHeight":
                    // Applies to any view, so this key is always consumed unless parsing fails.
                    v.setMinimumHeight((Integer) xmlLayoutInflater.parseDimension(value));
                    return true;
                case "android:fillViewport":
                    // Only ScrollView takes this key; other scroll containers return false.
                    if (v instanceof ScrollView) {
                        ((ScrollView) v).setFillViewport((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:inputType":
                    // The inflater turns the input type name into the int flags that setInputType
                    // expects.
                    if (v instanceof EditText) {
                        ((EditText) v).setInputType((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).setInputType((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:focusable":
                    // Both focus keys apply to any view type.
                    v.setFocusable((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    return true;
                case "android:focusableInTouchMode":
                    v.setFocusableInTouchMode((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    return true;
                case "android:descendantFocusability":
                    // Non-ViewGroup views are left unchanged but still return true, so the key is
                    // consumed for every view.
                    if (v instanceof ViewGroup) {
                        ((ViewGroup) v).setDescendantFocusability((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    }
                    return true;
                case "android:completionThreshold":
                    // Like descendantFocusability, completionThreshold and ems are applied only to
                    // AutoCompleteTextView but return true for any view.
                    if (v instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) v).setThreshold(Integer.parseInt(value));
                    }
                    return true;
                case "android:ems":
                    if (v instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) v).setEms(Integer.parseInt(value));
                    }
                    return true;
                case "android:baselineAlignBottom":
                    // setBaselineAlignBottom is specific to ImageView; other views report the key
                    // unhandled.
                    if (v instanceof ImageView) {
                        ((ImageView) v).setBaselineAlignBottom((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    } else return false;
                    return true;
                case "android:adjustViewBounds":
                    if (v instanceof ImageView) {
                        // only applied below API level 23
                        if (!ShortcutHelper.isSdkAtLeast(23)) {
                            ((ImageView) v).setAdjustViewBounds((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        }
                    } else if (v instanceof GnMediaGallery) {
                        // GnMediaGallery accepts the key without any change.
                        return true;
                    } else return false;
                    return true;
                case "android:singleLine":
                    if (v instanceof TextView) {
                        ((TextView) v).setSingleLine((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:textStyle":
                case "android:typeface":
                    // textStyle and typeface share one path, because the inflater returns either a
                    // Typeface or an Integer style constant. A Typeface keeps bold when the
                    // current typeface is bold. An Integer is applied as a style on the default
                    // family, for example Typeface.ITALIC. parseAttributeValue runs again for each
                    // use.
                    if (v instanceof TextView) {
                        if (xmlLayoutInflater.parseAttributeValue(v, key, value, null) instanceof Typeface) {
                            if (((TextView) v).getTypeface() != null && ((TextView) v).getTypeface().isBold()) {
                                ((TextView) v).setTypeface((Typeface) xmlLayoutInflater.parseAttributeValue(v, key, value, null), Typeface.BOLD);
                            } else {
                                ((TextView) v).setTypeface((Typeface) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                            }
                        } else {
                            ((TextView) v).setTypeface(null, (Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        }
                        return true;
                    } else return false;
                case "android:hint":
                    // The inflater returns hint and text values as SpannableStringBuilder; a
                    // different type fails the cast and yields false.
                    if (v instanceof TextView) {
                        ((TextView) v).setHint((SpannableStringBuilder) (xmlLayoutInflater.parseAttributeValue(v, key, value, null)));
                        return true;
                    } else return false;
                case "android:text":
                    if (v instanceof TextView) {
                        ((TextView) v).setText((SpannableStringBuilder) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        // Letter spacing comes from the tag map and is applied after the text,
                        // because the pre-25 path rebuilds the text itself.
                        if (StringHelper.hasMapKey("gn:letterSpacing", v.getTag())) {
                            String spacing = StringHelper.getMapValueTrimmed("gn:letterSpacing", v.getTag());
                            // On API 25 and later the spacing is set natively, and only when the
                            // value is a decimal number; otherwise it is ignored.
                            if (ShortcutHelper.isSdkAtLeast(25)) {
                                if (NumberUtils2.isDecimal(spacing)) {
                                    ((TextView) v).setLetterSpacing(Float.valueOf(spacing));
                                }
                            } else {
                                // On older releases GnTextView builds a spanned copy of the
                                // current text that imitates the spacing. When that yields null,
                                // the plain text stays.
                                SpannableString html = GnTextView.getTextWithLetterSpacing(((TextView) v).getText(), spacing);
                                if (html != null) {
                                    ((TextView) v).setText(html, TextView.BufferType.SPANNABLE);
                                }
                            }
                        }
                        return true;
                    } else return false;
                case "android:textSize":
                    // TextView.setTextSize(float) treats the number as scaled pixels (sp), so the
                    // inflater's float is interpreted in sp.
                    if (v instanceof TextView) {
                        ((TextView) v).setTextSize((Float) xmlLayoutInflater.parseAttributeValue(v, key, value, float.class));
                        return true;
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).setTextSize((Float) xmlLayoutInflater.parseAttributeValue(v, key, value, float.class));
                        return true;
                    } else return false;
                case "android:scrollHorizontally":
                    if (v instanceof TextView) {
                        ((TextView) v).setHorizontallyScrolling((Boolean) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:fadeScrollbars":
                    if (v instanceof ScrollView) {
                        // Boolean.parseBoolean gives true only for "true" ignoring case; any other
                        // string turns fading off.
                        v.setScrollbarFadingEnabled(Boolean.parseBoolean(value));
                        return true;
                    } else return false;
                case "android:autoLink":
                    // No change is made here; the key counts as handled only for GnTextView.
                    return v instanceof GnTextView;
                case "android:ellipsize":
                    // The name is first mapped to an index and the index to a TruncateAt constant.
                    // For example "end" becomes 2 and then END. An unknown name gets -1, which the
                    // default branch turns into START.
                    int index;
                    switch (value) {
                        case "start":
                            index = 0;
                            break;
                        case "marquee":
                            index = 3;
                            break;
                        case "end":
                            index = 2;
                            break;
                        case "middle":
                            index = 1;
                            break;
                        default:
                            index = -1;
                    }
                    TextUtils.TruncateAt txtUtil;
                    switch (index) {
                        case 0:
                            txtUtil = TextUtils.TruncateAt.START;
                            break;
                        case 1:
                            txtUtil = TextUtils.TruncateAt.MIDDLE;
                            break;
                        case 2:
                            txtUtil = TextUtils.TruncateAt.END;
                            break;
                        case 3:
                            txtUtil = TextUtils.TruncateAt.MARQUEE;
                            break;
                        default:
                            txtUtil = TextUtils.TruncateAt.START;
                    }
                    // Non-TextView views are left unchanged, but the key still reports true.
                    if (v instanceof TextView) {
                        ((TextView) v).setEllipsize(txtUtil);
                    }
                    return true;
                case "android:listSelector":
                    if (v instanceof ExpandableListView) {
                        // Only "@null" is acted on: an empty StateListDrawable makes the selector
                        // draw nothing. Other values are accepted but not applied.
                        if (value.equals("@null")) {
                            ((ExpandableListView) v).setSelector(new StateListDrawable());
                        }
                        return true;
                    } else return false;
                case "android:groupIndicator":
                    if (v instanceof ExpandableListView) {
                        // Only "@null" is acted on, removing the group indicator; other values are
                        // accepted but ignored.
                        if (value.equals("@null")) {
                            ((ExpandableListView) v).setGroupIndicator(null);
                        }
                        return true;
                    } else return false;
                case "android:buttonTint":
                    if (v instanceof CheckBox) {
                        // ColorStateList matches the first state spec that fits. Every entry gets
                        // the same parsed colour, so the box is tinted identically in every state,
                        // for example "#2196F3" everywhere.
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_enabled}, // enabled
                                new int[]{-android.R.attr.state_enabled}, // disabled
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_pressed}  // pressed
                        };

                        int[] colors = new int[]{
                                Color.parseColor(value),
                                Color.parseColor(value),
                                Color.parseColor(value),
                                Color.parseColor(value)
                        };
                        // The tint list is applied only to CheckBox, yet true is returned for any
                        // view.
                        ColorStateList myList = new ColorStateList(states, colors);
                        ((CheckBox) v).setButtonTintList(myList);
                    }
                    return true;
                case "android:gravity":
                    // TextView and LinearLayout are checked first and report true. The Gn wrappers
                    // follow, and GnEditText forwards gravity to its inner EditText.
                    if (v instanceof TextView) {
                        ((TextView) v).setGravity((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else if (v instanceof LinearLayout) {
                        ((LinearLayout) v).setGravity((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else if (v instanceof GnTextView) {
                        ((GnTextView) v).setGravity((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    } else if (v instanceof GnEditText) {
                        ((GnEditText) v).getEditText().setGravity((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                    }
                    return false;
                case "android:orientation":
                    // The inflater maps the orientation name to the LinearLayout constant.
                    if (v instanceof LinearLayout) {
                        ((LinearLayout) v).setOrientation((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
                case "android:weightSum":
                    // The parsed Integer is widened to the float that setWeightSum takes.
                    if (v instanceof LinearLayout) {
                        ((LinearLayout) v).setWeightSum((Integer) xmlLayoutInflater.parseAttributeValue(v, key, value, null));
                        return true;
                    } else return false;
            }
        } catch (Exception e) {
            // Failures are only printed; control falls to the final false so the caller sees the
            // key as unhandled.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles only the "gn:style" key and returns false for every other key. attributes holds the
     * view's own attributes, which take precedence over anything the style supplies.
     */
    public static boolean applyStyleAttribute(String appId, View v, String key, String value,
                                              XmlLayoutInflater xmlLayoutInflater, HashMap<String, String> attributes) throws FileNotFoundException {
        switch (key) {
            case "gn:style":
                // The inflater returns a GnStyle when the reference resolves, or a String when it
                // does not.
                Object res = xmlLayoutInflater.parseAttributeValue(v, key, value, null);
                if (res != null && res instanceof GnStyle) {
                    GnStyle style = (GnStyle) res;
                    HashMap<String, String> styleElements = new HashMap<>();
                    // The app id embedded in the style path decides where parent styles are looked
                    // up, which may differ from appId.
                    String styleAppId = ResourcePaths.getAppIdFromPath(value);
                    // The view's declared id labels the log entries; the class name is used when
                    // the view has no id.
                    String vID = attributes.get("android:id");
                    if (vID == null) {
                        vID = v.getClass().getName();
                    }
                    AppLogger.logFields(TAG, AppLogger.LogGroup.STYLE_TREE, AppLogger.EventPhase.START, appId, vID, null, null, null, null, null);
                    // The START and END entries bracket the per-attribute entries that
                    // collectStyleAttributes logs with log set to true.
                    collectStyleAttributes(appId, v, styleAppId, styleElements, attributes, style, true);
                    AppLogger.logFields(TAG, AppLogger.LogGroup.STYLE_TREE, AppLogger.EventPhase.END, appId, vID, null, null, null, null, null);
                    // The collected style attributes are applied through the normal inflater path.
                    // Keys the view sets itself were already excluded, so explicit attributes are
                    // not overwritten.
                    xmlLayoutInflater.applyAttributesToView(v, styleElements, true);
                    return true;
                } else if (res instanceof String) {
                    AppLogger.log(AppLogger.LogGroup.PARSING, TAG, "Style was not found:" + res);
                    return true;
                }
        }
        return false;
    }

    /**
     * Tries the style key first. Only when that returns false and the view implements
     * GnWidgetLifeCycle does the widget get the key through invokeObrolioMethod. Any other view
     * returns the style result.
     */
    public static boolean applyWidgetAttribute(String appId, String fileName, View v, String key, String value, XmlLayoutInflater xmlLayoutInflater, HashMap<String, String> attributes) throws FileNotFoundException {
        boolean applied = applyStyleAttribute(appId, v, key, value, xmlLayoutInflater, attributes);
        if (v instanceof GnWidgetLifeCycle && !applied) {
            applied = ((GnWidgetLifeCycle) v).invokeObrolioMethod(fileName, v, key, value, xmlLayoutInflater);
        }
        return applied;
    }

    /**
     * Fills stylesElements with every attribute from style and its ancestors that is not already
     * in alreadyExistingAttr or stylesElements. It returns that same map, or null when style is
     * null.
     */
    public static HashMap collectStyleAttributes(String appId, View v, String styleAppId, HashMap<String, String> stylesElements,
                                                 HashMap<String, String> alreadyExistingAttr, GnStyle style, boolean log) {
        if (style == null) return null;
        if (style.getAttributeValues() != null) {
            for (Map.Entry<String, String> e : style.getAttributeValues().entrySet()) {
                // The first value seen wins. The view's own attributes beat the style, and a child
                // style beats its parents because the child is visited first. For example, if the
                // view sets textSize, style A sets textColor "#fff" and its parent B sets
                // textColor "#000" and padding "4dp", the result is textColor "#fff" and padding
                // "4dp".
                if (!alreadyExistingAttr.containsKey(e.getKey()) && !stylesElements.containsKey(e.getKey())) {
                    stylesElements.put(e.getKey(), e.getValue());
                    if (log) {
                        // Each added attribute is logged under the view's id, or its class name,
                        // with the style's name, parent and app.
                        String vID = alreadyExistingAttr.get("android:id");
                        if (vID == null) {
                            vID = v.getClass().getName();
                        }
                        AppLogger.logFields(TAG, AppLogger.LogGroup.STYLE_TREE, AppLogger.EventPhase.ATTRIBUTE, appId, vID, style.getName(), style.getParent(), e.getKey(), e.getValue(), style.getAppId());
                    }
                }
            }
        }
        // The parent name is prefixed with ResourcePaths.STYLE_PREFIX and looked up in styleAppId
        // for every level, not in each style's own app.
        if (style.getParent() != null) {
            GnStyle parent = ResourceManager.getInstance().findStyle(new ObrolioApp(styleAppId), ResourcePaths.STYLE_PREFIX + style.getParent());
            if (parent != null) {
                // Recursion adds into the same map and stops when a style has no parent or the
                // parent cannot be found.
                collectStyleAttributes(appId, v, styleAppId, stylesElements, alreadyExistingAttr, parent, log);
            }
        }
        return stylesElements;
    }

}
