/*
 * Static helpers that connect device JSON messages, the LitePal database and the Android UI, and
 * they choose behaviour by each device's code string. Incoming data, status and parameter JSON is
 * copied into DeviceData, DeviceStatus and DeviceParam records, and a code-specific helper class
 * fills the remaining fields. Each record then becomes the device's current one and is stored,
 * with data and status rows deduplicated by timestamp and parameters kept as one row per device.
 * The UI methods send view filling, form binding and input validation to the same per-code
 * helpers. They also build short Modbus-style write frames (station, function, address, value,
 * checksum) and return them Base64-encoded in an output map.
 */
package com.obmenex.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceGroup;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.devicemanagement.bean.DeviceStatusUtils;
import com.obmenex.devicemanagement.protocol.DeviceCommandHelper;
import com.obmenex.devicemanagement.protocol.DeviceDataHelper;
import com.obmenex.devicemanagement.protocol.DeviceDisplayHelper;
import com.obmenex.devicemanagement.protocol.DeviceDisplayHelper2;
import com.obmenex.devicemanagement.protocol.DeviceFormHelper;
import com.obmenex.devicemanagement.protocol.DeviceJsonParser;
import com.obmenex.devicemanagement.protocol.DeviceProtocol;
import com.obmenex.devicemanagement.protocol.DeviceSettingHelper;
import com.obmenex.devicemanagement.protocol.DeviceSettings;
import com.obmenex.devicemanagement.protocol.DeviceSettings2;
import com.obmenex.devicemanagement.protocol.DeviceViewHelper;
import com.obmenex.devicemanagement.protocol.TempTimeSettingForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Every member is static, and no instance state exists. Shared state is limited to the lazily
 * filled name lists, the icon map and the single date format below.
 */
public class DeviceUtils {

    /**
     * Filled by getModeName on its first call, so the strings come from the Context passed then.
     * Index i holds the name for the mode string "i".
     */
    public static final List<String> modeNames = new ArrayList<>();
    /**
     * Two entries cached by getShortModeName: index 0 is the constant mode and index 1 is the
     * program mode without a number.
     */
    public static final List<String> shortModeNames = new ArrayList<>();
    /**
     * Three entries cached by getDayNightModeName, where index 1 is day/night rather than program.
     */
    public static final List<String> dayNightModeNames = new ArrayList<>();
    /**
     * Six run-state names cached by getRunStateName. The list position is the numeric state the
     * caller passes as a string.
     */
    public static final List<String> runStateNames = new ArrayList<>();
    /**
     * Four work-state names cached by getWorkStateName, on a scale separate from the six run
     * states.
     */
    public static final List<String> workStateNames = new ArrayList<String>();
    /**
     * Maps a plain four-digit code string to a mipmap drawable. It is filled once in the static
     * block below, and a lookup with any other key returns null.
     */
    public static final Map<String, Integer> deviceIconResIds = new HashMap<>();

    static {

        // Eight entries. Codes such as 4353, 4608, 0272 and 0274 have no entry, so a lookup for
        // them returns null.
        deviceIconResIds.put("0256", R.mipmap.image_0256);
        deviceIconResIds.put("0257", R.mipmap.image_0257);
        deviceIconResIds.put("0258", R.mipmap.image_0258);
        deviceIconResIds.put("0273", R.mipmap.image_0273);
        deviceIconResIds.put("4352", R.mipmap.image_4352);
        deviceIconResIds.put("4354", R.mipmap.image_4354);
        deviceIconResIds.put("5125", R.mipmap.image_5125);
        deviceIconResIds.put("5377", R.mipmap.image_5377);

    }

