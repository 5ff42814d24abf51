package com.dravezo.aadhaarofflinekyc;

/**
 * Errors reported to the host through AadhaarOfflineEventsCallback.onError.
 */
public enum AOKYCError {
    STORAGE_PERMISSION_NOT_GRANTED,
    USER_CANCELLED,
    FILE_NOT_FOUND
}
