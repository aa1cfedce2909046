/*
 * Performs an SSO login in the background, by username and password or by NFC according to mode,
 * and passes the resulting SsoUser, possibly null, to an AuthCallback. login keeps the first
 * argument in loginData. deliverResult needs it on the UI thread to check the local user store
 * when the server returned nothing. The callback runs in every case, including a null result.
 */
package app.login;

import android.os.AsyncTask;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import app.database.schema.UserRepository;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.resources.cache.ResourceManager;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

public class SsoLoginTask extends AsyncTask {
    private static final String TAG = "SsoLoginTask";

    private AuthCallback callback;

    private int requestCode;

    private LoginData loginData;

    /**
     * silent skips the local lookup and its error log when the result is null; followUp flags a
     * non-null result through setFollowUp(true).
     */
    private boolean silent;
    private boolean followUp;

    private LoginMode mode;

    public enum LoginMode {
        USERPASS, NFC
    }

    public SsoLoginTask(LoginMode mode, AuthCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
        this.mode = mode;
    }

    public SsoLoginTask(LoginMode mode, AuthCallback callback, int requestCode, boolean silent, boolean followUp) {
        this(mode, callback, requestCode);
        this.silent = silent;
        this.followUp = followUp;
    }

    /**
     * loginData is assigned only here, so deliverResult relies on this having run first. Both
     * modes read data[0], so at least one argument is required.
     */
    protected SsoUser login(LoginData... data) {
        switch (mode) {
            case USERPASS:
                this.loginData = data[0];
                return LoginClient.login(new SsoUser(), data[0]);
            case NFC:
                this.loginData = data[0];
                return LoginClient.loginNfc(new SsoUser(), data[0]);
            default:
                return null;
        }
    }

    /**
     * With a null result and silent off, the user is looked up locally by name and password or by
     * NFC id. The no-response message is logged only when that lookup also finds nothing. The
     * callback still receives null either way.
     */
    protected void deliverResult(SsoUser result) {
        if (result == null && !silent) {
            AppLogger.log(LogGroup.CONNECTION, TAG, "AsyncSsoLogin: onPostExecute(): | result = null");
            switch (mode) {
                case USERPASS:
                    if (UserRepository.getUserByNameAndPassword(loginData.getUsername(), loginData.getPassword()) == null) {
                        AppLogger.log(LogGroup.EXCEPTION, TAG, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoginNoResponseServer"));
                    }
                    break;
                case NFC:
                    if (UserRepository.getUserByNfcId(loginData.getNfc()) == null) {
                        AppLogger.log(LogGroup.EXCEPTION, TAG, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoginNoResponseServer"));
                    }
                    break;
            }
        } else if (result == null) {
            AppLogger.log(LogGroup.CONNECTION, TAG, "AsyncSsoLogin: onPostExecute(): SSO no result");
        }

        if (followUp && result != null) {
            result.setFollowUp(true);
        }

        callback.processFinish(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return login(java.util.Arrays.copyOf(objects, objects.length, LoginData[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((SsoUser) result);
    }
}
