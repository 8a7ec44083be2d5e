/*
 * Turns the raw flag fields of a DeviceStatus into readable summaries. Two static tables, filled
 * once in the static block, map field names to labels: paramsMapStatus for alarm fields and
 * paramsMapData for on/off fields. parseState walks both tables and reads each named field through
 * its getter by reflection. It writes the collected text into the status's allWarning and
 * simpleWarning and raises its warning flag when an alarm is active.
 */
package com.obmenex.devicemanagement.bean;

import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.FormUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceStatusUtils {
    /**
     * Public and mutable, so entries added elsewhere are picked up by parseState if DeviceStatus
     * has a matching field and getter. HashMap has no fixed iteration order, so labels appear in
     * the summaries in hash order, not in the order they are put below.
     */
    public final static Map<String, String> paramsMapStatus = new HashMap<>();
    public final static Map<String, String> paramsMapData = new HashMap<>();

    /**
     * Returns null for any name not in paramsMapStatus, including the on/off keys of paramsMapData
     * such as SO.
     */
    public static String getDeviceStatusName(String name) {
        return paramsMapStatus.get(name);
    }

    static {
        paramsMapStatus.put("HT", "高温报警");
        paramsMapStatus.put("LT", "低温报警");
        paramsMapStatus.put("FT", "辅温报警");
        paramsMapStatus.put("hjwdyc", "环境温度溢出");
        paramsMapStatus.put("wdycbj", "温度溢出报警");
        paramsMapStatus.put("wdspcbj", "温度上偏差报警");
        paramsMapStatus.put("wdxpcbj", "温度下偏差报警");
        paramsMapStatus.put("sdspcbj", "湿度上偏差报警");
        paramsMapStatus.put("sdxpcbj", "湿度下偏差报警");
        paramsMapStatus.put("co2spcbj", "CO2上偏差报警");
        paramsMapStatus.put("co2xpcbj", "CO2下偏差报警");
        paramsMapStatus.put("LWL", "缺水报警");
        paramsMapStatus.put("HWL", "高水位报警");
        paramsMapStatus.put("mkbj", "门控报警");
        paramsMapStatus.put("dwsdbj", "低温（湿度）报警");
        paramsMapStatus.put("qgzdbj", "欠光照度报警");
        paramsMapStatus.put("qzwdbj", "欠紫外度报警");
        paramsMapStatus.put("GS", "门开报警");
        paramsMapStatus.put("TE", "温度异常");
        paramsMapStatus.put("sdTE", "湿度异常");
        paramsMapStatus.put("waterTE", "水位状态");
        paramsMapStatus.put("highTempP", "高温保护报警");
        paramsMapStatus.put("lowTempP", "低温保护报警");
        paramsMapStatus.put("lowPress", "低压报警");
        paramsMapStatus.put("highPress", "高压报警");
        paramsMapStatus.put("signal1", "信号1报警");
        paramsMapStatus.put("signal2", "信号2报警");

        paramsMapStatus.put("ndyc", "浓度异常");
        paramsMapStatus.put("mwyc", "门温异常");
        paramsMapStatus.put("mwcw", "门温超温");
        paramsMapStatus.put("cnd", "超浓度");
        paramsMapStatus.put("qnd", "欠浓度");
        paramsMapStatus.put("heating", "加热输出");

        paramsMapData.put("hszt", "化霜");
        paramsMapData.put("plzt", "旁路");
        paramsMapData.put("sdkq", "湿度");
        paramsMapData.put("zwdkq", "紫外度");
        paramsMapData.put("co2kq", "CO2");
        paramsMapData.put("STO", "灭菌");
        paramsMapData.put("SO", "电磁阀");
        paramsMapData.put("FO", "风机");
        paramsMapData.put("LO", "照明");
        paramsMapData.put("loop", "循环");
        paramsMapData.put("stir", "搅拌");
    }

    /**
     * Rebuilds both summaries on each call and does nothing when deviceStatus is null. Example
     * with isAddState false, HT = "1", GS = "0", SO = "1": HT adds its translated label to both
     * builders and sets warning, GS is skipped, and SO adds the translated "on" phrase for its
     * label to allWarning only, so simpleWarning holds just the HT label.
     */
    public static void parseState(DeviceStatus deviceStatus, boolean isAddState) {
        if (null != deviceStatus) {
            StringBuilder allWarning = new StringBuilder();
            StringBuilder statusWarning = new StringBuilder();
            // The run-state text for RS, the same text getRSName gives, leads allWarning;
            // simpleWarning never gets it.
            if (isAddState) {
                allWarning.append(DeviceUtils.getRunStateText(deviceStatus.getRS()));
                allWarning.append(" ");
            }
            for (String key : paramsMapStatus.keySet()) {
                String s = FormUtils.translate(paramsMapStatus.get(key));
                try {
                    // getDeclaredField throws NoSuchFieldException for an unknown key rather than
                    // returning null, so a key with no matching field goes to the catch below and
                    // the loop moves on to the next key.
                    if (null != deviceStatus.getClass().getDeclaredField(key)) {
                        // Read the field through its getter, named after the map key
                        String getterSuffix = key.substring(0, 1).toUpperCase() + key.substring(1);
                        // getMethod finds only public methods, so a missing or non-public getter
                        // is also logged and skipped.
                        Object value = deviceStatus.getClass().getMethod("get" + getterSuffix).invoke(deviceStatus);
                        // Only an exact "1" counts; "0", null or any other text leaves the alarm
                        // off.
                        if (null != value && String.valueOf(1).equals(value.toString())) {
                            deviceStatus.setWarning(true);
                            // simpleWarning gets the label with underscores turned into spaces;
                            // allWarning gets it unchanged.
                            statusWarning.append(s.replace("_", " ")).append(" ");
                            allWarning.append(s).append(" ");
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("parseWarning1 当前" + key + "[" + key + "]转换错误: " + e.getMessage());
                }
            }
            for (String key : paramsMapData.keySet()) {
                // Unlike the alarm loop, translation happens after the on or off suffix is
                // attached, so the whole phrase is passed to FormUtils.translate.
                String s = paramsMapData.get(key);
                try {
                    if (null != deviceStatus.getClass().getDeclaredField(key)) {
                        String getterSuffix = key.substring(0, 1).toUpperCase() + key.substring(1);
                        Object value = deviceStatus.getClass().getMethod("get" + getterSuffix).invoke(deviceStatus);
                        // Null, and any value other than "1" or "0", adds nothing.
                        if (null != value) {
                            String snValue = value.toString();
                            if ("1".equals(snValue)) {
                                allWarning.append(FormUtils.translate(s + "开启"));
                                allWarning.append(" ");
                            } else if ("0".equals(snValue)) {
                                allWarning.append(FormUtils.translate(s + "关闭"));
                                allWarning.append(" ");
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("parseWarning2 当前" + key + "[" + key + "]转换错误: " + e.getMessage());
                }
            }
            // Both results replace whatever the status held before; the warning flag is only ever
            // raised here, never cleared.
            deviceStatus.setAllWarning(allWarning.toString());
            deviceStatus.setSimpleWarning(statusWarning.toString());
        }
    }
}
