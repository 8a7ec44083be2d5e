/*
 * Fills Android form widgets, an HTML status list and a detail view from a device's latest
 * DeviceData and DeviceParam records, and builds the binary command frames sent to the controller.
 * Each build method fills a 32-byte buffer: station number first, then a function code, a two-byte
 * register address and big-endian values. It passes the used length to FormUtils.appendChecksum,
 * then puts the result as Base64 under "data" and the frame length under "size" in the caller's
 * payload map. Fill and build methods share widget map keys, so a build method reads back what the
 * matching fill method set: fillModeSpinner with buildModeCommand, fillSetupForm with
 * buildTempSetCommand, fillDsField with buildDsCommand. The static maps pair column keys with
 * field names for the inherited bindJsonToObject.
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the class extends DeviceSettingForms only to reach bindJsonToObject.
 */
public class DeviceFormHelper extends DeviceSettingForms{
	/**
	 * 需要加载的主要数据
	 * getData/getDatas	
	 */
	public static final Map<String, String> dataFieldNamesPrimary;
	static {
		// Maps columns of the primary layout to DeviceData fields for writeDataFields. Columns C2
		// to C6 and C15 are absent because paramFieldNames holds them.
		dataFieldNamesPrimary = new HashMap<String, String>();
		dataFieldNamesPrimary.put("C1", "UT");//时间
		dataFieldNamesPrimary.put("C7", "TV"); //当前温度
		dataFieldNamesPrimary.put("C8", "TSV");//设定温度
		dataFieldNamesPrimary.put("C9", "TL"); //运行时间
		dataFieldNamesPrimary.put("C10", "RTS");//设定时间
		dataFieldNamesPrimary.put("C11", "state");//状态
		dataFieldNamesPrimary.put("C12", "mode");//模式
        dataFieldNamesPrimary.put("C13", "current_ds");//当前段数
		dataFieldNamesPrimary.put("C14", "RS");//剩余时间
		dataFieldNamesPrimary.put("C16", "ds");//段数
	}

    public static final Map<String, String> paramFieldNames;

    static {
        // Maps the primary layout's parameter columns to DeviceParam fields for writeParamFields;
        // together with dataFieldNamesPrimary it covers C1 to C16.
        paramFieldNames = new HashMap<String, String>();

        paramFieldNames.put("C5", "MaxWD");
        paramFieldNames.put("C6", "MinWD");
        paramFieldNames.put("C4", "MTB");
        paramFieldNames.put("C2", "TempU");
        paramFieldNames.put("C3", "TimeU");
        paramFieldNames.put("C15", "appointTime");//预约时间
    }

    public static final Map<String, String> statusFieldNames;

    static {
        // Maps status columns C1 to C7 to DeviceStatus fields. Keys may repeat those of the data
        // map because each map is bound to its own object.
        statusFieldNames = new HashMap<String, String>();

        statusFieldNames.put("C1", "TE");
        statusFieldNames.put("C2", "HT");
        statusFieldNames.put("C3", "LT");

        statusFieldNames.put("C4", "GS");
        statusFieldNames.put("C5", "LWL");
        statusFieldNames.put("C6", "HWL");
        statusFieldNames.put("C7", "UT");
    }

