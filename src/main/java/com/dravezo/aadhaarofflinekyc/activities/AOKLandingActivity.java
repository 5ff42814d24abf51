/*
 * Guides the user through getting an offline Aadhaar zip and a four-character share code, then
 * hands both to a static callback and finishes. A file reaches attachedFile by one of three
 * routes: a FileObserver on the public Downloads folder spotting a new matching zip after the
 * UIDAI page opens in a custom tab, a result under IN_APP_BROWSER_REQUEST_CODE, or a file picked
 * through a chooser under ATTACH_REQUEST_CODE. Each route passes through onFileAttached, which
 * updates the path text and icons and returns the file only if it exists. startLandingActivity
 * must be called first, since it is the only place that sets eventsCallback, and progress, errors
 * and cancellation are all reported through that callback.
 */
package com.dravezo.aadhaarofflinekyc.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dravezo.aadhaarofflinekyc.AOKYCError;
import com.dravezo.aadhaarofflinekyc.AadhaarOfflineKYCManager;
import com.dravezo.aadhaarofflinekyc.R;
import com.dravezo.aadhaarofflinekyc.fragments.StartInBackgroundDialog;
import com.dravezo.aadhaarofflinekyc.utils.CustomTabActivityHelper;
import com.dravezo.aadhaarofflinekyc.utils.DownloadFileObserver;
import com.dravezo.aadhaarofflinekyc.utils.FileUtils;
import com.dravezo.aadhaarofflinekyc.utils.MIPermissionUtils;

import java.io.File;

/**
 * Silences the IDE hint to turn the anonymous listener classes below into lambdas.
 */
@SuppressWarnings("Convert2Lambda")
public class AOKLandingActivity extends AppCompatActivity {

    /**
     * Request code for the download branch of onActivityResult. It is public, so other classes can
     * reference it, and differs from ATTACH_REQUEST_CODE (100 against 101) so the switch can tell
     * the two results apart.
     */
    public static final int IN_APP_BROWSER_REQUEST_CODE = 100;
    private static final int ATTACH_REQUEST_CODE = 101;

    /**
     * Extra key under which the observer puts the detected File into the intent it sends back to
     * this activity; onNewIntent reads it under the same key.
     */
    private static final String FILE_DATA = "FILE_DATA";

    private static final String UIDAI_URL = "https://resident.uidai.gov.in/offline-kyc#aadhaar-number";

    private Button download, attach, submit;
    private EditText etShareCode;
    private ImageView ivDownload, ivShareCode;
    private TextView tvZipPath;
    /**
     * Set only from the return of onFileAttached, so it is either null or a file that existed when
     * it was attached; onSubmit refuses to proceed while it is null.
     */
    private File attachedFile;
    private DownloadFileObserver observer;

    /**
     * Static, so it outlives any single instance of the activity. startLandingActivity is its only
     * writer, and every use below checks it for null first.
     */
    private static AadhaarOfflineKYCManager.AadhaarOfflineEventsCallback eventsCallback;

    /**
     * Becomes true once the user picks the settings action in the dialog, after which later
     * download clicks skip the dialog; each new instance starts with it false.
     */
    private boolean isXiaomiPopUpChecked;
    private CustomTabActivityHelper mCustomTabActivityHelper;

