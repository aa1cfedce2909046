/*
 * Fetches a user record off the main thread and hands it to a UserCallback unless its id is one of
 * three error markers. doInBackground passes the first argument to AgUserRequests.fetchAgUser,
 * together with the mode, token and forceRefresh fixed at construction. onPostExecute then
 * delivers the result on the UI thread.
 */
package app.login;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.AgUserRequests;
import app.callback.UserCallback;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

public class AndroidUserLoginTask extends AsyncTask {
    private Context context;
    private UserCallback callback;
    private int mode;
    private String token;
    private boolean forceRefresh;

    public AndroidUserLoginTask(Context context, UserCallback callback, int mode, String token, boolean forceRefresh) {
        this.context = context;
        this.callback = callback;
        this.mode = mode;
        this.token = token;
        this.forceRefresh = forceRefresh;
    }

    /**
     * Only params[0] is read, so execute needs at least one argument; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    protected AgUserAndroid fetchUser(String... params) {
        return AgUserRequests.fetchAgUser(mode, params[0], token, forceRefresh);
    }

    /**
     * A user whose id matches a marker gets no callback at all. A null user or null id still
     * reaches the callback, and any exception it throws is printed and swallowed.
     */
    protected void deliverUser(AgUserAndroid user) {
        try {
            if (user != null && user.getId() != null && (user.getId().equals("Error_GINSTRDISABLED")
                    || user.getId().equals("Error_ACCOUNTDISABLED")
                    || user.getId().equals("Error_OLDLAUNCHER"))) {
                return;
            }

            callback.onUserReceived(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchUser(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object user) {
        deliverUser((AgUserAndroid) user);
    }
}