    /**
     * 填写模式设置选择框
     */
    public static void fillModeSpinner(Activity activity,Device device,Map<String, Spinner> spinners){
        //_______________________________填充最新运行模式选择框_______________________________
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        // 0 selects the first entry of modeNames, which is used when there is no data or the
        // stored mode cannot be parsed.
        int mode=0;

        if(data!=null){
            try{
                // The broad catch keeps the form usable when the mode text is null or not a
                // number, falling back to mode 0.
                mode = Integer.parseInt(data.getModeData());
            }
            catch(Exception e){
                mode=0;
                AppLog.log("PRHP-T1006控制器显示模式设置错误:"+e.getMessage());
            }

        }

        // In this form "selectdata1" holds the mode, and buildModeCommand sends its position back
        // as the mode value; in fillSetupForm the same key holds the segment list instead.
        Spinner spinner = spinners.get("selectdata1");

        ArrayAdapter<String> aa = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, DeviceUtils.modeNames);
        spinner.setAdapter(aa);
        spinner.setVisibility(View.VISIBLE);
        // The mode value is used directly as the list index, so the order of modeNames must follow
        // the controller's mode codes.
        spinner.setSelection(mode);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * 用于填写设备的设定面板
     * @param activity
     * @param device
     * @param setTextBoxes
     * @param setLabels
     * @param setDropDowns
     */
    public static void fillSetupForm(Activity activity,Device device,Map<String, EditText> setTextBoxes,Map<String, TextInputLayout> setLabels,Map<String, Spinner> setDropDowns){
        // Empty defaults leave the boxes blank when no data exists; the time unit falls back to
        // the hour string.
        String tempset="";
        String timeset="";
		String tempunit="";
		String timeunit=activity.getString(R.string.hour1);

        /**
         * 查找当前设备的参数
         */
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
		if(param!=null){
            tempunit = param.getTempU();
			timeunit=param.getTimeU(activity);
		}

        /**
         * 查找当前设备的电数据
         */
		int mode=0;
        // Starting at one segment gives the segment spinner at least one entry when there is no
        // data.
        int total_segments=1;
        int current_segments=0;
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
		if(data!=null){
            tempset=data.getTSV();
			timeset=data.getRTS();

            try{
                mode = Integer.parseInt(data.getModeData());
            }
            catch(Exception e){
                mode=0;
                AppLog.log("PRHP-T1006控制器显示模式错误:"+e.getMessage());
            }
			total_segments=data.getDs();
            current_segments=data.getCurrent_ds();
            // Stored segment numbers count from 1 and spinner positions from 0: current_ds 3
            // selects position 2, which is labelled segment 3. A value of 0 stays 0.
            if(current_segments>0) current_segments--;
            // An index past the list resets to the first entry: current_ds 6 with ds 5 gives 5,
            // which is at least 5, so the selection becomes 0.
            if(current_segments>=total_segments) current_segments=0;
		}

        //_______________________________填充设定温度输入框_______________________________
		EditText tempTextbox = setTextBoxes.get("setdata1");
        tempTextbox.setText(tempset);
		tempTextbox.setVisibility(View.VISIBLE);

        TextInputLayout tempLabel = setLabels.get("setdata1Layout");
        // With parameters the hint reads label, unit in brackets, then the range from the NoPoint
        // getters, such as "label(unit) [ min - max ]". Without them it shows only the label and
        // unit.
        String hint = param != null ? activity.getString(R.string.display_tempset)+"("+tempunit+") [ "+param.getMinWDNoPoint()+" - "+param.getMaxWDNoPoint()+" ]": activity.getString(R.string.display_tempset)+"("+tempunit+") ";
        tempLabel.setHint(hint);
        tempLabel.setVisibility(View.VISIBLE);

        //_______________________________填充设定运行时间输入框_______________________________
        EditText timeTextbox = setTextBoxes.get("setdata2");
        timeTextbox.setText(timeset);
        timeTextbox.setVisibility(View.VISIBLE);
        TextInputLayout timeLabel = setLabels.get("setdata2Layout");
        timeLabel.setHint(activity.getString(R.string.display_timeset)+"("+timeunit+")");
        timeLabel.setVisibility(View.VISIBLE);

        //_______________________________填充当前段数设置选择框_______________________________
        Spinner spinner = setDropDowns.get("selectdata1");

        List<String> array = new ArrayList<String>();

        // Builds one entry per segment with 1-based numbers: ds 3 gives segments 1, 2 and 3. A ds
        // of 0 or less leaves the list empty.
        for(int i=0;i<=total_segments-1;i++)
            array.add(activity.getString(R.string.segment_no,i+1));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, array);
        spinner.setAdapter(adapter);

        // Mode 0 hides the segment choice; buildTempSetCommand then also ignores the spinner and
        // targets segment 0.
        if(mode<1) spinner.setVisibility(View.GONE);
        else spinner.setVisibility(View.VISIBLE);

