/*
 * Checks and builds the settings command for a biochemical incubator and maps its JSON fields onto
 * the bean classes. fillSettingFields fills the temperature and hold-time inputs from the device's
 * latest stored reading and labels them with units and, when parameters exist, the temperature
 * limits; validateAndBuildSetData later reads those same inputs, checks them against the limits
 * and encodes them into a byte frame that it puts in resultBytes as Base64. Both look inputs up by
 * the keys setdata1 and setdata2 and layouts by setdata1Layout and setdata2Layout, so the caller's
 * maps must use these keys. Incoming JSON goes through the static key-name dictionaries.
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
 * 
 * @ClassName: DeviceSettings2
 * @Description: 生化培养箱设置和数据结构解析类
 */
public class DeviceSettings2 extends DeviceSettingForms {
	/** 设备数据名称字典 */
	public static final Map<String, String> dataKeyNames = new HashMap<>();

	static {
		// Device JSON keys mapped to DeviceData field names; C4 fills TSV, which fillSettingFields
		// later shows as the current set temperature.
		dataKeyNames.put("C2", "TV");
		dataKeyNames.put("C3", "TL");
		dataKeyNames.put("C4", "TSV");
		dataKeyNames.put("C5", "RTS");
	}

	/** 设备状态数据名称字典 */
	public static final Map<String, String> statusKeyNames = new HashMap<>();

	static {
		statusKeyNames.put("TE", "TE");
		statusKeyNames.put("HT", "HT");
		statusKeyNames.put("LT", "LT");
		// TO is the only status key stored under a different name, hszt; every other key keeps its
		// own name.
		statusKeyNames.put("TO", "hszt");
		statusKeyNames.put("SO", "SO");
		statusKeyNames.put("FO", "FO");
		statusKeyNames.put("LO", "LO");
		statusKeyNames.put("STO", "STO");
		statusKeyNames.put("RS", "RS");

		statusKeyNames.put("NCS", "NCS");
		statusKeyNames.put("UT", "UT");
	}

	public static final Map<String, String> cachedParams = new HashMap<>();

	/**
	 * 构建设置下发的数据包
	 *
	 * @param deviceSettings
	 *            设置界面引用列表
	 * @return 校验是否通过
	 */
	public static boolean validateAndBuildSetData(Context context,
			Device device, Map<String, EditText> deviceSettings,
			Map<String, TextInputLayout> deviceSettingLayouts,
			Map<String, String> resultBytes) {
		DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String
				.valueOf(device.getId()));

		// Fallback limits used when no parameters are stored or a stored limit is empty; a
		// non-numeric stored limit makes parseDouble throw NumberFormatException.
		double maxWD = 1000, minWD = -50;
		int mtbValue = 0;
		if (deviceParam != null) {
			if (deviceParam.getMaxWD() != null
					&& deviceParam.getMaxWD().length() > 0) {
				maxWD = Double.parseDouble(deviceParam.getMaxWD());
			}
			if (deviceParam.getMinWD() != null
					&& deviceParam.getMinWD().length() > 0) {
				minWD = Double.parseDouble(deviceParam.getMinWD());
			}
			// getMTB returns a single space for a null code, so the length test leaves mtbValue at
			// 0 and no scaling happens; codes 0 and 1 parse to 0 and 1, neither of which changes
			// the value.
			if (deviceParam.getMTB() != null
					&& deviceParam.getMTB().length() > 1) {
				mtbValue = Integer.parseInt(deviceParam.getMTBData());
			}
		}
		boolean validated = true;
		EditText tempset = deviceSettings.get("setdata1");
		// The upper limit is passed before the lower one, as in the validateIntRange call below.
		validated = FormUtils.validateDoubleRange(
				context,
				tempset,
				context.getString(R.string.display_tempset),
				maxWD, minWD);
		EditText timeset = deviceSettings.get("setdata2");
		// The hold time is checked only once the temperature has passed, so focus goes to the
		// first field that fails.
		if (validated) {
			validated = FormUtils.validateIntRange(context, timeset,
					context.getString(R.string.display_timeset), 59999, 0);
			if (!validated) {
				timeset.requestFocus();
			}
		} else {
			tempset.requestFocus();
		}

