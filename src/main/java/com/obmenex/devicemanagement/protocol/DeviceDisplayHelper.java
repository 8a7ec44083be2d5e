/*
 * Shows, edits and encodes the settings of a device that has a temperature setpoint, a time
 * setpoint and numbered segments. Display and form methods look up the latest stored DeviceData
 * and DeviceParam records by device id, then render them as HTML list items, as TextView rows, or
 * as prefilled form fields. buildSetData reads the same form back through the keys "setdata1",
 * "setdata2" and "selectdata1", validates it, and packs it into a checksummed byte frame that is
 * written Base64-encoded into the caller's map. It also reads the spinner position that
 * fillSetForm populated. The static column maps are the only shared state; the put*Json methods
 * pass them to the inherited binder to copy JSON columns into the beans.
 */
package com.obmenex.devicemanagement.protocol;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.FormUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 可编程恒温控制器的显示与设置
public class DeviceDisplayHelper extends DeviceSettingForms {
    /**
     * Maps each column code to a DeviceData field name. The maps are passed to the inherited
     * bindJsonToObject.
     */
    public static final Map<String, String> dataKeys = new HashMap<>();
    /**
     * Reuses code C11, which dataKeys maps to mode, for the UT field, so putDataTimeJson reads
     * that column as a time instead.
     */
    public static final Map<String, String> dataTimeKeys;
    /**
     * Holds a single entry, C17 to UT.
     */
    public static final Map<String, String> statusKeys;
    /**
     * Covers C1 to C16 and C18 but not C17, which appears only in statusKeys; MinWD and MaxWD feed
     * the range hints and the validation limits in buildSetData.
     */
    public static final Map<String, String> paramKeys;
    static {
        // Runs during class initialization, so all four maps are complete before any static method
        // reads them; dataKeys was created at its declaration, the other three are created inside
        // this block.
        dataKeys.put("C2", "TV");
        dataKeys.put("C3", "TL");
        dataKeys.put("C4", "real_data1");
        dataKeys.put("C5", "TSV");
        dataKeys.put("C6", "RTS");
        dataKeys.put("C7", "current_ds");
        dataKeys.put("C8", "current_zq");
        dataKeys.put("C9", "ds");
        dataKeys.put("C10", "zq");
        dataKeys.put("C11", "mode");
        dataTimeKeys = new HashMap<String, String>();
        dataTimeKeys.put("C11", "UT");
        statusKeys = new HashMap<String, String>();
        statusKeys.put("C17", "UT");
        paramKeys = new HashMap<String, String>();
        paramKeys.put("C1", "TempU");
        paramKeys.put("C2", "gzdU");
        paramKeys.put("C3", "zwdU");
        paramKeys.put("C4", "co2U");
        paramKeys.put("C5", "MTB");
        paramKeys.put("C6", "sdTB");
        paramKeys.put("C7", "zwdTB");
        paramKeys.put("C8", "co2TB");
        paramKeys.put("C9", "MaxWD");
        paramKeys.put("C10", "MinWD");
        paramKeys.put("C11", "maxSD");
        paramKeys.put("C12", "minSD");
        paramKeys.put("C13", "maxGZD");
        paramKeys.put("C14", "minGZD");
        paramKeys.put("C15", "maxZWD");
        paramKeys.put("C16", "minZWD");
        paramKeys.put("C18", "appointTime");
    }

