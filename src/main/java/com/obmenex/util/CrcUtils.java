package com.obmenex.util;

public class CrcUtils {
    /**
     * Modbus CRC-16（初值 0xFFFF，反向多项式 0xA001）
     * @param data 数据
     * @param length 参与校验的前 length 个字节
     */
    public static int calculate(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
