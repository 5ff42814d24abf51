/*
 * Holds the callback interface a host app implements; the landing screen calls it for share-code
 * changes, download and attach progress, the background-start dialog's choices, errors, and
 * finally the attached file with its share code.
 */
package com.dravezo.aadhaarofflinekyc;

import java.io.File;

public class AadhaarOfflineKYCManager {

    /**
     * Implemented by the host app and handed to AOKLandingActivity.startLandingActivity.
     */
    public interface AadhaarOfflineEventsCallback {
        void onShareCodeEntered();

        void onShareCodeCleared();

        void onDownloadClicked();

        void onDownloadFinish();

        void onAutoStartPopUp();

        void onAutoStartProceedClicked();

        void onAutoStartSettingsClicked();

        void onFileAttached();

        void onError(AOKYCError error);

        void onSubmit(File file, String shareCode);
    }
}
