/*
 * Static helpers that talk to the SSO server over HTTPS. Each one builds its URL with
 * LauncherUrls.getSsoUrl, sends a request, reads the whole body on HTTP 200, parses one nested
 * status object and copies its fields onto the caller's SsoUser, which is then returned. login
 * also serializes the filled user with Jackson and inserts or updates the UserRepository row keyed
 * by user id. login and loginNfc never return null because they only log or print failures, while
 * resetPassword and checkTicket return null on a non-200 code or any exception. checkTicket and
 * updateUser send the user's ticket as the Authorization header.
 */
package app.auth;

import android.content.Context;

import app.database.schema.UserRepository;
import app.log.AppLogger;

import com.talrovik.ag.storage.api.entity.UserEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.EulaContent;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import launcher.LauncherUrls;

import org.json.JSONObject;

public abstract class LoginClient {

    /**
     * Tag passed to every AppLogger call in this class.
     */
    private static String logTag = "LoginClient";
    /**
     * Passed to getSsoUrl to form the login endpoint; the next field does the same for the NFC
     * endpoint.
     */
    private static String loginFileName = "login.json";
    private static String nfcLoginFileName = "loginNfc.json";
    public static String failValue = "fail";
    public static Long unsetUserId = -1L;
    /**
     * Posts the JSON from loginData.UPtoJsonObject() and fills the given user from the loginStatus
     * object. The same instance always comes back, so callers must inspect code and error rather
     * than test for null; on any failure it holds whatever was set before the failure.
     */
    public static SsoUser login(SsoUser user, LoginData loginData) {

        new Date().getTime();
        HttpsURLConnection urlConnection = null;
        URL url = null;
        // Holds the Jackson serialization of the user. It stays null if writeValueAsString throws,
        // and that null is what is then passed to the repository.
        final String[] loginObjectJson = new String[1];
        try {
            // The URL is built inside the try, so a malformed URL is only printed and the user
            // returned untouched.
            url = new URL(LauncherUrls.getSsoUrl(loginFileName));
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 20000 ms, i.e. 20 seconds. A timeout exception lands in the outer
            // catch.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Only login sends the app's locale tag; loginNfc does not.
            urlConnection.setRequestProperty("Accept-Language", ObrolioLauncherApplication.getLocaleTag());
            urlConnection.connect();
            // getBytes() with no argument uses the platform default charset, UTF-8 on Android.
            urlConnection.getOutputStream().write(loginData.UPtoJsonObject().toString().getBytes());
            urlConnection.getOutputStream().flush();

            // Only exactly 200 is parsed; any other code, including other 2xx codes, is logged and
            // the user returned unchanged.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A 200 carrying header X-LB-ERROR equal to "1" is treated as a server-down reply:
                // nothing is parsed or stored.
                if (urlConnection.getHeaderField("X-LB-ERROR") != null && urlConnection.getHeaderField("X-LB-ERROR").equals("1")) {
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "1. loginJson ERROR: " + url.toString() + " |  SERVER DOWN!");
                } else {
                    StringBuilder sb = new StringBuilder();
                    // readLine strips line breaks, so the body is rejoined without newlines, which
                    // JSON parsing tolerates.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONObject jsonObj = new JSONObject(sb.toString());
                    // A body without a loginStatus object throws JSONException, caught below, so
                    // no field is set and nothing is stored.
                    jsonObj = jsonObj.getJSONObject("loginStatus");

                    // Each getter throws if its key is missing or has the wrong type. Fields are
                    // set in this order, so a failure at, say, role leaves code through ticket
                    // updated, skips the rest and also skips the database write.
                    user.setCode(jsonObj.getString("code"));
                    user.setError(jsonObj.getString("error"));
                    user.setErrorDescription(jsonObj.getString("errorDescription"));
                    user.setUserId(jsonObj.getLong("userId"));
                    user.setUserName(jsonObj.getString("username"));
                    user.setTicket(jsonObj.getString("ticket"));
                    user.setRole(jsonObj.getString("role"));
                    user.setPasswordDaysLeft(jsonObj.getInt("passwordDaysLeft"));
                    user.setMinSecurity(jsonObj.getBoolean("minSecurity"));
                    user.setObrolioGtcAccepted(jsonObj.getBoolean("obrolioGtcAccepted"));
                    user.setAccStatus(jsonObj.getString("accStatus"));

                    // Optional EULA content: if the key is absent or Jackson cannot map it, the
                    // exception is swallowed and the user keeps its previous value.
                    try {
                        JSONObject eulaJson = jsonObj.getJSONObject("obrolioGtc");
                        user.setObrolioGtc(ObrolioLauncherApplication.objectMapper.readValue(eulaJson.toString(), EulaContent.class));
                    } catch (Exception e) {
                    }

                    // The language comes from language.resourceId. Any failure sets an empty
                    // string instead of keeping the user's earlier language.
                    try{
                        String language = jsonObj.getJSONObject("language").getString("resourceId");
                        user.setLanguage(language);
                    } catch (Exception e) {
                        user.setLanguage("");
                    }

                    // Only login reads lastPasswordChange; a missing or unmappable value leaves
                    // the old one in place.
                    try{
                        JSONObject lastPasswordChangeJson = jsonObj.getJSONObject("lastPasswordChange");
                        user.setLastPasswordChange(ObrolioLauncherApplication.objectMapper.readValue(lastPasswordChangeJson.toString(), UserEvent.class));
                    } catch (Exception e) {
                    }

                    try {
                        // Runs after all fields are set, so the stored JSON reflects this
                        // response.
                        loginObjectJson[0] = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }



                    // The user id, as text, is the row key. A new id gets a row with username and
                    // JSON; an existing row is updated through the JSON argument, with null passed
                    // for the other columns.
                    if (UserRepository.getUserById(user.getUserId().toString()) == null) {
                        UserRepository.insertUser(user.getUserId().toString(), user.getUserName(), null, null, loginObjectJson[0], null);
                    } else {
                        UserRepository.updateUser(user.getUserId().toString(), null, null, null, loginObjectJson[0], null);
                    }

                    // The ticket is written as *** so its value never reaches the log.
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Received:\n" + "code = " + user.getCode() + "\nerror = " + user.getError() + "\nerrorDescription = " + user.getErrorDescription() + "\nuserId = " + user.getUserId() + "\nuserName = " + user.getUserName() + "\nticket = ***" + "\nlanguage = " + user.getLanguage() + "\nrole = " + user.getRole() + "\npassword days left = " + user.getPasswordDaysLeft() + "\nmin security = " + user.isMinSecurity() + "\n");
                }
            } else {
                // getResponseCode returns the code already read, without a second request.
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "2. loginJson ERROR: " + url.toString() + " |  Unexpected response code = " + urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            // Any IO, JSON or cast failure is only printed, and the partly filled user is still
            // returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return user;
    }

