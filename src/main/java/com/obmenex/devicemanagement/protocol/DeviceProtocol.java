/*
 * Translates between a temperature and CO2 controller's JSON payloads and the app's beans, and
 * drives the three-field settings form for it. Static tables map JSON keys to bean field names for
 * data, parameters and status. A second pair of data and parameter tables has keys one lower, for
 * payloads the caller decodes with the Shifted methods. fillSetDataViews and appendDeviceHtml both
 * read the latest stored DeviceData and DeviceParam for the device: the first pre-fills and labels
 * the form, and the second renders the readings as HTML list items. validateSetData checks the
 * same form fields and, when all of them pass, packs them into a binary command that it returns
 * through resultMap.
 */
package com.obmenex.devicemanagement.protocol;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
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

public class DeviceProtocol extends DeviceSettingForms {
    /**
     * Keys C11 to C16 carry readings and settings, while the update time UT comes from C1.
     */
    public static final Map<String, String> dataFieldMap;
    public static final Map<String, String> paramFieldMap;
    public static final Map<String, String> statusFieldMap;
    //支持移位
    public static final Map<String, String> dataFieldMapShifted;
    /**
     * Each shifted parameter key is one lower than its unshifted counterpart, for example TempU at
     * C1 instead of C2.
     */
    public static final Map<String, String> paramFieldMapShifted;
    static {
        dataFieldMap = new HashMap<>();
        dataFieldMap.put("C11", "TV");
        dataFieldMap.put("C12", "real_data1");
        dataFieldMap.put("C13", "TL");
        dataFieldMap.put("C14", "TSV");//设置温度
        dataFieldMap.put("C15", "set_data1");//设置CO2
        dataFieldMap.put("C16", "RTS");//定时停机
        dataFieldMap.put("C1", "UT");//时间

        paramFieldMap = new HashMap<>();
        paramFieldMap.put("C2", "TempU");
        paramFieldMap.put("C3", "co2U");
        paramFieldMap.put("C4", "TimeU");
        paramFieldMap.put("C5", "MTB");
        paramFieldMap.put("C6", "co2TB");
        paramFieldMap.put("C7", "MaxWD");//控温范围
        paramFieldMap.put("C8", "MinWD");
        paramFieldMap.put("C9", "maxCo2");//控CO2范围
        paramFieldMap.put("C10", "minCo2");

        //值向后移动一个字段
        dataFieldMapShifted = new HashMap<>();
        // TV moves from C11 to C10, and the other entries drop by one in the same way, except UT,
        // which moves from C1 to C16.
        dataFieldMapShifted.put("C10", "TV");
        dataFieldMapShifted.put("C11", "real_data1");
        dataFieldMapShifted.put("C12", "TL");
        dataFieldMapShifted.put("C13", "TSV");//设置温度
        dataFieldMapShifted.put("C14", "set_data1");//设置CO2
        dataFieldMapShifted.put("C15", "RTS");//定时停机
        dataFieldMapShifted.put("C16", "UT");//时间

        paramFieldMapShifted = new HashMap<>();
        paramFieldMapShifted.put("C1", "TempU");
        paramFieldMapShifted.put("C2", "co2U");
        paramFieldMapShifted.put("C3", "TimeU");
        paramFieldMapShifted.put("C4", "MTB");
        paramFieldMapShifted.put("C5", "co2TB");
        paramFieldMapShifted.put("C6", "MaxWD");//控温范围
        paramFieldMapShifted.put("C7", "MinWD");
        paramFieldMapShifted.put("C8", "maxCo2");//控CO2范围
        paramFieldMapShifted.put("C9", "minCo2");


        // Status keys run from C1 to C14 and then C16; C15 has no entry, so it is not bound.
        statusFieldMap = new HashMap<>();
        statusFieldMap.put("C1", "TE");
        statusFieldMap.put("C2", "mwyc");
        statusFieldMap.put("C3", "ndyc");
        statusFieldMap.put("C4", "HT");
        statusFieldMap.put("C5", "LT");
        statusFieldMap.put("C6", "mwcw");
        statusFieldMap.put("C7", "cnd");
        statusFieldMap.put("C8", "qnd");
        statusFieldMap.put("C9", "GS");
        statusFieldMap.put("C10", "LWL");
        statusFieldMap.put("C11", "HWL");
        statusFieldMap.put("C12", "STO");
        statusFieldMap.put("C13", "LO");
        statusFieldMap.put("C14", "RS");
        statusFieldMap.put("C16", "UT");//最近一次数据更新时间

    }