    /**
     * Shared pattern for every timestamp this class parses or prints: the UT and C1 JSON fields,
     * search bounds and the warning time shown in views. Parsing uses the JVM default time zone,
     * so the epoch milliseconds used in queries depend on that zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 按设备编号在列表中查找设备
     *
     * @param list
     * @param devid
     * @return
     */
    public static Device findDevice(List<Device> list, String devid) {
        // A linear scan returns the first device whose devid equals the argument. If the list
        // holds duplicate devids, the earlier one wins. A null list, a null devid or no match
        // yields null.
        if (list != null && devid != null) {
            for (Device device : list) {
                if (devid.equals(device.getDevid())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * 得到模式名称
     *
     * @param context
     * @param sMode
     * @return
     */
    public static String getModeName(Context context, String sMode) {

        // The size check fills the cache only once. After that the Context argument is unused, so
        // the names stay in whatever language the first caller's resources gave. Entries 1 to 5
        // append a two-digit program number; index 3, for example, reads the program label
        // followed by " 03".
        if (modeNames.size() < 1) {
            modeNames.add(0, context.getString(R.string.mode_constant));
            modeNames.add(1, context.getString(R.string.mode_program) + " 01");
            modeNames.add(2, context.getString(R.string.mode_program) + " 02");
            modeNames.add(3, context.getString(R.string.mode_program) + " 03");
            modeNames.add(4, context.getString(R.string.mode_program) + " 04");
            modeNames.add(5, context.getString(R.string.mode_program) + " 05");
        }

        // A null or non-numeric string makes parseInt throw. The catch logs it and leaves mode at
        // 0, so "abc" returns the constant-mode name rather than 未知.
        int mode = 0;
        try {
            mode = Integer.parseInt(sMode);
        } catch (Exception e) {
            AppLog.log("得到模式错误:" + e.getMessage());
        }


        // Only 0 to 5 map to names. "7" or "-1" parse without error but fall outside the list and
        // give 未知.
        if ((mode < modeNames.size()) && (mode >= 0)) {

            return modeNames.get(mode);
        } else {
            return "未知";
        }

    }

    /**
     * 得到模式名称
     *
     * @param context
     * @param sMode
     * @return
     */
    public static String getShortModeName(Context context, String sMode) {

        // Same lazy cache as getModeName but with only two entries. "1" gives the bare program
        // label, and "2" or above gives 未知.
        if (shortModeNames.size() < 1) {
            shortModeNames.add(0, context.getString(R.string.mode_constant));
            shortModeNames.add(1, context.getString(R.string.mode_program));
        }

        // Unparsable input falls back to 0 here as well, so it returns the constant-mode name and
        // never reaches the error log below.
        int mode = 0;
        try {
            mode = Integer.parseInt(sMode);
        } catch (Exception e) {
            AppLog.log("得到模式错误:" + e.getMessage());
        }


        if ((mode < shortModeNames.size()) && (mode >= 0)) {

            return shortModeNames.get(mode);
        } else {
            // Only numbers that parse but fall out of range reach this log line, which records the
            // raw input string.
            Log.e("DeviceUtils", "getMode0模式:" + sMode);
            return "未知";
        }

    }

    /**
     * 得到日夜模式名称
     *
     * @param context
     * @param sMode
     * @return
     */
    public static String getDayNightModeName(Context context, String sMode) {

        // Three entries: 0 constant, 1 day/night, 2 program. Here "1" means day/night, while
        // getShortModeName treats it as program, so the caller must pick the function that matches
        // the device's mode scheme.
        if (dayNightModeNames.size() < 1) {
            dayNightModeNames.add(0, context.getString(R.string.mode_constant));
            dayNightModeNames.add(1, context.getString(R.string.mode_day_night));
            dayNightModeNames.add(2, context.getString(R.string.mode_program));
        }

        int mode = 0;
        try {
            mode = Integer.parseInt(sMode);
        } catch (Exception e) {
            AppLog.log("得到模式错误:" + e.getMessage());
        }


        if ((mode < dayNightModeNames.size()) && (mode >= 0)) {

            return dayNightModeNames.get(mode);
        } else {
            return "未知";
        }

    }

    /**
     * 得到运行状态名称
     *
     * @param context
     * @param sState
     * @return
     */
    public static String getRunStateName(Context context, String sState) {

        // The order of these lines defines the mapping: stop, appointment, running, timing,
        // maintenance, self for 0 to 5. Reordering them changes which name each reported value
        // gets.
        if (runStateNames.size() < 1) {
            runStateNames.add(0, context.getString(R.string.state_stop));
            runStateNames.add(1, context.getString(R.string.state_appointment));
            runStateNames.add(2, context.getString(R.string.state_running));
            runStateNames.add(3, context.getString(R.string.state_timing));
            runStateNames.add(4, context.getString(R.string.state_maintenance));
            runStateNames.add(5, context.getString(R.string.state_self));
        }

        // A failed parse yields state 0, which is the stop name.
        int state = 0;
        try {
            state = Integer.parseInt(sState);
        } catch (Exception e) {
            AppLog.log("得到状态错误:" + e.getMessage());
        }

        if ((state < runStateNames.size()) && (state >= 0)) {

            return runStateNames.get(state);
        } else {
            return "未知";
        }

    }

    /**
     * 得到工作状态名称（空闲/启动/运行/停止）
     *
     * @param context
     * @param sState
     * @return
     */
    public static String getWorkStateName(Context context, String sState) {

        // Work states 0 to 3 are free, start, running and stop.
        if (workStateNames.size() < 1) {
            workStateNames.add(0, context.getString(R.string.state_free));
            workStateNames.add(1, context.getString(R.string.start));
            workStateNames.add(2, context.getString(R.string.running));
            workStateNames.add(3, context.getString(R.string.stop));
        }

        int state = 0;
        try {
            state = Integer.parseInt(sState);
        } catch (Exception e) {
            AppLog.log("得到状态错误:" + e.getMessage());
        }

        // Values of 4 or more, or negative values, give 未知.
        if ((state < workStateNames.size()) && (state >= 0)) {

            return workStateNames.get(state);
        } else {
            return "未知";
        }

    }

    /**
     * 得到运行状态HTML
     *
     * @param sState
     * @return
     */
    public static String formatRunStateHtml(String sState) {

        // Unlike getRunStateName, this scale has two values: "0" is stop in red and "1" is running
        // in green. Everything else, including null, gives 未知. Each result ends with a trailing
        // space.
        if ("0".equals(sState)) {
            return "<font color='#FF0000'>停止</font> ";
        } else if ("1".equals(sState)) {
            return "<font color='#00FF00'>运行</font> ";
        } else {
            return "未知 ";
        }

    }

    /**
     * 得到运行状态文本
     *
     * @param sState
     * @return
     */
    public static String getRunStateText(String sState) {

        // Plain-text counterpart of formatRunStateHtml, with the same 0/1 mapping and no trailing
        // space. Calling equals on the literal keeps a null argument from throwing.
        if ("0".equals(sState)) {
            return "停止";
        } else if ("1".equals(sState)) {
            return "运行";
        } else {
            return "未知";
        }

    }

    /**
     * 得到设备类型名称
     *
     * @param type
     * @return
     */
    public static String getDeviceTypeName(String type) {

        // Matching is exact and case-sensitive on the whole string, so the "no"-prefixed codes
        // match only with that prefix. Any unlisted code, or null, keeps the default 未知.
        String name = "未知";
        if ("0257".equals(type)) {
            name = "生化控制器";
        } else if ("0258".equals(type)) {
            name = "PCDD9000控制器";
        } else if ("4353".equals(type)) {
            name = "可编程药品箱控制器";
        } else if ("0273".equals(type)) {
            name = "可编程生化控制器";
        } else if ("no5125".equals(type)) {
            name = "反应釜控制器";
        } else if ("0256".equals(type)) {
            name = "恒温控制器";
        } else if ("4608".equals(type)) {
            name = "CO2恒温控制器";
        } else if ("0272".equals(type)) {
            name = "可编程恒温控制器";
        } else if ("4352".equals(type)) {
            name = "可编程恒温恒湿控制器";
        } else if ("no5377".equals(type)) {
            name = "可编程低温恒温控制器";
        } else if ("4354".equals(type)) {
            name = "PACHB控制器";
        } else if ("0274".equals(type)) {
            name = "PRHP-T1006控制器";
        }

        return name;
    }

    /**
     * Returns true for 0273, 0272, 4352, no5377 and 4354. 4353 is listed but answers false, the
     * same as any unlisted code. A null device throws NullPointerException.
     */
    public static boolean supportsSchedule(Device device) {
        if ("0273".equals(device.getDevcode())) {
            return true;
        } else if ("0272".equals(device.getDevcode())) {
            return true;
        } else if ("4353".equals(device.getDevcode())) {
            return false;
        } else if ("4352".equals(device.getDevcode())) {
            return true;
        } else if ("no5377".equals(device.getDevcode())) {
            return true;
        } else if ("4354".equals(device.getDevcode())) {
            return true;
        }


        return false;
    }

    /**
     * True for 4353, no5377, 4352, 4354 and 0274, and false for every other code, including a null
     * code.
     */
    public static boolean supportsCycleMode(Device device) {
        if ("4353".equals(device.getDevcode())) {
            return true;
        } else if ("no5377".equals(device.getDevcode())) {
            return true;
        } else if ("4352".equals(device.getDevcode())) {
            return true;
        } else if ("4354".equals(device.getDevcode())) {
            return true;
        } else if ("0274".equals(device.getDevcode())) {
            return true;
        }
        return false;
    }

    /**
     * True only for 4353, 4352 and 0274.
     */
    public static boolean supportsMixingMode(Device device) {
        if ("4353".equals(device.getDevcode())) {
            return true;
        } else if ("4352".equals(device.getDevcode())) {
            return true;
        } else if ("0274".equals(device.getDevcode())) {
            return true;
        }
        return false;
    }

    /**
     * This is identical to supportsSterilization; both accept 0273, 0257 and 4608.
     */
    public static boolean supportsLight(Device device) {
        // getDevcode is read up to three times; a null code fails all three comparisons and
        // returns false.
        return "0273".equals(device.getDevcode()) || "0257".equals(device.getDevcode()) || "4608".equals(device.getDevcode());
    }

    public static boolean supportsSterilization(Device device) {
        return "0273".equals(device.getDevcode()) || "0257".equals(device.getDevcode()) || "4608".equals(device.getDevcode());
    }

    /**
     * 分隔红色警告消息
     *
     * @param state
     * @param msg
     * @return
     */
    public static String formatWarningLabel(String state, String msg) {
        // A null state or "0" gives an empty string, "1" gives red text, and any other value gives msg
        // followed by "? ". Note that msg is not escaped before being placed in HTML.
        if ("0".equals(state) || (null == state)) {
            return "";
        } else if ("1".equals(state)) {
            return "<font color='#FF0000'>" + msg + "</font> ";
        } else {
            return msg + "? ";
        }
    }

    /**
     * 分隔中间项目
     *
     * @param stationName
     * @return
     */
    public static String extractMiddleSegment(String stationName) {

        // Null is treated as empty, and an empty string then returns "" because indexOf finds no
        // dash.
        stationName = stationName == null ? "" : stationName;

        int i1 = stationName.indexOf("-");

        // A leading dash also counts as no dash: "-B-C" returns "" because i1 is 0, which is not
        // positive.
        if (i1 <= 0) return "";

        // Keeps everything after the first dash, so "A-B-C" becomes "B-C".
        stationName = stationName.substring(i1 + 1);

        int i2 = stationName.indexOf("-");

        // With no second dash, the remainder is returned whole, so "A-B" gives "B". A dash right
        // after the first one also lands here: "A--C" leaves "-C", i2 is 0, and "-C" is returned.
        if (i2 <= 0) return stationName;

        // Cuts at the second dash, so "B-C" becomes "B"; anything after a third dash is dropped
        // along with it.
        stationName = stationName.substring(0, i2);

        return stationName;
    }

//===================================================D==B=====================================

    /**
     * 返回所有设备组
     *
     * @return
     */
    public static List<DeviceGroup> loadDeviceGroups() {
        // Reads every DeviceGroup row through LitePal, with no filter or ordering.
        return LitePal.findAll(DeviceGroup.class);
    }

    /**
     * 返回所有设备
     */
    public static List<Device> loadDevices() {
        // Reads every Device row, unfiltered and unordered.
        return LitePal.findAll(Device.class);
    }

    /**
     * 删除设备组
     *
     * @param deviceGroup
     * @return
     */
    public static boolean deleteDeviceGroup(DeviceGroup deviceGroup) {
        // A group without a name is refused with false. A group that was never stored (null or
        // non-positive id) reports true with no database call, so an unsaved group counts as
        // deleted. Otherwise the result is whether LitePal reported at least one deleted row.
        boolean result = false;
        if (null != deviceGroup && null != deviceGroup.getName()) {
            if (null != deviceGroup.getId() && deviceGroup.getId() > 0) {
                result = deviceGroup.delete() > 0;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除设备
     *
     * @param device
     * @return
     */
    public static boolean deleteDevice(Device device) {
        // Same rules keyed on devid: a null devid gives false, and an unsaved device gives true
        // without touching the database.
        boolean result = false;
        if (null != device && null != device.getDevid()) {
            if (null != device.getId() && device.getId() > 0) {
                result = device.delete() > 0;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 保存设备组
     *
     * @param deviceGroup
     * @return
     */
    public static boolean saveDeviceGroup(DeviceGroup deviceGroup) {
        // Upsert: a positive id updates that row and reports true whatever the update affected.
        // Otherwise save inserts the group and its result is returned. A null name refuses both
        // paths.
        boolean result = false;
        if (null != deviceGroup && null != deviceGroup.getName()) {
            if (null != deviceGroup.getId() && deviceGroup.getId() > 0) {
                deviceGroup.update(deviceGroup.getId());
                result = true;
            } else {
                result = deviceGroup.save();
            }

        }
        return result;
    }

    /**
     * 保存设备
     *
     * @param device
     * @return
     */
    public static boolean saveDevice(Device device) {
        // Same upsert keyed on devid. The later id checks in saveDeviceData, saveDeviceStatus and
        // saveDeviceParam depend on this call leaving a new device with a positive id.
        boolean result = false;
        if (null != device && null != device.getDevid()) {
            if (null != device.getId() && device.getId() > 0) {
                device.update(device.getId());
                result = true;
            } else {
                result = device.save();
            }
        }
        return result;
    }

    /**
     * 保存设备数据
     *
     * @param deviceData
     * @return
     */
    public static boolean saveDeviceData(DeviceData deviceData) {
        // The owning device is stored first when it has no positive id, because both the duplicate
        // check and the device_id value written with the row need that id.
        boolean result = false;
        if (null != deviceData && null != deviceData.getDevice()) {
            if (null == deviceData.getDevice().getId() || deviceData.getDevice().getId() < 1) {

                saveDevice(deviceData.getDevice());
            }
            // Re-checked after the save attempt, because saveDevice does nothing for a device
            // whose devid is null and the id then stays unset. In that case the record is dropped
            // with false.
            if (null == deviceData.getDevice().getId() || deviceData.getDevice().getId() < 1) {

                return false;
            }

            // Rows are deduplicated on (UT, device_id), with UT stored as epoch milliseconds. A
            // record without UT or with a repeated timestamp returns false and saves nothing.
            if (null == deviceData.getUT()) {
                return false;
            }
            List<DeviceData> savedDeviceData =
                    LitePal.where("UT=? and device_id=?", String.valueOf(deviceData.getUT().getTime()), String.valueOf(deviceData.getDevice().getId()))
                            .find(DeviceData.class);

            // Any existing row for the same device and millisecond marks a duplicate. Replaying
            // the same JSON message therefore stores nothing and returns false.
            if (null != savedDeviceData && savedDeviceData.size() > 0) {
                result = false;
            } else {
                result = deviceData.save();
            }

        }
        return result;
    }

    /**
     * 保存设备状态
     *
     * @param deviceStatus
     * @return
     */
    public static boolean saveDeviceStatus(DeviceStatus deviceStatus) {

        // Mirrors saveDeviceData for status rows. The device is saved first if needed, and a
        // record with no UT, or with a UT already stored for this device, is skipped with false.
        boolean result = false;
        if (null != deviceStatus && null != deviceStatus.getDevice()) {
            if (null == deviceStatus.getDevice().getId() || deviceStatus.getDevice().getId() < 1) {

                saveDevice(deviceStatus.getDevice());
            }
            if (null == deviceStatus.getDevice().getId() || deviceStatus.getDevice().getId() < 1) {

                return false;
            }

            if (null == deviceStatus.getUT()) {
                return false;
            }
            List<DeviceStatus> savedStatus =
                    LitePal.where("UT=? and device_id=?", String.valueOf(deviceStatus.getUT().getTime()), String.valueOf(deviceStatus.getDevice().getId()))
                            .find(DeviceStatus.class);

            if (null != savedStatus && savedStatus.size() > 0) {
                result = false;
            } else {
                result = deviceStatus.save();
            }

        }
        return result;
    }

    /**
     * 保存设备运行参数
     *
     * @param deviceParam
     * @return
     */
    public static boolean saveDeviceParam(DeviceParam deviceParam) {
        // Unlike data and status rows, parameters keep one row per device. No timestamp is
        // involved, and an existing row for the device is rewritten in place.
        boolean result = false;
        if (null != deviceParam && null != deviceParam.getDevice()) {
            if (null == deviceParam.getDevice().getId() || deviceParam.getDevice().getId() < 1) {

                saveDevice(deviceParam.getDevice());
            }
            if (null == deviceParam.getDevice().getId() || deviceParam.getDevice().getId() < 1) {

                return false;
            }

            List<DeviceParam> savedParams =
                    LitePal.where("device_id=?  ", String.valueOf(deviceParam.getDevice().getId()))
                            .find(DeviceParam.class);

            if (null != savedParams && savedParams.size() > 0) {
                // The new object takes over the stored row's id, so update rewrites that row
                // instead of inserting a second one. If several rows match, the first one returned
                // is the row updated.
                deviceParam.setId(savedParams.get(0).getId());
                deviceParam.update(deviceParam.getId());
            } else {
                result = deviceParam.save();
            }

        }
        return result;
    }

    /**
     * 搜索设备数据
     *
     * @param device_id
     * @param st
     * @param et
     * @return
     */
    public static List<DeviceData> searchDeviceData(long device_id, String st, String et) {

        // Both bounds must match dateFormat exactly. The first unparsable one is logged and null
        // is returned, which callers must tell apart from an empty list meaning no rows in range.
        Date startTime = null;
        Date endTime = null;
        try {
            startTime = dateFormat.parse(st);
        } catch (Exception e) {
            AppLog.log("searchDeviceData 输入时间[" + st + "]转换错误: " + e.getMessage());
            return null;
        }

        try {
            endTime = dateFormat.parse(et);
        } catch (Exception e) {
            AppLog.log("searchDeviceData 输入时间[" + et + "]转换错误: " + e.getMessage());
            return null;
        }

        Log.d("DeviceUtils", "searchDeviceData id:" + device_id + " 开始时间:" + startTime.getTime() + " 结束时间:" + endTime.getTime());

        // Bounds are inclusive and compared as epoch milliseconds, the form in which UT is stored,
        // and results come back oldest first. For example, st and et one hour apart select rows
        // whose UT lies within those 3,600,000 ms, both ends included.
        List<DeviceData> datalist = LitePal
                .where("device_id=? and UT>=? and UT<=?", String.valueOf(device_id), String.valueOf(startTime.getTime()), String.valueOf(endTime.getTime())).order("UT asc")
                .find(DeviceData.class);

        return datalist;

    }

    /**
     * 搜索设备状态
     *
     * @param device_id
     * @param st
     * @param et
     * @return
     */
    public static List<DeviceStatus> searchDeviceStatus(long device_id, String st, String et) {

        // Same contract as searchDeviceData, against DeviceStatus rows: null on a bad bound,
        // otherwise an inclusive range in ascending UT.
        Date startTime = null;
        Date endTime = null;
        try {
            startTime = dateFormat.parse(st);
        } catch (Exception e) {
            AppLog.log("searchDeviceStatus 输入时间[" + st + "]转换错误: " + e.getMessage());
            return null;
        }

        try {
            endTime = dateFormat.parse(et);
        } catch (Exception e) {
            AppLog.log("searchDeviceStatus 输入时间[" + et + "]转换错误: " + e.getMessage());
            return null;
        }

        Log.d("DeviceUtils", "searchDeviceStatus id:" + device_id + " 开始时间:" + startTime.getTime() + " 结束时间:" + endTime.getTime());

        List<DeviceStatus> datalist = LitePal
                .where("device_id=? and UT>=? and UT<=?", String.valueOf(device_id), String.valueOf(startTime.getTime()), String.valueOf(endTime.getTime())).order("UT asc")
                .find(DeviceStatus.class);

        return datalist;

    }

    /**
     * 保存设备实时数据，返回是否保存
     *
     * @param deviceData
     * @return
     * @throws JSONException
     */
    public static boolean parseDeviceData(JSONObject deviceData, Device device) throws JSONException {

        // Precondition: device is non-null, since its devcode and devid are read unconditionally.
        // A null JSON object returns false with no side effects.
        boolean result = false;
        if (null != deviceData) {
            DeviceData record = new DeviceData();
            record.setDevice(device);
            // TV is the only common field converted to a number. A value that does not parse as a
            // float is logged, TV stays unset, and the rest of the record is still built.
            if (deviceData.has("TV")) {
                try {
                    record.setTV(Float.parseFloat(deviceData.getString("TV")));
                } catch (Exception e) {
                    AppLog.log("parseDataR [" + device.getDevid() + "]温度转换错误: " + deviceData.getString("TV"));
                }
            }
            // TL, TSV and RTS are copied as raw strings, and absent keys leave those fields at
            // their defaults.
            if (deviceData.has("TL")) {
                record.setTL(deviceData.getString("TL"));
            }
            if (deviceData.has("TSV")) {
                record.setTSV(deviceData.getString("TSV"));
            }
            if (deviceData.has("RTS")) {
                record.setRTS(deviceData.getString("RTS"));
            }
            // A record whose UT is missing or unparsable is passed on without a timestamp; it
            // still becomes the current data, but saveDeviceData does not store it.
            if (deviceData.has("UT")) {
                try {
                    record.setUT(dateFormat.parse(deviceData.getString("UT")));
                } catch (ParseException e) {
                    AppLog.log("parseDataR [" + device.getDevid() + "]时间转换错误: " + deviceData.getString("UT"));
                }
            }

            // The code-specific helper fills the remaining fields from the same JSON. For 0258,
            // 4354, 4608 and 0274 the message is also read into a DeviceParam, which is stored
            // before the data record. It is written even when the data record later turns out to
            // be a duplicate.
            if ("0257".equals(device.getDevcode())) {
                DeviceSettings2.parseDataJson(deviceData, record);
            } else if ("4353".equals(device.getDevcode())) {
                DeviceViewHelper.putAltDataJson(deviceData, record);
            } else if ("0258".equals(device.getDevcode())) {
                DeviceSettingHelper.putDataAlt(deviceData, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceSettingHelper.putParamAlt(deviceData, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("0273".equals(device.getDevcode())) {
                DeviceDataHelper.putDataJsonShort(deviceData, record);
            } else if ("no5125".equals(device.getDevcode())) {
                DeviceJsonParser.decodeData(deviceData, record);
            } else if ("0256".equals(device.getDevcode())) {
                TempTimeSettingForm.parseDataJson(deviceData, record);
            } else if ("0272".equals(device.getDevcode())) {
                DeviceDisplayHelper.putDataTimeJson(deviceData, record);
            } else if ("4352".equals(device.getDevcode())) {
                DeviceCommandHelper.putDataAltJson(deviceData, record);
            } else if ("no5377".equals(device.getDevcode())) {
                DeviceSettings.parseDataAltJson(deviceData, record);
            } else if ("4354".equals(device.getDevcode())) {
                DeviceDisplayHelper2.parseDataJsonAlt(deviceData, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceDisplayHelper2.parseParamJsonAlt(deviceData, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("4608".equals(device.getDevcode())) {
                DeviceProtocol.decodeDataShifted(deviceData, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceProtocol.decodeParamShifted(deviceData, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("0274".equals(device.getDevcode())) {
                DeviceFormHelper.writeDataFieldsSecondary(deviceData, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceFormHelper.writeParamFieldsSecondary(deviceData, deviceParam);
                saveDeviceParam(deviceParam);
            }



            // Set before saving, so the device's in-memory current data reflects this message even
            // when saveDeviceData rejects it as a duplicate or for lacking a UT.
            device.setCurrentDeviceData(record);


            // The return value reports only whether a new data row was inserted, not whether
            // parsing or the parameter save succeeded.
            result = saveDeviceData(record);
        }

        return result;

    }


    /**
     * 保存历史设备数据，返回是否保存
     *
     * @param history
     * @return
     * @throws JSONException
     */
    public static boolean parseHistoryData(JSONObject history, Device device) throws JSONException {

        // History rows differ from live data. The timestamp comes from C1 instead of UT, and TV,
        // TL, TSV and RTS are not read. Most codes also use a different helper method, such as
        // putData in place of putDataAlt. Only 0257, no5125 and 0256 call the same helper as
        // parseDeviceData.
        boolean result = false;
        if (null != history) {
            DeviceData record = new DeviceData();
            record.setDevice(device);
            // An unparsable C1 is logged and UT stays null, so saveDeviceData refuses the row.
            if (history.has("C1")) {
                try {
                    record.setUT(dateFormat.parse(history.getString("C1")));
                } catch (ParseException e) {
                    AppLog.log("parseHData [" + device.getDevid() + "]时间转换错误: " + history.getString("C1"));
                }
            }
            if ("0257".equals(device.getDevcode())) {
                DeviceSettings2.parseDataJson(history, record);
            } else if ("4353".equals(device.getDevcode())) {
                DeviceViewHelper.putDataJson(history, record);
            } else if ("0258".equals(device.getDevcode())) {
                DeviceSettingHelper.putData(history, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceSettingHelper.putParam(history, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("0273".equals(device.getDevcode())) {
                DeviceDataHelper.putDataJson(history, record);
            } else if ("no5125".equals(device.getDevcode())) {
                DeviceJsonParser.decodeData(history, record);
            } else if ("0256".equals(device.getDevcode())) {
                TempTimeSettingForm.parseDataJson(history, record);
            } else if ("0272".equals(device.getDevcode())) {
                DeviceDisplayHelper.putDataJson(history, record);
            } else if ("4352".equals(device.getDevcode())) {
                DeviceCommandHelper.putDataJson(history, record);
            } else if ("no5377".equals(device.getDevcode())) {
                DeviceSettings.parseDataJson(history, record);
            } else if ("4354".equals(device.getDevcode())) {
                DeviceDisplayHelper2.parseDataJson(history, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceDisplayHelper2.parseParamJson(history, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("4608".equals(device.getDevcode())) {
                DeviceProtocol.decodeData(history, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceProtocol.decodeParam(history, deviceParam);
                saveDeviceParam(deviceParam);
            } else if ("0274".equals(device.getDevcode())) {
                DeviceFormHelper.writeDataFields(history, record);
                DeviceParam deviceParam = new DeviceParam();
                deviceParam.setDevice(device);
                DeviceFormHelper.writeParamFields(history, deviceParam);
                saveDeviceParam(deviceParam);
            }


            // Unlike parseDeviceData, the device's current data is not replaced, so importing
            // history leaves it as it was.
            result = saveDeviceData(record);
        }

        return result;

    }

    /**
     * 查询设备状态
     *
     * @param deviceId
     * @return
     */
    public static DeviceStatus findLatestDeviceStatus(String deviceId) {
        // deviceId is matched against the device_id column, which holds the device's database id
        // as a string, not its devid. No ordering is given to findLast here, unlike
        // findLatestDeviceData, which sorts on UT before taking a row.
        DeviceStatus deviceStatus = LitePal
                .where("device_id=? ", deviceId)
                .findLast(DeviceStatus.class);

        Log.d("DeviceUtils", "getLatestDeviceStatus: " + deviceId + " " + deviceStatus);

        // A device with no stored status yields null.
        if (null != deviceStatus) {

            return deviceStatus;
        }

        return null;
    }

    /**
     * 查询设备数据
     *
     * @param deviceId
     * @return
     */
    public static DeviceData findLatestDeviceData(String deviceId) {
        // Sorting on UT descending makes the newest timestamp win, whatever order the rows were
        // inserted in.
        DeviceData deviceData = LitePal
                .where("device_id=? ", deviceId)
                .order("UT desc")
                .findFirst(DeviceData.class);

        if (null != deviceData) {

            return deviceData;
        }

        return null;
    }

    /**
     * 查询设备属性
     *
     * @param deviceId
     * @return
     */
    public static DeviceParam findLatestDeviceParam(String deviceId) {
        // saveDeviceParam keeps one row per device, so the last match is normally that single row.
        DeviceParam deviceParam = LitePal
                .where("device_id=? ", deviceId)
                .findLast(DeviceParam.class);

        if (null != deviceParam) {

            return deviceParam;
        }

        return null;
    }

    /**
     * 保存设备状态，返回是否保存
     *
     * @param status
     * @return
     * @throws JSONException
     */
    public static boolean parseStatusData(JSONObject status, Device device) throws JSONException {

        // stateParsed tells DeviceStatusUtils.parseState whether a code-specific helper handled
        // this status. It stays false only for 0258 and 0274, while unknown codes set it true in
        // the final else.
        boolean result = false;
        boolean stateParsed = false;
        if (null != status) {

            Log.e("DeviceUtils", "保存DataSatus: " + device.getId());
            // Only a null id triggers the save here; an id below 1 is handled later by
            // saveDeviceStatus.
            if (null == device.getId()) {
                saveDevice(device);
            }
            DeviceStatus record = new DeviceStatus();
            record.setDevice(device);
            // Eight common status fields are copied as raw strings when present, and absent keys
            // leave them unset.
            if (status.has("TE")) {
                record.setTE(status.getString("TE"));
            }
            if (status.has("HT")) {
                record.setHT(status.getString("HT"));
            }
            if (status.has("LT")) {
                record.setLT(status.getString("LT"));
            }
            if (status.has("GS")) {
                record.setGS(status.getString("GS"));
            }
            if (status.has("LWL")) {
                record.setLWL(status.getString("LWL"));
            }
            if (status.has("HWL")) {
                record.setHWL(status.getString("HWL"));
            }
            if (status.has("RS")) {
                record.setRS(status.getString("RS"));
            }
            if (status.has("NCS")) {
                record.setNCS(status.getString("NCS"));
            }
            if (status.has("UT")) {
                try {
                    record.setUT(dateFormat.parse(status.getString("UT")));
                } catch (ParseException e) {
                    AppLog.log("parseDataS [" + device.getDevid() + "]时间转换错误: " + status.getString("UT"));
                }
            }

            if ("0257".equals(device.getDevcode())) {
                DeviceSettings2.parseStatusJson(status, record);
                stateParsed = true;
            } else if ("4353".equals(device.getDevcode())) {
                DeviceViewHelper.putStatusJson(status, record);
                stateParsed = true;
            } else if ("0258".equals(device.getDevcode())) {
                DeviceSettingHelper.putStatus(status, record);
            } else if ("0273".equals(device.getDevcode())) {
                DeviceDataHelper.putStatusJson(status, record);
                stateParsed = true;
            } else if ("no5125".equals(device.getDevcode())) {
                DeviceJsonParser.parseStatus(status, record);
                stateParsed = true;
            } else if ("0256".equals(device.getDevcode())) {
                TempTimeSettingForm.parseStatusJson(status, record);
                stateParsed = true;
            } else if ("4608".equals(device.getDevcode())) {
                DeviceProtocol.decodeStatus(status, record);
                stateParsed = true;
            } else if ("0272".equals(device.getDevcode())) {
                DeviceDisplayHelper.putStatusJson(status, record);
                stateParsed = true;
            } else if ("4352".equals(device.getDevcode())) {
                DeviceCommandHelper.putStatusJson(status, record);
                stateParsed = true;
            } else if ("no5377".equals(device.getDevcode())) {
                DeviceSettings.parseStatusJson(status, record);
                stateParsed = true;
            } else if ("4354".equals(device.getDevcode())) {
                DeviceDisplayHelper2.parseStatusJson(status, record);
                stateParsed = true;
            } else if ("0274".equals(device.getDevcode())) {
                DeviceFormHelper.writeStatusFields(status, record);
            } else {
                stateParsed = true;
            }

            // Called after the helper and before the record becomes current and is saved, so
            // whatever it sets on record is part of both.
            DeviceStatusUtils.parseState(record, stateParsed);

            // As with data, the current status is replaced even when the save below rejects a
            // duplicate timestamp or a missing UT.
            device.setCurrentDeviceStatus(record);

            result = saveDeviceStatus(record);
        }

        return result;

    }

    /**
     * 保存设备属性，返回是否保存
     *
     * @param param
     * @return
     * @throws JSONException
     */
    public static boolean parseParamData(JSONObject param, Device device) throws JSONException {

        // The five common parameter fields are copied as strings, then a helper adds code-specific
        // ones. 0258, 4354 and 0274 have no branch here, so for them only the common fields are
        // stored from this message. parseDeviceData writes their parameters from data messages.
        boolean result = false;
        if (null != param) {
            DeviceParam record = new DeviceParam();
            record.setDevice(device);
            if (param.has("TempU")) {
                record.setTempU(param.getString("TempU"));
            }
            if (param.has("TimeU")) {
                record.setTimeU(param.getString("TimeU"));
            }
            if (param.has("MaxWD")) {
                record.setMaxWD(param.getString("MaxWD"));
            }
            if (param.has("MinWD")) {
                record.setMinWD(param.getString("MinWD"));
            }
            if (param.has("MTB")) {
                record.setMTB(param.getString("MTB"));
            }

            if ("0257".equals(device.getDevcode())) {
                DeviceSettings2.parseParamJson(param, record);
            } else if ("4353".equals(device.getDevcode())) {
                DeviceViewHelper.putParamJson(param, record);
            } else if ("0273".equals(device.getDevcode())) {
                DeviceDataHelper.putParamJson(param, record);
            } else if ("no5125".equals(device.getDevcode())) {
                DeviceJsonParser.decodeParam(param, record);
            } else if ("0256".equals(device.getDevcode())) {
                TempTimeSettingForm.parseParamJson(param, record);
            } else if ("4608".equals(device.getDevcode())) {
                DeviceProtocol.decodeParamShifted(param, record);
            } else if ("0272".equals(device.getDevcode())) {
                DeviceDisplayHelper.putParamJson(param, record);
            } else if ("4352".equals(device.getDevcode())) {
                DeviceCommandHelper.putParamJson(param, record);
            } else if ("no5377".equals(device.getDevcode())) {
                DeviceSettings.parseParamJson(param, record);
            }

            // saveDeviceParam rewrites the device's existing parameter row when one exists,
            // instead of inserting another.
            result = saveDeviceParam(record);
        }

        return result;

    }

// ========================================================U==I===============================

    /**
     * 将设备信息输出到浏览器内
     *
     * @param context
     * @param device
     */
    public static String buildDeviceInfoHtml(Context context, Device device) {

        // Builds li items for an HTML page using mui icon classes; each item is an h2 label
        // followed by a span value.
        StringBuilder strb = new StringBuilder();

        if (null != device) {
            strb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.device_type)).append("</h2>\n <span>").append(FormUtils.translate(device.getDeviceTypeName())).append("</span>\n </li>");

            // The warning-time item appears only when the device has a current status with a UT.
            if (null != device.getCurrentDeviceStatus() && null != device.getCurrentDeviceStatus().getUT()) {

                strb.append("<li>\n <i class=\"mui-icon mui-icon-gear-filled\"></i>\n <h2>").append(context.getString(R.string.warn_time)).append("</h2>\n <span>").append(dateFormat.format(device.getCurrentDeviceStatus().getUT())).append("</span>\n </li>");

            }
            // A null devcode makes the String switch throw NullPointerException. no5125 and no5377
            // have no case, so those devices get only the common items.
            switch (device.getDevcode()) {
                case "0257":
                    DeviceSettings2.appendStatusHtml(context, strb, device);
                    break;
                case "0258":
                    DeviceSettingHelper.appendStatusHtml(context, strb, device);
                    break;
                case "4353":
                    DeviceViewHelper.appendDeviceHtml(context, strb, device);
                    break;
                case "0273":
                    DeviceDataHelper.appendDeviceInfoHtml(context, strb, device);
                    break;
                case "0256":
                    TempTimeSettingForm.appendStatusHtml(context, strb, device);
                    break;
                case "4608":
                    DeviceProtocol.appendDeviceHtml(context, strb, device);
                    break;
                case "0272":
                    DeviceDisplayHelper.appendDeviceHtml(context, strb, device);
                    break;
                case "4352":
                    DeviceCommandHelper.appendDeviceHtml(context, strb, device);
                    break;
                case "4354":
                    DeviceDisplayHelper2.appendDeviceHtml(context, strb, device);
                    break;
                case "0274":
                    DeviceFormHelper.appendDeviceStatusHtml(context, strb, device);
                    break;

            }
        }

        return strb.toString();
    }

    /**
     * 将设备详情输出到UI内
     *
     * @param context
     * @param deviceView
     * @param mDevice
     */
    public static void fillDeviceView(Context context, View deviceView, Device mDevice) {

        // mDevice must be non-null; only a null view is tolerated. Rows 1 to 4 show devid, name,
        // code with the type name in brackets, and station number. Row 5 is green when devstate is
        // "0" and red otherwise, and rowW is empty when there is no current status.
        if (deviceView != null) {
            ((TextView) deviceView.findViewById(R.id.row1)).setText(mDevice.getDevid());
            ((TextView) deviceView.findViewById(R.id.row2)).setText(mDevice.getDevname());
            ((TextView) deviceView.findViewById(R.id.row3)).setText(mDevice.getDevcode() + "[" + mDevice.getDeviceTypeName() + "]");
            ((TextView) deviceView.findViewById(R.id.row4)).setText(mDevice.getStationnum());
            ((TextView) deviceView.findViewById(R.id.row5)).setText(Html.fromHtml("0".equals(mDevice.getDevstate()) ? ("<font color='#00FF00'>" + mDevice.getDevstateText(null) + "</font>") : ("<font color='#FF0000'>" + mDevice.getDevstateText(null) + "</font>"), Html.FROM_HTML_MODE_LEGACY));
            ((TextView) deviceView.findViewById(R.id.rowW)).setText(null == mDevice.getCurrentDeviceStatus() ? "" : Html.fromHtml(mDevice.getCurrentDeviceStatus().getAllWarning()));
            // The warning-time row is written only when a timestamp exists; otherwise its existing
            // text is left as it is.
            if (null != mDevice.getCurrentDeviceStatus() && null != mDevice.getCurrentDeviceStatus().getUT()) {

                ((TextView) deviceView.findViewById(R.id.rowWT)).setText(dateFormat.format(mDevice.getCurrentDeviceStatus().getUT()));

            }


            // Code-specific rows follow. no5125 and no5377 have cases here, unlike
            // buildDeviceInfoHtml. A null devcode throws NullPointerException.
            switch (mDevice.getDevcode()) {
                case "0257":
                    DeviceSettings2.fillStatusRows(context, deviceView, mDevice);
                    break;
                case "0258":
                    DeviceSettingHelper.fillStatusRows(context, deviceView, mDevice);
                    break;
                case "4353":
                    DeviceViewHelper.fillDetailRows(context, deviceView, mDevice);
                    break;
                case "0273":
                    DeviceDataHelper.fillDetailView(context, deviceView, mDevice);
                    break;
                case "no5125":
                    DeviceJsonParser.fillStatusRows(context, deviceView, mDevice);
                    break;
                case "0256":
                    TempTimeSettingForm.fillStatusRows(context, deviceView, mDevice);
                    break;
                case "4608":
                    DeviceProtocol.fillStatusRows(context, deviceView, mDevice);
                    break;
                case "0272":
                    DeviceDisplayHelper.fillDataViews(context, deviceView, mDevice);
                    break;
                case "4352":
                    DeviceCommandHelper.bindStatusViews(context, deviceView, mDevice);
                    break;
                case "no5377":
                    DeviceSettings.fillDeviceInfoView(context, deviceView, mDevice);
                    break;
                case "4354":
                    DeviceDisplayHelper2.fillDataViews(context, deviceView, mDevice);
                    break;
                case "0274":
                    DeviceFormHelper.fillDeviceDetailViews(context, deviceView, mDevice);
                    break;
            }
        }
    }

    /**
     * 得到设备图标名称
     *
     * @param type
     * @return
     */
    public static String getDeviceIconName(String type) {

        // A name string separate from deviceIconResIds. Unlisted codes give "unknow.jpg", and
        // no5125 and no5377 map to names without the prefix, such as icon_5125.png.
        String iconName = "unknow.jpg";
        if ("0257".equals(type)) {
            iconName = "icon_0257.png";
        } else if ("0258".equals(type)) {
            iconName = "icon_0258.png";
        } else if ("4353".equals(type)) {
            iconName = "icon_4353.png";
        } else if ("0273".equals(type)) {
            iconName = "icon_0273.png";
        } else if ("no5125".equals(type)) {
            iconName = "icon_5125.png";
        } else if ("0256".equals(type)) {
            iconName = "icon_0256.png";
        } else if ("4608".equals(type)) {
            iconName = "icon_4608.png";
        } else if ("0272".equals(type)) {
            iconName = "icon_0272.png";
        } else if ("4352".equals(type)) {
            iconName = "icon_4352.png";
        } else if ("no5377".equals(type)) {
            iconName = "icon_5377.png";
        } else if ("4354".equals(type)) {
            iconName = "icon_4354.png";
        } else if ("0274".equals(type)) {
            iconName = "icon_0274.png";
        }
        return iconName;
    }

    public static void bindInputViews(Activity context, Device mDevice, Map<String, EditText> inputViews, Map<String, TextInputLayout> layouts, Map<String, Spinner> spinners) {
        // Each branch returns after delegating, and codes with no branch, such as no5125, leave
        // the form untouched. Only some helpers take the spinner map.
        if ("0257".equals(mDevice.getDevcode())) {
            DeviceSettings2.fillSettingFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("0258".equals(mDevice.getDevcode())) {
            DeviceSettingHelper.fillSetFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("4353".equals(mDevice.getDevcode())) {
            DeviceViewHelper.fillSettingForm(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("0273".equals(mDevice.getDevcode())) {
            DeviceDataHelper.fillSetForm(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("0256".equals(mDevice.getDevcode())) {
            TempTimeSettingForm.fillTempTimeFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("4608".equals(mDevice.getDevcode())) {
            DeviceProtocol.fillSetDataViews(context, mDevice, inputViews, layouts);
            return;
        } else if ("0272".equals(mDevice.getDevcode())) {
            DeviceDisplayHelper.fillSetForm(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("4352".equals(mDevice.getDevcode())) {
            DeviceCommandHelper.bindSettingFields(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("no5377".equals(mDevice.getDevcode())) {
            DeviceSettings.fillSettingForm(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("4354".equals(mDevice.getDevcode())) {
            DeviceDisplayHelper2.fillSettingForm(context, mDevice, inputViews, layouts, spinners);
            return;
        } else if ("0274".equals(mDevice.getDevcode())) {
            DeviceFormHelper.fillSetupForm(context, mDevice, inputViews, layouts, spinners);
        }

    }

    public static void bindZqDsInputViews(Activity context, Device mDevice, Map<String, EditText> inputViews, Map<String, TextInputLayout> layouts, Map<String, Spinner> spinners) {
        // Period-setting form binding covers six codes: 0273, 0272, 4352, no5377, 4354 and 0274.
        // Any other code does nothing.
        if ("0273".equals(mDevice.getDevcode())) {
            DeviceDataHelper.fillPeriodFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("0272".equals(mDevice.getDevcode())) {
            DeviceDisplayHelper.fillPeriodFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("4352".equals(mDevice.getDevcode())) {
            DeviceCommandHelper.fillPeriodFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("no5377".equals(mDevice.getDevcode())) {
            DeviceSettings.fillPeriodFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("4354".equals(mDevice.getDevcode())) {
            DeviceDisplayHelper2.fillPeriodFields(context, mDevice, inputViews, layouts);
            return;
        } else if ("0274".equals(mDevice.getDevcode())) {
            DeviceFormHelper.fillDsField(context, mDevice, inputViews, layouts);
        }

    }

    public static void bindSpinners(Activity context, Device mDevice, Map<String, Spinner> spinners) {

        // Mode spinners are bound for 4353, no5377, 4352, 4354 and 0274, the same five codes that
        // buildModeCommand handles.
        if ("4353".equals(mDevice.getDevcode())) {
            DeviceViewHelper.bindModeSpinner(context, mDevice, spinners);
        } else if ("no5377".equals(mDevice.getDevcode())) {
            DeviceSettings.setupModeSpinner(context, mDevice, spinners);
        } else if ("4352".equals(mDevice.getDevcode())) {
            DeviceCommandHelper.bindModeSpinner(context, mDevice, spinners);
        } else if ("4354".equals(mDevice.getDevcode())) {
            DeviceDisplayHelper2.fillModeSpinner(context, mDevice, spinners);
        } else if ("0274".equals(mDevice.getDevcode())) {
            DeviceFormHelper.fillModeSpinner(context, mDevice, spinners);
        }


    }

    public static boolean validateInputs(Context context, Device mDevice, Map<String, EditText> deviceInputs, Map<String, TextInputLayout> deviceInputsHints, Map<String, String> deviceInputsValues, Map<String, Spinner> spinners) {

        // Sends the inputs to the code's validator, which also receives deviceInputsValues to
        // fill, and returns its boolean unchanged. no5125 and unknown codes return false without
        // validating anything.
        if ("0257".equals(mDevice.getDevcode())) {
            return DeviceSettings2.validateAndBuildSetData(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("0258".equals(mDevice.getDevcode())) {
            return DeviceSettingHelper.buildSetCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("0256".equals(mDevice.getDevcode())) {
            return TempTimeSettingForm.submitTempTimeRequest(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("4608".equals(mDevice.getDevcode())) {
            return DeviceProtocol.validateSetData(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("0273".equals(mDevice.getDevcode())) {
            return DeviceDataHelper.buildSetCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("0272".equals(mDevice.getDevcode())) {
            return DeviceDisplayHelper.buildSetData(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("4353".equals(mDevice.getDevcode())) {
            return DeviceViewHelper.validateAndBuildSetCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("no5377".equals(mDevice.getDevcode())) {
            return DeviceSettings.buildTempSettingCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("4352".equals(mDevice.getDevcode())) {
            return DeviceCommandHelper.buildSetDataCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("4354".equals(mDevice.getDevcode())) {
            return DeviceDisplayHelper2.validateAndBuildSetCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        } else if ("0274".equals(mDevice.getDevcode())) {
            return DeviceFormHelper.buildTempSetCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, spinners);
        }


        return false;
    }

    public static boolean validateZqDsInputs(Activity context, Device mDevice, Map<String, EditText> deviceInputs, Map<String, TextInputLayout> deviceInputsHints, Map<String, String> deviceInputsValues, Map<String, Spinner> spinners) {

        // The trailing integer passed to three of the helpers differs per code (26, 15 and 20),
        // while the other three helpers take no such argument. Unlisted codes return false.
        if ("0273".equals(mDevice.getDevcode())) {
            return DeviceDataHelper.submitPeriodSetting(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("0272".equals(mDevice.getDevcode())) {
            return DeviceDisplayHelper.submitPeriodSetting(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        } else if ("4352".equals(mDevice.getDevcode())) {
            return DeviceCommandHelper.submitDefaultRangeRequest(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, 26);
        } else if ("no5377".equals(mDevice.getDevcode())) {
            return DeviceSettings.submitDefaultRangeRequest(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, 15);
        } else if ("4354".equals(mDevice.getDevcode())) {
            return DeviceDisplayHelper2.submitDefaultRangeRequest(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues, 20);
        } else if ("0274".equals(mDevice.getDevcode())) {
            return DeviceFormHelper.buildDsCommand(context, mDevice, deviceInputs, deviceInputsHints, deviceInputsValues);
        }


        return false;
    }

    public static boolean buildTimeSetCommand(Device mDevice, long changeTo, Map<String, String> deviceInputsValues) {
        // changeTo is passed through as it is. Only 4353, 4352 and 0274 build a time command, and
        // other codes return false without touching deviceInputsValues.
        if ("4353".equals(mDevice.getDevcode())) {
            return DeviceViewHelper.buildTimeCommand(mDevice, changeTo, deviceInputsValues);
        } else if ("4352".equals(mDevice.getDevcode())) {
            return DeviceCommandHelper.buildTimeCommand(mDevice, changeTo, deviceInputsValues);
        } else if ("0274".equals(mDevice.getDevcode())) {
            return DeviceFormHelper.buildTimeSetCommand(mDevice, changeTo, deviceInputsValues);
        }

        return false;
    }

    /**
     * This delegates to each helper's mode-command builder, and only for the
     * spinner-based codes.
     */
    public static boolean buildModeCommand(Device mDevice, Map<String, Spinner> spinners, Map<String, String> deviceInputsValues) {

        if ("4353".equals(mDevice.getDevcode())) {
            return DeviceViewHelper.buildModeCommand(mDevice, spinners, deviceInputsValues);
        } else if ("no5377".equals(mDevice.getDevcode())) {
            return DeviceSettings.buildModeCommand(mDevice, spinners, deviceInputsValues);
        } else if ("4352".equals(mDevice.getDevcode())) {
            return DeviceCommandHelper.buildModeCommand(mDevice, spinners, deviceInputsValues);
        } else if ("4354".equals(mDevice.getDevcode())) {
            return DeviceDisplayHelper2.buildModeCommand(mDevice, spinners, deviceInputsValues);
        } else if ("0274".equals(mDevice.getDevcode())) {
            return DeviceFormHelper.buildModeCommand(mDevice, spinners, deviceInputsValues);
        }

        // Unlisted codes return false and leave deviceInputsValues untouched.
        return false;
    }

    /**
     * 创建启停命令
     *
     * @param mDevice
     * @param isRun
     * @param output
     * @return
     */
    public static boolean buildStartStopCommand(Device mDevice, boolean isRun, Map<String, String> output) {

        // A 32-byte buffer, larger than the six bytes written before the checksum; pos counts the
        // bytes in use.
        byte[] data = new byte[32];
        boolean setChanged = true;
        // 0258 and 0274 write a register value (function 6), the others write 0xFF00/0x0000
        boolean writeCoil = true;
        int pos = 0;
        // station number, function code, register address high byte, register address low byte
        data[pos++] = (byte) Integer.parseInt(mDevice.getStationnum());
        // Function 5 is the Modbus write-single-coil code; the 0258 and 0274 branches overwrite it
        // with 6.
        data[pos++] = (byte) 5;
        data[pos++] = (byte) 0;
        // Each code picks the low address byte. 4352, 4608 and 4354 also overwrite the high byte
        // at index 2 with 0x10, which gives addresses 0x100C, 0x100E and 0x1009.
        if ("4353".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 21;
        } else if ("0273".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 8;
        } else if ("0272".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 13;
        } else if ("4352".equals(mDevice.getDevcode())) {
            data[2] = (byte) 0x10;
            data[pos++] = (byte) 12;
        } else if ("0257".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 8;
        } else if ("0256".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 6;
        } else if ("4608".equals(mDevice.getDevcode())) {
            data[2] = (byte) 0x10;
            data[pos++] = (byte) 14;
        } else if ("no5125".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 17;
        } else if ("no5377".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 14;
        } else if ("4354".equals(mDevice.getDevcode())) {
            data[2] = (byte) 0x10;
            data[pos++] = (byte) 9;
        } else if ("0258".equals(mDevice.getDevcode())) {
            // Index 1 is rewritten from 5 to 6, and writeCoil is cleared so the value becomes
            // 0x0001 or 0x0000.
            data[1] = (byte) 6;
            data[pos++] = (byte) 12;
            writeCoil = false;
        } else if ("0274".equals(mDevice.getDevcode())) {
            data[1] = (byte) 6;
            data[pos++] = (byte) 15;
            writeCoil = false;
        } else {
            // An unknown code leaves pos at 3, so the value bytes land at indices 3 and 4, and a
            // frame is still built and stored in output. Only the false return tells the caller
            // not to send it.
            setChanged = false;
        }
        if (writeCoil) {

            // Coil convention: 0xFF00 switches on and 0x0000 switches off. For station "1" and
            // code 4353 running, the bytes are 01 05 00 15 FF 00 before the checksum.
            if (isRun) {
                data[pos++] = (byte) 0xFF;
                data[pos++] = (byte) 0x00;
            } else {
                data[pos++] = (byte) 0x00;
                data[pos++] = (byte) 0x00;
            }

        } else {
            // Register write: 0x0001 runs and 0x0000 stops. For code 0258 on station "2" that is
            // 02 06 00 0C 00 01.
            if (isRun) {
                data[pos++] = (byte) 0x00;
                data[pos++] = (byte) 0x01;
            } else {
                data[pos++] = (byte) 0x00;
                data[pos++] = (byte) 0x00;
            }

        }

        // appendChecksum receives the used length. The "size" entry counts two extra checksum
        // bytes, so a six-byte body is reported as 8.
        byte[] frame = FormUtils.appendChecksum(data, pos);
        AppLog.log("设置启动停止:" + FormUtils.toHexString(frame), "setdata.txt");
        // output carries the frame Base64-encoded under "data" and its length under "size". Both
        // keys are overwritten on every call.
        output.put("data", Base64.encodeToString(frame, Base64.DEFAULT));
        output.put("size", String.valueOf(pos + 2));

        return setChanged;

    }

    /**
     * 创建开灯关灯命令
     *
     * @param mDevice
     * @param isOn
     * @param output
     * @return
     */
    public static boolean buildLightCommand(Device mDevice, boolean isOn, Map<String, String> output) {

        // Same frame layout as buildStartStopCommand, always a coil write: 0273 and 0257 use
        // address 0x0006, and 4608 uses 0x100D.
        byte[] data = new byte[32];
        boolean setChanged = true;
        int pos = 0;
        data[pos++] = (byte) Integer.parseInt(mDevice.getStationnum());
        data[pos++] = (byte) 5;
        data[pos++] = (byte) 0;
        if ("0273".equals(mDevice.getDevcode()) || "0257".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 6;
        } else if ("4608".equals(mDevice.getDevcode())) {
            data[2] = (byte) 0x10;
            data[pos++] = (byte) 13;
        } else {
            // Other codes still produce a frame in output, with the value at indices 3 and 4; the
            // false return is the only signal.
            setChanged = false;
        }

        if (isOn) {
            data[pos++] = (byte) 0xFF;
            data[pos++] = (byte) 0x00;
        } else {
            data[pos++] = (byte) 0x00;
            data[pos++] = (byte) 0x00;
        }

        byte[] frame = FormUtils.appendChecksum(data, pos);
        AppLog.log("设置启动停止照明:" + FormUtils.toHexString(frame), "setdata.txt");
        output.put("data", Base64.encodeToString(frame, Base64.DEFAULT));
        output.put("size", String.valueOf(pos + 2));

        return setChanged;

    }

    /**
     * 创建开灯关灯命令
     *
     * @param mDevice
     * @param isOn
     * @param output
     * @return
     */
    public static boolean buildSterilizeCommand(Device mDevice, boolean isOn, Map<String, String> output) {

        // Same coil frame as the light command: 0273 and 0257 use address 0x0007, and 4608 uses
        // 0x100C.
        byte[] data = new byte[32];
        boolean setChanged = true;
        int pos = 0;
        data[pos++] = (byte) Integer.parseInt(mDevice.getStationnum());
        data[pos++] = (byte) 5;
        data[pos++] = (byte) 0;
        if ("0273".equals(mDevice.getDevcode()) || "0257".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 7;
        } else if ("4608".equals(mDevice.getDevcode())) {
            data[2] = (byte) 0x10;
            data[pos++] = (byte) 12;
        } else {
            setChanged = false;
        }

        if (isOn) {
            data[pos++] = (byte) 0xFF;
            data[pos++] = (byte) 0x00;
        } else {
            data[pos++] = (byte) 0x00;
            data[pos++] = (byte) 0x00;
        }

        byte[] frame = FormUtils.appendChecksum(data, pos);
        AppLog.log("设置启动停止照明:" + FormUtils.toHexString(frame), "setdata.txt");
        output.put("data", Base64.encodeToString(frame, Base64.DEFAULT));
        output.put("size", String.valueOf(pos + 2));

        return setChanged;

    }

    /**
     * 创建循环命令
     *
     * @param mDevice
     * @param isOn
     * @param output
     * @return
     */
    public static boolean buildCycleCommand(Device mDevice, boolean isOn, Map<String, String> output) {

        // Only no5377 is handled, at coil address 0x000A; any other code returns false after still
        // filling output.
        byte[] data = new byte[32];
        boolean setChanged = true;
        int pos = 0;
        data[pos++] = (byte) Integer.parseInt(mDevice.getStationnum());
        data[pos++] = (byte) 5;
        data[pos++] = (byte) 0;
        if ("no5377".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 10;
        } else {
            setChanged = false;
        }

        // For station "3" switching on, the bytes are 03 05 00 0A FF 00, reported with size 8 once
        // the checksum is added.
        if (isOn) {
            data[pos++] = (byte) 0xFF;
            data[pos++] = (byte) 0x00;
        } else {
            data[pos++] = (byte) 0x00;
            data[pos++] = (byte) 0x00;
        }

        byte[] frame = FormUtils.appendChecksum(data, pos);
        AppLog.log("设置启动停止循环:" + FormUtils.toHexString(frame), "setdata.txt");
        output.put("data", Base64.encodeToString(frame, Base64.DEFAULT));
        output.put("size", String.valueOf(pos + 2));

        return setChanged;

    }

    /**
     * 创建搅拌命令
     *
     * @param mDevice
     * @param isOn
     * @param output
     * @return
     */
    public static boolean buildStirCommand(Device mDevice, boolean isOn, Map<String, String> output) {

        // Only no5377 is handled, at coil address 0x000B; otherwise the frame matches
        // buildCycleCommand.
        byte[] data = new byte[32];
        boolean setChanged = true;
        int pos = 0;
        data[pos++] = (byte) Integer.parseInt(mDevice.getStationnum());
        data[pos++] = (byte) 5;
        data[pos++] = (byte) 0;
        if ("no5377".equals(mDevice.getDevcode())) {
            data[pos++] = (byte) 11;
        } else {
            setChanged = false;
        }

        // Switching off sends 0x0000, so station "3" gives 03 05 00 0B 00 00.
        if (isOn) {
            data[pos++] = (byte) 0xFF;
            data[pos++] = (byte) 0x00;
        } else {
            data[pos++] = (byte) 0x00;
            data[pos++] = (byte) 0x00;
        }

        byte[] frame = FormUtils.appendChecksum(data, pos);
        AppLog.log("设置启动停止搅拌:" + FormUtils.toHexString(frame), "setdata.txt");
        output.put("data", Base64.encodeToString(frame, Base64.DEFAULT));
        output.put("size", String.valueOf(pos + 2));

        return setChanged;

    }

    public static boolean hasConfigRequest(Device mDevice) {
        // False for 4354, 4608, 0258 and 0274, and true for every other code, including unknown
        // ones.
        return !"4354".equals(mDevice.getDevcode()) && !"4608".equals(mDevice.getDevcode()) && !"0258".equals(mDevice.getDevcode()) && !"0274".equals(mDevice.getDevcode());
    }

    public static boolean isLowTempModel(Device mDevice) {
        // True only for no5377.
        return "no5377".equals(mDevice.getDevcode());
    }

    public static boolean supportsStop(Device mDevice) {
        // Gives the same answer as isLowTempModel: true only for no5377.
        return "no5377".equals(mDevice.getDevcode());
    }

    public static boolean isDualModeDevice2(Device mDevice) {
        // True for every code except 0256, 0257 and 0258, including unknown codes.
        return !"0256".equals(mDevice.getDevcode()) && !"0257".equals(mDevice.getDevcode()) && !"0258".equals(mDevice.getDevcode());
    }

    public static int getMaxValue(String type) {

        // Upper bound per code: 1000 for 0257, 0273, 0256, 4608, 0272 and no5377; 32768 for 0258,
        // 4353, 4352, 4354 and 0274; and 600 for no5125 and any unlisted code.
        int max = 600;
        if ("0257".equals(type)) {
            max = 1000;
        } else if ("0258".equals(type)) {
            max = 32768;
        } else if ("4353".equals(type)) {
            max = 32768;
        } else if ("0273".equals(type)) {
            max = 1000;
        } else if ("no5125".equals(type)) {
            max = 600;
        } else if ("0256".equals(type)) {
            max = 1000;
        } else if ("4608".equals(type)) {
            max = 1000;
        } else if ("0272".equals(type)) {
            max = 1000;
        } else if ("4352".equals(type)) {
            max = 32768;
        } else if ("no5377".equals(type)) {
            max = 1000;
        } else if ("4354".equals(type)) {
            max = 32768;
        } else if ("0274".equals(type)) {
            max = 32768;
        }
        return max;
    }

    public static int getMinValue(String type) {

        // Lower bound per code: -50 for the codes whose upper bound is 1000, -32767 for those
        // whose upper bound is 32768, 50 for no5125, and 600 for any unlisted code.
        int min = 600;
        if ("0257".equals(type)) {
            min = -50;
        } else if ("0258".equals(type)) {
            min = -32767;
        } else if ("4353".equals(type)) {
            min = -32767;
        } else if ("0273".equals(type)) {
            min = -50;
        } else if ("no5125".equals(type)) {
            min = 50;
        } else if ("0256".equals(type)) {
            min = -50;
        } else if ("4608".equals(type)) {
            min = -50;
        } else if ("0272".equals(type)) {
            min = -50;
        } else if ("4352".equals(type)) {
            min = -32767;
        } else if ("no5377".equals(type)) {
            min = -50;
        } else if ("4354".equals(type)) {
            min = -32767;
        } else if ("0274".equals(type)) {
            min = -32767;
        }
        return min;
    }


}
