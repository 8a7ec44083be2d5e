/*
 * Maps device JSON onto DeviceData and DeviceStatus objects, and builds the settings form, the
 * write command, a detail view and an HTML list for one kind of controller. Each UI method looks
 * up the latest stored DeviceData and DeviceParam for the device by id, and falls back to bare
 * values when either is absent. fillSetForm fills the temperature, time and segment controls that
 * buildSetCommand later reads back under the same keys ("setdata1", "setdata2", "selectdata1"), so
 * both methods must agree on those keys. buildSetCommand checks the form, encodes the inputs as a
 * byte frame and puts it into postParams as Base64. The static key maps are filled once by static
 * initializers and passed to the inherited bindJsonToObject.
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

public class DeviceDataHelper extends DeviceSettingForms {

    /**
     * Long codes "C2" to "C9", each paired with a DeviceData name; this map is used only by
     * putDataJson.
     */
    public static final Map<String, String> dataCodeMap=new HashMap<>();

    static {
        dataCodeMap.put("C2", "TV");
        dataCodeMap.put("C3", "TL");
        dataCodeMap.put("C4", "TSV");
        dataCodeMap.put("C5", "RTS");
        dataCodeMap.put("C6", "current_ds");
        dataCodeMap.put("C7", "current_zq");
        dataCodeMap.put("C8", "ds");
        dataCodeMap.put("C9", "zq");
    }

    /**
     * Any JSONException raised by bindJsonToObject is passed on to the caller.
     */
    public static void putDataJson(JSONObject deviceJSONObject, DeviceData deviceData) throws JSONException {
        bindJsonToObject(dataCodeMap, deviceJSONObject, deviceData);
    }

    /**
     * Short codes paired with the same eight DeviceData names as dataCodeMap, so "C6" and "CS"
     * both lead to "current_ds". The first four codes pair with themselves.
     */
    public static final Map<String, String> dataNameMap=new HashMap<>();
    static {
        dataNameMap.put("TV", "TV");
        dataNameMap.put("TL", "TL");
        dataNameMap.put("TSV", "TSV");
        dataNameMap.put("RTS", "RTS");
        dataNameMap.put("CS", "current_ds");
        dataNameMap.put("CC", "current_zq");
        dataNameMap.put("TS", "ds");
        dataNameMap.put("TC", "zq");
    }
   /**
    * Same as putDataJson, but uses the short code set.
    */
   public static void putDataJsonShort(JSONObject deviceJSONObject, DeviceData deviceData) throws JSONException {
        bindJsonToObject(dataNameMap, deviceJSONObject, deviceData);
    }

    public static final Map<String, String> paramKeyMap=new HashMap<>();

    public static void putParamJson(JSONObject deviceJSONObject, DeviceParam deviceParam) {
    }

    /**
     * Every status code pairs with itself except "TO", which pairs with "hszt".
     */
    public static final Map<String, String> statusKeyMap=new HashMap<>();
    static {
        statusKeyMap.put("TE", "TE");
        statusKeyMap.put("HT", "HT");
        statusKeyMap.put("LT", "LT");
        statusKeyMap.put("TO", "hszt");
        statusKeyMap.put("SO", "SO");
        statusKeyMap.put("FO", "FO");
        statusKeyMap.put("LO", "LO");
        statusKeyMap.put("STO", "STO");
        statusKeyMap.put("RS", "RS");
        statusKeyMap.put("NCS", "NCS");
        statusKeyMap.put("UT", "UT");
    }

    public static void putStatusJson(JSONObject deviceJSONObject, DeviceStatus deviceStatus) throws JSONException {
        bindJsonToObject(statusKeyMap, deviceJSONObject, deviceStatus);
    }

    /**
     * Fills the two text fields and the segment spinner from the latest stored data, shows them,
     * and sets hints with units from the latest parameters. Each map must contain the keys used
     * below; otherwise get returns null and the next call throws.
     */
    public static void fillSetForm(Activity activity, Device device, Map<String, EditText> editTexts, Map<String, TextInputLayout> inputLayouts, Map<String, Spinner> spinners) {
        // without data, two segments are offered
        int segmentSize = 1;
        // These stay empty when no parameters or data are stored, so the fields start blank and
        // the unit hints show "()".
        String tempU="",timeU="";
        String tsv="",time="";
        DeviceParam deviceParam= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(deviceParam!=null) {
            tempU = deviceParam.getTempU();
            timeU = deviceParam.getTimeU(activity);
        }
        DeviceData deviceData= DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if(deviceData!=null) {
            tsv=deviceData.getTSV();
            time=deviceData.getRTS();
            // Example: getDs() of 4 becomes 3, and the loop below then offers four segments
            // labelled 1 to 4. A getDs() of 0 stays 0, which gives one segment.
            segmentSize=deviceData.getDs();
            if(segmentSize>0) segmentSize--;
        }
        EditText editText=editTexts.get("setdata1");
        editText.setText(tsv);
        editText.setVisibility(View.VISIBLE);

        TextInputLayout textInputLayout=inputLayouts.get("setdata1Layout");
        // The [min - max] range is appended only when parameters exist; it shows the same bounds
        // that buildSetCommand enforces.
        if(deviceParam!=null) {
            textInputLayout.setHint(activity.getString(R.string.display_tempset) + "(" + tempU + ") " + "[ " + deviceParam.getMinWD() + " - " + deviceParam.getMaxWD() + " ]");
        } else {
            textInputLayout.setHint(activity.getString(R.string.display_tempset) + "(" + tempU + ") ");
        }
        textInputLayout.setVisibility(View.VISIBLE);

        editText=editTexts.get("setdata2");
        editText.setText(time);
        editText.setVisibility(View.VISIBLE);

        textInputLayout=inputLayouts.get("setdata2Layout");
        textInputLayout.setHint(activity.getString(R.string.display_timeset) +"("+timeU + ")");
        textInputLayout.setVisibility(View.VISIBLE);

        Spinner spinner=spinners.get("selectdata1");
        List<String> spinnerSegmentSelectArray = new ArrayList<>();
        // The bound is inclusive, so there are segmentSize + 1 entries. Labels count from 1, while
        // the spinner position read later counts from 0.
        for (int i = 0; i <= segmentSize; i++) {
            spinnerSegmentSelectArray.add(activity.getString(R.string.segment_no, i + 1));
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerSegmentSelectArray);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setVisibility(View.VISIBLE);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    }

    /**
     * Validates the form and, on success, puts the Base64 frame and its length into postParams.
     * Returns whether the command was built.
     */
    public static boolean buildSetCommand(Context context, Device device, Map<String, EditText> editTexts, Map<String, TextInputLayout> inputLayouts, Map<String, String> postParams, Map<String, Spinner> spinners) {
        DeviceParam deviceParam= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        // These bounds apply when no parameters are stored or when a bound string is null or
        // empty.
        double maxWD =1000;
        double minWD=-50;
        int mtb=0;
        if(deviceParam!=null) {
            if (deviceParam.getMaxWD()!=null&&deviceParam.getMaxWD().length()>0)
                maxWD = Double.parseDouble(deviceParam.getMaxWD());
            if (deviceParam.getMinWD()!=null&&deviceParam.getMinWD().length()>0)
                minWD = Double.parseDouble(deviceParam.getMinWD());
            // The scale factor is taken only when the MTB string has more than one character, and
            // it is then parsed from getMTBData. Otherwise mtb stays 0 and the entered value is
            // not scaled.
            if(deviceParam.getMTB()!=null&&deviceParam.getMTB().length()>1)
                mtb=Integer.parseInt(deviceParam.getMTBData());
        }
        EditText editText=editTexts.get("setdata1");
        // The maximum is passed before the minimum.
        boolean canNext=FormUtils.validateDoubleRange(context,editText, context.getString(R.string.display_tempset), maxWD, minWD);
        EditText timeEditText=editTexts.get("setdata2");
        if(canNext) {
            // The time is checked only after the temperature passes, so focus goes to the first
            // field that fails. The upper bound of 59999 keeps the time within the two bytes it is
            // given in the frame.
            canNext = FormUtils.validateIntRange(context, timeEditText, context.getString(R.string.display_timeset), 59999, 0);
            if(!canNext)timeEditText.requestFocus();
        } else editText.requestFocus();

        // The frame is built only when both fields validated. On failure, postParams is left
        // untouched and false is returned.
        if(canNext) {
            int segmentNo;
            double sv;
            int svdata;
            int timeData;
            Spinner spinner = spinners.get("selectdata1");
            // A position of 0 is the first segment, the one labelled 1.
            segmentNo = spinner.getSelectedItemPosition();
            sv = Double.parseDouble(editText.getText().toString());
            // Example: 25.5 with mtb 10 becomes 255.0.
            if(mtb>0)sv= sv*mtb;
            // The cast drops the fraction toward zero: 12.9 becomes 12 and -3.7 becomes -3.
            svdata = (int) (sv);
            timeData = Integer.parseInt(timeEditText.getText().toString());
            // Only the first 11 bytes are filled before the checksum is added.
            byte[] byteData = new byte[32];
            // The returned frame and the logged hex both depend on this byte order: station,
            // function code, two address bytes, two count bytes, byte count, then two two-byte
            // values, high byte first. The station number (up to 255) goes out as one unsigned
            // byte.
            byteData[0] = (byte) Integer.parseInt(device.getStationnum());//站号
            byteData[1] = 16;  //功能码
            byteData[2] = 0x00; // 地址H
            // Each segment takes two addresses starting at 0x0F: segment index 0 gives 0x0F, 1
            // gives 0x11, 2 gives 0x13.
            byteData[3] = (byte) (segmentNo * 2 + 0x0F); // 地址L
            byteData[4] = 0x00; // 数据H
            byteData[5] = 2; // 数据L
            byteData[6] = 4;//字节数
            // Example: -5 plus 65536 gives 65531. The high byte is 255, which stays 0xFF after the
            // OR with 0x80, and the low byte is 251 (0xFB).
            if (svdata < 0) {
                svdata += 65536;
                byteData[7] = (byte) (0x80 | svdata / 256);
                byteData[8] = (byte) (svdata % 256);
            } else {
                // Example: 300 gives 0x01 and 0x2C.
                byteData[7] = (byte) (svdata / 256);
                byteData[8] = (byte) (svdata % 256);
            }
            // Example: 59999 gives 234 (0xEA) and 95 (0x5F).
            byteData[9] = (byte) (timeData / 256);
            byteData[10] = (byte) (timeData % 256);
            // The checksum is worked out over the first 11 bytes, and the array it returns
            // replaces byteData.
            byteData = FormUtils.appendChecksum(byteData,11);
            String byteDataHEX = FormUtils.toHexString(byteData);
            AppLog.writeToFile("可编程生化控制器设置:" + byteDataHEX,"setdata.txt");
            postParams.put("data", Base64.encodeToString(byteData, Base64.DEFAULT));
            // The size is always sent as "13" and is not taken from the length of byteData.
            postParams.put("size", "13");
        }
        return canNext;
    }

    /**
     * Writes the latest values into rows 6 to 12 of detailView. When no data is stored, the view
     * is left unchanged. Units and the temperature range are added only when parameters exist.
     */
    public static void fillDetailView(Context context, View detailView, Device device) {
        DeviceData deviceData= DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam deviceParam= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(deviceData!=null) {
            TextView textView_value = detailView.findViewById(R.id.row6);
            if(deviceParam != null) textView_value.setText(String.valueOf(deviceData.getTV()) + " " + deviceParam.getTempU());
            else textView_value.setText(String.valueOf(deviceData.getTV()));
            textView_value = detailView.findViewById(R.id.row7);
            textView_value.setText(String.valueOf(deviceData.getTL()));
            textView_value = detailView.findViewById(R.id.row8);
            if(deviceParam!=null)textView_value.setText(deviceData.getTSV() + " " + deviceParam.getTempU() + " [ " + deviceParam.getMinWD() + " - " + deviceParam.getMaxWD() + " ]");
            else textView_value.setText(String.valueOf(deviceData.getTSV()));
            textView_value = detailView.findViewById(R.id.row9);
            if(deviceParam!=null) textView_value.setText(deviceData.getRTS() + " " + deviceParam.getTimeU(context));
            else textView_value.setText(String.valueOf(deviceData.getRTS()));
            textView_value = detailView.findViewById(R.id.row10);
            // The update time is formatted with the shared DeviceUtils.dateFormat.
            textView_value.setText(DeviceUtils.dateFormat.format(deviceData.getUT()));
            textView_value = detailView.findViewById(R.id.row11);
            // Shows the current cycle with the total number of cycles in parentheses. Row 12 does
            // the same for segments.
            textView_value.setText(deviceData.getCurrent_zq() + " (" + deviceData.getZq() + ")");
            textView_value = detailView.findViewById(R.id.row11label);
            textView_value.setText("当前周期:");
            textView_value = detailView.findViewById(R.id.row12);
            textView_value.setText(deviceData.getCurrent_ds() + " (" + deviceData.getDs() + ")");
            textView_value = detailView.findViewById(R.id.row12label);
            textView_value.setText("当前段数:");
        }
    }
    /**
     * Appends seven <li> items to htmlBuilder for the latest data: temperature, runtime, set
     * temperature, set time, update time, cycle and segment. Nothing is appended when no data is
     * stored. The rows show the same values as fillDetailView, but their labels come from string
     * resources.
     */
    public static void appendDeviceInfoHtml(Context context, StringBuilder htmlBuilder, Device device) {
        DeviceData deviceData= DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam deviceParam= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(deviceData!=null) {
            if(deviceParam != null) {
                // With parameters, the temperature unit follows the value; without them, only the
                // raw value is shown.
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n" +
                        " <span>").append(deviceData.getTV()).append(" ").append(deviceParam.getTempU()).append("</span>\n" +
                        " </li>");
            } else {
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n" +
                        " <span>").append(deviceData.getTV()).append("</span>\n" +
                        " </li>");
            }
            htmlBuilder.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_runtime)).append("</h2>\n" +
                    " <span>").append(deviceData.getTL()).append("</span>\n" +
                    " </li>");
            if(deviceParam!=null) {
                // The set temperature is followed by its unit and the [min - max] range from the
                // parameters.
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n" +
                        " <span>").append(deviceData.getTSV()).append(" ").append(deviceParam.getTempU()).append(" [ ").append(deviceParam.getMinWD()).append(" - ").append(deviceParam.getMaxWD()).append(" ]").append("</span>\n" +
                        " </li>");
            } else {
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n" +
                        " <span>").append(deviceData.getTSV()).append("</span>\n" +
                        " </li>");
            }
            if(deviceParam!=null) {
                // The set time is followed by the unit that getTimeU returns for this context.
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n" +
                        " <span>").append(deviceData.getRTS()).append(" ").append(deviceParam.getTimeU(context)).append("</span>\n" +
                        " </li>");
            } else {
                htmlBuilder.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n" +
                        " <span>").append(deviceData.getRTS()).append("</span>\n" +
                        " </li>");
            }
            htmlBuilder.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_timeget)).append("</h2>\n" +
                    " <span>").append(DeviceUtils.dateFormat.format(deviceData.getUT())).append("</span>\n" +
                    " </li>");
            // Current cycle with the total in parentheses; the next item shows current segment
            // with its total the same way.
            htmlBuilder.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_zq)).append("</h2>\n" +
                    " <span>").append(deviceData.getCurrent_zq()).append(" (").append(deviceData.getZq()).append(")").append("</span>\n" +
                    " </li>");
            htmlBuilder.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_ds)).append("</h2>\n" +
                    " <span>").append(deviceData.getCurrent_ds()).append(" (").append(deviceData.getDs()).append(")").append("</span>\n" +
                    " </li>");
        }
    }
}
