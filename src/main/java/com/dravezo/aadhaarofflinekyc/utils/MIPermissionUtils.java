package com.dravezo.aadhaarofflinekyc.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MIPermissionUtils {

    /**
     * The intent of MIUI's app permission editor for this app, or null when the device is not a
     * Xiaomi or nothing resolves it.
     */
    public static Intent getPermissionManagerIntent(Context context) {
        if (!"xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return null;
        }
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return null;
        }
        return intent;
    }
}
