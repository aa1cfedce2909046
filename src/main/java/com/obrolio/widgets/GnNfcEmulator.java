/*
 * Lets a user simulate an NFC tag scan by typing a hex tag ID and optional text, then sending an
 * ACTION_TAG_DISCOVERED intent to a launch activity through a PendingIntent. The view comes either
 * from a control XML layout named in the tag or from the built-in layout; createView builds it and
 * binds the ID field, content field and dispatch button. The dispatch listener reads both fields,
 * passes them to the static nfcScanSimulate, then clears them. createView runs from the attribute
 * constructor and again from onSetTagComplete.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.actions.ActionRunner;
import app.nfc2.NdefHelper;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GnNfcEmulator extends LinearLayout implements GnWidgetLifeCycle {

	/**
	 * Tag attribute naming a control XML layout to use instead of the built-in one.
	 */
	public final static String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
	private Context context;
	private Class<?> nfcLaunchClass;
	private EditText etNfcId;
	/**
	 * Id names the custom layout must give its ID field, content field and dispatch button so
	 * checkCustomLayout can bind them.
	 */
	public static final String EDITTEXT_NFCID = "etNfcId";
	public static final String EDITTEXT_NFC_CONTENT = "etNfcContent";
	public static final String EDITTEXT_NFC_BUTTON = "btnNfcDispatch";
	private EditText etNfcContent;
	private Button btnNfcDispatch;
	private String customXmlLayout;

    /**
     * Local id table from the XML inflater, mapping id names to the view ids it assigned.
     */
    Hashtable<String, Integer> allIds;
    int orientation;

	/**
	 * Builds the view right away from the current tag; onSetTagComplete runs createView again once
	 * the tag is set.
	 */
	public GnNfcEmulator(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		this.context = context;
		nfcLaunchClass = LayoutActivity.class; // set default nfc launch class
		this.createView(this.getTag());
		this.setupWidget();
	}

	/**
	 * No view is built here; the contents appear only when onSetTagComplete calls createView.
	 */
	public GnNfcEmulator(Context context, int orientation)
	{
		super(context);
		this.context = context;
        this.orientation = orientation;
        nfcLaunchClass = LayoutActivity.class;
	}

	/**
	 * Returns the inflated custom view with fields bound, or null when the control folder is
	 * missing, the file is in neither the current app's nor the $defaultApp control folder, the
	 * XML does not load, or inflation fails. The context must be a LayoutActivity because of the
	 * cast below.
	 */
	private View checkCustomLayout() 
	{
	    AppDirectories appDirs = AppDirectories.INSTANCE;
		StorageFolder controlFolder = appDirs.getControlFolder();

		if (controlFolder.exists() &&
			(controlFolder.childFile(this.customXmlLayout).exists() || appDirs.getControlFolder(new ObrolioApp("$defaultApp")).childFile(this.customXmlLayout).exists()))
		{
			String layoutXml = ResourceManager.getInstance().loadControlLayout(this.customXmlLayout);
			if (layoutXml != null)
			{
				ViewUtils2.preloadLayoutResources(layoutXml);
				
				// create view from xml layout
				XmlLayoutInflater inflater = new XmlLayoutInflater((LayoutActivity)this.context);
				View customView = inflater.inflateFromString(customXmlLayout, layoutXml);
                if (customView != null)
                {
                    allIds = inflater.getLocalIdTable();

					ArrayList<View> descendants = new ArrayList<View>();
                    // Each view's tag map is checked for android:id; for example "@+id/etNfcId"
                    // gives the key etNfcId, which is looked up in allIds and bound to the etNfcId
                    // field. Views with other ids are skipped, so a field the layout lacks stays
                    // null.
                    for (View view : (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup)customView, descendants))
                    {
						if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag()))
						{
							String key = StringHelper.getMapValueTrimmed("android:id", view.getTag()).replace("@+id/", "");
							if (allIds.containsKey(key))
							{
								View edittextView = customView.findViewById(allIds.get(key));
								if (edittextView != null)
								{
									if (key.equals(EDITTEXT_NFCID))	
									{
										this.etNfcId = (EditText)edittextView;
										continue;
									}
									if (key.equals(EDITTEXT_NFC_CONTENT))
									{
										this.etNfcContent = (EditText)edittextView;
										continue;
									}
									if (key.equals(EDITTEXT_NFC_BUTTON))
									{
										this.btnNfcDispatch = (Button)edittextView;
									}
								}
							}
						}
                    }

                    return customView;
                }
			}
		}

		return null;
	}
	
	/**
	 * True when the tag declares any padding attribute; setupWidget then leaves padding alone.
	 */
	private boolean isPaddingDeclared()
	{
		return StringHelper.hasMapKey("android:padding", this.getTag()) ||
				StringHelper.hasMapKey("android:paddingLeft", this.getTag()) ||
				StringHelper.hasMapKey("android:paddingRight", this.getTag()) ||
				StringHelper.hasMapKey("android:paddingTop", this.getTag()) ||
				StringHelper.hasMapKey("android:paddingBottom", this.getTag());
	}

	public void setNfcLaunchClass(Class<?> nfcLaunchClass) {
		this.nfcLaunchClass = nfcLaunchClass;
	}

	/**
	 * An empty or null ID, or one that fails hex parsing, shows a warning and sends nothing; empty
	 * or null content sends no NDEF message, only the ID.
	 */
	public static void nfcScanSimulate(Context context, Class<?> nfcLaunchClass, String id, String content)
	{
		if (id == null || id.length() == 0)
		{
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxNfcEmulateShortId"));
			return;
		}
		
		// FLAG_MUTABLE lets the intent passed to send fill in the action and extras; SINGLE_TOP
		// lets an activity already on top receive it instead of a new copy.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 
				0, 
				new Intent(context, nfcLaunchClass).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ), 
				PendingIntent.FLAG_MUTABLE);

		Intent intent = new Intent();

		// Example: "04A1" gives the bytes 0x04 and 0xA1.
		byte[] tagId = hexStringToByteArray(id);
		if (tagId == null) 
		{
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxNfcEmulateInvalidId"));
			return;
		}
		
		// Populate intent
		NdefMessage message = null;
		if (content != null && content.length() > 0)
		{
			message = NdefHelper.createTextMessage(content);
		}
		intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		// EXTRA_TAG is present but null, as no Tag object exists; receivers get only the ID and
		// any message.
		intent.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable)null);
		intent.putExtra(NfcAdapter.EXTRA_ID, tagId);
		if (message != null) 
		{
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message } );
		}

		try 
		{
			pendingIntent.send(context, Activity.RESULT_OK, intent);
		} 
		catch (PendingIntent.CanceledException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * With CUSTOM_XML_LAYOUT in the tag, the named layout is used, and a warning carrying its name
	 * is shown if it cannot be built; otherwise the built-in widget_en_nfcemulator layout is
	 * inflated into this view. Either way, each field that was found gets a trim-on-blur listener.
	 */
	public void createView(Object tag)
	{
		
		if (tag != null && StringHelper.hasMapKey(CUSTOM_XML_LAYOUT, this.getTag()))
		{
			this.customXmlLayout = StringHelper.getMapValueTrimmed(CUSTOM_XML_LAYOUT, this.getTag());
			View customView = this.checkCustomLayout();
			if (customView != null)
			{
                this.addView(customView);
                // The custom layout must define btnNfcDispatch, since the listener is attached
                // here without a null check.
                this.btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
			}
			else
			{
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorNoControlXml") + this.customXmlLayout);
			}
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.widget_en_nfcemulator, this, true);
			this.etNfcId =  (EditText)layout.findViewById(R.id.etNfcId);
			this.etNfcContent = (EditText)layout.findViewById(R.id.etNfcContent);
			this.btnNfcDispatch = (Button)layout.findViewById(R.id.btnNfcDispatch);
			this.btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
		}
		
		// Leading and trailing spaces are cut when the field loses focus, so a pasted ID such as "
		// 04A1 " becomes "04A1" once focus moves away.
		if (this.etNfcId != null)
		{
			this.etNfcId.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						etNfcId.setText(etNfcId.getText().toString().trim());
					}
				}
			});
		}

		if (this.etNfcContent != null)
		{
			this.etNfcContent.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						etNfcContent.setText(etNfcContent.getText().toString().trim());
					}
				}
			});
		}
	}	

	/**
	 * Reads two hex digits per byte. An odd length makes charAt run past the end, so null is
	 * returned, as for "0A1". A non-hex character is not rejected: Character.digit gives -1, so
	 * "ZZ" becomes (-1 << 4) + -1 = -17.
	 */
	private static byte[] hexStringToByteArray(String s) 
	{
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    
	    try 
	    {
			for (int i = 0; i < len; i += 2) 
			{
			    data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
			                         + Character.digit(s.charAt(i+1), 16));
			}
	    } 
	    catch (IndexOutOfBoundsException e) 
	    {
			return null;
	    }

	    return data;
	}


	@Override
	public void backLoad()
	{

	}

	/**
	 * CUSTOM_XML_LAYOUT is reported as handled but needs no action here, since createView reads it
	 * from the tag; any other method returns false.
	 */
	@Override
	public boolean invokeObrolioMethod(String realTag, View view, String method, String value, XmlLayoutInflater inflater)
	{
		switch (method)
		{
		case CUSTOM_XML_LAYOUT:

			break;
		default:
			return false;
		}
		return true;
	}


	@Override
	public void removeWidget()
	{

	}

	@Override
	public void setGlobalEventHandlerReference( ActionRunner runner )
	{

	}

	@Override
	public void setupWidget()
	{
		// Without any declared padding, a 25-pixel left padding is applied.
		if (!this.isPaddingDeclared())
		{
			this.setPadding(25, 0, 0, 0);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map storageConfiguration()
	{
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map layoutConfiguration()
	{
		return null;
	}

	class DefaultOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A field the custom layout lacks counts as empty. Both are cleared after the call,
			// even when the ID was rejected and nothing was sent.
			EditText idField = getEtNfcId(GnNfcEmulator.this);
			EditText contentField = getEtNfcContent(GnNfcEmulator.this);
			GnNfcEmulator.nfcScanSimulate(
					getEmulatorContext(GnNfcEmulator.this), 
					getNfcLaunchClass(GnNfcEmulator.this), 
					idField != null ? idField.getText().toString() : null, 
					contentField != null ? contentField.getText().toString() : null);
			if (contentField != null)
				contentField.setText("");
			if (idField != null)
				idField.setText("");
		}
	}

	/**
	 * Static accessors the inner click listener uses to read the outer instance's fields.
	 */
	private static Context getEmulatorContext(GnNfcEmulator gnNfcEmulator)
	{
		return gnNfcEmulator.context;
	}

	private static EditText getEtNfcId(GnNfcEmulator gnNfcEmulator)
	{
		return gnNfcEmulator.etNfcId;
	}

	private static EditText getEtNfcContent(GnNfcEmulator gnNfcEmulator)
	{
		return gnNfcEmulator.etNfcContent;
	}

	private static Class getNfcLaunchClass(GnNfcEmulator gnNfcEmulator)
	{
		return gnNfcEmulator.nfcLaunchClass;
	}

	/**
	 * Rebuilds the view now that the tag, and so any custom layout name, is known.
	 */
	@Override
	public void onSetTagComplete(Object tag)
	{
		this.createView(tag);
	}


	@Override
	public void onAllMethodsInvoked( View instance )
	{

	}
}
