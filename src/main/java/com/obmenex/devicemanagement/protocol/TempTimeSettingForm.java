/*
 * Settings support for a temperature and time controller: a map from JSON keys to DeviceData
 * fields, a form filler for the setpoint and time inputs, and a submitter that checks them and
 * builds a write frame for register 9. parseDataJson hands dataFieldMap to the inherited
 * bindJsonToObject. The inputs are prefilled from the latest DeviceData and labelled with units
 * and the allowed range from the latest DeviceParam. submitTempTimeRequest reads the same
 * DeviceParam for its bounds and scale and uses the setdata1 and setdata2 keys the filler shows;
 * the status, param and history parsers have empty bodies.
 */
package com.obmenex.devicemanagement.protocol;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.FormUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要针对：恒温控制器
 */
public class TempTimeSettingForm extends DeviceSettingForms {

    /** 设备返回字段名到 DeviceData 字段名的映射 */
    public static final Map<String, String> dataFieldMap = new HashMap<>();
    /**
     * The param and status maps start empty and nothing shown fills them.
     */
    public static final Map<String, String> paramFieldMap;
    public static final Map<String, String> statusFieldMap;

    static {
        // JSON keys C2 to C5 map onto TV, TL, TSV and RTS, which bindJsonToObject turns into calls
        // to setTV, setTL, setTSV and setRTS.
        dataFieldMap.put("C2","TV");
        dataFieldMap.put("C3","TL");
        dataFieldMap.put("C4","TSV");
        dataFieldMap.put("C5","RTS");
        paramFieldMap = new HashMap<>();
        statusFieldMap = new HashMap<>();
    }

    /**
     * 为恒温控制器补充参数输入项。
     */
    public static void fillTempTimeFields(final Context context, final Device device, Map<String, EditText> editTextSets, Map<String, TextInputLayout> layoutSets){
        // The empty strings stay when no param or data record exists, so the inputs start blank
        // and the unit brackets in the hints are empty.
        String tempu = "";
        String timeu = "";
        String settemp = "";
        String settime = "";
        DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if (deviceParam != null) {
            tempu = deviceParam.getTempU();
            timeu = deviceParam.getTimeU(context);
        }
        DeviceData deviceData = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if (deviceData != null) {
            // The setpoint and time inputs start from the last reported TSV and RTS values.
            settemp = deviceData.getTSV();
            settime = deviceData.getRTS();
        }
        EditText setdata1 = editTextSets.get("setdata1");
        setdata1.setText(settemp);
        setdata1.setVisibility(View.VISIBLE);
        TextInputLayout setdata1Layout = layoutSets.get("setdata1Layout");
        String ss = "";
        // Unit U, min 0 and max 100 give the label followed by "(U) [ 0 - 100 ]"; without a param
        // record only the label and "() " show.
        if (deviceParam != null) {
            ss = context.getString(R.string.display_tempset) + "(" + tempu + ") [ " + deviceParam.getMinWD() + " - " + deviceParam.getMaxWD() + " ]";
        } else {
            ss = context.getString(R.string.display_tempset) + "(" + tempu + ") ";
        }
        setdata1Layout.setHint(ss);
        setdata1Layout.setVisibility(View.VISIBLE);

        EditText setdata2 = editTextSets.get("setdata2");
        setdata2.setText(settime);
        setdata2.setVisibility(View.VISIBLE);
        TextInputLayout setdata2Layout = layoutSets.get("setdata2Layout");
        ss = context.getString(R.string.display_timeset) + "(" + timeu + ")";
        setdata2Layout.setHint(ss);
        setdata2Layout.setVisibility(View.VISIBLE);
    }


    /**
     * 解析控制器状态（预留扩展）。
     */
    public static void parseStatusJson(JSONObject jb, DeviceStatus deviceStatus) {

    }

    /**
     * 解析控制器参数（预留扩展）。
     */
    public static void parseParamJson(JSONObject jb, DeviceParam deviceParam) {

    }

    /**
     * 解析恒温控制器实时数据。
     */
    public static void parseDataJson(JSONObject jb, DeviceData deviceData) throws JSONException {
        bindJsonToObject(dataFieldMap, jb, deviceData);
    }

