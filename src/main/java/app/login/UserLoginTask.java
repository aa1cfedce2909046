/*
 * Fetches a user record in the background with AgUserRequests.fetchAgUser and passes it to an
 * AuthCallback, unless its id is one of three error markers. mode, token and forceRefresh are
 * fixed at construction. The three-argument constructor leaves forceRefresh false, and only the
 * first execute argument is used.
 */
package app.login;

import android.os.AsyncTask;

import app.auth.AgUserRequests;
import app.callback.AuthCallback;
import com.talrovik.ag.storage.api.entity.AgUser;

public class UserLoginTask extends AsyncTask {
    private AuthCallback callback;
    private int mode;
    private String token;
    private boolean forceRefresh = false;

    public UserLoginTask(AuthCallback callback, int mode, String token) {
        this.callback = callback;
        this.mode = mode;
        this.token = token;
    }

    public UserLoginTask(AuthCallback callback, int mode, String token, boolean forceRefresh) {
        this.callback = callback;
        this.mode = mode;
        this.token = token;
        this.forceRefresh = forceRefresh;
    }

    protected AgUser fetchUser(String... params) {
        return AgUserRequests.fetchAgUser(mode, params[0], token, forceRefresh);
    }

    /**
     * A user matching a marker is dropped without a callback. A null user still reaches the
     * callback, and a null callback makes delivery a no-op. Unlike AndroidUserLoginTask,
     * exceptions from the callback are not caught here.
     */
    protected void deliverUser(AgUser user) {
        if (user != null && user.getId() != null && (user.getId().equals("Error_GINSTRDISABLED")
                || user.getId().equals("Error_ACCOUNTDISABLED")
                || user.getId().equals("Error_OLDLAUNCHER"))) {
            return;
        }
        if (callback != null) {
            callback.processFinish(user);
        }
    }

    /**
     * The raw AsyncTask hands the arguments over as an Object[]; they are copied into a String[].
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchUser(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object user) {
        deliverUser((AgUser) user);
    }
}