		if (validated) {
			// Scaling comes before the cast, which drops what fraction remains toward zero: with
			// factor 10, 25.57 becomes 255.7 and then 255.
			double tsv = Double.parseDouble(tempset.getText().toString());
			if (mtbValue > 0) {
				tsv = tsv * mtbValue;
			}
			int n_tsv = (int) tsv;
			int n_rts = Integer.parseInt(timeset.getText().toString());

			// The header is: station address, function 0x10, start register 0x0009, register count
			// 2, then 4 data bytes. The station number (up to 255) goes out as one unsigned byte.
			byte bytes[] = new byte[32];
			int x = 0;
			bytes[x++] = (byte) Integer.parseInt(device.getStationnum());
			bytes[x++] = 0x10;
			bytes[x++] = 0x00;
			bytes[x++] = 0x09;
			bytes[x++] = 0x00;
			bytes[x++] = 0x02;
			bytes[x++] = 0x04;

			// 设置数据 设定温度 温度设定值
			if (n_tsv < 0) {
				// A negative value becomes its 16-bit two's complement: -5 gives 65531, high byte
				// 0xFF and low byte 0xFB; the 0x80 mask sets the sign bit on the high byte.
				n_tsv = 256 * 256 + n_tsv;
				bytes[x++] = (byte) (0x80 | (byte) (n_tsv / 256)); // 温度设定值
			} else {
				bytes[x++] = (byte) (n_tsv / 256); // 温度设定值
			}
			bytes[x++] = (byte) (n_tsv % 256); // 温度设定值

			// 保温时间
			bytes[x++] = (byte) (n_rts / 256); // 保温时间
			bytes[x++] = (byte) (n_rts % 256); // 保温时间
			// 校验部分
			bytes = FormUtils.appendChecksum(bytes, x);

			String resultString = FormUtils.toHexString(bytes);
			Log.d("生化控制器", resultString);
			AppLog.writeToFile("生化控制器设置:" + resultString, "setdata.txt");
			// Eleven bytes are written before the checksum is appended; the caller gets the frame
			// as Base64 under data, with size fixed at 13.
			resultBytes.put("data",
					Base64.encodeToString(bytes, Base64.DEFAULT));
			resultBytes.put("size", "13");
		}
		return validated;

	}

	/**
	 * 填充温控设备设置输入框的内容和提示
	 * 
	 * @param deviceSettings
	 *            输入框集合
	 * @param deviceSettingLayouts
	 *            输入框布局集合
	 */
	public static void fillSettingFields(Context context, Device device,
			Map<String, EditText> deviceSettings,
			Map<String, TextInputLayout> deviceSettingLayouts) {
		String tempu = "";
		String timeu = "";
		String tsv = "";
		String rts = "";
		DeviceParam deviceParam = DeviceUtils.findLatestDeviceParam(String
				.valueOf(device.getId()));
		if (deviceParam != null) {
			// Both getters return display text, not raw codes, so a TempU code of 0 appears in the
			// hint as ℃.
			tempu = deviceParam.getTempU();
			timeu = deviceParam.getTimeU(context);
		}
		DeviceData deviceData = DeviceUtils.findLatestDeviceData(String
				.valueOf(device.getId()));
		if (deviceData != null) {
			tsv = deviceData.getTSV();
			rts = deviceData.getRTS();
		}
		EditText setdata1 = deviceSettings.get("setdata1");
		setdata1.setText((tsv));
		setdata1.setVisibility(View.VISIBLE);

		TextInputLayout setdata1Layout = deviceSettingLayouts
				.get("setdata1Layout");
		// Without parameters the hint shows only the unit; with them it appends the stored limits
		// as text, and a limit never set appears as null.
		setdata1Layout.setHint(deviceParam == null ? context
				.getString(R.string.display_tempset) + "(" + tempu + ") "
				: context.getString(R.string.display_tempset) + "(" + tempu
						+ ") [ " + deviceParam.getMinWD() + " - "
						+ deviceParam.getMaxWD() + " ]");

		setdata1Layout.setVisibility(View.VISIBLE);

		EditText setdata2 = deviceSettings.get("setdata2");
		setdata2.setText(rts);
		setdata2.setVisibility(View.VISIBLE);

		TextInputLayout setdata2Layout = deviceSettingLayouts
				.get("setdata2Layout");
		setdata2Layout.setHint(context.getString(R.string.display_timeset)
				+ "(" + timeu + ")");
		setdata2Layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 从Json对象转换数据
	 */
	public static void parseDataJson(JSONObject jsonObject,
			DeviceData deviceData) throws JSONException {
		// dataKeyNames is the key-to-field map handed to the inherited bindJsonToObject.
		bindJsonToObject(dataKeyNames, jsonObject, deviceData);
	}

	/**
	 * 从Json对象转换状态
	 */
	public static void parseStatusJson(JSONObject jsonObject,
			DeviceStatus deviceStatus) throws JSONException {
		// Same as parseDataJson, but with statusKeyNames as the map, so TO lands in hszt.
		bindJsonToObject(statusKeyNames, jsonObject, deviceStatus);
	}

	/**
	 * 从Json对象转换设置
	 */
	public static void parseParamJson(JSONObject jsonObject,
			DeviceParam deviceParam) {

	}

	public static void fillDataJson(JSONObject jsonObject,
			DeviceData deviceData) {

	}
}