    /**
     * Same flow as login, but the body is the raw string from loginData.getNfc(). There is no
     * Accept-Language header, no X-LB-ERROR check, no lastPasswordChange parsing and no repository
     * write, so this path stores nothing locally.
     */
    public static SsoUser loginNfc(SsoUser user, LoginData loginData) {
        new Date().getTime();
        HttpsURLConnection urlConnection = null;
        URL url = null;
        try {
            url = new URL(LauncherUrls.getSsoUrl(nfcLoginFileName));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            // Sends the NFC string as given, in the platform default charset.
            urlConnection.getOutputStream().write(loginData.getNfc().getBytes());
            urlConnection.getOutputStream().flush();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject jsonObj = new JSONObject(sb.toString());
                // The response must hold a loginStatus object; the same all-or-partial field rule
                // as login applies.
                jsonObj = jsonObj.getJSONObject("loginStatus");

                user.setCode(jsonObj.getString("code"));
                user.setError(jsonObj.getString("error"));
                user.setErrorDescription(jsonObj.getString("errorDescription"));
                user.setUserId(jsonObj.getLong("userId"));
                user.setUserName(jsonObj.getString("username"));
                user.setTicket(jsonObj.getString("ticket"));
                user.setRole(jsonObj.getString("role"));
                user.setPasswordDaysLeft(jsonObj.getInt("passwordDaysLeft"));
                user.setMinSecurity(jsonObj.getBoolean("minSecurity"));
                user.setObrolioGtcAccepted(jsonObj.getBoolean("obrolioGtcAccepted"));
                user.setAccStatus(jsonObj.getString("accStatus"));

                try {
                    JSONObject eulaJson = jsonObj.getJSONObject("obrolioGtc");
                    user.setObrolioGtc(ObrolioLauncherApplication.objectMapper.readValue(eulaJson.toString(), EulaContent.class));
                } catch (Exception e) {
                }

                // Missing language falls back to an empty string, as in login.
                try{
                    String language = jsonObj.getJSONObject("language").getString("resourceId");
                    user.setLanguage(language);
                } catch (Exception e) {
                    user.setLanguage("");
                }

                // The ticket is masked here as well.
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Received:\n" + "code = " + user.getCode() + "\nerror = " + user.getError() + "\nerrorDescription = " + user.getErrorDescription() + "\nuserId = " + user.getUserId() + "\nuserName = " + user.getUserName() + "\nticket = ***" + "\nlanguage = " + user.getLanguage() + "\nrole = " + user.getRole() + "\npassword days left = " + user.getPasswordDaysLeft() + "\nmin securiyt = " + user.isMinSecurity() + "\n");

            } else {
                // A non-200 code is only logged, and the user is returned as it came in.
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "1. loginNfc ERROR: " + url.toString() + " |  Unexpected response code = " + urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return user;
    }

    /**
     * The URL is built outside the try, so a malformed URL reaches the caller as
     * MalformedURLException. No timeouts are set, so the HttpURLConnection defaults of 0, meaning
     * no limit, apply.
     */
    public static SsoUser resetPassword(SsoUser user, LoginData loginData) throws MalformedURLException {
        URL url = new URL(LauncherUrls.getSsoUrl("reset_password.json"));
        HttpsURLConnection urlConnection = null;

        // Sends the username as the request body
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();
            // The body is the bare username bytes in UTF-8, not a JSON object.
            urlConnection.getOutputStream().write(loginData.getUsername().getBytes("UTF-8"));
            urlConnection.getOutputStream().flush();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject jsonObj = new JSONObject(sb.toString());
                // Reads the status object. Its data string is stored as errorDescription, so a
                // reply with code "0", error "" and data "x" leaves the user with code "0" and
                // errorDescription "x".
                jsonObj = jsonObj.getJSONObject("status");

                user.setCode(jsonObj.getString("code"));
                user.setError(jsonObj.getString("error"));
                user.setErrorDescription(jsonObj.getString("data"));

                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Operation done!\n code = " + jsonObj.getString("code") + "\n error = " + jsonObj.getString("error") + "\n data = " + jsonObj.getString("data") + "\n");

            } else {
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Unexpected HTTP response code for resetPassword: " + urlConnection.getResponseCode());
                // A non-200 code returns null, unlike login, so callers must null-check.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing status key, also yields null.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return user;
    }

    /**
     * Validates the stored ticket with a GET carrying it as the raw Authorization value, with no
     * scheme prefix. On 200 it refreshes code, error, errorDescription and userId from
     * checkTicketStatus; otherwise it returns null.
     */
    public static SsoUser checkTicket(Context context, SsoUser user) {
        HttpsURLConnection urlConnection = null;
        URL url = null;
        try {
            url = new URL(LauncherUrls.getSsoUrl("checkticket.json"));
            // Prints the URL to standard output, separate from AppLogger.
            System.out.println("Connecting to: " + url.toString());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", user.getTicket());
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // Prints the full response body to standard output before parsing.
                System.out.println(sb.toString());
                JSONObject jsonObj = new JSONObject(sb.toString());
                jsonObj = jsonObj.getJSONObject("checkTicketStatus");

                user.setCode(jsonObj.getString("code"));
                user.setError(jsonObj.getString("error"));
                user.setErrorDescription(jsonObj.getString("errorDescription"));
                // userId is overwritten from the response, so it reflects the server's view of the
                // ticket.
                user.setUserId(jsonObj.getLong("userId"));

                // The firstName, lastName, email, locale, role and ticket timeout parts are fixed
                // text, not values from the response.
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Received:\n" + "code = " + user.getCode() + "\nerror = " + user.getError() + "\nerrorDescription = " + user.getErrorDescription() + "\nfirstName = firstname\nlastName = lastname\n" + "userId = " + user.getUserId() + "\nemail = email\nlocale = locale\nrole = role\nticketTimout = tickettimeout");
            } else {
                AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Got unexpected response code: " + urlConnection.getResponseCode());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return user;
    }

    /**
     * Sends a password change for the user with a PUT to user.json. The code must be non-null: it
     * is read outside the try, so a null code throws NullPointerException to the caller.
     */
    public static SsoUser updateUser(Context context, SsoUser user) {
        HttpsURLConnection urlConnection = null;
        URL url = null;
        System.out.println("UPDATE user JSON!");
        // Only a user whose current code is "0" is sent; any other code returns null with no
        // request.
        if (user.getCode().equals("0")) {
            try {
                // The body holds password and userId. JSONObject.put with a null value drops that
                // key instead of writing null.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("password", user.getPassword());
                jsonParam.put("userId", user.getUserId());
                url = new URL(LauncherUrls.getSsoUrl("user.json"));
                System.out.println("Connecting to: " + url.toString());
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Authenticates with the ticket held on the user.
                urlConnection.setRequestProperty("Authorization", user.getTicket());
                urlConnection.connect();
                System.out.println("Sending user update for userId = " + user.getUserId());
                urlConnection.getOutputStream().write(jsonParam.toString().getBytes());
                urlConnection.getOutputStream().flush();
                // an authentication challenge while reading the status is treated like an error response
                boolean responseOk;
                // An IOException whose message lacks that phrase is rethrown to the outer catch
                // and yields null. A null message makes contains throw, and that also ends in
                // null.
                try {
                    responseOk = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    if (!e.getMessage().contains("authentication challenge")) {
                        throw e;
                    }
                    responseOk = false;
                }
                if (responseOk) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONObject jsonObj = new JSONObject(sb.toString());
                    // Only code and error are refreshed; errorDescription keeps its old value.
                    jsonObj = jsonObj.getJSONObject("status");
                    user.setCode(jsonObj.getString("code"));
                    user.setError(jsonObj.getString("error"));
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Received:\n" + "code = " + user.getCode() + "\nerror = " + user.getError() + "\n");
                } else {
                    // Unlike the exception path, a non-200 code returns the user unchanged rather
                    // than null.
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "Error! Response code = " + urlConnection.getResponseCode());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            // Reached when the code is not "0".
            return null;
        }
        return user;
    }
}
