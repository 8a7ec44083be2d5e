package com.obmenex.util;

/**
 * 报警服务使用的单独连接
 */
public class DataFetcher extends DeviceService {
    public DataFetcher() {
    }
}
