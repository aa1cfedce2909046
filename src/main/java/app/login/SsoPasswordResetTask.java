/*
 * Requests an SSO password reset in the background and reports the result to an AuthCallback
 * tagged "CALLBACK_RESET_SSO_PW". Any exception from the request is printed and becomes a null
 * result. On the UI thread, a warning dialog with the server's error description is shown first
 * when the reply signals failure.
 */
package app.login;

import android.os.AsyncTask;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

public class SsoPasswordResetTask extends AsyncTask {

    private AuthCallback callback;
    private int requestCode;

    public SsoPasswordResetTask(AuthCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * Only data[0] is read, so at least one argument is required.
     */
    protected SsoUser resetPassword(LoginData... data) {
        try {
            return LoginClient.resetPassword(new SsoUser(), data[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverResult(SsoUser ssoUser) {
        // A code of "0" counts as success. The dialog needs a non-"0" code and a non-empty
        // description, and the callback runs whether or not it appears.
        if (!(ssoUser == null) && !ssoUser.getCode().equals("0") &&
                ssoUser.getErrorDescription() != null && !ssoUser.getErrorDescription().equals("")) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    ResourceManager.getInstance().getStringForApp(
                            "@string/$msgBoxResetPasswordError") + ssoUser.getErrorDescription());
        }
        callback.processFinish(ssoUser, "CALLBACK_RESET_SSO_PW");
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return resetPassword(java.util.Arrays.copyOf(objects, objects.length, LoginData[].class));
    }

    @Override
    protected void onPostExecute(Object ssoUser) {
        deliverResult((SsoUser) ssoUser);
    }
}
