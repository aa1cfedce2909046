/*
 * Holds one user's session fields as returned by UserRepository lookups. The fields are
 * package-private, so code in this package may set them directly. getUser turns the stored JSON
 * into a user object on demand.
 */
package app.database.schema;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;

import java.io.IOException;

public class UserSession {
    String userId, password, token, email, userJson, userName;

    public String getUserJson() {
        return userJson;
    }

    /**
     * A new object is parsed on each call. The result is null when userJson is unset or when
     * parsing throws IOException, which covers Jackson's parse errors.
     */
    public AgUserAndroid getUser(){
        if(userJson != null)
            try {
                return ObrolioLauncherApplication.objectMapper.readValue(userJson, AgUserAndroid.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        return null;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserJson(String userJson) {
        this.userJson = userJson;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
