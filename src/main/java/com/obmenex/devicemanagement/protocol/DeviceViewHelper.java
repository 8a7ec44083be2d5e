/*
 * Turns the latest stored data and parameters of one device into a settings form, an HTML list
 * fragment and a set of detail rows, and turns user input back into binary commands. Every view
 * method looks up the newest DeviceData and DeviceParam by the device id through DeviceUtils and
 * falls back to bare values when either lookup returns null. The command builders each write a
 * byte packet led by the station number, run it through FormUtils.appendChecksum, log it as hex,
 * and store it in sentData as Base64 under "data" with a byte count under "size". The static key
 * maps feed the inherited bindJsonToObject for JSON records. fillSettingForm must fill the fields
 * and spinners that validateAndBuildSetCommand later reads by the same map keys.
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

/**
 * Holds only static members, so callers use it without an instance; it inherits bindJsonToObject,
 * which every put*Json method calls.
 */
public class DeviceViewHelper extends DeviceSettingForms {
	/**
	 * Maps column codes to parameter field names; there is no C17 entry, so the code jumps from
	 * C16 to C18 for appointTime.
	 */
	public static final Map<String, String> paramKeys;
	/**
	 * Status column codes C1 to C24, each mapped to one field name; C24 carries UT.
	 */
	public static final Map<String, String> statusKeys;
	/**
	 * Data layout in which C1 is UT and the rest follow from TV at C2 to ds at C18.
	 */
	public static final Map<String, String> dataKeys;
	/**
	 * Holds the same eighteen names as dataKeys but shifted down one code, so TV is at C1 and UT
	 * moves to C18; putAltDataJson binds with this map.
	 */
	public static final Map<String, String> altDataKeys;
	static {
		dataKeys = new HashMap<String, String>();
		dataKeys.put("C1", "UT");
		dataKeys.put("C2", "TV");
		dataKeys.put("C3", "TSV");
		dataKeys.put("C4", "real_data1");
		dataKeys.put("C5", "set_data1");
		dataKeys.put("C6", "real_data2");
		dataKeys.put("C7", "set_data2");
		dataKeys.put("C8", "real_data3");
		dataKeys.put("C9", "set_data3");
		dataKeys.put("C10", "TL");
		dataKeys.put("C11", "RTS");
		dataKeys.put("C12", "mode");
		dataKeys.put("C13", "current_ds");
		dataKeys.put("C14", "current_zq");
		dataKeys.put("C15", "state");
		dataKeys.put("C16", "real_data4");
		dataKeys.put("C17", "zq");
		dataKeys.put("C18", "ds");
		altDataKeys = new HashMap<String, String>();
		altDataKeys.put("C1" , "TV");
		altDataKeys.put("C2", "TSV");
		altDataKeys.put("C3", "real_data1");
		altDataKeys.put("C4", "set_data1");
		altDataKeys.put("C5", "real_data2");
		altDataKeys.put("C6", "set_data2");
		altDataKeys.put("C7", "real_data3");
		altDataKeys.put("C8", "set_data3");
		altDataKeys.put("C9", "TL");
		altDataKeys.put("C10", "RTS");
		altDataKeys.put("C11", "mode");
		altDataKeys.put("C12", "current_ds");
		altDataKeys.put("C13", "current_zq");
		altDataKeys.put("C14", "state");
		altDataKeys.put("C15", "real_data4");
		altDataKeys.put("C16", "zq");
		altDataKeys.put("C17", "ds");
		altDataKeys.put("C18", "UT");
		statusKeys = new HashMap<String, String>();
		statusKeys.put("C1", "HT");
		statusKeys.put("C2", "LT");
		statusKeys.put("C3", "hjwdyc");
		statusKeys.put("C4", "wdycbj");
		statusKeys.put("C5", "wdspcbj");
		statusKeys.put("C6", "wdxpcbj");
		statusKeys.put("C7", "sdspcbj");
		statusKeys.put("C8", "sdxpcbj");
		statusKeys.put("C9", "co2spcbj");
		statusKeys.put("C10", "co2xpcbj");
		statusKeys.put("C11", "LWL");
		statusKeys.put("C12", "mkbj");
		statusKeys.put("C13", "dwsdbj");
		statusKeys.put("C14", "qgzdbj");
		statusKeys.put("C15", "qzwdbj");
		statusKeys.put("C16", "GS");
		statusKeys.put("C17", "hszt");
		statusKeys.put("C18", "plzt");
		statusKeys.put("C19", "sdkq");
		statusKeys.put("C20", "zwdkq");
		statusKeys.put("C21", "co2kq");
		statusKeys.put("C22", "RS");
		statusKeys.put("C23", "NCS");
		statusKeys.put("C24", "UT");
		paramKeys = new HashMap<String, String>();
		paramKeys.put("C1", "TempU");
		paramKeys.put("C2", "gzdU");
		paramKeys.put("C3", "zwdU");
		paramKeys.put("C4", "co2U");
		paramKeys.put("C5", "MTB");
		paramKeys.put("C6", "sdTB");
		paramKeys.put("C7", "zwdTB");
		paramKeys.put("C8", "co2TB");
		paramKeys.put("C9", "MaxWD");
		paramKeys.put("C10", "MinWD");
		paramKeys.put("C11", "maxSD");
		paramKeys.put("C12", "minSD");
		paramKeys.put("C13", "maxGZD");
		paramKeys.put("C14", "minGZD");
		paramKeys.put("C15", "maxZWD");
		paramKeys.put("C16", "minZWD");
		paramKeys.put("C18", "appointTime");
	}

