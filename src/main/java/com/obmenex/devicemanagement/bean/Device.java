/*
 * Holds one managed device's identity, station address, online state and data-saving settings as a
 * LitePal-persisted, serializable record. The device-type name follows the device code: every call
 * to setDevcode recomputes it through DeviceUtils, so setDeviceTypeName only needs calling
 * directly to override that result afterwards. The device also carries lists of readings,
 * parameters and statuses, which start empty and are replaced whole by their setters, plus a
 * latest reading and status held apart from those lists. getDevstateText turns the state code into
 * display text, localized when a Context is given.
 */
package com.obmenex.devicemanagement.bean;

import android.content.Context;

import com.obmenex.devicemanagement.R;
import com.obmenex.util.DeviceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 
 * @ClassName: Device
 * @Description: 设备实体类
 */
public class Device extends LitePalSupport implements Serializable {

    /**
     * Boxed so it stays null until assigned; setId takes a primitive long, so it can set the id
     * but never clear it.
     */
    @Column(unique = true)
    private Long id;// 记录id
    /**
     * 设备编号
     */
    @Column(unique = true)
    private String devid;
    private String devname;// 设备名称
    private String devcode;// 设备代码
    private String stationnum;// 设备地址
    private String devstate;// 设备在线状态 0：正常、1：错误、2：网络故障、3：设备故障
    /**
     * The initializer repeats the column default so a new object that has not been saved also
     * reads 未知 before setDevcode runs.
     */
    @Column(defaultValue = "未知")
    private String deviceTypeName = "未知";// 设备类型名称

    /**
     * period, segment and interval are plain ints with Java defaults of 1, 1 and 60, which keep a
     * new object valid before any setter runs.
     */
    private int period = 1;// 设备数据保存周期
    private int segment = 1;// 设备数据保存周期分割数
    @Column(defaultValue = "60")
    private int interval = 60;// 数据读取时间间隔
    @Column(defaultValue = "0")
    private long groupId = 0;// 设备分组
    /**
     * Starts empty so callers can add without a null check; the getter returns this same list, so
     * changes made through it change the device.
     */
    private List<DeviceData> deviceDataList = new ArrayList<>();
    private List<DeviceParam> deviceParamList = new ArrayList<>();
    private List<DeviceStatus> deviceStatusList = new ArrayList<>();
    /**
     * Nothing in this class keeps this in step with deviceDataList; the same holds for
     * currentDeviceStatus and deviceStatusList.
     */
    private DeviceData currentDeviceData;
    private DeviceStatus currentDeviceStatus;

    public DeviceData getCurrentDeviceData() {
        return currentDeviceData;
    }

    public DeviceStatus getCurrentDeviceStatus() {
        return currentDeviceStatus;
    }

    public String getDevcode() {
        return devcode;
    }

    public List<DeviceData> getDeviceDataList() {
        return deviceDataList;
    }

    public List<DeviceParam> getDeviceParamList() {
        return deviceParamList;
    }

    public List<DeviceStatus> getDeviceStatusList() {
        return deviceStatusList;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getDevid() {
        return devid;
    }

    public String getDevname() {
        return devname;
    }

    public String getDevstate() {
        return devstate;
    }

    /**
     * 获取设备状态文本 0：正常 1：错误 2：网络故障 3：设备故障
     */
    public String getDevstateText(Context context) {
        // With a Context the text comes from string resources; an unrecognized code, such as "7",
        // is passed as the format argument of R.string.unknown.
        if (context != null) {
            if ("0".equals(devstate)) {
                return context.getString(R.string.normal);
            } else if ("1".equals(devstate)) {
                return context.getString(R.string.error);
            } else if ("2".equals(devstate)) {
                return context.getString(R.string.net_error);
            } else if ("3".equals(devstate)) {
                return context.getString(R.string.device_error);
            } else {
                return context.getString(R.string.unknown, devstate);
            }
        }

        // Without a Context the same four codes give fixed Chinese text, and any other value, null
        // included, is appended: "7" gives "未知:7" and null gives "未知:null".
        if ("0".equals(devstate)) {
            return "正常";
        } else if ("1".equals(devstate)) {
            return "错误";
        } else if ("2".equals(devstate)) {
            return "网络故障";
        } else if ("3".equals(devstate)) {
            return "设备故障";
        } else {
            return "未知:" + devstate;
        }
    }

    public long getGroupId() {
        return groupId;
    }

    public Long getId() {
        return id;
    }

    public int getInterval() {
        return interval;
    }

    public int getPeriod() {
        return period;
    }

    public int getSegment() {
        return segment;
    }

    public String getStationnum() {
        return stationnum;
    }

    public void setCurrentDeviceData(DeviceData currentDeviceData) {
        this.currentDeviceData = currentDeviceData;
    }

    public void setCurrentDeviceStatus(DeviceStatus currentDeviceStatus) {
        this.currentDeviceStatus = currentDeviceStatus;
    }

    public void setDevcode(String devcode) {
        this.devcode = devcode;
        // Overwrites any name set earlier with setDeviceTypeName, so an override has to be applied
        // after the code is set.
        setDeviceTypeName(DeviceUtils.getDeviceTypeName(devcode));
    }

    /**
     * Keeps the given list itself, not a copy; passing null makes getDeviceDataList return null.
     */
    public void setDeviceDataList(List<DeviceData> deviceDataList) {
        this.deviceDataList = deviceDataList;
    }

    public void setDeviceParamList(List<DeviceParam> deviceParamList) {
        this.deviceParamList = deviceParamList;
    }

    public void setDeviceStatusList(List<DeviceStatus> deviceStatusList) {
        this.deviceStatusList = deviceStatusList;
    }

    public void setDeviceTypeName(String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setDevstate(String devstate) {
        this.devstate = devstate;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public void setStationnum(String stationnum) {
        this.stationnum = stationnum;
    }

}
