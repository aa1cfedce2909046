/*
 * Image widget that, on tap, runs one of several actions chosen by its configuration: dial or text
 * a phone number, write an email, open a web page, or check a download URL. Layout attributes
 * reach invokeObrolioMethod, which calls the matching sets_ method; each setter stores its value
 * and sets actionType. setData fills the value for the current action from bound data, defaulting
 * to phone. The click listener dispatches on actionType through static helpers to the private
 * action methods, each of which starts an activity on the stored context.
 */
package com.obrolio.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.StringHelper;

import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;

public class GnPhoneAction extends GnImageView
{
	/**
	 * These prefixes also serve as type tokens: phoneIntent compares its argument to these exact
	 * objects.
	 */
	private static String INTENT_CALL = "tel:";
	private static String INTENT_SMS = "sms:";
	/**
	 * -1 means no attribute or data has set the type yet; a tap then shows a warning.
	 */
	private static Integer DEFAULT_ACTION = -1;

	public static Integer PHONE_ACTION = 0;
	public static Integer SMS_ACTION = 1;
	public static Integer EMAIL_ACTION = 2;
	private static Integer WEBPAGE_ACTION = 3;
	private static Integer DOWNLOAD_ACTION = 4;
	
	private Context context;
	private String phoneNumber;
	private String emailAddress;
	private String webPageAddress;
	private String downloadUrl;
	private int actionType = DEFAULT_ACTION;
	public static final String ATTRIB_PHONE = "gn:s_phone";

    private int orientation;

	public GnPhoneAction(Context context, int orientation)
	{
		super(context, orientation);
        this.orientation = orientation;

		this.context = context;
		setOnClickListener(new DefaultOnClickListener());
	}
	
	public GnPhoneAction(Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.context = context;
		setOnClickListener(new DefaultOnClickListener());
	}

	class DefaultOnClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// actionType is an int; each Integer constant is unboxed for the comparison.
			if (readActionType(GnPhoneAction.this) == getDefaultAction())
			{
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
						getClass().getName() + ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnPhoneActionErrorActions"));
			}

			// Call phone number
			else if (readActionType(GnPhoneAction.this) == PHONE_ACTION) 
			{
				runPhoneNumberAction( GnPhoneAction.this, GnPhoneAction.getIntentCall() );
			}

			// Send sms
			else if (readActionType(GnPhoneAction.this) == SMS_ACTION) 
			{
				runPhoneNumberAction( GnPhoneAction.this, GnPhoneAction.getIntentSms() );
			}

			// Email
			else if (readActionType(GnPhoneAction.this) == EMAIL_ACTION) 
			{
				runEmailAction( GnPhoneAction.this ); 
			}
			
			else if (readActionType(GnPhoneAction.this) == getWebpageAction()) {
				runWebPageAction( GnPhoneAction.this );
			}

