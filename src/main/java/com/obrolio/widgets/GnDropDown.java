/*
 * Shows a spinner whose items come either from local sources (string arrays, variables, enum
 * columns, frequency values or iBeacon cells) or from database rows. It turns the selected item
 * back into a typed GnValue and can select the item that matches a given value. Configuration
 * arrives as attribute strings through invokeObrolioMethod, and several methods also re-read
 * attributes such as gn:s_sourceType and gn:dataType straight from the tag map. setData builds a
 * DropdownData list, sorts it and adds an optional zero item; setDropdownData then formats numbers
 * and installs a DropDownAdapter, while setupSpinnerHint installs a one-item "no data" adapter
 * whenever the list is empty. Close and select events go through the ActionRunner stored by
 * setGlobalEventHandlerReference, so that call must come before those events are configured to
 * fire.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.actions.ActionRunner;
import app.actions.WidgetListeners;

import com.couchbase.lite.util.Log;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.DialogManager;
import app.validation2.ValidationManager;
import validators.ValidatorHelper;
import app.actionmodel.Action2;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.database.schema.BackupManager;

/**
 * The tag is expected to be a Map of attribute names to string values; the helpers in StringHelper
 * read it, and onLanguageChange casts it to HashMap directly.
 */
public class GnDropDown extends androidx.appcompat.widget.AppCompatSpinner implements GnWidgetLifeCycle, GnWidgetDataChanges, GnSelectionWidget, GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation, GnWidgetEvents {

	private static String TAG = GnDropDown.class.getName();
	private static String RESOURCES = "resources";
	private static String DATABASE = "database";
	/**
	 * These are compared with the gn:s_sourceType tag value; setData and getData treat any value
	 * other than "database" as a local source, and a missing value as the database path.
	 */
	public static String SOURCE_TYPE_LOCAL = "local";
	public static String SOURCE_TYPE_DB = "database";
	public static String SOURCE_TYPE_VAR = "variable";
	
	private static final String ATT_DIALOG_NO_DATA = "gn:dialogNoData";

	/**
	 * Integer codes stored in sourceType through storageConfigurationMap, keyed by the RESOURCES
	 * and DATABASE names.
	 */
	public static Integer SOURCE_VAL_RES = 0;
	public static Integer SOURCE_VAL_DB = 1;

	/**
	 * Resource key for the placeholder at position 0; sets_ZeroItemText replaces it, and it is
	 * resolved again whenever a zero item is built or the language changes.
	 */
	public String zeroItemResourceId = "@string/$dropDownZeroItem";
	/**
	 * Left null until setupSelectedItemText falls back to a default key, unless
	 * gn:s_SelectedItemText set it first.
	 */
	String selectedItemResourceId = null;

	/**
	 * Changed only by sets_sourceType when the name is a key of storageConfigurationMap; getData
	 * and setData read the tag string instead.
	 */
	protected int sourceType;
	private String dataFilter;
	int orientation;
	private String resData;
	/**
	 * The list currently shown; setDropdownData hands this same list to DropDownAdapter, so
	 * setDecimalFormat, onLanguageChange and adapter clear() all act on it in place.
	 */
	protected List<DropdownData> data;
	private String sortColumn;
	/**
	 * Options for displaying columns in dropdown
	 */
	private String[] displayColumns = null;
	/**
	 * Placed between the texts of several display columns when one database row is joined into a
	 * single item.
	 */
	private String displayColumnsSeparator = " ";
	/**
	 * When true, setData, both setSelectedItem variants and clearDropdownData first close the
	 * popup through hideDataPopup.
	 */
	public boolean isPopupHidingEnabled = true;
	/**
	 * When true, position 0 holds the zero item: getData returns null for it, setDecimalFormat
	 * skips it, and a touch on a list of one item or fewer shows the empty-data dialog.
	 */
	private boolean isZeroItemEnabled = true;
	private String spinnerNoDataResourceId = null;
	/**
	 * Stored from gn:zeroItemEventEnabled and exposed through isZeroItemEventEnabled.
	 */
	private boolean isZeroItemEventEnabled;

	protected Context context;
	private String promptValue;
	ArrayAdapter<DropdownData> spinnerAdapter;
	protected boolean isDataLoad = false;
	/**
	 * Pattern passed to NumberUtils2.formatNumber for number, pointer and lookup values before
	 * they are localized.
	 */
	private String decimalFormat = "0.00";
	private boolean validErrorSet = false;
	private boolean wasWidthChanged = false;
	private boolean isSingleItemMode = false;
	/**
	 * Zero means "do not override", so getView leaves the inflated text colour alone.
	 */
	protected int textColor = 0;
	/**
	 * Holds the configured colour, so validationError(false) and setDropdownData can bring the
	 * text back from errorColor.
	 */
	protected int originalColor = 0;
	protected int errorColor = Color.RED;
	/**
	 * Zero keeps the size from the item layout; any other value is applied in getView.
	 */
	protected float textSize = 0;
	private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;
	/**
	 * Null means every frequency is offered; gn:hideFrequencies fills it lazily.
	 */
	private ArrayList<DtFrequency.Frequencies> hiddenFrequencies;
	
	private boolean olderThenApi16 = false;
	
	/**
	 * Snapshot taken in init and reapplied in onSetTagComplete through restorePaddings.
	 */
	private int paddingLeft = 0;
	private int paddingTop = 0;
	private int paddingRight = 0;
	private int paddingBottom = 0;

	/**
	 * Created by storageConfiguration during init; sets_sourceType looks names up here, so it
	 * depends on init having run.
	 */
	Map<String, Integer> storageConfigurationMap;
	List<ValidationDefinition> validationDefinitions = null;
	/**
	 * Raised when setDropdownData installs a new adapter and lowered on each touch-up in
	 * setupWidget; other code reads it through isDisableItemSelectEventState.
	 */
	boolean disableItemSelectEventState;
	/**
	 * Set by setGlobalEventHandlerReference and used in onWindowFocusChanged to resolve close and
	 * select actions.
	 */
	private ActionRunner glEvHandler;
	/**
	 * True from performClick until performClosedEvent, so the next window focus gain is taken as
	 * the popup closing.
	 */
	private boolean mSpinnerOpened = false;
	/**
	 * Stores the context and orientation before init, which builds the storage map and snapshots
	 * the current paddings.
	 */
	public GnDropDown(@JsonProperty("context")Context context,
									@JsonProperty("orientation")int orientation) {

		super(context);

		this.context = context;
		this.orientation = orientation;
				
		
		init();
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(sourceType == SOURCE_VAL_RES){
		}else if(sourceType == SOURCE_VAL_DB){
		}
	}
	/**
	 * Flags the popup as opened before the spinner shows it; onWindowFocusChanged uses the flag to
	 * detect the close.
	 */
	public boolean performClick() {
		mSpinnerOpened = true;
		return super.performClick();
	}

	// this method autoselect first item if size of set is 1 (one) or 2 (one zero item + one other)
	// and if Required validator is inited
	// and if item select action is not inited
	private void autoSelectFirstItemIfSetSizeOne(List<DropdownData> data) {
		// With the zero item on, a two-element list has exactly one real option at index 1; for
		// example [zero, "A"] selects "A". The selection is posted through setSelectedItem(int),
		// so it lands on the next UI cycle.
		if (data.size()==2 && isZeroItemEnabled){
			setSelectedItem(1);
		} else if (data.size()==1){
			setSelectedItem(0);
		}
	}

