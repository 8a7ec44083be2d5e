/*
 * RecyclerView adapter that draws each Device of the list it was given as a row with name,
 * coloured state text, code, station number and icon. The untyped RecyclerView overrides hand off
 * to typed create and bind methods. The list is kept by reference, so callers change it and then
 * notify the adapter.
 */
package com.obmenex.devicemanagement;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;

import java.util.List;

/**
 * Because the adapter is raw, onBindViewHolder casts; this works only because onCreateViewHolder
 * always makes a DeviceViewHolder.
 */
public class DeviceListAdapter extends RecyclerView.Adapter {
	/**
	 * Holds the row's views so binding does not look them up again on each recycle.
	 */
	static class DeviceViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView stationNumView;
		TextView stateView;
		TextView nameView;
		TextView codeView;
		public DeviceViewHolder(View itemView){
			super(itemView);
			icon = itemView.findViewById(R.id.picture);
			stationNumView = itemView.findViewById(R.id.stationnum);
			stateView = itemView.findViewById(R.id.devstate);
			nameView = itemView.findViewById(R.id.devname);
			codeView = itemView.findViewById(R.id.devcode);
		}
	}
    //数据的集合
    private List<Device> devices;

    /**
     * Rows are read from this list at bind time.
     */
    public DeviceListAdapter(List<Device> devices){
        this.devices = devices;
    }
	public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType){
        //创建一个ViewHolder，这里需要像listview那样写一个item的布局文件list_item.xml
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new DeviceViewHolder(view);
    }
    public void bindDeviceViewHolder(DeviceViewHolder holder, int position){
		Device device = this.devices.get(position);
        String devname = device.getDevname();
        holder.nameView.setText(devname);
        // Only state "0" is green; any other value, null included, shows red.
        if ("0".equals(device.getDevstate())){
            holder.stateView.setText(Html.fromHtml("<font color='#00FF00'>" + device.getDevstateText(null) + "</font>"));
        }else{
            holder.stateView.setText(Html.fromHtml("<font color='#FF0000'>" + device.getDevstateText(null) + "</font>"));
        }
	    holder.codeView.setText(device.getDevcode());
		holder.stationNumView.setText(device.getStationnum());
		String devcode = device.getDevcode();
		// Rows whose device code has no icon show none, not the image left by the recycled view.
		if (DeviceUtils.deviceIconResIds.containsKey(devcode)){
			holder.icon.setImageResource(DeviceUtils.deviceIconResIds.get(devcode));
		}else{
			holder.icon.setImageDrawable(null);
		}
    }
    @Override
    public int getItemCount(){
        return devices.size();
    }
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
		bindDeviceViewHolder((DeviceViewHolder)holder, position);
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		return createDeviceViewHolder(parent, viewType);
	}
}
