/*
 * Holds a device's configuration as a LitePal-persisted, serializable record: limits for
 * temperature, humidity, light, radiation and CO2, their decimal-scale and unit codes, and a
 * scheduled start time, all kept as strings. Most unit and decimal fields have two getters: a
 * plain one that converts the stored code into display text and one ending in Data that returns
 * the raw code. The display getters follow one pattern: known codes map to fixed text or string
 * resources, null maps to a single space, and other values are returned unchanged or passed
 * through FormUtils.translate. Callers needing the numeric scale, as DeviceSettings2 does, must
 * read the Data getter, since the plain one returns words.
 */
package com.obmenex.devicemanagement.bean;

import android.content.Context;

import com.obmenex.devicemanagement.R;
import com.obmenex.util.FormUtils;

import java.io.Serializable;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 
 * @ClassName: DeviceParam
 * @Description: 设备配置信息数据映射对象
 */
public class DeviceParam extends LitePalSupport implements Serializable {
	@Column(unique = true)
	private Long id;

	private String MaxWD;// 最大温度
	private String MinWD;// 最小温度
	private String MTB;// 温度小数
	private String maxSD;// 最大湿度
	private String minSD;// 最小湿度
	private String sdTB;// 湿度小数
	private String TimeU;// 时间单位
	private String TempU;// 温度单位

	/**
	 * 光照度最大值
	 */
	private String maxGZD;
	/**
	 * 光照度最小值
	 */
	private String minGZD;
	/**
	 * 光照度单位
	 */
	private String gzdU;
	/**
	 * 选择光照度值
	 */
	private String selectGZD;
	/**
	 * 辐射度最大值
	 */
	private String maxZWD;
	/**
	 * 辐射度最小值
	 */
	private String minZWD;
	/**
	 * 辐射度单位
	 */
	private String zwdU;

	/**
	 * 辐射度小数
	 */
	private String zwdTB;
	/**
	 * 二氧化碳单位
	 */
	private String co2U;
	/**
	 * 最大二氧化碳浓度
	 */
	private String maxCo2;
	/**
	 * 最小二氧化碳浓度
	 */
	private String minCo2;
	/**
	 * 二氧化碳小数
	 */
	private String co2TB;
	/**
	 * 定时启机时间
	 */
	private String appointTime;

	/**
	 * Back-reference to the owning device; setting it does not add this object to the device's
	 * deviceParamList.
	 */
	private Device device;

	public String getAppointTime() {
		return appointTime;
	}

	public String getCo2TB() {
		// The equals calls are null-safe because the literal is the receiver, so the null branch
		// is reached only after all codes fail; codes 0 and 1 both give 无小数.
		if ("0".equals(co2TB) || "1".equals(co2TB)) {
			return "无小数";
		} else if ("10".equals(co2TB)) {
			return "一位小数";
		} else if ("100".equals(co2TB)) {
			return "两位小数";
		} else if (co2TB == null) {
			return " ";
		} else {
			return co2TB;
		}
	}

	public String getCo2TBData() {
		return co2TB;
	}

	public String getCo2U() {
		// Code 0 shows PPM and 1 shows %; any other non-null code is shown as stored.
		if ("0".equals(co2U)) {
			return "PPM";
		} else if ("1".equals(co2U)) {
			return "%";
		} else if (co2U == null) {
			return " ";
		} else {
			return co2U;
		}
	}

	public String getCo2UData() {
		return co2U;
	}

	public Device getDevice() {
		return device;
	}

	public String getGzdU(Context context) {
		// Needs a Context only for code 0, which maps to a string resource; other codes never
		// touch the context, and unknown ones go through FormUtils.translate.
		if ("0".equals(gzdU)) {
			return context.getString(R.string.level);
		} else if ("1".equals(gzdU)) {
			return "Lux";
		} else if (gzdU == null) {
			return " ";
		} else {
			return FormUtils.translate(gzdU);
		}
	}

	public String getGzdUData() {
		return gzdU;
	}

	/**
	 * Unboxes the Long id, so calling this before an id is assigned throws NullPointerException;
	 * Device and DeviceData return the boxed value instead.
	 */
	public long getId() {
		return id;
	}

	public String getMTB() {
		// Returns words, not a number: 0 and 1 give 无小数, 10 gives 一位小数, 100 gives 两位小数.
		// DeviceSettings2 tests only the length of this result and then parses getMTBData, so code
		// 10 scales a set temperature of 25.5 to 255 before sending.
		if ("0".equals(MTB) || "1".equals(MTB)) {
			return "无小数";
		} else if ("10".equals(MTB)) {
			return "一位小数";
		} else if ("100".equals(MTB)) {
			return "两位小数";
		} else if (MTB == null) {
			return " ";
		} else {
			return MTB;
		}
	}

	public String getMTBData() {
		return MTB;
	}

	public String getMaxCo2() {
		return maxCo2;
	}

	public String getMaxGZD() {
		// This only truncates the returned copy; for example, "12.5" gives "12". The field keeps
		// its decimals. A value starting with "." is left alone because indexOf must be > 0.
		if (maxGZD != null && maxGZD.indexOf(".") > 0) {
			return maxGZD.substring(0, maxGZD.indexOf("."));
		}
		return maxGZD;
	}

