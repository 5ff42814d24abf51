/*
 * Drives AOKLandingActivity under Robolectric and checks which host events each user action
 * produces, through a proxy callback that logs every call. Each test starts from openScreen, which
 * launches the screen from a plain host activity; calling openScreen again inside a test gives a
 * fresh screen while the shared event log keeps growing. Helpers click views and then drain the
 * main looper, and read tick drawables back by resource id. Storage permission, browser packages,
 * the permission editor and the manufacturer are faked per test through Robolectric shadows.
 */
package com.dravezo.aadhaarofflinekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dravezo.aadhaarofflinekyc.activities.AOKLandingActivity;
import com.dravezo.aadhaarofflinekyc.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AOKLandingActivityTest {

    private static final String UIDAI_URL = "https://resident.uidai.gov.in/offline-kyc#aadhaar-number";

    /** The callback's calls, as "name" or "name[args]". */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback method returns void, so the handler can return null. args is null for
     * no-argument methods, giving entries like "onDownloadClicked", while onError(FILE_NOT_FOUND)
     * logs "onError[FILE_NOT_FOUND]" and onSubmit logs the file path and code inside the brackets.
     */
    private final AadhaarOfflineKYCManager.AadhaarOfflineEventsCallback callback =
            (AadhaarOfflineKYCManager.AadhaarOfflineEventsCallback) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class<?>[]{AadhaarOfflineKYCManager.AadhaarOfflineEventsCallback.class},
                    (proxy, method, args) -> {
                        events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return null;
                    });
    private Activity host;
    private ActivityController<AOKLandingActivity> controller;
    private AOKLandingActivity screen;

    /**
     * startLandingActivity is expected to start the screen from the host, so the intent left on
     * the host's shadow builds the controller; setup runs create, start and resume before any test
     * touches the screen.
     */
    @Before
    public void openScreen() {
        host = Robolectric.setupActivity(Activity.class);
        AOKLandingActivity.startLandingActivity(host, callback);
        controller = Robolectric.buildActivity(AOKLandingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /**
     * Idling the main looper lets work posted by the click, such as showing a dialog fragment,
     * finish before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drawables are compared by the resource they were inflated from, so the tick state reads as
     * ic_orange_tick, ic_green_tick or ic_grey_tick.
     */
    private int tick(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private TextView attachedText() {
        return screen.findViewById(R.id.attached_text_view);
    }

    /**
     * createNewFile returns false when the file already exists, so reusing a name within one test
     * fails here; the name need not end in .zip.
     */
    private File zip(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Only the package name is filled in, which is enough for the shadow package manager to treat
     * the intent as resolvable.
     */
    private static ResolveInfo activity(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startLandingActivityOpensTheScreenAndRefusesNullArguments() {
        assertEquals(screen.getString(R.string.landing_screen_title),
                ((TextView) screen.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(ContextCompat.getColor(screen, R.color.aok_colorPrimary), screen.getWindow().getStatusBarColor());
        View submit = screen.findViewById(R.id.submit_button);
        // A fresh screen has no share code and no file, so submit starts disabled and dimmed, and
        // the download step shows the orange tick.
        assertFalse(submit.isEnabled());
        assertEquals(0.55f, submit.getAlpha(), 0f);
        assertEquals(R.drawable.ic_orange_tick, tick(R.id.download_image_view));

        // Both null arguments are rejected with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> AOKLandingActivity.startLandingActivity(null, callback));
        assertThrows(UnsupportedOperationException.class, () -> AOKLandingActivity.startLandingActivity(host, null));
    }

    @Test
    public void typingTheShareCodeUpdatesTickSubmitAndKeyboard() {
        EditText code = screen.findViewById(R.id.share_code_edit_text);
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(InputMethodManager.class);
        imm.showSoftInput(code, 0);

        // One character leaves the code incomplete: orange tick, submit still disabled, and no
        // callback.
        code.setText("A");
        assertEquals(R.drawable.ic_orange_tick, tick(R.id.share_code_image_view));
        assertFalse(screen.findViewById(R.id.submit_button).isEnabled());

        // Input is capped at four characters, so "AB12X" becomes "AB12"; a full code turns the
        // tick green, enables submit, hides the keyboard and fires onShareCodeEntered once.
        code.setText("AB12X");
        assertEquals("AB12", code.getText().toString());
        assertEquals(R.drawable.ic_green_tick, tick(R.id.share_code_image_view));
        assertTrue(screen.findViewById(R.id.submit_button).isEnabled());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Clearing the field greys the tick and reports onShareCodeCleared, so the log holds
        // exactly those two events.
        code.setText("");
        assertEquals(R.drawable.ic_grey_tick, tick(R.id.share_code_image_view));
        assertEquals(Arrays.asList("onShareCodeEntered", "onShareCodeCleared"), events);
    }

    @Test
    public void downloadAndAttachWithoutStoragePermissionReportAndClose() {
        // Without WRITE_EXTERNAL_STORAGE the screen reports the error and finishes instead of
        // opening the browser or a picker.
        click(R.id.download_button);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        openScreen();
        click(R.id.attach_file_button);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(Arrays.asList("onError[STORAGE_PERMISSION_NOT_GRANTED]",
                "onError[STORAGE_PERMISSION_NOT_GRANTED]"), events);
    }

    @Test
    public void downloadOpensTheUidaiPageInACustomTab() {
        grantStorage();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Deleting the Downloads folder first shows that the download step recreates it before
        // opening the tab.
        assertTrue(downloads.delete());

        click(R.id.download_button);

        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AOKLandingActivity.IN_APP_BROWSER_REQUEST_CODE, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse(UIDAI_URL), started.intent.getData());
        // This is the extra openCustomTab adds, naming KeepAliveService inside this app so the
        // browser can bind it.
        Intent keepAlive = started.intent.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE");
        assertEquals("com.dravezo.aadhaarofflinekyc.utils.KeepAliveService", keepAlive.getComponent().getClassName());
        assertTrue(downloads.isDirectory());
        assertEquals(Arrays.asList("onDownloadClicked"), events);
    }

    @Test
    public void customTabsServiceIsBoundOnStartUnboundOnStopAndOpensTheTab() {
        // A fake browser handles VIEW for http links and offers a custom tabs connection service,
        // so CustomTabsClient.getPackageName finds it and binding succeeds.
        String browser = "com.example.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity(browser));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = browser;
        service.serviceInfo.name = "TabsService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(browser, "TabsService"), new Binder());

        // Binding is expected on start, but setup ran onStart before the fakes existed, so a stop
        // and restart is needed to see exactly one bound connection.
        controller.pause().stop().restart();
        List<?> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());

        grantStorage();
        click(R.id.download_button);
        // With a custom tabs browser present, openCustomTab pins the tab intent to that browser's
        // package.
        assertEquals(browser, shadowOf(screen).getNextStartedActivityForResult().intent.getPackage());

        controller.stop();
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void onXiaomiTheBackgroundStartDialogComesFirstUntilSettingsIsChosen() {
        // Setting the manufacturer MIPermissionUtils checks and making its permission editor
        // resolvable lets getPermissionManagerIntent return an intent, which brings up the
        // background-start dialog.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("miui.intent.action.APP_PERM_EDITOR"), activity("com.miui.securitycenter"));
        grantStorage();

        click(R.id.download_button);
        // Rotating while the dialog shows: the fragment manager re-creates it.
        screen = controller.recreate().get();
        // Recreation also logs onShareCodeCleared, which is why it sits between the first and
        // second download clicks in the expected list.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("StartInBackgroundDialog"));
        click(R.id.download_button);
        // While the dialog shows nothing is started; only Proceed opens the page, logging
        // onAutoStartProceedClicked after the popup and download events.
        assertNull(shadowOf(screen).getNextStartedActivity());
        clickInDialog(R.id.tv_proceed);
        assertEquals(Uri.parse(UIDAI_URL), shadowOf(screen).getNextStartedActivity().getData());

        click(R.id.download_button);
        // Choosing Settings starts the permission editor for a result under request code 1011,
        // with this app's package as extra_pkgname.
        clickInDialog(R.id.tv_settings);
        IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1011, settings.requestCode);
        assertEquals("miui.intent.action.APP_PERM_EDITOR", settings.intent.getAction());
        assertEquals(screen.getPackageName(), settings.intent.getStringExtra("extra_pkgname"));

        // Once Settings has been chosen the dialog no longer appears: the click opens the page
        // directly and logs only onDownloadClicked.
        click(R.id.download_button);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("StartInBackgroundDialog"));
        assertEquals(Uri.parse(UIDAI_URL), shadowOf(screen).getNextStartedActivity().getData());
        assertEquals(Arrays.asList("onAutoStartPopUp", "onDownloadClicked", "onShareCodeCleared",
                "onAutoStartPopUp", "onDownloadClicked", "onAutoStartProceedClicked",
                "onAutoStartPopUp", "onDownloadClicked", "onAutoStartSettingsClicked", "onDownloadClicked"), events);
    }

    /**
     * Fails the test unless the dialog is showing, so a click never lands on a dismissed dialog.
     */
    private void clickInDialog(int id) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("StartInBackgroundDialog");
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFinishedDownloadInTheDownloadsFolderIsAttached() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // No permission is granted here. notes.zip must be ignored, so only the file named like
        // the offline archive counts.
        assertTrue(new File(downloads, "notes.zip").createNewFile());
        File zip = new File(downloads, "offlineaadhaar20261218.zip");
        assertTrue(zip.createNewFile());
        // Folder events arrive on the observer's own thread, so the loop polls up to 250 times at
        // 20 ms, about five seconds, idling the main looper each time, and stops at the first
        // logged callback.
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("onDownloadFinish"), events);
        assertEquals(zip + " was saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(zip.getName(), attachedText().getText().toString());
        assertEquals(Color.parseColor("#336600"), attachedText().getCurrentTextColor());
        assertEquals(R.drawable.ic_green_tick, tick(R.id.download_image_view));
        // The file also travels as a relaunch intent under FILE_DATA with FLAG_ACTIVITY_CLEAR_TOP,
        // the same extra the submit test feeds through newIntent.
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(zip, relaunch.getSerializableExtra("FILE_DATA"));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void attachStartsAZipChooserAndTakesOnlyExistingZips() throws Exception {
        grantStorage();
        click(R.id.attach_file_button);
        // The picker is a chooser under request code 101 wrapping a GET_CONTENT intent for
        // application/zip.
        IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/zip", pick.getType());

        File zip = zip("kyc.zip");
        // A file uri to an existing .zip is attached by name and turns the download tick green.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("kyc.zip", attachedText().getText().toString());
        assertEquals(R.drawable.ic_green_tick, tick(R.id.download_image_view));

        // A file without the .zip ending is refused with a toast, and the earlier attachment
        // stays.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip("notes.txt"))));
        assertEquals("Please pick a valid offline aadhaar zip file.", ShadowToast.getTextOfLatestToast());
        assertEquals("kyc.zip", attachedText().getText().toString());

        // A .zip that does not exist resets the text to file_not_attached in red; only the first
        // result fired onFileAttached.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(zip.getParent(), "gone.zip"))));
        assertEquals(screen.getString(R.string.file_not_attached), attachedText().getText().toString());
        assertEquals(Color.RED, attachedText().getCurrentTextColor());
        assertEquals(Arrays.asList("onFileAttached"), events);

        // When a file manager's PICK_DATA action resolves, the chooser wraps that intent instead
        // and also carries initial intents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.sec.android.app.myfiles.PICK_DATA")
                .addCategory(Intent.CATEGORY_DEFAULT), activity("com.sec.android.app.myfiles"));
        click(R.id.attach_file_button);
        chooser = shadowOf(screen).getNextStartedActivityForResult();
        pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.sec.android.app.myfiles.PICK_DATA", pick.getAction());
        assertNotNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void aBrowserResultAttachesTheDownloadedZip() throws Exception {
        grantStorage();
        click(R.id.download_button);
        IntentForResult tab = shadowOf(screen).getNextStartedActivityForResult();
        // Clearing drops onDownloadClicked, so only the browser result's events are checked.
        events.clear();

        File zip = zip("offlineaadhaar1.zip");
        // A browser result whose data is a zip file attaches it the same way a finished download
        // in the folder does.
        shadowOf(screen).receiveResult(tab.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));

        assertEquals(Arrays.asList("onDownloadFinish"), events);
        assertEquals(zip.getName(), attachedText().getText().toString());
        assertEquals(Color.parseColor("#336600"), attachedText().getCurrentTextColor());
        assertEquals(R.drawable.ic_green_tick, tick(R.id.download_image_view));
    }

    @Test
    public void submitNeedsACodeAndAFileThenHandsBothOverAndCloses() throws Exception {
        EditText code = screen.findViewById(R.id.share_code_edit_text);
        // With no share code, submit sets an error on the field and keeps the screen open.
        click(R.id.submit_button);
        assertEquals("Please enter share code", code.getError().toString());
        assertFalse(screen.isFinishing());

        code.setText("AB12");
        // A code without an attached file reports FILE_NOT_FOUND and closes the screen.
        click(R.id.submit_button);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onShareCodeEntered", "onError[FILE_NOT_FOUND]"), events);

        openScreen();
        File zip = zip("offlineaadhaar2.zip");
        // Delivering FILE_DATA through newIntent attaches the file as the download observer's
        // relaunch would.
        controller.newIntent(new Intent(screen, AOKLandingActivity.class).putExtra("FILE_DATA", zip));
        ((EditText) screen.findViewById(R.id.share_code_edit_text)).setText("AB12");
        events.clear();
        click(R.id.submit_button);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onSubmit[" + zip + ", AB12]"), events);
    }

    @Test
    public void backAndTheUpArrowCancel() {
        // Back and the up arrow both count as cancellation: each reports USER_CANCELLED and
        // finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        openScreen();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onError[USER_CANCELLED]", "onError[USER_CANCELLED]"), events);
    }

    @Test
    public void getPathReadsFilePrimaryAndRawUris() {
        // A file uri returns its path unchanged; "primary:Download/a.zip" splits at the first
        // colon into a path under the external storage root; a raw: id drops its four-character
        // prefix.
        assertEquals("/sdcard/a.zip", FileUtils.getPath(app, Uri.parse("file:///sdcard/a.zip")));
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.zip", FileUtils.getPath(app,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.zip")));
        assertEquals("/storage/b.zip", FileUtils.getPath(app,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/storage/b.zip")));
    }
}
