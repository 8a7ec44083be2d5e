/*
 * Fills a device's settings form, mode spinner, HTML summary and detail rows from the device's
 * latest stored data and parameter records. It also turns validated form input into a checksummed
 * byte command, putting its Base64 text and byte count into a caller-supplied map. The key tables
 * map numbered JSON keys to bean property names, and the parse methods hand them to the inherited
 * bindJsonToObject; in the Alt tables most keys sit one number lower. Form filling and command
 * building share view maps by key, so fillSettingForm must run before validateAndBuildSetCommand:
 * the visibility it gives the selectdata1 spinner chooses the command's start address.
 * buildModeCommand likewise reads the spinner position that fillModeSpinner set up.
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

/**
 * Every member is static. The superclass supplies the bindJsonToObject helper used by the parse
 * methods.
 */
public class DeviceDisplayHelper2 extends DeviceSettingForms {


    /**
     * The maps must hold the keys setdata1 to setdata4, setdata1Layout to setdata4Layout and
     * selectdata1, since every lookup is dereferenced without a null check. When no data record
     * exists, the four fields are filled with empty text.
     */
    public static void fillSettingForm(Activity activity, Device device, Map<String, EditText> textmap, Map<String, TextInputLayout> layoutmap, Map<String, Spinner> spinnermap){
        String tsv ="";
        String timep ="";
        // Minutes stay the time unit only when there is no parameter record; otherwise the
        // record's own unit replaces it.
        String timeU =activity.getString(R.string.minute);
        String sd ="";
        String gzd ="";
        String gzdU ="";
        String selectGZD="";
        String mode  = "";

        DeviceParam dp = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(dp!=null){
            // This uses getTimeUPachb, while the HTML and row displays use getTimeU for the same
            // time values.
            timeU =dp.getTimeUPachb(activity);
            gzdU =dp.getGzdU(activity);
            selectGZD= dp.getSelectGZD();
        }

        // With no data record, numSpin stays 1 and the spinner gets two segment entries.
        int numSpin=1;
        DeviceData dd = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if(dd!=null){
            tsv =  dd.getTSV();
            timep = dd.getRTS();
            sd = dd.getSet_data1();
            gzd = dd.getSet_data2();
            // ds is the segment count and numSpin is the last zero-based index. For example, ds 4
            // gives numSpin 3 and the entries "segment 1" to "segment 4". A ds of 0 is left at 0
            // and still yields one entry.
            numSpin = dd.getDs();
            if(numSpin>0)
                numSpin--;
            mode =dd.getModeData();
        }

        EditText tv11 = textmap.get("setdata1");
        tv11.setText(tsv);
        tv11.setVisibility(View.VISIBLE);
        TextInputLayout inputLayout = layoutmap.get("setdata1Layout");
        // This shows the same temperature bounds that validateAndBuildSetCommand checks. The
        // no-record range -32767 to 32768 matches its defaults.
        if(dp!=null)
            inputLayout.setHint(activity.getString(R.string.display_tempset)+"("+ dp.getTempU()+ ") [ "+dp.getMinWD()+" - "+dp.getMaxWD()+" ]" );
        else
            inputLayout.setHint(activity.getString(R.string.display_tempset)+"("+ ""+ ") [ "+-32767+" - "+32768+" ]" );

        inputLayout.setVisibility(View.VISIBLE);

        EditText tv12 = textmap.get("setdata2");
        tv12.setText(timep);
        tv12.setVisibility(View.VISIBLE);
        inputLayout = layoutmap.get("setdata2Layout");
        inputLayout.setHint(activity.getString(R.string.display_timeset)+"("+timeU+")");
        inputLayout.setVisibility(View.VISIBLE);

        //设定湿度
        EditText tv13 = textmap.get("setdata3");
        tv13.setText(sd);
        tv13.setVisibility(View.VISIBLE);
        inputLayout = layoutmap.get("setdata3Layout");
        // The fallback 1 to 99 is used only when the record is missing or MinSD is null. A present
        // MinSD with a null MaxSD shows "null" as the upper bound.
        if(dp!=null&&dp.getMinSD()!=null)
            inputLayout.setHint(activity.getString(R.string.display_sdset)+"[ "+dp.getMinSD()+" - "+dp.getMaxSD()+" ]");
        else
            inputLayout.setHint(activity.getString(R.string.display_sdset)+"[ "+1+" - "+99+" ]");
        inputLayout.setVisibility(View.VISIBLE);

        //设定光照度
        EditText tv14 = textmap.get("setdata4");
        tv14.setText( gzd);
        tv14.setVisibility(View.VISIBLE);
        inputLayout = layoutmap.get("setdata4Layout");
        // The upper bound comes from gzdMaxFor. A record whose selectGZD is null or outside "1" to
        // "5" shows 0 - 0, and validation then accepts only values up to 0. Without a record the
        // bound is 10, matching the default code "5" in validation.
        if(dp!=null)
            inputLayout.setHint(activity.getString(R.string.display_gzdset)+"("+gzdU+") "+" [ "+0+" - "+ gzdMaxFor(selectGZD) +" ]");
        else
            inputLayout.setHint(activity.getString(R.string.display_gzdset)+"("+gzdU+") "+" [ "+0+" - "+10+" ]");
        inputLayout.setVisibility(View.VISIBLE);

        Spinner spinner = spinnermap.get("selectdata1");
        // Mode "0" hides the segment spinner, but INVISIBLE keeps its layout space. Because the
        // command builder checks this visibility, the hidden case writes to the base address 0x16.
        // With no data record, mode is empty, so the spinner is shown.
        if("0".equals(mode)){
            spinner.setVisibility( View.INVISIBLE);
        }else {

            List<String> list = new ArrayList<>();
            for (int i = 0; i <= numSpin; i++) {
                list.add(activity.getString(R.string.segment_no, i + 1));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list);
            spinner.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);
            spinner.setSelection(0);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }
    /**
     * This reuses the selectdata1 spinner for day/night mode, so whichever fill method ran last
     * owns its adapter. The selected position becomes the value sent by buildModeCommand.
     */
    public static void fillModeSpinner(Activity activity, Device device, Map<String, Spinner> spinnermap){
        DeviceData dd = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        int index = 0;
        if(dd!=null){
            try {
                // A null or non-numeric mode throws, is logged, and leaves the selection at 0.
                index = Integer.parseInt(dd.getModeData());
            }catch (Exception e){
                AppLog.writeLog("PACHB控制器显示模式设置错误:"+e.getMessage());
            }
        }
        Spinner spinner = spinnermap.get("selectdata1");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, DeviceUtils.dayNightModeNames);
        spinner.setAdapter(adapter);
        spinner.setVisibility(View.VISIBLE);
        spinner.setSelection(index);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    /**
     * Nothing is appended when there is no data record. Otherwise twelve list items are added in a
     * fixed order, with units and ranges added only when a parameter record exists. Values are
     * inserted into the markup as they are.
     */
    public static void appendDeviceHtml(Context context, StringBuilder html, Device item){
        DeviceData dd = DeviceUtils.findLatestDeviceData(String.valueOf(item.getId()));
        DeviceParam dp =DeviceUtils.findLatestDeviceParam(String.valueOf(item.getId()));

        if(dd!=null){

            // With a parameter record, the temperature unit is appended after the reading, for
            // example "23.5 C".
            if(dp!=null) {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getTV())+" "+ dp.getTempU()).append("</span>\n" +
                        " </li>");
            }else{
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getTV())).append("</span>\n" +
                        " </li>");
            }
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_runtime)).append("</h2>\n" +
                    " <span>").append(String.valueOf(dd.getTL())).append("</span>\n" +
                    " </li>");

            if(dp!=null) {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n" +
                        " <span>").append(dd.getTSV() +" "+ dp.getTempU()+" [ "+dp.getMinWD()+" - "+dp.getMaxWD()+" ]").append("</span>\n" +
                        " </li>");
            }else {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getTSV())).append("</span>\n" +
                        " </li>");
            }
            if(dp!=null) {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n" +
                        " <span>").append(dd.getRTS() +" "+ dp.getTimeU(context)).append("</span>\n" +
                        " </li>");
            }else {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getRTS())).append("</span>\n" +
                        " </li>");

            }
            // The update time is formatted with the shared DeviceUtils.dateFormat.
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_timeget)).append("</h2>\n" +
                    " <span>").append(DeviceUtils.dateFormat.format(dd.getUT())).append("</span>\n" +
                    " </li>");
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_sd)).append("</h2>\n" +
                    " <span>").append(String.valueOf(dd.getReal_data1())).append("</span>\n" +
                    " </li>");
            // The humidity setpoint always shows the fixed range 1 to 99, even when the parameter
            // record has its own MinSD and MaxSD.
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_sdset)).append("</h2>\n" +
                    " <span>").append(String.valueOf(dd.getSet_data1())).append(" [ ").append(1).append(" - ").append(99).append(" ]</span>\n" +
                    " </li>");

            if(dp!=null) {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_gzd)).append("</h2>\n" +
                        " <span>").append(dd.getReal_data2() +" "+ dp.getGzdU(context) ).append("</span>\n" +
                        " </li>");
            }else{
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_gzd)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getReal_data2())).append("</span>\n" +
                        " </li>");
            }
            // The illuminance range uses the same gzdMaxFor bound as the form hint and validation,
            // so an unknown selectGZD shows 0 - 0.
            if(dp!=null) {
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_gzdset)).append("</h2>\n" +
                        " <span>").append(dd.getSet_data2() +" "+ dp.getGzdU(context)).append(" [ ").append(0).append(" - ").append(gzdMaxFor(dp.getSelectGZD())).append(" ]</span>\n" +
                        " </li>");
            }else{
                html.append("<li>\n" +
                        " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                        " <h2>").append(context.getString(R.string.display_gzdset)).append("</h2>\n" +
                        " <span>").append(String.valueOf(dd.getSet_data2())).append("</span>\n" +
                        " </li>");
            }
            // This shows the current cycle followed by the total cycle count in parentheses, for
            // example "2 (5)". The segment item below follows the same pattern.
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_zq)).append("</h2>\n" +
                    " <span>").append(dd.getCurrent_zq() +" ("+String.valueOf(dd.getZq())+")").append("</span>\n" +
                    " </li>");
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_ds)).append("</h2>\n" +
                    " <span>").append(dd.getCurrent_ds() +" ("+String.valueOf(dd.getDs())+")").append("</span>\n" +
                    " </li>");
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_mode)).append("</h2>\n" +
                    " <span>").append(dd.getDayNightModeName(context)).append("</span>\n" +
                    " </li>");
            html.append("<li>\n" +
                    " <i class=\"mui-icon mui-icon-gear-filled\"></i>\n" +
                    " <h2>").append(context.getString(R.string.display_state)).append("</h2>\n" +
                    " <span>").append(DeviceUtils.getWorkStateName(context,dd.getStateData())).append("</span>\n" +
                    " </li>");
        }
    }

    /**
     * This maps the selectGZD codes "1" to "5" to the upper illuminance bounds 3, 4, 5, 6 and 10.
     * Null or any other code gives 0, which limits the accepted setting to 0 when the minimum is
     * 0.
     */
    public static int gzdMaxFor(String selectGZD) {
        int gzdMax = 0;
        if(selectGZD!=null){
            switch (selectGZD){
                case "1":
                    gzdMax = 3;
                    break;
                case "2":
                    gzdMax = 4;
                    break;
                case "3":
                    gzdMax = 5;
                    break;
                case "4":
                    gzdMax = 6;
                    break;
                case "5":
                    gzdMax = 10;
                    break;
            }
        }
        return gzdMax;
    }

    // JSON keys mapped to bean property names
    final static public Map<String,String> dataKeys = new HashMap<>();
    static {

        // Each entry maps a JSON key to a DeviceData property name. Keys C2 to C6 and C13 are
        // absent here because paramKeys covers them. Final fixes only the reference, so the
        // entries are shared and can still be changed.
        dataKeys.put("C7","TV");
        dataKeys.put("C8","TSV");
        dataKeys.put("C9","real_data1");
        dataKeys.put("C10","set_data1");
        dataKeys.put("C11","real_data2");
        dataKeys.put("C12","set_data2");
        dataKeys.put("C14","TL");
        dataKeys.put("C15","RTS");
        dataKeys.put("C16","state");
        dataKeys.put("C17","current_ds");
        dataKeys.put("C18","current_zq");
        dataKeys.put("C19","mode");
        dataKeys.put("C20","ds");
        dataKeys.put("C21","zq");
        dataKeys.put("C1","UT");

    }
    /**
     * TV through zq use keys one number lower than in dataKeys (C6 to C20 instead of C7 to C21).
     * UT moves from C1 to C21.
     */
    final static public Map<String,String> dataKeysAlt = new HashMap<>();
    static {
        dataKeysAlt.put("C6","TV");
        dataKeysAlt.put("C7","TSV");
        dataKeysAlt.put("C8","real_data1");
        dataKeysAlt.put("C9","set_data1");
        dataKeysAlt.put("C10","real_data2");
        dataKeysAlt.put("C11","set_data2");
        dataKeysAlt.put("C13","TL");
        dataKeysAlt.put("C14","RTS");
        dataKeysAlt.put("C15","state");
        dataKeysAlt.put("C16","current_ds");
        dataKeysAlt.put("C17","current_zq");
        dataKeysAlt.put("C18","mode");
        dataKeysAlt.put("C19","ds");
        dataKeysAlt.put("C20","zq");
        dataKeysAlt.put("C21","UT");

    }
    /**
     * These keys fill DeviceParam temperature bounds, the illuminance range code, and the units;
     * they are the keys that dataKeys skips.
     */
    final static public Map<String,String> paramKeys = new HashMap<>();
    static {

        paramKeys.put("C2","MaxWD");
        paramKeys.put("C3","MinWD");
        paramKeys.put("C4","selectGZD");
        paramKeys.put("C5","TempU");
        paramKeys.put("C6","gzdU");
        paramKeys.put("C13","TimeU");

    }
    /**
     * Every key is one number lower than in paramKeys. For example, MaxWD comes from C1 instead of
     * C2.
     */
    final static public Map<String,String> paramKeysAlt= new HashMap<>();
    static {

        paramKeysAlt.put("C1","MaxWD");
        paramKeysAlt.put("C2","MinWD");
        paramKeysAlt.put("C3","selectGZD");
        paramKeysAlt.put("C4","TempU");
        paramKeysAlt.put("C5","gzdU");
        paramKeysAlt.put("C12","TimeU");

    }
    /**
     * These keys fill DeviceStatus, and there is no Alt variant.
     */
    final static public Map<String,String> statusKeys= new HashMap<>();
    static {
        statusKeys.put("C1","HT");
        statusKeys.put("C2","LT");
        statusKeys.put("C3","sdspcbj");
        statusKeys.put("C4","sdxpcbj");
        statusKeys.put("C5","highTempP");
        statusKeys.put("C6","lowTempP");
        statusKeys.put("C7","GS");
        statusKeys.put("C8","waterTE");
        statusKeys.put("C9","LWL");
        statusKeys.put("C10","RS");
        statusKeys.put("C12","UT");

    }
    /**
     * Each parse method only chooses a key table and passes it with the target bean to
     * bindJsonToObject. The primary and Alt variants differ only in which table they use.
     */
    public static void parseDataJson(JSONObject json, DeviceData data) throws JSONException {
        bindJsonToObject(dataKeys,json,data);
    }
    public static void parseDataJsonAlt(JSONObject json, DeviceData data) throws JSONException {
        bindJsonToObject(dataKeysAlt,json,data);
    }

    public static void parseParamJson(JSONObject json, DeviceParam dp) throws JSONException {
        bindJsonToObject(paramKeys,json,dp);
    }
    public static void parseParamJsonAlt(JSONObject json, DeviceParam dp) throws JSONException {
        bindJsonToObject(paramKeysAlt,json,dp);
    }
    public static void parseStatusJson(JSONObject json, DeviceStatus status) throws JSONException {
        bindJsonToObject(statusKeys,json,status);
    }

    /**
     * Validates the four setting fields in order (temperature, time, humidity, illuminance),
     * focusing the first failing one and returning false. Only when all pass does it build the
     * write command and store Base64 data and its size in parammap. Bounds fall back to
     * -32767..32768 for temperature and 1..99 for humidity when no parameter record or value
     * exists, and to 0..10 for illuminance, as the form shows, when no parameter record exists.
     */
    public static boolean validateAndBuildSetCommand(Context context, Device device, Map<String, EditText> textmap, Map<String, TextInputLayout> layoutmap, Map<String, String> parammap, Map<String, Spinner> spinnermap){
        // These defaults apply when there is no parameter record or a field is null or empty. Only
        // the time bounds, 0 to 9999, are fixed for every device.
        double maxtv=32768;
        double mintv=-32767;
        int maxsd=99;
        int minsd=1;
        int mingzd=0;

        // Code "5" gives the illuminance bound 10 that the form shows when no parameter record exists.
        String selectGZD="5";

        // Non-numeric bound strings in the record throw NumberFormatException out of this method
        // before any field is checked.
        DeviceParam dp =DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(dp!=null) {
            if (dp.getMaxWD() != null&&dp.getMaxWD().length()>0) {
                maxtv = Double.parseDouble(dp.getMaxWD());
            }
            if (dp.getMinWD() != null&&dp.getMinWD().length()>0) {
                mintv = Double.parseDouble(dp.getMinWD() );
            }
            if (dp.getMaxSD() != null&&dp.getMaxSD().length()>0) {
                maxsd = Integer.parseInt(dp.getMaxSD());
            }
            if (dp.getMinSD() != null&&dp.getMinSD().length()>0) {
                minsd = Integer.parseInt(dp.getMinSD());
            }
            // parsed value is not used
            if (dp.getMaxGZD() != null&&dp.getMaxGZD().length()>0) {
                Integer.parseInt(dp.getMaxGZD());
            }
            if (dp.getMinGZD() != null&&dp.getMinGZD().length()>0) {
                mingzd = Integer.parseInt(dp.getMinGZD());
            }
            // parsed value is not used
            if (dp.getMTB() != null&&dp.getMTB().length()>1) {
                Integer.parseInt(dp.getMTBData());
            }
            // This replaces the default "5" even when the record's value is null, and gzdMaxFor
            // then yields 0 as the upper bound.
            selectGZD= dp.getSelectGZD();
        }
        EditText text1 = textmap.get("setdata1");
        // FormUtils takes the maximum before the minimum. The same argument order holds for all
        // four checks.
        boolean rlt = FormUtils.validateDoubleRange(context,text1, context.getString(R.string.display_tempset),maxtv,mintv);
        EditText text2 = textmap.get("setdata2");
        if(!rlt)
        {
            // Focus the invalid field
            text1.requestFocus();
            return false;
        }else{
            //如果第一个文本框检测通过,则检测第二个文本框
            rlt = FormUtils.validateIntRange(context, text2, context.getString(R.string.display_timeset),9999,0);
            EditText text3 = textmap.get("setdata3");
            if(!rlt)
            {
                text2.requestFocus();
                return false;
            }else{
                //如果第二个文本框检测通过,则检测第三个文本框
                rlt = FormUtils.validateDoubleRange(context, text3, context.getString(R.string.display_sdset),maxsd,minsd);
                EditText text4 = textmap.get("setdata4");
                if(!rlt)
                {
                    text3.requestFocus();
                    return false;
                }
                //如果检测通过，继续检测第四个文本框
                rlt = FormUtils.validateIntRange(context, text4, context.getString(R.string.display_gzdset), gzdMaxFor(selectGZD),mingzd);
                if(!rlt)
                {text4.requestFocus();}
                if(rlt){
                    //检测都通过了,生成保存命令
                    Spinner spinner1 = spinnermap.get("selectdata1");
                    // Temperature and humidity are sent in tenths. For example, 25.5 becomes 255.
                    // The later cast to int truncates toward zero, so 25.47 becomes 254.
                    double r1 = Double.parseDouble(text1.getText().toString())*10;
                    double r2 = Double.parseDouble(text3.getText().toString())*10;
                    int r3 = Integer.parseInt(text4.getText().toString());
                    int r4 = Integer.parseInt(text2.getText().toString());
                    // The payload order is temperature, humidity, illuminance and then time, which
                    // differs from the form order of temperature, time, humidity and illuminance.
                    byte[] resultData = new byte[32];
                    // The station number (up to 255) goes out as one unsigned byte; text that is
                    // not a number throws NumberFormatException out of this method.
                    resultData[0]=(byte) Integer.parseInt(device.getStationnum());
                    resultData[1]=0x10;
                    resultData[2]=(byte) (0x00);
                    if (spinner1.getVisibility()==View.VISIBLE) {
                        // Each segment takes five registers. For example, segment position 2 gives
                        // 0x16 + 10 = 0x20.
                        resultData[3] = (byte) (0x16 + spinner1.getSelectedItemPosition() * 5);//设置开始位
                    }else{
                        resultData[3]=(byte) (0x16);
                    }
                    resultData[4]=(byte) (0x00);

                    // Bytes 4-5 hold a register count of 5 and byte 6 a byte count of 10; four
                    // values (8 bytes) are filled in and bytes 15 and 16, the fifth register, go
                    // out as zero before the checksum is appended.
                    resultData[5]=(byte) (0x05);
                    resultData[6]=(byte) (0x0A);
                    // A negative value is stored as its 16-bit two's complement. For example,
                    // -12.5 gives -125, then 65411 (0xFF83), so byte 7 is 0xFF and byte 8 is 0x83.
                    // The OR with 0x80 leaves this high byte unchanged.
                    int j=(int)r1;
                    if (j<0){
                        j=65536+j;
                        resultData[7] = (byte) (( 0x80) | (((j)/0x100)));
                        resultData[8] = (byte) ((j%0x100));
                    }else{
                        resultData[7] =  (byte) (((j)/0x100));
                        resultData[8] = (byte) ((j%0x100));
                    }
                    // This is high byte then low byte. For example, humidity 99 becomes 990 and is
                    // sent as 0x03 0xDE.
                    j=(int)r2;
                    resultData[9] = (byte) (((j)/0x100));
                    resultData[10] = (byte) ((j%0x100));
                    j=r3;
                    resultData[11] = (byte) (((j)/0x100));
                    resultData[12] = (byte) ((j%0x100));
                    // For example, time 1234 is sent as 0x04 and 0xD2 (4 × 256 + 210).
                    j=r4;
                    resultData[13] = (byte) (((j)/0x100));
                    resultData[14] = (byte) ((j%0x100));
                    // The checksum is computed over the first 17 bytes and lands on bytes 17-18;
                    // "size" reports 19, and the rest of the 32-byte buffer is not counted.
                    int len = 17;
                    resultData = FormUtils.appendChecksum(resultData,len);
                    String strHex = FormUtils.toHexString(resultData);
                    // The full hex of the frame is logged to setdata.txt before encoding.
                    AppLog.writeLog("PACHB控制器设置:"+strHex,"setdata.txt");
                    // Android's Base64.DEFAULT adds line breaks and a trailing newline to the
                    // text.
                    parammap.put("data", Base64.encodeToString(resultData, Base64.DEFAULT));
                    parammap.put("size",String.valueOf(len+2));

                }else{
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This writes the selected mode position as one value to address 0x13. The checksum covers the
     * first 6 bytes, so size reports 8. It returns true unless the station number fails to parse,
     * in which case the exception propagates.
     */
    public static boolean buildModeCommand(Device device, Map<String, Spinner> spinnermap, Map<String, String> parammap){
        Spinner spinner1 = spinnermap.get("selectdata1");
        int r1 = spinner1.getSelectedItemPosition();
        byte[] resultData = new byte[32];
        resultData[0]= (byte) Integer.parseInt(device.getStationnum());
        resultData[1]=0x06;
        resultData[2]=(byte) (0x00);
        resultData[3]=(byte) (0x13);
        resultData[4]=(byte) (0x00);

        // Only the low byte carries the mode, so the spinner position must stay below 256. The
        // byte before it stays 0.
        resultData[5]=(byte) r1;
        int len = 6;
        resultData = FormUtils.appendChecksum(resultData,len);
        String strHex = FormUtils.toHexString(resultData);
        AppLog.writeLog("PACHB控制器设置:"+strHex,"setdata.txt");
        parammap.put("data", Base64.encodeToString(resultData, Base64.DEFAULT));
        parammap.put("size",String.valueOf(len+2));
        return true;
    }

    /**
     * Nothing is written when there is no data record. The view must contain the row6 to row18
     * TextViews and the row11label to row18label TextViews. The labels are fixed Chinese texts
     * rather than string resources. Units are added only when a parameter record exists. Unlike
     * the HTML summary, rows 12 and 13 show bare values with no range or unit.
     */
    public static void fillDataViews(Context context,View view, Device device) {
        DeviceData dd = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        DeviceParam dp =DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));

        if(dd!=null){
            ((TextView)view.findViewById(R.id.row6)).setText(dp!=null?String.valueOf(dd.getTV())+" "+ dp.getTempU():String.valueOf(dd.getTV()));
            ((TextView)view.findViewById(R.id.row7)).setText(dp!=null?dd.getTL()+" "+ dp.getTimeU(context):String.valueOf(dd.getTL()));
            ((TextView)view.findViewById(R.id.row8)).setText(dp!=null?dd.getTSV()+" "+ dp.getTempU()+" [ "+dp.getMinWD()+" - "+dp.getMaxWD()+" ]":String.valueOf(dd.getTSV()));
            ((TextView)view.findViewById(R.id.row9)).setText(dp!=null?dd.getRTS()+" "+ dp.getTimeU(context):String.valueOf(dd.getRTS()));
            ((TextView)view.findViewById(R.id.row10)).setText(DeviceUtils.dateFormat.format(dd.getUT()));
            ((TextView)view.findViewById(R.id.row11)).setText(String.valueOf(dd.getReal_data1()));
            ((TextView)view.findViewById(R.id.row11label)).setText("测量湿度:");
            ((TextView)view.findViewById(R.id.row12)).setText(String.valueOf(dd.getSet_data1()));
            ((TextView)view.findViewById(R.id.row12label)).setText("设定湿度:");
            ((TextView)view.findViewById(R.id.row13)).setText(String.valueOf(dd.getReal_data2()));
            ((TextView)view.findViewById(R.id.row13label)).setText("测量照度:");
            ((TextView)view.findViewById(R.id.row14)).setText(dp!=null?dd.getSet_data2()+" "+ dp.getGzdU(context):String.valueOf(dd.getSet_data2()));
            ((TextView)view.findViewById(R.id.row14label)).setText("设定照度:");
            ((TextView)view.findViewById(R.id.row15)).setText(dd.getCurrent_zq() +" ("+String.valueOf(dd.getZq())+")");
            ((TextView)view.findViewById(R.id.row15label)).setText("当前周期:");
            ((TextView)view.findViewById(R.id.row16)).setText(dd.getCurrent_ds() +" ("+String.valueOf(dd.getDs())+")");
            ((TextView)view.findViewById(R.id.row16label)).setText("当前段数:");

            ((TextView)view.findViewById(R.id.row17)).setText(dd.getDayNightModeName(context));
            ((TextView)view.findViewById(R.id.row17label)).setText("运行模式:");

            ((TextView)view.findViewById(R.id.row18)).setText(DeviceUtils.getWorkStateName(context,dd.getStateData()));
            ((TextView)view.findViewById(R.id.row18label)).setText("当前状态:");

        }
    }


}