	private void displayEmptyMessage() {
        // A gn:dialogNoData tag value is used as the resource key for the message; without it the
        // default no-data text is shown.
        if (!StringHelper.hasMapKey(ATT_DIALOG_NO_DATA, getTag())) {
            DialogManager.INSTANCE.showMessageDialog(
			        DialogManager.DialogType.WARNING,
                    null,
			        ResourceManager.getInstance().getStringForApp("@string/$dropDownDialogNoData")
        	);
        } else {
        	DialogManager.INSTANCE.showMessageDialog(
            	DialogManager.DialogType.WARNING,
			        null,
			        ResourceManager.getInstance().getStringForApp(StringHelper.getMapValueTrimmed(ATT_DIALOG_NO_DATA, getTag()))
        	);
        }
    }

	/**
	 * Finds the cell named displayColumn in the row, or takes the row's first entry when no column
	 * is given, and wraps it as a DropdownData. It returns null when the column is absent, the
	 * cell is null or the cell's type is unsupported, and in that last case it also shows a
	 * warning naming the column.
	 */
	private DropdownData getValueForDropdown(String displayColumn, DtRow entry) {

		DropdownData tmp = new DropdownData();
		Map.Entry<String, GnValue> row = null;
		
		if (displayColumn != null) {
			for (Map.Entry<String, GnValue> r : entry.entrySet()) {
				if (r.getKey().equals(displayColumn)) {
					row = r;
					break;
				}
			}
		} else {
			row = entry.entrySet().iterator().next();
		}

		if (row == null) {
			return null;
		}

		GnValue rowValue = row.getValue();
		if (rowValue == null) {
			return null;
		}

		// By default the item is keyed by the containing row id and remembers its table; lookup
		// and pointer cells replace the key with their reference or id.
		tmp.setKey(new DtText(rowValue.getContainingRow_Id()));
		tmp.setTable(rowValue.getTable_Id());

		switch (rowValue.getDataType()) {
			case TEXT:
				tmp.setValue(rowValue.getValue(DtText.class));
				break;
			case LOOKUP:
				tmp.setKey(rowValue.getValue(DtLookup.class).getReference());
				tmp.setValue(rowValue.getValue(DtLookup.class).getValue());
				break;
			case POINTER:
				tmp.setKey(rowValue.getValue(DtPointer.class).getId());
				tmp.setValue(rowValue.getValue(DtPointer.class).getValue());
				break;
			case ENUM:
				tmp.setValue(rowValue.getValue(DtEnum.class));
				break;
			case NUMBER:
				tmp.setValue(rowValue.getValue(DtNumber.class));
				break;
			case IBEACON:
				tmp.setValue(rowValue.getValue(DtIBeacon.class));

				break;
			case EMAIL:
				// Only a DtEmail cell contributes, and only its first address; otherwise the item
				// is returned with no value set.
				if (rowValue instanceof DtEmail) {
					tmp.setValue(new DtText(rowValue.getValue(DtEmail.class).getEmails().get(0).getEmail()));
				}
				break;
			default:
				DialogManager.INSTANCE.showMessageDialog(
					DialogManager.DialogType.WARNING,
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + row.getKey()
				);
				return null;
		}
		return tmp;
	}

	/**
	 * storageConfiguration must run before any sets_sourceType call, because that setter reads the
	 * map it builds.
	 */
	private void init() {
		// initialization
		storageConfiguration();
		savePaddings();
	}