    // 填充设置表单（温度、时间、段号）
    public static void fillSetForm(Activity activity, Device device, Map<String, EditText> inputs, Map<String, TextInputLayout> layouts, Map<String, Spinner> selects) {
        // Each value starts empty, so with no parameter or data record the form shows blank fields
        // and bare unit brackets.
        String TSV = "", tempu = "", RTS = "", timeu = "";
        DeviceParam devparams = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if (devparams != null) {
            tempu = devparams.getTempU();
            timeu = devparams.getTimeU(activity);
        }
        DeviceData devdata = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        // ds becomes the highest zero-based segment index for the spinner: a stored ds of 4
        // becomes 3, giving four entries; a stored 0 stays 0, giving one; with no data record it
        // stays 1, giving two.
        int ds = 1;
        if (devdata != null) {
            TSV = devdata.getTSV();
            RTS = devdata.getRTS();
            ds = devdata.getDs();
            if (ds > 0) ds--;
        }
        // The keys read here must match those buildSetData reads back; a missing key makes get
        // return null and the setText call throws.
        EditText etSetData1 = inputs.get("setdata1");
        etSetData1.setText(TSV);
        etSetData1.setVisibility(View.VISIBLE);
        TextInputLayout textInputLayout = layouts.get("setdata1Layout");
        // The range appears only when parameters exist, e.g. unit C, min -10 and max 60 give "(C)
        // [ -10 - 60 ]" after the label.
        if (devparams != null)
            textInputLayout.setHint(activity.getString(R.string.display_tempset) + "(" + tempu + ") [ " + devparams.getMinWD() + " - " + devparams.getMaxWD() + " ]");
        else
            textInputLayout.setHint(activity.getString(R.string.display_tempset) + "(" + tempu + ") ");
        textInputLayout.setVisibility(View.VISIBLE);
        EditText etsetData2 = inputs.get("setdata2");
        etsetData2.setText(RTS);
        etsetData2.setVisibility(View.VISIBLE);
        textInputLayout = layouts.get("setdata2Layout");
        textInputLayout.setHint(activity.getString(R.string.display_timeset) + "(" + timeu + ")");
        textInputLayout.setVisibility(View.VISIBLE);
        Spinner spinner = selects.get("selectdata1");
        List<String> zqList = new ArrayList<>();
        // Labels are one-based, with i = 0 shown as segment 1, while the spinner position that
        // buildSetData uses equals i.
        for (int i = 0; i <= ds; i++) zqList.add(activity.getString(R.string.segment_no, i + 1));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, zqList);
        spinner.setAdapter(dataAdapter);
        spinner.setVisibility(View.VISIBLE);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Appends list items to the caller's builder and appends nothing when no data record exists.
     * Each item has the same icon, an h2 label and a span value. A unit or range is added only
     * when a parameter record exists, otherwise the bare value is written.
     */
    public static void appendDeviceHtml(Context context, StringBuilder strHtml, Device dev) {
        DeviceData devdata = DeviceUtils.findLatestDeviceData(String.valueOf(dev.getId()));
        DeviceParam devparams = DeviceUtils.findLatestDeviceParam(String.valueOf(dev.getId()));
        if (devdata != null) {
            if (devparams != null) {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_temp));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(String.valueOf(devdata.getTV()) + " " + devparams.getTempU());
            } else {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_temp));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(String.valueOf(devdata.getTV()));
            }
            strHtml.append("</span>\n" + " </li>");

            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_runtime));
            strHtml.append("</h2>\n" + " <span>");
            // Run time is always written without a unit, unlike the temperature rows.
            strHtml.append(String.valueOf(devdata.getTL()));
            strHtml.append("</span>\n" + " </li>");

            if (devparams != null) {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_tempset));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(devdata.getTSV() + " " + devparams.getTempU() + " [ " + devparams.getMinWD() + " - " + devparams.getMaxWD() + " ]");
            } else {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_tempset));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(String.valueOf(devdata.getTSV()));
            }
            strHtml.append("</span>\n" + " </li>");
            if (devparams != null) {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_timeset));
                strHtml.append("</h2>\n" + " <span>");
                // The time unit needs the context, unlike the temperature unit, which is a plain
                // getter.
                strHtml.append(devdata.getRTS() + " " + devparams.getTimeU(context));
            } else {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_timeset));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(String.valueOf(devdata.getRTS()));
            }
            strHtml.append("</span>\n" + " </li>");

            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_timeget));
            strHtml.append("</h2>\n" + " <span>");
            // The collection time uses the shared DeviceUtils.dateFormat, the same formatter as
            // fillDataViews.
            strHtml.append(DeviceUtils.dateFormat.format(devdata.getUT()));
            strHtml.append("</span>\n" + " </li>");
            if (devparams != null) {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_temp1));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(devdata.getReal_data1() + " " + devparams.getTempU());
            } else {
                strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
                strHtml.append(context.getString(R.string.display_temp1));
                strHtml.append("</h2>\n" + " <span>");
                strHtml.append(String.valueOf(devdata.getReal_data1()));
            }
            strHtml.append("</span>\n" + " </li>");
            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_zq));
            strHtml.append("</h2>\n" + " <span>");
            // Written as current followed by total in brackets, e.g. current 2 of 5 gives "2 (5)";
            // the segment row below uses the same form.
            strHtml.append(String.valueOf(devdata.getCurrent_zq()) + " (" + devdata.getZq() + ")");
            strHtml.append("</span>\n" + " </li>");
            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_ds));
            strHtml.append("</h2>\n" + " <span>");
            strHtml.append(String.valueOf(devdata.getCurrent_ds()) + " (" + devdata.getDs() + ")");
            strHtml.append("</span>\n" + " </li>");
            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_mode));
            strHtml.append("</h2>\n" + " <span>");
            // Mode and state come from DeviceData as text resolved with the context, not raw
            // codes.
            strHtml.append(devdata.getMode(context));
            strHtml.append("</span>\n" + " </li>");
            strHtml.append("<li>\n" + " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" + " <h2>");
            strHtml.append(context.getString(R.string.display_state));
            strHtml.append("</h2>\n" + " <span>");
            strHtml.append(devdata.getState(context));
            strHtml.append("</span>\n" + " </li>");
        }
    }

    /**
     * The map decides which JSON columns are copied, e.g. column C5 lands in the TSV field of the
     * DeviceData.
     */
    public static void putDataJson(JSONObject deviceJson, DeviceData deviceData) throws JSONException {
        bindJsonToObject(dataKeys, deviceJson, deviceData);
    }
    public static void putParamJson(JSONObject deviceJson, DeviceParam deviceParam) throws JSONException {
        bindJsonToObject(paramKeys, deviceJson, deviceParam);
    }
    /**
     * Only C17 is bound, into the status UT field.
     */
    public static void putStatusJson(JSONObject deviceJson, DeviceStatus devicestatus) throws JSONException {
        bindJsonToObject(statusKeys, deviceJson, devicestatus);
    }

    /**
     * Returns true and fills "data" and "size" only when both fields validate. On false the data
     * map is left as it was, and focus moves to the first field that failed.
     */
    public static boolean buildSetData(Context context, Device device, Map<String, EditText> inputs, Map<String, TextInputLayout> layouts, Map<String, String> data, Map<String, Spinner> selects){
        boolean res=false;
        DeviceParam devparams = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        // Defaults apply when there is no parameter record or a limit string is null or empty, so
        // with no parameters any temperature from -50 to 1000 passes.
        double maxWD = 1000.0, minWD = -50.0;
        int multi = 0;
        if (devparams != null) {
            if(devparams.getMaxWD()!=null&&devparams.getMaxWD().length()>0)
                maxWD = Double.parseDouble(devparams.getMaxWD());
            if(devparams.getMinWD()!=null&&devparams.getMinWD().length()>0)
                minWD = Double.parseDouble(devparams.getMinWD());
            // The scale factor is read only when MTB has more than one character; otherwise multi
            // stays 0 and the setpoint is sent unscaled.
            if(devparams.getMTB()!=null&&devparams.getMTB().length()>1)
                multi=Integer.parseInt(devparams.getMTBData());
        }
        EditText etPara = inputs.get("setdata1");
        boolean bRet = FormUtils.validateDoubleRange(context, etPara, context.getString(R.string.display_tempset), maxWD, minWD);
        EditText etTime = inputs.get("setdata2");
        // Time is checked only after the temperature passes, so at most one field takes focus.
        if (bRet) {
            // The 0 to 59999 limit keeps the time within two bytes: 59999 is sent as 0xEA 0x5F.
            bRet = FormUtils.validateIntRange(context, etTime, context.getString(R.string.display_timeset), 59999, 0);
            if (!bRet) etTime.requestFocus();
        } else etPara.requestFocus();
        if (bRet) {
            Spinner etSpinner = selects.get("selectdata1");
            // The position indexes the list built by fillSetForm, so it ranges from 0 to that
            // method's ds.
            int spn = etSpinner.getSelectedItemPosition();
            double TSV = Double.parseDouble(etPara.getText().toString());
            // This scales to the nearest integer; unscaled, it truncates toward zero. For example,
            // 25.5 with multi 10 gives 255, sent as 0x00 0xFF.
            int iTSV = (int) (multi > 0 ? Math.round(TSV * multi) : TSV);

            int RTS = Integer.parseInt(etTime.getText().toString());
            // Only the first 11 bytes are filled before the checksum, and appendChecksum is told
            // to use that length.
            byte[] sendData = new byte[32];
            // The station number (up to 255) goes out as one unsigned byte.
            sendData[0] = (byte) Integer.parseInt(device.getStationnum());
            sendData[1] = 0x10;
            sendData[2] = 0x00;
            // The address byte moves by two per segment: position 0 gives 0x10, position 2 gives
            // 0x14.
            sendData[3] = (byte) (0x10 + spn * 2);
            sendData[4] = 0x00;
            sendData[5] = 0x02;
            sendData[6] = 0x04;
            // Negative values are sent as a 16-bit two's complement: -5 becomes 65531, sent as
            // 0xFF 0xFB.
            if (iTSV < 0) {
                iTSV += 65536;
                sendData[7] = (byte) ((iTSV / 256) | 0x80);
                sendData[8] = (byte) (iTSV % 256);
            } else {
                sendData[7] = (byte) (iTSV / 256);
                sendData[8] = (byte) (iTSV % 256);
            }
            // Time goes high byte first, e.g. 300 is sent as 0x01 0x2C.
            sendData[9] = (byte) (RTS / 256);
            sendData[10] = (byte) (RTS % 256);
            // The returned array c, not sendData, is the frame that gets logged and sent.
            byte[] c = FormUtils.appendChecksum(sendData, 11);
            // Appends the hex dump of the frame to setdata.txt.
            AppLog.writeToFile("可编程恒温控制器设置:" + FormUtils.toHexString(c),"setdata.txt");
            // The frame is passed on as Base64 text, with size given as the fixed string 13.
            data.put("data", Base64.encodeToString(c, Base64.DEFAULT));
            data.put("size", "13");
            res=true;
        }
        return res;
    }

    /**
     * Writes the same values as appendDeviceHtml into TextViews under rootView and does nothing
     * when no data record exists. Only rows 6 to 11 and 17 to 20 are written. Labels are set here
     * only for rows 11 and 17 to 20; the other rows keep their layout text.
     */
    public static void fillDataViews(Context context, View rootView, Device device) {
        DeviceData devdata = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam devparams = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if (devdata != null) {
            TextView textView = rootView.findViewById(R.id.row6);

            if (devparams != null) {
                textView.setText(String.valueOf(devdata.getTV()) + " " + devparams.getTempU());
            } else {
                textView.setText(String.valueOf(devdata.getTV()));
            }
            textView = rootView.findViewById(R.id.row7);
            textView.setText(String.valueOf(devdata.getTL()));
            textView = rootView.findViewById(R.id.row8);
            if (devparams != null) {
                textView.setText(devdata.getTSV() + " " + devparams.getTempU() + " [ " + devparams.getMinWD() + " - " + devparams.getMaxWD() + " ]");
            } else {
                textView.setText(String.valueOf(devdata.getTSV()));
            }
            textView = rootView.findViewById(R.id.row9);
            if (devparams != null) {
                textView.setText(devdata.getRTS() + " " + devparams.getTimeU(context));
            } else {
                textView.setText(String.valueOf(devdata.getRTS()));
            }
            textView = rootView.findViewById(R.id.row10);
            // Same shared formatter as the HTML path, so both show the time in one format.
            textView.setText(DeviceUtils.dateFormat.format(devdata.getUT()));

            textView = rootView.findViewById(R.id.row11);

            if (devparams != null) {
                textView.setText(devdata.getReal_data1() + " " + devparams.getTempU());
            } else {
                textView.setText(String.valueOf(devdata.getReal_data1()));
            }
            // The label is fixed Chinese text for auxiliary temperature, while the HTML path takes
            // it from the display_temp1 resource.
            textView = rootView.findViewById(R.id.row11label);
            textView.setText("辅温度值:");

            textView = rootView.findViewById(R.id.row17);
            // Current value with the total in brackets, as in the HTML list.
            textView.setText(String.valueOf(devdata.getCurrent_zq()) + " (" + devdata.getZq() + ")");
            textView = rootView.findViewById(R.id.row17label);
            textView.setText("当前周期:");
            textView = rootView.findViewById(R.id.row18);
            textView.setText(String.valueOf(devdata.getCurrent_ds()) + " (" + devdata.getDs() + ")");
            textView = rootView.findViewById(R.id.row18label);
            textView.setText("当前段数:");
            textView = rootView.findViewById(R.id.row19);
            textView.setText(devdata.getMode(context));
            textView = rootView.findViewById(R.id.row19label);
            textView.setText("运行模式:");
            textView = rootView.findViewById(R.id.row20);
            textView.setText(devdata.getState(context));
            textView = rootView.findViewById(R.id.row20label);
            textView.setText("当前状态:");
        }
    }

    /**
     * Fills only the UT field, from column C11, through dataTimeKeys; putDataJson reads the same
     * column as mode.
     */
    public static void putDataTimeJson(JSONObject deviceJson, DeviceData deviceData) throws JSONException {
        bindJsonToObject(dataTimeKeys,deviceJson,deviceData);
    }
}