	public String getMaxSD() {
		return maxSD;
	}

	public String getMaxWD() {
		return MaxWD;
	}

	/**
	 * Returns the text before the first dot, e.g. "37.5" gives "37" and "-5.5" gives "-5";
	 * getMaxWD keeps the decimals.
	 */
	public String getMaxWDNoPoint() {
		if (MaxWD != null && MaxWD.indexOf(".") > 0) {
			return MaxWD.substring(0, MaxWD.indexOf("."));
		}
		return MaxWD;
	}

	public String getMaxZWD() {
		return maxZWD;
	}

	public String getMinCo2() {
		return minCo2;
	}

	public String getMinGZD() {
		// This only truncates the returned copy, in the same way as getMaxGZD.
		if (minGZD != null && minGZD.indexOf(".") > 0) {
			return minGZD.substring(0, minGZD.indexOf("."));
		}
		return minGZD;
	}

	public String getMinSD() {
		return minSD;
	}

	public String getMinWD() {
		return MinWD;
	}

	public String getMinWDNoPoint() {
		if (MinWD != null && MinWD.indexOf(".") > 0) {
			return MinWD.substring(0, MinWD.indexOf("."));
		}
		return MinWD;
	}

	public String getMinZWD() {
		return minZWD;
	}

	public String getSdTB() {
		return sdTB;
	}

	public String getSelectGZD() {
		return selectGZD;
	}

	/**
	 * Code 0 shows ℃ and 1 shows ℉; fillSettingFields in DeviceSettings2 puts this text into the
	 * temperature hint.
	 */
	public String getTempU() {
		if ("0".equals(TempU)) {
			return "℃";
		} else if ("1".equals(TempU)) {
			return "℉";
		} else if (TempU == null) {
			return " ";
		} else {
			return TempU;
		}
	}

	public String getTempUData() {
		return TempU;
	}

	/**
	 * Code 2 joins the hour and minute strings with a colon; unknown codes go through
	 * FormUtils.translate, unlike getTempU, which returns them unchanged.
	 */
	public String getTimeU(Context context) {
		if ("0".equals(TimeU)) {
			return context.getString(R.string.minute1);
		} else if ("1".equals(TimeU)) {
			return context.getString(R.string.hour1);
		} else if ("2".equals(TimeU)) {
			return context.getString(R.string.hour1) + ":"
					+ context.getString(R.string.minute1);
		} else if (TimeU == null) {
			return " ";
		} else {
			return FormUtils.translate(TimeU);
		}
	}

	public String getTimeUData() {
		return TimeU;
	}

	/**
	 * Maps codes differently from getTimeU: here 1 is the minute string and 2 the hour string, and
	 * 0 falls through and comes back as "0".
	 */
	public String getTimeUPachb(Context context) {
		if ("1".equals(TimeU)) {
			return context.getString(R.string.minute);
		} else if ("2".equals(TimeU)) {
			return context.getString(R.string.hour);
		} else if (TimeU == null) {
			return " ";
		} else {
			return TimeU;
		}
	}

	public String getZwdTB() {
		return zwdTB;
	}

	public String getZwdU() {
		if ("0".equals(zwdU)) {
			return "W/m2";
		} else if ("1".equals(zwdU)) {
			return "\u03bcW/cm2";
		} else if (zwdU == null) {
			return " ";
		} else {
			return zwdU;
		}
	}

	public String getZwdUData() {
		return zwdU;
	}

	public void setAppointTime(String appointTime) {
		this.appointTime = appointTime;
	}

	/**
	 * Stores the raw code; getCo2TB converts it only when it is read.
	 */
	public void setCo2TB(String co2tb) {
		co2TB = co2tb;
	}

	public void setCo2U(String co2u) {
		co2U = co2u;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setGzdU(String gzdU) {
		this.gzdU = gzdU;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMTB(String mTB) {
		MTB = mTB;
	}

	public void setMaxCo2(String maxCo2) {
		this.maxCo2 = maxCo2;
	}

	public void setMaxGZD(String maxGZD) {
		this.maxGZD = maxGZD;
	}

	public void setMaxSD(String maxSD) {
		this.maxSD = maxSD;
	}

	public void setMaxWD(String maxWD) {
		MaxWD = maxWD;
	}

	public void setMaxZWD(String maxZWD) {
		this.maxZWD = maxZWD;
	}

	public void setMinCo2(String minCo2) {
		this.minCo2 = minCo2;
	}

	public void setMinGZD(String minGZD) {
		this.minGZD = minGZD;
	}

	public void setMinSD(String minSD) {
		this.minSD = minSD;
	}

	public void setMinWD(String minWD) {
		MinWD = minWD;
	}

	public void setMinZWD(String minZWD) {
		this.minZWD = minZWD;
	}

	public void setSdTB(String sdTB) {
		this.sdTB = sdTB;
	}

	public void setSelectGZD(String selectGZD) {
		this.selectGZD = selectGZD;
	}

	public void setTempU(String tempU) {
		TempU = tempU;
	}

	public void setTimeU(String timeU) {
		this.TimeU = timeU;
	}

	public void setZwdTB(String zwdTB) {
		this.zwdTB = zwdTB;
	}

	public void setZwdU(String zwdU) {
		this.zwdU = zwdU;
	}

}
