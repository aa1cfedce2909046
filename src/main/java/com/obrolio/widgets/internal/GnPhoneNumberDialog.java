/*
 * Shows a dialog where the user views and edits a list of PhoneNumber entries through name, number
 * and info fields, add, edit and remove buttons, and a ListView. The widgets come from a custom
 * XML control layout when one can be loaded, and from the built-in layout resource otherwise. The
 * caller passes the list with setPhoneNumbers and the action runner with setGlEvHandler before add
 * or edit is clicked. Add, edit and remove change that same list in place, and close or back hands
 * it to the registered listener. A row click stores its index in lastClickedLocation, which edit
 * and remove then read.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Dialog wrapping the phone-number editor; all widget fields are filled by createView during
 * construction.
 */
public class GnPhoneNumberDialog extends Dialog
{
	/**
	 * Supplied by setPhoneNumbers and shared with the caller; it stays null until that call, and
	 * the adapter reports zero rows meanwhile.
	 */
	List<PhoneNumber> phoneNumbers;

	static final private String XML_ROW_DEFINITION = "dialog_en_phonenumber_row.xml";
	
	/**
	 * Id strings matched against the android:id values of a custom layout, with the "@+id/" prefix
	 * already stripped.
	 */
	static final private String PHONE_NAME = "etPhoneNumberDialogName";
	static final private String PHONE_NUMBER = "etPhoneNumberDialogNumber";
	static final private String PHONE_INFO = "etPhoneNumberDialogInfo";
	
	static final private String PHONE_LIST = "lstPhoneNumberDialogNumbers";	
	
	static final private String PHONE_EDIT = "btnPhoneNumberDialogEdit";	
	static final private String PHONE_ADD = "btnPhoneNumberDialogAdd";	
	static final private String PHONE_REMOVE = "btnPhoneNumberDialogRemove";
	static final private String PHONE_CLOSE = "btnPhoneNumberDialogClose";
	
	Button btnPhoneClose;
	Button btnPhoneAdd;
	Button btnPhoneEdit;
	
	Button btnPhoneRemove;
	ListView lstPhoneNumbersList;
	
	GnEditText etPhoneName;
	GnEditText etPhoneInfo;
	GnEditText etPhoneNumber;
	
	XmlLayoutInflater parser;
    PhoneNumbersAdapter phoneNumbersAdapter;

    LayoutActivity context;
    
    private ActionRunner glEvHandler;
    
	/**
	 * Holds one id table per row inflated in getView, appended in inflation order; getViewById
	 * searches them in that order.
	 */
	List<Hashtable<String, Integer>> allIds = new ArrayList<>();
	
	/**
	 * -1 means no row is selected. A row click sets it, remove resets it, and edit leaves it
	 * pointing at the same row.
	 */
	private int lastClickedLocation = -1;
	
	private boolean displayCallButton = false;
	
	private boolean readOnlyDialog = false;
	
	/**
	 * Holds the constructor's theme argument; the dialog itself is built with super(context) only.
	 */
	int orientation = 0;
	
	OnPhoneNumberDialogEventListener onPhoneNumberDialogListener;

	/**
	 * The context is cast to LayoutActivity, so any other Context type throws ClassCastException;
	 * widgets exist as soon as the constructor returns.
	 */
	public GnPhoneNumberDialog(Context context, int theme)
	{
		super(context);

		this.context = (LayoutActivity)context;
		this.orientation = theme;
		createView();
	}

