/*
 * Shows a multi-select dropdown. setDropdownData stores a list of DropdownData rows and wraps it
 * in the inner DropDownAdapter. In the open list, each row has a checkbox that sets that item's
 * checked flag. The closed spinner shows only a summary: a zero-item string, or a selected-item
 * string followed by the count. getData walks the same list and joins the values of checked items
 * with commas into a DtText, using the localized enum text when the tag declares the ENUM data
 * type. clearDataSelection and getSelectedCount reset and count the checked flags that the adapter
 * sets.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.StringHelper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.List;

/**
 * The Class for Selection drop down.
 * It displays array of values with a checkbox on each row. User can choose several of the options.
 * Supports Enumeration.
 */
public class GnDropDownSelection extends GnDropDown implements GnWidgetDataChanges, GnWidgetUIChanges {

    /**
     * Log tag passed to AppLogger for the GNVALUE entries written by getData.
     */
    private static String TAG = "com.obrolio.widgets.GnDropDownSelection";

    /**
     * Constructor
     *
     * @param context
     * @param orientation
     */
    public GnDropDownSelection(Context context, int orientation) {
        super(context, orientation);
    }

    /**
     * Constructor
     *
     * @param context
     */
    public GnDropDownSelection(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean addData(GnValue data) {
        return super.addData(data);
    }

    /**
     * Deselect all data (empty the selection)
     */
    public void clearDataSelection() {
        setEmptyDropdownHeight();
        // A null list leaves nothing to reset. The adapter refresh below still runs, so with zero
        // items checked every bound row redraws its checkbox and the summary falls back to the
        // zero-item string.
        if (data != null) {
            for (DropdownData item : data) {
                item.setChecked(false);
            }
        }

        if (spinnerAdapter != null) {
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Disable the widget (gray color)
     */
    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    /**
     * Enable the widget
     */
    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public GnValue getData() {
        String selec = "";

        // The type is read from the gn:dataType entry of the view's tag map. A missing entry is
        // only logged, and the value is then built like any non-enum type.
        String dataType = StringHelper.getMapValueTrimmed("gn:dataType", getTag());

        if (dataType == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ")");
        }

        GnValue val;
        // In this branch every checked item's value must be a DtEnum, because it is cast to read
        // its localized text.
        if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
            List<DropdownData> enumData = getDropdownData();
            if (enumData != null) {
                for (DropdownData item : enumData) {
                    if (item.isChecked()) {
                        selec += ((DtEnum) item.getValue()).getCurrentLocalizedValue() + ",";
                    }
                }

                // Drops the trailing comma, so with items A and C checked, "A,C," becomes "A,C".
                // With nothing checked the string stays empty and an empty DtText is returned
                // rather than null.
                if (selec.length() > 0) {
                    selec = selec.substring(0, selec.length() - 1);
                }
                val = new DtText(selec);
            } else {
                // Null is returned only when getDropdownData gives no list at all.
                val = null;
            }
        } else {
            List<DropdownData> enumData = getDropdownData();
            if (enumData != null) {
                for (DropdownData item : enumData) {
                    if (item.isChecked()) {
                        // Non-enum values are joined through their toString form, so the text
                        // depends on each value class.
                        selec += item.getValue() + ",";
                    }
                }

                if (selec.length() > 0) {
                    selec = selec.substring(0, selec.length() - 1);
                }
                val = new DtText(selec);
            } else {
                val = null;
            }
        }

        if (val != null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + val.getDataType() + "): " + val.toString());
        }
        return val;
    }

    @Override
    public DataType getDataType() {
        String dataType = StringHelper.getMapValueTrimmed("gn:dataType", getTag());
        // Only an exact ASSIGNMENT declaration changes the type. ENUM, a missing entry or any
        // other value reports TEXT, which matches the DtText that getData builds.
        if (dataType == null || !dataType.equals(DataType.ASSIGNMENT.getValue())) {
            return DataType.TEXT;
        } else {
            return DataType.ASSIGNMENT;
        }
    }

