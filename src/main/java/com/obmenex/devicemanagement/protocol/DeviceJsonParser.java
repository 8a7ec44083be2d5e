/*
 * Fills device data, parameter and status beans from JSON objects keyed "C1", "C2" and so on. Data
 * and parameters go through the inherited bindJsonToObject with the key-to-field tables built once
 * in the static block. Status and timestamp fields are read key by key, so keys that are absent
 * leave the bean's current values in place. Timestamps are parsed with DeviceUtils.dateFormat; a
 * string that fails to parse is logged and the bean's time is left unset.
 */
package com.obmenex.devicemanagement.protocol;

import android.util.Log;

import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJsonParser extends DeviceSettingForms {
    /**
     * Maps incoming JSON keys to the field names handed to bindJsonToObject; C1 has no entry here,
     * so it is not bound.
     */
    public static final Map<String, String> dataFieldMap;
    /**
     * Parameter keys run from C1 to C16 and then C18; C17 has no entry.
     */
    public static final Map<String, String> paramFieldMap;
    static {
        dataFieldMap = new HashMap<>();
        dataFieldMap.put("C2", "real_data1");
        dataFieldMap.put("C3", "TV");
        dataFieldMap.put("C4", "real_data2");
        dataFieldMap.put("C5", "real_data3");
        dataFieldMap.put("C6", "TSV");
        dataFieldMap.put("C7", "set_data2");
        dataFieldMap.put("C8", "TL");
        dataFieldMap.put("C9", "RTS");

        paramFieldMap = new HashMap<>();
        paramFieldMap.put("C1", "TempU");
        paramFieldMap.put("C2", "gzdU");
        paramFieldMap.put("C3", "zwdU");
        paramFieldMap.put("C4", "co2U");
        paramFieldMap.put("C5", "MTB");
        paramFieldMap.put("C6", "sdTB");
        paramFieldMap.put("C7", "zwdTB");
        paramFieldMap.put("C8", "co2TB");
        paramFieldMap.put("C9", "MaxWD");
        paramFieldMap.put("C10", "MinWD");
        paramFieldMap.put("C11", "maxSD");
        paramFieldMap.put("C12", "minSD");
        paramFieldMap.put("C13", "maxGZD");
        paramFieldMap.put("C14", "minGZD");
        paramFieldMap.put("C15", "maxZWD");
        paramFieldMap.put("C16", "minZWD");
        paramFieldMap.put("C18", "appointTime");
    }

    public static void decodeData(JSONObject json, DeviceData data) throws JSONException {
        bindJsonToObject(dataFieldMap, json, data);

    }
    public static void decodeParam(JSONObject json, DeviceParam param) throws JSONException {
        bindJsonToObject(paramFieldMap, json, param);

    }
    /**
     * Only C1 to C4 and C24 are read; every other key in the status object is ignored.
     */
    public static void parseStatus(JSONObject status, DeviceStatus statusInst) throws JSONException {
        if(status.has("C24")){
            try {
                statusInst.setUT(DeviceUtils.dateFormat.parse(status.getString("C24")));
            } catch (ParseException e) {
                Log.e("反应釜控制器","parseDataS 时间转换错误: "+status.getString("C24"));
            }
        }
        if(status.has("C1")){
            statusInst.setTE(status.getString("C1"));
        }
        if(status.has("C2")){
            statusInst.setHT(status.getString("C2"));
        }
        if(status.has("C3")){
            statusInst.setLT(status.getString("C3"));
        }
        if(status.has("C4")){
            statusInst.setGS(status.getString("C4"));
        }

    }
    /**
     * Reads only C18 and sets only the update time, so it leaves every other DeviceData field as
     * it was.
     */
    public static void parseDataUpdateTime(JSONObject data, DeviceData deviceData) throws JSONException {
        if(data.has("C18")) {
            try {
                deviceData.setUT(DeviceUtils.dateFormat.parse(data.getString("C18")));
            } catch (ParseException e) {
                AppLog.writeLog("parseDataR [" + data.getString("C18") + "]时间转换错误: " + data.getString("C18"));
            }
        }
    }
}
