/*
 * Builds the screens and outgoing command frames for one controller model that reports
 * temperature, humidity and a second reading called gzd. Display and form methods read the latest
 * DeviceData and DeviceParam for a device through DeviceUtils and fall back to fixed ranges when
 * no param is stored. The four column maps translate incoming JSON columns into bean fields for
 * the put*Json methods. The build*Command methods turn form input or a timestamp into a
 * register-write frame, pass it through FormUtils.appendChecksum, and put it Base64-encoded into
 * jsonData with its byte size. bindModeSpinner pairs with buildModeCommand, and bindSettingFields
 * pairs with buildSetDataCommand, through the shared "selectdata1" spinner and the "setdataN"
 * fields.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCommandHelper extends DeviceSettingForms {


	
	/**
	 * Fills the "selectdata1" spinner with DeviceUtils.shortModeNames and preselects the device's
	 * current mode, so the spinner position later read by buildModeCommand is an index into that
	 * same list.
	 */
	public static void bindModeSpinner(Activity context, Device target, Map<String, Spinner> spinnerMap) {
		
		// Index 0 is used when there is no data yet or when the stored mode text is not a number;
		// the parse failure is only logged.
		int modeData=0;
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(target.getId()));
        if(data!=null){
        	try{
        	     modeData=Integer.parseInt(data.getModeData());
        	}catch(Exception e){
        		AppLog.log("可编程恒温恒湿控制器显示模式设置错误:"+e.getMessage());
        	}
		}
				
        Spinner spinner=spinnerMap.get("selectdata1");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,DeviceUtils.shortModeNames);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		// modeData is used as a list index directly, so a stored mode of 2 selects the third name
		// in shortModeNames.
		spinner.setSelection(modeData);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	}
	
	/**
	 * Prefills the four setting fields from the latest data and labels each with its unit and
	 * allowed range, then builds the segment spinner whose position buildSetDataCommand turns into
	 * a register address.
	 */
	public static void bindSettingFields(Activity activity, Device target, Map<String, EditText> editTextMap, Map<String, TextInputLayout> textLayoutMap, Map<String, Spinner> spinnerMap) {
		String tempSetData="";
		String sdSetData="";
		String gzdSetData="";
		String rtsSetData="";
		String tempU="";
		String gzdU="";
		String mode="";
		// ds becomes the zero-based index of the last segment, so it is both the loop bound and
		// the preselected position below.
		int ds=0;
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(target.getId()));
		if(param!=null){
		    tempU=param.getTempU();
	    	gzdU=param.getGzdU(activity);
		}
		
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(target.getId()));
        
        if(data!=null){
        	tempSetData=data.getTSV();
        	rtsSetData=data.getRTS();
        	sdSetData=data.getSet_data1();
        	gzdSetData=data.getSet_data2();
        	ds=data.getDs();
        	if(ds>0){
        		// A reported segment count of 3 gives ds 2, which later yields entries 1 to 3 with
        		// the third selected; a count of 0 stays 0 and yields a single entry.
        		ds=ds-1;
        	}
        	mode=data.getModeData();
        }else{
        	// Without data the list shows two segments and selects the second.
        	ds=1;
        }
        
        EditText setdata1=editTextMap.get("setdata1");
        setdata1.setText(tempSetData);
        setdata1.setVisibility(View.VISIBLE);
        TextInputLayout setdata1Layout=textLayoutMap.get("setdata1Layout");
        if(param!=null){
        	 setdata1Layout.setHint(activity.getString(R.string.display_tempset)+"("+tempU+") [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]");
        }else{
        	 // These fallback bounds match the ones buildSetDataCommand checks against when no
        	 // param is stored.
        	 setdata1Layout.setHint(activity.getString(R.string.display_tempset)+"("+tempU+") [ "+-32767+" - "+32768+" ]");	
        }
        setdata1Layout.setVisibility(View.VISIBLE);
        

        EditText setdata2=editTextMap.get("setdata2");
        setdata2.setText(rtsSetData);
        setdata2.setVisibility(View.VISIBLE);
        TextInputLayout setdata2Layout=textLayoutMap.get("setdata2Layout");
        String timeFormat=activity.getString(R.string.hour)+":"+activity.getString(R.string.minute);
        setdata2Layout.setHint(activity.getString(R.string.display_timeset)+"("+timeFormat+")");
        setdata2Layout.setVisibility(View.VISIBLE);
        
        
        EditText setdata3=editTextMap.get("setdata3");
        setdata3.setText(sdSetData);
        setdata3.setVisibility(View.VISIBLE);
        TextInputLayout setdata3Layout=textLayoutMap.get("setdata3Layout");
        // Only the minimum is checked for null here, while buildSetDataCommand checks each bound
        // separately and treats an empty string like null.
        if(param!=null && param.getMinSD()!=null){
           setdata3Layout.setHint(activity.getString(R.string.display_sdset)+"[ "+param.getMinSD() +" - "+param.getMaxSD()+" ]");
        }else{
        	setdata3Layout.setHint(activity.getString(R.string.display_sdset)+"[ "+2 +" - "+99+" ]");
        }
        setdata3Layout.setVisibility(View.VISIBLE);
        
        EditText setdata4=editTextMap.get("setdata4");
        setdata4.setText(gzdSetData);
        setdata4.setVisibility(View.VISIBLE);
        TextInputLayout setdata4Layout=textLayoutMap.get("setdata4Layout");
        if(param!=null){
           setdata4Layout.setHint(activity.getString(R.string.display_gzdset)+"("+gzdU+")  [ "+param.getMinGZD() +" - "+param.getMaxGZD()+" ]");
        }else{
        	setdata4Layout.setHint(activity.getString(R.string.display_gzdset)+"("+gzdU+")  [ "+0 +" - "+32768+" ]");
        }
        setdata4Layout.setVisibility(View.VISIBLE);
        

        
        Spinner spinner=spinnerMap.get("selectdata1");
        // Mode "0" hides the spinner with INVISIBLE, which keeps its layout space;
        // buildSetDataCommand reads that visibility to choose the fixed register address instead
        // of a segment address.
        if("0".equals(mode)){
        	spinner.setVisibility(View.INVISIBLE);
        }else{
        	List<String> ds_info=new  ArrayList<String>();
            for(int i=0;i<=ds;i++){
            	// segment_no is formatted with a one-based number, so position i shows as segment
            	// i+1.
            	ds_info.add(activity.getString(R.string.segment_no,(i+1)));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,ds_info);
    		spinner.setAdapter(adapter);
    		spinner.setVisibility(View.VISIBLE);
    		spinner.setSelection(ds);
    	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
	}
	
	
	/**
	 * Appends one mui list item per reading to builder as an HTML fragment. Nothing is appended
	 * when the device has no data; units and ranges are added only when a param record exists, and
	 * the appointment row appears only then.
	 */
	public static void appendDeviceHtml(Context context,StringBuilder builder,Device target){
		DeviceData data = DeviceUtils.findLatestDeviceData(String.valueOf(target.getId()));
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(target.getId()));
		if(data!=null){
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append((data.getTV()+" "+param.getTempU())).append("</span>\n </li>");
			}else{
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_temp)).append("</h2>\n <span>").append((data.getTV())).append("</span>\n </li>");
			}
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_runtime)).append("</h2>\n <span>").append(data.getTL()).append("</span>\n </li>");
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append((data.getTSV()+" "+param.getTempU()+" [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]")).append("</span>\n </li>");
			}else{
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_tempset)).append("</h2>\n <span>").append((data.getTSV())).append("</span>\n </li>");
			}
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append((data.getRTS()+" "+param.getTimeU(context))).append("</span>\n </li>");
			}else{
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeset)).append("</h2>\n <span>").append((data.getRTS())).append("</span>\n </li>");
			}
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_timeget)).append("</h2>\n <span>").append(DeviceUtils.dateFormat.format(data.getUT())).append("</span>\n </li>");
			
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_sd)).append("</h2>\n <span>").append((data.getReal_data1())).append("</span>\n </li>");
			// The humidity set range is always shown as 2 to 99, even when a param record holds
			// other limits.
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_sdset)).append("</h2>\n <span>").append((data.getSet_data1())).append(" [ "+2+" - "+99+" ]</span>\n </li>");
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_gzd)).append("</h2>\n <span>").append(data.getReal_data2()+" "+param.getGzdU(context)).append("</span>\n </li>");
			}else{
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_gzd)).append("</h2>\n <span>").append(data.getReal_data2()).append("</span>\n </li>");
			}
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_gzdset)).append("</h2>\n <span>").append((data.getSet_data2()+" "+param.getGzdU(context)+" [ "+param.getMinGZD() +" - "+param.getMaxGZD()+" ]")).append("</span>\n </li>");
			}else{
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_gzdset)).append("</h2>\n <span>").append(data.getSet_data2()).append("</span>\n </li>");
			}
			// Shown as the current value followed by the total in parentheses, e.g. current 2 of 4
			// prints "2 (4)"; the segment row below uses the same form.
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_zq)).append("</h2>\n <span>").append((data.getCurrent_zq()+" ("+data.getZq()+")")).append("</span>\n </li>");
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_ds)).append("</h2>\n <span>").append((data.getCurrent_ds()+" ("+data.getDs()+")")).append("</span>\n </li>");
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_mode)).append("</h2>\n <span>").append(data.getShortModeName(context)).append("</span>\n </li>");
			builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_state)).append("</h2>\n <span>").append(data.getState(context)).append("</span>\n </li>");
			if(param!=null){
				builder.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.display_appoint)).append("</h2>\n <span>").append(param.getAppointTime()).append("</span>\n </li>");
			}
		}
	}
	
	/**
	 * Maps column keys to DeviceData field names for bindJsonToObject. This layout starts at C2 and
	 * has no UT entry.
	 */
	public static final Map<String,String> dataFieldNames=new HashMap<String,String>();
	
	static{
		dataFieldNames.put("C2", "TV");
		dataFieldNames.put("C3", "TSV");
		dataFieldNames.put("C4", "real_data1");
		dataFieldNames.put("C5", "set_data1");
		dataFieldNames.put("C6", "real_data2");
		dataFieldNames.put("C7", "set_data2");
		dataFieldNames.put("C8", "TL");
		dataFieldNames.put("C9", "RTS");
		dataFieldNames.put("C10", "state");
		dataFieldNames.put("C11", "current_ds");
		dataFieldNames.put("C12", "current_zq");
		dataFieldNames.put("C13", "mode");
		dataFieldNames.put("C15", "zq");
		dataFieldNames.put("C14", "ds");
	}
	
	/**
	 * Copies a JSON record whose columns follow dataFieldNames into the DeviceData bean through
	 * bindJsonToObject.
	 */
	public static void putDataJson(JSONObject json,DeviceData data)throws JSONException {
		bindJsonToObject(dataFieldNames, json, data);
	}	
	
	 
    /**
     * Alternate data layout shifted down one column from dataFieldNames, starting at C1, with mode
     * at C10 ahead of current_ds at C11, and with UT at C15, so only records from this layout also
     * set UT.
     */
    public static final Map<String,String> dataFieldNamesAlt=new HashMap<String,String>();
	
	static{
		dataFieldNamesAlt.put("C1", "TV");
		dataFieldNamesAlt.put("C2", "TSV");
		dataFieldNamesAlt.put("C3", "real_data1");
		dataFieldNamesAlt.put("C4", "set_data1");
		dataFieldNamesAlt.put("C5", "real_data2");
		dataFieldNamesAlt.put("C6", "set_data2");
		dataFieldNamesAlt.put("C7", "TL");
		dataFieldNamesAlt.put("C8", "RTS");
		dataFieldNamesAlt.put("C9", "state");
		dataFieldNamesAlt.put("C11", "current_ds");
		dataFieldNamesAlt.put("C12", "current_zq");
		dataFieldNamesAlt.put("C10", "mode");
		dataFieldNamesAlt.put("C14", "zq");
		dataFieldNamesAlt.put("C13", "ds");	
		dataFieldNamesAlt.put("C15", "UT");		
	}
    
    /**
     * Same as putDataJson but for records in the dataFieldNamesAlt layout.
     */
    public static void putDataAltJson(JSONObject json,DeviceData data)throws JSONException {
		bindJsonToObject(dataFieldNamesAlt, json, data);
	}	
	
	
	/**
	 * Status columns C1 to C15, each mapped to one DeviceStatus field.
	 */
	public static final Map<String,String> statusFieldNames=new HashMap<String,String>();
	
	static{
		statusFieldNames.put("C1", "TE");
		statusFieldNames.put("C2", "HT");
		statusFieldNames.put("C3", "LT");
		statusFieldNames.put("C4", "sdTE");
		statusFieldNames.put("C5", "sdspcbj");
		statusFieldNames.put("C6", "sdxpcbj");
		statusFieldNames.put("C7", "highTempP");
		statusFieldNames.put("C8", "lowTempP");
		statusFieldNames.put("C9", "mkbj");	
		statusFieldNames.put("C10", "GS");	
		statusFieldNames.put("C11", "waterTE");	
		statusFieldNames.put("C12", "LWL");	
		statusFieldNames.put("C13", "RS");	
		statusFieldNames.put("C14", "NCS");	
		statusFieldNames.put("C15", "UT");	
	}
	
	/**
	 * Copies a status record into the DeviceStatus bean using statusFieldNames.
	 */
	public static void putStatusJson(JSONObject json,DeviceStatus status)throws JSONException {
		bindJsonToObject(statusFieldNames, json, status);
	}	
	
	
	/**
	 * Param columns; C7 has no entry, so that column is not mapped to any field.
	 */
	public static final Map<String,String> paramFieldNames=new HashMap<String,String>();
	static{
		paramFieldNames.put("C1", "MaxWD");
		paramFieldNames.put("C2", "MinWD");
		paramFieldNames.put("C3", "maxGZD");
		paramFieldNames.put("C4", "minGZD");
		paramFieldNames.put("C5", "TempU");
		paramFieldNames.put("C6", "gzdU");
		paramFieldNames.put("C8", "appointTime");		
	}
	
	/**
	 * Copies a param record into the DeviceParam bean using paramFieldNames.
	 */
	public static void putParamJson(JSONObject json,DeviceParam param)throws JSONException {
		bindJsonToObject(paramFieldNames, json, param);
	}
	
	/**
	 * Validates the four setting fields against the device's limits and, if all pass, writes a
	 * 19-byte frame into jsonData under "data" and "size". Returns false and focuses the first
	 * field that fails, leaving jsonData untouched. The spinner bound by bindSettingFields selects
	 * which block of registers is written.
	 */
	public static boolean buildSetDataCommand(Context context,Device device,Map<String, EditText> editTextMap,Map<String, TextInputLayout> textLayoutMap,Map<String,String> jsonData,Map<String, Spinner> spinnerMap){
	    int MaxSD=0;
	    int MinSD=0;
	    int MaxGZD=0;
	    int MinGZD=0;
		double MaxWD=0;
		double MinWD=0;

		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(device.getId()));
		if(param!=null){
			// Each bound falls back to its default when missing or empty; a non-empty value that
			// is not a number throws NumberFormatException out of this method.
			if(param.getMaxWD()!=null&&param.getMaxWD().length()>0){
			    MaxWD= Double.parseDouble(param.getMaxWD());
			}else{
				MaxWD=32768;
			}
			if(param.getMinWD()!=null&&param.getMinWD().length()>0){
			   MinWD=Double.parseDouble(param.getMinWD());
			}else{
				MinWD=-32767;
			}
			if(param.getMaxSD()!=null&&param.getMaxSD().length()>0){
			    MaxSD=Integer.parseInt(param.getMaxSD());
			}else{
				MaxSD=99;
			}
			if(param.getMinSD()!=null&&param.getMinSD().length()>0){
			    MinSD=Integer.parseInt(param.getMinSD());
			}else{
				MinSD=2;
			}
			if(param.getMaxGZD()!=null&&param.getMaxGZD().length()>0){
			    MaxGZD=Integer.parseInt(param.getMaxGZD());
			}else{
				MaxGZD=32768;
			}
			if(param.getMinGZD()!=null&&param.getMinGZD().length()>0){
			    MinGZD=Integer.parseInt(param.getMinGZD());
			}else{
				MinGZD=0;
			}
			if(param.getMTB()!=null&&param.getMTB().length()>1){
				Integer.parseInt(param.getMTBData());
			}
		}else{
			MaxWD=32768;
			MinWD=-32767;
			MaxSD=99;
			MinSD=2;
			MaxGZD=32768;
			MinGZD=0;
		}
		//初始化data
		byte[] data=new byte[32];
		EditText setdata1=editTextMap.get("setdata1"); 
		// Checks run in field order and each runs only if the earlier ones passed, so at most one
		// field gets focus on failure.
		boolean validateSettingResult=FormUtils.validateDoubleRange(context, setdata1,  context.getString(R.string.display_tempset), MaxWD, MinWD);
        EditText setdata2=editTextMap.get("setdata2");
		if(validateSettingResult){
		    // The time field is checked with an upper limit of 999 and a lower limit of 0, passed
		    // in the same max-then-min order as the range checks.
		    validateSettingResult=FormUtils.validateTimeText(context, setdata2, context.getString(R.string.display_timeset), 999,0);
	    }else{
	    	setdata1.requestFocus();
	    	return false;
	    }
        EditText setdata3=editTextMap.get("setdata3");
		if(validateSettingResult){
		    // Humidity limits are integers but the field is checked as a double range, so a value
		    // like 55.5 can pass and is scaled by ten further down.
		    validateSettingResult=FormUtils.validateDoubleRange(context, setdata3, context.getString(R.string.display_sdset), MaxSD, MinSD);
	    }else{
	    	setdata2.requestFocus();
	    	return false;
	    }		
		EditText setdata4=editTextMap.get("setdata4");
		if(validateSettingResult){
		      validateSettingResult=FormUtils.validateIntRange(context, setdata4, context.getString(R.string.display_gzdset), MaxGZD, MinGZD);
		}else{
			setdata3.requestFocus();
			return false;
		}
		// Only a failure of the last check reaches here, so the gzd field gets focus.
		if(!validateSettingResult){
	    	setdata4.requestFocus();
	    }
		if(!validateSettingResult){
		   return false;
	    }
		Spinner spinner=spinnerMap.get("selectdata1");
			// The station number (up to 255) goes out as one unsigned byte; text that is not a
			// number throws.
			data[0]=(byte) Integer.parseInt(device.getStationnum());// 设备地址为第0个字节
			// Bytes 2 to 3 hold the start register address and bytes 4 to 5 the register count of
			// 5, followed by byte 6 with the data byte count of 10, two bytes per register.
			data[1]=16;// 功能代码:16为修改保持寄存器
			data[2]=0;
			if(spinner.getVisibility()==View.VISIBLE){
			    // Each segment's block is five registers apart, matching the five written here:
			    // position 0 writes at 28, position 1 at 33, position 2 at 38.
			    data[3]=(byte)((28+spinner.getSelectedItemPosition()*5));
		    }else{
		      // Used when the segment spinner is hidden; the cast keeps the low eight bits, so the
		      // byte sent has the unsigned value 178.
		      data[3]=(byte)178;
		    }
			data[4]=0;
			data[5]=(byte)5;
			data[6]=10;
			// Temperature is sent in tenths and truncated toward zero, so 25.67 becomes 256, sent
			// as bytes 1 and 0.
			int tv=(int)(Double.parseDouble(setdata1.getText().toString())*10);
			if(tv<0)
			{
				// Negative values are sent as 16-bit two's complement: -12.5 gives -125, plus
				// 65536 is 65411, giving 255 and 131. OR-ing 0x80 leaves the high byte unchanged
				// here, since a negative value always produces a high byte of at least 128.
				tv=tv+65536;
				data[7]=(byte)(tv/256|0X80);
				data[8]=(byte)(tv%256);
			}
			else
			{
				data[7]=(byte)(tv/256);
				data[8]=(byte)(tv%256);
			}
			// Humidity is also sent in tenths: 55.5 becomes 555, sent as 2 and 43.
			int sd=(int)(Double.parseDouble(setdata3.getText().toString())*10);
			data[9]=(byte)(sd/256);
			data[10]=(byte)(sd%256);
			int gzd=Integer.parseInt(setdata4.getText().toString());
			data[11]=(byte)(gzd/256);
			data[12]=(byte)(gzd%256);
			String rts=setdata2.getText().toString();
			// The time text is split at its first colon with spaces removed, so "12 : 30" sends
			// hours 12 and minutes 30, each as its own 16-bit register; text without a colon
			// throws here.
			int rts1=Integer.parseInt(rts.substring(0, rts.indexOf(":")).replaceAll(" ",""));
			int rts2=Integer.parseInt(rts.substring(rts.indexOf(":")+1).replaceAll(" ",""));
			data[13]=(byte)(rts1/256);
			data[14]=(byte)(rts1%256);
			data[15]=(byte)(rts2/256);
			data[16]=(byte)(rts2%256);
			// The returned array replaces data, so later steps use whatever appendChecksum returns
			// for the first 17 bytes.
			data=FormUtils.appendChecksum(data, 17);
			AppLog.logToFile("可编程恒温恒湿控制器设置:"+FormUtils.toHexString(data), "setdata.txt");
			// Base64.DEFAULT wraps lines and ends the text with a newline, so the stored string
			// includes it.
			jsonData.put("data", Base64.encodeToString(data, Base64.DEFAULT));
			// Size is 19, two more than the 17 bytes handed to appendChecksum.
			jsonData.put("size", String.valueOf(19));
			return validateSettingResult;
	}
	
	/**
	 * Encodes timeMillis as a write of five registers starting at address 21 and stores the frame
	 * in jsonData like buildSetDataCommand. It has no failure path and always returns true; only a
	 * non-numeric station number throws.
	 */
	public static boolean buildTimeCommand(Device device,long timeMillis,Map<String,String> jsonData){
		// A new GregorianCalendar uses the default time zone and locale, so the fields sent are
		// local time on the phone.
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTime(new Date(timeMillis));

		byte[] data=new byte[32];
		data[0]=(byte) Integer.parseInt(device.getStationnum());// 设备地址为第0个字节
        data[1]=16;// 功能代码:16为修改保持寄存器
        data[2]=0;
        data[3]=(byte)((21));
        data[4]=0;
        data[5]=(byte)5;
        data[6]=10;
        // The year is the only value with a non-zero high byte; a four-digit year always needs
        // both bytes.
        data[7]=(byte)(calendar.get(Calendar.YEAR)/256);
        data[8]=(byte)(calendar.get(Calendar.YEAR)%256);
        data[9]=(byte)0;
        // Calendar.MONTH counts from 0, so one is added to send January as 1.
        data[10]=(byte)(calendar.get(Calendar.MONTH)+1);
        data[11]=(byte)0;
        data[12]=(byte)(calendar.get(Calendar.DAY_OF_MONTH));
        data[13]=(byte)0;
        // HOUR_OF_DAY gives the 24-hour value, 0 to 23.
        data[14]=(byte)(calendar.get(Calendar.HOUR_OF_DAY));
        data[15]=(byte)0;
        data[16]=(byte)(calendar.get(Calendar.MINUTE));
        data=FormUtils.appendChecksum(data, 17);
		AppLog.logToFile("可编程恒温恒湿控制器设置:"+FormUtils.toHexString(data), "setdata.txt");
		jsonData.put("data", Base64.encodeToString(data, Base64.DEFAULT));
		jsonData.put("size", String.valueOf(19));
		return true;
	}
	
	/**
	 * Writes the spinner position as the value of the single register at address 20, using
	 * function 6 with no register count or byte count. The frame is 6 bytes before appendChecksum
	 * and reported as size 8, which is two more. Always returns true.
	 */
	public static boolean buildModeCommand(Device device,Map<String, Spinner> spinnerMap,Map<String,String> jsonData){
		byte[] data=new byte[32];
		Spinner spinner=spinnerMap.get("selectdata1");
		int select=spinner.getSelectedItemPosition();
		data[0]=(byte) Integer.parseInt(device.getStationnum());// 设备地址为第0个字节
        data[1]=6;// 功能代码:6为写单个寄存器
        data[2]=0;
        data[3]=(byte)((20));
        data[4]=0;
        // The high byte stays 0, so the register value is the position itself, which indexes the
        // same shortModeNames list bindModeSpinner loaded.
        data[5]=(byte)(select);
        
        data=FormUtils.appendChecksum(data, 6);
		AppLog.logToFile("可编程恒温恒湿控制器设置:"+FormUtils.toHexString(data), "setdata.txt");
		jsonData.put("data", Base64.encodeToString(data, Base64.DEFAULT));
		jsonData.put("size", String.valueOf(8));
	return true;
    
	}

	/**
	 * Writes the latest readings into the fixed row views of view, rows 6 to 19, and nothing when
	 * the device has no data. Rows 11 to 19 also get their labels set here as literal text rather
	 * than string resources, while the labels of rows 6 to 10 are left as they are in the layout.
	 */
	public static void bindStatusViews(Context context, View view, Device target) {
		DeviceData data = DeviceUtils.findLatestDeviceData((String.valueOf(target.getId())));
		DeviceParam param = DeviceUtils.findLatestDeviceParam(String.valueOf(target.getId()));
		if(data!=null){
		    TextView row6View=view.findViewById(R.id.row6);
			// With a param record the value gets its unit, and the set values also get the stored
			// range; without one, only the raw value is shown.
			row6View.setText(param!=null? (data.getTV()+" "+param.getTempU()):String.valueOf(data.getTV()));
			
			TextView row7View=view.findViewById(R.id.row7);
			row7View.setText(String.valueOf(data.getTL()));
			
			TextView row8View=view.findViewById(R.id.row8);
			row8View.setText(param!=null? (data.getTSV()+" "+param.getTempU()+" [ "+param.getMinWD()+" - "+param.getMaxWD()+" ]"):String.valueOf(data.getTSV()));
			
			TextView row9View=view.findViewById(R.id.row9);
			row9View.setText(param!=null? (data.getRTS()+" "+param.getTimeU(context)):String.valueOf(data.getRTS()));
			
			TextView row10View=view.findViewById(R.id.row10);
			row10View.setText(DeviceUtils.dateFormat.format(data.getUT()));
			
			TextView row11View=view.findViewById(R.id.row11);
			row11View.setText(String.valueOf(data.getReal_data1()));
			
			TextView row11LabelView=view.findViewById(R.id.row11label);
			row11LabelView.setText("测量湿度:");
		    
			TextView row12View=view.findViewById(R.id.row12);
			row12View.setText(String.valueOf(data.getSet_data1()));
			
			
			TextView row12LabelView=view.findViewById(R.id.row12label);
			row12LabelView.setText("设定湿度:");
			
            TextView row13View=view.findViewById(R.id.row13);
			row13View.setText(String.valueOf(data.getReal_data2()));
			
			TextView row13LabelView=view.findViewById(R.id.row13label);
			row13LabelView.setText("测量照度:");
			
            TextView row14View=view.findViewById(R.id.row14);
			row14View.setText(param!=null? (data.getSet_data2()+" "+param.getGzdU(context)+" [ "+param.getMinGZD() +" - "+param.getMaxGZD()+" ]"):String.valueOf(data.getSet_data2()));
			
			TextView row14LabelView=view.findViewById(R.id.row14label);
			row14LabelView.setText("设定照度:");
			
            TextView row15View=view.findViewById(R.id.row15);
			row15View.setText((data.getCurrent_zq()+" ("+data.getZq()+")"));
			
			TextView row15LabelView=view.findViewById(R.id.row15label);
			row15LabelView.setText("当前周期:");
			
            TextView row16View=view.findViewById(R.id.row16);
			row16View.setText((data.getCurrent_ds()+" ("+data.getDs()+")"));
			
			TextView row16LabelView=view.findViewById(R.id.row16label);
			row16LabelView.setText("当前段数:");
						
			TextView row17View=view.findViewById(R.id.row17);
			row17View.setText(data.getShortModeName(context));
			
			TextView row17LabelView=view.findViewById(R.id.row17label);
			row17LabelView.setText("运行模式:");			
			
			TextView row18View=view.findViewById(R.id.row18);
			row18View.setText(data.getState(context));
			
			TextView row18LabelView=view.findViewById(R.id.row18label);
			row18LabelView.setText("当前状态:");
			
			
			// Without a param record, row 19 and its label keep whatever text they had before.
			if(param!=null){
				TextView row19View=view.findViewById(R.id.row19);
				row19View.setText(param.getAppointTime());
				
				TextView row19LabelView=view.findViewById(R.id.row19label);
				row19LabelView.setText("预约时间:");
			}
		}
	}
	


}
