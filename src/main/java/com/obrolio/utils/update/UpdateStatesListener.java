package com.obrolio.utils.update;

/**
 * Told by the OTA download service when the downloaded launcher update starts downloading and
 * when its installation starts.
 */
public interface UpdateStatesListener
{
    void onDownloadStart();

    void onInstallStart();
}