	/**
	 * Fills the "selectdata1" spinner with DeviceUtils.modeNames and selects the stored mode, so
	 * buildModeCommand can later read the choice from that same spinner.
	 */
	public static	void bindModeSpinner(final Activity activity,final Device device,final Map<String, Spinner> spinners){
		DeviceData newDeviceData = DeviceUtils.findLatestDeviceData(String.valueOf(device.getId() ));
		Spinner selectData = null;
		ArrayAdapter<String> autoCmbAdap;
		// Stays 0, the first mode, when there is no stored data or the mode text does not parse;
		// the failure is only logged.
		int selIndex = 0;
		if (newDeviceData != null){
			try{
				selIndex = Integer.parseInt(newDeviceData.getModeData());
			}catch(Exception e){
				AppLog.debug("可编程药品箱控制器显示模式设置错误:" + e.getMessage());
			}
		}
		selectData = spinners.get("selectdata1");
		autoCmbAdap = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, DeviceUtils.modeNames);
		selectData.setAdapter(autoCmbAdap);
		selectData.setVisibility(View.VISIBLE);
		selectData.setSelection(selIndex);
		autoCmbAdap
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	/**
	 * Loads stored settings into the seven "setdataN" fields and the two spinners, shows each
	 * field, and builds each hint from the unit plus the stored min and max range. In a mode below
	 * 1 the period and segment fields and the segment spinner are hidden, and the mode spinner is
	 * locked.
	 */
	public static	void fillSettingForm(final Activity activity,final Device device,final Map<String, EditText> editTexts,final Map<String, TextInputLayout>
		inputLayouts,final Map<String, Spinner> spinners){
		
		String tempHint, gzdHint, zwdHint;
		String hourString = activity.getString(R.string.hour) + ":"
		+ activity.getString(R.string.minute);
		String tempUnit = "", zwdUnit = "", gzdUnit = "";
		EditText editStr = null;
		TextInputLayout editLayout = null;
		Spinner selectStr = null;
		ArrayAdapter<String> autoCmbAdap;
		// Without stored data the form opens with one period, one segment, segment index 0 and
		// mode 0.
		int zq = 1;
		int ds = 1;
		int current_ds = 0;
		String tsv = "";
		String rts = "";
		String set_data1 = "";
		String set_data2 = "";
		String set_data3 = "";
		int newMode = 0;
		DeviceParam newDeviceParam = DeviceUtils.findLatestDeviceParam(String
		.valueOf(device.getId()));
		if (newDeviceParam != null) {
			tempUnit = newDeviceParam.getTempU();
			zwdUnit = newDeviceParam.getZwdU();
			gzdUnit = newDeviceParam.getGzdU(activity);
		}
		DeviceData newDeviceData = DeviceUtils.findLatestDeviceData(String
		.valueOf(device.getId()));
		if (newDeviceData != null) {
			zq = newDeviceData.getZq();
			tsv = newDeviceData.getTSV();
			rts = newDeviceData.getRTS();
			set_data1 = newDeviceData.getSet_data1();
			set_data2 = newDeviceData.getSet_data2();
			set_data3 = newDeviceData.getSet_data3();
			try {
				newMode = Integer.parseInt(newDeviceData.getModeData());
			} catch (Exception e) {
				AppLog.debug("可编程药品箱控制器显示模式错误:" + e.getMessage());
			}
			ds = newDeviceData.getDs();
			current_ds = newDeviceData.getCurrent_ds();
			// Turns the device's one-based segment number into a zero-based spinner index and
			// resets it to 0 when it falls outside the list. With ds 5: stored 3 gives 2, stored 0
			// stays 0, stored 6 gives 5 and then 0.
			if (current_ds > 0) {
				current_ds--;
			}
			if (current_ds >= ds) {
				current_ds = 0;
			}
		}
		editStr = editTexts.get("setdata6");
		editStr.setText(String.valueOf(zq));
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata6Layout");
		editLayout.setHint(activity.getString(R.string.total_period));
		editLayout.setVisibility(View.VISIBLE);
		// Hidden fields still get the text "0", so the later Integer.parseInt in
		// validateAndBuildSetCommand succeeds even though their range check is skipped.
		if (newMode < 1) {
			editStr.setVisibility(View.GONE);
			editLayout.setVisibility(View.GONE);
			editStr.setText("0");
		}
		editStr = editTexts.get("setdata7");
		editStr.setText(String.valueOf(ds));
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata7Layout");
		editLayout.setHint(activity.getString(R.string.total_segments));
		editLayout.setVisibility(View.VISIBLE);
		if (newMode < 1) {
			editStr.setVisibility(View.GONE);
			editLayout.setVisibility(View.GONE);
			editStr.setText("0");
		}
		editStr = editTexts.get("setdata1");
		editStr.setText(tsv);
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata1Layout");
		// With a unit "C", min "0" and max "50" the hint ends in "(C) [ 0 - 50 ]"; without
		// parameters only the unit in brackets is shown, empty when there is none.
		tempHint = (newDeviceParam != null ? ("(" + tempUnit + ") "+"[ "
		+ newDeviceParam.getMinWD() + " - "
		+ newDeviceParam.getMaxWD() + " ]") : "(" + tempUnit + ") ");
		editLayout.setHint(activity.getString(R.string.display_tempset)
		+ tempHint);
		editLayout.setVisibility(View.VISIBLE);
		editStr = editTexts.get("setdata2");
		editStr.setText(rts);
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata2Layout");
		editLayout.setHint(activity.getString(R.string.display_timeset)
		+ "(" + hourString + ")");
		editLayout.setVisibility(View.VISIBLE);
		editStr = editTexts.get("setdata3");
		editStr.setText(set_data1);
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata3Layout");
		editLayout.setHint(newDeviceParam != null ? (activity
		.getString(R.string.display_sdset)
		+ "[ "
		+ newDeviceParam.getMinSD()
		+ " - "
		+ newDeviceParam.getMaxSD()
		+ " ]") : activity.getString(R.string.display_sdset));
		editLayout.setVisibility(View.VISIBLE);
		editStr = editTexts.get("setdata4");
		editStr.setText(set_data2);
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata4Layout");
		gzdHint = (newDeviceParam != null ? ("(" + gzdUnit + ")  [ "
		+ newDeviceParam.getMinGZD() + " - "
		+ newDeviceParam.getMaxGZD() + " ]") : "(" + gzdUnit + ") ");
		editLayout.setHint(activity
		.getString(R.string.display_gzdset)
		+ gzdHint);
		editLayout.setVisibility(View.VISIBLE);
		editStr = editTexts.get("setdata5");
		editStr.setText(set_data3);
		editStr.setVisibility(View.VISIBLE);
		editLayout = inputLayouts.get("setdata5Layout");
		zwdHint = (newDeviceParam != null ? ("(" + zwdUnit + ")  [ "
		+ newDeviceParam.getMinZWD() + " - "
		+ newDeviceParam.getMaxZWD() + " ]") : "(" + zwdUnit + ") ");
		editLayout.setHint(activity
		.getString(R.string.display_zwdset)
		+ zwdHint);
		editLayout.setVisibility(View.VISIBLE);
		selectStr = spinners.get("selectdata1");
		List<String> list = new ArrayList<String>();
		// Builds one label per segment, numbered from 1 up to ds; a ds of 0 leaves the list empty.
		for (int i = 0; i <= ds - 1; i++) {
			list.add(activity.getString(R.string.segment_no, (i + 1)));
		}
		autoCmbAdap = new ArrayAdapter<String>(activity,
		android.R.layout.simple_spinner_item, list);
		selectStr.setAdapter(autoCmbAdap);
		if (newMode < 1) {
			selectStr.setVisibility(View.GONE);
		} else {
			selectStr.setVisibility(View.VISIBLE);
		}
		// current_ds was already made zero-based and bounded by ds above, so it fits this list.
		selectStr.setSelection(current_ds);
		autoCmbAdap
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectStr = spinners.get("selectdata2");
		autoCmbAdap = new ArrayAdapter<String>(activity,
		android.R.layout.simple_spinner_item, DeviceUtils.modeNames);
		selectStr.setAdapter(autoCmbAdap);
		selectStr.setVisibility(View.VISIBLE);
		selectStr.setSelection(newMode);
		// The mode spinner is shown but disabled, so the mode that validateAndBuildSetCommand
		// reads from it stays the stored one set just above.
		selectStr.setEnabled(false);
	}
	/**
	 * Appends one HTML list item per reading to sb: a fixed icon, a resource label and a value.
	 * With no stored data nothing is appended. With parameters, units and the allowed temperature
	 * range are added to the values.
	 */
	public static void appendDeviceHtml(final Context context,
		final StringBuilder sb, final Device device) {
		String tsv, rts, value, setGzd, setZwd, cycle;
		DeviceData newDeviceData = DeviceUtils.findLatestDeviceData(String
				.valueOf(device.getId()));
			DeviceParam newDeviceParam = DeviceUtils.findLatestDeviceParam(String
					.valueOf(device.getId()));
			if (newDeviceData != null) {
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_temp));
				sb.append("</h2>\n <span>");
				sb.append((newDeviceParam != null ? (String.valueOf(newDeviceData
						.getTV()) + " " + newDeviceParam.getTempU()) : String
						.valueOf(newDeviceData.getTV())));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_runtime));
				sb.append("</h2>\n <span>");
				sb.append(String.valueOf(newDeviceData.getTL()));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_tempset));
				sb.append("</h2>\n <span>");
				tsv = newDeviceData.getTSV();
				sb.append((newDeviceParam != null ? (tsv + " "
						+ newDeviceParam.getTempU() + " [ "
						+ newDeviceParam.getMinWD() + " - "
						+ newDeviceParam.getMaxWD() + " ]") : String.valueOf(tsv)));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_timeset));
				sb.append("</h2>\n <span>");
				rts = newDeviceData.getRTS();
				sb.append((newDeviceParam != null ? (rts + " " + newDeviceParam
						.getTimeU(context)) : String.valueOf(rts)));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_timeget));
				sb.append("</h2>\n <span>");
				sb.append(DeviceUtils.dateFormat.format(newDeviceData.getUT()));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_sd));
				sb.append("</h2>\n <span>");
				value = String.valueOf(newDeviceData.getReal_data1());
				sb.append(value);
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_sdset));
				sb.append("</h2>\n <span>");
				value = String.valueOf(newDeviceData.getSet_data1());
				sb.append(value);
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_gzd));
				sb.append("</h2>\n <span>");
				sb.append((newDeviceParam != null ? (newDeviceData.getReal_data2()
						+ " " + newDeviceParam.getGzdU(context)) : String
						.valueOf(newDeviceData.getReal_data2())));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_gzdset));
				sb.append("</h2>\n <span>");
				setGzd = (newDeviceParam != null ? (newDeviceData.getSet_data2() + " " + newDeviceParam
						.getGzdU(context)) : String.valueOf(newDeviceData
						.getSet_data2()));
				sb.append(setGzd);
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_zwd));
				sb.append("</h2>\n <span>");
				sb.append((newDeviceParam != null ? (newDeviceData.getReal_data3()
						+ " " + newDeviceParam.getZwdU()) : String
						.valueOf(newDeviceData.getReal_data3())));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_zwdset));
				sb.append("</h2>\n <span>");
				setZwd = newDeviceData.getSet_data3();
				sb.append((newDeviceParam != null ? (setZwd + " " + newDeviceParam
						.getZwdU()) : String.valueOf(setZwd)));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_zq));
				sb.append("</h2>\n <span>");
				// Shows the current value first and the total in brackets, e.g. current_zq 2 of zq
				// 5 gives "2 (5)".
				cycle = String.valueOf(newDeviceData.getCurrent_zq()) + " ("
						+ String.valueOf(newDeviceData.getZq()) + ")";
				sb.append(cycle);
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_ds));
				sb.append("</h2>\n <span>");
				sb.append(String.valueOf(newDeviceData.getCurrent_ds()) + " ("
						+ String.valueOf(newDeviceData.getDs()) + ")");
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_mode));
				sb.append("</h2>\n <span>");
				sb.append(newDeviceData.getMode(context));
				sb.append("</span>\n </li>");
				sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
				sb.append(context.getString(R.string.display_state));
				sb.append("</h2>\n <span>");
				sb.append(newDeviceData.getState(context));
				sb.append("</span>\n </li>");
				// The appointment row comes only from parameters, so it is left out when none are
				// stored.
				if (newDeviceParam != null) {
					sb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>");
					sb.append(context.getString(R.string.display_appoint));
					sb.append("</h2>\n <span>");
					sb.append(newDeviceParam.getAppointTime());
					sb.append("</span>\n </li>");
				}
			}
		}
		/**
		 * Fills deviceData from jd using the dataKeys layout, where UT is at C1.
		 */
		public static void putDataJson(final JSONObject jd,
			final DeviceData deviceData) throws JSONException {
			DeviceViewHelper.bindJsonToObject(DeviceViewHelper.dataKeys, jd,
					deviceData);
		}
		/**
		 * Same binding as putDataJson, but with the parameter map and a DeviceParam target.
		 */
		public static void putParamJson(final JSONObject jd,
			final DeviceParam deviceParam) throws JSONException {
			DeviceViewHelper.bindJsonToObject(DeviceViewHelper.paramKeys, jd,
					deviceParam);
		}
		/**
		 * Same binding again, with the status map and a DeviceStatus target.
		 */
		public static	void putStatusJson(final JSONObject jd,
			final DeviceStatus deviceStatus) throws JSONException {
			DeviceViewHelper.bindJsonToObject(DeviceViewHelper.statusKeys, jd,
					deviceStatus);
		}
		/**
		 * Checks the seven settings fields in form order against stored or default ranges and
		 * returns false at the first failure, with focus on the failing field. When all pass it
		 * builds the set command into sentData. Range bounds and scale factors come from the
		 * latest DeviceParam; parameter text that is not a number throws out of this method.
		 */
		public static boolean validateAndBuildSetCommand(
		final Context context,final Device device,
		final Map<String, EditText> editTexts,
		final Map<String, TextInputLayout> inputLayouts,
		final Map<String, String> sentData,
		final Map<String, Spinner> spinners) {
		double newDataMax, newDataMin;
		boolean eFlag = true;
		// These defaults apply to any bound the parameters leave null or empty; the temperature
		// bounds get the same values in the branches below.
		int maxGzd = 32768;
		int minGzd = -32767;
		double maxZwd = 32768.0;
		double minZwd = -32767.0;
		double maxSd = 32768.0;
		double minSd = -32767.0;
		int mtb = 0;
		int zwdTb = 0;
		int sdTb = 0;
		DeviceParam newDeviceParam = DeviceUtils.findLatestDeviceParam(String
				.valueOf(device.getId()));
		if (newDeviceParam != null) {
			if (newDeviceParam.getMaxWD() != null
					&& newDeviceParam.getMaxWD().length() > 0) {
				newDataMax = Double.parseDouble(newDeviceParam.getMaxWD());
			} else {
				newDataMax = 32768.0;
			}
			if (newDeviceParam.getMinWD() != null
					&& newDeviceParam.getMinWD().length() > 0) {
				newDataMin = Double.parseDouble(newDeviceParam.getMinWD());
			} else {
				newDataMin = -32767.0;
			}
			// The scale factors need at least two characters, unlike the bounds, which need one,
			// so a single-character value leaves the factor at 0, which means no scaling. mtb is
			// parsed from getMTBData while the length test uses getMTB.
			if (newDeviceParam.getMTB() != null
					&& newDeviceParam.getMTB().length() > 1) {
				mtb = Integer.parseInt(newDeviceParam.getMTBData());
			}
			if (newDeviceParam.getMaxSD() != null
					&& newDeviceParam.getMaxSD().length() > 0) {
				maxSd = Double.parseDouble(newDeviceParam.getMaxSD());
			}
			if (newDeviceParam.getMinSD() != null
					&& newDeviceParam.getMinSD().length() > 0) {
				minSd = Double.parseDouble(newDeviceParam.getMinSD());
			}
			if (newDeviceParam.getSdTB() != null
					&& newDeviceParam.getSdTB().length() > 1) {
				sdTb = Integer.parseInt(newDeviceParam.getSdTB());
			}
			if (newDeviceParam.getMaxGZD() != null
					&& newDeviceParam.getMaxGZD().length() > 0) {
				// The light bounds are parsed as integers, so a stored value with a decimal point
				// throws NumberFormatException here.
				maxGzd = Integer.parseInt(newDeviceParam.getMaxGZD());
			}
			if (newDeviceParam.getMinGZD() != null
					&& newDeviceParam.getMinGZD().length() > 0) {
				minGzd = Integer.parseInt(newDeviceParam.getMinGZD());
			}
			if (newDeviceParam.getMaxZWD() != null
					&& newDeviceParam.getMaxZWD().length() > 0) {
				maxZwd = Double.parseDouble(newDeviceParam.getMaxZWD());
			}
			if (newDeviceParam.getMinZWD() != null
					&& newDeviceParam.getMinZWD().length() > 0) {
				minZwd = Double.parseDouble(newDeviceParam.getMinZWD());
			}
			if (newDeviceParam.getZwdTB() != null
					&& newDeviceParam.getZwdTB().length() > 1) {
				zwdTb = Integer.parseInt(newDeviceParam.getZwdTB());
			}
		} else {
			newDataMax = 32768.0;
			newDataMin = -32767.0;
		}
		int zq = 1;
		int ds = 1;
		int current_ds = 0;
		int newMode = 0;
		int newHour = 0;
		int newMinute = 0;
		
		EditText zqStr = editTexts.get("setdata6");
		EditText dsStr = editTexts.get("setdata7");
		EditText tsvStr = editTexts.get("setdata1");
		EditText setTimeStr = editTexts.get("setdata2");
		EditText setSdStr = editTexts.get("setdata3");
		EditText setGzdStr = editTexts.get("setdata4");
		EditText setZwdStr = editTexts.get("setdata5");
		// Each later check runs only if every earlier one passed. When one fails, the next else
		// branch moves focus to the field that just failed and returns false, so the order of
		// these blocks must match the order of the fields.
		if (zqStr.isShown()) {
			// Limits are passed max first, then min: periods 0 to 999 here, segments 1 to 100
			// next.
			eFlag &= FormUtils.validateIntRange(context, zqStr,
					context.getString(R.string.total_period), 999, 0);
		}
		if (eFlag) {
			if (dsStr.isShown()) {
				eFlag &= FormUtils.validateIntRange(context, dsStr,
						context.getString(R.string.total_segments), 100, 1);
			}
		} else {
			zqStr.requestFocus();
			return false;
		}
		if (eFlag) {
			eFlag &= FormUtils.validateDoubleRange(context, tsvStr,
					context.getString(R.string.display_tempset), newDataMax,
					newDataMin);
		} else {
			dsStr.requestFocus();
			return false;
		}
		if (eFlag) {
			eFlag &= FormUtils.validateTimeText(context, setTimeStr,
					context.getString(R.string.display_timeset), 999, 0);
		} else {
			tsvStr.requestFocus();
			return false;
		}
		if (eFlag) {
			eFlag &= FormUtils.validateDoubleRange(context, setSdStr,
					context.getString(R.string.display_sdset), maxSd, minSd);
		} else {
			setTimeStr.requestFocus();
			return false;
		}
		if (eFlag) {
			eFlag &= FormUtils.validateIntRange(context, setGzdStr,
					context.getString(R.string.display_gzdset), maxGzd,
					minGzd);
		} else {
			setSdStr.requestFocus();
			return false;
		}
		if (eFlag) {
			eFlag &= FormUtils.validateDoubleRange(context, setZwdStr,
					context.getString(R.string.display_zwdset), maxZwd, minZwd);
			// The last check has no later block to move focus for it, so it sets focus here and
			// lets the method fall through to return false.
			if (!eFlag) {
				setZwdStr.requestFocus();
			}
		} else {
			setGzdStr.requestFocus();
			return false;
		}
		if (eFlag) {
			// Both fields hold numbers at this point, either validated or the hidden "0" written
			// by fillSettingForm.
			zq = Integer.parseInt(zqStr.getText().toString());
			ds = Integer.parseInt(dsStr.getText().toString());
			Spinner spSegment = spinners.get("selectdata1");
			Spinner spMode = spinners.get("selectdata2");
			newMode = spMode.getSelectedItemPosition();
			// Mode 0 sends zero periods, segments and segment number whatever the fields hold;
			// other modes send the spinner index plus one, so the first segment goes out as 1.
			if (newMode < 1) {
				zq = 0;
				ds = 0;
				current_ds = 0;
			} else {
				current_ds = spSegment.getSelectedItemPosition() + 1;
			}
			// A scale factor above 0 multiplies the typed value before the cast drops the fraction
			// toward zero. With mtb 10, "25.5" becomes 255 and "-2.57" becomes -25.
			double dValue = Double.parseDouble(tsvStr.getText().toString());
			if (mtb > 0) {
				dValue = dValue * mtb;
			}
			int iValue = (int) dValue;
			AppLog.debug("可编程药品箱控制器设置温度:" + iValue + " "
					+ tsvStr.getText().toString() + " " + mtb);
			dValue = Double.parseDouble(setSdStr.getText().toString());
			if (sdTb > 0) {
				dValue = dValue * sdTb;
			}
			int iValue1 = (int) dValue;
			AppLog.debug("可编程药品箱控制器设置湿度:" + iValue1 + " "
					+ setSdStr.getText().toString() + " " + sdTb);
			dValue = Double.parseDouble(setZwdStr.getText().toString());
			if (zwdTb > 0) {
				dValue = dValue * zwdTb;
			}
			int iValue2 = (int) dValue;
			AppLog.debug("可编程药品箱控制器设置紫外度:" + iValue2 + " "
					+ setZwdStr.getText().toString() + " " + zwdTb);
			int iValue3 = Integer.parseInt(setGzdStr.getText().toString());
			AppLog.debug("可编程药品箱控制器设置光照度:" + iValue3 + " "
					+ setGzdStr.getText().toString());
			String hourString = setTimeStr.getText().toString();
			// Splits the time text at its first colon and strips spaces, so "08 : 30" gives hour 8
			// and minute 30. Text without a colon would make substring throw.
			newHour = Integer.parseInt(hourString.substring(0,
					hourString.indexOf(":")).replaceAll(" ", ""));
			newMinute = Integer.parseInt(hourString.substring(
					hourString.indexOf(":") + 1).replaceAll(" ", ""));
			// The set packet fills 29 of these 32 bytes before the checksum step.
			byte[] dataBuffer = new byte[32];
			int dataLen = 0;
			// The station number (up to 255) goes out as one unsigned byte. Text that is not
			// a number throws.
			dataBuffer[dataLen++] = (byte) Integer.parseInt(device.getStationnum());
			dataBuffer[dataLen++] = 16;
			dataBuffer[dataLen++] = 0;
			dataBuffer[dataLen++] = 43;
			dataBuffer[dataLen++] = 0;
			dataBuffer[dataLen++] = 11;
			dataBuffer[dataLen++] = 22;
			dataBuffer[dataLen++] = 0;
			dataBuffer[dataLen++] = 2;
			dataBuffer[dataLen++] = 0;
			dataBuffer[dataLen++] = (byte) newMode;
			dataBuffer[dataLen++] = 0;
			dataBuffer[dataLen++] = (byte) current_ds;
			// Each 16-bit value goes high byte first: zq 300 becomes 1 and 44.
			dataBuffer[dataLen++] = (byte) (zq / 256);
			dataBuffer[dataLen++] = (byte) (zq % 256);
			dataBuffer[dataLen++] = (byte) (ds / 256);
			dataBuffer[dataLen++] = (byte) (ds % 256);
			dataBuffer[dataLen++] = (byte) (newHour / 256);
			dataBuffer[dataLen++] = (byte) (newHour % 256);
			dataBuffer[dataLen++] = (byte) (newMinute / 256);
			dataBuffer[dataLen++] = (byte) (newMinute % 256);
			// A negative temperature is sent as 16-bit two's complement. For -25, 65536 - 25 =
			// 65511, giving high byte 255, whose top bit is already set, and low byte 231.
			if (iValue < 0) {
				iValue = 65536 + iValue;
				dataBuffer[dataLen++] = (byte) ((byte) (iValue / 256) | 0x80);
				dataBuffer[dataLen++] = (byte) (iValue % 256);
			} else {
				dataBuffer[dataLen++] = (byte) (iValue / 256);
				dataBuffer[dataLen++] = (byte) (iValue % 256);
			}
			// The humidity, light and UV values go out in that order, so the light value (iValue3)
			// comes before UV (iValue2) even though it was computed last. Negative values here get
			// no special handling.
			dataBuffer[dataLen++] = (byte) (iValue1 / 256);
			dataBuffer[dataLen++] = (byte) (iValue1 % 256);
			dataBuffer[dataLen++] = (byte) (iValue3 / 256);
			dataBuffer[dataLen++] = (byte) (iValue3 % 256);
			dataBuffer[dataLen++] = (byte) (iValue2 / 256);
			dataBuffer[dataLen++] = (byte) (iValue2 % 256);
			// Only the first dataLen bytes are passed, so the unused tail of the 32-byte buffer is
			// not covered by the checksum.
			dataBuffer = FormUtils.appendChecksum(dataBuffer, dataLen);
			AppLog.debugToFile("可编程药品箱控制器设置:" + FormUtils.toHexString(dataBuffer),
					"setdata.txt");
			sentData.put("data", Base64.encodeToString(dataBuffer, Base64.DEFAULT));
			// The size is dataLen plus 2, so 31 for this packet.
			sentData.put("size", String.valueOf((dataLen + 2)));
		}
		return eFlag;
	}
	/**
	 * Packs the clock time in settime into a time command. It always returns true, and only a
	 * station number that does not parse can make it fail, by throwing.
	 */
	public static boolean buildTimeCommand(final Device device,
		final long settime, final Map<String, String> sentData) {
		byte[] dataBuffer = new byte[32];
		int dataLen = 0;
		// The calendar uses the default time zone and locale, so the fields sent are local
		// wall-clock values.
		final GregorianCalendar c = new GregorianCalendar();
		c.setTime(new Date(settime));
		dataBuffer[dataLen++] = (byte) Integer.parseInt(device.getStationnum());
		dataBuffer[dataLen++] = 16;
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = 37;
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = 5;
		dataBuffer[dataLen++] = 10;
		// The year is split into a high and a low byte; each later field is one byte after a zero
		// byte.
		dataBuffer[dataLen++] = (byte) (c.get(Calendar.YEAR) / 256);
		dataBuffer[dataLen++] = (byte) (c.get(Calendar.YEAR) % 256);
		dataBuffer[dataLen++] = 0;
		// Calendar.MONTH counts from 0, so one is added to send January as 1.
		dataBuffer[dataLen++] = (byte) (c.get(Calendar.MONTH) + 1);
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = (byte) c.get(Calendar.DAY_OF_MONTH);
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = (byte) c.get(Calendar.HOUR_OF_DAY);
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = (byte) c.get(Calendar.MINUTE);
		dataBuffer = FormUtils.appendChecksum(dataBuffer, dataLen);
		AppLog.debugToFile("可编程药品箱控制器设置:" + FormUtils.toHexString(dataBuffer), "setdata.txt");
		sentData.put("data", Base64.encodeToString(dataBuffer, Base64.DEFAULT));
		// This packet has 17 bytes before the checksum, so size is 19.
		sentData.put("size", String.valueOf(dataLen + 2));
		return true;
	}
	/**
	 * Sends the mode chosen in the "selectdata1" spinner that bindModeSpinner filled; its position
	 * is the mode value, with a size of 8.
	 */
	public static boolean buildModeCommand(final Device device, final Map<String, Spinner> spinners,
		final Map<String, String> sentData) {
		Spinner spMode = spinners.get("selectdata1");
		int newMode = spMode.getSelectedItemPosition();
		byte[] dataBuffer = new byte[32];
		int dataLen = 0;
		dataBuffer[dataLen++] = (byte) Integer.parseInt(device.getStationnum());
		dataBuffer[dataLen++] = 6;
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = 42;
		dataBuffer[dataLen++] = 0;
		dataBuffer[dataLen++] = (byte) newMode;
		dataBuffer = FormUtils.appendChecksum(dataBuffer, dataLen);
		AppLog.debugToFile("可编程药品箱控制器设置:" + FormUtils.toHexString(dataBuffer), "setdata.txt");
		sentData.put("data", Base64.encodeToString(dataBuffer, Base64.DEFAULT));
		sentData.put("size", String.valueOf(dataLen + 2));
		return true;
	}
