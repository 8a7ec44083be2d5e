package com.obmenex.devicemanagement;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obmenex.devicemanagement.bean.DeviceGroup;

import java.util.List;

/**
 * 分组下拉框的适配器, 每项是分组, 显示分组名
 */
public class GroupAdapter extends ArrayAdapter<DeviceGroup> {

    public GroupAdapter(Context context, List<DeviceGroup> groups) {
        super(context, android.R.layout.simple_spinner_item, groups);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
