package com.obrolio.entities;

import app.security.KeyUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials of one login: user name and password, or the NFC token read for an NFC login
 * (empty for a user/password login).
 */
public class LoginData {

    private String username;
    private String password;
    private String nfc;

    /** nfc: the NFC token; null (a user/password login) is kept as "". */
    public LoginData(String username, String password, String nfc) {
        this.username = username;
        this.password = password;
        this.nfc = nfc == null ? "" : nfc;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNfc() {
        return nfc;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    /**
     * SHA-1 hex of user name and password, as the local user store keeps it for offline login.
     */
    public String getEncryptedUPCredentials() {
        return KeyUtils.INSTANCE.sha1Hex(username + password);
    }

    /**
     * The body of the SSO login request: {"username": ..., "password": ...}.
     */
    public JSONObject UPtoJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
