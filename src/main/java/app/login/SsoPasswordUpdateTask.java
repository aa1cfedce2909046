/*
 * Validates a ticket and then updates an SSO user in the background, reporting the result to an
 * AuthCallback tagged "CALLBACK_UPDATE_SSO_PW". An exception in either step is printed and yields
 * null. deliverResult shows a warning dialog for a non-"0" code with a non-empty error description
 * before calling back.
 */
package app.login;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import com.obrolio.entities.SsoUser;

public class SsoPasswordUpdateTask extends AsyncTask {

    private Context context;
    private AuthCallback callback;
    private int requestCode;

    public SsoPasswordUpdateTask(Context context, AuthCallback callback, int requestCode) {
        this.context = context;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    protected SsoUser updatePassword(SsoUser... data) {
        try {
            // Order matters: updateUser receives the user returned by checkTicket, not the
            // original argument, and both calls use the stored context.
            SsoUser user = LoginClient.checkTicket(context, data[0]);
            return LoginClient.updateUser(context, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverResult(SsoUser ssoUser) {
        // Same test as the reset flow; only the message key and the callback tag differ.
        if (!(ssoUser == null) && !ssoUser.getCode().equals("0") &&
                ssoUser.getErrorDescription() != null && !ssoUser.getErrorDescription().equals("")) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    ResourceManager.getInstance().getStringForApp(
                            "@string/$msgBoxResetPasswordUpdateError") + ssoUser.getErrorDescription());
        }
        callback.processFinish(ssoUser, "CALLBACK_UPDATE_SSO_PW");
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return updatePassword(java.util.Arrays.copyOf(objects, objects.length, SsoUser[].class));
    }

    @Override
    protected void onPostExecute(Object ssoUser) {
        deliverResult((SsoUser) ssoUser);
    }
}