			else if (readActionType( GnPhoneAction.this) == getDownloadAction())
			{
				runDownloadFileAction( GnPhoneAction.this );
			}
		}
	}
	
	private static int readActionType(GnPhoneAction gnPhoneAction)
	{
		return gnPhoneAction.actionType;
	}

	private static void runPhoneNumberAction(GnPhoneAction gnPhoneAction, String type)
	{
		gnPhoneAction.phoneNumberAction(type);
	}

	private static void runEmailAction(GnPhoneAction gnPhoneAction)
	{
		gnPhoneAction.emailAction();
	}

	private static void runWebPageAction(GnPhoneAction gnPhoneAction)
	{
		gnPhoneAction.webPageAction();
	}

	private static void runDownloadFileAction(GnPhoneAction gnPhoneAction)
	{
		gnPhoneAction.downloadFileAction();
	}

	private void downloadFileAction()
	{
		// the URL is only validated, no download is started
		StringHelper.matchesRegex( "\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:," +
				".;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?", downloadUrl).booleanValue();
	}
	
	/**
	 * An address that fails the pattern does nothing; with no address at all, a mail with
	 * placeholder subject and body is offered.
	 */
	private void emailAction()
	{
		if ( this.emailAddress != null )
		{
			boolean isEmailOk = StringHelper.matchesRegex( "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?" +
					"(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$", this.emailAddress );
			if ( isEmailOk )
			{
				sendEmail();
			}
		}
		else
		{
			sendEmail();
		}
	}

	/**
	 * Example: " +49 30/12-34 " becomes "49301234"; the result is used only to check the number,
	 * not to dial it.
	 */
	private String formatPhoneNumber(String nu)
	{
		nu = nu.trim();

		nu = nu.replace("+","");
		nu = nu.replace("/","");
		nu = nu.replace("-","");
		nu = nu.replace(" ","");
				
		return nu;
	}
	
	/**
	 * A number is dialled or texted only if it is all digits after formatting, and the intent gets
	 * the unformatted number, so "+49 30-12" is passed with its plus and spaces. With no number,
	 * the dialer or messaging app opens empty.
	 */
	private void phoneNumberAction(String type)
	{

		if ( this.phoneNumber != null )
		{
			String nu = this.formatPhoneNumber(this.phoneNumber);
			
			if ( nu.matches( "[0-9]+" ) && nu.length() > 0 )
			{
				this.phoneIntent(this.phoneNumber, type);
			}
		}
		else
		{
			this.phoneIntent(type);
		}
	}

	private void phoneIntent(String phoneNumber, String type)
	{
		Intent callIntent = null;
		
		// Compared by reference; callers pass INTENT_CALL or INTENT_SMS themselves, so identity
		// holds. ACTION_CALL places the call directly, and a missing permission surfaces as the
		// SecurityException caught below.
		if (type == INTENT_CALL)
		{
			callIntent = new Intent( Intent.ACTION_CALL, Uri.parse( "tel:" + phoneNumber ) );
		}
		else if (type == INTENT_SMS)
		{
			callIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "sms:" + phoneNumber ) );
		}
		
		try
		{
			context.startActivity(callIntent);
		}
		catch ( ActivityNotFoundException | SecurityException ex )
		{
			ex.printStackTrace();
		}
	}
	
	private void phoneIntent(String type) 
	{
		Intent callIntent = null;
		
		if (type == INTENT_CALL)
		{
			// ACTION_CALL_BUTTON opens the dialer without a number.
			callIntent = new Intent( Intent.ACTION_CALL_BUTTON );
		}
		else if (type == INTENT_SMS)
		{
			callIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( INTENT_SMS ) );
		}
		
		try
		{
			context.startActivity(callIntent);
		}
		catch ( ActivityNotFoundException | SecurityException ex )
		{
			ex.printStackTrace();
		}
		
	}

	/**
	 * Maps each layout attribute to its setter; when several are given, the one applied last
	 * decides the action.
	 */
	@Override
	public boolean invokeObrolioMethod(String realTag, View view, String method, String value,
									  XmlLayoutInflater inflater) {
		switch (method) {
			case "gn:s_sms":
				sets_sms(new SpannableStringBuilder(value));
				break;
			case "gn:s_phone":
				sets_phone(new SpannableStringBuilder(value));
				break;
			case "gn:s_email":
				sets_email(new SpannableStringBuilder(value));
				break;
			case "gn:s_webpage":
				sets_webpage(new SpannableStringBuilder(value));
				break;
            case "gn:s_downloadFile":
                sets_downloadFile(new SpannableStringBuilder(value));
                break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * With no type set yet, bound data is read as a phone number and the action becomes
	 * PHONE_ACTION. Phone and SMS take the first number, email the first address, and web page and
	 * download the data's toString. Always returns true.
	 */
	@Override
	public boolean setData(GnValue data) {
		if (this.actionType == PHONE_ACTION || this.actionType == DEFAULT_ACTION) {
			actionType = PHONE_ACTION;
			phoneNumber = data.getValue(DtPhoneNumbers.class).getPhoneNumbers().get(0).getPhoneNumber();
		} else if (this.actionType == SMS_ACTION) {
			phoneNumber = data.getValue(DtPhoneNumbers.class).getPhoneNumbers().get(0).getPhoneNumber();
		} else if (this.actionType == EMAIL_ACTION) {
			emailAddress = data.getValue(DtEmail.class).getEmails().get(0).getEmail();
		} else if (this.actionType == WEBPAGE_ACTION) {
			webPageAddress = data.toString();
		} else if (this.actionType == DOWNLOAD_ACTION) {
            downloadUrl = data.toString();
        }

		return true;
	}

	public int getActionType() {
		return actionType;
	}


    public void sets_downloadFile(SpannableStringBuilder text) {
        actionType = DOWNLOAD_ACTION;
        downloadUrl = text.toString();
    }

    /**
	 * Set email address.
	 */
	public void sets_email(SpannableStringBuilder text) {
		actionType = EMAIL_ACTION;
		emailAddress = text.toString();
	}

	public void sets_phone(SpannableStringBuilder text) {
		 actionType = PHONE_ACTION;
		 // An empty string is stored as null, which makes the action open an empty dialer or SMS
		 // screen.
		 phoneNumber = ("".equals(text.toString()))?null:text.toString();
	}

	/**
	 * sets_phone sets PHONE_ACTION, so the type must be overwritten after the call.
	 */
	public void sets_sms(SpannableStringBuilder text) {
		sets_phone(text);
		 actionType = SMS_ACTION;
	}

	public void sets_webpage(SpannableStringBuilder text) {
		actionType = WEBPAGE_ACTION;
		webPageAddress = text.toString();
	}
	
	/**
	 * Returns the first non-null of phone number, email, web page and download URL, in that order.
	 */
	public String getValue() {
		if ( phoneNumber != null )
		{
			return phoneNumber;
		}
		else if ( emailAddress != null )
		{
			return emailAddress;
		}
		else if ( webPageAddress != null )
		{
			return webPageAddress;
		}
		else if ( downloadUrl != null )
		{
			return downloadUrl;
		}
		return null;
	}

	private static Integer getWebpageAction() {
		return WEBPAGE_ACTION;
	}

	private static String getIntentSms() {
		return INTENT_SMS;
	}

	private static String getIntentCall() {
		return INTENT_CALL;
	}

	private static Integer getDefaultAction() {
		return DEFAULT_ACTION;
	}

	private static Integer getDownloadAction() {
		return DOWNLOAD_ACTION;
	}

	private void sendEmail()
	{
		final Intent intent = new Intent( android.content.Intent.ACTION_SEND );

		intent.setType( "message/rfc822" );
		if ( this.emailAddress != null )
		{
			intent.putExtra( android.content.Intent.EXTRA_EMAIL,
					new String[] { this.emailAddress } );
		}
		else
		{
			intent.putExtra( android.content.Intent.EXTRA_SUBJECT, "subject of email" );
			intent.putExtra( android.content.Intent.EXTRA_TEXT, "body of email" );
		}
		try
		{
			// Wrapped in a chooser so the user picks the app that sends the mail.
			this.context.startActivity( Intent.createChooser( intent, "Send mail..." ) );
		}
		catch ( ActivityNotFoundException ex )
		{
			ex.printStackTrace();
		}
		
	}

	/**
	 * A URL that fails the pattern is ignored silently. Any exception while launching shows a
	 * warning.
	 */
	private void webPageAction()
	{
		try
		{
			// The pattern needs an http, https or ftp scheme; for example "example.org" has none,
			// fails, and nothing opens.
			if (this.webPageAddress != null )
			{
				boolean isUrlOk = StringHelper.matchesRegex( "\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:," +
						".;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?", webPageAddress);
				if ( isUrlOk == true )
				{
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
			        browserIntent.setData(Uri.parse(this.webPageAddress));
			        this.context.startActivity(browserIntent);
			      
				}
			}
		}
		catch ( Exception e )
		{
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, 
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnPhoneActionErrorInvalidUrl"));
			e.printStackTrace();
		}
	}

}
