package com.obmenex.devicemanagement.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.util.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Realtime, history, status and config rows of each device code, in that code's key layout, parsed
 * by DeviceUtils and read back from the database. Row spec tokens: "C2-9" sets C2..C9 to 2..9,
 * "C18=R" / "UT=R" sets a timestamp (R realtime, H history, S status), "TV=21.5" a literal.
 * Expectations are "field=value" on the row's bean; "p:" reads the device's parameter row instead.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest {
    private static final String REAL = "2024-01-02 03:04:05", HISTORY = "2024-01-03 04:05:06", STATUS = "2024-01-04 05:06:07";

    // code, realtime row, expected; history row, expected; status row, expected; config row (hasConfigRequest devices only), expected
    private static final String[][] CASES = {
            {"0257", "C2-5 UT=R", "TV=2 TL=3 TSV=4 RTS=5 UT=R",
                    "C1=H C2-5", "TV=2 TL=3 TSV=4 RTS=5 UT=H",
                    "TE=1 HT=0 TO=1 SO=0 LO=1 STO=1 RS=1 NCS=0 UT=S", "TE=1 HT=0 hszt=1 SO=0 LO=1 STO=1 RS=1 UT=S",
                    "TempU=℃ TimeU=0 MaxWD=100 MinWD=-10 MTB=1", "TempU=℃ TimeU=0 MaxWD=100 MinWD=-10 MTB=1"},
            {"0258", "C1-10 C11=R", "TV=6 TL=7 TSV=8 RTS=9 RS=10 UT=R p:TempU=1 p:TimeU=2 p:MTB=3 p:MaxWD=4 p:MinWD=5",
                    "C1=H C2-11", "TV=7 TL=8 TSV=9 RTS=10 RS=11 UT=H p:TempU=2 p:TimeU=3 p:MTB=4 p:MaxWD=5 p:MinWD=6",
                    "C1-7 C8=S", "TE=1 HT=2 LT=3 LWL=4 HWL=5 GS=6 heating=7 UT=S", null, null},
            {"4353", "C1-17 C18=R", "TV=1 TSV=2 real_data1=3 set_data3=8 TL=9 mode=11 zq=16 ds=17 UT=R",
                    "C1=H C2-18", "TV=2 TSV=3 real_data1=4 set_data3=9 TL=10 mode=12 zq=17 ds=18 UT=H",
                    "C1-23 C24=S", "HT=1 LT=2 hjwdyc=3 LWL=11 GS=16 co2kq=21 RS=22 NCS=23 UT=S",
                    "C1-18", "TempU=1 gzdU=2 MTB=5 MaxWD=9 MinWD=10 maxZWD=15 appointTime=18"},
            {"0273", "TV=2 TL=3 TSV=4 RTS=5 CS=6 CC=7 TS=8 TC=9 UT=R", "TV=2 TL=3 TSV=4 RTS=5 current_ds=6 current_zq=7 ds=8 zq=9 UT=R",
                    "C1=H C2-9", "TV=2 TL=3 TSV=4 RTS=5 current_ds=6 current_zq=7 ds=8 zq=9 UT=H",
                    "TE=0 HT=1 TO=1 FO=1 STO=0 RS=1 UT=S", "TE=0 HT=1 hszt=1 FO=1 STO=0 RS=1 UT=S",
                    "TempU=℃ TimeU=1 MaxWD=80 MinWD=5 MTB=10", "TempU=℃ TimeU=1 MaxWD=80 MinWD=5 MTB=10"},
            {"no5125", "C2-9 UT=R", "real_data1=2 TV=3 real_data2=4 TSV=6 set_data2=7 TL=8 RTS=9 UT=R",
                    "C1=H C2-9", "real_data1=2 TV=3 real_data3=5 TSV=6 TL=8 RTS=9 UT=H",
                    "C1-4 C24=S", "TE=1 HT=2 LT=3 GS=4 UT=S",
                    "C1-18", "TempU=1 gzdU=2 co2U=4 MTB=5 MaxWD=9 MinWD=10 minZWD=16 appointTime=18"},
            {"0256", "C2-5 UT=R", "TV=2 TL=3 TSV=4 RTS=5 UT=R",
                    "C1=H C2-5", "TV=2 TL=3 TSV=4 RTS=5 UT=H",
                    "TE=1 GS=1 HWL=0 RS=1 NCS=0 UT=S", "TE=1 GS=1 HWL=0 RS=1 NCS=0 UT=S",
                    "TempU=℉ TimeU=0 MaxWD=300 MinWD=-20 MTB=1", "TempU=℉ TimeU=0 MaxWD=300 MinWD=-20 MTB=1"},
            {"4608", "C1-15 C16=R", "TV=10 real_data1=11 TL=12 TSV=13 set_data1=14 RTS=15 UT=R p:TempU=1 p:co2U=2 p:TimeU=3 p:MaxWD=6 p:minCo2=9",
                    "C1=H C2-16", "TV=11 real_data1=12 TL=13 TSV=14 set_data1=15 RTS=16 UT=H p:TempU=2 p:co2U=3 p:TimeU=4 p:MaxWD=7 p:minCo2=10",
                    "C1-15 C16=S", "TE=1 mwyc=2 HT=4 qnd=8 GS=9 STO=12 LO=13 RS=14 UT=S", null, null},
            {"0272", "TV=21.5 TL=3 TSV=30 RTS=60 C11=R", "TV=21.5 TL=3 TSV=30 RTS=60 UT=R",
                    "C1=H C2-11", "TV=2 TL=3 real_data1=4 TSV=5 RTS=6 current_ds=7 ds=9 zq=10 mode=11 UT=H",
                    "TE=1 HT=1 RS=1 C17=S", "TE=1 HT=1 RS=1 UT=S",
                    "C1-18", "TempU=1 zwdU=3 MTB=5 MaxWD=9 MinWD=10 maxSD=11 appointTime=18"},
            {"4352", "C1-14 C15=R", "TV=1 TSV=2 real_data1=3 set_data2=6 TL=7 RTS=8 state=9 mode=10 ds=13 zq=14 UT=R",
                    "C1=H C2-15", "TV=2 TSV=3 real_data1=4 set_data2=7 TL=8 RTS=9 state=10 mode=13 ds=14 zq=15 UT=H",
                    "C1-14 C15=S", "TE=1 HT=2 sdTE=4 highTempP=7 waterTE=11 LWL=12 RS=13 NCS=14 UT=S",
                    "C1-8", "MaxWD=1 MinWD=2 maxGZD=3 minGZD=4 TempU=5 gzdU=6 appointTime=8"},
            {"no5377", "C1-10 C11=R", "TV=1 TL=2 real_data1=3 TSV=4 RTS=5 current_ds=6 ds=8 mode=10 UT=R",
                    "C1=H C2-11", "TV=2 TL=3 real_data1=4 TSV=5 RTS=6 current_ds=7 ds=9 mode=11 UT=H",
                    "C1-16 C17=S", "TE=1 FT=4 lowPress=7 signal2=10 loop=11 stir=12 RS=15 NCS=16 UT=S",
                    "C1-5", "TempU=1 TimeU=2 MaxWD=3 MinWD=4 MTB=5"},
            {"4354", "C1-20 C21=R", "TV=6 TSV=7 real_data1=8 set_data2=11 TL=13 RTS=14 state=15 mode=18 zq=20 UT=R p:MaxWD=1 p:selectGZD=3 p:gzdU=5 p:TimeU=12",
                    "C1=H C2-21", "TV=7 TSV=8 real_data1=9 set_data2=12 TL=14 RTS=15 state=16 mode=19 zq=21 UT=H p:MaxWD=2 p:selectGZD=4 p:gzdU=6 p:TimeU=13",
                    "C1-11 C12=S", "HT=1 LT=2 sdspcbj=3 lowTempP=6 GS=7 waterTE=8 LWL=9 RS=10 UT=S", null, null},
            {"0274", "C1-15 C16=R", "TV=6 TSV=7 TL=8 RTS=9 state=10 mode=11 current_ds=12 RS=13 ds=15 UT=R p:TempU=1 p:TimeU=2 p:MTB=3 p:MaxWD=4 p:appointTime=14",
                    "C1=H C2-16", "TV=7 TSV=8 TL=9 RTS=10 state=11 mode=12 current_ds=13 RS=14 ds=16 UT=H p:TempU=2 p:TimeU=3 p:MTB=4 p:MaxWD=5 p:appointTime=15",
                    "C1-6 C7=S", "TE=1 HT=2 LT=3 GS=4 LWL=5 HWL=6 UT=S", null, null},
    };

    @Test
    public void eachCodeStoresItsRowsInTheRightFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View details = LayoutInflater.from(context).inflate(R.layout.fragment_details, null);
        for (String[] c : CASES) {
            Device device = new Device();
            device.setDevid("dev-" + c[0]);
            device.setDevcode(c[0]);
            device.setStationnum("7");
            assertTrue(DeviceUtils.saveDevice(device));
            String id = String.valueOf(device.getId());

            assertTrue(c[0], DeviceUtils.parseDeviceData(row(c[1]), device));
            check(c[0] + " realtime", c[2], DeviceUtils.findLatestDeviceData(id), id);
            assertTrue(c[0], DeviceUtils.parseHistoryData(row(c[3]), device));
            DeviceData latest = DeviceUtils.findLatestDeviceData(id);
            check(c[0] + " history", c[4], latest, id);
            assertTrue(c[0], DeviceUtils.parseStatusData(row(c[5]), device));
            check(c[0] + " status", c[6], DeviceUtils.findLatestDeviceStatus(id), id);
            assertEquals(c[0], c[7] != null, DeviceUtils.hasConfigRequest(device));
            if (c[7] != null) {
                DeviceUtils.parseParamData(row(c[7]), device);
                check(c[0] + " config", c[8], DeviceUtils.findLatestDeviceParam(id), id);
            }

            // The detail rows and the HTML list show the stored reading through the code's helper.
            DeviceUtils.fillDeviceView(context, details, device);
            assertTrue(c[0], ((TextView) details.findViewById(R.id.row6)).getText().toString().startsWith(String.valueOf(latest.getTV())));
            String html = DeviceUtils.buildDeviceInfoHtml(context, device);
            assertEquals(c[0], !c[0].startsWith("no"), html.contains(context.getString(R.string.display_temp)));
        }
    }

    @Test
    public void rowsWithoutAParsableTimeAreKeptInMemoryOnly() throws Exception {
        Device device = new Device();
        device.setDevid("dev-no-time");
        device.setDevcode("0256");
        assertTrue(DeviceUtils.saveDevice(device));
        String id = String.valueOf(device.getId());
        assertFalse(DeviceUtils.parseDeviceData(row("C2-5"), device));
        assertEquals(2f, device.getCurrentDeviceData().getTV(), 0f);
        assertNull(DeviceUtils.findLatestDeviceData(id));
        assertFalse(DeviceUtils.parseStatusData(row("TE=1 UT=2024-01-04"), device));
        assertEquals("1", device.getCurrentDeviceStatus().getTE());
        assertNull(DeviceUtils.findLatestDeviceStatus(id));
    }

    private static JSONObject row(String spec) throws Exception {
        JSONObject json = new JSONObject();
        for (String token : spec.split(" ")) {
            String[] kv = token.split("=");
            if (kv.length == 2) {
                json.put(kv[0], time(kv[1]));
            } else {
                String[] range = token.substring(1).split("-");
                int last = Integer.parseInt(range[range.length - 1]);
                for (int n = Integer.parseInt(range[0]); n <= last; n++) {
                    json.put("C" + n, String.valueOf(n));
                }
            }
        }
        return json;
    }

    private static String time(String v) {
        return "R".equals(v) ? REAL : "H".equals(v) ? HISTORY : "S".equals(v) ? STATUS : v;
    }

    private static void check(String what, String expected, Object bean, String id) throws Exception {
        for (String token : expected.split(" ")) {
            Object target = token.startsWith("p:") ? DeviceUtils.findLatestDeviceParam(id) : bean;
            String[] kv = token.replace("p:", "").split("=");
            Field f = target.getClass().getDeclaredField(kv[0]);
            f.setAccessible(true);
            Object v = f.get(target);
            String actual = v instanceof Date ? DeviceUtils.dateFormat.format((Date) v)
                    : v instanceof Float ? String.valueOf(v).replaceAll("\\.0$", "") : String.valueOf(v);
            assertEquals(what + " " + kv[0], time(kv[1]), actual);
        }
    }
}