        spinner.setSelection(current_segments);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //_______________________________填充运行模式选择框（不可操作）_______________________________
        Spinner spinner2 = setDropDowns.get("selectdata2");
        ArrayAdapter<String> aa = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, DeviceUtils.modeNames);
        spinner2.setAdapter(aa);
        spinner2.setVisibility(View.VISIBLE);
        spinner2.setSelection(mode);
        // The mode is shown here only for reference. buildTempSetCommand reads its position to
        // decide whether the segment selection applies.
        spinner2.setEnabled(false);

    }

    /**
     * 用于形成设备面板的显示用的HTML
     * @param context
     * @param body
     * @param device
     */
    public static void appendDeviceStatusHtml(Context context,StringBuilder body,Device device){
        /**
         * 查找设备最新数据
         */
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        /**
         * 查找当前设备的参数
         */
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));

        // Nothing is appended without data. Each value becomes an li with an icon, an h2 label and
        // a span, and units and ranges are added only when parameters exist.
        if(data!=null) {
            //当前温度
            if (param != null)
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append(String.valueOf(data.getTV()) + " " + param.getTempU()).append("</span>\n </li>");
            else
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append(String.valueOf(data.getTV())).append("</span>\n </li>");
            //运行时间
            body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_runtime)).append("</h2>\n <span>").append(String.valueOf(data.getTL())).append("</span>\n </li>");
            //设定温度
            if (param != null)
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append(data.getTSV() + " " + param.getTempU() + " [ " + param.getMinWDNoPoint() + " - " + param.getMaxWDNoPoint() + " ]").append("</span>\n </li>");
            else
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append(String.valueOf(data.getTSV())).append("</span>\n </li>");
            //设定时间
            if (param != null)
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append(data.getRTS() + " " + param.getTimeU(context)).append("</span>\n </li>");
            else
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append(String.valueOf(data.getRTS())).append("</span>\n </li>");
            //获取时间
            body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeget)).append("</h2>\n <span>").append(DeviceUtils.dateFormat.format(data.getUT())).append("</span>\n </li>");
            //段数
            body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_ds)).append("</h2>\n <span>").append(String.valueOf(data.getCurrent_ds()) + " (" + String.valueOf(data.getDs()) + ")").append("</span>\n </li>");
            //模式
            body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_mode)).append("</h2>\n <span>").append(data.getMode(context)).append("</span>\n </li>");
            //状态
            body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_state)).append("</h2>\n <span>").append(data.getState(context)).append("</span>\n </li>");
            //定时日期和时间
            if (param != null)
                body.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_appoint)).append("</h2>\n <span>").append(param.getAppointTime()).append("</span>\n </li>");
        }
    }

    /**
     * 将数据表中的参数数据写入到MAP中
     * @param obj
     * @param src
     * @throws JSONException
     */
    public static void writeDataFields(JSONObject obj,DeviceData src)throws JSONException {
        // writeDataFieldsSecondary pairs the same DeviceData type with the secondary map, whose
        // column numbers differ.
        bindJsonToObject(dataFieldNamesPrimary, obj, src);
    }

    /**
     * 将数据表中的参数数据写入到MAP中
     * @param obj
     * @param src
     * @throws JSONException
     */
    public static void writeParamFields(JSONObject obj,DeviceParam src)throws JSONException {
        bindJsonToObject(paramFieldNames, obj, src);
    }

    /**
     * 将数据表中的参数数据写入到MAP中
     * @param obj
     * @param src
     * @throws JSONException
     */
    public static void writeStatusFields(JSONObject obj,DeviceStatus src)throws JSONException {
        bindJsonToObject(statusFieldNames, obj, src);
    }

    /**
     * 组装设置段数命令,段数范围是1到30
     * @param context
     * @param device
     * @param setTextBoxes
     * @param setLabels
     * @param payload
     * @return
     */
    public static boolean buildDsCommand(Context context,Device device,Map<String, EditText> setTextBoxes,Map<String, TextInputLayout> setLabels,Map<String,String> payload) {
        //段数
        EditText segmentsTextbox = setTextBoxes.get("setds");
        // Accepts 1 to 30. As in the other FormUtils calls, the maximum comes before the minimum.
        boolean valid = FormUtils.validateIntRange(context, segmentsTextbox,context.getString(R.string.total_segments), 30, 1);

        if (!valid)
            segmentsTextbox.requestFocus();

        if (valid) {
            // Parsing happens only after validation has passed, so the text is known to be an
            // integer.
            int total_segments=Integer.parseInt(segmentsTextbox.getText().toString());
            byte[] datas = new byte[32];

            // The station number (up to 255) goes out as one unsigned byte. Text that is not a
            // number throws NumberFormatException.
            datas[0] = (byte) Integer.parseInt(device.getStationnum());
            datas[1] = 0x06;

            datas[2] = 0;
            // Register 0x0015 is written high byte first.
            datas[3] = (byte) (0x15);//段数

            // Big-endian split: 30 gives 0x00 and 0x1E.
            datas[4] = (byte) (total_segments / 256);
            datas[5] = (byte) (total_segments % 256);

            // Only the first 6 of the 32 buffer bytes are frame content.
            byte[] finaldata = FormUtils.appendChecksum(datas, 6);

            AppLog.logToFile("设置:" + FormUtils.toHexString(finaldata), "setdata.txt");

            payload.put("data", Base64.encodeToString(finaldata, Base64.DEFAULT));
            // The frame length is 8: 6 content bytes plus the 2 bytes the size counts beyond them.
            payload.put("size", String.valueOf(8));
        }

        return valid;
    }


    /**
     * 组装设置段数和温度命令
     * @param context
     * @param device
     * @param setTextBoxes
     * @param setLabels
     * @param payload
     * @param setDropDowns
     * @return
     */
    public static boolean buildTempSetCommand(Context context,Device device,Map<String, EditText> setTextBoxes,Map<String, TextInputLayout> setLabels,Map<String,String> payload,Map<String, Spinner> setDropDowns) {
        /**
         * 查找当前设备的参数
         */
        double maxtemp=32768;
        // Without parameters the allowed range spans the whole signed 16-bit span, and resolution
        // 0 means the temperature is sent unscaled.
        double mintemp=-32767;
        int resolution=0;
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
        if(param!=null){
            if(param.getMaxWD()!=null&&param.getMaxWD().length()>0)
                maxtemp = Double.parseDouble(param.getMaxWD());
            if(param.getMinWD()!=null&&param.getMinWD().length()>0)
                mintemp = Double.parseDouble(param.getMinWD());
            // The resolution is read only when the MTB text has more than one character, and it is
            // parsed from getMTBData rather than from the raw text.
            if(param.getMTB()!=null&&param.getMTB().length()>1)
                resolution = Integer.parseInt(param.getMTBData());		//温度分辨率
        }

        //温度设定
        EditText tempTextbox = setTextBoxes.get("setdata1");
        // The time is validated only after the temperature passes, so focus lands on the first
        // invalid box.
        boolean valid = FormUtils.validateDoubleRange(context, tempTextbox,context.getString(R.string.display_tempset), maxtemp, mintemp);
        //时间设定
        EditText timeTextbox = setTextBoxes.get("setdata2");

        if (valid) {
            // 9999 is the upper limit, which fits in the two bytes written below.
            valid = FormUtils.validateIntRange(context, timeTextbox,context.getString(R.string.display_timeset), 9999, 0);
            if (!valid)
                timeTextbox.requestFocus();
        }
        else
            tempTextbox.requestFocus();

        if (valid) {
            Spinner segmentSpinner = setDropDowns.get("selectdata1");//段数
            Spinner modeSpinner = setDropDowns.get("selectdata2");//模式

            // Mode position 0 always targets segment 0; otherwise the 0-based spinner position
            // becomes 1-based, so position 2 gives segment 3.
            int current_segment = modeSpinner.getSelectedItemPosition()<1?0:segmentSpinner.getSelectedItemPosition()+1;

            double temp = Double.parseDouble(tempTextbox.getText().toString());
            // Scales by the resolution and truncates toward zero: 25.57 with resolution 10 gives
            // 255.
            int temp1 = (int)(resolution>0?temp*resolution:temp);

            AppLog.log("PRHP-T1006控制器设置温度:"+temp1+" "+tempTextbox.getText().toString()+" "+resolution);
            int timeset = Integer.parseInt(timeTextbox.getText().toString());

            //得地址为的16进制地址
            byte[] datas = new byte[32];

            datas[0] = (byte) Integer.parseInt(device.getStationnum());
            datas[1] = 0x10;

            datas[2] = 0;
            //起始地址低8位：根据段数返回
            datas[3] = (byte) (0x17+current_segment*2);

            //寄存器数量高8位
            datas[4] = 0;
            //寄存器数
            datas[5] = 0x02;

            //字节数
            datas[6] = 4;
            
            //负温度按16位补码发送,并置最高位
            if(temp1<0) {
            	// A negative value becomes its 16-bit two's complement: -50 gives 65486, sent as
            	// 0xFF 0xCE. The OR with 0x80 keeps the top bit set.
            	temp1 = 65536 + temp1;
            	datas[7] = (byte) ((byte) (temp1 / 256) | (byte) (1 << 7));// 要设定的温度
            	datas[8] = (byte) (temp1 % 256);
            }
            else {
            	datas[7] = (byte) (temp1 / 256);// 要设定的温度
            	datas[8] = (byte) (temp1 % 256);
            }
            
            // Run time is sent big-endian: 1000 gives 0x03 and 0xE8.
            datas[9] = (byte) (timeset / 256);// 设定的运行时间
            datas[10] = (byte) (timeset % 256);

            //计算校验和
            byte[] finaldata = FormUtils.appendChecksum(datas, 11);

            AppLog.logToFile("PRHP-T1006控制器设置:" + FormUtils.toHexString(finaldata), "setdata.txt");

            payload.put("data", Base64.encodeToString(finaldata, Base64.DEFAULT));
            payload.put("size", "13");

        }

        return valid;
    }

    /**
     * 组装对时命令
     * @param device
     * @param time
     * @param payload
     * @return
     */
    public static boolean buildTimeSetCommand(Device device,long time,Map<String,String> payload) {
        // The calendar uses the device's default time zone, so the local wall-clock time is what
        // gets sent.
        Date now = new Date(time);

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(now);
        //得地址为的16进制地址
        byte[] datas = new byte[32];

        datas[0] = (byte) Integer.parseInt(device.getStationnum());
        datas[1] = 0x10;

        datas[2] = 0;
        //起始地址低8位：0x10
        datas[3] = 0x10;

        //寄存器数量
        datas[4] = 0;
        datas[5] = 0x05;

        //字节数
        datas[6] = 10;

        //年
        datas[7] = (byte) (gc.get(GregorianCalendar.YEAR) / 256);
        datas[8] = (byte) (gc.get(GregorianCalendar.YEAR) % 256);

        //月
        datas[9] = 0;
        // Calendar months count from 0, so adding 1 yields 1 to 12.
        datas[10] = (byte) (gc.get(GregorianCalendar.MONTH) + 1);

        //日
        datas[11] = 0;
        datas[12] = (byte) gc.get(GregorianCalendar.DATE);

        //时/分
        datas[13] = 0;
        // HOUR_OF_DAY gives the 24-hour value 0 to 23.
        datas[14] = (byte) gc.get(GregorianCalendar.HOUR_OF_DAY);

        datas[15] = 0;
        datas[16] = (byte) gc.get(GregorianCalendar.MINUTE);

        //计算校验和
        byte[] finaldata = FormUtils.appendChecksum(datas, 17);

        AppLog.logToFile("PRHP-T1006控制器设置:" + FormUtils.toHexString(finaldata), "setdata.txt");

        payload.put("data", Base64.encodeToString(finaldata, Base64.DEFAULT));
        payload.put("size", String.valueOf(19));

        // No validation takes place, so the result is always true. A station number that is not
        // numeric throws instead.
        return true;
    }

    /**
     * 组装运行模式命令
     * @param device
     * @param setDropDowns
     * @param payload
     * @return
     */
    public static boolean buildModeCommand(Device device,Map<String, Spinner> setDropDowns,Map<String,String> payload) {
        // Reads the spinner that fillModeSpinner filled, and its position is sent as the mode
        // value.
        Spinner spinner = setDropDowns.get("selectdata1");

        int modepos = spinner.getSelectedItemPosition();

        //得地址为的16进制地址
        byte[] datas = new byte[32];

        datas[0] = (byte) Integer.parseInt(device.getStationnum());
        datas[1] = 0x06;

        datas[2] = 0;
        //起始地址低8位：0x16
        datas[3] = 0x16;

        //模式值
        datas[4] = 0;
        datas[5] = (byte) modepos;

        //计算校验和
        byte[] finaldata = FormUtils.appendChecksum(datas, 6);

        AppLog.logToFile("PRHP-T1006控制器设置:" + FormUtils.toHexString(finaldata), "setdata.txt");

        payload.put("data", Base64.encodeToString(finaldata, Base64.DEFAULT));
        // 6 content bytes, so "size" is 8.
        payload.put("size", String.valueOf(8));

        return true;
    }
    
    /**
     * 填充段数 
     */
    public static void fillDsField(Activity activity,Device device,Map<String, EditText> setTextBoxes,Map<String, TextInputLayout> setLabels){
        //段数
        int total_segments=1;
        // Falls back to one segment when there is no data, which is inside the 1 to 30 range
        // buildDsCommand accepts.
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        if(data!=null){
        	 total_segments=data.getDs();
        }
        // The "setds" box is the one buildDsCommand validates and reads back.
        EditText segmentsTextbox = setTextBoxes.get("setds");
        segmentsTextbox.setText(String.valueOf(total_segments));
		segmentsTextbox.setVisibility(View.VISIBLE);

        TextInputLayout segmentsLabel = setLabels.get("dsLayout");
        segmentsLabel.setHint(activity.getString(R.string.total_segments));
        segmentsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * 将设备参数和数据显示在设备详情中
     * @param context
     * @param view
     * @param device
     */
    public static void fillDeviceDetailViews(Context context, View view, Device device){
        /**
         * 查找设备最新数据
         */
        DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
        /**
         * 查找当前设备的参数
         */
        DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));

        // Rows are left untouched when no data exists. The set-temperature row uses getMinWD and
        // getMaxWD, whereas the HTML list uses the NoPoint variants.
        if(data!=null){
            //当前温度
            ((TextView) view.findViewById(R.id.row6)).setText(param != null ? String.valueOf(data.getTV()) + " " + param.getTempU() : String.valueOf(data.getTV()));

            //运行时间
            ((TextView) view.findViewById(R.id.row7)).setText(String.valueOf(data.getTL()));

            //设定温度
            ((TextView) view.findViewById(R.id.row8)).setText(param != null ? data.getTSV() + " " + param.getTempU() +" [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]" : String.valueOf(data.getTSV()));

            //设定时间
            ((TextView) view.findViewById(R.id.row9)).setText(param != null ? data.getRTS() + " " + param.getTimeU(context) : String.valueOf(data.getRTS()));

            //获取时间(最后更新时间)
            ((TextView) view.findViewById(R.id.row10)).setText(DeviceUtils.dateFormat.format(data.getUT()));

            //段数
            ((TextView) view.findViewById(R.id.row18)).setText(String.valueOf(data.getCurrent_ds())+" ("+ String.valueOf(data.getDs())+")");
            ((TextView) view.findViewById(R.id.row18label)).setText("当前段数:");

            //模式
            ((TextView) view.findViewById(R.id.row19)).setText(data.getMode(context));
            ((TextView) view.findViewById(R.id.row19label)).setText("运行模式:");

            //段数
            ((TextView) view.findViewById(R.id.row20)).setText(String.valueOf(data.getCurrent_ds())+" ("+ String.valueOf(data.getDs())+")");
            ((TextView) view.findViewById(R.id.row20label)).setText("当前段数:");


            //设备参数
            if (param != null) {
                ((TextView) view.findViewById(R.id.row21)).setText(param.getAppointTime());
                ((TextView) view.findViewById(R.id.row21label)).setText("预约时间:");
            }
        }
    }

    /**
     * 第二设备类型：
     * 数据（C6-C16）
     */
    public static final Map<String, String> dataFieldNamesSecondary;
    static {
        // The secondary layout moves the update time to C16 and shifts the other data columns down
        // by one compared with the primary map.
        dataFieldNamesSecondary = new HashMap<String, String>();
        dataFieldNamesSecondary.put("C6", "TV");
        dataFieldNamesSecondary.put("C7", "TSV");
        dataFieldNamesSecondary.put("C8", "TL");
        dataFieldNamesSecondary.put("C9", "RTS");
        dataFieldNamesSecondary.put("C10", "state");
        dataFieldNamesSecondary.put("C11", "mode");
        dataFieldNamesSecondary.put("C12", "current_ds");
        dataFieldNamesSecondary.put("C13", "RS");
        dataFieldNamesSecondary.put("C15", "ds");
        dataFieldNamesSecondary.put("C16", "UT"); //最后更新的时间

    }
    
    /**
     * Counterpart of writeDataFields for devices using the secondary layout.
     */
    public static void writeDataFieldsSecondary(JSONObject obj,DeviceData src)throws JSONException{
    	bindJsonToObject(dataFieldNamesSecondary, obj, src);
    }

    /**
     * 第二设备类型的参数（C1-C5,C14）
     */
    public static final Map<String, String> paramFieldNamesSecondary;

    static {
        // Secondary parameter columns sit at C1 to C5 and C14, where the primary layout uses C2 to
        // C6 and C15.
        paramFieldNamesSecondary = new HashMap<String, String>();
        paramFieldNamesSecondary.put("C1", "TempU");
        paramFieldNamesSecondary.put("C2", "TimeU");
        paramFieldNamesSecondary.put("C3", "MTB");
        paramFieldNamesSecondary.put("C4", "MaxWD");
        paramFieldNamesSecondary.put("C5", "MinWD");
        paramFieldNamesSecondary.put("C14", "appointTime");//预约时间

    }

    public static void writeParamFieldsSecondary(JSONObject obj,DeviceParam src)throws JSONException{
    	bindJsonToObject(paramFieldNamesSecondary, obj, src);
    }

}
