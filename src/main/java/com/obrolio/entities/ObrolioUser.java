/*
 * Plain mutable holder with no logic of its own: each getter returns the stored reference and each
 * setter replaces it. The active app is kept as a string next to the app map, and nothing here
 * checks that it names a key of that map.
 */
package com.obrolio.entities;

import com.talrovik.ag.storage.api.entity.AgUser;

import java.util.HashMap;

/**
 * Per-user state: server and single sign-on identities, login data and a map of ObrolioApp objects.
 */
public class ObrolioUser {
    private String activeObrolioApp;
    /**
     * Starts null rather than empty, so a map must be set before entries are read through
     * getObrolioApps.
     */
    private HashMap<String, ObrolioApp> obrolioApps;
    private boolean isExecutedFirstRun;
    /**
     * Server-side account object, kept apart from ssoUser.
     */
    private AgUser iwServerUser;
    private LoginData loginData;
    private SsoUser ssoUser;

    public String getActiveObrolioApp() {
        return this.activeObrolioApp;
    }

    public HashMap<String, ObrolioApp> getObrolioApps() {
        // Returns the stored map itself, so changes made through it alter this user's state.
        return this.obrolioApps;
    }

    public AgUser getIwServerUser() {
        return this.iwServerUser;
    }

    public LoginData getLoginData() {
        return this.loginData;
    }

    public SsoUser getSsoUser() {
        return this.ssoUser;
    }

    /**
     * This flag is separate from the one each ObrolioApp keeps.
     */
    public boolean isExecutedFirstRun() {
        return this.isExecutedFirstRun;
    }

    public void setActiveObrolioApp(String activeObrolioApp) {
        this.activeObrolioApp = activeObrolioApp;
    }

    public void setExecutedFirstRun(boolean isExecutedFirstRun) {
        this.isExecutedFirstRun = isExecutedFirstRun;
    }

    public void setObrolioApps(HashMap<String, ObrolioApp> obrolioApps) {
        this.obrolioApps = obrolioApps;
    }

    public void setIwServerUser(AgUser iwServerUser) {
        this.iwServerUser = iwServerUser;
    }

    public void setLoginData(LoginData loginData) {
        this.loginData = loginData;
    }

    public void setSsoUser(SsoUser ssoUser) {
        this.ssoUser = ssoUser;
    }
}