    /**
     * Get Selection Count
     *
     * @return
     */
    public int getSelectedCount() {
        // Counts the checked flags on the inherited list. Both adapter views call this on every
        // render to build the summary, so each render costs a pass over the whole list.
        int count = 0;
        if (data != null) {
            for (DropdownData item : data) {
                if (item.isChecked()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean setData(GnValue data) {
        return super.setData(data);
    }

    /**
     * Pixels per dp of the current display, read during field initialization right after the
     * superclass constructor returns.
     */
    float DP = this.getResources().getDisplayMetrics().density;
    int checkboxWidth = 0;

    /**
     * Wraps the same list object passed to setDropdownData, so flags changed by its checkboxes are
     * seen by getData, getSelectedCount and clearDataSelection. It is an inner class so it can
     * read the outer widget's text color, size and resource id fields.
     */
    class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter {

        /**
         * Held separately so getCount and getItem read this list directly instead of the
         * ArrayAdapter's storage.
         */
        private List<DropdownData> data;
        private Context context;

        /**
         * Constructor
         *
         * @param context
         * @param textViewResourceId
         * @param data
         */
        public DropDownAdapter(Context context, int textViewResourceId, List<DropdownData> data) {
            super(context, textViewResourceId, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of failing.
            if (data != null) {
                return data.size();
            } else {
                return 0;
            }
        }

        @Override
        public DropdownData getItem(int position) {
            return data.get(position);
        }

        @Override
        @SuppressLint("NewApi")
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            View row;
            // A recycled row is reused only if it is unaltered. A CheckedTextView with its check
            // mark cleared, or a LinearLayout whose leading AppCompatCheckBox lost its button, was
            // changed for position 0 below. Such rows are inflated afresh so other positions do
            // not inherit the hidden arrow or checkbox.
            if (convertView == null || (convertView instanceof CheckedTextView && ((CheckedTextView) convertView).getCheckMarkDrawable() == null)
                    || (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() > 0
                    && ((LinearLayout) convertView).getChildAt(0) instanceof AppCompatCheckBox
                    && CompoundButtonCompat.getButtonDrawable((AppCompatCheckBox) ((LinearLayout) convertView).getChildAt(0)) == null)) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row root's layout params are not resolved
                // against the dropdown list.
                convertView = mInflater.inflate(R.layout.drop_down_selection_row, null);
            }
            row = convertView;

            CheckBox checkBox = row.findViewById(R.id.checkbox);

            // A new listener is set on each bind because a recycled checkbox keeps the previous
            // one. It is attached before setChecked below, so that call can reach it too. The
            // equality check makes that call a no-op when the flag already matches.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                    DropdownData item = data.get(position);
                    // Only a real change resets textColor to originalColor, stores the flag and
                    // refreshes the adapter, which updates the count shown in the closed spinner.
                    if (item.isChecked() != checked) {
                        textColor = originalColor;
                        item.setChecked(checked);
                        notifyDataSetChanged();
                    }
                }
            });

            String textData = "";
            // Only DtText values supply text for the placeholder test; other value types leave
            // textData empty.
            if (data.get(position).getValue() instanceof DtText) {
                textData = ((DtText) data.get(position).getValue()).getText();
            }

            //do not add checkbox to the empty / zero item row
            if (data.get(position).getValue() == null || data.get(position).getValue().equals("")
                    || (textData != null && textData.equals(ResourceManager.getInstance().getStringForApp(zeroItemResourceId)))) {
                CheckBox cb = row.findViewById(R.id.checkbox);
                cb.setVisibility(View.INVISIBLE);
                // The placeholder row is not clickable. Its checkbox is made invisible rather than
                // gone, so it still takes its space in the row.
                row.setClickable(false);
            } else {
                //add checkbox state
                CheckBox cb = row.findViewById(R.id.checkbox);
                cb.setVisibility(View.VISIBLE);
                // Restores the stored flag, since a recycled checkbox may still show another
                // item's state.
                cb.setChecked(data.get(position).isChecked());
                row.setClickable(true);
            }

            if (data.get(position).getValue() == null || data.get(position).getValue().equals("")
                    || data.get(position).getValue().toString() == null || (textData != null && textData.equals(ResourceManager.getInstance().getStringForApp(zeroItemResourceId)))) {

                TextView tv = row.findViewById(R.id.textValue);
                // The placeholder row doubles as the summary. With nothing checked it shows the
                // zero-item string; otherwise it shows the selected-item string followed by the
                // count, such as that prefix plus "3" for three checked rows. Html.fromHtml lets
                // those resources carry markup.
                tv.setText(Html.fromHtml(getSelectedCount() == 0 ? ResourceManager.getInstance().getStringForApp(zeroItemResourceId) : ResourceManager.getInstance().getStringForApp(selectedItemResourceId) + getSelectedCount()));

                //for remove arrow for first row
                if (row instanceof CheckedTextView && position == 0) {
                    CheckedTextView v = row.findViewById(R.id.textValue);
                    v.setCheckMarkDrawable(null);
                } else if (position == 0) {
                    //first child of the row layout is the checkbox, hide its button
                    LinearLayout v = (LinearLayout) row;
                    if (v.getChildCount() > 0 && v.getChildAt(0) instanceof AppCompatCheckBox) {
                        ((AppCompatCheckBox) v.getChildAt(0)).setButtonDrawable(null);
                    }
                }

            } else {
                TextView tv = row.findViewById(R.id.textValue);
                if (data.get(position).getValue() instanceof DtEnum) {

                    DtEnum value = (DtEnum) data.get(position).getValue();
                    // Enum rows take the label stored in the DtEnum's map under the application's
                    // current locale tag.
                    tv.setText((CharSequence) value.getEnumList().get(ObrolioLauncherApplication.getLocaleTag()));
                } else {
                    tv.setText((Html.fromHtml(data.get(position).getValue().toString())));
                }
            }

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                row = convertView;
            }

            // Returns the bare view when there is no row to describe. Otherwise the closed spinner
            // always shows the summary text below, never the label of the selected position.
            if (data == null || position >= data.size()) return row;

            // Zero means the color or size was never set, so the platform item keeps its default.
            if (textColor != 0) {
                ((TextView) row).setTextColor(textColor);
            }
            if (textSize != 0) {
                ((TextView) row).setTextSize(textSize);
            }

            ((TextView) row).setText(Html.fromHtml(getSelectedCount() == 0 ? ResourceManager.getInstance().getStringForApp(zeroItemResourceId) : ResourceManager.getInstance().getStringForApp(selectedItemResourceId) + getSelectedCount()));

            return row;
        }

        @Override
        public List<DropdownData> getData() {
            return data;
        }
    }

    @Override
    public void setDropdownData(List<DropdownData> data) {
        // The list is stored before the empty check. A null or empty list still replaces data for
        // getSelectedCount and clearDataSelection, but no adapter is built and isDataLoad is left
        // as it was.
        restoreHeightToAttibuteValue();
        this.data = data;
        if (data == null || data.size() <= 0) return;
        setDecimalFormat();
        // The adapter shares this list instead of copying it, which is what links checkbox clicks
        // to getData.
        spinnerAdapter = new DropDownAdapter(context, android.R.layout.simple_spinner_item, data);
        this.setAdapter((DropDownAdapter) spinnerAdapter);
        this.isDataLoad = true;
    }
}
