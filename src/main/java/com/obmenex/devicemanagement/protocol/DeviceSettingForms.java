/*
 * Static helpers shared by controller settings screens. They fill input fields, status rows and an
 * HTML status list from the latest DeviceData and DeviceParam that DeviceUtils finds for a device
 * id, copy JSON values into bean fields by reflection, and turn a checked period and segment pair
 * into a Base64 write frame stored in paramSet. The form methods reach their views through fixed
 * map keys (setzq, setds, zqLayout, dsLayout), so the caller must fill those maps first.
 * submitPeriodSetting calls submitDefaultRangeRequest, which calls submitRangedRequest, where the
 * frame is built.
 */
package com.obmenex.devicemanagement.protocol;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.FormUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制器设置界面静态工具方法集合。
 */
public class DeviceSettingForms {

    /**
     * 补充：总周期/总脉冲填满输入框与提示文案。
     *
     * @param context   上下文
     * @param device    设备信息
     * @param editTextSets 输入框映射
     * @param layoutSets   文本容器映射
     */
    public static void fillPeriodFields(final Activity context, final Device device, Map<String, EditText> editTextSets, Map<String, TextInputLayout> layoutSets) {
        // Both values fall back to "1" when no latest data record exists for the device id.
        String zq = "1"; //总周期
        String ds = "1"; //总脉冲
        DeviceData deviceData = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if (deviceData != null) {
            zq = String.valueOf(deviceData.getZq());
            ds = String.valueOf(deviceData.getDs());
        }

        // The maps must hold setzq and zqLayout here, and setds and dsLayout below; a missing key
        // makes get return null, and the following setText or setHint call then throws a
        // NullPointerException.
        EditText setzq = editTextSets.get("setzq");
        setzq.setText(zq);
        setzq.setVisibility(View.VISIBLE);
        TextInputLayout zqLayout = layoutSets.get("zqLayout");
        zqLayout.setHint(context.getString(R.string.total_period));
        zqLayout.setVisibility(View.VISIBLE);

        EditText setds = editTextSets.get("setds");
        setds.setText(ds);
        setds.setVisibility(View.VISIBLE);
        TextInputLayout dsLayout = layoutSets.get("dsLayout");
        dsLayout.setHint(context.getString(R.string.total_segments));
        dsLayout.setVisibility(View.VISIBLE);

    }

