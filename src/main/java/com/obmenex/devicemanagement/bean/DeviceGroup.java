package com.obmenex.devicemanagement.bean;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 
 * @ClassName: DeviceGroup
 * @Description: 设备分组实体类
 */
public class DeviceGroup extends LitePalSupport {

    @Column(unique = true)
    private Long id;// 记录id
    private String name;// 分组名称

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 下拉框显示分组名 */
    @Override
    public String toString() {
        return name;
    }
}
