package com.obmenex.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;

import com.obmenex.util.AppLog;
import com.obmenex.util.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipInputStream;

/** The login screen: its start (agreement, page, update check) and the page's mylogin bridge. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private final File apk = new File(new File(Environment.getExternalStorageDirectory(), AppLog.dirName), "update.apk");

    @Before
    public void setUp() throws Exception {
        App.language = "zh";
        Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // no update task left from an earlier screen: this start runs the update check
        ReflectionHelpers.setStaticField(H5LoginActivity.class, "downloader", null);
        // each test has its own external storage folder, but FileProvider keeps the roots it read first
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        Backend.stop();
        App.language = "zh";
    }

    private static String url(H5LoginActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static Intent waitForStarted(H5LoginActivity a) throws Exception {
        Intent[] started = new Intent[1];
        Backend.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void startShowsAgreementLoadsSavedLanguageAndInstallsNewerVersion() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("APP", 0);
        prefs.edit().putString("lang", "en").commit();
        app.onCreate();
        // as on Android 7 and later, a file:// URI handed to another app is refused
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
        H5LoginActivity a = Robolectric.setupActivity(H5LoginActivity.class);
        assertEquals("file:///android_asset/acmesoft/login_en.html", url(a));
        assertFalse(((WebView) a.findViewById(R.id.webView)).getSettings().getAllowUniversalAccessFromFileURLs());

        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.agreement), shadowOf(agreement).getTitle().toString());
        assertTrue(((TextView) agreement.findViewById(android.R.id.message)).getText().length() > 0);
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("agreement", false));

        // stand-in's version 101 > manifest's 100: the package is downloaded and offered for install
        Intent install = waitForStarted(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stand-in stamps its zip entry with the time of each request, so the entries are compared.
        try (ZipInputStream served = new ZipInputStream(new URL(DownloadTask.UPDATE_URL + "app.apk").openStream());
             ZipInputStream opened = new ZipInputStream(app.getContentResolver().openInputStream(install.getData()))) {
            assertEquals(served.getNextEntry().getName(), opened.getNextEntry().getName());
            assertArrayEquals(served.readAllBytes(), opened.readAllBytes());
        }

        prefs.edit().putBoolean("agreement", false).commit();
        H5LoginActivity b = Robolectric.setupActivity(H5LoginActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(b.isFinishing());
    }

    @Test
    public void failedUpdateDownloadOffersRetry() throws Exception {
        assertTrue(apk.mkdirs()); // the package cannot be written
        H5LoginActivity a = Robolectric.setupActivity(H5LoginActivity.class);
        Backend.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.dialog_downfailed_msg)));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error), shadowOf(failed).getTitle().toString());

        assertTrue(apk.delete());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, waitForStarted(a).getAction());
    }

    @Test
    public void loginChecksInputReportsWrongPasswordAndOpensListRemembering() throws Exception {
        ReflectionHelpers.setStaticField(H5LoginActivity.class, "downloader", new DownloadTask(null, null));
        H5LoginActivity a = Robolectric.setupActivity(H5LoginActivity.class);
        assertEquals(a.getString(R.string.error_field_required), a.attemptLogin("", "1234", true));
        assertEquals(a.getString(R.string.error_invalid_password), a.attemptLogin("demo", "123", true));
        assertEquals("", a.attemptLogin("demo", "9999", true));
        assertEquals(a.getString(R.string.error_waiting), a.attemptLogin("demo", "1234", true));
        Backend.waitFor(() -> url(a).startsWith("javascript:"));
        assertEquals("javascript:callJS(\"密码不正确\")", url(a));
        assertFalse(UserSession.getInstance().isLoggedIn());

        assertEquals("", a.attemptLogin("demo", "1234", true));
        Backend.waitFor(a::isFinishing);
        assertEquals(H5MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demo", UserSession.getInstance().getUserId());

        UserSession.getInstance().clear();
        H5LoginActivity again = Robolectric.setupActivity(H5LoginActivity.class);
        assertEquals("demo", again.getUsername());
        assertEquals("1234", again.getPass());
        assertTrue(again.isRememberKey());
    }
}
