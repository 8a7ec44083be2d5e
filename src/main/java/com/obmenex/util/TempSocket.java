package com.obmenex.util;

/**
 * 长时间请求（历史数据下载）使用的单独连接
 */
public class TempSocket extends DeviceService {
    public TempSocket() {
    }
}