    /**
     * The decoders only choose a table; the inherited bindJsonToObject does the binding, and the
     * caller decides between these and the Shifted variants.
     */
    public static void decodeData(JSONObject json, DeviceData data) throws JSONException {
        bindJsonToObject(dataFieldMap, json, data);
    }
    public static void decodeParam(JSONObject json, DeviceParam param) throws JSONException {
        bindJsonToObject(paramFieldMap, json, param);
    }
    public static void decodeStatus(JSONObject json, DeviceStatus status) throws JSONException {
        bindJsonToObject(statusFieldMap, json, status);
    }

    //获取设置面板视图
    public static void fillSetDataViews(Context context, Device device,
                                 Map<String,EditText> editTextMap, Map<String,TextInputLayout> textInputLayoutMap){
        String tempU="";
        String timeU="";
        String co2U="";
        String tempSet="";
        String timeSet="";
        String co2Set="";
        // Without a stored parameter record, the units stay empty and the hints omit the allowed
        // range; without stored data, the fields start empty.
        DeviceParam param= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(param!=null){
            tempU=param.getTempU();
            timeU=param.getTimeU(context);
            co2U=param.getCo2U();
        }
        DeviceData data= DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if(data!=null) {
            tempSet = data.getTSV();
            timeSet = data.getRTS();
            co2Set = data.getSet_data1();
        }
        // Each map lookup is used without a null check, so the caller must supply setdata1 to
        // setdata3 and setdata1Layout to setdata3Layout. The field order here (temperature, timer,
        // CO2) is the order in which validateSetData reads the fields back.
        EditText editText=editTextMap.get("setdata1");
        editText.setText(tempSet);
        editText.setVisibility(View.VISIBLE);
        TextInputLayout layout=textInputLayoutMap.get("setdata1Layout");
        if(param!=null) {
            // The range comes from the same MinWD and MaxWD values that validateSetData later
            // enforces; with MinWD 20 and MaxWD 45, the hint ends in "[ 20 - 45 ]".
            layout.setHint(context.getString(R.string.display_tempset) + "(" + tempU + ") [ "
                    + param.getMinWD() + " - " + param.getMaxWD() + " ]");
        }else{
            layout.setHint(context.getString(R.string.display_tempset) + "(" + tempU + ") ");
        }
        layout.setVisibility(View.VISIBLE);

        editText=editTextMap.get("setdata2");
        editText.setText(timeSet);
        editText.setVisibility(View.VISIBLE);
        layout=textInputLayoutMap.get("setdata2Layout");
        // The timer hint never shows a range, which matches the fixed 0 to 9999 check in
        // validateSetData.
        layout.setHint(context.getString(R.string.display_timeset) + "(" + timeU + ")");
        layout.setVisibility(View.VISIBLE);

        editText=editTextMap.get("setdata3");
        editText.setText(co2Set);
        editText.setVisibility(View.VISIBLE);
        layout=textInputLayoutMap.get("setdata3Layout");
        if(param!=null) {
            layout.setHint(context.getString(R.string.display_co2set) + "(" + co2U + ") [ "
                    + param.getMinCo2() + " - " + param.getMaxCo2() + " ]");
        }else{
            layout.setHint(context.getString(R.string.display_co2set) + "(" + co2U + ") ");
        }
        layout.setVisibility(View.VISIBLE);

    }

