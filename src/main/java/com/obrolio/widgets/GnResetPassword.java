/*
 * Shows a form with a new-password field, a confirmation field, and save and cancel buttons. The
 * form comes from a custom XML layout found in the control folders, or from the bundled layout if
 * there is none. Each field is checked while typing and again on save: it must be non-empty, at
 * least 8 characters, and contain a lowercase letter, an uppercase letter and a digit. Save also
 * needs a ticket from setTicket. It then runs SsoPasswordUpdateTask on the application executor,
 * with this widget as the callback. On a result code of "0", processFinish shows a toast, copies
 * the password to the login widget and hides the form; cancel just hides it.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.actions.ActionRunner;
import app.login.SsoPasswordUpdateTask;

import app.log.ToastManager;

import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePreloader;

import app.storage.AppDirectories;
import app.storage.StorageFolder;

import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.util2.XmlResourceParser;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.SsoUser;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.validation.impl.RequiredValidator;
import com.obrolio.validation.impl.TextValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.callback.AuthCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executor;

public class GnResetPassword extends FrameLayout implements AuthCallback, GnWidgetLifeCycle {

	private static String TAG = GnResetPassword.class.getName();
	private EditText passWord;

	private EditText confirmPassword;

	private Button btnSave;

	private Button btnCancel;

	/**
	 * Reset ticket sent with the update; pressing save while it is null shows a warning dialog
	 * instead of starting the task.
	 */
	private String ticket;

	/**
	 * Passed to every validator created in checkPasswordValidation; it stays null until
	 * setGlobalEventHandlerReference is called.
	 */
	private ActionRunner globalEventHandler;

	private Context context;
	/**
	 * Passed to SsoPasswordUpdateTask; the AttributeSet constructor leaves it at 0.
	 */
	int orientation;


	public GnResetPassword(Context context, AttributeSet attrs) {
		super( context, attrs );
		this.context = context;
		createView();
	}

	public GnResetPassword(Context context, int orientation) {
		super( context );
		this.context = context;
		this.orientation = orientation;
		createView();
	}

	@Override
	public void onAllMethodsInvoked(View view) {

	}

	@Override
	public void onSetTagComplete(Object view) {
	}

	@Override
	public void setupWidget() {

	}


	@Override
	public void backLoad() {

	}

	@Override
	public void removeWidget() {

	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}



	@Override
	public boolean invokeObrolioMethod(String methodName, View presentationObject, String param, String resource, XmlLayoutInflater layoutInflater) {
		return false;
	}

	// Inflates a custom layout from the control folder, if one exists, and binds its controls; returns null otherwise.
	private View checkCustomLayout(){
		AppDirectories appDirectories= AppDirectories.INSTANCE;
		StorageFolder controlFolder = appDirectories.getControlFolder();


		// The "$defaultApp" control folder is only consulted when the current control folder
		// exists.
		if(controlFolder.exists()) {
			boolean contains = controlFolder.childFile("widget_en_change_password.xml").exists();

			// The layout counts as present if either the current or the default app's control
			// folder holds it; the text itself is then read through ResourceManager, which may
			// still return null.
			boolean exist=contains||appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).
			childFile("widget_en_change_password.xml").exists();

			if(exist) {
				String layout=ResourceManager.getInstance().loadControlLayout(
						"widget_en_change_password.xml");
				if(layout!=null) {
					// Resources named by the layout's texts are preloaded before the layout is
					// inflated.
					HashSet<String> resourceNames= XmlResourceParser.extractLayoutTexts(layout);
					ResourcePreloader.preloadResources(resourceNames);
					Context layoutContext=context;
					// The cast requires the context to be a LayoutActivity, otherwise a
					// ClassCastException is thrown.
					XmlLayoutInflater xmlLayoutInflater=new XmlLayoutInflater((LayoutActivity) layoutContext);
					View inflateView=xmlLayoutInflater.inflateFromString("widget_en_change_password.xml", layout);

					if(inflateView!=null){
						// Maps layout id names to the integer ids given to the inflated views.
						Hashtable table=xmlLayoutInflater.getLocalIdTable();
						ArrayList<View> views=new ArrayList<>();

						// Each view's tag holds its XML attributes; an "android:id" of
						// "@+id/etPassword" becomes the key "etPassword", which is looked up in
						// the id table.
						for(View view:(ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) inflateView, views)){
							if(view.getTag()!=null&&StringHelper.hasMapKey(
									"android:id", view.getTag()))
							{
								String entry= StringHelper.getMapValueTrimmed(
										"android:id",
										view.getTag()
								)
								.replace("@+id/", "");

								if(table.containsKey(entry)){
									View gnControl=inflateView.findViewById((Integer)table.get(entry));
									if(gnControl!=null){
										// The password fields in a custom layout are GnEditText
										// wrappers, so their inner EditText is stored. Each of the
										// four ids must be present, because createView uses every
										// field without a null check.
										if(entry.equals("etPassword")){
											this.passWord= ((GnEditText)gnControl).getEditText();
										}
										else if(entry.equals("etPasswordConfirm")){
											this.confirmPassword= ((GnEditText)gnControl).getEditText();
										}
										else if(entry.equals("btnSavePw")){
											this.btnSave= (Button) gnControl;
										}
										else if(entry.equals("btnCancel")){
											this.btnCancel=(Button)gnControl;
										}
									}

								}
							}
						}

						// Returned once inflation succeeds, whether or not any of the four
						// controls were matched.
						return inflateView;
					}



				}

			}

		}
		return null;


	}

	private LayoutActivity getLytActivity() {
		LayoutActivity activity = (LayoutActivity)context;
		return activity;
	}

	private void createView() {

		View customlayout=checkCustomLayout();
		if(customlayout==null) {
			LayoutInflater inflater =
					(LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// attachToRoot is true, so the bundled layout becomes a child of this frame and
			// findViewById below searches it.
			inflater.inflate( R.layout.widget_en_change_password, this, true );

			this.passWord = (EditText) this.findViewById( R.id.etPassword );
			this.confirmPassword = (EditText) this.findViewById( R.id.etPasswordConfirm );
			this.btnSave = (Button) this.findViewById( R.id.btnSavePw );
			this.btnCancel = (Button) this.findViewById( R.id.btnCancel );
		}
		else{
			addView(customlayout);
		}

		// One listener serves both buttons and tells them apart by identity.
		DefaultOnClickListener defaultOnClickListener = new DefaultOnClickListener();
		btnSave.setOnClickListener( defaultOnClickListener );
		btnCancel.setOnClickListener( defaultOnClickListener );

		this.passWord.addTextChangedListener( new TextWatcher( passWord ) );
		this.confirmPassword.addTextChangedListener( new TextWatcher( confirmPassword ) );


		if (this.passWord != null) {
			// When focus is lost, the trimmed text is written back. The resulting text change does
			// not revalidate, because the TextWatcher only validates while the field has focus.
			this.passWord.setOnFocusChangeListener( new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						GnResetPassword.this.passWord
								.setText( GnResetPassword.this.passWord.getText().toString().trim() );
					}
				}
			} );
		}
		if (this.confirmPassword != null) {
			this.confirmPassword.setOnFocusChangeListener( new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						GnResetPassword.this.confirmPassword
								.setText( GnResetPassword.this.confirmPassword.getText().toString().trim() );
					}
				}
			} );
		}

	}


	@Override
	public void setGlobalEventHandlerReference(ActionRunner globalEventHandler) {
		this.globalEventHandler = globalEventHandler;
	}

	@Override
	public <T> void processFinish(T result) {
	}

	@Override
	public <T> void processFinish(T result, String methodName) {
		// Only an SsoUser with code "0" is handled; any other result type or code leaves the form
		// visible and unchanged.
		if(result instanceof SsoUser) {
			String code = ((SsoUser) result).getCode();
			if(code.equals("0")) {
				try {
					// The toast is shown only for a live Activity context; an exception from it is
					// printed and does not stop the steps below.
					if(this.context != null && this.context instanceof Activity && !((Activity)this.context).isDestroyed()) {
						ToastManager.show( this.context,
								"@string/$msgBoxUpdatePasswordSuccess", ResourceManager.getInstance()
										.getStringForApp( "@string/$msgBoxUpdatePasswordSuccess" ),
								Toast.LENGTH_LONG );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


				// The new password is handed to the hosting LayoutActivity's login widget before
				// the form is hidden.
				getLytActivity()
						.getSpecialViews().getLoginWidget().setPasswordText( passWord.getText().toString() );

				GnResetPassword.this.setVisibility( GONE );


			}
		}
	}


	class DefaultOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if ( v == btnCancel ) {
				GnResetPassword.this.setVisibility( View.GONE );
			} else if (v == btnSave) {
				SsoUser user = new SsoUser();
				if(ticket != null) {
					SsoPasswordUpdateTask loginTask = null;

					user.setTicket( ticket );
					// The password is trimmed, just as checkFieldsEqual trims before comparing.
					user.setPassword( passWord.getText().toString().trim() );

					// The && chain stops at the first failing check, so only its message is shown.
					// The confirmation field is validated only after the password passes, and each
					// check moves focus to the field it checks.
					if(checkPasswordValidation( passWord ) && checkPasswordValidation( confirmPassword ) &&
							checkFieldsEqual()  ) {
						loginTask = new SsoPasswordUpdateTask( GnResetPassword.this.context,
								GnResetPassword.this,orientation );
					}

					if(loginTask != null) {
						Executor executor=ObrolioLauncherApplication.getExecutor();
						// The SsoUser is the task's argument; its outcome returns through
						// processFinish(result, methodName).
						loginTask.executeOnExecutor( executor, user );

					}
				}
				else{
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
							null, ResourceManager.getInstance()
									.getStringForApp("@string/$msgBoxLoginPasswordResetTicketError"));
				}


			}
		}


	}
	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * Compares the trimmed values, so "Abcdefg1 " and "Abcdefg1" count as equal. A mismatch shows
	 * a warning dialog and returns false.
	 */
	private boolean checkFieldsEqual() {
		String newPassword = this.passWord.getText().toString().trim();
		String confirmNewPassword = this.confirmPassword.getText().toString().trim();

		if(!newPassword.equals( confirmNewPassword )) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
					null, ResourceManager.getInstance()
							.getStringForApp(
									"@string/$msgBoxLoginPasswordResetValidationIdentical" ) );
			return false;
		}
		return true;
	}

	/**
	 * Shares its simple name with the Android interface it implements; inside this class the name
	 * refers to this inner class.
	 */
	class TextWatcher implements android.text.TextWatcher {

		private View validatedView;

		private TextWatcher(View validatedView) {
			this.validatedView = validatedView;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {


		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only edits made while the field has focus are validated; validation also requests
			// focus, so typing keeps focus on the edited field.
			if ( validatedView.hasFocus() ) {
				checkPasswordValidation( (EditText) validatedView );
			}
		}
	}

	/**
	 * Focus is moved to the field first. The required check runs next, and its failure calls
	 * validationFailed and skips the text check. The text check then applies a minimum length of 8
	 * and a pattern that needs a lowercase letter, an uppercase letter and a digit. For example,
	 * "Password1" passes, "password1" fails the pattern and "Pass1" is under the minimum length.
	 */
	public boolean checkPasswordValidation(EditText password) {

		if ( !password.hasFocus() ) {
			password.requestFocus();
		}

		RequiredValidator requiredValidator = new RequiredValidator( globalEventHandler );
		ValidationDefinition validationDefinition = new ValidationDefinition();
		validationDefinition
				.setValidationErrorMsg( "@string/$msgBoxLoginPasswordResetValidationRequired" );
		boolean validated = requiredValidator.validate( password, validationDefinition );
		if ( !validated ) {
			requiredValidator.validationFailed();
			return false;
		} else {
			String regex1 = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$";
			TextValidator textValidator = new TextValidator( globalEventHandler );
			ValidationDefinition validationDefinitionRegEx = new ValidationDefinition();

			validationDefinitionRegEx
					.setValidationErrorMsg( "@string/$msgBoxLoginPasswordResetValidationFailed" );
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put( "minLength", "8" );
			attributes.put( "minLengthErrMsg", ResourceManager.getInstance()
					.getStringForApp( "@string/$msgBoxLoginPasswordResetValidationMinLength" ) );
			attributes.put( "inputType", "REGEX" );
			attributes.put( "pattern", regex1 );
			attributes.put( "REGEXErrMsg", ResourceManager.getInstance()
					.getStringForApp( "@string/$msgBoxLoginPasswordResetValidationRegex" ) );

			validationDefinitionRegEx.setAttributes( attributes );
			boolean validatedRegEx = textValidator.validate( password, validationDefinitionRegEx );
			if ( !validatedRegEx ) {
				textValidator.validationFailed();
				return false;
			} else
				return true;
		}
	}

}