    /**
     * 解析历史数据（预留扩展）。
     */
    public static void parseHistoryDataJson(JSONObject jb, DeviceData deviceData) {

    }


    /**
     * 提交恒温控制器温度与时间设置。
     */
    public static boolean submitTempTimeRequest(Context context, Device device, Map<String, EditText> editTextSets, Map<String, TextInputLayout> layoutSets, Map<String, String> paramSet){
        DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        // These default bounds apply when no param record exists or its strings are empty. Scale
        // stays 0, meaning no scaling, unless MTB has more than one character.
        double maxWD = 1000.0, minWD = -50.0;
        int Scale = 0;
        if (deviceParam != null) {
            if (deviceParam.getMaxWD() != null && deviceParam.getMaxWD().length() > 0)
                maxWD = Double.parseDouble(deviceParam.getMaxWD());
            if (deviceParam.getMinWD() != null && deviceParam.getMinWD().length() > 0)
                minWD = Double.parseDouble(deviceParam.getMinWD());
            if (deviceParam.getMTB() != null && deviceParam.getMTB().length() > 1)
                Scale = Integer.parseInt(deviceParam.getMTBData());
        }
        boolean validateSuccess = true;
        EditText setdata1 = editTextSets.get("setdata1");
        // The setpoint is checked first against the bounds, and time only if that passed; focus
        // moves to the first field that failed.
        validateSuccess = FormUtils.validateDoubleRange(context, setdata1, context.getString(R.string.display_tempset), maxWD, minWD);
        EditText setdata2 = editTextSets.get("setdata2");
        if (validateSuccess) {
            // Time is capped at 59999, so it fits in one 16-bit word.
            validateSuccess = FormUtils.validateIntRange(context, setdata2, context.getString(R.string.display_timeset), 59999, 0);
            if (!validateSuccess) setdata2.requestFocus();
        } else setdata1.requestFocus();
        if (validateSuccess) {
            //有系数或者控制器支持负数
            double val = Double.parseDouble(setdata1.getText().toString());
            // Scale multiplies the setpoint and the result is truncated toward zero, so 25.37 with
            // Scale 10 becomes 253. With Scale 0 the value 25.9 is sent as 25.
            if (Scale> 0) val = (int) (val * Scale);
            int temp = (int) val;
            int time = Integer.parseInt(setdata2.getText().toString());
            int dataLen = 11;
            byte[] rtVal = new byte[32];
            rtVal[0] = (byte) Integer.parseInt(device.getStationnum()); // 站点
            rtVal[1] = 0x10; // 功能
            rtVal[2] = 0x00; // 寄存器高位
            // The header matches the period frame except the register, which is fixed here at 9.
            rtVal[3] = 0x09; // 寄存器低位
            rtVal[4] = 0x00; // 寄存器数高位
            rtVal[5] = 0x02; // 寄存器数低位
            rtVal[6] = 0x04; // 字节数
            // Negative setpoints are sent as 16-bit two's complement: -5 becomes 65531, giving
            // bytes FF FB, and the OR with 0x80 leaves the top bit of the high byte set.
            if (temp < 0) {
                temp = 65536 + temp;
                rtVal[7] = (byte) ((byte) (temp / 256) | 0x80); //<0，最高位为1
                rtVal[8] = (byte) (temp % 256);
            } else {
                rtVal[7] = (byte) (temp / 256);
                rtVal[8] = (byte) (temp % 256);
            }
            // Time 600 gives bytes 02 58.
            rtVal[9] = (byte) (time / 256);
            rtVal[10] = (byte) (time % 256);

            rtVal = FormUtils.appendChecksum(rtVal, dataLen);
            // The finished frame is logged as hex both to logcat and to setdata.txt.
            Log.d("恒温控制器", FormUtils.toHexString(rtVal));
            AppLog.writeLog("恒温控制器设置:" + FormUtils.toHexString(rtVal), "setdata.txt");
            // paramSet gets the Base64 frame only when both checks pass; the return value reports
            // which case happened.
            paramSet.put("data", Base64.encodeToString(rtVal, Base64.DEFAULT));
            paramSet.put("size", "13");
        }
        return validateSuccess;
    }

}
