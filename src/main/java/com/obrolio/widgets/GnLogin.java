/*
 * Runs the whole login flow for the launcher: it builds a form from a custom XML layout or the
 * built-in one, then signs a user in by username and password or by a scanned NFC tag.
 * loginProcessStart picks the route. If no usable local user exists, onlineStart runs a host
 * check, onHostChecked calls ssoLogin, and processFinish handles the SSO user, then iwLogin and
 * the user read whose result comes back through processFinish again. If a usable local user
 * exists, offlineStart compares stored credentials and may still switch to onlineStart.
 * afterIwLoginSuccess does the follow-up work: EULA, database reset, replication, backup restore,
 * and navigation through the global ActionRunner. The callbacks share the username, password and
 * nfcReading fields and the static loginStatus and loggedInUser, while broadcasts drive the
 * progress dialogs for first-run replication and reindexing.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actionmodel.Action2;
import app.nfc.options.AlertType;
import app.auth.DeviceSerial;
import app.auth.EulaDialog;
import app.auth.EulaService;
import app.auth.LoginClient;
import app.auth.NfcActions;
import app.auth.NfcVariableBinder;
import com.obrolio.android.nfcservice.NfcService;
import app.callback.AuthCallback;
import app.callback.HostCheckCallback;
import app.callback.UserCallback;
import app.database.schema.AppInstallChecker;
import app.database.schema.BackupManager;
import app.database.schema.UserRepository;
import app.database.schema.UserSession;
import app.actions.ActionRunner;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.login.AndroidUserLoginTask;
import app.login.HostCheckTask;
import app.login.SsoLoginTask;
import app.login.SsoLoginTask.LoginMode;
import app.login.SsoPasswordResetTask;
import app.login.UserLoginTask;
import app.nfc.scan.NfcScanResult;
import app.replication.ReplicationManager;
import app.resources.cache.ResourceManager;
import app.security.CryptoHelper;
import app.security.KeyUtils;
import app.service.ServiceResult;
import app.service.ServiceResultListener;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import util.CommandsExecutor;
import app.util2.DateUtils2;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NetworkUtils;
import app.util2.PermissionUtils;
import app.util2.PreferenceUtils;
import app.util2.RoleAccessChecker;
import app.util2.StartupHelper;
import app.util2.StringHelper;
import app.util2.SyncConstants;
import app.util2.ViewUtils2;
import app.views.Replicator;
import app.views.ReplicatorRegistry;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.SignUpActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.TrialUser;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.storage.StorageManager;
import com.obrolio.validation.impl.RequiredValidator;
import com.obrolio.validation.impl.TextValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.obrolio.widgets.internal.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import launcher.LauncherUrls;
import launcher.VersionCheck;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Login widget: user name / password and NFC login, online and offline.
 */
