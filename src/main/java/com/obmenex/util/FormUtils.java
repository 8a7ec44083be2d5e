/*
 * Holds shared form and byte helpers. A static Chinese-to-English lookup serves translate when the
 * app language is English. The validators read an EditText, check that it is not empty, parse it
 * and check its range, and on failure put a localized error on the field and return false. Two
 * helpers turn byte arrays into spaced hex text or append a two-byte checksum to a command frame.
 */
package com.obmenex.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.obmenex.devicemanagement.App;
import com.obmenex.devicemanagement.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FormUtils {

    /**
     * Filled once by the static block below; translate does a plain exact-match lookup, so any
     * difference in spacing or wording leaves a text untranslated.
     */
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();
    static {
        TRANSLATIONS.put("数据为空", "Data is empty");
        TRANSLATIONS.put("帐号有误", "Username is error");
        TRANSLATIONS.put("密码不正确", "Password is error");
        TRANSLATIONS.put("用户信息名称有误，或设备列表为空", "Device list is empty");
        TRANSLATIONS.put("级", "Level");
        TRANSLATIONS.put("温度", "Temp");
        TRANSLATIONS.put("分钟", "Minutes");
        TRANSLATIONS.put("小时", "Hours");
        TRANSLATIONS.put("未知", "Unknown");
        TRANSLATIONS.put("修改成功", "Updated successfully");
        TRANSLATIONS.put("修改失败", "Updated failed");


        TRANSLATIONS.put("CO2恒温控制器", "CO2 Thermostatic Device");
        TRANSLATIONS.put("恒温控制器", "Thermostatic Device");
        TRANSLATIONS.put("可编程恒温控制器", "Program Thermostatic Device");
        TRANSLATIONS.put("可编程恒温恒湿控制器", "Program Thermos&Humi Device");
        TRANSLATIONS.put("可编程生化控制器", "Program Biochemical Device");
        TRANSLATIONS.put("PACHB控制器", "PACHB Device");
        TRANSLATIONS.put("生化控制器", "Biochemical Device");
        TRANSLATIONS.put("可编程药品箱控制器", "Program Medicine Device");

        /*参数报警项*/
        TRANSLATIONS.put("高温报警", "high_temp");
        TRANSLATIONS.put("低温报警", "low_temp");
        TRANSLATIONS.put("辅温报警", "auxil_temp");
        TRANSLATIONS.put("环境温度溢出", "ambient_overflow");
        TRANSLATIONS.put("温度溢出报警", "tem_overflow");
        TRANSLATIONS.put("温度上偏差报警", "temp_devia_high");
        TRANSLATIONS.put("温度下偏差报警", "temp_devia_low");
        TRANSLATIONS.put("湿度上偏差报警", "humi_devia_high");
        TRANSLATIONS.put("湿度下偏差报警", "humi_devia_low");
        TRANSLATIONS.put("CO2上偏差报警", "CO2_devia_high");
        TRANSLATIONS.put("CO2下偏差报警", "CO2_devia_low");
        TRANSLATIONS.put("缺水报警", "water_shortage");
        TRANSLATIONS.put("高水位报警", "high_water_level");
        TRANSLATIONS.put("门控报警", "door_alarm");
        TRANSLATIONS.put("低温（湿度）报警", "low_tempe(humi)");
        TRANSLATIONS.put("欠光照度报警", "under_illum");
        TRANSLATIONS.put("欠紫外度报警", "under_UV");
        TRANSLATIONS.put("门开报警", "door_open");
        TRANSLATIONS.put("温度异常", "abnormal_temp");
        TRANSLATIONS.put("湿度异常", "abnormal_humi");
        TRANSLATIONS.put("水位状态", "water_level");
        TRANSLATIONS.put("高温保护报警", "high_temp_protec");
        TRANSLATIONS.put("低温保护报警", "low_temp_protec");
        TRANSLATIONS.put("低压报警", "low_pressure");
        TRANSLATIONS.put("高压报警", "high_pressure");
        TRANSLATIONS.put("信号1报警", "signal_1");
        TRANSLATIONS.put("信号2报警", "signal_2");
        TRANSLATIONS.put("浓度异常", "abnormal_concent");
        TRANSLATIONS.put("门温异常", "abnormal_gate_temp");
        TRANSLATIONS.put("门温超温", "gate_temp_over");
        TRANSLATIONS.put("超浓度", "super_concent");/*超浓度*/
        TRANSLATIONS.put("欠浓度", "under_concent");/*欠浓度*/
        TRANSLATIONS.put("化霜开启", "defrost_on");
        TRANSLATIONS.put("化霜关闭", "defrost_off");
        TRANSLATIONS.put("旁路开启", "branch_on");
        TRANSLATIONS.put("旁路关闭", "branch_off");
        TRANSLATIONS.put("湿度开启", "humi_on");
        TRANSLATIONS.put("湿度关闭", "humi_off");
        TRANSLATIONS.put("紫外度开启", "UV_on");
        TRANSLATIONS.put("紫外度关闭", "UV_off");
        TRANSLATIONS.put("CO2开启", "CO2_on");
        TRANSLATIONS.put("CO2关闭", "CO2_off");
        TRANSLATIONS.put("灭菌开启", "steri_on");
        TRANSLATIONS.put("灭菌关闭", "steri_off");
        TRANSLATIONS.put("电磁阀开启", "sole_on");
        TRANSLATIONS.put("电磁阀关闭", "sole_off");
        TRANSLATIONS.put("风机开启", "fan_on");
        TRANSLATIONS.put("风机关闭", "fan_off");
        TRANSLATIONS.put("照明开启", "light_on");
        TRANSLATIONS.put("照明关闭", "light_off");
        TRANSLATIONS.put("循环开启", "cycle_on");
        TRANSLATIONS.put("循环关闭", "cycle_off");
        TRANSLATIONS.put("搅拌开启", "stir_on");
        TRANSLATIONS.put("搅拌关闭", "stir_off");

        TRANSLATIONS.put("运行", "running");
        TRANSLATIONS.put("停止", "stop");
        TRANSLATIONS.put("加热输出", "heating");
        //运行，停止，加热输出
    }

    /**
     * Returns the English entry only when App.language is "en" and the exact text is a key;
     * otherwise the input comes back unchanged. For example, "运行" gives "running" in English and
     * stays "运行" in any other language, and a null source returns null.
     */
    public static String translate(String source) {
        return App.language.equals("en") && TRANSLATIONS.containsKey(source) ? TRANSLATIONS.get(source) : source;
    }

    public static String toHexString(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns negative bytes into 0 to 255, so (byte) 0xFF gives "ff"
            // instead of a sign-extended value.
            String s = Integer.toHexString(data[i] & 0xff);
            if (s.length() == 1) {
                s = "0" + s;
            }
            // Each byte becomes two upper-case digits plus a space, the last one included: {0x0A,
            // 0xFF} yields "0A FF ", and an empty array yields an empty string.
            b.append(s.toUpperCase() + " ");
        }
        return b.toString();
    }

    /**
     * double 范围校验
     * @param context 上下文
     * @param editText 输入框
     * @param name 名称
     * @param max 最大值
     * @param min 最小值
     * @return 合法返回 true, 不合法返回 false.
     */
    public static boolean validateDoubleRange(Context context, EditText editText, String name, double max, double min) {
        String text = editText.getText().toString();
        String error = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                double value = Double.parseDouble(text);
                // Both bounds are inclusive: with min 0 and max 100, "100" passes and "100.5"
                // fails. The parameters come max first, but the message is formatted with min then
                // max.
                if (value > max || value < min) {
                    error = context.getString(R.string.found_warn_section, name, min, max);
                } else {
                    return true;
                }
            }catch (Exception e) {
                // Reached when Double.parseDouble rejects the text, e.g. "12a".
                error = context.getString(R.string.found_warn_number, name);
            }
        }else {
            error = context.getString(R.string.found_warn_null, name);
        }
        // Only failures reach this point; a valid value returns earlier and leaves the field's
        // error as it was.
        editText.setError(error);
        return false;
    }

    /**
     * Integer 范围校验
     * @param context 上下文
     * @param editText 输入框
     * @param name 名称
     * @param max 最大值
     * @param min 最小值
     * @return 合法返回 true, 不合法返回 false.
     */
    public static boolean validateIntRange(Context context, EditText editText, String name, int max, int min) {
        String text = editText.getText().toString();
        String error = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                // Integer.parseInt rejects decimals such as "1.5", surrounding spaces, and values
                // outside the int range; each of these ends in the integer-format error below.
                int value = Integer.parseInt(text);
                // Inclusive bounds, as in validateDoubleRange: with min 1 and max 10, both 1 and
                // 10 pass.
                if (value > max || value < min) {
                    error = context.getString(R.string.found_warn_section, name, min, max);
                } else {
                    return true;
                }
            }catch (Exception e) {
                error = context.getString(R.string.found_warn_integer, name);
            }
        }else {
            error = context.getString(R.string.found_warn_null, name);
        }
        editText.setError(error);
        return false;
    }

    /**
     * 追加校验码
     * @param cmdData 数据
     * @param length 数据的校验部分长度
     * @return 追加了两字节校验码的数据
     */
    public static byte[] appendChecksum(byte[] cmdData, int length) {
        // CrcUtils computes the value from cmdData and length; it is split into two bytes, low
        // byte first, so 0x1234 is stored as 0x34 then 0x12.
        int checksum = CrcUtils.calculate(cmdData, length);
        byte[] checksumBytes = new byte[2];
        checksumBytes[1] = (byte) ((checksum >> 8) & 0xFF);
        checksumBytes[0] = (byte) (checksum & 0xFF);
        // The checksum replaces whatever follows the first length bytes: an 8-byte array with
        // length 6 comes back as its first 6 bytes plus the 2 checksum bytes.
        return spliceBytes(cmdData, checksumBytes, length);
    }
    /**
     * 拼接数组
     *  @param original 长度较长，被拼接的数组
     *  @param expanded 长度较短，扩展出来的数组
     *  @param length original数组的校验部分长度
     * */
    public static byte[] spliceBytes(byte[] original, byte[] expanded, int length) {
        // Keeps the first min(original.length, length) bytes and grows the copy by expanded.length
        // zero bytes, which the next line fills. For example, a 5-byte original with length 8
        // keeps all 5 bytes and returns 7.
        byte[] result = Arrays.copyOf(original, Math.min(original.length, length) + expanded.length);
        System.arraycopy(expanded, 0, result, Math.min(original.length, length), expanded.length);
        return result;
    }

    /**
     * 时间输入校验（格式 小时:分钟）
     * @param context Activity Context
     * @param editText 输入框
     * @param name 名称
     * @param max 最大小时
     * @param min 最小小时
     * @return 合法返回 true，不合法返回 false
     */
    public static boolean validateTimeText(Context context, EditText editText, String name, int max, int min) {
        String timeText = editText.getText().toString();

        String error;
        if (!TextUtils.isEmpty(timeText)) {
            // Full-width colons are turned into ASCII ones so both input styles split the same
            // way, e.g. "8：30" becomes "8:30".
            timeText = timeText.replace("：", ":");
            if(timeText.indexOf(":")>=0){
                // Splits at the first colon and removes spaces from each side, so " 8 : 30" gives
                // hour "8" and minute "30"; any further colon stays in the minute part and makes
                // parsing fail.
                String hour = timeText.substring(0, timeText.indexOf(":")).replaceAll(" ", "");
                String minute = timeText.substring(timeText.indexOf(":") + 1).replaceAll(" ", "");

                if (TextUtils.isEmpty(hour)) {
                    error = context.getString(R.string.found_warn_null, name + context.getString(R.string.hour1));
                }else if (TextUtils.isEmpty(minute)) {
                    error = context.getString(R.string.found_warn_null, name + context.getString(R.string.minute1));
                } else {
                    try {
                        int h = Integer.parseInt(hour);
                        // The hour is checked against min and max, both inclusive, before the
                        // minute is parsed, so "25:xx" with max 23 reports the hour range rather
                        // than the bad minute.
                        if (h > max || h < min) {
                            error = context.getString(R.string.found_warn_section, name + context.getString(R.string.hour1), min, max);
                            editText.setError(error);
                            return false;
                        }
                        int m = Integer.parseInt(minute);
                        // Minutes are always limited to 0 through 59, whatever the hour limits.
                        if (m > 59 || m < 0) {
                            error = context.getString(R.string.found_warn_section, name + context.getString(R.string.minute1), 0, 59);
                            editText.setError(error);
                            return false;
                        }
                        return true;
                    } catch (Exception ignore) {
                        // Either part failing to parse, such as "8:3a", gives the integer-format
                        // error for the whole field.
                        error = context.getString(R.string.found_warn_integer, name);
                    }
                }
            }else{
                    // Text with no colon at all, such as "830", gets the format error.
                    error = context.getString(R.string.found_warn_format, name);
            }
        }else{
            error = context.getString(R.string.found_warn_null, name);
        }
        editText.setError(error);
        return false;
    }
}
