package com.obmenex.devicemanagement.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Modbus frames each device code builds through DeviceUtils: station 7, function, register and
 * CRC-16 (low byte first) of the Base64 frame, and its reported size.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {
    // 2024-06-15 12:00 UTC: the same calendar date in every time zone.
    private static final long TIME = 1718452800000L;

    // code, start/stop "fn:reg", light "reg,altReg", mode "reg/names in the spinner", clock reg, set form "reg:size:time text", period "fn:reg"
    private static final String[][] CASES = {
            {"0257", "5:8", "6,7", null, null, "9:13:30", null},
            {"0258", "6:12", null, null, null, "10:13:30", null},
            {"4353", "5:21", null, "42/6", "37", "43:31:1:30", null},
            {"0273", "5:8", "6,7", null, null, "15:13:30", "16:13"},
            {"no5125", "5:17", null, null, null, null, null},
            {"0256", "5:6", null, null, null, "9:13:30", null},
            {"4608", "5:4110", "4109,4108", null, null, "14:15:30", null},
            {"0272", "5:13", null, null, null, "16:13:30", "16:13"},
            {"4352", "5:4108", null, "20/2", "21", "28:19:1:30", "16:26"},
            {"no5377", "5:14", null, "14/6", null, "17:15:1:30", "16:15"},
            {"4354", "5:4105", null, "19/3", null, "22:19:30", "16:20"},
            {"0274", "6:15", null, "22/6", "16", "23:13:30", "6:21"},
    };

    @Test
    public void eachCodeBuildsItsFrames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, TextInputLayout> layouts = new HashMap<>();
        // The mode name lists are filled on first use.
        DeviceUtils.getModeName(activity, "0");
        DeviceUtils.getShortModeName(activity, "0");
        DeviceUtils.getDayNightModeName(activity, "0");
        for (String[] c : CASES) {
            Device device = device(c[0]);
            Map<String, String> out = new HashMap<>();
            String[] start = c[1].split(":");
            assertTrue(c[0], DeviceUtils.buildStartStopCommand(device, true, out));
            int fn = Integer.parseInt(start[0]);
            byte[] b = frame(c[0] + " start", out, fn, Integer.parseInt(start[1]));
            assertEquals(c[0] + " on", fn == 5 ? "ff00" : "0001", String.format("%02x%02x", b[4], b[5]));

            assertEquals(c[0], c[2] != null, DeviceUtils.buildLightCommand(device, true, out));
            if (c[2] != null) {
                frame(c[0] + " light", out, 5, Integer.parseInt(c[2].split(",")[0]));
                assertTrue(DeviceUtils.buildSterilizeCommand(device, true, out));
                frame(c[0] + " light alt", out, 5, Integer.parseInt(c[2].split(",")[1]));
            }

            Map<String, EditText> inputs = new HashMap<>();
            // 4354 with no parameter record takes the illuminance 10 that its form shows as allowed.
            String[] values = {"25", c[5] == null ? "30" : c[5].split(":", 3)[2], "50", "4354".equals(c[0]) ? "10" : "0", "10", "1", "1"};
            for (int i = 0; i < values.length; i++) {
                inputs.put("setdata" + (i + 1), text(activity, values[i]));
            }
            inputs.put("setzq", text(activity, "2"));
            inputs.put("setds", text(activity, "3"));
            Map<String, Spinner> spinners = new HashMap<>();
            for (String key : new String[]{"selectdata1", "selectdata2"}) {
                Spinner spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, Arrays.asList("a", "b", "c")));
                spinners.put(key, spinner);
            }

            out.clear();
            assertEquals(c[0], c[5] != null, DeviceUtils.validateInputs(activity, device, inputs, layouts, out, spinners));
            if (c[5] != null) {
                String[] set = c[5].split(":");
                frame(c[0] + " set", out, 0x10, Integer.parseInt(set[0]));
                assertEquals(c[0] + " set size", set[1], out.get("size"));
                // A station above 127, valid on the bus up to 247, goes out as one unsigned byte.
                device.setStationnum("247");
                assertTrue(c[0], DeviceUtils.validateInputs(activity, device, inputs, layouts, out, spinners));
                assertEquals(c[0] + " station 247", (byte) 247, Base64.decode(out.get("data"), Base64.DEFAULT)[0]);
                device.setStationnum("7");
            }

            out.clear();
            assertEquals(c[0], c[6] != null, DeviceUtils.validateZqDsInputs(activity, device, inputs, layouts, out, spinners));
            if (c[6] != null) {
                frame(c[0] + " period", out, Integer.parseInt(c[6].split(":")[0]), Integer.parseInt(c[6].split(":")[1]));
            }

            DeviceUtils.bindSpinners(activity, device, spinners);
            spinners.get("selectdata1").setSelection(1);
            assertEquals(c[0], c[3] != null, DeviceUtils.buildModeCommand(device, spinners, out));
            if (c[3] != null) {
                String[] mode = c[3].split("/");
                assertEquals(c[0] + " mode names", Integer.parseInt(mode[1]), spinners.get("selectdata1").getAdapter().getCount());
                assertEquals(c[0] + " mode", 1, frame(c[0] + " mode", out, 6, Integer.parseInt(mode[0]))[5]);
            }

            assertEquals(c[0], c[4] != null, DeviceUtils.buildTimeSetCommand(device, TIME, out));
            if (c[4] != null) {
                b = frame(c[0] + " clock", out, 0x10, Integer.parseInt(c[4]));
                assertEquals(c[0] + " clock", "00050a07e80006000f", String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                        b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12]));
            }
        }
        Device lowTemp = device("no5377");
        Map<String, String> out = new HashMap<>();
        assertTrue(DeviceUtils.buildCycleCommand(lowTemp, true, out));
        frame("cycle", out, 5, 10);
        assertTrue(DeviceUtils.buildStirCommand(lowTemp, true, out));
        frame("stir", out, 5, 11);
    }

    @Test
    public void outOfRangeSetValueMarksTheField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, EditText> inputs = new HashMap<>();
        inputs.put("setdata1", text(activity, "40000"));
        inputs.put("setdata2", text(activity, "30"));
        Map<String, String> out = new HashMap<>();
        assertFalse(DeviceUtils.validateInputs(activity, device("0274"), inputs, new HashMap<String, TextInputLayout>(), out, new HashMap<String, Spinner>()));
        assertEquals(activity.getString(R.string.found_warn_section, activity.getString(R.string.display_tempset), -32767.0, 32768.0),
                inputs.get("setdata1").getError().toString());
        assertTrue(out.isEmpty());
    }

    private static Device device(String code) {
        Device device = new Device();
        device.setDevid("dev-" + code);
        device.setDevcode(code);
        device.setStationnum("7");
        return device;
    }

    private static EditText text(Activity activity, String value) {
        EditText editText = new EditText(activity);
        editText.setText(value);
        return editText;
    }

    /** Checks the frame in out and returns its bytes. */
    private static byte[] frame(String what, Map<String, String> out, int fn, int register) {
        byte[] b = Base64.decode(out.get("data"), Base64.DEFAULT);
        int n = b.length - 2;
        assertEquals(what + " size", String.valueOf(b.length), out.get("size"));
        assertEquals(what + " station", 7, b[0]);
        assertEquals(what + " function", fn, b[1]);
        assertEquals(what + " register", register, (b[2] & 0xFF) << 8 | b[3] & 0xFF);
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        assertEquals(what + " crc", crc, (b[n] & 0xFF) | (b[n + 1] & 0xFF) << 8);
        return b;
    }
}
