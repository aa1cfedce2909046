/*
 * An app entry extending AgAppAndroid with its own id and a first-run flag.
 */
package com.obrolio.entities;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;

public class ObrolioApp extends AgAppAndroid {
    private String appId;
    private boolean isExecutedFirstRun;

    public ObrolioApp() {
    }

    public ObrolioApp(String appId) {
        // The id also becomes the inherited name here; setAppId later does not update that name.
        this.appId = appId;
        setName(appId);
    }

    public String getAppId() {
        return this.appId;
    }

    public boolean isExecutedFirstRun() {
        return this.isExecutedFirstRun;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExecutedFirstRun(boolean isExecutedFirstRun) {
        this.isExecutedFirstRun = isExecutedFirstRun;
    }
}