/**
 * Writes the same readings as appendDeviceHtml into TextViews row6 to row21 inside rowsView.
 * Nothing changes when there is no stored data. Rows 11 to 21 also get their label text here from
 * fixed literals, not string resources.
 */
public static	void fillDetailRows(final Context context , final View rowsView, final Device device) {
		String tsv, rts, realSd, setSd, setGzd, setZwd, cycle;
		DeviceData newDeviceData = DeviceUtils.findLatestDeviceData(String
				.valueOf(device.getId()));
		DeviceParam newDeviceParam = DeviceUtils.findLatestDeviceParam(String
				.valueOf(device.getId()));
		if (newDeviceData != null) {
			((TextView) rowsView.findViewById(R.id.row6))
					.setText((newDeviceParam != null ? (String
							.valueOf(newDeviceData.getTV()) + " " + newDeviceParam.getTempU())
							: String.valueOf(newDeviceData.getTV())));
			((TextView) rowsView.findViewById(R.id.row7)).setText(String
					.valueOf(newDeviceData.getTL()));
			// The temperature setpoint row adds unit and range only when parameters exist, as in
			// the form hint.
			tsv = newDeviceData.getTSV();
			((TextView) rowsView.findViewById(R.id.row8))
					.setText((newDeviceParam != null ? (tsv + " "
							+ newDeviceParam.getTempU() + " [ "
							+ newDeviceParam.getMinWD() + " - "
							+ newDeviceParam.getMaxWD() + " ]") : String.valueOf(tsv)));
			rts = newDeviceData.getRTS();
			((TextView) rowsView.findViewById(R.id.row9))
					.setText((newDeviceParam != null ? (rts + " " + newDeviceParam
							.getTimeU(context)) : String.valueOf(rts)));
			((TextView) rowsView.findViewById(R.id.row10))
					.setText(DeviceUtils.dateFormat.format(newDeviceData.getUT()));
			// Humidity values are shown without a unit, both here and for the setpoint.
			realSd = String.valueOf(newDeviceData.getReal_data1());
			((TextView) rowsView.findViewById(R.id.row11)).setText(realSd);
			((TextView) rowsView.findViewById(R.id.row11label))
					.setText("测量湿度:");
			setSd = String.valueOf(newDeviceData.getSet_data1());
			((TextView) rowsView.findViewById(R.id.row12)).setText(setSd);
			((TextView) rowsView.findViewById(R.id.row12label))
					.setText("设定湿度:");
			((TextView) rowsView.findViewById(R.id.row13))
					.setText((newDeviceParam != null ? (newDeviceData
							.getReal_data2() + " " + newDeviceParam.getGzdU(context))
							: String.valueOf(newDeviceData.getReal_data2())));
			((TextView) rowsView.findViewById(R.id.row13label))
					.setText("测量照度:");
			setGzd = (newDeviceParam != null ? (newDeviceData.getSet_data2() + " " + newDeviceParam
					.getGzdU(context)) : String.valueOf(newDeviceData
					.getSet_data2()));
			((TextView) rowsView.findViewById(R.id.row14)).setText(setGzd);
			((TextView) rowsView.findViewById(R.id.row14label))
					.setText("设定照度:");
			((TextView) rowsView.findViewById(R.id.row15))
					.setText((newDeviceParam != null ? (newDeviceData
							.getReal_data3() + " " + newDeviceParam.getZwdU())
							: String.valueOf(newDeviceData.getReal_data3())));
			((TextView) rowsView.findViewById(R.id.row15label))
					.setText("测量紫外度:");
			setZwd = (newDeviceParam != null ? (newDeviceData.getSet_data3() + " " + newDeviceParam
					.getZwdU()) : String.valueOf(newDeviceData.getSet_data3()));
			((TextView) rowsView.findViewById(R.id.row16)).setText(setZwd);
			((TextView) rowsView.findViewById(R.id.row16label))
					.setText("设定紫外度:");
			cycle = String.valueOf(newDeviceData.getCurrent_zq()) + " ("
					+ String.valueOf(newDeviceData.getZq()) + ")";
			((TextView) rowsView.findViewById(R.id.row17)).setText(cycle);
			((TextView) rowsView.findViewById(R.id.row17label))
					.setText("当前周期:");
			((TextView) rowsView.findViewById(R.id.row18))
					.setText(String.valueOf(newDeviceData.getCurrent_ds()) + " ("
							+ String.valueOf(newDeviceData.getDs()) + ")");
			((TextView) rowsView.findViewById(R.id.row18label))
					.setText("当前段数:");
			((TextView) rowsView.findViewById(R.id.row19)).setText(newDeviceData
					.getMode(context));
			((TextView) rowsView.findViewById(R.id.row19label))
					.setText("运行模式:");
			((TextView) rowsView.findViewById(R.id.row20))
					.setText(newDeviceData.getState(context));
			((TextView) rowsView.findViewById(R.id.row20label))
					.setText("当前状态:");
			// Without parameters, row21 and its label keep whatever text they had before.
			if (newDeviceParam != null) {
				((TextView) rowsView.findViewById(R.id.row21)).setText(newDeviceParam
						.getAppointTime());
				((TextView) rowsView.findViewById(R.id.row21label))
						.setText("预约时间:");
			}
		}
	}
	/**
	 * Uses the shifted altDataKeys layout, where UT is the last column, C18.
	 */
	public static void putAltDataJson(final JSONObject jd,
			final DeviceData deviceData) throws JSONException {
		DeviceViewHelper.bindJsonToObject(DeviceViewHelper.altDataKeys, jd, deviceData);
	}
}