    /**
     * Appends to the caller's builder (item is the same object, not a copy) and adds nothing when
     * no data has been stored; the parameter record only adds units and ranges.
     */
    public static void appendDeviceHtml(Context context, StringBuilder html, Device device) {
        StringBuilder item=html;
        //显示实时数据
        DeviceData data= DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam param=DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(data!=null) {
            if(param!=null){
                // Every value goes through htmlText before it is appended, so a unit or reading
                // containing < or & cannot break the surrounding markup.
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_temp)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getTV()) + " " + param.getTempU())).append("</span>\n </li>");
            }else {
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_temp)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getTV()))).append("</span>\n </li>");
            }

            // The run time never carries a unit, whether or not parameters exist.
            item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                    .append(context.getString(R.string.display_runtime)).append("</h2>\n <span>")
                    .append(htmlText(String.valueOf(data.getTL()))).append("</span>\n </li>");
            if (param != null) {
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_tempset)).append("</h2>\n <span>")
                        .append(htmlText(data.getTSV() + " " + param.getTempU() + " [ "
                                + param.getMinWD() + " - " + param.getMaxWD() + " ]"))
                        .append("</span>\n </li>");
            }else{
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_tempset)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getTSV())))
                        .append("</span>\n </li>");

            }
            if(param!=null){
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_co2)).append("</h2>\n <span>")
                        .append(htmlText(data.getReal_data1()+ " " + param.getCo2U()))
                        .append("</span>\n </li>");
            }else{
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_co2)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getReal_data1())))
                        .append("</span>\n </li>");

            }

            if(param!=null) {
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_co2set)).append("</h2>\n <span>")
                        .append(htmlText(data.getSet_data1() + " " + param.getCo2U() + " [ "
                                + param.getMinCo2() + " - " + param.getMaxCo2() + " ]"))
                        .append("</span>\n </li>");
            }else{
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_co2set)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getSet_data1())))
                        .append("</span>\n </li>");

            }
            if(param!=null){
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_timeset)).append("</h2>\n <span>")
                        .append(htmlText(data.getRTS() + " " + param.getTimeU(context))).append("</span>\n </li>");
            }else{
                item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                        .append(context.getString(R.string.display_timeset)).append("</h2>\n <span>")
                        .append(htmlText(String.valueOf(data.getRTS())))
                        .append("</span>\n </li>");

            }
            // The update time is formatted with the shared DeviceUtils.dateFormat, the same format
            // DeviceJsonParser uses to parse timestamps.
            item.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>")
                    .append(context.getString(R.string.display_timeget)).append("</h2>\n <span>")
                    .append(htmlText(DeviceUtils.dateFormat.format(data.getUT()))).append("</span>\n </li>");

        }
    }

    /**
     * TextUtils.htmlEncode turns <, >, &, ' and " into character entities.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(value);
    }

    /**
     * Checks temperature, then timer, then CO2, stops at the first failure and focuses that field
     * before returning false. Only when all three pass does it build the command and put it into
     * resultMap.
     */
    public static boolean validateSetData(Context context, Device device,
                                   Map<String,EditText> editTextMap, Map<String,TextInputLayout> textInputLayoutMap,
                                   Map<String,String> resultMap){
        DeviceParam param= DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        // These defaults apply when there is no parameter record or a range string is empty:
        // temperature -50 to 1000 and CO2 0 to 65536. A non-empty but non-numeric range string
        // throws NumberFormatException.
        double maxWD=1000;
        double minWD=-50;
        int MTB=0;
        if(param!=null){
            if (param.getMaxWD()!=null&&param.getMaxWD().length()>0) {
                maxWD = Double.parseDouble(param.getMaxWD());
            }
            if (param.getMinWD()!=null&&param.getMinWD().length()>0) {
                minWD = Double.parseDouble(param.getMinWD());
            }
            // The multiplier is used only when the raw MTB string is longer than one character,
            // with its number taken from getMTBData; otherwise it stays 0, which means no scaling.
            if(param.getMTB()!=null&&param.getMTB().length()>1){
                MTB = Integer.parseInt(param.getMTBData());
            }
        }
        double maxCo2=65536;
        double minCo2=0;
        int co2TB=0;
        if(param!=null){
            if (param.getMaxCo2()!=null&&param.getMaxCo2().length()>0) {
                maxCo2 = Double.parseDouble(param.getMaxCo2());
            }
            if (param.getMinCo2()!=null&&param.getMinCo2().length()>0) {
                minCo2 = Double.parseDouble(param.getMinCo2());
            }
            // The CO2 multiplier follows the same rule as MTB and scales the CO2 value the same
            // way.
            if(param.getCo2TB()!=null&&param.getCo2TB().length()>1){
                co2TB = Integer.parseInt(param.getCo2TBData());
            }
        }
        EditText editText=editTextMap.get("setdata1");
        // The range is passed as max first, then min.
        boolean result = FormUtils.validateDoubleRange(context,editText,context.getString(R.string.display_tempset),maxWD,minWD);

        EditText editText2 = editTextMap.get("setdata2");
        EditText editText3 = editTextMap.get("setdata3");

        //调整焦点
        if(result)
        {
            // The timer uses a fixed 0 to 9999 range whatever the parameters say, which keeps its
            // high byte at most 0x27.
            result=FormUtils.validateIntRange(context,editText2,context.getString(R.string.display_timeset),9999,0);
            if(result) {
                result = FormUtils.validateDoubleRange(context, editText3, context.getString(R.string.display_co2set), maxCo2, minCo2);
                if (!result){
                    editText3.requestFocus();
                }
            }else{
                editText2.requestFocus();
            }
        }else{
            editText.requestFocus();
        }
        //组装指令
        if(result){
            // These parses run only after all three fields have passed validation.
            double temp=Double.parseDouble(editText.getText().toString());
            // The multiplier turns the entered decimal into the device's integer units. With MTB
            // 10, 37.5 becomes 375. The scaled value is rounded, so 37.56 becomes 376; an unscaled
            // one is truncated toward zero by the (int) cast.
            if(MTB>0){
                temp=Math.round(temp*MTB);
            }
            int tempData=(int)temp;

            // The timer value is sent as entered, with no multiplier.
            int timeData=Integer.parseInt(editText2.getText().toString());

            double co2=Double.parseDouble(editText3.getText().toString());
            if(co2TB>0){
                co2=Math.round(co2*co2TB);
            }
            int co2Data=(int)co2;

            // Only the first 13 bytes are filled before the checksum is appended; the rest stay
            // zero.
            byte[] src=new byte[32];

            // The frame is built as station number, function 0x10, start register 0x000E, register
            // count 3, byte count 6, then three 16-bit big-endian values (temperature, CO2, time).
            // The station number (up to 255) goes out as one unsigned byte; one that is not
            // numeric throws.
            src[0]=(byte) Integer.parseInt(device.getStationnum());
            src[1]=0x10;
            src[2]=0x00;
            src[3]=0x0E;
            src[4]=0x00;
            src[5]=0x03;
            src[6]=0x06;
            //按位运算写入
            if(tempData<0) {
                tempData+=65536;
                src[7] = (byte) (tempData / 256);
                src[7] = (byte) (src[7] | 0x80);
                src[8] = (byte) (tempData % 256);
            }else{
                // A non-negative value splits into a high and a low byte: 375 gives 0x01 and 0x77.
                src[7] = (byte) (tempData / 256);
                src[8] = (byte) (tempData % 256);
            }
            // CO2 uses the same two's-complement encoding as temperature.
            if(co2Data<0) {
                co2Data+=65536;
                src[9] = (byte) (co2Data / 256);
                src[9] = (byte) (src[9] | 0x80);
                src[10] = (byte) (co2Data % 256);
            }else{
                src[9] = (byte) (co2Data / 256);
                src[10] = (byte) (co2Data % 256);
            }
            // With the timer at 9999, this writes 0x27 and then 0x0F.
            src[11]=(byte) (timeData / 256);
            src[12]=(byte) (timeData % 256);

            // appendChecksum is given the 13 filled bytes; the hex form of the result goes to
            // logcat and to setdata.txt.
            byte[] sendData= FormUtils.appendChecksum(src,13);

            Log.d("CO2恒温控制器", FormUtils.toHexString(sendData));
            AppLog.writeLogToFile("CO2恒温控制器设置:" + FormUtils.toHexString(sendData), "setdata.txt");
            // The caller receives the frame Base64-encoded under "data" and a fixed length of 15
            // under "size".
            resultMap.put("data", Base64.encodeToString(sendData, Base64.DEFAULT));
            resultMap.put("size","15");
        }
        return result;
    }

    /**
     * The Shifted decoders bind through the tables whose keys sit one lower, for payloads laid out
     * that way.
     */
    public static void decodeDataShifted(JSONObject json, DeviceData data) throws JSONException {
        bindJsonToObject(dataFieldMapShifted, json, data);
    }
    public static void decodeParamShifted(JSONObject json, DeviceParam param) throws JSONException {
        bindJsonToObject(paramFieldMapShifted, json, param);
    }


}