public class GnLogin<T> extends LinearLayout implements GnWidgetLifeCycle, AuthCallback, HostCheckCallback, UserCallback, BroadcastedIntentEventListener,
		app.auth.ReplicationManager.ReplicationListener
{

	/** Log Tag */
	private static String TAG = GnLogin.class.getName();

	// Config Attribute Actions
	/** ACTION_TO_LAYOUT_LOGIN */
	public static String ACTION_TO_LAYOUT_LOGIN = "gn:act_toLayoutLogin";

	/** ACTIVE_SERVER */
	public static String ACTIVE_SERVER;

	/** AG_SERVER_API_PORT */
	public static final int AG_SERVER_API_PORT = 443;

	/** AG_SERVER_COUCH_PORT */
	public static final int AG_SERVER_COUCH_PORT = 6984;

	/** AG_API_SERVER_USER */
	public static final String AG_API_SERVER_USER = "api/ag/user";

	/** AG_API_SERVER_PING */
	public static final String AG_API_SERVER_PING = "api/ping";

	/** INTENT_EXTRA_FROM_LOGIN */
	public static final String INTENT_EXTRA_FROM_LOGIN = "comingFromLoginScreen";

	/** classID */
	int classID;

	/** etUserName */
	GnEditText etUserName, etPassword;

	/** bLogin */
	Button bLogin;
	
	/**
	 * Show-password checkbox. Its checked state picks the password field's transformation method,
	 * and getCheckBoxState reports false when the chosen layout has no such view.
	 */
	CheckBox chkShowPwd;

	/** tvCreateUser */
	TextView tvCreateUser;

	/** loggedInUser */
	public static AgUserAndroid loggedInUser = null;

	/** internalWidgetId */
	private int internalWidgetId = 0;

	/**
	 * Key under which setupNfcLoginService registers this widget's NFC service with the layout
	 * activity.
	 */
	public static final int NFCLOGIN = -1;

	/**
	 * Reference to the global ActionRunner. Will be set in the
	 * setGlobalEventHandlerReference-Method.
	 */
	ActionRunner globalEvent;

	/** isFirstLaunch */
	private boolean isFirstLaunch = false;

	/** pDialog */
	ProgressDialog pDialog;

	/**
	 * Tag id from the last NFC scan, or null for a username/password login. Every LoginData built
	 * here reads it, and a non-null value skips the form validation in the click handler,
	 * offlineStart, onlineStart and onHostChecked.
	 */
	String nfcReading = null;
	/**
	 * Lowercased, trimmed name taken from the form when a login starts. processFinish replaces it
	 * with the server's user name after an SSO reply.
	 */
	String username = "";
	/**
	 * Trimmed password taken from the form. It is written into the local user rows on a successful
	 * SSO or user read, and cleared when the server reports the user as not found.
	 */
	String password = "";
	/**
	 * Static, so it is shared by every instance. loginProcessStart sets it false; a successful
	 * user read or a matching offline credential sets it true. afterIwLoginSuccess does nothing
	 * while it is false.
	 */
	private static boolean loginStatus;
	/**
	 * Set back to true by onUserReceived, both when it fails and when it succeeds, so a later
	 * failed login can start a new follow-up check.
	 */
	private boolean isFollowUpCheckComplete = true; // flag ensures that the follow up check is started only once (after a failed login)
	/**
	 * Makes afterIwLoginSuccess call onlineStart at most once per attempt when the user lacks the
	 * required roles. loginProcessStart clears it.
	 */
	boolean onlineRoleChecked = false;

	/**
	 * Created, configured and started once per widget by setupNfcLoginService during createView.
	 */
	private NfcVariableBinder nfcService;

	/** refreshReindexingDialog */
	GnLogin<T>.RefreshReindexingDialog refreshReindexingDialog = new RefreshReindexingDialog();

	/** dbReindexingMax */
	int dbReindexingMax = 0;

	/** dbHouseKeepingDialog */
	ProgressDialog dbHouseKeepingDialog = null;

	/** dbResetDialog */
	ProgressDialog dbResetDialog = null;

	/** dbReindexingDialog */
	ProgressDialog dbReindexingDialog = null;

	/** restoreProgressDialog */
	ProgressDialog restoreProgressDialog = null;

	/** llProgressHolder */
	LinearLayout llProgressHolder = null;

	/** animation */
	AnimationDrawable animation = null;

	/**
	 * Must be a LayoutActivity. getLayoutActivity, getAgUser, getEnUser and setEnUser all cast it,
	 * so any other Context fails with ClassCastException.
	 */
	private Context context;

	/**
	 * Sets orientation before createView so that every login task created later receives it.
	 */
	public GnLogin(Context context,int orientation)
	{
		super(context);
		this.context = context;
		this.orientation=orientation;
		createView();
	}
	
	/**
	 * Passed to every login task. It stays 0 when the widget is inflated through the AttributeSet
	 * constructor.
	 */
	int orientation;

	/**
	 * Inflation constructor. Unlike the other constructor, it leaves orientation at its default of
	 * 0.
	 */
	public GnLogin( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.context = context;
		createView();
	}

	/**
	 * Stores the SSO reply on the activity, then reads it back from there. The login continues to
	 * iwLogin with the SSO ticket only when the reply has a non-fail error field and a user id.
	 * Otherwise, including a null reply, the invalid-login dialog is shown.
	 */
	private void afterSsoLogin( SsoUser resultWSSso )
	{
		AppLogger.log( LogGroup.INFO, TAG, "afterSsoLogin() ENTER" );

		setEnUser( resultWSSso );

		if ( this.getEnUser() != null )
		{
			if ( ( this.getEnUser().getError() != null && !this.getEnUser().getError().equals( LoginClient.failValue ) ) && this.getEnUser().getUserId() != null
					&& this.getEnUser().getUserId() != LoginClient.unsetUserId )
			{
				// only login if no error occured
				iwLogin( this.getEnUser().getTicket() );
			} else
			{
				msgInvalidLoginData();
			}
		}
		else
		{
			msgInvalidLoginData();
		}
	}

	/**
	 * Counts the current user's apps, other than $defaultApp, whose folder exists under the apps
	 * folder. Example: apps $defaultApp, A and B with only A's folder present gives 1. The result
	 * is 0 when the current activity is not a LayoutActivity, and also when any exception is
	 * thrown, for example because the user has no application list.
	 */
	public static int checkCountOfAppsInstalled()
	{
		try
		{
			int fileCount = 0;

			if ( StorageManager.getInstance().getCurrentActivity() instanceof LayoutActivity )
			{
				AgUserAndroid user = ( (LayoutActivity) StorageManager.getInstance().getCurrentActivity() ).getAgUser();

				for ( AgAppAndroid app : user.getApplications() )
				{
					// $defaultApp is never counted, so a user who has only the default app counts
					// as having none installed, and checkIfResetDatabase skips the reset.
					if ( !app.getName().equals( "$defaultApp" ) && AppDirectories.INSTANCE.getAppsFolder().childFolder(app.getName()).exists() )
					{
						fileCount++;
					}
				}
			}

			return fileCount;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Builds the form from widget_en_login.xml when one exists in the control folder or in the
	 * $defaultApp control folder. The result is null when the folder is missing, neither file
	 * exists, loading returns null or inflation returns null; createView then inflates the
	 * built-in layout. Fields whose ids the custom layout lacks stay null.
	 */
	private View checkCustomLayout()
	{
		StorageFolder folder = AppDirectories.INSTANCE.getControlFolder();
		if ( folder.exists() )
		{
			// check default layout
			if ( !folder.childFile("widget_en_login.xml").exists() )
			{
				// check default app
				if ( !AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_login.xml").exists() )
				{
					return null;
				}
			}

			// The file is loaded by name through ResourceManager, which decides which of the two
			// existing copies is read.
			String xml = ResourceManager.getInstance().loadControlLayout( "widget_en_login.xml" );
			if ( xml != null )
			{
				// Layout resources referenced by the XML are preloaded before inflation, so the
				// inflater can resolve them.
				ViewUtils2.preloadLayoutResources( xml );

				XmlLayoutInflater xmlLayoutInflater = new XmlLayoutInflater( (LayoutActivity) context );

				View returningView = null;
				returningView = xmlLayoutInflater.inflateFromString( "widget_en_login.xml", xml );

				if ( returningView != null )
				{
					// Maps the local id names used in the XML to the integer ids the inflater
					// generated, which findViewById needs.
					Hashtable localIds = xmlLayoutInflater.getLocalIdTable();

					ArrayList<View> viewList = new ArrayList<View>();

					for ( View child : (ArrayList<View>) ViewUtils2.collectSelfAndChildren( (ViewGroup) returningView, viewList ) )
					{
						if ( child.getTag() != null )
						{
							// Each inflated view carries its XML attribute map as its tag. The
							// "@+id/" prefix is stripped, so "@+id/bLogin" becomes the lookup key
							// "bLogin".
							if ( StringHelper.hasMapKey( "android:id", child.getTag() ) )
							{
								String localId = StringHelper.getMapValueTrimmed( "android:id", child.getTag() ).replace( "@+id/", "" );

								if ( localIds.containsKey( localId ) )
								{
									int idValue = (Integer) localIds.get( localId );
									final View view = returningView.findViewById( idValue );
									if ( view != null )
									{
										// Only these five ids bind to fields, and any other id is
										// ignored. The checkbox is looked up under "chkShowPw",
										// and the username field's id also becomes
										// internalWidgetId.
										switch (localId) {
											case "bLogin":
												bLogin = (Button) view;
												break;
											case "tvCreateUser":
												tvCreateUser = (TextView) view;
												break;
											case "etUserName":
												etUserName = (GnEditText) view;
												internalWidgetId = etUserName.getId();
												break;
											case "chkShowPw":
												chkShowPwd = (CheckBox) view;
												break;
											case "etPassword":
												etPassword = (GnEditText) view;
												break;
										}
									}
								}
							}
						}
					}

					return returningView;
				}
			}
		}

		return null;
	}

	/**
	 * Returns true only when a local user matches the credentials, its stored user JSON parses to
	 * a user with a replication URL, and an install of the current app is recorded for that user
	 * id. saveIWUserToPrefs records such installs. For NFC, the LoginData passed in has its
	 * username replaced by the name mapped to the tag, and callers then reuse that changed object.
	 */
	private boolean checkIfLocalUserExistsAndCanUseApp( LoginData loginData )
	{
		if ( nfcReading != null )
		{
			// check if there's a user mapped to the nfc data
			UserSession userByNfcId = UserRepository.getUserByNfcId( nfcReading );
			if ( userByNfcId != null )
			{
				// configure acc name
				loginData.setUsername( userByNfcId.getUserName() );
			}
		}

		// The same two-step lookup as getLocalUser. An NFC tag is matched by name and code;
		// otherwise the name and password are matched.
		UserSession userSession2 = null;
		if ( nfcReading != null )
		{
			userSession2 = UserRepository.getUserByNameAndCode( loginData.getUsername(), nfcReading );
		} else
		{
			userSession2 = UserRepository.getUserByNameAndPassword( loginData.getUsername(), loginData.getPassword() );
		}

		if ( userSession2 != null && userSession2.getUserJson() != null )
		{
			AgUserAndroid user = null;
			SsoUser ssoUser = null;

			// The email column holds the SSO user JSON, which is why it is parsed as SsoUser. An
			// unreadable value deletes the local user by name, and the check then goes on with the
			// session already loaded.
			if ( userSession2.getEmail() != null )
			{
				try
				{// includes IllegalArgumentException
					ssoUser = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getEmail(), SsoUser.class );
				}
				catch ( Exception e )
				{
					// clear local user
					AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 3): " + loginData.getUsername() );
					UserRepository.deleteUserByName( loginData.getUsername() );
					e.printStackTrace();
				}

				// A stored SSO reply whose error is "fail" blocks the local login.
				if ( ssoUser != null && ssoUser.getError() != null && ssoUser.getError().equals( "fail" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user in error: " + ssoUser.getCode() );
					return false;
				}
			}

			try
			{
				// Any parse failure of the user JSON makes the check fail, and nothing is deleted
				// in that case.
				user = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getUserJson(), AgUserAndroid.class );
			}
			catch ( Exception e )
			{
				return false;
			}

		
			if ( user != null && user.getReplicationDetails() != null && user.getReplicationDetails().getUrl() != null )
			{
				// Both values are needed: a user with replication details still fails unless this
				// app's install was recorded for that user id.
				if ( AppInstallChecker.INSTANCE.isAppInstalled(userSession2.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp()
						.getAppId()) )
				{
					// user can use the selected app
					return true;
				}
			}
		}else{
			AppLogger.log( LogGroup.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user NOT exists!" );
		}

		return false;
	}

	/**
	 * Resets the database when the last sync is older than 30 days.
	 */
	private boolean checkIfResetDatabase()
	{
		// The reset runs only when the network may be used. If the wifi-only preference is on
		// without wifi, or there is no network at all, the method returns false at once.
		AppLogger.log( LogGroup.INFO, TAG, "checkIfResetDatabase() ENTER" );
		boolean networkConnected = NetworkUtils.isNetworkConnected();

		if ( !networkConnected || (PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && !DeviceInfo.isWifiConnected()) )
		{
			return false;
		}

		// When no sync time has been stored, a fixed fallback value is used, so a launcher with no
		// sync record can still reach the 30-day comparison below.
		long lastSyncTime = PreferenceUtils.getLong( "PREF_KEY_LAST_SYNC", 0L );
		if ( lastSyncTime == 0 )
		{
			// no value stored, virgin launcher
			lastSyncTime = 1496275200000L;
		}

		// For any app other than $defaultApp, the sync time is moved to now when no replication
		// preference exists yet for this user and app, which stops a reset from running.
		// loggedInUser must already be set here.
		if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
		{
			if ( !PreferenceUtils.hasKeyWithPrefix( ReplicationManager.buildPrefKey(
					loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp()
							.getAppId() ) ) )
			{
				// not first run with the app
				lastSyncTime = new Date().getTime();
				PreferenceUtils.putLong( "PREF_KEY_LAST_SYNC", lastSyncTime );
			}
		}

		// A reset is due once more than 30 days have passed since the last sync. Example: a last
		// sync 31 days ago passes this check, one 29 days ago does not.
		if ( new Date().getTime() > DateUtils2.addDays( lastSyncTime, 30 ) )
		{
			// With no installed apps, the reset is skipped and the sync time is moved to now, so
			// the check waits another 30 days.
			if ( checkCountOfAppsInstalled() == 0 )
			{
				AppLogger.log( LogGroup.DATABASE, TAG, "No apps installed skipping reset database" );
				PreferenceUtils.putLong( "PREF_KEY_LAST_SYNC", new Date().getTime() );
				return false;
			}

			// return false if virgin launcher has been started
			if ( PreferenceUtils.hasKeyWithPrefix( "PREF_KEY_VIRGIN_LAUNCHER" ) && PreferenceUtils.getString( "PREF_KEY_VIRGIN_LAUNCHER", "" ).equals( "virginSuccess" ) )
			{
				// A launcher whose virgin setup succeeded also skips the reset and moves the sync
				// time to now.
				AppLogger.log( LogGroup.DATABASE, TAG, "No apps installed skipping reset database" );
				PreferenceUtils.putLong( "PREF_KEY_LAST_SYNC", new Date().getTime() );
				return false;
			}

			// The progress dialog stays open until the DB_RESET_FINISHED broadcast dismisses it in
			// newBroadcastIntentArrived.
			dbResetDialog = DialogManager.INSTANCE.showProgressDialog(
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxDbResetProgress" ), 0, false, 0, 0,
					null );

			AppLogger.log( LogGroup.INFO, TAG, "checkIfResetDatabase(): redeployAppsAndDropDatabaseAndSettings()" );
			StorageManager.getInstance().getDatabaseManager().redeployAppsAndDropDatabase();
			// Callers stop their login step when this returns true, because the apps are being
			// redeployed and the database dropped.
			return true;
		}

		return false;
	}

	/**
	 * True when network use is allowed: either the wifi-only preference is off, or it is on and
	 * wifi is connected.
	 */
	private boolean checkIfWifiRequired()
	{
		return ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo
				.isWifiConnected() ) );
	}

	/**
	 * @return <code>true/false</code> - if validation was successful/failed (view with focus will be returned if failed!)
	 */
	public static boolean checkPasswordValidation( EditText etPassword, ActionRunner resolver )
	{
		// Delegates with a null ResourceManager, and the error text is still read from
		// ResourceManager.getInstance().
		return checkPasswordValidation( null, etPassword, resolver );
	}

	/**
	 * @return <code>true/false</code> - if validation was successful/failed (view with focus will be returned if failed!)
	 */
	public static boolean checkPasswordValidation( ResourceManager resources, EditText etPassword, ActionRunner resolver )
	{
		// Focus is requested first because the error message below is set only while the field has
		// focus.
		if ( !etPassword.hasFocus() )
		{
			etPassword.requestFocus();
		}

		// password is empty
		RequiredValidator val = new RequiredValidator( resolver );
		ValidationDefinition valdef = new ValidationDefinition();

		valdef.setValidationErrorMsg( "@string/$msgBoxLoginPasswordResetValidationRequired" );

		// RequiredValidator fails when the field is empty, and the error shown is the
		// password-required text.
		boolean validate = val.validate( etPassword, valdef );

		if ( !validate )
		{
			// password
			if ( etPassword.hasFocus() )
			{
				etPassword.setError( ResourceManager.getInstance().getStringForApp( valdef.getValidationErrorMsg() ) );
			}
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * @return <code>true/false</code> - if validation was successful/failed (view with focus will be returned if failed!)
	 */
	public static boolean checkUsernameValidation( EditText etUsername, ActionRunner resolver )
	{
		// Runs two checks in order: the field must not be empty, then it must match an email
		// pattern. Each failure shows its own error on the focused field and returns false.
		if ( !etUsername.hasFocus() )
		{
			etUsername.requestFocus();
		}

		RequiredValidator val = new RequiredValidator( resolver );

		ValidationDefinition valdef = new ValidationDefinition();
		valdef.setValidationErrorMsg( "@string/$msgBoxLoginUserNameValidationRequired" );

		boolean validate = val.validate( etUsername, valdef );

		if ( !validate )
		{
			if ( etUsername.hasFocus() )
			{
				etUsername.setError( ResourceManager.getInstance().getStringForApp( valdef.getValidationErrorMsg() ) );
			}
			return false;
		} else
		{
			TextValidator validator = new TextValidator( resolver );
			ValidationDefinition valDef = new ValidationDefinition();
			valDef.setValidationErrorMsg( "@string/$msgBoxLoginUserNameValidationEmail" );

			// The pattern needs a local part of allowed symbols, an "@", and dot-separated domain
			// labels that start and end with a letter or digit and are at most 63 characters long.
			// "a.b@c-d.org" passes; "ab@-c" fails because its label starts with a hyphen.
			HashMap<String,String> attributeList = new HashMap<String,String>();
			attributeList.put( "inputType", "REGEX" );
			attributeList.put( "pattern",
					"^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$" );
			attributeList.put( "REGEXErrMsg", ResourceManager.getInstance().getStringForApp( "@string/$msgBoxLoginUserNameValidationEmail" ) );

			valDef.setAttributes( attributeList );

			validate = validator.validate( etUsername, valDef );

			if ( !validate )
			{
				if ( etUsername.hasFocus() )
				{
					etUsername.setError( ResourceManager.getInstance().getStringForApp( valDef.getValidationErrorMsg() ) );
					// The cursor moves to the end, so the user keeps typing after the existing
					// text.
					etUsername.setSelection( etUsername.getText().length() );
				}
				return false;
			} else
			{
				return true;
			}
		}
	}

	/**
	 * Builds and wires the widget in a fixed order. The static state is reset and listeners are
	 * registered, the server URL is computed, the layout is chosen and fields bound, then NFC is
	 * started, and only after that are text watchers and click handlers attached, since they need
	 * the bound fields. The order matters because a custom layout fills the fields as a side
	 * effect of checkCustomLayout.
	 */
	private void createView()
	{
		// Clears any user left in the static field by a previous instance, so checks here do not
		// see an old session.
		loggedInUser = null;

		app.auth.ReplicationManager.addListener( this );
		BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener( this );

		// ACTIVE_SERVER is static and rebuilt on every construction. It is the user endpoint URL
		// carrying the launcher version, device serial and Android API level, and iwLogin and the
		// follow-up user read post to it.
		ACTIVE_SERVER = LauncherUrls.getMyConfig( AG_API_SERVER_USER + "?launcherVersion=" + DeviceInfo.getAppVersionCode() + "&deviceSerialNumber="
				+ DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT ).getUrl();

		View t = checkCustomLayout();
		if ( t == null )
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate( R.layout.widget_en_login, this, true );

			// The built-in layout is found by resource ids. The forgot-password link exists only
			// in this branch, so a custom layout has no password reset.
			etUserName = (GnEditText) findViewById( R.id.etUserName );
			etPassword = (GnEditText) findViewById( R.id.etPassword );
			bLogin = (Button) findViewById( R.id.bLogin );
			chkShowPwd = (CheckBox) findViewById( R.id.chkShowPw );
			tvCreateUser = (TextView) findViewById( R.id.tvCreateUser );
			findViewById( R.id.tvForgotPassword ).setOnClickListener( v -> {
				// The reset request uses the username field as typed, lowercased and trimmed,
				// together with whatever password and NFC value are current.
				username = etUserName.getText().toLowerCase().trim();
				resetPassword();
			} );

			// The built-in layout's fields carry no XML attributes; like XmlLayoutInflater, they get
			// their attribute map as tag, which builds their input view.
			for ( GnEditText field : new GnEditText[] { etUserName, etPassword } )
			{
				field.setTag( new HashMap<String, String>() );
				field.onSetTagComplete( field.getTag() );
			}

			// internalWidgetId takes the username field's id in both layout branches.
			internalWidgetId = etUserName.getId();
		} else
		{
			// Fields were already bound by checkCustomLayout, so adding the inflated tree is all
			// that remains.
			addView( t );
		}

		// nfc
		this.setupNfcLoginService();

		// Strips every space from the username as it is typed. Writing the cleaned text fires this
		// watcher again, but the second pass finds no spaces and stops. Example: typing "a b"
		// leaves "ab" with the cursor at the end.
		etUserName.getEditText().addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged( Editable e )
			{
				String value = e.toString().replaceAll( " ", "" );
				if ( !e.toString().equals( value ) )
				{
					etUserName.getEditText().setText( value );
					etUserName.getEditText().setSelection( value.length() );
				}
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}
		} );

		// The password field gets the same space-stripping watcher, so passwords can never contain
		// spaces.
		etPassword.getEditText().addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged( Editable e )
			{
				String value = e.toString().replaceAll( " ", "" );
				if ( !e.toString().equals( value ) )
				{
					etPassword.getEditText().setText( value );
					etPassword.getEditText().setSelection( value.length() );
				}
			}	

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}
		} );

		// check auto login
		if ( PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
		{
			// With auto-login on, the saved name and decrypted password are prefilled. A saved NFC
			// value that decrypts to blank is treated as none.
			etUserName.getEditText().setText( PreferenceUtils.getString( "PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "" ) );
			etPassword.getEditText().setText( getSavedPassword() );
			nfcReading = CryptoHelper.INSTANCE.decrypt( PreferenceUtils.getString( "PREF_KEY_LOGIN_NFC", null ) );
			if ( nfcReading == null || nfcReading.trim().equals( "" ) )
			{
				nfcReading = null;
			}
		}

		// No click handler is set in the layout editor preview.
		if ( !isInEditMode() )
		{
			bLogin.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// An NFC reading skips form validation. Otherwise the password is validated
					// only if the username passes, because && stops early.
					if ( nfcReading != null || ( checkUsernameValidation( etUserName.getEditText(), globalEvent ) && checkPasswordValidation( etPassword.getEditText(), globalEvent ) ) )
					{
						// The button is disabled against double submits. Each failure path in the
						// flow enables it again.
						bLogin.setEnabled( false );
						if ( !VersionCheck.checkLauncherVersion( getLayoutActivity() ) )
						{
							bLogin.setEnabled( true );
							return;
						}

						// Credentials are captured from the form only after validation. nfcReading
						// is then cleared, so a button press is always a username/password login
						// even after an earlier scan.
						username = etUserName.getText().toLowerCase().trim();
						password = etPassword.getText().trim();
						nfcReading = null;

						// set flag login pending
						ObrolioLauncherApplication.setPending( false );

						// Entry point shared with auto-login and NFC scans. The pending flag set
						// just before it is read by loginProcessStart to choose its wifi-warning
						// branch.
						loginProcessStart();
					} else
					{
						// validation failed
						bLogin.setEnabled( true );
					}
				}
			} );
		}

		if ( ResourceManager.getInstance().isArabic() )
		{
			etPassword.setGravity( Gravity.RIGHT );
		}
		
		// The initial password masking follows the checkbox's starting state, which the layout may
		// preset.
		if (chkShowPwd.isChecked()) {
            etPassword.getEditText().setTransformationMethod(null);
        } else {
            etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        }

        chkShowPwd.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // The cursor position is saved before the transformation method changes and
                    // restored afterwards, so toggling visibility keeps the caret where it was.
                    int cursorPosition = etPassword.getEditText().getSelectionStart();
                    if (isChecked) {
                        etPassword.getEditText().setTransformationMethod(null);
                    } else {
                        etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
                    }

                    etPassword.getEditText().setSelection(cursorPosition);
                });

		tvCreateUser.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				try
				{
					// The sign-up screen gets the current app id and a flag saying it came from
					// login. SINGLE_TOP reuses an existing sign-up activity at the top of the
					// stack.
					Intent signUpIntent = new Intent( getLayoutActivity(), SignUpActivity.class ).setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
					signUpIntent.putExtra( INTENT_EXTRA_FROM_LOGIN, true );
					signUpIntent.putExtra( "appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() );

					getLayoutActivity().startActivity( signUpIntent );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		} );

		// Registers this widget with the activity's special views when they exist; later steps
		// mark the login there as online or offline.
		if ( getLayoutActivity().specialViews != null )
		{
			getLayoutActivity().specialViews.setLoginWidget( this );
		}
	}

	/**
	 * Hides the form, which is the first child, and covers the widget with a centered ten-frame
	 * spinner shown at 50 ms per frame, so one full cycle takes 500 ms. A frame that fails to load
	 * stops the rest silently, leaving a shorter animation. stopProgressScreen undoes this.
	 */
	private void displayProgressScreen()
	{
		AppLogger.log( LogGroup.INFO, TAG, "displayProgressScreen() ENTER" );

		if ( getChildAt( 0 ) != null )
		{
			getChildAt( 0 ).setVisibility( View.GONE );
		}

		llProgressHolder = new LinearLayout( this.context );

		this.animation = new AnimationDrawable();
		try
		{
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner1").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner2").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner3").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner4").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner5").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner6").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner7").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner8").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner9").getDrawable(), 50);
			 animation.addFrame(ResourceManager.getInstance().getDrawable("@drawable/spinner10").getDrawable(), 50);
			
		}
		catch ( Exception e )
		{
		}
		animation.setOneShot( false );

		View animView = new ImageView( this.context );
		animView.setBackgroundDrawable( animation );
		// start is posted so that it runs after the view has been attached and laid out.
		animView.post( () -> animation.start() );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		llProgressHolder.addView( animView, params );
		llProgressHolder.setGravity( Gravity.CENTER );

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		addView( llProgressHolder, layoutParams );
	}

	/**
	 * Returns true when the "xyml" preference for this user is confirmed or pending, or when the
	 * stored SSO user has accepted the GTC; otherwise it returns false, which makes
	 * afterIwLoginSuccess stop. When online with a stored user who has not accepted, it also
	 * starts a background SSO login that refreshes the local row and then either sends a pending
	 * confirmation or shows the EULA dialog.
	 */
	private boolean eulaCheck( final LoginData loginData )
	{
		AppLogger.log( LogGroup.INFO, TAG, "eulaCheck() ENTER" );

		SsoUser userSession = null;
		try
		{
			// get user by name from local db
			UserSession userSession2 = UserRepository.getUserByName( loginData.getUsername() );

			// Falls back to the NFC lookup when no user has this name. With neither found, the
			// check fails.
			if ( userSession2 == null )
			{
				AppLogger.log( LogGroup.EXCEPTION, TAG, "Unable to find local user for username: " + loginData.getUsername() + ". Trying by nfc..." );

				userSession2 = UserRepository.getUserByNfcId( nfcReading );
				if ( userSession2 == null )
				{
					AppLogger.log( LogGroup.EXCEPTION, TAG, "Unable to find local user for nfc" );
					return false;
				}
			}

			// A read failure here leaves userSession null, so only the preference can still allow
			// the login.
			userSession = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getEmail(), SsoUser.class );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		// check EULA
		String eulaRet = PreferenceUtils.getString( "xyml" + loginData.getUsername(), null );
		if ( eulaRet != null && ( eulaRet.equals( "confirmed" ) || eulaRet.equals( "pending" ) ) )
		{
			return true;
		} else if ( userSession != null && userSession.isObrolioGtcAccepted() )
		{
			return true;
		} else if ( NetworkUtils.isNetworkConnected() && userSession != null && !userSession.isObrolioGtcAccepted() )
		{
			// Runs off the main thread because LoginClient calls the server synchronously; the UI
			// work is posted back to the main looper.
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					final SsoUser resultWSSso;
					// An empty NFC string counts as no tag and uses the password login.
					if ( nfcReading != null && nfcReading.length() > 0 )
					{
						resultWSSso = LoginClient.loginNfc( new SsoUser(), loginData );
					} else
					{
						resultWSSso = LoginClient.login( new SsoUser(), loginData );
					}
					if ( resultWSSso != null )
					{
						// insert/update user
						String userJson = null;
						try
						{
							userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString( resultWSSso );
						}
						catch ( JsonProcessingException e )
						{
							e.printStackTrace();
						}

						// The fresh SSO reply is saved as JSON in the email column, together with
						// the current password and NFC value, so later offline checks see the
						// updated acceptance state.
						if ( UserRepository.getUserById( resultWSSso.getUserId().toString() ) == null )
						{
							UserRepository.insertUser( resultWSSso.getUserId().toString(), resultWSSso.getUserName(), password, nfcReading, userJson, null );
						} else
						{
							UserRepository.updateUser( resultWSSso.getUserId().toString(), resultWSSso.getUserName(), password, nfcReading, userJson, null );
						}

						// Code "4" ends the thread without a dialog. processFinish treats that
						// code as a disabled account or too many attempts.
						if ( resultWSSso.getCode().equals( "4" ) )
						{
							return;
						}

						// The dialog step runs when GTC is not accepted, or whenever the server
						// sends GTC text.
						if ( !resultWSSso.isObrolioGtcAccepted() || resultWSSso.getObrolioGtc() != null )
						{
							// handle obrolio GTC
							Handler mainHandler = new Handler( context.getMainLooper() );
							mainHandler.post( new Runnable()
							{
								@Override
								public void run()
								{
									// A preference other than declined, or a missing one, decides
									// the step. Only pending sends a confirmation, and a declined
									// or missing value shows the EULA dialog.
									String eulaRet = PreferenceUtils.getString( "xyml" + resultWSSso.getUserName(), null );
									if ( eulaRet != null && !eulaRet.equals( "declined" ) )
									{
										if ( eulaRet.equals( "pending" ) )
										{
											EulaService.sendEulaConfirmation( resultWSSso.getUserName(), resultWSSso.getUserId(), resultWSSso.getTicket(), true );
										}
									} else
									{
										EulaDialog.INSTANCE.show(resultWSSso,
												ResourceManager.getInstance().getStringForApp("@string/$msgBoxEulaAccept"),
												ResourceManager.getInstance().getStringForApp("@string/$msgBoxEulaDecline"));
									}
								}
							} );
						}
					}
				}
			} ).start();
		}

		return false;
	}

	/**
	 * @return the agUser
	 */
	private AgUserAndroid getAgUser()
	{
		return ( (LayoutActivity) context ).getAgUser();
	}

	private SsoUser getEnUser()
	{
		return ( (LayoutActivity) context ).getSsoUser();
	}

	private LayoutActivity getLayoutActivity()
	{
		// All activity lookups go through this cast of context, so they share the LayoutActivity
		// requirement.
		return ( (LayoutActivity) context );
	}

	/**
	 * Looks up the local user for the given credentials. For NFC, the LoginData username is first
	 * replaced by the name mapped to the tag, then the row is matched by name and code; otherwise
	 * it is matched by name and password. Returns null when nothing matches.
	 */
	private UserSession getLocalUser(LoginData loginData) {
		if ( nfcReading != null )
		{
			// check if there's a user mapped to the nfc data
			UserSession userByNfcId = UserRepository.getUserByNfcId( nfcReading );
			if ( userByNfcId != null )
			{
				// configure acc name
				loginData.setUsername( userByNfcId.getUserName() );
			}
		}

		UserSession userSession2 = null;
		if ( nfcReading != null )
		{
			userSession2 = UserRepository.getUserByNameAndCode( loginData.getUsername(), nfcReading );
		} else
		{
			userSession2 = UserRepository.getUserByNameAndPassword( loginData.getUsername(), loginData.getPassword() );
		}
		return userSession2;
	}


	private void hideDialog(boolean forceDismiss)
	{
		// Dialogs created with progress greater than 0 survive normal hides. Example: the
		// first-run dialog is built with progress 1 of 1, so hideDialog(false) leaves it open, and
		// only hideDialog(true) on first-run completion or in the reindex handler closes it.
		if (pDialog == null || pDialog.getProgress() == 0 || forceDismiss) {
			DialogManager.INSTANCE.dismissProgressDialog(pDialog);
		}
	}

	private void initiateCommandsReplication()
	{
		AppLogger.log( LogGroup.INFO, TAG, "initiateCommandsReplication() ENTER" );

		try
		{
			// Both command pulls are started, and any failure is only printed.
			StorageManager.getInstance().getReplicationManager().startCommandsPull();
			StorageManager.getInstance().getReplicationManager().startAllCommandsPull();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * True for $defaultApp, which may run without a server-side app. Otherwise it is true when one
	 * of the user's application file names, with ".zip" removed, equals the current app id; for
	 * example "sales.zip" matches app id "sales". A user with no application list fails.
	 */
	private boolean isObrolioAppExisting( AgUserAndroid user )
	{
		if ( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
		{
			// $defaultApp can be run also without an app on the server
			return true;
		}

		if ( user.getApplications() == null )
		{
			AppLogger.log( LogGroup.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString() );
			return false;
		}

		for ( AgAppAndroid app : user.getApplications() )
		{
			if ( app.getFilename().replace( ".zip", "" ).equals( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
			{
				return true;
			}
		}

		AppLogger.log( LogGroup.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString() );
		return false;
	}

	/**
	 * The user read needs a device serial. An empty one shows an error dialog that offers a
	 * restart instead. Otherwise the task posts to ACTIVE_SERVER with the SSO ticket and takes
	 * this widget as its callback.
	 */
	private void iwLogin(String ticket)
	{
		AppLogger.log( LogGroup.INFO, TAG, "iwLogin() ENTER" );

		if ( DeviceSerial.getSerial().equals( "" ) )
		{
			this.msgTalrovikSerialImeiError();
		} else
		{
			AppLogger.log( LogGroup.INFO, TAG, "iwLogin() execute AsyncAgLogin" );

			UserLoginTask userLoginTask=new UserLoginTask(this,orientation,ticket);			
			userLoginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[] { ACTIVE_SERVER });
		}
	}

	private void msgAtLeastOneLoginNecessary()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgAtLeastOneLoginNecessary()" );

		// When network use is allowed, the problem is the missing first online login; otherwise
		// the user is asked for wifi.
		if ( checkIfWifiRequired() )
		{
			DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxAtLeastOneLogin" ) + "",
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxAtLeastOneLogin" ) );
		} else
		{
			DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxWifiRequired" ) );
		}
	}

	private void msgBadResponseShowReplicationDown()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgBadResponseShowReplicationDown()" );
		// Only logs the error code and text; no dialog is shown.
		AppLogger.log( LogGroup.EXCEPTION, TAG,
				SyncConstants.messageCodes.get( "@string/$msgBoxLoginIoException" ) + " " + ResourceManager.getInstance().getStringForApp( "@string/$msgBoxLoginIoException" ) );
	}

	private void msgDisabledSSoUser()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgDisabledSSoUser()" );
		// Both disabled-account dialogs carry the same code in the title but show different texts,
		// one for a disabled account and one for too many login attempts.
		DialogManager.INSTANCE.showDialogWithSecondaryAction( DialogManager.DialogType.ERROR,
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxCodeTitle" ) + " (" + SyncConstants.messageCodes.get( "@string/$msgBoxDisabledUserException" ) + ")",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxDisabledUserException" ) );
	}

	private void msgDisabledSSoUserLoginAttempts()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgDisabledSSoUserLoginAttempts()" );
		DialogManager.INSTANCE.showDialogWithSecondaryAction(
				DialogManager.DialogType.ERROR,
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxCodeTitle" ) + " (" + SyncConstants.messageCodes.get( "@string/$msgBoxDisabledUserException" ) + ")",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxDisabledUserLoginAttemptsException" ) );
	}

	private void msgTalrovikSerialImeiError()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgTalrovikSerialImeiError()" );
		DialogManager.INSTANCE.showDialogWithRestart( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxSerialImeiMissing" ) + "",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxSerialImeiMissing" ) );
	}

	private void msgObrolioAppDisabledForUser()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgObrolioAppDisabledForUser()" );
		// Also restores the form and re-enables the button, so callers can stop right after it.
		bLogin.setEnabled( true );
		stopProgressScreen();
		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxAppNotEnabledForUser" ) + "",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxAppNotEnabledForUser" ) );
	}

	private void msgInvalidLoginData()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgInvalidLoginData()" );
		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxInvalidUserName" ) + "",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidUserName" ) );
	}

	private void msgLoginPasswordExpired()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgLoginPasswordExpired()" );
		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxLoginPasswordExpired" ) + "",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxLoginPasswordExpired" ) );
	}
	
	private void msgLoginUserNotFound()
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgLoginUserNotFound()" );
		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxInvalidUserName" ) + "",
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidUserName" ) );
	}

	private void msgReplicationPushDisabled( String code )
	{
		AppLogger.log( LogGroup.INFO, TAG, "msgReplicationPushDisabled(" + code + ")" );

		try
		{
			// Logs only while a network is connected; offline failures leave no entry.
			if ( NetworkUtils.isNetworkConnected() )
			{
				if ( getLayoutActivity() != null )
				{
					if ( ResourceManager.getInstance() != null )
					{
						AppLogger.log( LogGroup.EXCEPTION, TAG,
								SyncConstants.messageCodes.get( "@string/$msgBoxErrorReplicationPushDisabled" ) + " "
										+ ResourceManager.getInstance().getStringForApp( "@string/$msgBoxErrorReplicationPushDisabled" ) + code );
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tries a login from local data. It validates the form unless auto-login is on or an NFC tag
	 * is set, then loads the stored user and SSO JSON into the activity. Stored credentials are
	 * accepted while the password has days left; otherwise the online path takes over. Without a
	 * local user, it shows the first-login dialog when showFirstTimeMessage is true, or only logs
	 * when it is false.
	 */
	private void offlineStart( LoginData loginData, boolean showFirstTimeMessage )
	{
		AppLogger.log( LogGroup.INFO, TAG, "offlineStart() showFirstTimeMessage==" + showFirstTimeMessage );

		// Cleared because the offline path is never a first launch. newBroadcastIntentArrived
		// handles first-run broadcasts only while this is true.
		isFirstLaunch = false;

		StartupHelper.syncCompanyEntries( getLayoutActivity(), StorageManager.getInstance() );

		// app validation
		if ( !PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
		{
			if ( nfcReading == null && ( !checkUsernameValidation( etUserName.getEditText(), globalEvent ) || !checkPasswordValidation( etPassword.getEditText(),
					globalEvent ) ) )
			{
				bLogin.setEnabled( true );
				return;
			}
		}

		UserSession userSession2 = UserRepository.getUserByName( loginData.getUsername() );
		// The name is saved as the last logged user before the lookup, so even a failed lookup
		// updates it.
		PreferenceUtils.putString( "lastLoggedUser", loginData.getUsername() );
		
		if ( userSession2 != null )
		{
			AppLogger.log( LogGroup.INFO, TAG, "offlineStart() user exists!" );

			SsoUser ssoUser = null;

			// fill agUser from local db
			try
			{
				AgUserAndroid creds = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getUserJson(), AgUserAndroid.class );
				// A user who cannot open this app gets the disabled dialog. At most one follow-up
				// server check starts, guarded by isFollowUpCheckComplete, so a server-side change
				// can be picked up.
				if ( creds == null || !isObrolioAppExisting( creds ) )
				{
					if ( isFollowUpCheckComplete )
					{
						isFollowUpCheckComplete = false;
						checkfollowUpUserData();
					}

					msgObrolioAppDisabledForUser();

					bLogin.setEnabled( true );
					AppLogger.log( LogGroup.INFO, TAG, "offlineStart() user NOT exists or app disabled for user!" );
					return;
				}

				// The SSO user is stored before loggedInUser and the activity user, so code
				// reacting to onAgUserLoaded can already read it.
				ssoUser = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getEmail(), SsoUser.class );
				getLayoutActivity().setSsoUser( ssoUser );

				loggedInUser = creds;
				getLayoutActivity().onAgUserLoaded( creds );
			}
			catch ( IOException | IllegalArgumentException e )
			{
				// clear local user
				AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 1): " + loginData.getUsername() );
				// Corrupt stored JSON deletes the local user, but the method goes on with the
				// session it has already loaded.
				UserRepository.deleteUserByName( loginData.getUsername() );
				e.printStackTrace();
			}

			try
			{
				// The SSO JSON is read a second time only to get the remaining password days. A
				// failure here deletes the user as well.
				ssoUser = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getEmail(), SsoUser.class );
			}
			catch ( Exception e )
			{
				// clear local user
				AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 2): " + loginData.getUsername() );
				UserRepository.deleteUserByName( loginData.getUsername() );
				e.printStackTrace();
				ssoUser = null;
			}
			// Stays 0 without a readable SSO user, and 0 sends the login online.
			int passwordDaysLeft = 0;
			if ( ssoUser != null )
			{
				passwordDaysLeft = ssoUser.getPasswordDaysLeft();
			}

			// The stored name and password are hashed with SHA-1 in hex form and compared with the
			// credential value LoginData carries.
			String data = KeyUtils.INSTANCE.sha1Hex( userSession2.getUserName() + userSession2.getPassword() );
			String sToken = userSession2.getToken();
			AppLogger.log( LogGroup.INFO, TAG, "offlineStart() user validity == " + passwordDaysLeft );
			if ( passwordDaysLeft != 0 )
			{
				// A stored token accepts the login on its own; otherwise the hash must match.
				// Acceptance sets loginStatus, marks the login as offline, and runs the success
				// steps.
				if ( sToken != null || ( data != null && loginData.getEncryptedUPCredentials().equals( data ) ) )
				{
					// offline mode enabled
					loginStatus = true;

					getLayoutActivity().getSpecialViews().setIsOfflineLogin( true );

					AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): enter afterIwLoginSuccess()" );
					afterIwLoginSuccess();
				} else if ( !loginData.getEncryptedUPCredentials().equals( data ) )
				{
					// A hash mismatch goes online, so a changed password can still be checked by
					// the server.
					AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): enter onlineStart()" );
					onlineStart();
				} else
				{
					AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): enter checkfollowUpUserData()" );
					checkfollowUpUserData();

					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxInvalidUserName" ) + "",
							ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidUserName" ) );
				}
			} else
			{
				// No password days left also goes online.
				AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): enter onlineStart() 2" );
				onlineStart();
			}
		} else
		{
			AppLogger.log( LogGroup.INFO, TAG, "offlineStart() user NOT exists!" );
			bLogin.setEnabled( true );

			// showFirstTimeMessage is true when called from loginProcessStart and from the
			// null-output case of processFinish, and false when called after a user read without a
			// user id.
			if ( showFirstTimeMessage )
			{
				AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): need at least one online login" );
				stopProgressScreen();

				DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxAtLeastOneLogin" ) + "",
						ResourceManager.getInstance().getStringForApp( "@string/$msgBoxAtLeastOneLogin" ) );
			} else
			{
				AppLogger.log( LogGroup.INFO, TAG, "offlineStart(): server unavailable" );
				AppLogger.log( LogGroup.EXCEPTION, TAG,
						SyncConstants.messageCodes.get( "@string/$msgBoxObrolioServersUnavailable" ) + " "
								+ ResourceManager.getInstance().getStringForApp( "@string/$msgBoxObrolioServersUnavailable" ) );
			}
		}
	}

	/**
	 * Validates the form unless auto-login is on or an NFC tag is set, shows an indeterminate
	 * authenticating dialog, then runs a host check on the shared executor. Passing false
	 * separates this check from the follow-up one that checkfollowUpUserData starts. If starting
	 * the task throws, only the button is re-enabled.
	 */
	private void onlineStart()
	{
		AppLogger.log( LogGroup.INFO, TAG, "onlineStart() ENTER" );

		// app validation
		if ( !PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
		{
			if ( nfcReading == null && ( !checkUsernameValidation( etUserName.getEditText(), globalEvent ) || !checkPasswordValidation( etPassword.getEditText(),
					globalEvent ) ) )
			{
				bLogin.setEnabled( true );
				return;
			}
		}

		showDialog( ResourceManager.getInstance().getStringForApp( "@string/$gnLoginAuthenticatingToast" ) );

		HostCheckTask ping = new HostCheckTask(getContext(), this, false);

		try
		{
			AppLogger.log( LogGroup.INFO, TAG, "onlineStart() asyncHostCheck execute" );
	        ping.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[] { "" });
		}
		catch ( Exception e )
		{
			bLogin.setEnabled( true );
			e.printStackTrace();
		}
	}
	
	private void resetPassword()
	{
		AppLogger.log( LogGroup.INFO, TAG, "resetPassword() ENTER" );
		
		// Reset requests carry the fields as they are now. The reply marked CALLBACK_RESET_SSO_PW
		// is handled by the two-argument processFinish.
		LoginData loginData = new LoginData( username, password, nfcReading );
		
		try
		{
			new SsoPasswordResetTask( this, orientation ).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the activity's user, not a passed one, into the local user table as JSON in the last
	 * column, with no password or NFC value. A user without replication details, or with a null or
	 * "null" id, is not saved. It then records the install of the current app with flag 1 when the
	 * matching application is an APK, otherwise 0, which checkIfLocalUserExistsAndCanUseApp later
	 * relies on.
	 */
	private void saveIWUserToPrefs()
	{
		AppLogger.log( LogGroup.INFO, TAG, "saveIWUserToPrefs() ENTER" );

		String jsonValue = null;
		AgUserAndroid user = getAgUser();
		try
		{
			// If serialization fails, jsonValue stays null and the row is still written.
			jsonValue = ObrolioLauncherApplication.objectMapper.writeValueAsString( user );
		}
		catch ( JsonGenerationException e )
		{
			e.printStackTrace();
		}
		catch ( JsonMappingException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		if ( user != null && user.getReplicationDetails() == null )
		{
			AppLogger.log( LogGroup.OTHER, TAG, "User not saved to local db, no replication details." );
			return;
		}

		if ( user.getUserId() == null || user.getUserId().equals( "null" ) )
		{
			return;
		}

		if ( UserRepository.getUserById( user.getUserId() ) == null )
		{
			UserRepository.insertUser( user.getUserId(), user.getUserName(), null, null, null, jsonValue );
		} else
		{
			UserRepository.updateUser( user.getUserId(), user.getUserName(), null, null, null, jsonValue );
		}

		int apkFlag = 0; 
		
		// The app is matched by name here, while isObrolioAppExisting matches by file name.
		for ( AgAppAndroid app : user.getApplications() )
		{
			if ( app.getName().equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) )
			{
				apkFlag = app.isApk() ? 1 : 0; 
				break;
			}
		}
		
		AppInstallChecker.INSTANCE.saveAppInstall(user.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), apkFlag);
	}

	private void setEditTextText( View view, String text )
	{
		// Handles both a plain EditText and a GnEditText, so the setters work with any field a
		// custom layout supplies.
		if ( view instanceof EditText )
		{
			( (EditText) view ).setText( text );
		} else
		{
			( (GnEditText) view ).getEditText().setText( text );
		}
	}

	/**
	 * @param resultWSSso
	 */
	private void setEnUser( SsoUser resultWSSso )
	{
		( (LayoutActivity) context ).setSsoUser( resultWSSso );
	}
	
	/**
	 * Creates the NFC reader for the login screen: reading every 5 ms with vibration feedback and
	 * no extended reading. Scans go to NfcScanListener. The service is registered under NFCLOGIN
	 * and then started.
	 */
	private void setupNfcLoginService()
	{
		// initialize
		this.nfcService = new NfcVariableBinder( this.getLayoutActivity() );
		// Messages are configured before intervals and listeners are set and before start.
		NfcActions.configureMessages( nfcService );

		// configure intervals and feedback
		nfcService.setReadIntervalMs( 5 );
		nfcService.setReadingEnabled( true );
		nfcService.extendedReading = false;
		nfcService.setFeedbackType( AlertType.VIBRATE );

		// register result listener
		nfcService.addResultListener( new NfcScanListener() );

		// register service to last layout activity
		this.getLayoutActivity().addNfcService( NFCLOGIN, nfcService );

		// start the service
		nfcService.start();
	}

	private void showDialog( String message, int style, boolean indeterminate, int progress, int max )
	{
		// Replaces the tracked dialog. A previous dialog with progress survives this soft hide,
		// but pDialog still points to the new one afterwards.
		hideDialog(false);
		pDialog = DialogManager.INSTANCE.showProgressDialog( message, style, indeterminate, progress, max, null );
	}

	private void ssoLogin( LoginData loginData )
	{
		// An empty NFC value selects the password login mode; any other value selects the NFC
		// mode.
		if ( loginData.getNfc().equals( "" ) )
		{
			AppLogger.log( LogGroup.INFO, TAG, "ssoLogin() USERPASS" );
			SsoLoginTask ssoLoginTask=new SsoLoginTask( LoginMode.USERPASS, this, orientation );			
			ssoLoginTask.executeOnExecutor( ObrolioLauncherApplication.getExecutor(), loginData );
		} else
		{
			AppLogger.log( LogGroup.INFO, TAG, "ssoLogin() NFC" );
			SsoLoginTask ssoLoginTask=new SsoLoginTask( LoginMode.NFC, this, orientation );
			ssoLoginTask.executeOnExecutor( ObrolioLauncherApplication.getExecutor(), loginData );
		}

		// The activity is marked as having an online login as soon as the task is queued, before
		// any reply.
		getLayoutActivity().getSpecialViews().setIsOfflineLogin( false );
	}

	private void startAutoLogin()
	{
		AppLogger.log( LogGroup.INFO, TAG, "startAutoLogin() ENTER" );

		// Add to main queue after all initializations are complete
		Handler handler = new Handler( Looper.getMainLooper() );
		// Posting to the main looper lets the current initialization finish first. The thread then
		// polls every 200 ms until the activity reports pendingRestart, loads the saved
		// credentials on the UI thread, and starts the login.
		handler.post( () ->
				new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						// wait for pending actions to complete
						while ( !getLayoutActivity().pendingRestart )
						{
							try
							{
								Thread.sleep( 200 );
							}
							catch ( Exception e )
							{
								e.printStackTrace();
							}
						}

						( (LayoutActivity) context ).runOnUiThread( new Runnable()
						{
							public void run()
							{
								username = PreferenceUtils.getString( "PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "" ).trim();
								password = getSavedPassword().trim();
								nfcReading = CryptoHelper.INSTANCE.decrypt( PreferenceUtils.getString( "PREF_KEY_LOGIN_NFC", null ) );
								// The else branch also runs when no NFC value is saved. The user
								// is then looked up by name and password, and the username field
								// is filled from the match.
								if ( nfcReading != null && nfcReading.trim().equals( "" ) )
								{
									nfcReading = null;
								} else
								{
									UserSession userSession2=null;
									
									LoginData data= new LoginData(username, password, nfcReading);
									
									userSession2=getLocalUser(data);

									if ( userSession2 != null )
									{
										setUsernameText( userSession2.getUserName() );
									}
								}

								// set flag login pending
								ObrolioLauncherApplication.setPending( false );

								loginProcessStart();
							}
						} );
					}
				} ).start()
		);
	}

	private void stopLoginProcessNoInternet()
	{
		// Restores the form and re-enables the button without showing a dialog; callers show their
		// own.
		stopProgressScreen();
		bLogin.setEnabled( true );

		AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart(): no internet connection, stop online login process" );
	}

	/**
	 * @param enUser
	 */
	private void trialExpirationCheck( SsoUser enUser, final LoginData loginData )
	{
		// Warns about a trial that is ending. Without a passed SSO user, one is read from the
		// local user found by name or by NFC tag. An async GET of the SSO user.json with the
		// ticket then follows, and a dialog appears when an active trial ends within 5 days.
		// Example: an end date 3 days away falls before now plus 5 days, so the dialog shows; an
		// end date that has already passed shows it too.
		UserSession userSession2 = null;

		if ( enUser == null )
		{
			// get user by name from local db
			userSession2 = UserRepository.getUserByName( loginData.getUsername() );

			if ( userSession2 == null )
			{
				userSession2 = UserRepository.getUserByNfcId( nfcReading );
				if ( userSession2 == null )
				{
					AppLogger.log( LogGroup.EXCEPTION, TAG, "Local user is null!" );
					return;
				}
			}

			try
			{// includes IllegalArgumentException
				enUser = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getEmail(), SsoUser.class );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		if ( enUser == null )
		{
			AppLogger.log( LogGroup.EXCEPTION, TAG, "SsoUser is null! TrialExpirationCheck aborted!" );
			return;
		}

		// The ticket is sent as the Authorization header. The callback runs on an OkHttp thread,
		// so the dialog is posted to the main looper.
		HttpUrl url = HttpUrl.parse( LauncherUrls.getSsoUrl("user.json") );
		Request request = new Request.Builder()
				.addHeader( "Accept", "application/json" )
				.addHeader( "Content-Type", "application/json" )
				.addHeader( "Authorization", enUser.getTicket() )
				.url( url )
				.build();

		AppLogger.log( LogGroup.CONNECTION, TAG, "auth confirming user with sso" );

		ObrolioLauncherApplication.getHttpClient().newCall( request ).enqueue( new Callback()
		{
			@Override
			public void onFailure( Call call, IOException e )
			{
				// username or password incorrect or server dead
				AppLogger.log( LogGroup.EXCEPTION, TAG, "auth user confirmation fail: " + e.getMessage() );
			}

			@Override
			public void onResponse( Call call, Response response )
			{
				if ( response.code() == 200 )
				{
					// get json string from response body and parse a java object from it
					try
					{
						// string() reads and closes the body. Any other status closes the response
						// in the else branch.
						final TrialUser trialUser = ObrolioLauncherApplication.objectMapper.readValue( response.body().string(), TrialUser.class );

						// check
						if ( trialUser.getTrialCustomer() != null && trialUser.getTrialCustomer() && trialUser.getAccountStatus() != null && trialUser.getAccountStatus().equals( "ACTIVE" ) )
						{
							// trial expires within the next 5 days
							if ( new Date( DateUtils2.addDays( System.currentTimeMillis(), 5 ) ).after( trialUser.getTrialEnd() ) )
							{
								// The date format depends on the locale preference: MM.dd.yyyy for
								// "en", and dd.MM.yyyy for any other value.
								String trialPeriod = DateUtils2.formatDate( trialUser.getTrialEnd().getTime(), PreferenceUtils.getString( "PREF_KEY_LOCALE", "en" ).equals( "en" ) ? "MM.dd.yyyy" : "dd.MM.yyyy", null, null );

								final Handler handler = new Handler( context.getMainLooper() );
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										TextView tv = new TextView( context );
										tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
										// 15 dp of horizontal padding is converted to pixels for
										// the current screen density.
										int px = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics() );
 
										tv.setPadding( px, 0, px, 0 );
										tv.setTextColor( Color.WHITE );

										// create message
										String okString = ResourceManager.getInstance().getStringForApp( "@string/$msgBoxErrorDialogOk" );
										// An unresolved app string comes back as its own
										// "@string/" key, and the built-in resource is then used
										// instead.
										if ( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxErrorDialogOk" ).startsWith( "@string/" ) )
										{
											okString = context.getString( R.string.msgBoxErrorDialogOk );
										}
										// The trial text is a format string with HTML, and the
										// formatted end date fills its placeholder.
										SpannableString message = new SpannableString( Html.fromHtml( String.format( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxTrialExpirationContent" ),
												trialPeriod ) ) );
										// Clicking the span dials the text it covers. The start
										// and end are read from the spanned text, and the
										// substring is taken from the same message.
										ClickableSpan clickableSpan = new ClickableSpan()
										{
											@Override
											public void onClick( View widget )
											{
												TextView tv = (TextView) widget;
												Spanned s = (Spanned) tv.getText();
												int start = s.getSpanStart( this );
												int end = s.getSpanEnd( this );
												String theTextYouWant = message.subSequence( start, end ).toString();

												// dial the selected number
												Uri number = Uri.parse( "tel:" + theTextYouWant );
												// ACTION_CALL places the call directly rather than
												// opening the dialer.
												Intent dial = new Intent( Intent.ACTION_CALL );
												dial.setData( number );

												getLayoutActivity().startActivity( dial );
											}
										};

										// span positions come from strings.xml
										try
										{
											// The span bounds come from two string resources.
											// Bounds outside the message fall back to the first
											// character and log a message.
											message.setSpan( clickableSpan, Integer.valueOf( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxTrialExpirationPhoneSpanStart" ) ),
													Integer.valueOf( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxTrialExpirationPhoneSpanEnd" ) ),
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
										}
										catch ( IndexOutOfBoundsException e )
										{
											message.setSpan( clickableSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
											AppLogger.log( LogGroup.EXCEPTION, TAG, "Trial expiration phone spans are out of bounds, fix in strings.xml" );

											e.printStackTrace();
										}

										// Email addresses in the message also become links.
										// LinkMovementMethod below makes both kinds of link
										// clickable.
										Linkify.addLinks( message, Linkify.EMAIL_ADDRESSES );

										tv.setText( message );
										tv.setLinkTextColor( Color.parseColor( "#12b9ff" ) );
										tv.setMovementMethod( LinkMovementMethod.getInstance() );

                                        DialogManager.INSTANCE.showDialogWithButton( DialogManager.DialogType.INFORMATION,
														ResourceManager.getInstance().getStringForApp( "@string/$msgBoxTrialExpirationTitle" ), null, okString,
														new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick( DialogInterface dialog, int witch )
															{
																try
																{
																	dialog.cancel();
																}
																catch ( Exception e )
																{
																	e.printStackTrace();
																}
															}
														}, tv );
								}
								} );
							}
						}
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				} else
				{
					response.close();
				}
			}
		} );
	}

	@Override
	public void backLoad()
	{
		// shown again: hear the broadcasts that removeWidget stopped
		BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener( this );

		// only set the password to an empty string (username data will be retained)
		this.etPassword.getEditText().setText( "" );
	}

	/**
	 * Starts a host check with the follow-up flag set. Its result arrives in isFollowUpCheck,
	 * which repeats the SSO login in the background.
	 */
	public void checkfollowUpUserData()
	{
		AppLogger.log( LogGroup.INFO, TAG, "checkfollowUpUserData() ENTER" );
		HostCheckTask ping = new HostCheckTask(getContext(), this, true);

        ping.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[] { "" });
	}

	public Boolean getCheckBoxState() {
		// Reports false when the layout has no show-password checkbox.
		return chkShowPwd != null? chkShowPwd.isChecked(): false;
	}

	/**
	 * Background re-login after a host check. On 200 it runs an SSO login task in follow-up mode,
	 * skips a password login whose name or password is empty, and marks the login as online. Any
	 * other code is only logged.
	 */
	@Override
	public void isFollowUpCheck( Integer serverResponseCode )
	{
		AppLogger.log( LogGroup.INFO, TAG, "isFollowUpCheck(): " + serverResponseCode );

		LoginData loginData = new LoginData( username, password, nfcReading );

		if ( serverResponseCode.intValue() == 200 )
		{
			if ( loginData.getNfc().equals( "" ) )
			{
				if ( loginData.getUsername() != null && !loginData.getUsername().equals( "" ) && loginData.getPassword() != null
						&& !loginData.getPassword().equals( "" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin USERPASS" );
					new SsoLoginTask( LoginMode.USERPASS, this, orientation, true, true ).executeOnExecutor( ObrolioLauncherApplication.getExecutor(), loginData );
				} else
				{
					AppLogger.log( LogGroup.INFO, TAG, "isFollowUpCheck(): password is '', aborting." );
				}
			} else
			{
				AppLogger.log( LogGroup.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin NFC" );
				new SsoLoginTask( LoginMode.NFC, this, orientation, true, true ).executeOnExecutor( ObrolioLauncherApplication.getExecutor(), loginData );
			}

			getLayoutActivity().getSpecialViews().setIsOfflineLogin( false );
		} else
		{
			AppLogger.log( LogGroup.CONNECTION, TAG, "5. isFollowUpCheck ERROR: GnLogin.isFollowUpCheck() | serverResponseCode = " + serverResponseCode );
			msgReplicationPushDisabled( String.valueOf( serverResponseCode ) );
		}
	}

	@Override
	public Map layoutConfiguration()
	{
		// Supplies no layout configuration.
		return null;
	}

	@Override
	public void onAllMethodsInvoked( View arg0 )
	{
	}

	/**
	 * Starts the command replication once the replication details arrive. setupWidget starts it
	 * directly when they are already there.
	 */
	@Override
	public void onReplicationDetailsRetrieved()
	{
		StorageManager.getInstance().getReplicationManager().initiateCommandsReplication();
	}

	@Override
	public <T> void processFinish( T output, String marker )
	{
		AppLogger.log( LogGroup.INFO, TAG, "processFinish()" );
		
		// Only the password-reset reply with code "0" counts as success. The app id is then saved
		// under resPwApp.
		if ( marker.equals("CALLBACK_RESET_SSO_PW") && output instanceof SsoUser && ((SsoUser)output).getCode().equals( "0" ))
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish(): LOGIN RESET PASSWORD SUCCESS" );
			
			DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, 
					null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxResetPasswordSuccess" ) );	
			
			// store app name -> after successful login, this must be executed
			PreferenceUtils.putString( "resPwApp", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() );
		}
	}

	/**
	 * Handles every task result by type, and more than one block may run for one output. A user
	 * read stores the user and proceeds or falls back to offline. An SSO reply stores or deletes
	 * the local user, then either continues the login or, in follow-up mode, runs a background
	 * user read. A null output means no reply at all and tries the offline path.
	 */
	@Override
	public <T> void processFinish( T output )
	{
		AppLogger.log( LogGroup.INFO, TAG, "processFinish() ENTER" );

		if ( output instanceof AgUserAndroid )
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish() output instanceof AgUserAndroid" );

			// Hides only a dialog without progress, so a first-run progress dialog stays open.
			hideDialog(false);
            AgUserAndroid iWUser = (AgUserAndroid) output;
			// iwUser read or error
			if ( iWUser.getUserId() == null )
			{
				// A user without an id and with company "Err" stops here without further checks.
				// Any other user without an id falls back to the offline path without the
				// first-time dialog.
				if ( iWUser.getCompany().equals( "Err" ) )
				{
					// (user exists but app disabled for him, no login attempt)
					return;
				}

				// user not available locally or remotely
				LoginData loginData = new LoginData( username, password, nfcReading );
				AppLogger.log( LogGroup.INFO, TAG, "processFinish() enter offlineStart()" );
				offlineStart( loginData, false );
			} else
			{
				// The server's user takes the name used at login, so later lookups by name find
				// this row.
				iWUser.setUserName( username );
				// login success, user available
				loginStatus = true;

				String userObjectJSON = null;
				try
				{
					userObjectJSON = ObrolioLauncherApplication.objectMapper.writeValueAsString( iWUser );
				}
				catch ( JsonProcessingException e )
				{
					e.printStackTrace();
				}

				// The user JSON goes in the last column, with the login's password and NFC value.
				if ( UserRepository.getUserById( iWUser.getUserId() ) == null )
				{
					UserRepository.insertUser( iWUser.getUserId(), iWUser.getUserName(), password, nfcReading, null, userObjectJSON );
				} else
				{
					UserRepository.updateUser( iWUser.getUserId(), iWUser.getUserName(), password, nfcReading, null, userObjectJSON );
				}

				loggedInUser = iWUser;

				// if app exists in user's assigned apps
				if ( isObrolioAppExisting( iWUser ) )
				{
					// The role check is posted to the main looper, so it runs after the success
					// steps that were started synchronously.
					afterIwLoginSuccess();

					new Handler( Looper.getMainLooper() ).post( () ->
					{
					
							// The missing-role dialog appears only after this user's first run of
							// this app is done.
							if ( !RoleAccessChecker.hasRequiredRoles( getLayoutActivity().getAgUser())
									&& StorageManager.getInstance().getReplicationManager().isFirstRunDone(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
								)
							{
								AppLogger.log( LogGroup.INFO, TAG, "processFinish() NO matching role!" );
								DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.ERROR, SyncConstants.messageCodes.get( "@string/$msgBoxMissingRole" ) + "",
										ResourceManager.getInstance().getStringForApp( "@string/$msgBoxMissingRole" ) );
							}

					} );
				} else
				{
					// user exists but app disabled for him (new user)
					if (isFollowUpCheckComplete) {
						// A user without this app triggers one follow-up server check, guarded by
						// the flag, so the login can be retried against the server.
						isFollowUpCheckComplete = false;
						checkfollowUpUserData();
					}

					msgObrolioAppDisabledForUser();
				}
			}
		}

		// Applies to every SSO reply, follow-up or not. A non-fail error marks success, and the
		// local row is then refreshed with the reply as JSON in the email column.
		if ( output instanceof SsoUser )
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser" );

			SsoUser user = (SsoUser) output;
			if ( user.getError() != null && !user.getError().equals( "fail" ) )
			{
				// The form is filled with the server's user name when the reply carries one, for
				// example the user mapped to an NFC tag.
				if(!user.getUserName().isEmpty()) {
					setUsernameText(user.getUserName());
				}
				AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + user.getCode() );

				String userObjectJSON = null;
				try
				{
					userObjectJSON = ObrolioLauncherApplication.objectMapper.writeValueAsString( user );
				}
				catch ( JsonProcessingException e )
				{
					e.printStackTrace();
				}

				PreferenceUtils.putString( "lastLoggedUser", user.getUserName() );

				// save sso user
				if ( UserRepository.getUserById( user.getUserId().toString() ) == null )
				{
					UserRepository.insertUser( user.getUserId().toString(), user.getUserName(), password, nfcReading, userObjectJSON, null );
				} else
				{
					UserRepository.updateUser( user.getUserId().toString(), user.getUserName(), password, nfcReading, userObjectJSON, null );
				}

				if ( !user.isObrolioGtcAccepted() )
				{
					AppLogger.log( LogGroup.INFO, TAG, "processFinish() ObrolioGtc NOT accepted" );
					if ( user.getObrolioGtc() != null )
					{
						// A pending EULA answer is sent only when the server provides GTC text and
						// acceptance is missing.
						String eulaRet2 = PreferenceUtils.getString( "xyml" + user.getUserName(), "" );
						if ( eulaRet2.equals( "pending" ) )
						{
							AppLogger.log( LogGroup.INFO, TAG, "processFinish() EulaService.sendEulaConfirmation" );

							EulaService.sendEulaConfirmation( user.getUserName(), user.getUserId(), user.getTicket(), true );
						}
					}
				}
			} else
			{
				( (LayoutActivity) context ).checkPasswordChange(user);

				AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser in error: " + user.getCode() );

				LoginData loginData = new LoginData( username, password, nfcReading );

				if ( !loginData.getUsername().equals( "" ) )
				{
					// clear local user
					AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (SSoUser error): " + loginData.getUsername() );
					UserRepository.deleteUserByName( loginData.getUsername() );
				}
				else
				{
					// clear local user
					AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (SSoUser error): nfc user" );
					UserRepository.deleteUserByNfc( loginData.getNfc() );
				}
			}
		}

		// Non-follow-up SSO replies either continue the login or report the error code.
		if ( ( output instanceof SsoUser && !((SsoUser) output).isFollowUp() ) )
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser && !((SsoUser) output).isFollowUp()" );

			SsoUser enUser = (SsoUser) output;

			if ( enUser != null && enUser.getError() != null && !enUser.getError().equals( "fail" ) )
			{
				AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + enUser.getCode() );

				String userObjectJSON = null;
				try
				{
					userObjectJSON = ObrolioLauncherApplication.objectMapper.writeValueAsString( enUser );
				}
				catch ( JsonProcessingException e )
				{
					e.printStackTrace();
				}
				// NFC logins with a user name are stored once more with the NFC value, and an
				// update leaves the stored name unchanged.
				if ( nfcReading != null && !enUser.getUserName().equals( "" ) )
				{
					// insert/update user
					if ( UserRepository.getUserById( enUser.getUserId().toString() ) == null )
					{
						UserRepository.insertUser( enUser.getUserId().toString(), enUser.getUserName(), null, nfcReading, userObjectJSON, null );
					} else
					{
						UserRepository.updateUser( enUser.getUserId().toString(), null, null, nfcReading, userObjectJSON, null );
					}
				}

				// From here the login uses the server's user name.
				username = enUser.getUserName();
			}

			if ( enUser == null || enUser.getError() == null || enUser.getError().equals( "fail" ) )
			{
				AppLogger.log( LogGroup.CONNECTION, TAG, "1. GnLogin.processFinish() ERROR: (enUser == null || enUser.getError() == null || enUser.getError().equals(fail))" );

				// test for exceptions
				try
				{
					// Code dispatch: "4" shows the disabled dialog for a DISABLED or DELETED
					// account, and the too-many-attempts dialog otherwise. "3" means wrong
					// credentials, "1" user not found, "30" password expired. A null code only
					// logs. Other codes show nothing before the UI is reset.
					if ( enUser.getCode() == null )
					{
						AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!" );

						this.msgBadResponseShowReplicationDown();
					} else
					{
						if ( enUser.getCode().equals( "4" ) )
						{
							if ( enUser.getAccStatus().equals( "DISABLED" ) || enUser.getAccStatus().equals( "DELETED" ) )
							{
								AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: DISABLED!" );

								// disabled screen
								this.msgDisabledSSoUser();
							} else
							{
								AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: TOO MANY LOGIN ATTEMPTS!" );

								// disabled screen for too many login attempts
								this.msgDisabledSSoUserLoginAttempts();
							}
						} else if ( enUser.getCode().equals( "3" ) )
						{
							AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!" );
							msgInvalidLoginData();
						} else if ( enUser.getCode().equals( "1" ) )
						{
							AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!" );
							msgLoginUserNotFound();
						} else if ( enUser.getCode().equals( "30" ) )
						{
							AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: PASSWORD EXPIRED!" );
							msgLoginPasswordExpired();
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// Every error path ends with the form restored and the button enabled.
				hideDialog(false);
				stopProgressScreen();
				bLogin.setEnabled( true );
				return;
			}

			// iwLoginIfEnLoginSuccess
			afterSsoLogin( enUser );

			// afterSsoLogin queues the user read and returns at once, so this call acts only if
			// loginStatus is already true.
			afterIwLoginSuccess();
		}

		if ( ( output instanceof SsoUser && ((SsoUser) output).isFollowUp() ) )
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser && ((SsoUser) output).isFollowUp()" );

			// The name used for the login is kept, so a user-not-found reply can delete the local
			// row under that name after username is replaced.
			String tempUsername = username;
			SsoUser enUser = (SsoUser) output;
			// processHasOK
			username = enUser.getUserName();

			setEnUser( enUser );

			if ( this.getEnUser() != null && this.getEnUser().getError() != null && !this.getEnUser().getError().equals( LoginClient.failValue )
					&& this.getEnUser().getUserId() != null && this.getEnUser().getUserId() != LoginClient.unsetUserId )
			{
				AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + this.getEnUser().getCode() );

				// The follow-up user read runs only when network use is allowed. Its result goes
				// to onUserReceived.
				if ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() ) )
				{
					AndroidUserLoginTask ag2 = new AndroidUserLoginTask( context, this, orientation, this.getEnUser().getTicket(), true );

					ag2.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[] { ACTIVE_SERVER });
				}
			} else
			{
				// In follow-up mode, code "4" shows the disabled dialog and code "3" only logs.
				// Code "1" shows not-found, goes back to the start screen when the screen stack is
				// not empty, deletes the local user and clears the password. Other codes only log.
				if ( this.getEnUser() != null && this.getEnUser().getCode() != null && this.getEnUser().getCode().equals( "4" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: ACCOUNT DISABLED!" );
					// sso has 3 tries and then disables the user, at least we should show it to him
					this.msgDisabledSSoUser();
				} else if ( this.getEnUser() != null && this.getEnUser().getCode() != null && this.getEnUser().getCode().equals( "3" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!" );

					AppLogger.log( LogGroup.CONNECTION, TAG, "2. GnLogin.processFinish() ERROR: (getEnUser() != null && getEnUser().getCode().equals(3)) == true" );
					msgReplicationPushDisabled( this.getEnUser().getCode() );
				} else if ( this.getEnUser() != null && this.getEnUser().getCode() != null && this.getEnUser().getCode().equals( "1" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!" );
					msgLoginUserNotFound();

					if ( ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).screenStack.size() > 0 )
					{
						AppLogger.log( LogGroup.INFO, TAG, "user not found, goto: @+id/start" );
						Action2 goLayoutBack = new Action2( "gn:act_goLayoutBack", "@+id/start" );
						this.globalEvent.resolveAction( goLayoutBack, this );
					}

					// reset settings
					UserSession userSession = UserRepository.getUserByName( tempUsername );
					if ( userSession != null )
					{
						// clear local user
						AppLogger.log( LogGroup.DATABASE, TAG, "User will be deleted (CODE_USER_NOT_FOUND): " + tempUsername );
						UserRepository.deleteUserByName( tempUsername );
					}

					password = "";
				} else
				{
					AppLogger.log( LogGroup.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!" );

					if ( loginStatus )
					{
						AppLogger.log( LogGroup.CONNECTION, TAG, "3. GnLogin.processFinish() ERROR: else" );
					}

					this.msgReplicationPushDisabled( this.getEnUser().getCode() );
				}
			}
		}

		// A null output means no reply came at all. The UI is reset and the offline path is tried
		// when this activity shows a login view and a usable local user exists.
		if ( output == null )
		{
			AppLogger.log( LogGroup.INFO, TAG, "processFinish() output == null" );
			hideDialog(false);

			stopProgressScreen();

			bLogin.setEnabled( true );

			// in case no response came out at all
			this.msgBadResponseShowReplicationDown();

			final LoginData loginData = new LoginData( username, password, nfcReading );
			if ( getLayoutActivity().hasLoginView() )
			{
				// app validation
				if ( checkIfLocalUserExistsAndCanUseApp( loginData ) )
				{
					// check localstorage, maybe we can login later
					if ( !NetworkUtils.isNetworkConnected() || (PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && !DeviceInfo.isWifiConnected()) )
					{
						// no internet connection here; skip the offline login if no sync happened yet for this user
						UserSession userSession2 = UserRepository.getUserByName( loginData.getUsername() );
						// The same first-run guard as in loginProcessStart: offline, a non-default
						// app whose first run has not finished for this user cannot log in
						// locally.
						if ( userSession2 != null )
						{
							if ( !StorageManager.getInstance().getReplicationManager().isFirstRunDone( userSession2.getUserId(),
									ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
							{
								if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
								{
									this.msgAtLeastOneLoginNecessary();
									stopProgressScreen();
									bLogin.setEnabled( true );

									return;
								}
							}
						}
					}

					offlineStart( loginData, true );
				}
			}
		}
	}

	@Override
	public void removeWidget()
	{
		// Shows the form again and unregisters both listeners. setupWidget and backLoad add back
		// only the broadcast listener.
		if ( getChildAt( 0 ) != null )
		{
			getChildAt( 0 ).setVisibility( View.VISIBLE );
		}

		app.auth.ReplicationManager.removeListener( this );
		BroadcastsIntentHandler.getInstance().removeBroadcastedIntentEventListener( this );
	}
	
	public void setCheckBoxChecked(boolean flag) {
		if(chkShowPwd != null) {
			// Changing the state fires the checkbox listener, so the password masking follows.
			chkShowPwd.setChecked(flag);
		}
	}

	/**
	 * Reference to the global EventHandler. Will only need to be accessed in the event-methods. The ActionRunner is given to the views as invoke-references
	 * 
	 * @param eventHandler
	 */
	@Override
	public void setGlobalEventHandlerReference( ActionRunner eventHandler )
	{
		// Required before any navigation or not-found handling, since both resolve actions through
		// this runner.
		this.globalEvent = eventHandler;
	}

	public boolean isLoginStatus()
	{
		// Reads the static flag, so every instance reports the last login's state.
		return loginStatus;
	}

	/**
	 * @param password the password to set
	 */
	public void setPasswordText( String password )
	{
		setEditTextText( this.etPassword, password );
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUsernameText( String userName )
	{
		setEditTextText( this.etUserName, userName );
	}

	@Override
	public boolean invokeObrolioMethod( String methodName, View forwardedView, String callerId, String eventType, XmlLayoutInflater xmlLayoutInflater )
	{
		// Invokes no methods here and always reports false.
		return false;
	}

	@Override
	public void setupWidget()
	{
		// shown (again): hear the broadcasts that removeWidget stopped
		BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener( this );

		// The commands replication needs the replication details (api/ag/anonymous); until they
		// are there it is started by onReplicationDetailsRetrieved.
		if ( app.auth.ReplicationManager.replicationDetails != null )
			StorageManager.getInstance().getReplicationManager().initiateCommandsReplication();

		// The progress screen covers the form during auto-login until stopProgressScreen runs.
		if ( PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
		{
			// block ui
			this.displayProgressScreen();
		}

		// The reindex dialog opens only when none is showing and the activity is not finishing.
		// The background thread dismisses it when reindexing ends.
		if (dbReindexingDialog == null)
		{
			try
			{
				if ( !((Activity) context).isFinishing() )
				{
					dbReindexingDialog = DialogManager.INSTANCE.showProgressDialog(
							ResourceManager.getInstance().getStringForApp( "@string/$msgBoxDatabaseIndexingMessage" ), 1, false, 0, 0, null );
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		// Reindexing and the steps after it run off the main thread: views of every app database
		// linked to the current app and of "system" are reindexed, APPSTART commands run on their
		// own thread, and auto-login starts only when permissions and the launcher version allow.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HashSet<String> returningAppIds = ReplicationManager.collectAppIds( ObrolioLauncherApplication.getInstance().getObrolioApp()
							.getAppId() );

					for ( String appId : returningAppIds )
					{
						ReplicationManager.reindexViews( StorageManager.getInstance().getDatabaseManager().getDatabase( appId ) );
					}

					// reindex system views
					ReplicationManager.reindexViews( StorageManager.getInstance().getDatabaseManager().getDatabase( "system" ) );

				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				DialogManager.INSTANCE.dismissProgressDialog( dbReindexingDialog );
				dbReindexingDialog = null;
				// Pending delayed reopen requests are removed, so RefreshReindexingDialog cannot
				// show the dialog again after indexing has ended.
				refreshReindexingDialog.removeMessages( 0 );

				new Thread()
				{
					@Override
					public void run()
					{
						new CommandsExecutor().runCommands("APPSTART");
					}
				}.start();

				// check autologin
				if ( PreferenceUtils.hasKeyWithPrefix( "PREF_KEY_VIRGIN_LAUNCHER" ) )
				{
					// check permissions
					if ( !PermissionUtils.checkAndRequestPermissions() )
					{
						// virgin launcher and permissions not granted
						return;
					}
				}

				if ( PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
				{
					// A launcher version that is not accepted stops auto-login. The version check
					// runs here before startAutoLogin.
					if ( !VersionCheck.isLauncherVersionOk( getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
					{
						return;
					}

					startAutoLogin();
				}
			}
		} ).start();
	}

	public void stopProgressScreen()
	{
		// Removes the spinner and shows the form again, then clears the password field whenever a
		// saved password exists, so a prefilled auto-login password does not stay visible in the
		// form.
		AppLogger.log( LogGroup.INFO, TAG, "stopProgressScreen() ENTER" );

		try
		{
			if ( llProgressHolder != null )
			{
				this.animation.stop();

				this.removeView( llProgressHolder );

				// re-enable the full widget screen
				if ( getChildAt( 0 ) != null )
				{
					getChildAt( 0 ).setVisibility( View.VISIBLE );
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// clear password field
		if ( !getSavedPassword().equals( "" ) )
		{
			this.etPassword.getEditText().setText( "" );
		}
	}

	/** The password saved for auto login, kept encrypted; one saved in plain by an earlier version is read as it is. */
	private static String getSavedPassword()
	{
		String saved = PreferenceUtils.getString( "PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "" );
		String password = CryptoHelper.INSTANCE.decrypt( saved );
		return password != null ? password : saved;
	}

	private void showDialog( String message)
	{
		// Indeterminate, with progress 0, so a later hideDialog(false) closes it.
		showDialog( message, 0, true, 0, 0 );
	}

	/**
	 * Reopens the reindex dialog after a delay. sleep replaces any pending request with one that
	 * fires after the given delay. The handler force-hides pDialog and shows the reindex dialog if
	 * none is open. Example: DB_REINDEXING_START calls sleep(500), and a reindex that reaches IDLE
	 * within 500 ms removes the message, so no dialog appears.
	 */
	class RefreshReindexingDialog extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// update dialog
					try
					{
						hideDialog( true );

						if ( dbReindexingDialog == null )
						{
							dbReindexingDialog = DialogManager.INSTANCE.showProgressDialog(
									ResourceManager.getInstance().getStringForApp( "@string/$msgBoxDatabaseIndexingMessage" ), 1, false,
									0, 0, null );
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			} ).start();
		}

		public void sleep( long delay )
		{
			this.removeMessages( 0 );
			sendMessageDelayed( obtainMessage( 0 ), delay );
		}
	};

	/**
	 * Turns an NFC scan into a login. A launcher version that is not accepted shows the version
	 * dialog 100 ms later instead. Empty tags are ignored. Otherwise the username field is filled
	 * from the tag's local user, username and password are cleared, the pending flag is set and
	 * the login starts.
	 */
	class NfcScanListener implements ServiceResultListener
	{
		/**
		 * Starts the login with the scanned nfc id.
		 */
		@Override
		public void onServiceResult( ServiceResult result )
		{
			if ( !VersionCheck.isLauncherVersionOk( getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
			{
				new Handler( Looper.getMainLooper() ).postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						VersionCheck.checkLauncherVersion( getLayoutActivity() );
					}
				}, 100 );

				return;
			}

			NfcScanResult scanResult = (NfcScanResult) result.getPayload();

			if ( scanResult.getTagId() == null || scanResult.getTagId().equals( "" ) )
			{
				return;
			}

			// get nfc id
			nfcReading = scanResult.getTagId();

			// get user for this nfc
			UserSession userSession2 = getLocalUser(new LoginData(username, password, nfcReading));
			if ( userSession2 != null )
			{
				setUsernameText( userSession2.getUserName() );
			}

			// on nfc, reset current username and password
			GnLogin.this.username = "";
			GnLogin.this.password = "";

			AppLogger.log( LogGroup.ACTION, TAG, "nfc id: ***" );

			AppLogger.log( LogGroup.INFO, TAG, "NfcScanListener(): loginProcessStart()" );

			// set flag login pending
			ObrolioLauncherApplication.setPending( true );

			loginProcessStart();
		}
	};

	@Override
	public Map storageConfiguration()
	{
		// Supplies no storage configuration.
		return null;
	}

	@Override
	public void onSetTagComplete( Object output )
	{
		// The username field's id serves as this widget's class id.
		this.classID = this.etUserName.getId();
	}

	@Override
	public void onUserReceived( AgUserAndroid user )
	{
		AppLogger.log( LogGroup.INFO, TAG, "onUserReceived() ENTER" );

		// A failed user read logs code "5" and resets the follow-up flag.
		if ( user == null || user.getUserId() == null )
		{
			AppLogger.log( LogGroup.CONNECTION, TAG, "4. GnLogin.onUserReceived() ERROR: (user == null || user.getUserId() == null)" );
			isFollowUpCheckComplete = true; // just make sure it's set to true
			msgReplicationPushDisabled( "5" );

			return;
		}

		// Saves the activity's current user, which may differ from the user passed in.
		saveIWUserToPrefs();

		// When the server's user name differs from the form, the local row for the form's name is
		// used instead. If no such row exists, the method returns with the follow-up flag still
		// false.
		if ( !user.getUserName().equals( this.etUserName.getText().toLowerCase().trim() ) )
		{
			UserSession userSession = UserRepository.getUserByName( this.etUserName.getText().toLowerCase().trim() );
			try
			{
				if ( userSession == null )
				{
					return;
				}

				user = ObrolioLauncherApplication.objectMapper.readValue( userSession.getUserJson(), AgUserAndroid.class );
			}
			catch ( JsonProcessingException e )
			{
				e.printStackTrace();
			}
		}

		loggedInUser = user;
		getLayoutActivity().onAgUserLoaded( user );

		// refresh the pulls unless a continuous data pull is running
		boolean continuousPullRunning = false;
		// Iterates a copy of the registry map, so replicators added or removed meanwhile do not
		// break the loop.
		for ( Replicator replicator : new HashMap<String,Replicator>( ReplicatorRegistry.getInstance().getReplicators() ).values() )
		{
			if ( replicator.getName().endsWith( "replicatorPullAllDataContinuous" ) )
			{
				continuousPullRunning = true;
				break;
			}
		}

		if ( !continuousPullRunning )
		{
			StorageManager.getInstance().getReplicationManager().refreshAllPulls();
		}
		isFollowUpCheckComplete = true;// set flag to true
	}

	/**
	 * Continues after a successful login, but only while loginStatus is true. A failed EULA check
	 * stops it. An "agUfR" preference for this user and app picks the path for an app run before:
	 * data setup, continuous replication, then restore or navigation. Without it, the first-launch
	 * path runs: data replicators reset and first replication started, and
	 * newBroadcastIntentArrived finishes on completion.
	 */
	public void afterIwLoginSuccess()
	{
		AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess() ENTER" );

		// iw user checks
		if ( loginStatus )
		{
			final LoginData loginData = new LoginData( username, password, nfcReading );

			// eula
			if ( !eulaCheck( loginData ) )
			{
				// A missing EULA acceptance leaves the user on the form.
				bLogin.setEnabled( true );
				stopProgressScreen();
				return;
			}

			// app validation
			final boolean localUserExists = checkIfLocalUserExistsAndCanUseApp( loginData );

			if ( localUserExists && PreferenceUtils.hasKeyWithPrefix( "agUfR" + getAgUser().getUserId() + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
			{
				// Once a first launch is under way, this branch would repeat work that the
				// first-run broadcasts will do.
				if ( isFirstLaunch )
				{
					// do not call duplicate operations
					return;
				}

				AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): NOT obrolio app first launch" );

				try
				{
					// A started database reset ends this step; its dialog stays until the reset
					// broadcast.
					if ( checkIfResetDatabase() )
					{
						return;
					}

					getAgUser().setUserName(loginData.getUsername());

					saveIWUserToPrefs();

					// Passes the activity's current SSO user; a null one makes the check read it
					// from the local row.
					trialExpirationCheck( getLayoutActivity().ssoUser, loginData );

					UserSession userSession2 = UserRepository.getUserByName( loginData.getUsername() );

					if ( userSession2 != null )
					{
						AgUserAndroid agUser = null;
						try
						{
							agUser = ObrolioLauncherApplication.objectMapper.readValue( userSession2.getUserJson(), AgUserAndroid.class );
						}
						catch ( IOException e )
						{
							e.printStackTrace();
						}
						
						loggedInUser = agUser;

						// populate agUser from local db
						getLayoutActivity().onAgUserLoaded( agUser );

						String auid = PreferenceUtils.getString( "auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "" );

						// The stored auid is updated only when it is already set and names a
						// different user.
						if ( getAgUser() != null && getAgUser().getUserName() != null && !auid.equals( "" ) && !auid.equals( getAgUser().getUserName() ) )
						{
							PreferenceUtils.putString( "auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName() );
						}
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				// start companyCommand pull
				AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): replicatePreparedCommandsCompanyToLocal()" );
				StorageManager.getInstance().getReplicationManager().startCompanyCommandsPull();

				// replicatePullAll() for apps other than $defaultApp
				if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): startContinuousReplication()" );
					// Continuous replication starts only for non-default apps and only when
					// network use is allowed.
					if ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() ) )
					{
						StorageManager.getInstance().startContinuousReplication();
					}
				}

				hideDialog(false);

				if ( RoleAccessChecker.hasRequiredRoles( getLayoutActivity().getAgUser() ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): matching role exists 2!" );

					// With a backup, the restoration dialog asks the user to choose. Without one,
					// the backup is deleted and backupEnabled becomes false, so the waiting thread
					// goes on at once.
					if ( BackupManager.hasBackup( getLayoutActivity() ) )
					{
						DialogManager.INSTANCE.showRestorationDialog();
					} else
					{
						AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 3" );

						BackupManager.deleteBackup( getLayoutActivity() );
						BackupManager.backupEnabled = false;
					}

					// Polls every 200 ms until backupEnabled is set. On the main thread it then
					// shows a restore progress dialog or deletes orphaned attachments, waits
					// another 200 ms so the dialog can draw, and then restores or navigates.
					new Thread( new Runnable()
					{
						@Override
						public void run()
						{
							// wait for the restoration choice
							while ( BackupManager.backupEnabled == null )
							{
								try
								{
									Thread.sleep( 200 );
								}
								catch ( InterruptedException e )
								{
									e.printStackTrace();
								}
							}

							final Handler handler = new Handler( Looper.getMainLooper() );

							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
									{
										restoreProgressDialog = DialogManager.INSTANCE.showProgressDialog( ResourceManager.getInstance().getStringForApp(
												"@string/$msgBoxRestorationMessage" ), 0, false, 0, 0, null );
									}
									else
									{
										// delete orphaned files (for example cancelled restoration after restoring some docs)
										StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();
									}

									// wait for a while before restore otherwise the message is not shown
									new Thread( new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												Thread.sleep( 200 );
											}
											catch ( InterruptedException e )
											{
												e.printStackTrace();
											}

											handler.post( new Runnable()
											{
												@Override
												public void run()
												{
													if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
													{
														AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 2" );
														// Restores with this widget passed in. The progress
														// dialog is closed only when the current activity is
														// not destroyed.
														BackupManager.restore( getLayoutActivity(), GnLogin.this );

														try
														{
															if ( restoreProgressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed() )
															{
																restoreProgressDialog.dismiss();
															}
														}
														catch ( Exception e )
														{
															e.printStackTrace();
														}
													} else
													{
														AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 4" );

														BackupManager.deleteBackup( getLayoutActivity() );
														StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();

														DialogManager.INSTANCE.dismissProgressDialog( dbReindexingDialog );
														dbReindexingDialog = null;
														refreshReindexingDialog.removeMessages( 0 );

														bLogin.setEnabled( true );

														// check EULA
														String checked = PreferenceUtils.getString( "xyml" + getEnUser().getUserName(), "" );
														// A declined EULA stops before navigation and still
														// starts one follow-up check.
														if ( checked.equals( "declined" ) )
														{
															BackupManager.backupEnabled = null;
															if ( isFollowUpCheckComplete )
															{
																isFollowUpCheckComplete = false;
																checkfollowUpUserData();
															}
															return;
														}

														// trigger login click SCENARIO: went trough login form
														AppLogger.log( LogGroup.INFO, TAG, "login1 success, goto: " + StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );

														// Navigation goes to the layout named by the
														// ACTION_TO_LAYOUT_LOGIN entry of this widget's tag
														// map.
														Action2 toLayoutClick = new Action2( "gn:act_toLayoutClick", StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );

														globalEvent.resolveAction( toLayoutClick, GnLogin.this );
													}

													// Reset to null so the next login waits for a new
													// choice.
													BackupManager.backupEnabled = null;

													if ( isFollowUpCheckComplete )
													{
														isFollowUpCheckComplete = false;
														checkfollowUpUserData();
													}
												}
											} );
										}
									} ).start();
								}
							} );
						}
					} ).start();
				} else
				{
					AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): NO matching role!" );

					// A user without the required roles gets one fresh online login per attempt,
					// in case the server has granted roles since.
					if ( !onlineRoleChecked )
					{
						onlineStart();

						onlineRoleChecked = true;
					}
				}
			} else
			{
				AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): obrolio app first launch" );

				if ( checkIfResetDatabase() )
				{
					return;
				}

				String auid = PreferenceUtils.getString( "auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "" );
				// A missing or different auid stops the data replicators, so another user's
				// replication does not keep running.
				if ( auid.equals( "" ) || !auid.equals( getAgUser().getUserName() ) )
				{
					// disable for changed user
					AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): enter stopDataReplication()" );
					StorageManager.getInstance().getReplicationManager().stopDataReplicators();
				}
				PreferenceUtils.putString( "auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName() );

				// obrolio app first launch
				isFirstLaunch = true;

				// Marks first launch, which enables first-run broadcast handling. For a
				// non-default app it also resets the sync status and, when network use is allowed,
				// shows a dialog with progress 1 of 1 that soft hides leave open until first-run
				// progress updates it.
				if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
				{
					ReplicationManager.syncStatus = 0;

					// if configured, display loading database screen
					if ( checkIfWifiRequired() )
					{
						String message = Html.fromHtml( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxLoginFirstTime" ) + "\n\n"
								+ ResourceManager.getInstance().getStringForApp( "@string/$dbLoadingDataToast" ) ).toString();
						
						showDialog( message, 1, false, 1, 1 );
					}
				}

				loggedInUser = getAgUser();

				saveIWUserToPrefs();

				// Only $defaultApp starts the company command pull and pushes prepared commands
				// here.
				if ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() ) )
				{
					AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start command replicators" );
					if ( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
					{
						StorageManager.getInstance().getReplicationManager().startCompanyCommandsPull();
						StorageManager.getInstance().getReplicationManager().pushPreparedCommands();
					}
				}

				// null makes the trial check read the SSO user from the local row.
				trialExpirationCheck( null, loginData );

				if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
				{
					// This condition differs from the others: without wifi-only, it needs a
					// connected network, and with wifi-only it needs wifi.
					if ( ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() )
							|| ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && NetworkUtils
									.isNetworkConnected() ) )
					{
						new Thread( new Runnable()
						{
							@Override
							public void run()
							{
								// A fresh SSO login on a background thread gets a ticket for
								// creating server tables. The thread then polls every 300 ms until
								// the replication details arrive; loginProcessStart cleared them.
								// After that, push and pull replication start on the main thread.
								SsoUser ssoUser;
								if ( loginData.getNfc().equals( "" ) )
								{
									AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginJson" );
									ssoUser = LoginClient.login( new SsoUser(), loginData );
								} else
								{
									AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginNfc" );
									ssoUser = LoginClient.loginNfc( new SsoUser(), loginData );
								}

								if ( ssoUser != null )
								{
									( (LayoutActivity) context ).setSsoUser( ssoUser );

									AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): generateServerTables" );
									if ( GnAppManagerAdapter.generateServerTables( (LayoutActivity) context, ssoUser.getTicket(),
											ObrolioLauncherApplication.getInstance().getObrolioApp() ) )
									{
										// wait for the replication details
										while ( app.auth.ReplicationManager.replicationDetails == null )
										{
											try
											{
												Thread.sleep( 300 );
											}
											catch ( InterruptedException e )
											{
												e.printStackTrace();
											}
										}

										new Handler( ( (LayoutActivity) context ).getMainLooper() ).post( new Runnable()
										{
											@Override
											public void run()
											{
												AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): generateServerTables - start push/pull replicators" );
												StorageManager.getInstance().getReplicationManager().pushAll();
												StorageManager.getInstance().getReplicationManager().refreshAllPulls();
											}
										} );
									}
								} else
								{
									AppLogger.log( LogGroup.OTHER, TAG, "afterIwLoginSuccess: enUser is NULL!" );
								}
							}
						} ).start();
					} else
					{
						// no internet connection here, just wait
						AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): no internet connection" );
						hideDialog(false);
					}
				} else
				{
					// $defaultApp has no first replication, so it goes straight to the role check
					// and the restore-or-navigate flow.
					hideDialog(false);

					if ( RoleAccessChecker.hasRequiredRoles( getLayoutActivity().getAgUser() ) )
					{
						AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): matching role exists!" );

						if ( BackupManager.hasBackup( getLayoutActivity() ) )
						{
							DialogManager.INSTANCE.showRestorationDialog();
						} else
						{
							AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 2" );

							BackupManager.deleteBackup( getLayoutActivity() );
							BackupManager.backupEnabled = false;
						}

						new Thread( new Runnable()
						{
							@Override
							public void run()
							{
								// wait for the restoration choice
								while ( BackupManager.backupEnabled == null )
								{
									try
									{
										Thread.sleep( 200 );
									}
									catch ( InterruptedException e )
									{
										e.printStackTrace();
									}
								}

								final Handler handler = new Handler( Looper.getMainLooper() );

								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
										{
											restoreProgressDialog = DialogManager.INSTANCE.showProgressDialog( ResourceManager.getInstance().getStringForApp(
													"@string/$msgBoxRestorationMessage" ), 0, false, 0, 0, null );
										}
										else
										{
											// delete orphaned files (for example cancelled restoration after restoring some docs)
											StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();
										}

										// wait for a while before restore otherwise the message is not shown
										new Thread( new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													Thread.sleep( 200 );
												}
												catch ( InterruptedException e )
												{
													e.printStackTrace();
												}

												handler.post( new Runnable()
												{
													@Override
													public void run()
													{
														if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
														{
															AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore" );
															BackupManager.restore( getLayoutActivity(), GnLogin.this );

															try
															{
																if ( restoreProgressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed() )
																{
																	restoreProgressDialog.dismiss();
																}
															}
															catch ( Exception e )
															{
																e.printStackTrace();
															}
														} else
														{
															AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration" );

															bLogin.setEnabled( true );

															BackupManager.deleteBackup( getLayoutActivity() );
															StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();

															// check EULA
															String checked = PreferenceUtils.getString( "xyml" + getEnUser().getUserName(), "" );
															if ( checked.equals( "declined" ) )
															{
																BackupManager.backupEnabled = null;
																return;
															}

															// Unlike the other restore flows, this one clears
															// the password before navigating.
															etPassword.getEditText().setText( "" );

															// trigger login click SCENARIO: went trough login form
															AppLogger.log( LogGroup.INFO, TAG, "login3 success, goto: " + StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );

															Action2 toLayoutClick = new Action2( "gn:act_toLayoutClick", StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );

															globalEvent.resolveAction( toLayoutClick, GnLogin.this );
														}

														BackupManager.backupEnabled = null;
													}
												} );
											}
										} ).start();
									}
								} );
							}
						} ).start();

					} else
					{
						AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): NO matching role!" );
					}
				}
			}
		}
	}

	public boolean isFollowUpCheckComplete() {
		return isFollowUpCheckComplete;
	}

	@Override
	public void onHostChecked(Integer serverResponseCode) {
		AppLogger.log( LogGroup.INFO, TAG, "onHostChecked(): " + serverResponseCode );
		hideDialog(false);
		LoginData loginData = new LoginData( username, password, nfcReading );

		// On 200 the SSO login starts, again after form validation unless auto-login is on or an
		// NFC tag is set. On 404 the first-login dialog shows only when no usable local user
		// exists. Any other code logs, restores the form and re-enables the button.
		if ( serverResponseCode.intValue() == 200 )
		{
			// app validation
			if ( !PreferenceUtils.getBoolean( "PREF_KEY_AUTO_LOGIN", false ) )
			{
				if ( nfcReading == null && ( !checkUsernameValidation( etUserName.getEditText(), globalEvent ) || !checkPasswordValidation( etPassword.getEditText(),
						globalEvent ) ) )
				{
					return;
				}
			}

			ssoLogin( loginData );
		} else if ( serverResponseCode.intValue() == 404 )
		{
			if ( !checkIfLocalUserExistsAndCanUseApp( loginData ) )
			{
				this.msgAtLeastOneLoginNecessary();
				stopProgressScreen();
				bLogin.setEnabled( true );
			}
		} else
		{
			this.msgBadResponseShowReplicationDown();

			stopProgressScreen();
			bLogin.setEnabled( true );
		}
	}

	/**
	 * Starts every login. It checks permissions, clears the replication details and role flag,
	 * runs LOGIN commands, resets loginStatus, and registers this widget and the credentials with
	 * the activity. Without a usable local user it goes online, or shows a wifi or network
	 * message. With one, it takes the offline path even when online, unless offline use is blocked
	 * because the first run is not done.
	 */
	public void loginProcessStart()
	{
		AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart() ENTER" );

		// check and ask critical permissions
		if ( !PermissionUtils.checkAndRequestPermissions() )
		{
			// virgin launcher and permissions not granted, just return here
			bLogin.setEnabled( true );

			AppLogger.log( LogGroup.INFO, TAG, "PermissionUtils.checkAndAskCriticalActionsPermissions() == FALSE!" );
			return;
		}

		// Cleared so that later waits and checks only see details fetched for this login.
		app.auth.ReplicationManager.replicationDetails = null;

		onlineRoleChecked = false;

		// also start commands REFRESH
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// run commands
				AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart(): CommandsExecutor: process LOGIN commands" ); 
				new CommandsExecutor().runCommands("LOGIN");
			}
		} ).start();

		loginStatus = false;

		getLayoutActivity().setLoginWidget( this );

		LoginData loginData = new LoginData( username, password, nfcReading );

		AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart()" );
		getLayoutActivity().setLoginData( loginData );

		// app validation
		if ( !checkIfLocalUserExistsAndCanUseApp( loginData ) )
		{
			AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == FALSE" );
			// Without a usable local user, a wifi-only device without wifi cannot log in. An NFC
			// login, which sets the pending flag, only gets the wifi warning; a form login is
			// validated first.
			boolean networkWifiNotConnected = (PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && !DeviceInfo.isWifiConnected());
			boolean noNetworkConnection = !NetworkUtils.isNetworkConnected();
			if ( networkWifiNotConnected )
			{
				// login command cannot take place now but it may be crucial for the restoration, so we ask user to turn wifi on
				if ( ObrolioLauncherApplication.isPending() )
				{
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null,
							ResourceManager.getInstance().getStringForApp( "@string/$msgBoxWifiRequired" ) );
					return;					
				} else
				{
					if ( checkUsernameValidation( etUserName.getEditText(), globalEvent ) && checkPasswordValidation( etPassword.getEditText(), globalEvent ) )
					{
						this.stopLoginProcessNoInternet();
						DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null,
								ResourceManager.getInstance().getStringForApp( "@string/$msgBoxWifiRequired" ) );
					} else
					{
						bLogin.setEnabled( true );
					}
					
					return;
				}
			} else if ( noNetworkConnection )
			{
				this.msgAtLeastOneLoginNecessary();
				stopLoginProcessNoInternet();
				return;
			} else
			{
				onlineStart();
			}
		} else
		{
			AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == TRUE" );
			if ( !NetworkUtils.isNetworkConnected() || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && !DeviceInfo.isWifiConnected() ) )
			{
				// no internet connection here; skip the offline login if no sync happened yet for this user
				UserSession userSession2 = UserRepository.getUserByName( loginData.getUsername() );
				if ( userSession2 != null )
				{
					if ( !StorageManager.getInstance().getReplicationManager().isFirstRunDone( userSession2.getUserId(),
									ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
					{
						if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
						{
							this.msgAtLeastOneLoginNecessary();
							stopProgressScreen();
							bLogin.setEnabled( true );
							AppLogger.log( LogGroup.INFO, TAG, "loginProcessStart(): no internet connection, isFirstRunFlagForUserAppSet==FALSE, stop offline login process" );
							return;
						}
					}
				}
			}

			// offlineStart may still go online when the stored password has no days left or the
			// credential hash does not match.
			offlineStart( loginData, true );
		}
	}

	@Override
	public void newBroadcastIntentArrived( Intent intent )
	{
		// first run
		if ( isFirstLaunch )
		{
			// During a first launch, this handles first-run progress and completion, housekeeping
			// and database reset dialogs, and the reindex dialog. Otherwise only reindex progress
			// is handled.
			switch ( intent.getAction() )
			{
				case "com.obrolio.FIRST_RUN_PROGRESS_CHANGED":
					if ( pDialog == null )
					{
						return;
					}

					// Broadcast extras default to 0. The update is posted to the main thread.
					final int value = intent.getIntExtra( "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED", 0 );
					final int max = intent.getIntExtra( "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL", 0 );

					post( () ->
					{
						DialogManager.INSTANCE.updateProgress(pDialog, value, max);
					} );

					break;
				case "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE":

					// Completion first syncs company entries, then force-closes the first-run
					// dialog that soft hides left open.
					StartupHelper.syncCompanyEntries( getLayoutActivity(), StorageManager.getInstance() );

					hideDialog(true);

					if ( RoleAccessChecker.hasRequiredRoles( getLayoutActivity().getAgUser() ) )
					{
						AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() matching role exists" );

						if ( BackupManager.hasBackup( getLayoutActivity() ) )
						{
							DialogManager.INSTANCE.showRestorationDialog();
						} else
						{
							AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 5" );

							BackupManager.deleteBackup( getLayoutActivity() );
							BackupManager.backupEnabled = false;
						}

						// wait for the restoration choice
						new Thread( new Runnable()
						{
							@Override
							public void run()
							{
								// The same wait-for-choice and restore-or-navigate flow as in
								// afterIwLoginSuccess. Afterwards it also starts the company
								// command pull when network use is allowed, starts continuous
								// replication for non-default apps, and ends the first launch.
								while ( BackupManager.backupEnabled == null )
								{
									try
									{
										Thread.sleep( 200 );
									}
									catch ( InterruptedException e )
									{
										e.printStackTrace();
									}
								}

								final Handler handler = new Handler( Looper.getMainLooper() );

								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
										{
											restoreProgressDialog = DialogManager.INSTANCE.showProgressDialog( ResourceManager.getInstance().getStringForApp(
													"@string/$msgBoxRestorationMessage" ), 0, false, 0, 0, null );
										} else
										{
											// delete orphaned files (for example cancelled restoration after restoring some docs)
											StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();
										}

										// wait for a while before restore otherwise the message is not shown
										new Thread( new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													Thread.sleep( 200 );
												}
												catch ( InterruptedException e )
												{
													e.printStackTrace();
												}

												handler.post( new Runnable()
												{
													@Override
													public void run()
													{
														if ( BackupManager.backupEnabled != null && BackupManager.backupEnabled )
														{
															AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 3" );

															BackupManager.restore( getLayoutActivity(), GnLogin.this );

															try
															{
																if ( restoreProgressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed() )
																{
																	restoreProgressDialog.dismiss();
																}
															}
															catch ( Exception e )
															{
																e.printStackTrace();
															}
														} else
														{
															AppLogger.log( LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 6" );

															BackupManager.deleteBackup( getLayoutActivity() );
															StorageManager.getInstance().getDatabaseManager().deleteOrphanedAttachments();

															bLogin.setEnabled( true );										

															// check EULA
															String checked = PreferenceUtils.getString( "xyml" + getEnUser().getUserName(), "" );
															// A declined EULA skips navigation but still starts
															// replication and ends the first launch.
															if ( checked.equals( "declined" ) )
															{
																BackupManager.backupEnabled = null;
																if ( NetworkUtils.isNetworkConnected() )
																{
																	if ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() ) )
																	{
																		AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() start replicatePreparedCommandsCompanyToLocal()" );

																		StorageManager.getInstance().getReplicationManager().startCompanyCommandsPull();
																	}
																}

																if ( !"$defaultApp".equals( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() ) )
																{
																	AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() startContinuousReplication()" );
																	StorageManager.getInstance().startContinuousReplication();
																}

																// return cause of the declined EULA
																isFirstLaunch = false;
																
																return;
															}

															// directly trigger login click SCENARIO: went trough login form
															AppLogger.log( LogGroup.INFO, TAG, "login2 success, goto: " + StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );

															Action2 toLayoutClick = new Action2( "gn:act_toLayoutClick", StringHelper.getMapValueTrimmed( ACTION_TO_LAYOUT_LOGIN, getTag() ) );
															globalEvent.resolveAction( toLayoutClick, GnLogin.this );
														}

														BackupManager.backupEnabled = null;

														if ( NetworkUtils.isNetworkConnected() )
														{
															if ( !PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) || ( PreferenceUtils.getBoolean( "PREF_KEY_WIFI_ONLY", false ) && DeviceInfo.isWifiConnected() ) )
															{
																AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() start replicatePreparedCommandsCompanyToLocal()" );

																StorageManager.getInstance().getReplicationManager().startCompanyCommandsPull();
															}
														}

														if ( !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals( "$defaultApp" ) )
														{
															AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() startContinuousReplication()" );
															StorageManager.getInstance().startContinuousReplication();
														}

														// cannot be set in "else", user may not choose to restore
														isFirstLaunch = false;
													}
												} );
											}
										} ).start();
									}
								} );
							}
						} ).start();
					} else
					{
						AppLogger.log( LogGroup.INFO, TAG, "newBroadcastIntentArrived() NO matching role!" );
						DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, SyncConstants.messageCodes.get( "@string/$msgBoxMissingRole" ) + "",
								ResourceManager.getInstance().getStringForApp( "@string/$msgBoxMissingRole" ) );
					}

					break;
				case "com.obrolio.DB_HOUSEKEEPING_START":
					dbHouseKeepingDialog = DialogManager.INSTANCE.showProgressDialog( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxHousekeeping" ),
							0, false, 0, 0, null );
					break;
				case "com.obrolio.DB_HOUSEKEEPING_STOP":
					DialogManager.INSTANCE.dismissProgressDialog( dbHouseKeepingDialog );
					break;
				case "com.obrolio.DB_RESET_FINISHED":
					DialogManager.INSTANCE.dismissProgressDialog( dbResetDialog );
					break;

				// The reindex dialog does not open at once: it reopens after 500 ms unless IDLE
				// arrives first.
				case "com.obrolio.DB_REINDEXING_START":
					this.refreshReindexingDialog.sleep( 500 );
					break;

				case "com.obrolio.DB_REINDEXING_PROGRESS":
					if ( dbReindexingDialog == null )
					{
						return;
					}

					// -1 flag -> fill the dialog up to the last known total
					int totalDocuments = intent.getIntExtra( "totalDocuments", 0 );
					// A total of -1 fills the dialog to the last known total; any other total is
					// remembered. Example: total 200 is stored, and a -1 update then sets 200 of
					// 200, after which later updates are skipped because progress equals the
					// maximum.
					if ( totalDocuments == -1 )
					{
						DialogManager.INSTANCE
						.updateProgress(dbReindexingDialog, this.dbReindexingMax, this.dbReindexingMax);
					} else
					{
						this.dbReindexingMax = intent.getIntExtra( "totalDocuments", 0 );
					}

					// Updates stop once the dialog is full, so a late -1 broadcast cannot move it
					// backwards.
					if ( dbReindexingDialog != null && dbReindexingDialog.getProgress() != dbReindexingDialog.getMax() )
					{
						DialogManager.INSTANCE
								.updateProgress(dbReindexingDialog,
										intent.getIntExtra("currentDocument", 0),
										intent.getIntExtra("totalDocuments", 0));
					}

					break;
				case "com.obrolio.DB_REINDEXING_IDLE":
					DialogManager.INSTANCE.dismissProgressDialog( dbReindexingDialog );
					dbReindexingDialog = null;
					this.refreshReindexingDialog.removeMessages( 0 );
					break;
				default:
					// do nothing
					break;
			}
		} else
		// regular indexing when using exporting tools or other special actions while working with app
		{
			// Outside a first launch, only progress updates for an already open reindex dialog are
			// applied.
			switch ( intent.getAction() )
			{
				case "com.obrolio.DB_REINDEXING_PROGRESS":
					if ( dbReindexingDialog == null )
					{
						return;
					}

					DialogManager.INSTANCE
							.updateProgress(dbReindexingDialog,
									intent.getIntExtra("currentDocument", 0),
									intent.getIntExtra("totalDocuments", 0));
					break;
				default:
					// do nothing
					break;
			}
		}
	}
}
