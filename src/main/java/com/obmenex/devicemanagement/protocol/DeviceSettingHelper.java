/*
 * Holds lookup tables from numbered JSON columns (C1, C2, …) to bean field names, in a V1 and a V2
 * layout, and passes them to the inherited bindJsonToObject to fill DeviceStatus, DeviceParam and
 * DeviceData. The settings screen works in two steps. fillSetFields shows the latest stored data
 * and parameters in two input fields. buildSetCommand then validates those fields against the
 * stored limits, packs them into a register-write frame with a checksum, and puts the frame
 * Base64-encoded into postData. Both steps look up the newest parameter record by device id, so
 * the range shown in the hint is the one validation enforces whenever its values are non-empty.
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

public class DeviceSettingHelper extends DeviceSettingForms {
    
    //PCDD9000引用
    public static final Map<String, String> statusKeys = new HashMap<String, String>();
    static{
        statusKeys.put("C1", "TE");// 设备温度
        statusKeys.put("C2", "HT");// 最高温度
        statusKeys.put("C3", "LT");// 最低温度
        statusKeys.put("C4", "LWL");// 最小水位
        statusKeys.put("C5", "HWL");// 最大水位
        statusKeys.put("C6", "GS");// 报警状态
        statusKeys.put("C7", "heating");// 加热状态
        statusKeys.put("C8", "UT");// 更新时间
    }
    
    /**
     * V1 parameter layout; paramKeysV2 carries the same five fields at other column numbers.
     */
    public static final Map<String, String> paramKeysV1 = new HashMap<String, String>();
    static{
        paramKeysV1.put("C5", "MaxWD");// 设置温度上限
        paramKeysV1.put("C6", "MinWD");// 设置温度下限
        paramKeysV1.put("C4", "MTB");// 温度倍率
        paramKeysV1.put("C2", "TempU");// 温度单位
        paramKeysV1.put("C3", "TimeU");// 时间单位
    }
    
    /**
     * V1 data layout; dataKeysV2 holds the same six fields renumbered, e.g. TSV moves from C9 to
     * C8 and UT from C1 to C11.
     */
    public static final Map<String, String> dataKeysV1 = new HashMap<String, String>();
    static{
        dataKeysV1.put("C7", "TV");
        dataKeysV1.put("C8", "TL");
        dataKeysV1.put("C9", "TSV");
        dataKeysV1.put("C10", "RTS");
        dataKeysV1.put("C11", "RS");// 运行状态
        dataKeysV1.put("C1", "UT");// 更新时间
    }
    
    public static void putStatus(JSONObject js, DeviceStatus status) throws JSONException{
        bindJsonToObject(statusKeys, js, status);
    }
    
    /**
     * The Alt variants below differ only in the key table they pass, so the caller must pick the
     * pair that matches the device's column layout.
     */
    public static void putParam(JSONObject js, DeviceParam param) throws JSONException{
        bindJsonToObject(paramKeysV1, js, param);
    }
    
    public static void putData(JSONObject js, DeviceData data) throws JSONException{
        bindJsonToObject(dataKeysV1, js, data);
    }

    /**
     * 填充设置输入框的显示内容
     */
    public static void fillSetFields(Context context, Device dev, Map<String, EditText> editTexts, Map<String, TextInputLayout> inputLayouts){
        String tsv = "";
        String rts = "";

        String tempU = "";// 温度单位
        String timeU = "";// 时间单位
        // With no stored parameter record the units stay empty and the hints show "()" with no
        // range.
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(dev.getId()));
        if (param != null) {
            tempU = param.getTempU();
            timeU = param.getTimeU(context);
        }
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(dev.getId()));
        if (data != null) {
            tsv = data.getTSV();
            rts = data.getRTS();
        }

        // 水温设置
        EditText setdata1 = editTexts.get("setdata1");
        // editTexts and inputLayouts must contain the keys setdata1, setdata2, setdata1Layout and
        // setdata2Layout, or the calls on the null result throw.
        setdata1.setText(tsv);
        setdata1.setVisibility(View.VISIBLE);

        TextInputLayout setdata1Layout = inputLayouts.get("setdata1Layout");
        String hint = context.getString(R.string.display_tempset) + "(" + tempU + ") ";
        // MinWD and MaxWD are shown as raw strings, so an empty value leaves a gap in the
        // bracketed range.
        if (param!=null) {
            hint += "[ "+param.getMinWD()+" - "+param.getMaxWD()+" ]";
        }
        setdata1Layout.setHint(hint);
        setdata1Layout.setVisibility(View.VISIBLE);

        // 时间设置
        EditText setdata2 = editTexts.get("setdata2");
        setdata2.setText(rts);
        setdata2.setVisibility(View.VISIBLE);

        TextInputLayout setdata2Layout = inputLayouts.get("setdata2Layout");
        setdata2Layout.setHint(context.getString(R.string.display_timeset) + "(" + timeU + ")");
        setdata2Layout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 获取用于设置的指令
     */
    public static boolean buildSetCommand(Context context, Device dev, Map<String, EditText> editTexts, Map<String, TextInputLayout> inputLayouts, Map<String, String> postData){
        // These defaults apply when there is no parameter record or a limit string is empty.
        double maxValue = 32768;
        double minValue = -32767;
        int mtbVal = 0;
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(dev.getId()));
        if (param != null) {
            if (param.getMaxWD() != null && param.getMaxWD().length() > 0) {
                maxValue = Double.parseDouble(param.getMaxWD());
            }
            if (param.getMinWD() != null && param.getMinWD().length() > 0) {
                minValue = Double.parseDouble(param.getMinWD());
            }
            // mtbVal stays 0 unless MTB has more than one character, and 0 means the entered
            // temperature is not scaled.
            if (param.getMTB() != null && param.getMTB().length() > 1) {
                mtbVal = Integer.parseInt(param.getMTBData());
            }
        }

        byte[] sendData = null;
        int sendSize = 13;

        EditText et1 = editTexts.get("setdata1");
        // The range check runs on the unscaled input, before any MTB multiplication. Focus goes to
        // the first field that fails.
        boolean check = FormUtils.validateDoubleRange(context, et1, context.getString(R.string.display_tempset), maxValue, minValue);
        EditText et2 = editTexts.get("setdata2");
        if (check) {
            // A time of 0 to 9999 always fits the two bytes it is given (9999 = 0x270F).
            check = FormUtils.validateIntRange(context, et2, context.getString(R.string.display_timeset), 9999, 0);
            if(!check){
                et2.requestFocus();
            }
        } else {
            et1.requestFocus();
        }
        if(check){
            // Example: input 25.57 with mtbVal 10 gives 255.7, and the int cast truncates it to
            // 255, sent as 0x00 0xFF.
            double temp = Double.parseDouble(et1.getText().toString());
            if (mtbVal > 0) {
                temp = temp * mtbVal;
            }
            int f1 = (int) temp;
            int f2 = Integer.parseInt(et2.getText().toString());

            sendSize = 13;
            sendData = new byte[32];
            // The station number (up to 255) goes out as one unsigned byte.
            sendData[0] = (byte) Integer.parseInt(dev.getStationnum());// 设备站号
            sendData[1] = 0x10;// 功能码-写多个寄存器
            sendData[2] = 0x00;// 寄存器地址高8位
            sendData[3] = 0x0A;// 寄存器地址低8位
            sendData[4] = 0x00;// 数量高8位 0
            sendData[5] = 0x02;// 数量低8位 2
            sendData[6] = 0x04;// 字节数 4
            // Example: f1 = -10 becomes 65526, giving high byte 0xFF and low byte 0xF6, the 16-bit
            // two's-complement form.
            if (f1 < 0) {
                // 注意是因为负数补码的问题
                f1 = 65536 + f1;
                sendData[7] = (byte) ((byte) ((f1) / 256) | 0x80);
                sendData[8] = (byte) ((f1) % 256);
            } else {
                sendData[7] = (byte) (f1 / 256);
                sendData[8] = (byte) (f1 % 256);
            }
            // Example: a time of 120 becomes 0x00 0x78.
            sendData[9] = (byte) (f2 / 256);
            sendData[10] = (byte) (f2 % 256);
            // 校验前11个字节并附加校验码
            sendData = FormUtils.appendChecksum(sendData, 11);
            Log.d("PCDD9000控制器", FormUtils.toHexString(sendData));
            AppLog.writeToFile("PCDD9000控制器设置:" + FormUtils.toHexString(sendData), "setdata.txt");
            postData.put("data", Base64.encodeToString(sendData, Base64.DEFAULT));
            // The posted size is fixed at 13 rather than taken from the array length.
            postData.put("size", String.valueOf(sendSize));
        }
        // On false, postData is left untouched.
        return check;
    }
    
    
    
    /**
     * V2 data layout: same fields as dataKeysV1, different columns.
     */
    public static final Map<String, String> dataKeysV2 = new HashMap<String, String>();
    static{
        dataKeysV2.put("C6", "TV");
        dataKeysV2.put("C7", "TL");
        dataKeysV2.put("C8", "TSV");
        dataKeysV2.put("C9", "RTS");
        dataKeysV2.put("C10", "RS");// 运行状态
        dataKeysV2.put("C11", "UT");// 更新时间
    }
    
    /**
     * V2 parameter layout: for example, TempU moves from C2 to C1 and MTB from C4 to C3.
     */
    public static final Map<String, String> paramKeysV2 = new HashMap<String, String>();
    static{
        paramKeysV2.put("C4", "MaxWD");// 设置温度上限
        paramKeysV2.put("C5", "MinWD");// 设置温度下限
        paramKeysV2.put("C3", "MTB");// 温度倍率
        paramKeysV2.put("C1", "TempU");// 温度单位
        paramKeysV2.put("C2", "TimeU");// 时间单位
    }
    
    public static void putParamAlt(JSONObject js, DeviceParam param) throws JSONException{
        bindJsonToObject(paramKeysV2, js, param);
    }
    
    public static void putDataAlt(JSONObject js, DeviceData data) throws JSONException{
        bindJsonToObject(dataKeysV2, js, data);
    }

}
