/*
 * Lets a user type a QR value and feed it to the hosting activity as if a scan had returned it,
 * without a camera. The constructor builds no views: onSetTagComplete calls createView, which
 * inflates the layout named by gn:s_customLayoutXml or the built-in widget_en_qremulator. Clicking
 * the button either resolves the tag's gn:act_setClick action through the global event handler or
 * calls qrScanSimulate with the trimmed text. setupWidget adds default padding and hides the
 * widget unless input automation is enabled. The data-exchange methods carry no value.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.actions.ActionRunner;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.storage.AppDirectories;
import app.storage.StorageFolder;

import app.actionmodel.Action2;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.resources.cache.ResourceManager;
import app.util2.ViewUtils2;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;
import app.util2.DialogManager;

public class GnQrEmulator extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges{

	private final String TAG = GnQrEmulator.class.getName();
	private ActionRunner globalEventHandler = null;

	private Context context;

	private EditText etQrId;

	/**
	 * Only filled when a custom layout inflates; it maps the layout's string ids to runtime view
	 * ids.
	 */
	Hashtable<String, Integer> allIds;

	private Button btnQrDispatch;

	public static final String EDITTEXT_QR_ID = "etQrId";
	public static final String EDITTEXT_QR_BUTTON = "btnQrDispatch";
	public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";

	/**
	 * createView copies this file name from the tag before it calls checkCustomLayout, which reads
	 * it.
	 */
	private String customXmlLayout;

	int orientation;
	
	
	/**
	 * etQrId and btnQrDispatch stay null until onSetTagComplete runs createView.
	 */
	public GnQrEmulator(Context c,int orientation) {
		super(c);
		this.context = c;

		this.orientation = orientation;


	}





	private boolean actionSetClickExists(){

		// Whether the tag has this key decides which of the two click behaviours
		// DefaultOnClickListener uses.
		return StringHelper.hasMapKey("gn:act_setClick",getTag());
	}

	//Metoda ktora testuje, ci definicia widgetu obsahuje niektory z atributov pre padding
	private boolean isPaddingDeclared(){
		// If any one of the five padding attributes is present in the tag, setupWidget leaves the
		// padding alone.
		if(StringHelper.hasMapKey("android:padding",getTag())
				||StringHelper.hasMapKey("android:paddingLeft",getTag())
				||StringHelper.hasMapKey("android:paddingRight",getTag())
				||StringHelper.hasMapKey("android:paddingTop",getTag())
				||StringHelper.hasMapKey("android:paddingBottom",getTag()))
			return true;
		return false;
	}

	//Metoda ktora skontroluje, ci je v adresari controls vlastny layout pre tento widget a ak ano, nacita ho
	private View checkCustomLayout(){

		String widgetLayout = null;

		StorageFolder controlsDir = AppDirectories.INSTANCE.getControlFolder();
		// The controls folder must exist even when the file is only in the default app's folder.
		if(controlsDir.exists() && (controlsDir.childFile(customXmlLayout).exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile(customXmlLayout).exists())){
			widgetLayout = ResourceManager.getInstance().loadControlLayout(customXmlLayout);
			if(widgetLayout!=null) {
				ViewUtils2.preloadLayoutResources(widgetLayout);
				XmlLayoutInflater inflater = new XmlLayoutInflater((LayoutActivity)context);
				View layout=null;
				layout = inflater.inflateFromString(customXmlLayout, widgetLayout);
				if(layout!=null)
				{
					allIds = inflater.getLocalIdTable();
					ArrayList<View> allViews = new ArrayList<>();
					List<View> widgets = ViewUtils2.collectSelfAndChildren((ViewGroup) layout, allViews);
					for (View item :
							widgets) {
						if (item.getTag() != null && StringHelper.hasMapKey("android:id", item.getTag())) {
							String idValue = StringHelper.getMapValueTrimmed("android:id", item.getTag()).replace("@+id/", "");

							if(allIds.containsKey(idValue)){
								View view = layout.findViewById(allIds.get(idValue));
								if(view!=null){
									if(idValue.equals(EDITTEXT_QR_ID))
										etQrId = (EditText)view;
									else if(idValue.equals(EDITTEXT_QR_BUTTON))
										btnQrDispatch = (Button)view;
								}
							}
						}
					}
					return layout;
				}
			}
		}

		return null;
	}

	//Metoda, ktora vytvori widget z vlastneho XML layoutu (gn:s_customLayoutXml) alebo z predvoleneho layoutu widget_en_qremulator
	public void createView(Object sizeSpecifiedValues) {
		// The custom path needs both a non-null tag value and the gn:s_customLayoutXml key;
		// otherwise the built-in layout is used. If the custom layout fails, only a warning naming
		// the file is shown, no views are added, and both fields stay null.
		if(sizeSpecifiedValues!=null && StringHelper.hasMapKey(CUSTOM_XML_LAYOUT, getTag())) {
			customXmlLayout = StringHelper.getMapValueTrimmed(CUSTOM_XML_LAYOUT, getTag());
			View qrWidget = checkCustomLayout();
			if (qrWidget != null) {
				addView(qrWidget);
				// A custom layout must contain a Button with id btnQrDispatch, because the
				// listener is set here without a null check.
				btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
			}
			else
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorNoControlXml") + customXmlLayout);
		}
		else {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// inflate with attachToRoot true returns this widget, so view.findViewById searches
			// the widget's own children.
			View view = layoutInflater.inflate(R.layout.widget_en_qremulator, this, true);

			this.etQrId = (EditText) view.findViewById(R.id.etQrId);
			this.btnQrDispatch = (Button) view.findViewById(R.id.btnQrDispatch);

			btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
		}
		if(this.etQrId!=null){
			this.etQrId.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {

					if(!hasFocus){
						etQrId.setText(etQrId.getText().toString().trim());
					}
				}
			});
		}
	}

	public EditText getEtQrId(){

		return this.etQrId;
	}

	@Override
	public void setupWidget() {

		// setPadding takes pixels, so the default is 25 px left and right whatever the density.
		if (!this.isPaddingDeclared())
			this.setPadding(25, 0, 25, 0);

		this.setClickable(false);

		//Ak preferencia nema hodnotu true, widget sa skryje
		if (!PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false))
			this.setVisibility(GONE);

	}



	@Override
	public void setGlobalEventHandlerReference(ActionRunner globEvHandler) {
		this.globalEventHandler = globEvHandler;
	}

	@Override
	public boolean invokeObrolioMethod(String actionName, View view, String value, String mappedValue, XmlLayoutInflater hpEvHandler) {
		switch (value) {
		// The layout attribute is reported as handled with no action here, because createView
		// reads it straight from the tag.
		case CUSTOM_XML_LAYOUT:
			return true;
		default:
			return false;
		}

	}

	@Override
	public void onSetTagComplete(Object value) {
		// Views are created only here, once the tag exists, because createView reads the layout
		// attribute from it.
		createView(value);
	}

	@Override
	public void onAllMethodsInvoked(View view) {

	}


	@Override
	public void removeWidget() {

	}


	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	/**
	 * Metoda, ktora umozni simulovat skenovanie z hlavnej aktivity, bez nutnosti pouzitia kamery a fyzickych QR kodov
	 *
	 * @param emulatedQrCode emulovana hodnota QR kodu
	 */
	public static void qrScanSimulate(LayoutActivity caller, String emulatedQrCode) {
		// Null or empty input only shows a warning. Text from the button is trimmed first, so
		// input that is only spaces also ends here.
		if (emulatedQrCode != null && !emulatedQrCode.isEmpty()) {
			// The result intent reuses the caller's own intent action and carries the value under
			// "resultDisplayValue". It is passed to handleActivityResult with request code 1 and
			// RESULT_OK, as a scan result would be.
			Intent intent = new Intent(caller.getIntent().getAction());
			intent.putExtra("resultDisplayValue", emulatedQrCode);
			caller.handleActivityResult(1, Activity.RESULT_OK, intent);

		} else
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxQrEmulateShortId"));
	}

	@Override public boolean addData(GnValue input) {
	  return false;
	}

	/**
	 * The emulator stores no value, so getData and getDataType return null and addData and setData
	 * return false.
	 */
	@Override public GnValue getData() {
		return null;
	}

	@Override public DataType getDataType() {
		return null;
	}

	@Override public boolean setData(GnValue input) {
		return false;
	}
	class DefaultOnClickListener implements OnClickListener {

	  @Override
	  public void onClick(View view) {
		  // With gn:act_setClick present, the action carries the tag's android:id as its source.
		  // globalEventHandler must have been set through setGlobalEventHandlerReference, or this
		  // throws NullPointerException. Without the key, the trimmed text goes to qrScanSimulate.
		  if (actionSetClickExists()) {
			  Action2 fittingAction = new Action2("gn:act_setClick", StringHelper.getMapValueTrimmed("gn:act_setClick", getTag()));
			  fittingAction.setSourceId(StringHelper.getMapValueTrimmed("android:id",getTag()));
			  globalEventHandler.resolveAction(fittingAction,view);
		  }

		  else
			  GnQrEmulator.qrScanSimulate((LayoutActivity)context,etQrId.getText().toString().trim());
	  }
	}

	@Override
	public void backLoad() {

	}

	public EditText getEditText() {

		return etQrId;


	}

	/**
	 * vracia tlacidlo, ktore spusti emulaciu QR skenu
	 * @return tlacidlo, ktore spusti emulaciu QR skenu
	 */
	public Button getBtnQrDispatch(){

		return btnQrDispatch;
	}

}
