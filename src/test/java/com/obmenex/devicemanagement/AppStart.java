package com.obmenex.devicemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.obmenex.util.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.Socket;

import devserver.DeviceServer;

/**
 * Starts the app as the system would, on Robolectric (its host here), against the device-server stand-in on
 * DeviceService.HOST:PORT (where the app points by default; started here unless one answers there), and prints
 * what the first screen shows. Not a test: run it with mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(DeviceService.HOST, DeviceService.PORT), 500);
            System.out.println("Device server: already running on " + DeviceService.HOST + ":" + DeviceService.PORT);
        } catch (java.io.IOException e) {
            DeviceServer.start(DeviceService.PORT);
            System.out.println("Device server: stand-in started on " + DeviceService.HOST + ":" + DeviceService.PORT);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Launcher activity: " + launcher.name);
        System.out.println("Page loaded: " + shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
