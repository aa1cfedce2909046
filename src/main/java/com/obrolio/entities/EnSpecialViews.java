/*
 * Holds login-related view state: the login widget, an offline-login flag and a password-reset
 * ticket taken from text.
 */
package com.obrolio.entities;

import com.obrolio.widgets.GnLogin;

import java.util.ArrayList;

import app.util2.StringHelper;

public class EnSpecialViews {
    private GnLogin loginWidget;
    private boolean offlineLogin = false;
    private String ticketPwReset;

    public GnLogin getLoginWidget() {
        return this.loginWidget;
    }

    public String getTicketPwReset() {
        return this.ticketPwReset;
    }

    public boolean isOfflineLogin() {
        return this.offlineLogin;
    }

    public void setIsOfflineLogin(boolean offlineLogin) {
        this.offlineLogin = offlineLogin;
    }

    public void setLoginWidget(GnLogin loginWidget) {
        this.loginWidget = loginWidget;
    }

    public void setTicketPwReset(String ticketPwReset) {
        // Keeps the first element the helper returns for the pattern ticket=(.+); when the helper
        // returns null the ticket becomes an empty string, never null.
        ArrayList<String> tickets = StringHelper.findAllGroupsOrNull("ticket=(.+)", ticketPwReset);
        if (tickets == null) {
            this.ticketPwReset = "";
        } else {
            this.ticketPwReset = tickets.get(0);
        }
    }
}
