/*
 * Runs a sign-up flow of three screens, each inflated at runtime from an XML layout file: a choice
 * screen (Google, email, cancel), an email form, and a success screen that shows the new
 * credentials. Screens are swapped with setContentView, and the screen being replaced is pushed
 * onto backStack so that back restores it. The successScreenShown and buttonsLocked flags make
 * back do nothing while the success screen is up or a Google sign-in is pending. Both sign-up
 * paths post a JSON SignUpUser through the shared OkHttp client. On a 200 response they parse a
 * LoginStatusWrapper, start server table generation on a worker thread, and build the success
 * screen on the main thread. Continuing from the success screen stores the credentials in
 * preferences and launches the next activity.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.api.ApiException;

import app.actions.ActionRunner;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.LoginStatus;
import com.obrolio.entities.LoginStatusWrapper;
import com.obrolio.entities.SignUpUser;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.storage.StorageFolder;

import app.log.AppLogger;

import app.resources.cache.ResourceCache;
import app.resources.cache.ResourceManager;

import app.security.CryptoHelper;

import app.util2.DateUtils2;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NetworkUtils;
import app.util2.PreferenceUtils;
import app.util2.ShortcutHelper;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import launcher.LauncherUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignUpActivity extends Activity {

	/**
	 * The log tag is the fully qualified class name, so every timing and error line from this
	 * screen is grouped under it.
	 */
	private static final String logTag = SignUpActivity.class.getName();
	/**
	 * Media type for the JSON request bodies built in both postSsoAuth and postRegularAuth.
	 */
	public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
	/**
	 * The view now set as content. Each forward navigation pushes it onto backStack before
	 * replacing it.
	 */
	private View currentView = null;
	/**
	 * Earlier screens, most recent on top. onBackPressed pops from it, and an empty stack means
	 * back leaves the activity.
	 */
	private Stack<View> backStack;
	private String appId = null;
	/**
	 * Set by submitSignUpForm and read only for the whole-process timing log in the email success
	 * path.
	 */
	long submitStartTime;
	/**
	 * Stamped when an activity result arrives, so the Google post-processing duration is measured
	 * from that moment.
	 */
	long resultTime;
	/**
	 * Becomes true inside buildSuccessScreen and is cleared only by onSuccessContinue. While true,
	 * back does nothing.
	 */
	boolean successScreenShown;
	/**
	 * True between lockButtons and unlockButtons on the Google path, covering the sign-in activity
	 * and the SSO call.
	 */
	boolean buttonsLocked;
	/**
	 * Filled by buildSignUpScreen from matching layout ids. disableButtons and enableButtons
	 * expect all four of these views, appIconView included, to have been found.
	 */
	GnButton googleButton, emailButton, cancelButton;
	GnImageView appIconView;
	/**
	 * Created anew on each Google button tap. postSsoAuth uses it to sign out when the server
	 * reports an existing user.
	 */
	GoogleSignInClient googleSignInClient = null;
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to pick out the Google
	 * sign-in result.
	 */
	private final int googleSignInRequestCode = 7872;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Flags and widget references start cleared; buildSignUpScreen fills the widgets once the
		// first screen is inflated.
		successScreenShown = false;
		buttonsLocked = false;
		googleButton = null;
		emailButton = null;
		cancelButton = null;
		appIconView = null;
		// The flow is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The window background is set before any content view, from the app style or a drawable
		// fallback.
		applyBackground();
		backStack = new Stack<View>();
		// appId comes from the launching intent and is null when the extra is missing. It is later
		// passed to the shortcut request and to the intents in onSuccessContinue.
		appId = getIntent().getStringExtra("appId");
		// This must run before the preference write below. prepareAppData checks that this key is
		// absent, so the shortcut is requested only on a creation where the key had not yet been
		// stored.
		prepareAppData();
		PreferenceUtils.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
		showFirstScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the application's current context and marks the app active;
		// onPause reverses both.
		ObrolioLauncherApplication.setAppContext(this);
		ObrolioLauncherApplication.setAppActive();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ObrolioLauncherApplication.setAppContext(null);
		ObrolioLauncherApplication.setAppInactive();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while the success screen is shown or a Google sign-in round trip is
		// pending.
		if (successScreenShown || buttonsLocked)
			return;
		// With no earlier screen the activity finishes. Unless it was opened from the login
		// screen, the package's own launch activity is restarted as a new task, with the current
		// app id as EXTRA_TEXT.
		if (backStack.empty()) {
			super.onBackPressed();
			if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
				Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
				intent.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
				startActivity(intent);
			}
		} else {
			// Restores the previous screen. The screen being left is not pushed anywhere, so
			// forward navigation always rebuilds a fresh view.
			currentView = backStack.pop();
			setContentView(currentView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The timestamp is taken before any other work so that the Google post-processing log
		// covers token extraction as well.
		resultTime = System.currentTimeMillis();
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Google sign-in request is handled; other request codes go no further than
		// super.
		if (requestCode == googleSignInRequestCode) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		}
	}

	/**
	 * getResult throws ApiException when sign-in failed or was cancelled. That case and a null ID
	 * token both unlock the buttons. A token is forwarded to postSsoAuth as type "gauth", and the
	 * buttons stay locked until its callback unlocks them.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "signInGoogle success");
			final String tokenId = account.getIdToken();
			if (tokenId == null) {
				unlockButtons();
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "signInGoogle failed, token null");
			} else {
				AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GooglePostProcessing END: " + ((double) (System.currentTimeMillis() - resultTime) / 1000));
				postSsoAuth("gauth", tokenId);
			}
		} catch (ApiException e) {
			unlockButtons();
			e.printStackTrace();
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "signInGoogle failed, code= " + e.getStatusCode());
		}
	}

	/**
	 * Called from OkHttp callback threads, so the dialog is posted to the main looper instead of
	 * being shown directly.
	 */
	private void showUserAlreadyExists() {
		Handler mainHandler = new Handler(getMainLooper());
		Runnable myRunnable = new Runnable() {
			public void run() {
				showUserExistsWarning();
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * Shows a warning dialog with no title, using the app-specific "user already exists" string.
	 */
	private static void showUserExistsWarning() {
		DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxUserAlreadyExists"));
	}

	/**
	 * The choice screen is not pushed onto backStack, so back from it leaves the activity through
	 * the empty-stack path.
	 */
	private void showFirstScreen() {
		long startTime = System.currentTimeMillis();
		View signUpScreen = buildSignUpScreen();
		setContentView(signUpScreen);
		long endTime = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_LoadFirstScreen END: " + ((double) (endTime - startTime) / 1000));
		currentView = signUpScreen;
	}

	/**
	 * A new email form is inflated on every tap, which clears any earlier input. The choice screen
	 * is pushed so that back returns to it.
	 */
	private void showEmailSignUpScreen(View v) {
		long startTime = System.currentTimeMillis();
		View emailSignUpScreen = buildEmailSignUpScreen();
		setContentView(emailSignUpScreen);
		long endTime = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_SignupEmailScreen END: " + ((double) (endTime - startTime) / 1000));
		backStack.push(currentView);
		currentView = emailSignUpScreen;
	}

	/**
	 * Does the same as the empty-stack branch of onBackPressed. It is reached only through the
	 * cancel button, which is disabled while buttons are locked.
	 */
	private void closeSignUp(View v) {
		finish();
		if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
			Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
			intent.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
			startActivity(intent);
		}
	}

	/**
	 * Sets successScreenShown before anything else, so back stays blocked even when this returns
	 * null because no layout was found.
	 */
	private View buildSuccessScreen(final String pUsername, final String pPassword) {
		long startTime = System.currentTimeMillis();
		successScreenShown = true;
		StorageFolder f = AppDirectories.INSTANCE.getControlFolder();
		long endTime = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessBeforeIf END: " + ((double) (endTime - startTime) / 1000));
		// A layout must exist in the current app's control folder or in the "$defaultApp" control
		// folder. The current control folder itself must also exist, otherwise null is returned.
		if (f.exists() && (f.childFile("widget_en_signup_success.xml").exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_signup_success.xml").exists())) {
			String layoutXml = ResourceManager.getInstance().loadControlLayout("widget_en_signup_success.xml");
			// If ResourceManager yields nothing, the "$defaultApp" copy of the file is read
			// directly as a fallback.
			if (layoutXml == null) {
				File xmlFile = AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_signup_success.xml");
				if (xmlFile.exists()) {
					layoutXml = FileHelper.INSTANCE.readFile(xmlFile);
				}
			}

			if (layoutXml != null) {
				startTime = System.currentTimeMillis();
				ViewUtils2.preloadLayoutResources(layoutXml);
				endTime = System.currentTimeMillis();
				AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessLoadXmlLayoutResourceData END: " + ((double) (endTime - startTime) / 1000));
				startTime = System.currentTimeMillis();
				// The inflater records each XML id name, without "@+id/", against the generated
				// view id. getLocalIdTable below exposes that mapping.
				final XmlLayoutInflater xmlLayoutInflater = new XmlLayoutInflater(SignUpActivity.this);
				xmlLayoutInflater.setLayoutId("signupSuccess");
				endTime = System.currentTimeMillis();
				AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessInitializeParser END: " + ((double) (endTime - startTime) / 1000));
				startTime = System.currentTimeMillis();
				final View signUpSuccessScreen = xmlLayoutInflater.inflateFromString("widget_en_signup_success.xml", layoutXml);
				endTime = System.currentTimeMillis();
				AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessParseLayout END: " + ((double) (endTime - startTime) / 1000));
				startTime = System.currentTimeMillis();
				if (signUpSuccessScreen != null) {
					GnTextView usernameTextView = null;
					GnTextView passwordTextView = null;
					GnButton continueButton = null;
					Hashtable<String, Integer> localIdTable = xmlLayoutInflater.getLocalIdTable();
					endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseGetAllParseIDs END: " + ((double) (endTime - startTime) / 1000));
					List<View> views = new ArrayList<>();
					startTime = System.currentTimeMillis();
					// The cast means the layout's root element must inflate to a ViewGroup.
					views = ViewUtils2.collectSelfAndChildren((ViewGroup) signUpSuccessScreen, views);
					endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseGetAllViews END: " + ((double) (endTime - startTime) / 1000));
					startTime = System.currentTimeMillis();
					for (final View v : views) {
						// Each view's tag holds its XML attributes. The "android:id" value minus
						// its prefix gives the table key, e.g. "@+id/tvSignUpSuccessUsername"
						// becomes "tvSignUpSuccessUsername", which is then resolved through
						// findViewById.
						if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
							String localId = StringHelper.getMapValueTrimmed("android:id", v.getTag()).replace("@+id/", "");
							if (localIdTable.containsKey(localId)) {
								View localIdView = signUpSuccessScreen.findViewById(localIdTable.get(localId));
								if (localIdView != null) {
									switch (localId) {
										case "btnSignUpSuccessContinue":
											continueButton = (GnButton) localIdView;
											break;
										case "tvSignUpSuccessUsername":
											usernameTextView = (GnTextView) localIdView;
											// The username and password set on these views are
											// read back by onSuccessContinue when the user
											// continues.
											usernameTextView.setText(pUsername);
											break;
										case "tvSignUpSuccessPassword":
											passwordTextView = (GnTextView) localIdView;
											passwordTextView.setText(pPassword);
											break;
										case "tvSignUpSuccessObrolioAppWiki":
											GnTextView tv = (GnTextView) localIdView;
											// The tag's "android:text" value is treated as a
											// resource reference and resolved for the current app.
											// The view is hidden when the current app is
											// "$defaultApp".
											String id = StringHelper.getMapValueTrimmed("android:text", tv.getTag());
											if (id != null) {
												tv.setText(ResourceManager.getInstance().getStringForApp(id));
											}
											if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
												tv.setVisibility(View.GONE);
											} else {
												// The link color is set to the view's own text
												// color, so links look like the surrounding text.
												tv.setLinkTextColor(tv.getCurrentTextColor());
												tv.setupWidget();
											}
											break;
										case "tvSignUpSuccessObrolioAppWikiTitle":
											// The wiki title is hidden under the same
											// "$defaultApp" rule as the wiki text.
											if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
												((GnTextView)localIdView).setVisibility(View.GONE);
											}
											break;
										case "tvSignUpSuccessFooter":
											GnTextView tv2 = (GnTextView) localIdView;
											tv2.setLinkTextColor(tv2.getCurrentTextColor());
											tv2.setupWidget();
											break;
										case "imgSignUpSuccessObrolioSite":
											GnImageView img = (GnImageView) localIdView;
											img.setScaleType(ImageView.ScaleType.FIT_END);
											img.setOnClickListener(view -> openObrolioSiteFromSuccess(view));
											break;
									}
								}
							}
						}
					}

					endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessAfterFor END: " + ((double) (endTime - startTime) / 1000));
					startTime = System.currentTimeMillis();
					// Final copies for lambda capture. Either is null when the layout lacked the
					// matching id.
					final GnTextView userNameTextViewForAsyncTask = usernameTextView;
					final GnTextView passWordTextViewForAsyncTask = passwordTextView;
					if (continueButton != null) {
						continueButton.setOnClickListener(view -> onSuccessContinue(userNameTextViewForAsyncTask, passWordTextViewForAsyncTask, view));
					}
					endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_parseSuccessAfterSetOnClick END: " + ((double) (endTime - startTime) / 1000));
				}
				// The view is returned even if inflation produced null, and callers pass the
				// result straight to setContentView.
				return signUpSuccessScreen;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private View buildEmailSignUpScreen() {
		// Both labels are resolved once here and captured by the toggle listeners. showPwd is
		// shown while the text is masked, hidePwd while it is visible.
		final String showPwd = ResourceManager.getInstance().getStringForApp("@string/$signUpEmailShowHidePasswordInitialShow");
		final String hidePwd = ResourceManager.getInstance().getStringForApp("@string/$signUpEmailShowHidePasswordHide");
		StorageFolder f = AppDirectories.INSTANCE.getControlFolder();
		if (f.exists() && (f.childFile("widget_en_signup_email.xml").exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_signup_email.xml").exists())) {
			String layoutXml = ResourceManager.getInstance().loadControlLayout("widget_en_signup_email.xml");
			// Uses the same "$defaultApp" file fallback as buildSuccessScreen.
			if (layoutXml == null) {
				File xmlFile = AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_signup_email.xml");
				if (xmlFile.exists()) {
					layoutXml = FileHelper.INSTANCE.readFile(xmlFile);
				}
			}

			if (layoutXml != null) {
				ViewUtils2.preloadLayoutResources(layoutXml);
				final XmlLayoutInflater xmlLayoutInflater = new XmlLayoutInflater(SignUpActivity.this);
				xmlLayoutInflater.setLayoutId("signupEmail");
				final View signUpEmailScreen = xmlLayoutInflater.inflateFromString("widget_en_signup_email.xml", layoutXml);
				if (signUpEmailScreen != null) {
					GnTextView showHideTv = null;
					GnTextView showHideRTv = null;
					GnButton confirmButton = null;
					GnEditText username_Value = null;
					GnEditText password_Value = null;
					GnEditText passwordRepeat_Value = null;
					GnCheckBox cbEula = null;
					Hashtable<String, Integer> localIdTable = xmlLayoutInflater.getLocalIdTable();
					List<View> views = new ArrayList<>();
					views = ViewUtils2.collectSelfAndChildren((ViewGroup) signUpEmailScreen, views);
					for (final View v : views) {
						if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
							String localId = StringHelper.getMapValueTrimmed("android:id", v.getTag());
							localId = localId.replace("@+id/", "");
							if (localIdTable.containsKey(localId)) {
								View localIdView = signUpEmailScreen.findViewById(localIdTable.get(localId));
								if (localIdView != null) {
									switch (localId) {
										case "btnSignUpEmailConfirm":
											confirmButton = (GnButton) localIdView;
											break;
										case "etSignUpEmailUserName":
											username_Value = (GnEditText) localIdView;
											break;
										case "etSignUpEmailPassword":
											password_Value = (GnEditText) localIdView;
											// Both password fields start masked.
											// togglePasswordVisibility treats a non-null
											// transformation method as "hidden".
											password_Value.getEditText().setTransformationMethod(new PasswordTransformationMethod());
											break;
										case "tvSignUpEmailShowHidePassword":
											showHideTv = (GnTextView) localIdView;
											break;
										case "etSignUpEmailPasswordRepeat":
											passwordRepeat_Value = (GnEditText) localIdView;
											passwordRepeat_Value.getEditText().setTransformationMethod(new PasswordTransformationMethod());
											break;
										case "tvSignUpEmailShowHidePasswordRepeat":
											showHideRTv = (GnTextView) localIdView;
											break;
										case "cbSignUpEmailEula":
											cbEula = (GnCheckBox) localIdView;
											break;
										case "tvSignUpEmailPrivacyPolicyLink":
											GnTextView privacyPolicy_Value = (GnTextView) localIdView;
											privacyPolicy_Value.setLinkTextColor(privacyPolicy_Value.getCurrentTextColor());
											// The whole label text becomes one ClickableSpan that
											// opens the privacy-policy URL from the app strings.
											// Failures to start the viewer are caught and printed.
											SpannableString s = new SpannableString(privacyPolicy_Value.getText());
											ClickableSpan clickableSpan = new ClickableSpan() {
												public void onClick(View textView) {
													try {
														Intent goToUrl = new Intent(Intent.ACTION_VIEW);
														goToUrl.setData(Uri.parse(ResourceManager.getInstance().getStringForApp("@string/$signUpEmailPrivacyPolicyLink")));
														startActivity(goToUrl);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

											};
											try {
												// The span runs from 0 to the text length. An
												// IndexOutOfBoundsException is caught, and the plain
												// label is then kept.
												s.setSpan(clickableSpan, 0, privacyPolicy_Value.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
											} catch (IndexOutOfBoundsException e) {
												e.printStackTrace();
											}

											privacyPolicy_Value.setText(s);
											// LinkMovementMethod is what lets the TextView pass
											// taps to the ClickableSpan.
											privacyPolicy_Value.setMovementMethod(LinkMovementMethod.getInstance());
											break;
										case "imgSignUpEmailObrolioSite":
											GnImageView img = (GnImageView) localIdView;
											img.setScaleType(ImageView.ScaleType.FIT_END);
											img.setOnClickListener(view -> openObrolioSite(view));
											break;
									}
								}
							}
						}
					}
					// The toggle listener goes on the show/hide label, and only when the matching
					// password field was found.
					if (password_Value != null) {
						final GnTextView showHidePassword = showHideTv;
						final GnEditText showHideEt = password_Value;
						showHideTv.setOnClickListener(v -> togglePasswordShow(showHidePassword, showHideEt, showPwd, hidePwd, v));
					}
					if (passwordRepeat_Value != null) {
						final GnTextView showHideRepeat = showHideRTv;
						final GnEditText showHideRepeatEt = passwordRepeat_Value;
						showHideRTv.setOnClickListener(v -> togglePasswordRepeatShow(showHideRepeat, showHideRepeatEt, showPwd, hidePwd, v));
					}
					// The confirm handler receives every field captured here. submitSignUpForm
					// reads all of them.
					if (confirmButton != null) {
						final GnEditText usernameForAsyncTask = username_Value;
						final GnEditText passwordForAsyncTask = password_Value;
						final GnEditText passwordRepeatForAsyncTask = passwordRepeat_Value;
						final GnCheckBox eulaForAsyncTask = cbEula;
						final GnButton confirmButtonForAsyncTask = confirmButton;
						confirmButton.setOnClickListener(v -> submitSignUpForm(usernameForAsyncTask, passwordForAsyncTask, passwordRepeatForAsyncTask, eulaForAsyncTask, confirmButtonForAsyncTask, v));
					}
				}
				return signUpEmailScreen;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private View buildSignUpScreen() {
		StorageFolder f = AppDirectories.INSTANCE.getControlFolder();
		if (f.exists() && (f.childFile("widget_en_signup.xml").exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_signup.xml").exists())) {
			String layoutXml = ResourceManager.getInstance().loadControlLayout("widget_en_signup.xml");
			// Returns null when loadControlLayout yields nothing; this screen has no direct
			// file-read fallback like the other two builders.
			if (layoutXml != null) {

				ViewUtils2.preloadLayoutResources(layoutXml);
				final XmlLayoutInflater xmlLayoutInflater = new XmlLayoutInflater(SignUpActivity.this);
				xmlLayoutInflater.setLayoutId("signup");
				final View signUpScreen = xmlLayoutInflater.inflateFromString("widget_en_signup.xml", layoutXml);
				if (signUpScreen != null) {
					Hashtable<String, Integer> localIdTable = xmlLayoutInflater.getLocalIdTable();
					List<View> views = new ArrayList<>();
					views = ViewUtils2.collectSelfAndChildren((ViewGroup) signUpScreen, views);
					for (final View v : views) {
						if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
							String localId = StringHelper.getMapValueTrimmed("android:id", v.getTag());
							localId = localId.replace("@+id/", "");
							if (localIdTable.containsKey(localId)) {
								View localIdView = signUpScreen.findViewById(localIdTable.get(localId));
								if (localIdView != null) {
									switch (localId) {
										case "btnSignUpGoogle":
											// Stored in fields rather than locals so that
											// lockButtons and unlockButtons can reach them later.
											googleButton = (GnButton) localIdView;
											break;
										case "imgSignUpAppIcon":
											appIconView = (GnImageView) localIdView;
											break;
										case "btnSignUpEmail":
											emailButton = (GnButton) localIdView;
											break;
										case "btnSignUpCancel":
											cancelButton = (GnButton) localIdView;
											// Padding is in pixels: 80 left and right, 20 top and
											// bottom.
											cancelButton.setPadding(80, 20, 80, 20);
											break;
										case "imgSignUpObrolioSite":
											GnImageView img = (GnImageView) localIdView;
											img.setScaleType(ImageView.ScaleType.FIT_END);
											img.setOnClickListener(view -> openObrolioSiteSafely(view));
											break;
									}
								}
							}
						}
					}

					if (googleButton != null) {
						googleButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Without a usable connection a warning is shown, and sign-in is
								// never started.
								if (!isConnectionUsable()) {
									DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxAnActiveInternetConnectionRequired"));
									return;
								}

								GoogleSignIn.getLastSignedInAccount(SignUpActivity.this);
								// The options request an ID token and the email.
								// handleGoogleSignInResult reads that ID token from the returned
								// account.
								GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
								googleSignInClient = GoogleSignIn.getClient(SignUpActivity.this, options);
								final Intent intent = googleSignInClient.getSignInIntent();
								// Buttons are locked before the sign-in activity starts, so back
								// and repeat taps are blocked until the result is handled.
								lockButtons();
								SignUpActivity.this.startActivityForResult(intent, googleSignInRequestCode);
							}
						});
					}
					if (emailButton != null) {
						emailButton.setOnClickListener(v -> showEmailSignUpScreen(v));
					}
					if (cancelButton != null) {
						cancelButton.setOnClickListener(v -> closeSignUp(v));
					}
				}
				return signUpScreen;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}


	private boolean isConnectionUsable() {
		// True when a network is connected and the wifi-only preference is either off or
		// satisfied. For example, with the preference on and only mobile data, this returns false.
		return NetworkUtils.isNetworkConnected() && (!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceInfo.isWifiConnected());
	}

	private void disableButtons() {
		googleButton.setEnabled(false);
		emailButton.setEnabled(false);
		cancelButton.setEnabled(false);
		// The app icon view is disabled together with the three buttons.
		appIconView.setEnabled(false);
	}

	private void enableButtons() {
		googleButton.setEnabled(true);
		emailButton.setEnabled(true);
		cancelButton.setEnabled(true);
		appIconView.setEnabled(true);
	}

	private void applyBackground() {
		// The app's cached "appBackground" style is tried first, then the global style from
		// ResourceManager.
		GnStyle st = ResourceCache.getInstance().getStyle(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "appBackground");
		if (st == null) {
			st = ResourceManager.getInstance().getStyle("appBackground");
		}
		if (st != null) {
			String bgColor = st.getAttributeValues().get("android:background");
			// Only a "#"-prefixed value such as "#FF336699" is used as a solid color. Any other
			// value falls through to the "@drawable/background" drawable.
			if (bgColor != null && bgColor.startsWith("#")) {
				this.getWindow().getDecorView().setBackgroundColor(Color.parseColor(bgColor));
				return;
			}
		}
		final GnDrawable bgDrawable = ResourceManager.getInstance().loadDrawable(ObrolioLauncherApplication.getInstance().getObrolioApp(), "@drawable/background");
		if (bgDrawable != null) {
			this.getWindow().setBackgroundDrawable(bgDrawable.getDrawable());
		}
	}

	private void lockButtons() {
		// The enable change is posted to the main looper because this is also called from OkHttp
		// threads. The flag is set at once on the calling thread, so onBackPressed sees it before
		// the posted UI change runs.
		new Handler(getMainLooper()).post(() -> disableButtons());
		buttonsLocked = true;
	}

	private void unlockButtons() {
		// Posted the same way as lockButtons. Clearing the flag re-enables back unless
		// successScreenShown is set.
		new Handler(getMainLooper()).post(() -> enableButtons());
		buttonsLocked = false;
	}

	private void prepareAppData() {
		// only while PREF_KEY_VIRGIN_LAUNCHER has not been stored yet
		if (!ShortcutHelper.isUnavailable() &&
				!PreferenceUtils.hasKeyWithPrefix("PREF_KEY_VIRGIN_LAUNCHER")) {
			// Skipped when ShortcutHelper reports itself unavailable. appId is passed exactly as
			// read from the intent.
			ShortcutHelper.requestShortcut(appId);
		}
	}

	private void postSsoAuth(final String type, String accessToken) {
		long startTime = System.currentTimeMillis();
		// No username or password is sent on this path. The body carries the locale tag and the
		// provider token.
		final SignUpUser data = new SignUpUser(null, null, true, ObrolioLauncherApplication.getLocaleTag(), accessToken);
		String postData = null;
		try {
			postData = ObrolioLauncherApplication.objectMapper.writeValueAsString(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GoogleAuthJsonConversion END: " + ((double) (endTime - startTime) / 1000));
		// The token is also sent as a query parameter, named "authCode" for "gauth" and
		// "accessToken" otherwise. Example for "gauth":
		// ...?authCode=T&mobile=true&signUp=true&language=<language>&appId=assetLocationManager.
		// The language comes from PREF_KEY_LOCALE, or the app locale tag, mapped through
		// localeByCode.
		final HttpUrl url = HttpUrl.parse(LauncherUrls.getSsoUrl(type)).newBuilder()
				.addQueryParameter(type.equals("gauth") ? "authCode" : "accessToken", accessToken)
				.addQueryParameter("mobile", "true")
				.addQueryParameter("signUp", "true")
				.addQueryParameter("language", DateUtils2.localeByCode.get(PreferenceUtils.getString("PREF_KEY_LOCALE",
						ObrolioLauncherApplication.getLocaleTag())).getLanguage())
				.addQueryParameter("appId", "assetLocationManager")
				.build();

		final Request request = new Request.Builder()
				.addHeader("Accept", "application/json")
				.addHeader("Content-Type", "application/json")
				.addHeader("User-Domain", "obrolio")
				.url(url)
				.post(RequestBody.create(jsonMediaType, postData))
				.build();
		long startTime2 = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "auth confirming user with sso");
		ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				// Error
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "auth user confirmation fail: " + e.getMessage());
				// onFailure is not handled in the main thread
				unlockButtons();
			}

			@Override
			public void onResponse(Call call, final Response response) {
				// success handling
				if (response.code() == 200) {
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GoogleAuthApiCall:" + type + " END: " + ((double) (System.currentTimeMillis() - startTime2) / 1000));
					AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "auth user confirmation success");
					LoginStatusWrapper loginStatusWrapper = null;
					long startTime = System.currentTimeMillis();
					try {
						String responseBody = response.body().string();
						loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(responseBody, LoginStatusWrapper.class);
					} catch (IOException e) {
						e.printStackTrace();
						unlockButtons();
						return;
					}
					long endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GoogleAuthJsonConversionSSOLoginStatus END: " + ((double) (endTime - startTime) / 1000));

					final LoginStatusWrapper resultWrapper = loginStatusWrapper;
					// Code "9" is answered with the "user already exists" warning. For Google the
					// client is signed out, so the next tap starts from a signed-out client.
					if (resultWrapper.loginStatus.getCode().equals("9")) {
						if (type.equals("gauth")) {
							googleSignInClient.signOut();
						}
						showUserAlreadyExists();
						unlockButtons();
						return;
					}
					// A non-null error is ignored when the code is "0". Any other code with an
					// error unlocks the buttons and stops.
					if (resultWrapper.loginStatus.getError() != null && !resultWrapper.loginStatus.getCode().equals("0")) {
						AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Exception on gfauthSso, code: " + resultWrapper.loginStatus.getCode());
						unlockButtons();
						return;
					}
					LoginStatus status = resultWrapper.loginStatus;
					long startTimeTables = System.currentTimeMillis();
					// Table generation runs on a new thread with the returned ticket, in parallel
					// with the success screen posted below.
					Thread t = new Thread(() -> {
						GnAppManagerAdapter.generateServerTables(SignUpActivity.this, status.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp());
						AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GoogleAuthGeneratingTables END: " + ((double) (System.currentTimeMillis() - startTimeTables) / 1000));
					});
					t.start();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						public void run() {
							long startTime = System.currentTimeMillis();
							final View signUpSuccessScreen = buildSuccessScreen(resultWrapper.loginStatus.getUsername(), resultWrapper.loginStatus.getPassword());
							setContentView(signUpSuccessScreen);
							long endTime = System.currentTimeMillis();
							AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_GoogleAuthLoadSuccessScreen END: " + ((double) (endTime - startTime) / 1000));
							// The choice screen is pushed before the switch. successScreenShown
							// still blocks back after unlockButtons clears buttonsLocked.
							backStack.push(currentView);
							currentView = signUpSuccessScreen;
							unlockButtons();
						}
					};
					mainHandler.post(myRunnable);
				} else {
					// onResponse is not handled in the UI thread
					response.close();
					unlockButtons();
					AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "auth user confirmation fail: " + response.code());
				}
			}

		});
	}

	private void postRegularAuth(String type, final String userName, final String password, final GnButton confirm) {
		final HttpUrl urlToSend;
		long startTime = System.currentTimeMillis();
		// Unlike the SSO path, the language code is sent here instead of the locale tag, together
		// with the typed credentials.
		final SignUpUser data = new SignUpUser(userName, password, true, DateUtils2.localeByCode.get(PreferenceUtils.getString("PREF_KEY_LOCALE",
				ObrolioLauncherApplication.getLocaleTag())).getLanguage(), null);
		String postData = null;
		try {
			postData = ObrolioLauncherApplication.objectMapper.writeValueAsString(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		long endTime = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthJsonConversionSignupUser END: " + ((double) (endTime - startTime) / 1000));
		// Only mobile and language go in the query. The credentials travel in the JSON body.
		urlToSend = HttpUrl.parse(LauncherUrls.getSsoUrl(type)).newBuilder()
				.addQueryParameter("mobile", "true")
				.addQueryParameter("language", DateUtils2.localeByCode.get(PreferenceUtils.getString("PREF_KEY_LOCALE",
						ObrolioLauncherApplication.getLocaleTag())).getLanguage())
				.build();
		final Request request = new Request.Builder()
				.addHeader("Accept", "application/json")
				.addHeader("Content-Type", "application/json")
				.addHeader("User-Domain", "obrolio")
				.url(urlToSend)
				.post(RequestBody.create(jsonMediaType, postData))
				.build();
		AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "regAuth confirming user with sso");
		final long startTime2 = System.currentTimeMillis();
		ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				// Error
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					public void run() {
						// Every failure path re-enables the confirm button that submitSignUpForm
						// disabled, always on the main thread.
						confirm.setEnabled(true);
						AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "regAuth user confirmation fail: " + e.getMessage());
					}
				};
				mainHandler.post(myRunnable);
			}

			@Override
			public void onResponse(Call call, final Response response) {
				// success handling
				if (response.code() == 200) {
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthApiCall:" + urlToSend + "END: " + ((double) (System.currentTimeMillis() - startTime2) / 1000));
					AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "regAuth user confirmation success");
					LoginStatusWrapper loginStatusWrapper = null;
					long startTime = System.currentTimeMillis();
					try {
						String responseBody = response.body().string();
						loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(responseBody, LoginStatusWrapper.class);
					} catch (IOException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(() -> confirm.setEnabled(true));
						return;
					}
					long endTime = System.currentTimeMillis();
					AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_JsonConversionLogginStatusWrapper END: " + ((double) (endTime - startTime) / 1000));

					final LoginStatusWrapper resultWrapper = loginStatusWrapper;
					LoginStatus status = resultWrapper.loginStatus;
					// Code "9" shows the existing-user warning, re-enables confirm and stops. Any
					// other code continues to table generation.
					if (status.getCode().equals("9")) {
						showUserAlreadyExists();
						Handler mainHandler = new Handler(Looper.getMainLooper());
						Runnable myRunnable = new Runnable() {
							public void run() {
								confirm.setEnabled(true);
							}
						};
						mainHandler.post(myRunnable);
						return;
					}
					long startTimeTables = System.currentTimeMillis();
					Thread t = new Thread(() -> {
						GnAppManagerAdapter.generateServerTables(SignUpActivity.this, status.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp());
						AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthGeneratingTables END: " + ((double) (System.currentTimeMillis() - startTimeTables) / 1000));
					});
					t.start();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						public void run() {
							long startTime = System.currentTimeMillis();
							// The username shown comes from the server response, while the
							// password shown is the one the user typed.
							final View signUpSuccessScreen = buildSuccessScreen(resultWrapper.loginStatus.getUsername(), password);
							long endTime = System.currentTimeMillis();
							AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthLoadSuccessScreenParse END: " + ((double) (endTime - startTime) / 1000));
							setContentView(signUpSuccessScreen);
							endTime = System.currentTimeMillis();
							AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthLoadSuccessScreen END: " + ((double) (endTime - startTime) / 1000));
							// Measures from the confirm tap in submitSignUpForm to the moment the
							// success screen is set.
							AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "signup_RegularAuthWholeProcess END: " + ((double) (endTime - submitStartTime) / 1000));
							backStack.push(currentView);
							currentView = signUpSuccessScreen;
							confirm.setEnabled(true);
						}
					};
					mainHandler.post(myRunnable);
				} else {
					// onResponse is not handled in the UI thread
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						public void run() {
							confirm.setEnabled(true);
						}
					};
					mainHandler.post(myRunnable);
					AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "regAuth user confirmation fail: " + response.code());
					response.close();
				}
			}

		});
	}

	private void togglePasswordVisibility(GnTextView showHidePassword, GnEditText et, String showPwd, String hidePwd) {
		// A null transformation method means the text is currently visible. The label then
		// switches to the "show" text, and vice versa.
		if (et.getEditText().getTransformationMethod() == null) {
			showHidePassword.setText(showPwd);
			et.getEditText().setTransformationMethod(new PasswordTransformationMethod());
		} else {
			showHidePassword.setText(hidePwd);
			et.getEditText().setTransformationMethod(null);
		}
		// Moves the cursor to the end of the text after the transformation changes.
		et.getEditText().setSelection(et.getEditText().getText().length());
	}


	private void onSuccessContinue(GnTextView userNameTextView, GnTextView passWordTextView, View v) {
		String username = userNameTextView.getText().toString();
		String password = passWordTextView.getText().toString();
		// Nothing happens unless both displayed values are non-empty.
		if (!(username.length() == 0 || password.length() == 0)) {
			successScreenShown = false;
			PreferenceUtils.putString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", username);
			// The username is stored as-is, the password through CryptoHelper. The NFC credential
			// is set to the encryption of null, and auto-login is switched on.
			PreferenceUtils.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", CryptoHelper.INSTANCE.encrypt(password));
			PreferenceUtils.putString("PREF_KEY_LOGIN_NFC", CryptoHelper.INSTANCE.encrypt(null));
			PreferenceUtils.putBoolean("PREF_KEY_AUTO_LOGIN", true);
			finish();
			if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
				// Opened from outside the login screen, the assetLocationManager package is
				// launched. appName is appId with "$module:" and the configuration-set path
				// removed, so "$module:foo" gives "foo".
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.obrolio.assetLocationManager");

				intent.addCategory("android.intent.category.LAUNCHER");
				intent.putExtra(Intent.EXTRA_TEXT, appId);
				intent.putExtra("appName", appId.replace("$module:", "").replace("configurationSetReplicationFilter/configurationSet", ""));
				startActivity(intent);
			} else {
				// Opened from the login screen, this package's own launch activity is restarted as
				// a new task, carrying appId.
				Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "signup appid: " + appId);
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "signup fileutils appid: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
				intent.putExtra(Intent.EXTRA_TEXT, appId);
				startActivity(intent);
			}
		}
	}

	/**
	 * The View parameter exists only to fit the click-listener lambda and is ignored; the repeat
	 * variant below behaves identically.
	 */
	private void togglePasswordShow(GnTextView showHidePassword, GnEditText et, String showPwd, String hidePwd, View v) {
		togglePasswordVisibility(showHidePassword, et, showPwd, hidePwd);
	}

	private void togglePasswordRepeatShow(GnTextView showHidePassword, GnEditText et, String showPwd,
										  String hidePwd, View v) {
		togglePasswordVisibility(showHidePassword, et, showPwd, hidePwd);
	}

	private void hideKeyboard(View view) {
		// The input method service comes from StorageManager's context, not from this activity.
		// The hide request is issued twice, with flags 0 and then HIDE_IMPLICIT_ONLY.
		InputMethodManager inputMethodManager = (InputMethodManager) StorageManager.getInstance().getContext().getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void submitSignUpForm(GnEditText username_Value, GnEditText password_Value, GnEditText passwordRepeat_Value, GnCheckBox cbEula, GnButton confirmButton, View v) {
		// The checks run in order and the first one that fails stops the submit: connection,
		// username, password, repeat match, EULA checkbox.
		if (!isConnectionUsable()) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxAnActiveInternetConnectionRequired"));
			return;
		}
		if (!GnLogin.checkUsernameValidation(username_Value.getEditText(), ActionRunner.getInstance())) {
			return;
		}
		if (!GnLogin.checkPasswordValidation(password_Value.getEditText(), ActionRunner.getInstance())) {
			return;
		}
		if (!validateRepeatPassword(passwordRepeat_Value, password_Value)) {
			return;
		}
		if (!cbEula.isChecked()) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxSignUpEmailAcceptEulaValidation"));
			return;
		}
		hideKeyboard(password_Value.getEditText());
		// The confirm button stays disabled until a postRegularAuth callback re-enables it on the
		// main thread.
		confirmButton.setEnabled(false);
		submitStartTime = System.currentTimeMillis();
		// "signup.json" is the SSO url type for the email path. The raw text of the two fields is
		// sent.
		postRegularAuth("signup.json", username_Value.getEditText().getText().toString(), password_Value.getEditText().getText().toString(), confirmButton);
	}


	public boolean validateRepeatPassword(GnEditText repeatValue, GnEditText passwordValue) {
		// The repeat field takes focus first, so an error set below appears on it.
		if (!repeatValue.hasFocus())
			repeatValue.requestFocus();
		// The two getText() results are compared with equals. A mismatch sets the error string and
		// returns false.
		if (!repeatValue.getText().equals(passwordValue.getText())) {
			repeatValue.getEditText().setError(ResourceManager.getInstance().getStringForApp("@string/$msgBoxSignUpEmailRepeatValidation"));
			repeatValue.getEditText().setSelection(repeatValue.getEditText().getText().length());
			return false;
		}
		// On a match any earlier error is cleared. In both cases the cursor moves to the end of
		// the text.
		repeatValue.getEditText().setError(null);
		repeatValue.getEditText().setSelection(repeatValue.getEditText().getText().length());
		return true;
	}

	private void openObrolioSite(View view) {
		Intent goToUrl = new Intent(Intent.ACTION_VIEW);
		// The target URL is the app string "$imgSignUpObrolioSite", opened with ACTION_VIEW.
		Uri uri = Uri.parse(ResourceManager.getInstance().getStringForApp("@string/$imgSignUpObrolioSite"));
		goToUrl.setData(uri);
		startActivity(goToUrl);
	}

	private void openObrolioSiteFromSuccess(View view) {
		Intent goToUrl = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(ResourceManager.getInstance().getStringForApp("@string/$imgSignUpObrolioSite"));
		goToUrl.setData(uri);
		startActivity(goToUrl);
	}

	/**
	 * Unlike the other two site openers, this one catches ActivityNotFoundException when no
	 * installed app can view the URL.
	 */
	private void openObrolioSiteSafely(View view) {
		try {
			Intent goToUrl = new Intent(Intent.ACTION_VIEW);
			ResourceManager.getInstance();
			Uri uri = Uri.parse(ResourceManager.getInstance().getStringForApp("@string/$imgSignUpObrolioSite"));
			goToUrl.setData(uri);
			startActivity(goToUrl);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
