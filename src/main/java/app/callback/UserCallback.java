package app.callback;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;

/**
 * Receives the user fetched by AndroidUserLoginTask (null when none came back).
 */
public interface UserCallback {

    void onUserReceived(AgUserAndroid user);
}
