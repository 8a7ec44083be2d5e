/*
 * Shows the warning history of one device for a time window that starts as the last two hours.
 * Rows come from DeviceUtils.searchDeviceStatus for the "id" extra and the window, and fill items,
 * which back a SimpleAdapter that renders HTML. Pulling down at the top of the list moves the
 * start one hour earlier, and a background RefreshTask slides the window forward each device
 * interval. Every load goes through loadMore, which runs refreshData on the main thread after 500
 * ms.
 */
package com.obmenex.devicemanagement;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WarnDataActivity extends BaseActivity implements View.OnTouchListener, AbsListView.OnScrollListener {
	private static String TAG = "WarnDataActivity";
	/**
	 * Static, so at most one refresh thread is started across instances; onCreate starts one only
	 * while this field is null.
	 */
	private static Thread refreshThread = null;
	private long elapsedSeconds = 0;
	/**
	 * Volatile so the refresh thread sees the false written by onDestroy on the main thread.
	 */
	private volatile boolean running = true;
	private boolean firstLoad = true;
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread
	 * where the adapter may be touched.
	 */
	private Handler handler = new Handler();
	private long id;
	private String devId;
	private Device device;
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private MyListView listView;
	private SimpleAdapter adapter;
	private int lastVisibleIndex = 0;
	private int firstVisibleIndex = 0;
	private int visibleCount;
	/**
	 * Set while a load is pending, so touch-driven reloads do not pile up.
	 */
	private boolean loading = false;
	private int lastY;
	private Date startTime;
	private Date endTime;
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return true;
	}
	@Override
	public void onRequestResult(boolean success, String type, String result, String devid){
		if (success){
			Log.d(TAG, type + " " + result + " " + devid);
		}
	}
	private void refreshData(){
		// Nothing loads while the device is unknown or its id is not positive, even though the
		// query uses the id extra.
		if (this.device != null && device.getId() > 0){
			String start = AppLog.formatDate(startTime, "yyyy-MM-dd HH:mm:ss");
			String end = AppLog.formatDate(endTime, "yyyy-MM-dd HH:mm:ss");
			Log.i(TAG, "startTime:" + start + " endTime:" + end);
			List<DeviceStatus> list = DeviceUtils.searchDeviceStatus(this.id, start, end);
			if (firstLoad){
				if (list == null || list.size() < 100){
					Log.i(TAG, "try to get data from:" + start + " to endTime:" + end);
				}
			}
			firstLoad = false;
			items.clear();
			HashMap<String, Object> item;
			// A null list leaves the list empty; an empty list gives one placeholder row with the
			// no-data text and a blank time.
			if (list != null){
				if (list.size() > 0){
					for (DeviceStatus ds : list){
						item = new HashMap<String, Object>();
						item.put("id", ds.getId());
						item.put("disdata2", ds.getAllWarning());
						item.put("disdata5", DeviceUtils.dateFormat.format(ds.getUT()));
						items.add(item);
					}
				}else{
					item = new HashMap<String, Object>();
					item.put("id", 0);
					item.put("disdata2", getString(R.string.no_data));
					item.put("disdata5", "");
					items.add(item);
				}
			}
	        adapter.notifyDataSetChanged();
		}
	}
	private void setupAdapter(){
        adapter = new SimpleAdapter(this,
	        items,
	        R.layout.warn_data_item,
	        new String[] {
				"disdata2",
				"disdata5"
	        },
			new int[] {
				R.id.disdata2,
				R.id.disdata5
	        }
		);
        // Values are rendered as HTML, and returning true skips the adapter's default binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Object object, String title){
				TextView tv = (TextView) view;
				tv.setText(Html.fromHtml(object.toString(), Html.FROM_HTML_MODE_LEGACY));
				return true;
            }
		});
		listView.setAdapter(adapter);
	}
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warn_data_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		this.listView = findViewById(R.id.listView);
		Bundle extras = getIntent().getExtras();
		this.id = extras.getLong("id");
		this.devId = extras.getString("devid");
		endTime = AppLog.now();
		// The first window covers the two hours before now.
		startTime = AppLog.addTime(endTime, -2, Calendar.HOUR_OF_DAY);
		if (this.devId != null && this.devId.length() > 0){
			this.device = DeviceUtils.findDevice(H5MainActivity.devices, this.devId);
			// A devId that is not in the device list leaves this.device null and the title unset.
			if (this.device != null){
				setTitle("[" + this.device.getDevname() + "] " + getString(R.string.warndata_history));
			}
		}
		setupAdapter();
		loadMore(null);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		if (refreshThread == null){
			refreshThread = new Thread(new RefreshTask());
			running = true;
			refreshThread.start();
		}
    }
	@Override
	protected void onDestroy(){
		// This instance's running flag is cleared even when a later instance already reset the
		// static field, so its thread exits after its current sleep. Resetting the field lets a new
		// activity start its own thread.
		this.running = false;
		if (refreshThread != null){
			refreshThread = null;
		}
		super.onDestroy();
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        item.getItemId();
        return true;
    }
	@Override
	public void onScroll(AbsListView view, int firstVisibleIndex, int visibleCount, int totalItemCount){
		this.firstVisibleIndex = firstVisibleIndex;
		this.visibleCount = visibleCount;
		// E.g. first 3 with 5 visible gives last index 7.
		this.lastVisibleIndex = firstVisibleIndex + visibleCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		
	}
	public void loadMore(View v){
		this.loading = true;
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				refreshData();
				loading = false;
			}
		}, 500);
	}
	@Override
	public boolean onTouch(View view, MotionEvent event){
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				lastY = (int)event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dy = (int)event.getY() - lastY;
				// Each move event at the top while dragging downward moves the start back one
				// hour, so one drag can widen the window by several hours; only the reload is
				// skipped while one is pending.
				if (this.firstVisibleIndex == 0 && dy > 0){
					startTime = AppLog.addTime(startTime, -1, Calendar.HOUR_OF_DAY);
					if (!this.loading){
						loadMore(null);
					}
				}
				break;
		}
		return super.onTouchEvent(event);
	}
	class RefreshTask implements Runnable {
		public RefreshTask(){
		}
		@Override
		public void run(){
			while (running){
				try{
					// The loop ticks every 2 seconds, and elapsedSeconds counts those seconds.
					Thread.sleep(2 * 1000);
					elapsedSeconds += 2;
					// With an interval of 10, the reload happens on the fifth tick, when
					// elapsedSeconds reaches 10.
					if (device != null && elapsedSeconds >= device.getInterval()){
						Date now = AppLog.now();
						if (now.after(endTime)){
							// Both ends move by the same whole seconds, keeping the width, e.g.
							// end 12:00:00 and now 12:00:10 shift the start 10 s later.
							int seconds = (int) ((now.getTime() - endTime.getTime()) / 1000);
							startTime = AppLog.addTime(startTime, seconds, Calendar.SECOND);
							endTime = now;
						}
						// Called from this background thread, but loadMore posts the refresh to
						// the main handler; it does not check the loading flag.
						loadMore(null);
						elapsedSeconds = 0;
					}
				}catch(Exception e){
					AppLog.logError(e);
				}
			}
		}
	}
}