    /**
     * 填充状态展示行内容。
     */
    public static void fillStatusRows(Context context, View contentView, Device device) {
        // Both records are looked up by the device id as a string. The data record decides whether
        // any row is written, and the param record only adds units and the temperature range.
        DeviceData deviceData = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));

        // With no data record every row keeps whatever text it already had.
        if (deviceData != null) {
            TextView row6 = contentView.findViewById(R.id.row6);
            if (deviceParam != null)
                row6.setText(String.valueOf(deviceData.getTV()) + " " + deviceParam.getTempU());
            else
                row6.setText(String.valueOf(deviceData.getTV()));
            TextView row7 = contentView.findViewById(R.id.row7);
            row7.setText(String.valueOf(deviceData.getTL()));
            TextView row8 = contentView.findViewById(R.id.row8);
            // For example TSV 40, unit U and range 0 to 100 give "40 U [ 0 - 100 ]"; without a
            // param record only the bare value shows.
            if (deviceParam != null)
                row8.setText(deviceData.getTSV() + " " + deviceParam.getTempU() + " [ " + deviceParam.getMinWD() + " - " + deviceParam.getMaxWD() + " ]");
            else
                row8.setText(String.valueOf(deviceData.getTSV()));
            TextView row9 = contentView.findViewById(R.id.row9);
            if (deviceParam != null)
                row9.setText(deviceData.getRTS() + " " + deviceParam.getTimeU(context));
            else
                row9.setText(String.valueOf(deviceData.getRTS()));
            // Row 10 shows the record's UT date formatted with the shared DeviceUtils.dateFormat.
            TextView row10 = contentView.findViewById(R.id.row10);
            row10.setText(DeviceUtils.dateFormat.format(deviceData.getUT()));
        }
    }

    /**
     * 将JSON映射到文档对象
     */
    public static void bindJsonToObject(Map<String, String> fieldMap, JSONObject jb, Object obj) throws JSONException {
        // Keys are JSON names and values are bean field names. Keys absent from the JSON are
        // skipped, so a partial message updates only the fields it carries.
        for (String key : fieldMap.keySet()) {
            if (jb.has(key)) {
                String fieldName = fieldMap.get(key);
                try {
                    // getDeclaredField sees only fields declared on the object's own class, not
                    // inherited ones; an unknown name throws NoSuchFieldException, which the outer
                    // catch logs.
                    Field field = obj.getClass().getDeclaredField(fieldName);
                    if (field != null) {
                        // The setter name comes from upper-casing the first letter of the field
                        // name: field TV gives setTV, and field tv would give setTv.
                        String fName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        // Dispatch is on the field's declared type as text. Only String, int,
                        // float and Date are handled, and a field of any other type is left
                        // unchanged with no log entry.
                        String type = field.getGenericType().toString();
                        if (type.equals("class java.lang.String")) {
                            Method m = obj.getClass().getMethod("set" + fName, String.class);
                            m.invoke(obj, jb.getString(key));
                        } else if (type.equals("int")) {
                            Method m = obj.getClass().getMethod("set" + fName, int.class);
                            // Every value is read as a JSON string and then parsed, so a
                            // non-numeric value throws NumberFormatException and is logged by the
                            // outer catch.
                            m.invoke(obj, Integer.parseInt(jb.getString(key)));
                        } else if (type.equals("float")) {
                            Method m = obj.getClass().getMethod("set" + fName, float.class);
                            m.invoke(obj, Float.parseFloat(jb.getString(key)));
                        } else if (type.equals("class java.util.Date")) {
                            try {
                                // Dates must match DeviceUtils.dateFormat; a parse failure is
                                // logged with its own message and the setter is not called.
                                Date date = DeviceUtils.dateFormat.parse(jb.getString(key));
                                Method m = obj.getClass().getMethod("set" + fName, Date.class);
                                m.invoke(obj, date);
                            } catch (ParseException ex) {
                                AppLog.writeLog("parseHData 当前" + key + "[" + jb.getString(key) + "]时间转换错误: " + ex.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any reflection or parse failure is logged for its key and the loop goes on,
                    // so one bad value does not stop the remaining fields.
                    AppLog.writeLog("parseHData 当前" + key + "[" + jb.getString(key) + "]转换错误: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * 默认范围的周期/脉冲提交。
     */
    public static boolean submitDefaultRangeRequest(Context context, Device device, Map<String, EditText> editTextSets,
                                                    Map<String, TextInputLayout> layoutSets, Map<String, String> paramSet, int register){
        // The fixed bounds follow the parameter order: period 0 to 99, segments 1 to 30.
        return submitRangedRequest(context, device, editTextSets, layoutSets, paramSet, register,
                99, 0, 30, 1);
    }


    /**
     * 通用范围提交，可指定校验范围和寄存器。
     */
    public static boolean submitRangedRequest(Context context, Device device, Map<String, EditText> editTextSets,
                                              Map<String, TextInputLayout> layoutSets, Map<String, String> paramSet, int register,
                                              int maxPeriod, int minPeriod, int maxSegments, int minSegments) {
        // Period is checked first and segments only if it passed, so at most one error is shown;
        // focus moves to the field that failed.
        boolean validateSuccess = true;
        EditText setzq = editTextSets.get("setzq");
        validateSuccess = FormUtils.validateIntRange(context, setzq, context.getString(R.string.total_period), maxPeriod, minPeriod);
        EditText setds = editTextSets.get("setds");
        if (validateSuccess) {
            validateSuccess = FormUtils.validateIntRange(context, setds, context.getString(R.string.total_segments), maxSegments, minSegments);
            if (!validateSuccess) setds.requestFocus();
        } else setzq.requestFocus();
        if (validateSuccess) {
            // Parsing runs only after both range checks have succeeded.
            int zq = Integer.parseInt(setzq.getText().toString());
            int ds = Integer.parseInt(setds.getText().toString());
            int dataLen = 11;
            // The buffer holds 32 bytes, but only the first 11 are filled and passed as dataLen to
            // appendChecksum, whose result replaces rtVal.
            byte[] rtVal = new byte[32];
            // The station number (up to 255) goes out as one unsigned byte. One that is not a
            // number throws a NumberFormatException.
            rtVal[0] = (byte) Integer.parseInt(device.getStationnum()); // 站点
            rtVal[1] = 0x10; // 功能
            // The register is split big-endian: register 13 gives 0x00 then 0x0D.
            rtVal[2] = (byte) (register / 256); // 寄存器高位
            rtVal[3] = (byte) (register % 256); // 寄存器低位
            rtVal[4] = 0x00; // 寄存器数高位
            rtVal[5] = 0x02; // 寄存器数低位
            rtVal[6] = 0x04; // 字节数


            // Both values go out as big-endian 16-bit words, segments before period. Station "1",
            // register 13, ds 30 and zq 5 give 01 10 00 0D 00 02 04 00 1E 00 05 before the
            // checksum.
            rtVal[7] = (byte) (ds / 256);
            rtVal[8] = (byte) (ds % 256);
            rtVal[9] = (byte) (zq / 256);
            rtVal[10] = (byte) (zq % 256);

            rtVal = FormUtils.appendChecksum(rtVal, dataLen);
            AppLog.writeLog("设置:" + FormUtils.toHexString(rtVal), "setdata.txt");
            // paramSet changes only when validation succeeds; on failure it keeps its earlier
            // entries.
            paramSet.put("data", Base64.encodeToString(rtVal, Base64.DEFAULT));
            paramSet.put("size", "13");
        }
        // False means a range check failed, and then no frame was built.
        return validateSuccess;
    }


    /**
     * 补充控制器状态网页信息。
     */
    public static void appendStatusHtml(Context context, StringBuilder html, Device device) {
        // Builds the same five values as fillStatusRows, in the same order, as list items with a
        // gear icon, a label heading and the value in a span. Nothing is appended when no data
        // record exists.
        DeviceData deviceData = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if (deviceData != null) {
            if (deviceParam != null)
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append(deviceData.getTV() + " " + deviceParam.getTempU()).append("</span>\n </li>");
            else
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append(String.valueOf(deviceData.getTV())).append("</span>\n </li>");
            html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_runtime)).append("</h2>\n <span>").append(String.valueOf(deviceData.getTL())).append("</span>\n </li>");
            if (deviceParam != null)
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append(deviceData.getTSV() + " " + deviceParam.getTempU() + " [ " + deviceParam.getMinWD() + " - " + deviceParam.getMaxWD() + " ]").append("</span>\n </li>");
            else
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append(String.valueOf(deviceData.getTSV())).append("</span>\n </li>");


            if (deviceParam != null)
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append(deviceData.getRTS() + " " + deviceParam.getTimeU(context)).append("</span>\n </li>");
            else
                html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append(String.valueOf(deviceData.getRTS())).append("</span>\n </li>");

            // The last item holds the UT date formatted by DeviceUtils.dateFormat.
            html.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeget)).append("</h2>\n <span>").append(DeviceUtils.dateFormat.format(deviceData.getUT())).append("</span>\n </li>");
        }
    }


    /**
     * 周期与脉冲的提交逻辑委托给统一实现。
     */
    public static boolean submitPeriodSetting(Context context, Device device, Map<String, EditText> editTextSets,
                                              Map<String, TextInputLayout> layoutSets, Map<String, String> paramSet){
        // Uses register 13 with the default ranges, so period must be 0 to 99 and segments 1 to
        // 30.
        return submitDefaultRangeRequest(context, device, editTextSets, layoutSets, paramSet, 13);
    }
}
