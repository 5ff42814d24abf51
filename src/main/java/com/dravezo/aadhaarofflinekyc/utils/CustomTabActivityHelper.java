package com.dravezo.aadhaarofflinekyc.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.dravezo.aadhaarofflinekyc.activities.AOKLandingActivity;

/**
 * Keeps a connection to the browser that serves custom tabs and opens pages in it.
 */
public class CustomTabActivityHelper {

    /**
     * The custom tabs protocol's extra through which the browser binds KeepAliveService.
     */
    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    private CustomTabsServiceConnection mConnection;

    /**
     * Opens the uri with the tab's intent, in the custom-tabs browser where there is one. The
     * result comes back to the activity under IN_APP_BROWSER_REQUEST_CODE.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        Intent intent = customTabsIntent.intent;
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.putExtra(EXTRA_KEEP_ALIVE, new Intent().setClassName(activity.getPackageName(),
                KeepAliveService.class.getCanonicalName()));
        intent.setData(uri);
        activity.startActivityForResult(intent, AOKLandingActivity.IN_APP_BROWSER_REQUEST_CODE,
                customTabsIntent.startAnimationBundle);
    }

    public void bindCustomTabsService(Activity activity) {
        String packageName = mConnection == null ? CustomTabsClient.getPackageName(activity, null) : null;
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            mConnection = null;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        mConnection = null;
    }
}
