package com.obmenex.devicemanagement;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obmenex.devicemanagement.bean.DeviceGroup;

import java.util.List;

/**
 * 分组下拉框的适配器, 每项是分组, 显示分组名 (DeviceGroup.toString)
 */
public class GroupAdapter extends ArrayAdapter<DeviceGroup> {

    public GroupAdapter(Context context, List<DeviceGroup> groups) {
        super(context, android.R.layout.simple_spinner_item, groups);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