	/**
	 * Puts back the paddings captured in init; onSetTagComplete calls this after the tag is
	 * applied.
	 */
	private void restorePaddings() {
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	private void savePaddings() {
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();
	}

	
	/**
	 * Sorts in place by the numeric value of each item's text, reading a comma as a decimal point,
	 * so "1,5" sorts as 1.5 ahead of "2". REGULAR sorts ascending and REVERSE descending, any
	 * other order makes every comparison return 1, and every item's text must parse as a number.
	 */
	public static void sortLocalNumericData(List<DropdownData> data, GnLwSort.SortOrder order) {
		if (data == null || data.size() <= 0) {
			return;
		}
		Collections.sort(data, new Comparator<DropdownData>() {

			@Override
			public int compare(DropdownData o1, DropdownData o2) {

				Double left = Double.parseDouble(o1.getValue().toString().replace(",", "."));
				Double right = Double.parseDouble(o2.getValue().toString().replace(",", "."));

				if (left != null && right != null) {
					if (order.equals(GnLwSort.SortOrder.REGULAR)) {
						return left.compareTo(right);
					} else if (order.equals(GnLwSort.SortOrder.REVERSE)) {
						return right.compareTo(left);
					}
				}

				return 1;
			}
		});

	}

	/**
	 * Sorts in place by the upper-cased text of each value, so "apple" and "Banana" compare as
	 * "APPLE" and "BANANA" and sort regardless of case. REVERSE flips the order, and any other
	 * order makes every comparison return 1.
	 */
	public static void sortLocalStringData(List<DropdownData> data, GnLwSort.SortOrder order) {
		if (data == null || data.size() <= 0) {
			return;
		}
		Collections.sort(data, new Comparator<DropdownData>() {

			@Override
			public int compare(DropdownData o1, DropdownData o2) {

				String left = o1.getValue().toString().toUpperCase();
				String right = o2.getValue().toString().toUpperCase();

				if (left != null && right != null) {
					if (order.equals(GnLwSort.SortOrder.REGULAR)) {
						return left.compareTo(right);
					} else if (order.equals(GnLwSort.SortOrder.REVERSE)) {
						return right.compareTo(left);
					}
				}

				return 1;
			}
		});

	}

	// clears the dropdown items and shows the "no data" hint instead
	public void clearDropdownData() {
		if (isPopupHidingEnabled) {
			hideDataPopup();
		}

		// The listener's stored position is reset to 0 together with the spinner's own selection;
		// setSelection(0, false) moves without animation.
		WidgetListeners.ItemSelectedListener listener = (WidgetListeners.ItemSelectedListener) getOnItemSelectedListener();
		if (listener != null) {
			listener.setSelectedPosition(0);
		}

		this.setSelection(0, false);

		// An adapter built by setDropdownData wraps the same list as data, so clear() empties data
		// too, and setupSpinnerHint then sees an empty list and installs the no-data placeholder.
		if (spinnerAdapter != null && spinnerAdapter.getCount() > 0) {
			spinnerAdapter.clear();
			spinnerAdapter.notifyDataSetChanged();
		}
		setupSpinnerHint();
		setEmptyDropdownHeight();
	}

	/**
	 * Custom adapter used for displaying list of items
	 *
	 */
	class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter {

		/**
		 * The same list is passed to the ArrayAdapter superclass, so getCount here and the
		 * superclass operations such as clear() see the same items.
		 */
		private Context context;
		private List<DropdownData> data;
		/**
		 * Widest row width seen so far; every dropdown row is set to it so rows line up once any
		 * of them has been laid out.
		 */
		int maxWidth = 0;

		public DropDownAdapter(Context context, final int textViewResourceId, final List<DropdownData> data) {

			super(context, textViewResourceId, data);

			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {

			if (data != null) {
				return data.size();
			} else {
				return 0;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled row is reused only while it still has a check mark; zero-item rows lose
			// theirs, so a fresh row is inflated instead of reusing one with no mark.
			View row = convertView;
			// inflate a new row if there is none or its check mark was removed
			if (row == null || !(((CheckedTextView) row).getCheckMarkDrawable() != null)) {
				final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				row = inflater.inflate(R.layout.spinner_dropdown_item, null);
				((TextView) row).setSingleLine(false);
				
			}

			// A row gets text when its value is non-null, not empty and not the zero-item text.
			// Enums show their localized value, other values are rendered as HTML, and a DtText
			// with null text shows as blank.
			if (data.get(position).getValue() != null 
						&& !data.get(position).getValue().equals("") 
						&& !data.get(position).getValue().equals(ResourceManager.getInstance().getStringForApp(zeroItemResourceId))) {
				if (data.get(position).getValue() instanceof DtEnum) {
					final DtEnum currentValue = (DtEnum) data.get(position).getValue();
					((TextView) row).setText(currentValue.getCurrentLocalizedValue());
				} else {
					((TextView) row).setText(Html.fromHtml((((data.get(position).getValue() instanceof DtText) && (((DtText) data.get(position).getValue()).getText() == null)) ? ""
							: data.get(position).getValue().toString())));
				}
			} else if (row instanceof CheckedTextView) {
				// Only position 0 falls back to the zero-item text, and its check mark is removed.
				if (position == 0) {
					((TextView) row).setText(ResourceManager.getInstance().getStringForApp(zeroItemResourceId));
					((CheckedTextView) row).setCheckMarkDrawable(null);
				}
			}
			// width of dropdown list
			if (row.getWidth() > 0 && row.getWidth() > maxWidth) {
				maxWidth = row.getWidth();
			}
			if (maxWidth > 0) {
				((TextView) row).setWidth(maxWidth);
			}

			return row;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Builds the view shown in the closed spinner; if inflating the layout throws, the
			// stack trace is printed and null is returned.
			View row = convertView;
			if (row == null) {
				try {
					final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
					row = inflater.inflate(R.layout.spinner_item, parent, false);
					((TextView) row).setSingleLine(false);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			if (data != null && position < data.size()) {
				
				// The colour applied here is whatever textColor holds, which is how
				// validationError and setDropdownData change the visible colour after
				// notifyDataSetChanged.
				if ((textColor != 0))
					((TextView) row).setTextColor(textColor);

				if ((textSize != 0))
					((TextView) row).setTextSize(textSize);

				if (data.get(position).getValue() != null) {
					if (data.get(position).getValue() instanceof DtEnum) {
						final DtEnum currentValue = (DtEnum) data.get(position).getValue();
						((TextView) row).setText(currentValue.getCurrentLocalizedValue());
					} else {
						((TextView) row).setText(Html.fromHtml((data.get(position).getValue() != null && data.get(position).getValue().toString() != null) ? data
								.get(position).getValue().toString() : ResourceManager.getInstance().getStringForApp(zeroItemResourceId)));
					}
				}
			}

			return row;
		}

		@Override
		public DropdownData getItem(int position) {
			// Any position outside the list yields null instead of an exception.
			try {
				return this.data.get(position);
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override
		public List<DropdownData> getData() {
			return this.data;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		//Dropdown closed event
		if (hasBeenOpened() && hasWindowFocus) {

			if(StringHelper.hasMapKey("gn:event_afterDropdownClosed", this.getTag())){

				String gnEventAfterDropdownClosed = StringHelper.getMapValueTrimmed("gn:event_afterDropdownClosed", this.getTag());
				Action2 gnEventAfterDropdownClosedAction = new Action2();gnEventAfterDropdownClosedAction.setName("gn:event_afterDropdownClosed");
				gnEventAfterDropdownClosedAction.setValue(gnEventAfterDropdownClosed);
				glEvHandler.resolveAction(gnEventAfterDropdownClosedAction,this);

			}
			//Action on select
			if (StringHelper.hasMapKey("gn:act_setItemSelect", getTag()) && (this instanceof GnDropDownSelection)){
				if( ((WidgetListeners.ItemSelectedListener)getOnItemSelectedListener()).isEnabled()) {
					String act_setItemSelect = StringHelper.getMapValueTrimmed("gn:act_setItemSelect", getTag());
					Action2 action = new Action2();
					action.setName("gn:act_setItemSelect");
					action.setValue(act_setItemSelect);
					glEvHandler.resolveAction(action, this);
				}
			}
			performClosedEvent();
		}
	}
	
	/**
	 * Resets the height from the android:layout_height tag value, which undoes the wrap_content
	 * height set while the list was empty. The keywords map to WRAP_CONTENT or MATCH_PARENT;
	 * anything else must be a bare number of dp, so "48" on a density of 2.0 gives 96 pixels.
	 */
	public void restoreHeightToAttibuteValue(){
		String ATT_HEIGHT = StringHelper.getMapValueTrimmed("android:layout_height", getTag());
		
		if(ATT_HEIGHT != null){
			switch(ATT_HEIGHT){
				case "wrap_content":
					this.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					break;
				case "match_parent":
				case "fill_parent":
					this.getLayoutParams().height = LayoutParams.MATCH_PARENT;
					break;		
				default:
					this.getLayoutParams().height = (int) TypedValue.applyDimension(
			                                                       TypedValue.COMPLEX_UNIT_DIP, 
			                                                        Float.valueOf(ATT_HEIGHT), 
			                                                         context.getResources().getDisplayMetrics()
	                );
					break;
			}
		}
	}

	/**
	 * Returns false without changing anything; items come only through setData.
	 */
	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	/**
	 * Converts the selected item into a GnValue according to the gn:s_sourceType and gn:dataType
	 * tag values, not the sourceType field. Local sources produce enums, DtStatus, DtNumber,
	 * DtFrequency or DtText. The database path with the iBeacon type produces a DtIBeacon, and
	 * other database or missing source types produce an enum, DtText or DtPointer. With the zero
	 * item on, position 0 always yields null.
	 */
	@Override
	public GnValue getData() {

		GnValue value = null;

		String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", getTag());
		String dataType = StringHelper.getMapValueTrimmed("gn:dataType", getTag());

		if (this.isZeroItemEnabled) {
			if (getSelectedItemPosition() == 0) {
				AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", NULL");
				return null;
			}
		}

		if (dataType == null) {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ")");
		}

		// A database source of iBeacon type rebuilds a DtIBeacon from the selected item's text.
		if (sourceType != null && sourceType.equals(SOURCE_TYPE_DB) && dataType != null && dataType.equals(DataType.IBEACON.getValue())) {
			DropdownData selectedData = getSelectedData();
			if (selectedData != null) {
				DtIBeacon iBeacon = new DtIBeacon(selectedData.getValue().toString());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + iBeacon.getDataType() + "): " + iBeacon.toString());
				return iBeacon;
			}

		}else if (sourceType != null && !sourceType.equals(SOURCE_TYPE_DB)) {
			if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
				value = getSelectedData().getValue();
			} else if (dataType != null && dataType.equals(DataType.STATUS.getValue())) {
				DropdownData selectedData = getSelectedData();

				if (selectedData != null) {

					// The key is compared with "null", the key setData gives the zero item, and on
					// a match the item's value is blanked before conversion.
					if(selectedData.getKey() != null)
						if(selectedData.getKey().equals("null")) selectedData.setValue(new DtText(""));

					// A key of "true" or a value equal to "yes" gives DtStatus(true); any other
					// selection, for example key "false" with value "no", gives DtStatus(false).
					if ((selectedData.getKey() != null && selectedData.getKey().equals("true")) || (selectedData.getValue().equals("yes"))) {
						value = new DtStatus(true);
					} else {
						value = new DtStatus(false);
					}
				}
			} else if (dataType != null && dataType.equals(DataType.NUMBER.getValue())) {

				DropdownData selectedData = getSelectedData();

				if (selectedData != null) {
					
					if(selectedData.getKey() != null)
						if(selectedData.getKey().equals("null")) selectedData.setValue(null);
					if (selectedData.getValue() != null) {
						if (data != null && data.size() != 0) {
							// A comma is read as a decimal point, so a shown "2,50" becomes
							// DtNumber 2.5.
							value = new DtNumber(Double.parseDouble(selectedData.getValue().toString().replace(",", ".")));
						}
					}
				}

			}else if (dataType != null && dataType.equals(DataType.FREQUENCY.getValue())) {

				DropdownData selectedData = getSelectedData();

				if (selectedData != null) {

					if(selectedData.getKey() != null)
						if(selectedData.getKey().equals("null")) selectedData.setValue(new DtText(""));
					// The frequency is rebuilt from the key text, which setData sets to the
					// frequency's value.
					value = new DtFrequency(selectedData.getKey().getText());
				}

			} else {
				DropdownData selectedData = getSelectedData();

				if (selectedData != null) {
					
					if(selectedData.getKey() != null)
						if(selectedData.getKey().equals("null")) selectedData.setValue(new DtText(""));
					if (selectedData.getValue() != null) {
						if (data != null && data.size() != 0) {
							value = new DtText(selectedData.getValue().toString());
						}
					}
				}
				
			}

		} else {

			// This branch is used for database sources and for a missing gn:s_sourceType.
			DropdownData selectedData = getSelectedData();

			if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
				value = selectedData.getValue();
			} else if (dataType != null && dataType.equals(DataType.TEXT.getValue())) {
				DtText tmp = new DtText();
				value = tmp;
				tmp.setText(selectedData.getValue().toString());
			} else {
				// Other types become a pointer whose id is the item key (row id, lookup reference
				// or pointer id) and whose value is the shown value; an item without a key yields
				// null.
				DtPointer pointer = null;
				if (selectedData != null && selectedData.getKey() != null) {

					pointer = new DtPointer();
					pointer.setId(selectedData.getKey());
					pointer.setValue(selectedData.getValue());
                    AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + pointer.getDataType() + "): " + pointer.toString());
					return pointer;
				}
			}
		}
		if (value == null) {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
		} else {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + value.getDataType() + "): " + value.toString());
		}
		return value;
	}

    @Override
    public DataType getDataType() {
        // Read from the gn:dataType tag value, with TEXT as the default.
        return StringHelper.getDataType(this, DataType.TEXT);
    }

    public DropdownData getSelectedData() {
		// Null when nothing is selected; otherwise the adapter's item at the selected position,
		// possibly the zero item.
		return (DropdownData) this.getSelectedItem();
	}

	public List<DropdownData> getSpinnerAdapterData() {
        // Returns the list behind the current adapter, which is the one-item placeholder list
        // while the no-data hint is shown.
        return ((IDropDownAdapter) this.spinnerAdapter).getData();
	}

    @Override
	public boolean invokeObrolioMethod(String TAG, View widget, String key, String val, XmlLayoutInflater xmlLayoutInflater) {

		switch (key) {
		case "gn:s_sortColumn":
			sets_sortColumn(new SpannableStringBuilder(val));
			return true;
		case "gn:s_sourceType":
			sets_sourceType(new SpannableStringBuilder(val));
			return true;
		case "gn:s_dataFilters":
			sets_dataFilters(new SpannableStringBuilder(val));
			return true;
		case "gn:s_title":
			
			// The title is looked up as a resource first and the raw attribute text is used when
			// the lookup gives null; either way it goes through Html.fromHtml.
			String resValue = ResourceManager.getInstance().loadString(new ObrolioApp(TAG), val);
			Spanned tmpString = null;
			
			if( resValue != null ){
				tmpString = Html.fromHtml(resValue);
			}
			
			sets_title((SpannableStringBuilder) (tmpString != null ? tmpString : Html.fromHtml(val)));
			return true;
		case "gn:s_decimalFormat":
			sets_DecimalFormat(new SpannableStringBuilder(val));
			break;
		case "gn:s_ZeroItemText":
			sets_ZeroItemText(val);
			return true;		
		case "gn:s_SelectedItemText":
			sets_SelectedItemText(val);
			return true;
		case "gn:s_sortOrder":
			sets_sortOrder(new SpannableStringBuilder(val));
			return true;
		case "gn:closePopupAfterDataSetOrSelect":
			isPopupHidingEnabled = Boolean.parseBoolean(val);
			return true;
		case "gn:displayColumns":
			// Column names are split on commas as written, so "name,city" yields two display
			// columns.
			displayColumns = new SpannableStringBuilder(val).toString().split(",");
			return true;
		case "gn:displayColumnsSeparator":
			displayColumnsSeparator = new SpannableStringBuilder(val).toString();
			return true;
		case "gn:noData":
			setNoDataValue(val);
			return true;
		case ATT_DIALOG_NO_DATA:
			break;
		case "gn:isZeroItemEnabled":
			isZeroItemEnabled = Boolean.parseBoolean(val);
			return true;
		case "gn:singleItemMode":
			setSingleItemMode(Boolean.parseBoolean(val));
			return true;
		case "gn:zeroItemEventEnabled":
			setZeroItemEventEnabled(Boolean.parseBoolean(val));
			return true;
		case "gn:textColor":
			setTextColor(Color.parseColor(val));
			return true;
		case "gn:textSize":
			setTextSize((Float) xmlLayoutInflater.parseAttributeValue(widget, key, val, float.class));
			return true;
		case "gn:textValidateErrorColor":
			errorColor = Color.parseColor(val);
			return true;
		case "gn:hideFrequencies":
			String[] frequencies = (new SpannableStringBuilder(val)).toString().split(",");

			// Each comma-separated name is converted with getFrequencyByName and added; the list
			// is created on the first name.
			for (String fName: frequencies) {

				if (hiddenFrequencies == null) {
					hiddenFrequencies = new ArrayList<>();
				}

				 hiddenFrequencies.add(DtFrequency.Frequencies.getFrequencyByName(fName));
			}

			return  true;
		default:
			return false;
		}

		return true;
	}


	@Override
	public void backLoad() {
	}

    public boolean hasBeenOpened() {
		return mSpinnerOpened;
	}
	public void performClosedEvent() {
		mSpinnerOpened = false;
	}
	
	/**
	 * Refreshes the shown texts after a language change. Items carrying a string resource id (zero
	 * item, frequencies, array items, no-data hint) are resolved again. For number widgets, other
	 * decimal values are reformatted with the decimal pattern and localized: "1,5" becomes "1.5",
	 * is formatted with "0.00" and is then localized. The adapter is then refreshed and the error
	 * colour cleared.
	 */
	@Override
	public void onLanguageChange() {

		Map widgetAttributesMap = ((HashMap) this.getTag());

		DataType type = null;
		if (StringHelper.getMapValueTrimmed("gn:dataType", widgetAttributesMap) != null) {
			type = DataType.getDataTypeByValue(StringHelper.getMapValueTrimmed("gn:dataType", widgetAttributesMap));
		}

		List<DropdownData> dataValues = getSpinnerAdapterData();

		if (dataValues != null && dataValues.size() > 0) {

			for (DropdownData dataVal : dataValues) {

				if (dataVal.getStringResourceId() != null) {

					dataVal.setValue(new DtText(ResourceManager.getInstance().getStringForApp(dataVal.getStringResourceId())));

				} else if (type != null) {

					if (type == DataType.NUMBER) {
						String valueStr = dataVal.getValue().toString().replace(",", ".");

						if (NumberUtils2.isDecimal(valueStr)) {
							dataVal.setValue(new DtText((StorageManager.getInstance().localizeNumber(
									NumberUtils2.formatNumber(getDecimalFormat(), valueStr)))));
						}
					}
				}
			}
		}

		((BaseAdapter)getAdapter()).notifyDataSetChanged();

		validationError(false);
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
	public void onAllMethodsInvoked(View widget) {
	}

	/**
	 * Reapplies the paddings captured at construction once the tag has been set.
	 */
	@Override
	public void onSetTagComplete(Object holder) {

		restorePaddings();
	}

	@Override
	public void removeWidget() {

	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void disableWidget() {
		// Both enabling and disabling go through ViewUtils.
		ViewUtils.Companion.disableWidget(this);
	}

	@Override
	public void enableWidget() {
		ViewUtils.Companion.enableWidget(this);
	}

	/**
	 * Rebuilds the item list from value and the widget's configuration and hands it to
	 * setDropdownData. Local sources ignore value except for iBeacon rows and enum columns; the
	 * database path turns each row of a DtRows into an item. It returns false when iBeacon input
	 * is not DtRows, the enum table is missing or a display column is absent, and true otherwise.
	 */
	@Override
	public boolean setData(GnValue value) {

		WidgetListeners.ItemSelectedListener listener = (WidgetListeners.ItemSelectedListener) getOnItemSelectedListener();
		if (listener != null) {
			listener.setSelectedPosition(0);
		}

		if (value == null) {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
		} else {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + value.getDataType() + "): " + value.toString());
		}

		if (isPopupHidingEnabled) {
			hideDataPopup();
		}

		List<DropdownData> dropdownData = new ArrayList<>();
		// The string from the tag decides the path; a missing value falls through to the database
		// handling below.
		String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", getTag());
		DataType type = null;

		if (sourceType != null && !sourceType.equals(SOURCE_TYPE_DB)) {

			String localSourceKey = StringHelper.getMapValueTrimmed("gn:data_source_key_local", getTag());
			String dataType = StringHelper.getMapValueTrimmed("gn:dataType", getTag());

			// without a local source only iBeacon rows can be shown
			if (localSourceKey == null && (dataType == null || !dataType.equals(DataType.FREQUENCY.getValue()))) {
				// Every DtIBeacon cell in every row becomes an item with an empty key; these items
				// are not sorted, and a value that is not DtRows returns false without touching
				// the list.
				if (value != null && value instanceof DtRows) {
					ArrayList beacons = new ArrayList<>();
					for (Object row : ((DtRows) value).getRows()) {
						if (row instanceof DtRow) {
							for (GnValue cell : ((DtRow) row).values()) {
								if (cell instanceof DtIBeacon) {
									beacons.add(((DtIBeacon) cell).getIBeacon());
								}
							}
						}
					}

					String[] beaconValues = (String[]) beacons.toArray(new String[beacons.size()]);
					for (int i = 0; i < beaconValues.length; i++) {
						dropdownData.add(new DropdownData(new DtText(""), new DtText(beaconValues[i])));
					}

					// The zero item is keyed "null" so that getData recognises it.
					if (isZeroItemEnabled) {
						DropdownData zeroItem = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getStringForApp(getZeroItemResourceId())));
						zeroItem.setStringResourceId(getZeroItemResourceId());
						dropdownData.add(0, zeroItem);
					}

					setDropdownData(dropdownData);
					return true;
				}
				return false;
			}

			if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {

				// localSourceKey holds "table,column" here; it is non-null because a null key with
				// a non-frequency type has already returned above.
				String[] tableAndColumn = localSourceKey.split(",");
				Table table = StorageManager.getInstance().getTable(tableAndColumn[0]);

				if (table == null) {
					Log.e(TAG, "Table " + tableAndColumn[0] + " does not exist!");
					return false;
				}

				HashMap valuesList = (HashMap) table.getColumnByName(tableAndColumn[1]).getSettings().get("valuesList");

				// Without a value, one item is made per key of the column's valuesList; with a
				// value, one item is made per enum cell in the value's rows column, each keyed by
				// the value's column id.
				if (value == null) {
					for (String enumKey : (Set<String>) valuesList.keySet()) {
						DtEnum enumValue = new DtEnum();
						enumValue.setCurrentKey(enumKey);
						enumValue.setEnumList((HashMap) valuesList.get(enumKey));
						DropdownData item = new DropdownData();
						item.setKey(new DtText(enumKey));
						item.setValue(enumValue);
						dropdownData.add(item);
					}
				} else {
					for (GnValue columnValue : value.getValue(DtRowsColumn.class).getRowsColumn()) {
						if (columnValue.getDataType() == DataType.ENUM) {
							DtEnum enumValue = columnValue.getValue(DtEnum.class);
							enumValue.setEnumList((HashMap) valuesList.get(enumValue.getCurrentKey()));
							dropdownData.add(new DropdownData(new DtText(value.getColumn_Id()), new DtText(enumValue.getCurrentLocalizedValue())));
						}
					}
				}

			} else if (dataType != null && dataType.equals(DataType.FREQUENCY.getValue())) {

				// Every frequency not listed in hiddenFrequencies becomes an item keyed by its
				// value, with its display text resolved from a resource id that onLanguageChange
				// can resolve again.
				for (DtFrequency.Frequencies frequency : DtFrequency.Frequencies.values()) {
					if (hiddenFrequencies == null || !hiddenFrequencies.contains(frequency)) {
						DropdownData item = new DropdownData(new DtText(frequency.getValue()), new DtText(ResourceManager.getInstance().getStringForApp(frequency.getDisplayValue())));
						item.setStringResourceId(frequency.getDisplayValue());
						dropdownData.add(item);
					}
				}

			} else if (localSourceKey.startsWith(ResourcePaths.ARRAY_PREFIX)) {

				// The ids and texts are read as parallel arrays, so item i pairs resourceIds[i]
				// with resourceValues[i].
				String[] resourceIds = ResourceManager.getInstance().findStringArray(localSourceKey);
				String[] resourceValues = ResourceManager.getInstance().getStringArray(localSourceKey);

				for (int i = 0; i < resourceValues.length; i++) {
					DropdownData item = new DropdownData(new DtText(""), new DtText(resourceValues[i]));
					item.setStringResourceId(resourceIds[i]);
					dropdownData.add(item);
				}

			} else if (localSourceKey.startsWith(ResourcePaths.VARIABLE_PREFIX)) {

				Variable variable = StorageManager.getInstance().getVariables().get(localSourceKey.trim().replace(ResourcePaths.VARIABLE_PREFIX, ""));

				// Only a variable of ROWSCOLUMN type contributes items, one per non-null cell;
				// other variables leave the list empty.
				if (variable.getDataType() == DataType.ROWSCOLUMN) {
					for (GnValue columnValue : variable.getData().getValue(DtRowsColumn.class).getRowsColumn()) {
						if (columnValue != null) {
							dropdownData.add(new DropdownData(new DtText(""), columnValue));
						}
					}
				}
			}

			// Numeric sorting is used only when gn:dataType is NUMBER; any other type sorts by
			// upper-cased text, and UNSORTED keeps the source order.
			if (getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
				if (StringHelper.getMapValueTrimmed("gn:dataType", getTag()) != null) {
					type = DataType.getDataTypeByValue(StringHelper.getMapValueTrimmed("gn:dataType", getTag()));
				}

				if (type != null && type == DataType.NUMBER) {
					sortLocalNumericData(dropdownData, getSortOrder());
				} else {
					sortLocalStringData(dropdownData, getSortOrder());
				}
			}

			// The zero item is inserted after sorting so it always stays at index 0.
			if (isZeroItemEnabled) {
				DropdownData zeroItem = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getStringForApp(getZeroItemResourceId())));
				zeroItem.setStringResourceId(getZeroItemResourceId());
				dropdownData.add(0, zeroItem);
			}

