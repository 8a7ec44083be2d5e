/*
 * Maps the "C"-keyed JSON fields of a device's data, status and parameter records onto bean
 * properties, fills the settings form and info view from the latest stored data and parameters,
 * and turns form input into binary command frames. In a settings session, fillSettingForm or
 * setupModeSpinner first fills the widgets. buildTempSettingCommand or buildModeCommand then reads
 * them back and puts a Base64 frame and its size into postParams. All of these share the
 * "selectdata1" spinner, whose visibility and position decide which address the temperature frame
 * writes to. The four parse methods each pass one of the four key tables to the inherited
 * bindJsonToObject.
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

public class DeviceSettings extends DeviceSettingForms {

	/**
	 * JSON key to DeviceData property for the main data record; "C1" has no entry, so mapping
	 * starts at "C2".
	 */
	public static final Map<String, String> dataKeys;
	/**
	 * Same property names shifted down one key, with "C11" added for UT; for example "C5" means
	 * TSV in dataAltKeys but RTS in dataKeys.
	 */
	public static final Map<String, String> dataAltKeys;
	/**
	 * "C13" and "C14" have no entry, so those keys are not bound to any status property.
	 */
	public static final Map<String, String> statusKeys;
	public static final Map<String, String> paramKeys;
	static{
		dataKeys = new HashMap<String, String>();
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
		
		dataAltKeys = new HashMap<String, String>();
		dataAltKeys.put("C1", "TV");
		dataAltKeys.put("C2", "TL");
		dataAltKeys.put("C3", "real_data1");
		dataAltKeys.put("C4", "TSV");
		dataAltKeys.put("C5", "RTS");
		dataAltKeys.put("C6", "current_ds");
		dataAltKeys.put("C7", "current_zq");
		dataAltKeys.put("C8", "ds");
		dataAltKeys.put("C9", "zq");
		dataAltKeys.put("C10", "mode");
		dataAltKeys.put("C11", "UT");
		
		statusKeys = new HashMap<String, String>();
		statusKeys.put("C1", "TE");
		statusKeys.put("C2", "HT");
		statusKeys.put("C3", "LT");
		statusKeys.put("C4", "FT");
		statusKeys.put("C5", "LWL");
		statusKeys.put("C6", "HWL");
		statusKeys.put("C7", "lowPress");
		statusKeys.put("C8", "highPress");
		statusKeys.put("C9", "signal1");
		statusKeys.put("C10", "signal2");
		statusKeys.put("C11", "loop");
		statusKeys.put("C12", "stir");
		statusKeys.put("C15", "RS");
		statusKeys.put("C16", "NCS");
		statusKeys.put("C17", "UT");
		
		paramKeys = new HashMap<String, String>();
		paramKeys.put("C1", "TempU");
		paramKeys.put("C2", "TimeU");
		paramKeys.put("C3", "MaxWD");
		paramKeys.put("C4", "MinWD");
		paramKeys.put("C5", "MTB");
	}
	/**
	 * Loads the mode names into selectdata1 and preselects the latest stored mode; with no data,
	 * the mode stays 0.
	 */
	public static void setupModeSpinner(Activity activity, Device device, Map<String,Spinner> spinners){
		int mode = 0;
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
		if(data != null){
			try {
				// A null or non-numeric mode string throws here, is logged, and leaves mode at 0.
				mode = Integer.parseInt(data.getModeData());
			} catch (Exception e) {
				AppLog.log("可编程低温恒温控制器显示模式设置错误:"+e.getMessage());
			}
		}
				
		Spinner spinner = spinners.get("selectdata1");	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, DeviceUtils.modeNames);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		spinner.setSelection(mode);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
	}
	/**
	 * Fills setdata1 with the set temperature (TSV) and setdata2 with the run time (RTS), each
	 * empty when no data is stored; the time unit defaults to the hour:minute labels because no
	 * unit comes from the parameters.
	 */
	public static void fillSettingForm(Activity activity, Device device, Map<String,EditText> editTexts, Map<String,TextInputLayout> textInputLayouts, Map<String,Spinner> spinners){
		int ds = 1;
		String mode_data = "", TSV = "", RTS = "", TempU = "", TimeU = activity.getString(R.string.hour)+":"+activity.getString(R.string.minute);
		String hint1, hint2;
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
		if(param != null){
			TempU = param.getTempU();
		}
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
		if(data != null){
			TSV = data.getTSV();
			RTS = data.getRTS();
			ds = data.getDs();
			// The stored segment count is turned into a last index for the loop below: ds 3
			// becomes 2 and gives "segment 1..3". With no data, ds stays 1 and two entries appear;
			// ds 0 stays 0 and gives one entry.
			if(ds>0)ds--;
			mode_data = data.getModeData();
		}
		EditText setdata1 = editTexts.get("setdata1");
		setdata1.setText(TSV);
		setdata1.setVisibility(View.VISIBLE);
		TextInputLayout setdata1Layout = textInputLayouts.get("setdata1Layout");
		// The allowed range "[ min - max ]" is added to the hint only when parameters exist.
		hint1 = param != null ? (activity.getString(R.string.display_tempset)+"("+TempU+") [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]"): (activity.getString(R.string.display_tempset)+"("+TempU+") ");
		setdata1Layout.setHint(hint1);
		setdata1Layout.setVisibility(View.VISIBLE);
		EditText setdata2 = editTexts.get("setdata2");
		setdata2.setText(RTS);
		setdata2.setVisibility(View.VISIBLE);
		TextInputLayout setdata2Layout = textInputLayouts.get("setdata2Layout");
		hint2 = activity.getString(R.string.display_timeset)+"("+TimeU+")";
		setdata2Layout.setHint(hint2);
		setdata2Layout.setVisibility(View.VISIBLE);
		

		Spinner spinner = spinners.get("selectdata1");	
		// Mode "0" hides the segment spinner; INVISIBLE keeps its space, and
		// buildTempSettingCommand then writes to address 0x6B instead of a segment address.
		if("0".equals(mode_data)){
			spinner.setVisibility(View.INVISIBLE);
		}else{	
			List<String> list = new ArrayList<String>();
			for(int i=0; i<=ds; i++){
			     list.add(activity.getString(R.string.segment_no,(i+1)));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
			spinner.setAdapter(adapter);
			spinner.setVisibility(View.VISIBLE);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}
	
	public static void parseDataJson(JSONObject object, DeviceData data) throws JSONException {
		bindJsonToObject(dataKeys, object, data);
	}
	public static void parseDataAltJson(JSONObject object, DeviceData data) throws JSONException {
		bindJsonToObject(dataAltKeys, object, data);	
	}
	public static void parseStatusJson(JSONObject object, DeviceStatus status) throws JSONException {
		bindJsonToObject(statusKeys, object, status);	
	}
	public static void parseParamJson(JSONObject object, DeviceParam param) throws JSONException {
		bindJsonToObject(paramKeys, object, param);	
	}
	
	/**
	 * Checks both fields, then builds a 13-byte frame that writes temperature, hour and minute,
	 * and stores it Base64-encoded in postParams; returns false and leaves postParams untouched if
	 * a field fails.
	 */
	public static boolean buildTempSettingCommand(Context context, Device device, Map<String,EditText> editTexts, Map<String,TextInputLayout> textInputLayouts, Map<String,String> postParams, Map<String,Spinner> spinners){
		boolean valid = false;
		// Used when no parameters are stored or their range strings are empty.
		double maxTemp = 1000;
		double minTemp = -50;
		int MTB = 0;
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
		if(param!=null){
			if(param.getMaxWD() !=null&&param.getMaxWD().length()>0)maxTemp = Double.parseDouble(param.getMaxWD());
			if(param.getMinWD() !=null&&param.getMinWD().length()>0)minTemp = Double.parseDouble(param.getMinWD());;
			if(param.getMTB()!=null&&param.getMTB().length()>1)MTB = Integer.parseInt(param.getMTBData());
		}
		EditText editText1 = editTexts.get("setdata1");	
		// The temperature is checked first; the time is checked only if it passes, and focus moves
		// to the first field that fails.
		valid = FormUtils.validateDoubleRange(context, editText1, context.getString(R.string.display_tempset), maxTemp, minTemp);
		EditText editText2 = editTexts.get("setdata2");	
		if(valid){
			valid = FormUtils.validateTimeText(context, editText2, context.getString(R.string.display_timeset), 999, 0);
			if(!valid)editText2.requestFocus();
		}else{
			editText1.requestFocus();
		}
				
		if(valid){		
			Spinner spinner = spinners.get("selectdata1");
			
			double t_temp = Double.parseDouble(editText1.getText().toString());
			// A positive MTB scales the temperature before truncation toward zero: 25.5 with MTB
			// 10 gives 255, while with no MTB it gives 25.
			int temp = (int) (MTB>0 ? t_temp*MTB : t_temp);
			String rtsTxt = editText2.getText().toString();
			// Hour and minute are split at the first colon with spaces removed, so "12 : 30" gives
			// hour 12 and minute 30.
			rtsTxt = rtsTxt.substring(0,rtsTxt.indexOf(":")).replaceAll(" ", "");
			int rtsHour = Integer.parseInt(rtsTxt);
			rtsTxt = editText2.getText().toString();
			int rtsMinute = Integer.parseInt(rtsTxt.substring(rtsTxt.indexOf(":")+1).replaceAll(" ", ""));

			byte data[] = new byte[32];
    		// The station number (up to 255) goes out as one unsigned byte; text that is not a
    		// number throws.
    		data[0] = (byte) Integer.parseInt(device.getStationnum());
    		data[1] = 0x10;
    		data[2] = 0;
    		// A visible spinner picks a segment address 3 apart per segment: index 2 gives 0x11 +
    		// 6 = 0x17. A hidden spinner uses 0x6B.
    		data[3] = spinner.getVisibility() == View.VISIBLE ? (byte)(0x11+spinner.getSelectedItemPosition() * 3) : 0x6B;
    		data[4] = 0;
    		// A count of 3 and a byte count of 6 match the three 2-byte values (temperature, hour,
    		// minute) that follow.
    		data[5] = 0x03;
    		data[6] = 0x06;
    		// negative temperatures are sent as a 16-bit two's complement value
    		if(temp<0){
    			temp +=65536;
    			// Adding 65536 gives the unsigned 16-bit pattern, sent high byte first: -10
    			// becomes 65526, then bytes 0xFF and 0xF6.
    			data[7] = (byte) ((byte) (temp / 256) | 0x80);
    			data[8] = (byte) (temp % 256);   			
    		}else{
    			data[7] = (byte) (temp / 256);
    			data[8] = (byte) (temp % 256);   		
    		}
    		data[9] = (byte) (rtsHour / 256);;//时高位
    		data[10] = (byte) (rtsHour % 256);//时低位;      		
    		data[11] = (byte) (rtsMinute / 256);//分高位
    		data[12] = (byte) (rtsMinute % 256);//分低位
    		// The checksum covers only the first 13 bytes; the rest of the 32-byte buffer is
    		// unused.
    		byte[] value = FormUtils.appendChecksum(data, 13);

			AppLog.log("可编程低温恒温控制器设置:"+FormUtils.toHexString(value),"setdata.txt");

           	postParams.put("data", Base64.encodeToString(value,Base64.DEFAULT));
           	// The frame's 13 bytes plus 2 checksum bytes.
           	postParams.put("size", String.valueOf(13 + 2));		
		}
		return valid;	
	}
	
	/**
	 * Builds a 6-byte frame that selects the mode chosen in selectdata1, then adds a checksum.
	 * This always returns true.
	 */
	public static boolean buildModeCommand(Device device, Map<String,Spinner> spinners, Map<String,String> postParams){
		
		Spinner spinner = spinners.get("selectdata1");	
		int mode = spinner.getSelectedItemPosition();

		byte data[] = new byte[32];
		data[0] = (byte) Integer.parseInt(device.getStationnum());
		// Writes the mode as one value to address 0x000E, high byte 0 in byte 4 and the mode in
		// byte 5.
		data[1] = 0x06;
		data[2] = 0;
		data[3] = 0x0E;
		data[4] = 0;
		// A spinner with no selection returns -1, which becomes 0xFF here.
		data[5] = (byte) mode;
		byte[] bvalue = FormUtils.appendChecksum(data, 6);
		AppLog.log("可编程低温恒温控制器设置:"+FormUtils.toHexString(bvalue),"setdata.txt");
	   	postParams.put("data", Base64.encodeToString(bvalue,Base64.DEFAULT));
	   	// Frame of 6 bytes plus 2 checksum bytes.
	   	postParams.put("size", String.valueOf(6 + 2));	
	   	return true;
	}
	
 
	/**
	 * Shows the latest data in rows 6–14 and does nothing when no data is stored; unit suffixes
	 * and the temperature range are added only when parameters exist.
	 */
	public static void fillDeviceInfoView(Context context, View view, Device device){
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId()));
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
		if (data != null) {
			TextView row6 = view.findViewById(R.id.row6);
			row6.setText(param != null ? String.valueOf(data.getTV())+" "+param.getTempU() : String.valueOf(data.getTV()));
			
			TextView row7 = view.findViewById(R.id.row7);
			row7.setText(String.valueOf(data.getTL()));
			
			TextView row8 = view.findViewById(R.id.row8);
			row8.setText(param != null ? data.getTSV()+" "+param.getTempU()+" [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]" : String.valueOf(data.getTSV()));
			
			TextView row9 = view.findViewById(R.id.row9);
			row9.setText(param != null ? data.getRTS()+" "+param.getTimeU(context) : String.valueOf(data.getRTS()));
			
			TextView row10 = view.findViewById(R.id.row10);
			// The update time is formatted with the shared date format.
			row10.setText(DeviceUtils.dateFormat.format(data.getUT()));
			
			TextView row11 = view.findViewById(R.id.row11);
			row11.setText(param != null ? data.getReal_data1()+" "+param.getTempU() : String.valueOf(data.getReal_data1()));
			TextView row11label = view.findViewById(R.id.row11label);
			// Labels for rows 11–14 are set here and replace whatever the layout defines.
			row11label.setText("辅温度值:");
			
			TextView row12 = view.findViewById(R.id.row12);
			// Current cycle followed by the configured total in parentheses, for example "2 (5)";
			// row 13 does the same for segments.
			row12.setText(String.valueOf(data.getCurrent_zq())+" ("+String.valueOf(data.getZq())+")");
			TextView row12label = view.findViewById(R.id.row12label);
			row12label.setText("当前周期:");
			
			TextView row13 = view.findViewById(R.id.row13);
			row13.setText(String.valueOf(data.getCurrent_ds())+" ("+String.valueOf(data.getDs())+")");
			TextView row13label = view.findViewById(R.id.row13label);
			row13label.setText("当前段数:");
			
			TextView row14 = view.findViewById(R.id.row14);
			row14.setText(data.getShortModeName(context));
			TextView row14label = view.findViewById(R.id.row14label);
			row14label.setText("运行模式:");
		}		
	}
}
