package com.obmenex.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The settings screens, opened with the extra the details screens put, sending WriteData frames to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.listDevices("demo");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Backend.stop();
    }

    private <T extends Activity> T open(Class<T> screen, Device d) {
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("devid", d.getDevid())).setup();
        controller = c;
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    private static String hint(Activity a, int id) {
        return String.valueOf(((TextInputLayout) a.findViewById(id)).getHint());
    }

    /** Clicks OK on the form and waits for the result dialog with the given title; returns its message. */
    private static String submit(Activity a, final String title) throws Exception {
        a.findViewById(R.id.action_sure_button).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** The frame the stand-in accepted, without its two CRC bytes (checked here). */
    private static byte[] written(Device d) {
        assertEquals(1, Backend.server.writes(d.getDevid()).size());
        byte[] frame = Backend.server.writes(d.getDevid()).get(0);
        return Arrays.copyOf(frame, frame.length - 2);
    }

    @Test
    public void setDataPrefillsChecksRangesAndSendsTheFrame() throws Exception {
        Device d = DataScreensTest.device("D0256A01");
        DeviceUtils.parseDeviceData(DataScreensTest.row(d, "R"), d);
        DeviceUtils.parseParamData(DataScreensTest.row(d, "C"), d);
        SetdataActivity a = open(SetdataActivity.class, d);
        assertEquals("37.0", text(a, R.id.setdata1));
        assertEquals("600", text(a, R.id.setdata2));
        assertEquals(a.getString(R.string.display_tempset) + "(℃) [ 5.0 - 65.0 ]", hint(a, R.id.setdata1Layout));
        assertEquals(View.GONE, a.findViewById(R.id.setdata3Layout).getVisibility());

        set(a, R.id.setdata1, "70");
        a.findViewById(R.id.action_sure_button).performClick();
        assertEquals(a.getString(R.string.found_warn_section, a.getString(R.string.display_tempset), 5.0, 65.0), error(a, R.id.setdata1));
        set(a, R.id.setdata1, "40");
        set(a, R.id.setdata2, "");
        a.findViewById(R.id.action_sure_button).performClick();
        assertEquals(a.getString(R.string.found_warn_null, a.getString(R.string.display_timeset)), error(a, R.id.setdata2));
        assertTrue(Backend.server.writes(d.getDevid()).isEmpty());

        // The server refuses a frame for another station and its reason is shown.
        set(a, R.id.setdata2, "120");
        d.setStationnum("9");
        assertEquals(a.getString(R.string.reason, "修改失败"), submit(a, a.getString(R.string.send_failed, a.getString(R.string.set_data))));
        d.setStationnum("1");
        submit(a, a.getString(R.string.successfully, a.getString(R.string.set_data)));
        // Register 9: temperature x10 (MTB 10), then time.
        assertArrayEquals(new byte[]{1, 0x10, 0, 9, 0, 2, 4, 1, (byte) 0x90, 0, 120}, written(d));
        assertTrue(a.isFinishing());

        // A 4352 form as filled from the device's data is sent unchanged, its set time as hours and minutes.
        controller.pause().stop().destroy();
        d = DataScreensTest.device("D4352A07");
        DeviceUtils.parseDeviceData(DataScreensTest.row(d, "R"), d);
        DeviceUtils.parseParamData(DataScreensTest.row(d, "C"), d);
        a = open(SetdataActivity.class, d);
        assertEquals("24:00", text(a, R.id.setdata2));
        submit(a, a.getString(R.string.successfully, a.getString(R.string.set_data)));
        // Register 178 (mode 0): temperature x10, humidity x10, illuminance, hours, minutes.
        assertArrayEquals(new byte[]{7, 0x10, 0, (byte) 178, 0, 5, 10, 0, (byte) 250, 2, 88, 0, 2, 0, 24, 0, 0}, written(d));

        // A 4354 form as filled, segment 2: five registers from 0x16 + 5, the fifth sent as zero.
        controller.pause().stop().destroy();
        d = DataScreensTest.device("D4354A09");
        DeviceUtils.parseDeviceData(DataScreensTest.row(d, "R"), d);
        a = open(SetdataActivity.class, d);
        ((Spinner) a.findViewById(R.id.selectdata1)).setSelection(1);
        submit(a, a.getString(R.string.successfully, a.getString(R.string.set_data)));
        assertArrayEquals(new byte[]{9, 0x10, 0, 0x16 + 5, 0, 5, 10, 0, (byte) 200, 2, (byte) 188, 0, 3, 2, (byte) 208, 0, 0}, written(d));
    }

    @Test
    public void setZqDsRefusesOutOfRangeAndSendsPeriodAndSegments() throws Exception {
        Device d = DataScreensTest.device("D0273A05");
        DeviceUtils.parseDeviceData(DataScreensTest.row(d, "R"), d);
        SetZqDsActivity a = open(SetZqDsActivity.class, d);
        assertEquals("3", text(a, R.id.setzq));
        assertEquals("4", text(a, R.id.setds));
        assertEquals(a.getString(R.string.total_period), hint(a, R.id.zqLayout));

        set(a, R.id.setzq, "100");
        a.findViewById(R.id.action_sure_button).performClick();
        assertEquals(a.getString(R.string.found_warn_section, a.getString(R.string.total_period), 0, 99), error(a, R.id.setzq));
        assertTrue(Backend.server.writes(d.getDevid()).isEmpty());

        set(a, R.id.setzq, "5");
        set(a, R.id.setds, "6");
        submit(a, a.getString(R.string.successfully, a.getString(R.string.set_parameter, a.getString(R.string.set_zqds))));
        // Register 13: segments, then period.
        assertArrayEquals(new byte[]{5, 0x10, 0, 13, 0, 2, 4, 0, 6, 0, 5}, written(d));
    }

    @Test
    public void setModeFillsTheSpinnerForTheCodeAndSendsTheChosenMode() throws Exception {
        Device d = DataScreensTest.device("D4352A07");
        DeviceUtils.parseDeviceData(DataScreensTest.row(d, "R"), d);
        // The details screen (in the app's language) shows the device and its mode name before its menu opens this screen.
        DeviceUtils.buildDeviceInfoHtml(AppLog.applyLocale(RuntimeEnvironment.getApplication(), App.language), d);
        SetModeActivity a = open(SetModeActivity.class, d);
        Spinner spinner = a.findViewById(R.id.selectdata1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals(DeviceUtils.getShortModeName(a, "1"), spinner.getItemAtPosition(1));
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        submit(a, a.getString(R.string.successfully, a.getString(R.string.set_mode)));
        // Write single register 20 with the mode.
        assertArrayEquals(new byte[]{7, 6, 0, 20, 0, 1}, written(d));
    }

    @Test
    public void intervalDialogTakesADigitTypedOverTheSelectedValue() {
        controller = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("device_id", "D0256A01")).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.button_set_time);
        EditText time = ShadowAlertDialog.getLatestDialog().findViewById(R.id.time);
        time.setText("1000");
        // All four digits selected and "5" typed over them.
        time.getText().replace(0, 4, "5");
        assertEquals("5", time.getText().toString());
    }
}