			setDropdownData(dropdownData);
			return true;
		}

		// database source
		if (getSortColumn() == null) {
			if (displayColumns != null && displayColumns.length == 1) {
				sortColumn = displayColumns[0];
			}
		}

		if (value != null && getSortColumn() == null) {
			if (value.getColumn_Id() != null && !value.getColumn_Id().equals("-")) {
				sets_sortColumn(new SpannableStringBuilder(value.getColumn_Id()));
			} else if (value.getValue(DtRows.class).getRows().size() > 0) {
				Map.Entry<String, GnValue> firstEntry = value.getValue(DtRows.class).getRows().get(0).entrySet().iterator().next();
				sets_sortColumn(new SpannableStringBuilder(firstEntry.getKey()));
			}
		}

		if (value != null && getSortColumn() != null && getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
			// The rows are sorted in place inside value before items are built from them.
			new GnLwSort().sortRowsByColumn(value.getValue(DtRows.class), getSortOrder(), getSortColumn());
		}

		// The zero item is added before any row items so it ends up at index 0.
		if (value != null && isZeroItemEnabled) {
			DropdownData zeroItem = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getStringForApp(getZeroItemResourceId())));
			zeroItem.setStringResourceId(getZeroItemResourceId());
			dropdownData.add(zeroItem);
		}

		if (value != null) {
			for (DtRow row : value.getValue(DtRows.class).getRows()) {

				if (displayColumns == null) {
					// Without display columns each row gives one item from the value's column id,
					// or from the row's first entry when that id is null; rows that yield null are
					// skipped.
					DropdownData rowData = getValueForDropdown(value.getColumn_Id(), row);
					if (rowData != null) {
						dropdownData.add(rowData);
					}
					continue;
				}

				// join the values of all display columns into one item
				DropdownData item = null;
				// The first column's item supplies the key and table, and later columns append
				// their text after the separator, so columns "a,b" holding "X" and "Y" with
				// separator " " show "X Y". A missing column shows a warning and returns false
				// without calling setDropdownData.
				for (String column : displayColumns) {
					DropdownData columnValue = getValueForDropdown(column, row);

					if (columnValue == null) {
						DialogManager.INSTANCE.showMessageDialog(
							DialogManager.DialogType.WARNING,
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxWidgetDropdownNoColumnDb") + column
						);
						return false;
					}

					if (item == null) {
						item = columnValue;
					} else {
						item.setValue(new DtText(item.getValue().toString() + displayColumnsSeparator + columnValue.getValue().toString()));
					}
				}
				dropdownData.add(item);
			}
		}

		// With a null value the list is empty, so setDropdownData only stores it and the previous
		// adapter stays in place.
		setDropdownData(dropdownData);
		return true;
	}

	/**
	 * Rewrites the display value of each item in data in place according to gn:dataType, and does
	 * nothing when that tag is missing. Numbers are formatted with decimalFormat and localized.
	 * Pointers are handled only when they wrap a DtNumber, and lookups fall back to their plain
	 * text when localizing gives null. Other types are left untouched.
	 */
	protected void setDecimalFormat() {

		DataType type = null;
		if (StringHelper.getMapValueTrimmed("gn:dataType", this.getTag()) != null) {
			type = DataType.getDataTypeByValue(StringHelper
					.getMapValueTrimmed("gn:dataType", this.getTag()));
		}

		if (type == null) {
			return;
		}

		boolean isFirstItem = false;

		for (DropdownData dataItem : data) {
			// With the zero item on, the first item is skipped once and the flag stays set for the
			// rest of the loop.
			if (!isFirstItem && isZeroItemEnabled) {
				isFirstItem = true;
				continue;
			}
			if (dataItem.getValue() != null) {
				switch (type) {
					case NUMBER:
						dataItem.setValue(new DtText((StorageManager.getInstance().localizeNumber(
								NumberUtils2.formatNumber(decimalFormat, dataItem.getValue().toString())))));
						break;

					case POINTER:

						if (dataItem.getValue() instanceof DtPointer) {

							DtPointer pointer = dataItem.getValue().getValue(DtPointer.class);

							if (pointer.getValue() instanceof DtNumber) {
								dataItem.setValue(new DtText((StorageManager.getInstance().localizeNumber(
										NumberUtils2.formatNumber(decimalFormat, pointer.getValue().getValue(DtNumber.class).toString())))));
							}
						}
						break;

					case LOOKUP:

						if (StorageManager.getInstance().localizeNumber(
								NumberUtils2.formatNumber(decimalFormat, dataItem.getValue().toString())) != null) {
							dataItem.setValue(new DtText((StorageManager.getInstance().localizeNumber(
									NumberUtils2.formatNumber(decimalFormat, dataItem.getValue().toString())))));
						} else {
							dataItem.setValue(new DtText(dataItem.getValue().toString()));
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Selects the first item whose value text or key text matches the given value, ignoring case,
	 * and returns true on a match. A null value, or an empty enum key, text or frequency, selects
	 * position 0 and returns false. While BackupManager.restoring is set, each selection is posted
	 * to the view's message queue instead of applied at once.
	 */
	@Override
	public boolean setSelectedItem(GnValue value) {
		if (isPopupHidingEnabled) {
			hideDataPopup();
		}

		if (value == null) {
			if(BackupManager.restoring)
				post(new Runnable() {
					@Override
					public void run() {
						setSelection(0);
					}
				});
			else
				setSelection(0);

			return false;
		}
		
		// Without an adapter there is nothing to match against, so the call reports false.
		if (this.spinnerAdapter == null) {
			return false;
		}

		switch (value.getDataType()) {
		case POINTER:

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {

				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);

				// A pointer matches on its shown value or on its id compared with the item key.
				if ((dropdownVal.getValue() != null
						&& dropdownVal.getValue().toString().equalsIgnoreCase(
								value.getValue(DtPointer.class).getValueAsString())) || (dropdownVal
								.getKey() != null && dropdownVal.getKey().getText()
								.equalsIgnoreCase(value.getValue(DtPointer.class).getId().getText()))) {

					if(BackupManager.restoring) {
						final int position_ = position;

						post(new Runnable() {
							@Override
							public void run() {
								setSelection(position_);
							}
						});

					} else {
						this.setSelection(position);
					}

					return true;
				}
			}
			break;
		case LOOKUP:

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {

				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);

				// A lookup matches on its shown value or on its reference compared with the item
				// key.
				if ((dropdownVal.getValue() != null
						&& dropdownVal.getValue().toString().equalsIgnoreCase(
								value.getValue(DtLookup.class).getValueAsString())) || (dropdownVal
								.getKey() != null && dropdownVal.getKey().getText()
								.equalsIgnoreCase(value.getValue(DtLookup.class).getReference().getText()))) {
					if(BackupManager.restoring) {
						final int position_ = position;

						post(new Runnable() {
							@Override
							public void run() {
								setSelection(position_);
							}
						});
					} else {
						this.setSelection(position);
					}

					return true;
				}
			}
			break;
		case ENUM:

			if (value.getValue(DtEnum.class).getCurrentKey().equals("")) {
				if(BackupManager.restoring) {
					post(new Runnable() {
						@Override
						public void run() {
							setSelection(0);
						}
					});
				} else {
					this.setSelection(0);
				}
				break;
			}

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {
				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);
				// An enum matches when its current key equals either the item's shown text or its
				// key, ignoring case.
				if (dropdownVal.getValue() != null && dropdownVal.getValue().toString().equalsIgnoreCase(value.getValue(DtEnum.class).getCurrentKey())
						|| dropdownVal.getKey() != null && dropdownVal.getKey().getText().toUpperCase().equalsIgnoreCase(value.getValue(DtEnum.class).getCurrentKey())) {

					if(BackupManager.restoring) {
						final int position_ = position;
						post(new Runnable() {
							@Override
							public void run() {
								setSelection(position_);
							}
						});
					} else {
						this.setSelection(position);
					}

					return true;

				}
			}
			break;
		case NUMBER:

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {

				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);

				if (dropdownVal.getValue() != null) {

					// Items whose text is not a decimal are skipped; "2,50" is read as 2.5 and
					// matches a DtNumber of 2.5.
					String dropDownValStr = dropdownVal.getValue().toString().replace(",", ".");

					if (!NumberUtils2.isDecimal(dropDownValStr)) {
						continue;
					}

					if (Double.valueOf(dropDownValStr).doubleValue() == value.getValue(DtNumber.class).getNumber()
							.doubleValue()) {

						if(BackupManager.restoring) {
							final int position_ = position;
							post(new Runnable() {
								@Override
								public void run() {
									setSelection(position_);
								}
							});
						} else {
							this.setSelection(position);
						}

						return true;

					}
				}
			}

			break;
		case TEXT:

			if (value.getValue(DtText.class).getText().equals("")) {
				if(BackupManager.restoring) {
					post(new Runnable() {
						@Override
						public void run() {
							setSelection(0);
						}
					});
				} else {
					this.setSelection(0);
				}

				break;
			}

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {

				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);

				// For GnDropDownSelection the text is split on commas and every matching item is
				// marked checked; no selection is made and the method ends with false.
				if(this instanceof GnDropDownSelection) {
					for (String singleVal : value.getValue(DtText.class).getText().split(",")) {
						if (dropdownVal != null
								&& dropdownVal.getValue() != null &&
								((dropdownVal.getValue().toString().equalsIgnoreCase(
										singleVal)) || (dropdownVal
										.getKey() != null && dropdownVal.getKey().getText()
										.equalsIgnoreCase(singleVal)))) {
							dropdownVal.setChecked(true);
						}
					}
				} else {
					if (dropdownVal != null
							&& dropdownVal.getValue() != null
							&& value.getValue(DtText.class) != null
							&& ((dropdownVal.getValue() != null && dropdownVal.getValue().toString()
							.equalsIgnoreCase(value.getValue(DtText.class).getText())) || (dropdownVal
							.getKey() != null && dropdownVal.getKey().getText() != null
							&& dropdownVal.getKey().getText()
							.equalsIgnoreCase(value.getValue(DtText.class).getText())))) {

						if(BackupManager.restoring) {
							final int position_ = position;

							post(new Runnable() {
								@Override
								public void run() {
									setSelection(position_);
								}
							});
						} else {
							this.setSelection(position);
						}

						return true;
					}
				}
			}

			break;

		case FREQUENCY:
			String selectedFrequency = value.getValue(DtFrequency.class).getFrequency().getValue();

			if (selectedFrequency.equals("")) {
				if(BackupManager.restoring) {
					post(new Runnable() {
						@Override
						public void run() {
							setSelection(0);
						}
					});
				} else {
					this.setSelection(0);
				}

				break;
			}

			for (int position = 0; position < this.spinnerAdapter.getCount(); position++) {

				DropdownData dropdownVal = this.spinnerAdapter.getItem(position);

				// The frequency's value is compared with both the shown text and the key, which
				// setData sets to that value.
				if (dropdownVal.getValue() != null && dropdownVal.getValue().toString().equalsIgnoreCase(selectedFrequency)
						|| dropdownVal.getKey() != null && dropdownVal.getKey().getText().equalsIgnoreCase(selectedFrequency)) {

					if(BackupManager.restoring) {
						final int position_ = position;

						post(new Runnable() {
							@Override
							public void run() {
								setSelection(position_);
							}
						});
					} else {
						this.setSelection(position);
					}

                    return true;
                }
            }

			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Posts the selection to the next UI cycle and returns true when position is below the current
	 * item count; with no adapter it returns false at once.
	 */
	@Override
	public boolean setSelectedItem(int position) {
		if (isPopupHidingEnabled) {
			hideDataPopup();
		}
		if (spinnerAdapter != null && position < spinnerAdapter.getCount()) {
			// post selection to the next UI cycle
			final int index = position;
		    post(new Runnable() {
				@Override
				public void run() {
					setSelection(index);
					AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "selected dropdown item at index(" + index + ") (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ")");
				}
			});
		    return true;
		}
		return false;
	}

	@Override
	public List<ValidationDefinition> getValidationDefinitions() {
		return validationDefinitions;
	}


	@Override
	public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> definitions) {
		validationDefinitions = definitions;
	}


	@Override
	public View getValidatedView() {
		return this;
	}


	@Override
	public void disableValidators(List list) {
		ValidatorHelper.disableValidators(this, list);
	}


	@Override
	public void disableValidatorsById(List list) {
		ValidatorHelper.disableValidatorsById(this, list);
	}


	@Override
	public void enableValidators(List list) {
		ValidatorHelper.enableValidators(this, list);
	}


	@Override
	public void enableValidatorsById(List list) {
		ValidatorHelper.enableValidatorsById(this, list);
	}


	/**
	 * Called once the widget is configured. It parses validation definitions from the tag's string
	 * form, selects position 0, sets the prompt from the title resource and sizes the view for
	 * empty content. It also installs a touch listener, shows the no-data hint when the list is
	 * empty, and defaults the selected-item text key.
	 */
	@Override
	public void setupWidget() {

		setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationManager.parseDefinitions(this.getTag().toString()));
		this.setSelection(0, true);

		if (promptValue != null) {
			setPrompt(ResourceManager.getInstance().getStringForApp(promptValue));
		}

		setEmptyDropdownHeight();

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On each touch-up, item-select events are re-enabled. When there is no adapter,
				// or the zero item is on and the adapter holds at most one item, the empty-data
				// dialog is shown and the touch is consumed so the popup does not open.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					setDisableItemSelectEventState(false);
					if (getAdapter() == null) {
						displayEmptyMessage();
						return true;
					} else if (!(getAdapter().getCount() > 1) && isZeroItemEnabled) {
						displayEmptyMessage();
						return true;
					}
				}
				return false;
			}
		});

		setupSpinnerHint();

		setupSelectedItemText();

	}

	private void setupSelectedItemText(){
		if (this.selectedItemResourceId == null){
			this.selectedItemResourceId = "@string/$selectedItem";
		}
	}

	public void setupSpinnerHint(){
		// The placeholder sits in its own list with a null key, so data stays empty and getData or
		// setDecimalFormat never see it; its resource id lets onLanguageChange resolve the text
		// again.
		if (this.data == null || this.data.size() == 0){

			List<DropdownData> tempData = new ArrayList<DropdownData>();
			
			if(spinnerNoDataResourceId == null){
	        	DropdownData noData = new DropdownData(null, new DtText(ResourceManager.getInstance().getStringForApp("@string/$dropDownNoData")));
	            noData.setStringResourceId("@string/$dropDownNoData");
	            tempData.add(noData);
	        }else{
	        	DropdownData noData = new DropdownData(null, new DtText(ResourceManager.getInstance().getStringForApp(spinnerNoDataResourceId)));
	            noData.setStringResourceId(spinnerNoDataResourceId);
	            tempData.add(noData);
	        }
			
			
		    spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, tempData);

			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

			this.setAdapter(spinnerAdapter);

		}
	}


	@Override
	public Map storageConfiguration() {

		storageConfigurationMap = new HashMap<>();
		storageConfigurationMap.put(RESOURCES, this.SOURCE_VAL_RES);
		storageConfigurationMap.put(DATABASE, this.SOURCE_VAL_DB);

		return storageConfigurationMap;
	}

	public String getDataFilters() {
		return dataFilter;
	}
	public String getDecimalFormat() {
		return decimalFormat;
	}
	public List<DropdownData> getDropdownData() {
		return data;
	}
	public int getOrientation() {
		return orientation;
	}
	public String getSortColumn() {
		return sortColumn;
	}
	public GnLwSort.SortOrder getSortOrder() {
		return sortOrder;
	}
	public int getSourceType() {
		return sourceType;
	}
	public String getZeroItemResourceId() {
		return zeroItemResourceId;
	}
	public boolean isDataLoad() {
		return isDataLoad;
	}
	public boolean isDisableItemSelectEventState() {
		return disableItemSelectEventState;
	}
	public boolean isSingleItemMode() {
		return isSingleItemMode;
	}
	public boolean isZeroItemEnabled() {
		return isZeroItemEnabled;
	}
	public boolean isZeroItemEventEnabled() {
		return isZeroItemEventEnabled;
	}
	public void setDataLoad(boolean isDataLoad) {
		this.isDataLoad = isDataLoad;
	}
	@Override
	public void setDisableItemSelectEventState(boolean disableItemSelectEventState) {
		this.disableItemSelectEventState = disableItemSelectEventState;
	}
	public void setNoDataValue(String noDataResourceId) {
		this.spinnerNoDataResourceId = noDataResourceId;
	}

	public void setSingleItemMode(boolean isSingleItemMode) {
		this.isSingleItemMode = isSingleItemMode;
	}

	/**
	 * Also records the colour as the original, so clearing a validation error returns to it.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		this.originalColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	public void setZeroItemEventEnabled(boolean isZeroItemEventEnabled) {
		this.isZeroItemEventEnabled = isZeroItemEventEnabled;
	}
	
	
	
	/**
	 * Installs a new item list. It first resets the text colour, which clears any error colour,
	 * and restores the height from attributes. A non-empty list is then formatted, marked as
	 * loaded and wrapped in a fresh adapter; an empty or null list is only stored, and the current
	 * adapter stays.
	 */
	public void setDropdownData(List<DropdownData> dropdownData) {

		textColor = originalColor;
		restoreHeightToAttibuteValue();
		
		this.data = dropdownData;

		if (data != null && data.size() > 0) {

			setDecimalFormat();

			// Raised before the new adapter is set, and lowered again by the next touch-up in
			// setupWidget.
			setDisableItemSelectEventState(true);

			spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, data);

			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

			this.setAdapter(spinnerAdapter);

			isDataLoad = true;

			// Auto-selection runs only when no select action is configured and gn:act_validate
			// names RequiredValidator.
			if (!StringHelper.hasMapKey("gn:act_setItemSelect", getTag()) &&
					StringHelper.hasMapKey("gn:act_validate", getTag()) &&
					StringHelper.getMapValueTrimmed("gn:act_validate", getTag()).contains("RequiredValidator")){
				autoSelectFirstItemIfSetSizeOne(data);
			}
		}
	}

	@Override
	public void setEventDisabled(String event) {
		// Only gn:act_setItemSelect is recognised, by enabling or disabling the listener installed
		// by setGlobalEventHandlerReference; any other event name is ignored.
		switch (event) {
			case "gn:act_setItemSelect":
				((WidgetListeners.ItemSelectedListener)getOnItemSelectedListener()).setEnabled(false);
				break;
		}
	}

	@Override
	public void setEventEnabled(String event) {
		switch (event) {
			case "gn:act_setItemSelect":
				((WidgetListeners.ItemSelectedListener)getOnItemSelectedListener()).setEnabled(true);
				break;
		}
	}

	@Override
	public void setGlobalEventHandlerReference(final ActionRunner glEvHandler) {
		this.glEvHandler = glEvHandler;
		WidgetListeners listeners = new WidgetListeners(glEvHandler);
		this.setOnItemSelectedListener(listeners.new ItemSelectedListener("gn:act_setItemSelect", "", new ValidationManager(glEvHandler)));
	}

	/**
	 * Shrinks the view to wrap its content; restoreHeightToAttibuteValue brings the configured
	 * height back when real data arrives.
	 */
	public void setEmptyDropdownHeight() {
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		requestLayout();
	}

	/**
	 * A null value keeps the current pattern; the new one applies from the next setDropdownData or
	 * language change, not to items already formatted.
	 */
	public void sets_DecimalFormat(SpannableStringBuilder decimalFormat) {
		if(decimalFormat != null )
			this.decimalFormat = decimalFormat.toString();
	}

	public void sets_ZeroItemText(String text) {
		this.zeroItemResourceId = text; 
	}	
	
	public void sets_SelectedItemText(String selectedText) {
		this.selectedItemResourceId = selectedText;
	}

	public void sets_data(SpannableStringBuilder data) {
		this.resData = data.toString();
	}
	public void sets_dataFilters(SpannableStringBuilder dataFilters) {
		if (dataFilters != null) {
			this.dataFilter = dataFilters.toString();
		}
	}
	public void sets_sortOrder(SpannableStringBuilder sortOrder) {

		if (sortOrder == null) {
			return;
		}

		// The text is converted by GnLwSort.SortOrder.getEnumByValue; setData sorts with the
		// result unless it is UNSORTED.
		this.sortOrder = GnLwSort.SortOrder.getEnumByValue(sortOrder.toString());
	}
	
	public void sets_sortColumn(SpannableStringBuilder sortColumn) {
		if (sortColumn != null) {
			this.sortColumn = sortColumn.toString();
		}
	}

	/**
	 * Names not in storageConfigurationMap leave sourceType unchanged.
	 */
	public void sets_sourceType(SpannableStringBuilder sourceType) {

		String sourceString = sourceType.toString();
		if (storageConfigurationMap.containsKey(sourceString)) {
			this.sourceType = storageConfigurationMap.get(sourceString);
		}
	}

	public void sets_title(SpannableStringBuilder title) {
		// Stored as a resource key and resolved into the prompt in setupWidget.
		if (title != null) {
			this.promptValue = title.toString();
		}
	}

    /**
     * true switches textColor to errorColor and refreshes the adapter so getView repaints the
     * rows. false restores the original colour, refreshing only when the colour actually changes.
     */
    public void validationError(boolean hasErrorSet) {
		
		if(hasErrorSet){
			textColor = errorColor;
			
			
			if((BaseAdapter)getAdapter() != null){
				((BaseAdapter)getAdapter()).notifyDataSetChanged();
			}
		}else{
			if(textColor != originalColor){
				textColor = originalColor;
				
				
				if((BaseAdapter)getAdapter() != null){
					((BaseAdapter)getAdapter()).notifyDataSetChanged();
				}
			}	
		}
	}

	/**
	 * Calls onDetachedFromWindow, declared on Spinner, through reflection whenever the popup
	 * should close; any exception is printed and the caller carries on.
	 */
	public void hideDataPopup() {
		
		try {
			Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
			method.setAccessible(true);
			method.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor used when inflating from XML; it runs the same init, and orientation stays 0.
	 */
	public GnDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
}
