/*
 * Stores one reading from a device as a LitePal-persisted, serializable record: five control
 * values, five real-time values, three further values, four counters, raw state and mode codes, a
 * timestamp, a float value and text fields such as set temperature and hold time. Raw codes are
 * kept as strings and become display text only when read: getMode, getShortModeName,
 * getDayNightModeName and getState pass the stored code and a Context to DeviceUtils, while
 * getRSName and getRSText convert RS without one. getModeData and getStateData return the codes
 * unchanged. Each reading holds a reference back to its Device.
 */
package com.obmenex.devicemanagement.bean;

import android.content.Context;

import com.obmenex.util.DeviceUtils;

import java.io.Serializable;
import java.util.Date;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 
 * @ClassName: DeviceData
 * @Description: 设备数据映射对象
 */
public class DeviceData extends LitePalSupport implements Serializable {
	/**
	 * The id is unique and boxed, so it is null until it is assigned.
	 */
	@Column(unique = true)
	private Long id;

	private String set_data1;// 第一个控制数据
	private String set_data2;// 第二个控制数据
	private String set_data3;// 第三个控制数据
	private String set_data4;// 第四个控制数据
	private String set_data5;// 第五个控制数据

	private String real_data1;// 第一个实时数据
	private String real_data2;// 第二个实时数据
	private String real_data3;// 第三个实时数据
	private String real_data4;// 第四个实时数据
	private String real_data5;// 第五个实时数据

	private String other_data1;// 第一个其它数据
	private String other_data2;// 第二个其它数据
	private String other_data3;// 第三个其它数据


	/**
	 * The four counters default to 1 only in the database column; with no initializer, an object
	 * created with new starts them at 0 until set or loaded.
	 */
	@Column(defaultValue = "1")
	private int current_ds;
	@Column(defaultValue = "1")
	private int ds;
	@Column(defaultValue = "1")
	private int current_zq;
	@Column(defaultValue = "1")
	private int zq;
	private String state;// 设备状态
	private String  mode;// 模式数据
	private Date UT;
	/**
	 * DeviceSettings2 maps the JSON keys C2, C3, C4 and C5 to the field names TV, TL, TSV and RTS.
	 */
	private float TV;

	private String RTS;// 保温时间
	private String TL;
	private String TSV; // 设定温度
	private String RS;// 运行状态
	/**
	 * Back-reference to the owning device; setting it does not add this reading to the device's
	 * deviceDataList, so both sides must be set where both are needed.
	 */
	private Device device;

	public int getCurrent_ds() {
		return current_ds;
	}

	public int getCurrent_zq() {
		return current_zq;
	}

	public Device getDevice() {
		return device;
	}

	public int getDs() {
		return ds;
	}

	/**
	 * Returns the boxed id, so the result is null for an object that has never had an id assigned.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 获取模式名称
	 */
	public String getMode(Context context) {
		// The raw mode code, null if never set, is passed to DeviceUtils for a localized name; the
		// stored field is not changed.
		return DeviceUtils.getModeName(context, mode);
	}

	/**
	 * 获取模式简称
	 */
	public String getShortModeName(Context context) {
		return DeviceUtils.getShortModeName(context, mode);
	}

	/**
	 * 获取昼夜模式名称
	 */
	public String getDayNightModeName(Context context) {
		return DeviceUtils.getDayNightModeName(context, mode);
	}
	/**
	 * Raw mode code, for saving or comparing rather than for display.
	 */
	public String getModeData() {
		return mode;
	}
	public String getOther_data1() {
		return other_data1;
	}

	public String getOther_data2() {
		return other_data2;
	}

	public String getOther_data3() {
		return other_data3;
	}

	public String getRS() {
		return RS;
	}

	/**
	 * getRSName and getRSText both derive from the same RS code through different DeviceUtils
	 * calls; getRS returns the code as stored.
	 */
	public String getRSName() {
		return DeviceUtils.getRunStateText(RS);
	}

	public String getRSText() {
		return DeviceUtils.formatRunStateHtml(RS);
	}

	public String getRTS() {
		return RTS;
	}

	public String getReal_data1() {
		return real_data1;
	}

	public String getReal_data2() {
		return real_data2;
	}

	public String getReal_data3() {
		return real_data3;
	}

	public String getReal_data4() {
		return real_data4;
	}

	public String getReal_data5() {
		return real_data5;
	}

	public String getSet_data1() {
		return set_data1;
	}

	public String getSet_data2() {
		return set_data2;
	}

	public String getSet_data3() {
		return set_data3;
	}

	public String getSet_data4() {
		return set_data4;
	}
	public String getSet_data5() {
		return set_data5;
	}

	/**
	 * 获取状态
	 */
	public String getState(Context context) {
		// Display text of the state code; setState and getStateData work with the raw code
		// instead.
		return DeviceUtils.getRunStateName(context, state);
	}

	/**
	 * 获取原始状态数据
	 */
	public String getStateData() {
		return state;
	}

	public String getTL() {
		return TL;
	}

	public String getTSV() {
		return TSV;
	}

	public float getTV() {
		return TV;
	}

	public Date getUT() {
		return UT;
	}

	public int getZq() {
		return zq;
	}

	public void setCurrent_ds(int current_ds) {
		this.current_ds = current_ds;
	}

	public void setCurrent_zq(int current_zq) {
		this.current_zq = current_zq;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setDs(int ds) {
		this.ds = ds;
	}

	/**
	 * Takes a primitive long, so it can assign the boxed id but not reset it to null.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setOther_data1(String other_data1) {
		this.other_data1 = other_data1;
	}

	public void setOther_data2(String other_data2) {
		this.other_data2 = other_data2;
	}

	public void setOther_data3(String other_data3) {
		this.other_data3 = other_data3;
	}

	/**
	 * The field is assigned without this because the parameter name differs in case (rS against
	 * RS); the same holds for the other capitalized fields.
	 */
	public void setRS(String rS) {
		RS = rS;
	}

	public void setRTS(String rTS) {
		RTS = rTS;
	}

	public void setReal_data1(String real_data1) {
		this.real_data1 = real_data1;
	}

	public void setReal_data2(String real_data2) {
		this.real_data2 = real_data2;
	}

	public void setReal_data3(String real_data3) {
		this.real_data3 = real_data3;
	}

	public void setReal_data4(String real_data4) {
		this.real_data4 = real_data4;
	}

	public void setReal_data5(String real_data5) {
		this.real_data5 = real_data5;
	}

	public void setSet_data1(String set_data1) {
		this.set_data1 = set_data1;
	}

	public void setSet_data2(String set_data2) {
		this.set_data2 = set_data2;
	}

	public void setSet_data3(String set_data3) {
		this.set_data3 = set_data3;
	}

	public void setSet_data4(String set_data4) {
		this.set_data4 = set_data4;
	}

	public void setSet_data5(String set_data5) {
		this.set_data5 = set_data5;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTL(String tL) {
		TL = tL;
	}

	public void setTSV(String tSV) {
		TSV = tSV;
	}

	public void setTV(float tV) {
		TV = tV;
	}

	public void setUT(Date uT) {
		UT = uT;
	}

	public void setZq(int zq) {
		this.zq = zq;
	}
}