	/**
	 * Returns the inflated custom view, or null when the control folder is missing, neither the
	 * current app nor "$defaultApp" has the file, loading returns null, or inflation fails. As a
	 * side effect it assigns every widget field whose id it finds.
	 */
	private View checkCustomLayout()
	{
		AppDirectories dirs = AppDirectories.INSTANCE;
		StorageFolder layoutFolder = dirs.getControlFolder();
		if(layoutFolder.exists())
		{
			// custom layout of the current app, else of the default app
			if(	layoutFolder.childFile("dialog_en_phonenumber.xml").exists()
					|| dirs.getControlFolder(new ObrolioApp("$defaultApp")).childFile("dialog_en_phonenumber.xml").exists())
			{
				String customControlLayout = ResourceManager.getInstance().loadControlLayout("dialog_en_phonenumber.xml");
				if(customControlLayout != null)
				{
					ViewUtils2.preloadLayoutResources(customControlLayout);
					XmlLayoutInflater f = new XmlLayoutInflater(context);
					View v = f.inflateFromString("dialog_en_phonenumber.xml", customControlLayout);
					
					if(v != null)
					{					
						// Each view's tag holds its XML attribute map; an id such as
						// "@+id/btnPhoneNumberDialogAdd" becomes "btnPhoneNumberDialogAdd" and is
						// resolved through this inflater's local table to a numeric view id.
						Hashtable<String, Integer> ids = f.getLocalIdTable();
						ArrayList<View> allViews = new ArrayList<View>();
						allViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup)v, allViews);
						for(View vw : allViews)
						{
							if( vw.getTag() != null )
							{			
								if(StringHelper.hasMapKey("android:id", vw.getTag()))
								{
									String idStr = StringHelper.getMapValueTrimmed("android:id", vw.getTag()).replace("@+id/","");
									if(ids.containsKey(idStr))
									{
										// Views whose id is missing from the table or not found
										// under the root are skipped, so the matching field stays
										// null.
										View vw2 = v.findViewById(ids.get(idStr));
										if(vw2 != null)
										{
											if(idStr.equals(PHONE_CLOSE))
											{
												btnPhoneClose = (Button) vw2;
											}
											else if(idStr.equals(PHONE_ADD))
											{
												btnPhoneAdd = (Button) vw2;
											}
											else if(idStr.equals(PHONE_EDIT))
											{
												btnPhoneEdit = (Button) vw2;
											}
											else if(idStr.equals(PHONE_REMOVE))
											{
												btnPhoneRemove = (Button) vw2;
											}
											else if(idStr.equals(PHONE_LIST))
											{
												lstPhoneNumbersList = (ListView) vw2;
											}
											else if(idStr.equals(PHONE_NAME))
											{
												etPhoneName = (GnEditText) vw2;
											}
											else if(idStr.equals(PHONE_INFO))
											{
												etPhoneInfo = (GnEditText) vw2;
											}
											else if(idStr.equals(PHONE_NUMBER))
											{
												etPhoneNumber = (GnEditText) vw2;
												
												// Only the number field gets setupWidget here; the
												// other custom fields are used as inflated.
												etPhoneNumber.setupWidget();
												
											}
											
										}
									}
								}
							}
						}
						// Returned even when some ids were absent, so createView can then hit a
						// null button when it attaches listeners.
						return v;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Requires all three edit fields to be non-null; called after every successful add, edit or
	 * remove.
	 */
	private void clearErrorBoxes()
	{
		etPhoneName.getEditText().setError(null);
		etPhoneInfo.getEditText().setError(null);
		etPhoneNumber.getEditText().setError(null);
	}

	private void createView()
	{
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Kept as a field because the adapter reuses this inflater for every row and reads its id
		// table after each inflation.
		parser = new XmlLayoutInflater(context);
        
		View customLayout = checkCustomLayout();
		if(customLayout == null)
		{
			setContentView(R.layout.widget_en_phonenumber_dialog);
			
		    // In the default layout the plain EditTexts are wrapped in GnEditText objects built
		    // against the current activity, so the rest of the class can treat both layouts alike.
		    etPhoneName = new GnEditText(StorageManager.getInstance().getCurrentActivity(), 0);
		    etPhoneName.setEditText((EditText) findViewById(R.id.etPhoneNumberDialogName));
		    
		    etPhoneNumber = new GnEditText(StorageManager.getInstance().getCurrentActivity(), 0);
		    etPhoneNumber.setEditText((EditText) findViewById(R.id.etPhoneNumberDialogNumber));
		    
		    etPhoneInfo = new GnEditText(StorageManager.getInstance().getCurrentActivity(), 0);
		    etPhoneInfo.setEditText((EditText) findViewById(R.id.etPhoneNumberDialogInfo));
				
			btnPhoneClose = (Button)findViewById(R.id.btnPhoneNumberDialogClose);
			
			btnPhoneAdd = (Button)findViewById(R.id.btnPhoneNumberDialogAdd);
			btnPhoneEdit = (Button)findViewById(R.id.btnPhoneNumberDialogEdit);
			btnPhoneRemove = (Button)findViewById(R.id.btnPhoneNumberDialogRemove);
			lstPhoneNumbersList = (ListView)findViewById(R.id.lstPhoneNumberDialogNumbers);
		}
		else
		{
			setContentView(customLayout);
		}


        // The listener is notified first so it gets the list even if dismiss is skipped; dismiss
        // only runs while the current activity is not destroyed, and any exception there is
        // swallowed.
        btnPhoneClose.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				notifyOnPhoneNumberDialogEventListenerClose();
		        try
		        {
		        	if(	!((Activity)StorageManager.getInstance().getCurrentActivity()).isDestroyed())
		        	{
					dismiss();
		        	}
		        }
		        catch (Exception e)
				{
					
				}
			}
		});
        
        btnPhoneAdd.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Add proceeds only when the action runner's validation passes; glEvHandler must
				// already be set or this throws.
				boolean accessAllowed = glEvHandler.getHelper().validateAndFocus(btnPhoneAdd, "");
		        if(accessAllowed)
		        {		        	
					PhoneNumber newNumber = new PhoneNumber();
					newNumber.setName(etPhoneName.getText().toString());
					newNumber.setInfo(etPhoneInfo.getText().toString());
					
					String s = etPhoneNumber.getText().toString();
					
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber phoneNumber = null;
					try 
					{
						// "DE" is the default region used for input without a leading country
						// code; NumberParseException leaves phoneNumber null.
						phoneNumber = phoneUtil.parse(s, "DE");
					} 
					
					catch (NumberParseException e)
					{
						e.printStackTrace();
					}
					
					// Parse failure shows a warning; formatting a null number then throws, which
					// the catch below turns into a return, so nothing is added.
					if(phoneNumber == null)
					{
						DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPhoneNumberRequired"));
					}
					
					try 
					{
						// A leading "+" keeps the INTERNATIONAL format with country code in the
						// stored string; any other input is stored in NATIONAL format for the
						// parsed number.
						if(s.startsWith("+"))
						{
							newNumber.setPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL ));
						}
						else
						{
							newNumber.setPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL ));
						}
					} 
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}

					// Appended at the end with no duplicate check; the fields are then cleared so
					// the next entry starts empty.
					phoneNumbers.add(newNumber);
					etPhoneName.getEditText().setText("");
					etPhoneInfo.getEditText().setText("");
					etPhoneNumber.getEditText().setText("");
					
					clearErrorBoxes();
					
			        phoneNumbersAdapter.notifyDataSetChanged();
		        }
			}
		});
        
        btnPhoneEdit.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				boolean accessAllowed = glEvHandler.getHelper().validateAndFocus(btnPhoneEdit, "");
		        if(accessAllowed)
		        {		        	
					// Does nothing until a row has been clicked, and also when the list is empty.
					if(phoneNumbers.size() == 0 || lastClickedLocation == -1)
					{
						return;
					}
					
					// Edits the existing object in place, so the caller's list sees the new values
					// right away.
					PhoneNumber changedPhoneNumber = phoneNumbers.get(lastClickedLocation);				
				
					
					String s = etPhoneNumber.getText().toString();
					
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber phoneNumber = null;
					try 
					{
						phoneNumber = phoneUtil.parse(s, "DE");
					} 
		
					catch (NumberParseException e)
					{
						e.printStackTrace();
					}
					
					if(phoneNumber == null)
					{
						DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPhoneNumberRequired"));
						// Unlike add, edit returns here directly, leaving the entry and fields
						// unchanged.
						return;
					}
					
					if(s.startsWith("+"))
					{
						changedPhoneNumber.setPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL ));
					}
					else
					{
						changedPhoneNumber.setPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL ));
					}
					
					changedPhoneNumber.setName(etPhoneName.getText().toString());
					changedPhoneNumber.setInfo(etPhoneInfo.getText().toString());
					
					etPhoneName.getEditText().setText("");
					etPhoneInfo.getEditText().setText("");
					etPhoneNumber.getEditText().setText("");
					
					clearErrorBoxes();
					
					phoneNumbers.set(lastClickedLocation, changedPhoneNumber);
					phoneNumbersAdapter.notifyDataSetChanged();
		        }					
			}
		});

        // Remove skips validateAndFocus and only needs a selection. An int index calls
        // List.remove(int), removing by position.
        btnPhoneRemove.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(lastClickedLocation != -1)
				{
					phoneNumbers.remove(lastClickedLocation);
					// Reset so a second click cannot remove the row that shifted into the same
					// index.
					lastClickedLocation = -1;
					
					etPhoneName.getEditText().setText("");
					etPhoneInfo.getEditText().setText("");
					etPhoneNumber.getEditText().setText("");
					
					clearErrorBoxes();
					
					phoneNumbersAdapter.notifyDataSetChanged();
				}				
			}
		});
        
        // Each focus listener trims surrounding whitespace when its field loses focus; the null
        // checks cover custom layouts that lack a field.
        if(etPhoneName != null)
		{
			etPhoneName.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(!hasFocus)
					{
						etPhoneName.getEditText().setText(etPhoneName.getText().toString().trim());
					}
					
				}
			});
			
		}	
		
		if(etPhoneInfo != null)
		{
			etPhoneInfo.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{		
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(!hasFocus)
					{
						etPhoneInfo.getEditText().setText(etPhoneInfo.getText().toString().trim());
					}
					
				}
			});		
		}	
		
		if(etPhoneNumber != null)
		{
			etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{			
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(!hasFocus)
					{
						etPhoneNumber.getEditText().setText(etPhoneNumber.getText().toString().trim());
					}
				}
			});		  
		}
	}
	
	/**
	 * Accepts a plain EditText or a GnEditText; any other view type throws ClassCastException.
	 */
	private EditText getEditTextFromWidget(View v)
	{
		if(v instanceof EditText)
		{
			return (EditText) v;
		}
		else
		{
			return ((GnEditText) v).getEditText();
		}
	}
	
	/**
	 * Passes the same list instance the caller supplied, including all edits made in the dialog.
	 */
	public void notifyOnPhoneNumberDialogEventListenerClose()
	{
		if(onPhoneNumberDialogListener != null)
		{
			onPhoneNumberDialogListener.onDialogClosed(phoneNumbers);
		}
	}
	
    /**
     * Back notifies the listener the same way the close button does, before the default handling
     * dismisses the dialog.
     */
    @Override
	public void onBackPressed ()
    {
    	notifyOnPhoneNumberDialogEventListenerClose();
    	super.onBackPressed();
    }
    
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}
	
	public void setGlEvHandler(ActionRunner glEvHandler)
	{
		this.glEvHandler = glEvHandler;
	}	

	/**
	 * A new adapter is built on each call; it reads the phoneNumbers field lazily, so assigning
	 * the list afterwards is enough. Without a list view the adapter is created but never
	 * attached.
	 */
	public void setPhoneNumbers(List<PhoneNumber> phoneNumbers)
    {
        phoneNumbersAdapter = new PhoneNumbersAdapter();
        this.phoneNumbers = phoneNumbers;
        
        if(lstPhoneNumbersList != null)
		{
        	lstPhoneNumbersList.setAdapter(phoneNumbersAdapter);
		}
    }

	/**
	 * Passing true hides the three fields and three buttons; passing false only stores the flag
	 * and shows nothing again. getView also reads the flag to decide whether rows are clickable.
	 */
	public void setReadOnlyDialog(boolean readOnlyDialog)
	{
		this.readOnlyDialog = readOnlyDialog;
		
		if(readOnlyDialog)
		{
			etPhoneName.setVisibility(View.GONE);
			etPhoneNumber.setVisibility(View.GONE);
			etPhoneInfo.setVisibility(View.GONE);
			
			
			btnPhoneAdd.setVisibility(View.GONE);
			btnPhoneEdit.setVisibility(View.GONE);
			btnPhoneRemove.setVisibility(View.GONE);
		}
	}

	/**
	 * Read in getView, so it affects only rows bound after this call.
	 */
	public void setDisplayCallButton(boolean displayCallButton)
	{
		this.displayCallButton = displayCallButton;
	}

	public interface OnPhoneNumberDialogEventListener
	{
		void onDialogClosed(List<PhoneNumber> phoneNumbers);
	}
	
	public void setOnPhoneNumberDialogEventListener(
			OnPhoneNumberDialogEventListener onPhoneNumberDialogListener) {
		this.onPhoneNumberDialogListener = onPhoneNumberDialogListener;
	}
	
	/**
	 * Backed by the outer phoneNumbers field; rows are inflated from XML_ROW_DEFINITION through
	 * the shared parser.
	 */
	class PhoneNumbersAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if(phoneNumbers != null)
            {
                return phoneNumbers.size();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public Object getItem(int i)
        {
            if(phoneNumbers != null)
            {
                return phoneNumbers.get(i);
            }
            else
            {
                return null;
            }
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int i)
        {
            return 0;
        }
        
        /**
         * Tries each stored row id table that contains the name; the first whose id is found
         * inside preloadedView wins, and the result is null when none match.
         */
        private View getViewById(String idStr,View preloadedView)
    	{
    		View ret = null;
    		
    		for(Hashtable<String, Integer> ids : allIds)
    		{
    			if(!ids.containsKey(idStr))
    			{
    				continue;
    			}
    			
    			int id = ids.get(idStr);
    			
    			ret = preloadedView.findViewById(id);
    			if(ret != null)
    			{
    				break;
    			}
    		}			
    		
    		return ret;
    	} 
        
        /**
         * Walks the row and its children, resolving each tagged android:id through getViewById,
         * and returns the resolved view whose id name equals idStr, or null.
         */
        private View findExternalViewById(XmlLayoutInflater inflater, View v, String idStr)
    	{
    		ArrayList<View> allViews = new ArrayList<View>();
    		
    		allViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup)v, allViews);
    		
    		for(View vw : allViews)
    		{
    			
    			if( vw.getTag() != null )
    			{		
    				if( StringHelper.hasMapKey("android:id", vw.getTag()))
    				{
   					
	    				String tagCmd = StringHelper.getMapValueTrimmed("android:id", vw.getTag()).replace("@+id/","");

	    				
	    				View externView = getViewById(tagCmd, v);
	    				if(externView != null)
	    				{
	    					if(tagCmd.equals(idStr))
	    					{
	    						
	    						return externView;
	    					}
	    				}
    				}
    			}
    		}
    		
    		return null;
    	}

        @Override
        public View getView(final int pos, View row, ViewGroup parent)
        {
            // New rows are inflated and given AbsListView params with the same width and height,
            // which ListView requires of its children. The parser's id table is recorded so later
            // lookups can resolve this row's ids.
            if (row == null) 
            {
    			
    			row = ViewUtils2.inflateLayout(parser, "", XML_ROW_DEFINITION, parent);
    			row.setLayoutParams(new AbsListView.LayoutParams(row.getLayoutParams().width, row.getLayoutParams().height));
    			
    			allIds.add(parser.getLocalIdTable());
    			
    		}
            else
            {
        		TextView tvNameRow = (TextView) findExternalViewById(parser, row, "etPhoneRowName");
        		TextView tvInfoRow = (TextView) findExternalViewById(parser, row, "etPhoneRowInfo");
        		TextView tvNumberRow = (TextView) findExternalViewById(parser, row, "etPhoneRowNumber");
        		
        		tvNameRow.setText("");
                tvInfoRow.setText("");
                tvNumberRow.setText("");
            }
            
            LinearLayout rowNum = (LinearLayout) findExternalViewById(parser, row, "etPhoneNumberRow");
            // The click listener is attached only when not read-only and captures this pos; a
            // click selects the row and copies its entry into the edit fields.
            if(!readOnlyDialog)
            {
	            rowNum.setOnClickListener(new View.OnClickListener() 
	    		{
	    			@Override
	    			public void onClick(View v) 
	    			{
	    				lastClickedLocation = pos;
	    				etPhoneName.getEditText().setText(phoneNumbers.get(pos).getName());
	                    etPhoneInfo.getEditText().setText(phoneNumbers.get(pos).getInfo());
	                    etPhoneNumber.getEditText().setText(phoneNumbers.get(pos).getPhoneNumber());

	    			}
	    		});
            }
            
            // Looked up again because the locals from the recycled-row branch are out of scope
            // here.
            TextView tvNameRow = (TextView) findExternalViewById(parser, row, "etPhoneRowName");
    		TextView tvInfoRow = (TextView) findExternalViewById(parser, row, "etPhoneRowInfo");
    		TextView tvNumberRow = (TextView) findExternalViewById(parser, row, "etPhoneRowNumber");
    		
            tvNameRow.setText(phoneNumbers.get(pos).getName());
            tvInfoRow.setText(phoneNumbers.get(pos).getInfo());
            tvNumberRow.setText(phoneNumbers.get(pos).getPhoneNumber());
            
            
            // A call button is made visible only when the flag is set. Its intent dials the number
            // as displayed in the row, and ACTION_CALL needs the CALL_PHONE permission, so a
            // failed start is only printed.
            if(displayCallButton)
            {
    			Button btnCall = (Button) findExternalViewById(parser, row, "etPhoneRowCall");
    			btnCall.setVisibility(View.VISIBLE);
    			btnCall.setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{		
    					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", tvNumberRow.getText().toString(), null));
    					try
    					{
    						context.startActivity(callIntent);
    					}
    					catch (Exception e)
    					{
    						e.printStackTrace();
    					}

    				}
    			});
    			
    		}

            return row;
        }

    }

}