    /**
     * A null activity or callback throws UnsupportedOperationException and starts nothing; a later
     * call replaces the callback for every instance, because the field is static.
     */
    public static void startLandingActivity(Activity activity,
                                            AadhaarOfflineKYCManager.AadhaarOfflineEventsCallback callback) {
        if (activity != null && callback != null) {
            eventsCallback = callback;
            activity.startActivity(new Intent(activity, AOKLandingActivity.class));
        } else {
            throw new UnsupportedOperationException("Please use the right ways to call this activity");
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aok_landing);
        etShareCode = findViewById(R.id.share_code_edit_text);
        tvZipPath = findViewById(R.id.attached_text_view);
        download = findViewById(R.id.download_button);
        attach = findViewById(R.id.attach_file_button);
        submit = findViewById(R.id.submit_button);
        // Submit starts dimmed and disabled until the text watcher counts four characters.
        submit.setAlpha(0.55f);
        submit.setEnabled(false);

        ivDownload = findViewById(R.id.download_image_view);
        // The download tick starts orange and turns green once a file is attached.
        ivDownload.setImageResource(R.drawable.ic_orange_tick);
        ivShareCode = findViewById(R.id.share_code_image_view);

        setupToolbar();

        mCustomTabActivityHelper = new CustomTabActivityHelper();

        etShareCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Submit is enabled at four characters, the most the field takes.
                if (s.length() >= 4) {
                    submit.setAlpha(1.0f);
                    submit.setEnabled(true);
                } else {
                    submit.setAlpha(0.55f);
                    submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int textLen = s.length();
                // Only a length of exactly four reports onShareCodeEntered and hides the keyboard;
                // deleting back to zero reports onShareCodeCleared. The icon updates sit inside
                // the callback null check, so without a callback the share-code tick never
                // changes.
                if (eventsCallback != null) {
                    if (textLen == 4) {
                        eventsCallback.onShareCodeEntered();
                        ivShareCode.setImageResource(R.drawable.ic_green_tick);
                        hideKeyboard(AOKLandingActivity.this, etShareCode);
                    } else if (textLen == 0) {
                        eventsCallback.onShareCodeCleared();
                        ivShareCode.setImageResource(R.drawable.ic_grey_tick);
                    } else {
                        ivShareCode.setImageResource(R.drawable.ic_orange_tick);
                    }
                }

            }
        });

        // The target directory to be observed
        @SuppressLint("SdCardPath")
        final String pathToWatch = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();

        // Only CREATE events are handled. A name must both end in .zip and contain offlineaadhaar:
        // offlineaadhaar123.zip passes, report.zip and offlineaadhaar.pdf do not. FileObserver
        // reports events on its own thread, so all view work is posted through runOnUiThread.
        observer = new DownloadFileObserver(pathToWatch, new DownloadFileObserver.EventListener() {
            @Override
            public void onEvent(int event, final File file) {
                switch (event) {
                    case FileObserver.CREATE:
                        Log.d("CustomTab", "File created [" + pathToWatch + file + "]");
                        if (file.getName().endsWith(".zip") && file.getName().contains("offlineaadhaar")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), file + " was saved!", Toast.LENGTH_SHORT).show();
                                    if (eventsCallback != null) {
                                        eventsCallback.onDownloadFinish();
                                    }

                                    // The dimmed alpha on download and attach is visual only; both
                                    // buttons stay enabled.
                                    attachedFile = onFileAttached(file);
                                    if (attachedFile != null) {
                                        ivDownload.setImageResource(R.drawable.ic_green_tick);
                                        download.setAlpha(0.55f);
                                        attach.setAlpha(0.55f);
                                    }

                                    // Sends the file back to this activity as a Serializable
                                    // extra, asking with CLEAR_TOP for activities above it to be
                                    // cleared and with NEW_TASK that the start be allowed; when
                                    // the intent reaches an existing instance, onNewIntent
                                    // attaches the file again from FILE_DATA.
                                    Intent myIntent = new Intent(AOKLandingActivity.this, AOKLandingActivity.class);
                                    myIntent.putExtra(FILE_DATA, file);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(myIntent);
                                }
                            });
                        }
                        break;
                }
            }
        });
        // Watching starts here and is not tied to onStart, so a zip saved while the custom tab
        // covers this screen is still seen.
        observer.startWatching();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying FILE_DATA are handled; any other new intent leaves the screen as
        // it is.
        if (intent != null && intent.hasExtra(FILE_DATA)) {
            File file = (File) intent.getSerializableExtra(FILE_DATA);

            attachedFile = onFileAttached(file);
            if (attachedFile != null) {
                ivDownload.setImageResource(R.drawable.ic_green_tick);
                download.setAlpha(0.55f);
                attach.setAlpha(0.55f);
            }

        }
    }

    private void setupToolbar() {
        Window window = getWindow();
        // Clearing the translucent flag and adding system bar backgrounds lets setStatusBarColor
        // take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.aok_colorPrimary));
        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is emptied because the text is shown in a separate TextView
        // inside the layout.
        mToolbar.setTitle("");
        TextView title = findViewById(R.id.tv_toolbar_title);
        title.setText(getString(R.string.landing_screen_title));
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void downloadZipClicked(View view) {
        Log.d("AadhaarOfflineKYC", "downloadZipClicked");

        // Without storage permission the flow ends at once: the error goes to the callback and the
        // activity finishes.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (eventsCallback != null) {
                eventsCallback.onError(AOKYCError.STORAGE_PERMISSION_NOT_GRANTED);
            }
            finish();

            return;
        }

        // The returned intent is used only as a signal; when it is non-null and the dialog has not
        // led to settings yet, the dialog is shown instead of opening the page directly, and the
        // page opens only on onProceed.
        Intent intent = MIPermissionUtils.getPermissionManagerIntent(this);
        if(intent!=null && !isXiaomiPopUpChecked) {
            if (eventsCallback != null) {
                eventsCallback.onAutoStartPopUp();
            }

            FragmentManager fm = getSupportFragmentManager();
            StartInBackgroundDialog fragment = new StartInBackgroundDialog(new StartInBackgroundDialog.ActionListener() {
                @Override
                public void onProceed() {

                    launchUrlInCustomTab(UIDAI_URL);

                    if (eventsCallback != null) {
                        eventsCallback.onAutoStartProceedClicked();
                    }

                }

                @Override
                public void onLaunchSettings() {

                    isXiaomiPopUpChecked = true;

                    if (eventsCallback != null) {
                        eventsCallback.onAutoStartSettingsClicked();
                    }

                }
            });
            // show returns at once, so the code below runs whatever the user picks, and
            // onDownloadClicked fires on every click that passes the permission check.
            fragment.show(fm, "StartInBackgroundDialog");


        } else {
            launchUrlInCustomTab(UIDAI_URL);
        }

        // Creates the Downloads folder if it is missing, the same path the observer was given in
        // onCreate.
        if (!Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).exists()) {
            //noinspection ResultOfMethodCallIgnored
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).mkdirs();
        }

        if (eventsCallback != null) {
            eventsCallback.onDownloadClicked();
        }



    }

    public void attachZipClicked(View view) {
        Log.d("AadhaarOfflineKYC", "attachZipClicked");

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (eventsCallback != null) {
                eventsCallback.onError(AOKYCError.STORAGE_PERMISSION_NOT_GRANTED);
            }
            finish();

            return;
        }


        openDownloads();
    }

    public void onSubmit(View view) {
        Log.d("AadhaarOfflineKYC", "onSubmit");

        // Only emptiness is checked here; the four-character rule is kept by enabling submit in
        // the text watcher.
        if (TextUtils.isEmpty(etShareCode.getText().toString())) {
            etShareCode.setError("Please enter share code");
            etShareCode.requestFocus();
            return;
        }

        // Submitting with no file reports FILE_NOT_FOUND and closes the screen instead of letting
        // the user retry.
        if (attachedFile == null) {
            if (eventsCallback != null) {
                eventsCallback.onError(AOKYCError.FILE_NOT_FOUND);
            }
            finish();
            return;
        }

        // The activity finishes on every path out of this method except an empty share code.
        if (eventsCallback != null) {
            eventsCallback.onSubmit(attachedFile, etShareCode.getText().toString());
        }
        finish();
    }

    @SuppressLint("SdCardPath")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("AadhaarOfflineKYC", "onActivityResult " + requestCode);

        switch (requestCode) {
            case IN_APP_BROWSER_REQUEST_CODE:
                // onDownloadFinish is reported before the path is resolved, so it fires even when
                // the file turns out not to exist.
                if (resultCode == RESULT_OK && data != null) {
                    if (eventsCallback != null) {
                        eventsCallback.onDownloadFinish();
                    }
                    Uri uri = data.getData();
                    if (uri != null) {
                        String filePath = FileUtils.getPath(this, uri);
                        Log.d("AadhaarOfflineKYC", "file uri " + filePath);
                        // Get the file instance
                        File file = new File(filePath);

                        attachedFile = onFileAttached(file);
                        if (attachedFile != null) {
                            ivDownload.setImageResource(R.drawable.ic_green_tick);
                            download.setAlpha(0.55f);
                            attach.setAlpha(0.55f);
                        }
                    }
                }
                break;
            case ATTACH_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String filePath = FileUtils.getPath(this, uri);
                        Log.d("AadhaarOfflineKYC", "file uri " + filePath);
                        // Get the file instance
                        File file = new File(filePath);

                        // A non-zip pick shows a toast and returns, leaving any earlier
                        // attachedFile unchanged; only this branch reports onFileAttached, and
                        // only for a file that exists.
                        if (!file.getName().endsWith(".zip")) {
                            Toast.makeText(this, "Please pick a valid offline aadhaar zip file.",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        attachedFile = onFileAttached(file);
                        if (attachedFile != null) {
                            ivDownload.setImageResource(R.drawable.ic_green_tick);
                            attach.setAlpha(0.55f);
                            download.setAlpha(0.55f);
                            if (eventsCallback != null) {
                                eventsCallback.onFileAttached();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns the file when it is non-null and exists, after showing its name in green, resetting
     * the share-code tick to orange and focusing the code field; otherwise it shows the
     * not-attached text in red and returns null, which callers store, so a failed attach also
     * clears attachedFile.
     */
    private File onFileAttached(@Nullable File file) {
        tvZipPath.setVisibility(View.VISIBLE);
        if (file != null && file.exists()) {
            String fileName = file.getName();
            tvZipPath.setText(fileName);
            tvZipPath.setTextColor(Color.parseColor("#336600"));
            ivShareCode.setImageResource(R.drawable.ic_orange_tick);
            etShareCode.setEnabled(true);
            etShareCode.requestFocus();
            Log.d("AadhaarOfflineKYC", "onFileAttached " + fileName);
            return file;
        } else {
            tvZipPath.setText(getString(R.string.file_not_attached));
            Log.d("AadhaarOfflineKYC", "onFileAttached :: file does not exist");
            tvZipPath.setTextColor(Color.RED);
        }
        return null;
    }

    @SuppressLint("SdCardPath")
    @SuppressWarnings("ConstantConditions")
    private void openDownloads() {
        // Builds a generic openable-content request for zip files, with its data set to a Uri
        // parsed from the Downloads path.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Uri downloadUrl = Uri.parse(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath());
        intent.setDataAndType(downloadUrl, "application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Action string of a vendor file picker; it is offered only if an installed activity
        // resolves it.
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When the vendor picker resolves, the chooser leads with it and lists the generic request
        // as an initial intent; otherwise the chooser wraps the generic request alone.
        if (getPackageManager().resolveActivity(sIntent, 0) != null) {
            chooserIntent = Intent.createChooser(sIntent, "Select document");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
        } else {
            chooserIntent = Intent.createChooser(intent, "Select document");
        }

        try {
            // The picked file comes back through onActivityResult under ATTACH_REQUEST_CODE; with
            // no handler, a toast is shown and nothing else happens.
            startActivityForResult(chooserIntent, ATTACH_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No File manager found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar up arrow goes through onBackPressed, so it is reported as a cancellation
            // too.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press reports USER_CANCELLED, including after a file and share code are
        // filled in, since submit leaves through finish rather than this method.
        super.onBackPressed();
        if (eventsCallback != null) {
            eventsCallback.onError(AOKYCError.USER_CANCELLED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart is paired with unbinding in onStop, so the custom tabs service is
        // held only while this screen is visible.
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
        // The observer stops when the activity is finishing, or is being re-created after a
        // rotation, whose onCreate starts a new one. It keeps watching while the custom tab
        // covers this screen and onStop runs without finishing.
        if ((isFinishing() || isChangingConfigurations()) && observer != null) {
            observer.stopWatching();
        }
    }

    private void launchUrlInCustomTab(String url) {
        // Invalid URLs are ignored; any exception while opening the tab is printed and not
        // rethrown, so the screen stays as it was.
        if (URLUtil.isValidUrl(url)) {
            try {
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.aok_colorPrimary));
                intentBuilder.addDefaultShareMenuItem();
                intentBuilder.setShowTitle(true);
                CustomTabActivityHelper.openCustomTab(this, intentBuilder.build(), Uri.parse(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view does nothing; otherwise the keyboard is hidden using the view's window
        // token.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
