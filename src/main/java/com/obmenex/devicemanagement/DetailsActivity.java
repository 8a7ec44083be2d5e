/*
 * Shows the devices in the shared H5MainActivity.devices list in a ViewPager, with one
 * DeviceFragment per list index. The page now in view picks the device that each menu action,
 * refresh button and poll works on. Requests go out through sendRequest or sendRequestWithTimeout
 * with a title, and onRequestResult branches on that same title, so the title strings form a
 * contract between the senders and the handler. RefreshRunnable adds 5 to elapsedSeconds each tick
 * and asks for real-time data once the device's interval is reached, and manual requests reset
 * that counter. Replies and MsgService broadcasts update the Device objects and mark their
 * fragments as updated, and notifyDataSetChanged then makes the pager rebuild those pages through
 * getItemPosition.
 */
package com.obmenex.devicemanagement;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.devicemanagement.filter.NumberRangeFilter;
import com.obmenex.devicemanagement.service.MsgService;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.datepicker.DatePickerUtils;
import com.obmenex.util.datepicker.DateRangePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Pages through the devices in H5MainActivity.devices, one fragment per device. It polls the current
 * device on a background thread and routes every reply through onRequestResult by its request title.
 */
public class DetailsActivity extends BaseActivity {
	
	/**
	 * Static, so it is shared by every instance of this activity. onCreate starts a thread only
	 * while it is null, and onDestroy sets it back to null so that the next onCreate can start a
	 * new one.
	 */
	private static Thread refreshThread = null;
	/**
	 * Loop flag for RefreshRunnable. Setting it false ends the loop after the current 5 s sleep,
	 * not at once. It is volatile, as onDestroy writes it on the UI thread.
	 */
	private volatile boolean running = true;

	/**
	 * Seconds since the last real-time request for the page in view. RefreshRunnable raises it in
	 * steps of 5. refreshDevice, the right button and the download confirm set it back to 0, so
	 * any manual request pushes the next poll a full interval away.
	 */
	private long elapsedSeconds = 0;
	
	/**
	 * Static, so the static DeviceFragment can log under the same tag.
	 */
	private static String logTag = "DetailsActivity";
	
	/**
	 * Kept so that onRequestResult and DeviceStatusReceiver can find the fragment for a device and
	 * ask the pager to redraw it.
	 */
	private DevicePagerAdapter pagerAdapter;	
	/**
	 * Its current item is the index into H5MainActivity.devices. Every action reads it at the
	 * moment it runs, so it acts on whatever page is then in view.
	 */
	private ViewPager viewPager;
	
	/**
	 * Registered at the end of onCreate and unregistered and cleared in onDestroy.
	 */
	private DeviceStatusReceiver receiver;
	
	/**
	 * True from the moment a download request is sent until onRequestResult sees its reply. While it is
	 * set, showDownloadDialog refuses to start another download.
	 */
	private boolean downloading = false;

	/**
	 * Built once by showAppointmentDialog from onCreate. The appointment menu item only sets its
	 * selected date, and onDestroy releases it, so both need onCreate to have reached
	 * showAppointmentDialog.
	 */
	private DateRangePickerDialog datePickerDialog;
	

	/**
	 * 初始化时间选择器
	 */
	private void showAppointmentDialog() {
		
		// Both ends of the range use one pattern, so AppLog.shiftTime reads and writes the same
		// format when it moves the start by 30 to get the end.
		String currentTime = AppLog.formatNow("yyyy-MM-dd HH:mm");
		String toTime = AppLog.shiftTime(currentTime, "yyyy-MM-dd HH:mm", 30, "yyyy-MM-dd HH:mm");
		// The callback looks up the device only when a time is picked, so it targets the page in
		// view at that moment, not the page shown when the dialog was built.
		datePickerDialog = new DateRangePickerDialog(this, new DateRangePickerDialog.DateSelectListener() {
			@Override
			public void onDateSelected(long time) {
				Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
				Map<String, String> param = new HashMap<String, String>();
				// buildTimeSetCommand fills param with "data" and "size". When it returns false,
				// nothing is sent and nothing is logged.
				if(DeviceUtils.buildTimeSetCommand(device, time, param)) {
					// The title passed here must equal the "设定预约时间" that onRequestResult checks, so
					// that the reply is shown as a plain confirmation.
					sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
							+ device.getDevid() + "\",\"data\":\""
							+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}",
							"\u8bbe\u5b9a\u9884\u7ea6\u65f6\u95f4",
							device.getDevid());
					// The chosen time is logged only after the request has been handed to
					// sendRequest.
					AppLog.logInfo("预约时间为:" + DatePickerUtils.formatDate(time, true));
				}
			}
		}, currentTime, toTime);
		// The four setters turn on the year, month, day and time fields of the range picker.
		datePickerDialog.setShowYear(true);
		datePickerDialog.setShowMonth(true);
		datePickerDialog.setShowDay(true);
		datePickerDialog.setShowTime(true);
	}

	
	/**
	 * Asks for a date range and requests the stored data of the current device for it, with a
	 * timeout that grows with the length of the range.
	 */
	private void showDownloadDialog() {
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		// The null check comes first so the later getters never run on a null device. A device
		// with no devid, a logged-out session or the type name 未知 gets the not-supported dialog
		// instead.
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			DialogUtils.showDialog(DetailsActivity.this, getString(R.string.failed, getString(R.string.display_data)), getString(R.string.not_supported),
					"OK", null);
			return;
		}
		// Only one download may run at a time, because onRequestResult clears the flag on the first zip
		// or display reply it sees.
		if(downloading) {
			DialogUtils.showDialog(DetailsActivity.this, getString(R.string.failed, getString(R.string.display_data)), "还在下载中，请等待...",
					"OK", null);
			return;
		}
		
		// dialog_date holds the two pickers, st for the start day and et for the end day.
		View form = (LayoutInflater.from(this)).inflate(R.layout.dialog_date, null);
		final DatePicker st = form.findViewById(R.id.st);
		final DatePicker et = form.findViewById(R.id.et);
		// Moves only the start picker to day 1 of the month it shows. For example, a picker on the
		// 15th moves to the 1st of that month, while the end picker keeps its own day.
		st.updateDate(st.getYear(), st.getMonth(),1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_time));
		builder.setView(form);
		builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// DatePicker months start at 0, hence the +1. Month and day are padded to two
				// digits, so month 3 and day 7 become "-03-07".
				int startMonth = st.getMonth() + 1;
				// The start is pinned to 00:00:00 and the end, built next, to 23:59:59, so both
				// chosen days are covered in full.
				String startTime = "" + st.getYear() + "-" + (startMonth<10?("0"+startMonth):startMonth) + "-" + (st.getDayOfMonth()<10?("0"+st.getDayOfMonth()):st.getDayOfMonth()) + " 00:00:00";
				int endMonth = et.getMonth() + 1;
				String endTime = "" + et.getYear() + "-" + (endMonth<10?("0"+endMonth):endMonth) + "-" + (et.getDayOfMonth()<10?("0"+et.getDayOfMonth()):et.getDayOfMonth()) + " 23:59:59";
				
				// Both calendars sit at midnight of the chosen days. They serve only for the
				// timeout and for the order check below, not for the request text.
				Calendar startD = new GregorianCalendar(st.getYear(),st.getMonth(),st.getDayOfMonth());  
		        Calendar endD = new GregorianCalendar(et.getYear(),et.getMonth(),et.getDayOfMonth());
		        // Scales the gap by 10/864. If diffMillis returns milliseconds, one day
		        // (86,400,000) gives 1,000,000, so timeout = 1,001,000. A same-day range gives timeout = 1000.
		        long rangeTimeout = (AppLog.diffMillis(startD.getTime(), endD.getTime())*10)/24/36;
		        // The fixed 1000 keeps the timeout above zero when start and end fall on the same
		        // day.
		        long timeout = 1000 + rangeTimeout;
		        
				Log.d(logTag, "输入日期为: " + startTime +" 到 " + endTime + " 耗时:" + timeout);
				
		        // A start after the end is rejected here, after timeout has been computed, so a negative
		        // gap never reaches the request.
		        if(startD.getTimeInMillis() > endD.getTimeInMillis()) {
		        	DialogUtils.showDialog(DetailsActivity.this, getString(R.string.failed, getString(R.string.display_data)), getString(R.string.date_input_error), "OK", null);
		        	return;
		        }
				// The request is plain string concatenation, so devcode, user id, devid and the
				// two times go into the JSON exactly as they are.
				String request = "{\"msgtype\":\"HDataT\",\"devcode\":\"" + device.getDevcode() + "\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\","
							+ "\"begintime\":\"" + startTime  + "\",\"endtime\":\"" + endTime + "\"}";

				// The title must equal the zip-data title that onRequestResult checks, both for the
				// success dialog and for clearing downloading.
				sendRequestWithTimeout(request, getString(R.string.get_data,getString(R.string.zip_data)), device.getDevid(), timeout);

				// The poll counter is reset and the download flag set only after the request is
				// handed over, and onRequestResult clears the flag when a reply with this title
				// arrives.
				elapsedSeconds = 0;
				downloading = true;
			}
		});
		// A null listener means Cancel just closes the dialog.
		builder.setNegativeButton(getString(R.string.action_cancel), null);
		AlertDialog d = builder.create();
		d.show();
		// Applied after show(), so the keyboard stays hidden when the dialog opens even though the
		// layout holds inputs.
		d.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Opens HistoryDataActivity for the current device, passing its numeric id, devid and a window
	 * from AppLog.formatRelative(null, -2, …) to now. openWarnData and openRealTimeCurve build the
	 * same bundle and differ only in target activity and failure title.
	 */
	private void openHistoryData() {
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			DialogUtils.showDialog(DetailsActivity.this, "查看历史数据失败", getString(R.string.not_supported),
					"OK", null);
			return;
		}
		// The window start is whatever AppLog.formatRelative gives for an offset of -2 from now,
		// in the same pattern as the end.
		String st = AppLog.formatRelative(null, -2, "yyyy-MM-dd HH:mm:ss");
		String et = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

		Intent intent = new Intent(this, HistoryDataActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("id", device.getId());
		bundle.putString("devid", device.getDevid());
		bundle.putString("startTime", st);
		bundle.putString("endTime", et);
		intent.putExtras(bundle);
		this.startActivity(intent);
	
	}
	/**
	 * Same guard and bundle as openHistoryData, aimed at WarnDataActivity.
	 */
	private void openWarnData() {
		
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			DialogUtils.showDialog(DetailsActivity.this, "查看报警数据失败", getString(R.string.not_supported),
					"OK", null);
			return;
		}
		String st = AppLog.formatRelative(null, -2, "yyyy-MM-dd HH:mm:ss");
		String et = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

		Intent intent = new Intent(this, WarnDataActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("id", device.getId());
		bundle.putString("devid", device.getDevid());
		bundle.putString("startTime", st);
		bundle.putString("endTime", et);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	/**
	 * Same guard and bundle as openHistoryData, aimed at RealTimeActivity.
	 */
	private void openRealTimeCurve() {
	
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			DialogUtils.showDialog(DetailsActivity.this, "查看实时曲线失败", getString(R.string.not_supported),
					"OK", null);
			return;
		}

		String st = AppLog.formatRelative(null, -2, "yyyy-MM-dd HH:mm:ss");
		String et = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

		Intent intent = new Intent(this, RealTimeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("id", device.getId());
		bundle.putString("devid", device.getDevid());
		bundle.putString("startTime", st);
		bundle.putString("endTime", et);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	
	/**
	 * Lets the user set how often RefreshRunnable polls the current device. Unlike the other
	 * actions, it returns with no dialog when the guard fails.
	 */
	private void showRefreshIntervalDialog() {
		
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			return;
		}
		
		View form = (LayoutInflater.from(this)).inflate(R.layout.dialog_time, null);
		final EditText intervalInput = form.findViewById(R.id.time);
		// The filter is given the bounds "0" and "9999", which limit what can be typed into the
		// field.
		intervalInput.setFilters(new InputFilter[] { new NumberRangeFilter("0", "9999") });
		// Pre-fills the device's interval when it is positive, otherwise 60.
		intervalInput.setText(device.getInterval() > 0 ? String.valueOf(device.getInterval()) : "60");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("输入刷新间隔时间(最小间隔5秒)");
		builder.setView(form);
		builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int interval = 0;
				try {
					// An empty or unparsable entry leaves interval at 0, which the check below rejects.
					interval = Integer.parseInt(intervalInput.getText().toString());
				} catch(Exception e) {
					AppLog.logError(e);
				}
				// Only values of 5 or more that differ from the stored interval are kept. For
				// example, 3 is dropped, and so is 60 when the device already has 60.
				if(interval > 4 && interval != device.getInterval()) {
					// The new interval is saved and MsgService is started with a "reload" extra
					// carrying the user id. RefreshRunnable reads getInterval on every tick, so
					// the change applies at the next 5 s check.
					device.setInterval(interval);
					DeviceUtils.saveDevice(device);
					
					Log.d(logTag, "保存输入间隔为: " + interval);
					
					Intent serviceIntent = new Intent(DetailsActivity.this, MsgService.class);
					serviceIntent.putExtra("reload", session.getUserId());
					startService(serviceIntent);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.action_cancel), null);
		AlertDialog d = builder.create();
		d.show();
		d.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Requests real-time, alarm and, where hasConfigRequest holds, configuration data. The titles given here
	 * are the keys onRequestResult dispatches on, so they must match there exactly.
	 */
	public void refreshDevice(Device device) {
		if(!session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			return;
		}
		// Resets the poll counter, so RefreshRunnable waits a full interval after these requests.
		elapsedSeconds = 0;
		// The message type is the device code with a suffix: R asks for real-time data, C for
		// configuration and S for alarm status.
		sendRequest("{\"msgtype\":\"" + device.getDevcode() + "R\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
				getString(R.string.get_data,getString(R.string.real_data)),
				device.getDevid());

		if(DeviceUtils.hasConfigRequest(device)) {
			sendRequest("{\"msgtype\":\"" + device.getDevcode() + "C\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
					"获取配置参数",
					device.getDevid());
		}
		sendRequest("{\"msgtype\":\"" + device.getDevcode() + "S\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
				"获取报警数据",
				device.getDevid());
	}

	/**
	 * Handles every reply by its title. Commands (titles starting with 启动 or 停止, or the
	 * appointment title) just confirm. A zip download shows the message as it is. All other titles
	 * expect a JSON array whose elements go to the parser for that title, and then the device's
	 * page is redrawn. A failed reply shows its reason. Both download titles clear downloading
	 * whatever the outcome.
	 */
	@Override
	public void onRequestResult(boolean success, String title, String result, String devid) {
		if(success) {
			Log.d(logTag, title + " " + result + " " + devid);
			Device device;
			long saved;
			long received;
			// A null result, a result of one character or less, or the literal "null" skips all
			// parsing. A result of "[]" passes this test and then lands in the empty-array branch.
			if(result != null && result.length() > 1 && !"null".equals(result)) {
				if(!title.startsWith("启动") && !title.startsWith("停止") && !"设定预约时间".equals(title)) {
					// A zip download reply is a message, not a JSON array: BaseActivity has already
					// saved its rows and counted them. It is shown as is, and is announced only if
					// the device is in H5MainActivity.devices.
					if(getString(R.string.get_data, getString(R.string.zip_data)).equals(title)) {
						DialogUtils.showDialog(this, getString(R.string.successfully, title), result, "OK", null);
						device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
						if(device != null) {
							showNotification(getString(R.string.successfully, title), result, device);
						}
						saved = 0;
						received = 0;
					} else {
						// A reply that does not parse as a JSON array is logged and then handled
						// like an empty one.
						JSONArray array;
						try {
							array = new JSONArray(result);
						} catch(Exception e) {
							Log.e(logTag, "returnCall 转换 JSONArray 错误: " + e.getMessage());
							array = null;
						}
						if(array != null && array.length() > 0) {
							int length = array.length();
							// received counts every element, while saved counts only those the
							// parser accepted. For example, 10 elements with 2 rejected give
							// received 10 and saved 8.
							received = length;
							// The device can be null when devid is not in the list, and it is
							// passed to the parsers unchanged.
							device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
							// Each element is parsed in its own try, so a bad element is logged
							// and the loop goes on with the rest.
							if(getString(R.string.get_data, getString(R.string.real_data)).equals(title)) {
								saved = 0;
								for(int i = 0; i < length; i++) {
									try {
										if(DeviceUtils.parseDeviceData(array.getJSONObject(i), device)) {
											saved++;
										}
									} catch(Exception e) {
										Log.e(logTag, "returnCall错误: " + e.getMessage());
										e.printStackTrace();
									}
								}
							} else if("获取配置参数".equals(title)) {
								saved = 0;
								for(int i = 0; i < length; i++) {
									try {
										if(DeviceUtils.parseParamData(array.getJSONObject(i), device)) {
											saved++;
										}
									} catch(Exception e) {
										Log.e(logTag, "returnCall错误: " + e.getMessage());
									}
								}
							} else if("获取报警数据".equals(title)) {
								saved = 0;
								for(int i = 0; i < length; i++) {
									try {
										if(DeviceUtils.parseStatusData(array.getJSONObject(i), device)) {
											saved++;
										}
									} catch(Exception e) {
										Log.e(logTag, "returnCall错误: " + e.getMessage());
										e.printStackTrace();
									}
								}
							} else if(!getString(R.string.get_data, getString(R.string.display_data)).equals(title)
									&& !getString(R.string.get_data, getString(R.string.zip_data)).equals(title)) {
								saved = 0;
							} else {
								saved = 0;
								for(int i = 0; i < length; i++) {
									try {
										if(DeviceUtils.parseHistoryData(array.getJSONObject(i), device)) {
											saved++;
										}
									} catch(Exception e) {
										Log.e(logTag, "returnCall错误: " + e.getMessage());
									}
								}
							}
							// Real-time and alarm replies redraw the page even when nothing was
							// saved, while other titles need at least one saved row. getFragment
							// returns null for a device whose page getItem has not built yet, and
							// then nothing is redrawn.
							if(saved > 0 || getString(R.string.get_data, getString(R.string.real_data)).equals(title)
									|| "获取报警数据".equals(title)) {
								DeviceFragment fragment = pagerAdapter.getFragment(device);
								if(fragment != null) {
									fragment.setUpdated(true);
									// notifyDataSetChanged makes the pager call getItemPosition,
									// which returns POSITION_NONE for the fragment just marked.
									pagerAdapter.notifyDataSetChanged();
								}
							}
						} else {
							// Download titles are skipped here because the display-data title gets
							// its count summary below.
							if(!getString(R.string.get_data, getString(R.string.zip_data)).equals(title)
									&& !getString(R.string.get_data, getString(R.string.display_data)).equals(title)) {
								DialogUtils.showDialog(this, getString(R.string.successfully, title),
										getString(R.string.is_null, title), "OK", null);
							}
							saved = 0;
							device = null;
							received = 0;
						}
					}
				} else {
					// Commands show a dialog whose body is the title itself, and they parse
					// nothing.
					DialogUtils.showDialog(this, getString(R.string.successfully, title), title, "OK", null);
					saved = 0;
					device = null;
					received = 0;
				}
			} else {
				// An unusable result leaves every counter at 0, so a display-data reply of this
				// kind still shows a summary of 0 and 0.
				saved = 0;
				device = null;
				received = 0;
			}
			// A plain-data download ends with a count summary, and a notification is added only
			// when at least one row was saved.
			if(getString(R.string.get_data, getString(R.string.display_data)).equals(title)) {
				// For example, 10 received and 8 saved give "…:收到数量:10,成功保存数量:8", and because 8 >
				// 0 a notification follows.
				DialogUtils.showDialog(this, getString(R.string.successfully, title),
						title + ":收到数量:" + received + ",成功保存数量:" + saved, "OK", null);
				if(saved > 0) {
					showNotification(getString(R.string.successfully, title),
							"下载数量:" + received + ",成功保存数量:" + saved, device);
				}
			}
		} else {
			// The dialog title is the request title followed by 失败, and the server result is shown
			// as the reason.
			DialogUtils.showDialog(this, title + "失败", "失败原因:" + result, "OK", null);
		}
		// This runs after both the success and the failure branch, so any reply to either download
		// title allows a new download.
		if(getString(R.string.get_data, getString(R.string.zip_data)).equals(title)
				|| getString(R.string.get_data, getString(R.string.display_data)).equals(title)) {
			downloading = false;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the views, chooses the starting page from the intent, starts the shared poll
		// thread, registers the status receiver and builds the appointment dialog, in that order.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Create the adapter that returns a fragment for each device.
		pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		// The left button just closes the activity.
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// The right button sends immediate real-time and alarm requests for the page in view. It
		// resets the poll counter even when the guard fails and nothing is sent.
		fab = findViewById(R.id.fab_right);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
				if(device != null && session.isLoggedIn() && !device.getDeviceTypeName().equals("未知")) {
					sendRequest("{\"msgtype\":\"" + device.getDevcode() + "R\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
							getString(R.string.get_data,getString(R.string.real_data)),
							device.getDevid());
					sendRequest("{\"msgtype\":\"" + device.getDevcode() + "S\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
							"获取报警数据",
							device.getDevid());
				}
				elapsedSeconds = 0;
			}
		});

		Intent intent = getIntent();
		
		// The "position" extra wins. Without it, the "device_id" extra is looked up in the shared
		// list.
		int position = intent.getIntExtra("position",-1);
		String devid = null;
		setTitle("");
		boolean started = false;
		if(position > -1) {
			viewPager.setCurrentItem(position);
			started = true;
		} else {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				devid = bundle.getString("device_id");
				if(devid != null) {
					for(int i=0; i< H5MainActivity.devices.size(); i++) {
						if(devid.equals(H5MainActivity.devices.get(i).getDevid())) {
							viewPager.setCurrentItem(i);
							started = true;
							break;
						}
					}
				}
			} 
			Log.d(logTag, "启动details: position:" + position + " devid:" + devid);
		}
		// With no usable page, H5LoginActivity is opened with the device_id passed on. finish()
		// does not stop this method, so the thread, receiver and dialog below are still set up,
		// and onDestroy undoes them.
		if(!started) {
			
			Intent i = new Intent(this, H5LoginActivity.class);
			if(devid != null) {
				i.putExtra("device_id", devid);
			}
			startActivity(i);
			finish();
		}
		Log.d(logTag, "启动details: position:" + position);

		// running is set to true before start() so that the new loop enters at once.
		if(refreshThread == null){
			refreshThread = new Thread(new RefreshRunnable());
		    running = true;
		    refreshThread.start();
		}
		receiver = new DeviceStatusReceiver();
		IntentFilter filter = new IntentFilter();
		// The receiver reacts only to broadcasts sent with this action string.
		filter.addAction("com.obmenex.devicemanagement.service.MsgService");
		registerReceiver(receiver, filter);

		// The appointment dialog is built here so that the menu and onDestroy find
		// datePickerDialog set.
		showAppointmentDialog();
	}
	
	/**
	 * An inner class, so it reads viewPager, session and elapsedSeconds of the activity that
	 * created it, and it stops when that activity's running flag turns false.
	 */
	class RefreshRunnable implements Runnable {
		public RefreshRunnable(){

		}

		@Override
		public void run() {
			while(running){
				try{
					// Sleeping comes first, so the first check is 5 s after start. Because the
					// check steps by 5, an interval of 60 fires on the 12th tick, an interval of
					// 12 fires at 15 s, and an interval of 0 fires on every tick.
					Thread.sleep(5*1000);
					elapsedSeconds = elapsedSeconds + 5;
					// The device is looked up again on every tick, so changing pages polls the new
					// device, but elapsedSeconds is not reset by the change.
					Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
					if(device != null && session.isLoggedIn() && !device.getDeviceTypeName().equals("未知")) {
						if(elapsedSeconds >= device.getInterval()) {
							sendRequest("{\"msgtype\":\"" + device.getDevcode() + "R\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",
									getString(R.string.get_data,getString(R.string.real_data)),
									device.getDevid());
							elapsedSeconds = 0;
						}
					}
				}catch(Exception e){
					AppLog.logError(e);
				}
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_details, menu);
		// Returning true shows the menu. Each DeviceFragment then hides or shows items in its own
		// onCreateOptionsMenu.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop notices this only after its current sleep, so one more tick may still run.
		// Clearing the static lets the next DetailsActivity start a fresh thread.
		running=false;
		if(refreshThread != null) {
			refreshThread = null;
		}
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// This assumes onCreate reached showAppointmentDialog, which happens on every path through
		// onCreate.
		datePickerDialog.release();
	}
	
	/**
	 * When the guard fails, only remove_device is handled. Every item returns true, so the event
	 * is always consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Device device = H5MainActivity.devices.get(viewPager.getCurrentItem());
		if(device == null || device.getDevid() == null || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
			if(item.getItemId() == R.id.remove_device) {
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要删除该终端[" + device.getDevname() + "]吗?",
						getString(R.string.action_sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(DeviceUtils.deleteDevice(device)) {
									H5MainActivity.devices.remove(viewPager.getCurrentItem());
									finish();
								}
							}
							},
						getString(R.string.action_cancel), null);
			}
			return true;
		}
		// The three settings screens receive only the devid.
		final Bundle bundle = new Bundle();
		bundle.putString("devid",device.getDevid());

		switch(item.getItemId()){
			case R.id.download_data:
				showDownloadDialog();
				break;
			case R.id.display_data:
				openHistoryData();
				break;
				
			case R.id.display_warndata:
				openWarnData();
				break;
				
			case R.id.button_realline:
				openRealTimeCurve();
				break;
				
			case R.id.button_set_time:
				showRefreshIntervalDialog();
				break;
			
			case R.id.appointment_device:
				// Only moves the dialog's selected date to the current minute, formatted as in
				// showAppointmentDialog.
				datePickerDialog.setSelectedDate(AppLog.formatNow("yyyy-MM-dd HH:mm"));
				break;
				
			case R.id.remove_device: 
				// After confirmation the device is deleted through DeviceUtils. Only when that
				// returns true is it removed from the shared list, at the page index read at click
				// time, and the activity closed.
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要删除该终端[" + device.getDevname() + "]吗?",
							getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(DeviceUtils.deleteDevice(device)) {
								H5MainActivity.devices.remove(viewPager.getCurrentItem());
								finish();
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;

			case R.id.stop_light:
				// Each start/stop pair calls the same DeviceUtils builder and passes false to stop
				// or true to start, and the title sent must match the menu title that the fragment
				// shows or hides.
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要停止该终端照明[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							// Each command case builds its payload in DeviceUtils and sends
							// nothing when the builder returns false. Its title must begin with 启动
							// or 停止 so that onRequestResult treats it as a command.
							if(DeviceUtils.buildLightCommand(device, false, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","停止照明",
										device.getDevid());
							}
						}
					},
						getString(R.string.action_cancel), null);
				break;
				
			case R.id.start_light:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要启动该终端照明[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildLightCommand(device, true, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","启动照明",
										device.getDevid());
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;
				
			case R.id.stop_device:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要停止该终端[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildStartStopCommand(device, false, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","停止设备",
										device.getDevid());
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;
			case R.id.start_device:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要启动该终端[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildStartStopCommand(device, true, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","启动设备",
										device.getDevid());
							}
						}
					},getString(R.string.action_cancel), null);
				break;

			case R.id.stop_loop:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要停止该终端循环[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildCycleCommand(device, false, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","停止循环",
										device.getDevid());
							}
						}
					},
						getString(R.string.action_cancel), null);
				break;

			case R.id.start_loop:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要启动该终端循环[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildCycleCommand(device, true, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","启动循环",
										device.getDevid());
							}
						}
					},
						getString(R.string.action_cancel), null);
				break;
				
			case R.id.stop_kill:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要停止该终端灭菌[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							// The sterilisation items use buildSterilizeCommand, not
							// buildLightCommand.
							if(DeviceUtils.buildSterilizeCommand(device, false, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","停止灭菌",
										device.getDevid());
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;
					
			case R.id.start_kill:
				
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要启动该终端灭菌[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildSterilizeCommand(device, true, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","启动灭菌",
										device.getDevid());
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;

			case R.id.stop_stir:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要停止该终端搅拌[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildStirCommand(device, false, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","停止搅拌",
										device.getDevid());
							}
						}
					},
						getString(R.string.action_cancel), null);
				break;
				
			case R.id.start_stir:
				DialogUtils.showTwoButtonDialog(DetailsActivity.this, "终端操作提醒","确认要启动该终端搅拌[" + device.getDevname() + "]吗?",
					getString(R.string.action_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> param = new HashMap<String, String>();
							if(DeviceUtils.buildStirCommand(device, true, param)) {
								sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\""
										+ device.getDevid() + "\",\"data\":\""
										+ param.get("data") + "\",\"datasize\":\"" + param.get("size") + "\"}","启动搅拌",
										device.getDevid());
							}
						}
					},
					getString(R.string.action_cancel), null);
				break;
				
			// The settings screens are started with the devid bundle and get no reply back here.
			case R.id.set_zqds:
				Intent inext = new Intent(this, SetZqDsActivity.class);
				inext.putExtras(bundle);
				startActivity(inext);
				break;
				
			case R.id.set_data:
				Intent ie = new Intent(this, SetdataActivity.class);
				ie.putExtras(bundle);
				startActivity(ie);
				break;
				
			case R.id.set_mode:
				Intent iSetMode = new Intent(this, SetModeActivity.class);
				iSetMode.putExtras(bundle);
				startActivity(iSetMode);
				break;

			// The toolbar's up button closes the activity, like the left floating button.
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			String devid = bundle.getString("device_id");
			if(devid != null) {
				for(int i=0; i< H5MainActivity.devices.size(); i++) {
					if(devid.equals(H5MainActivity.devices.get(i).getDevid())) {
						viewPager.setCurrentItem(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Copies the newest stored DeviceStatus into the matching Device and redraws its page. It
	 * looks the status up by the device's numeric id, not by devid, and a devid of one character
	 * or less is ignored.
	 */
	public class DeviceStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String devid = intent.getExtras().getString("device_id");
			if(devid != null && devid.length()> 1) {
				Device device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
				Log.d(logTag,"设置最新报警数据device:" + devid + " " + device + " id=" + (device != null ? String.valueOf(device.getId()) : "null"));
				if(device != null) {
					DeviceStatus status = DeviceUtils.findLatestDeviceStatus(String.valueOf(device.getId()));
					Log.d(logTag,"设置最新报警数据ds:" + devid + " " + status);
					if(status != null) {
						device.setCurrentDeviceStatus(status);
						DeviceFragment fragment = pagerAdapter.getFragment(device);
						if(fragment != null) {
							fragment.setUpdated(true);
							pagerAdapter.notifyDataSetChanged();
						}
						Log.d(logTag,"设置最新报警数据UT:" + status.getUT());
					}
				}
			}
		}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a device fragment for each section.
	 */
	public class DevicePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Two indexes of the same fragments, by page position and by Device. getItem overwrites
		 * both on each call, and getFragment reads only the Device map, relying on Device's equals
		 * and hashCode.
		 */
		Map<Integer,DeviceFragment> fragmentsByPosition = new HashMap<Integer,DeviceFragment>();
		Map<Device,DeviceFragment> fragmentsByDevice = new HashMap<Device,DeviceFragment>();

		public DevicePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public DeviceFragment getFragment(Device d) {
			return fragmentsByDevice.get(d);
		}

		@Override
		public Fragment getItem(int position) {
			
			// A device with no status yet gets fresh data requested the first time its page is
			// built.
			Device device = H5MainActivity.devices.get(position);
			if(device.getCurrentDeviceStatus() == null){
				refreshDevice(device);
			}
			DeviceFragment df = DeviceFragment.newInstance(position);
			
			fragmentsByPosition.put(position,df);
			fragmentsByDevice.put(device,df);
			
			// Returns the fragment just stored under this position.
			return fragmentsByPosition.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for a fragment marked updated makes the pager drop and re-add that
			// page after notifyDataSetChanged. Unmarked fragments stay as they are.
			DeviceFragment df = (DeviceFragment) object;
			if (df == null) {
				return POSITION_NONE;
			}
			
			if(df.updated) {
				return POSITION_NONE;
			}
			return POSITION_UNCHANGED;
		}

		@Override
		public int getCount() {
			// The count follows the size of the shared list on each call, so removing a device
			// changes the page count.
			return H5MainActivity.devices.size();
		}
	}

	/**
	 * A fragment showing the details of the device at one pager position.
	 */
	public static class DeviceFragment extends Fragment {

		/**
		 * Set from the "section_number" argument in onCreateView. onCreateOptionsMenu reads it, so
		 * it relies on onCreateView having run first and otherwise sees the default 0.
		 */
		int position;

		/**
		 * Set by setUpdated and read by getItemPosition to decide whether the page is rebuilt.
		 */
		boolean updated = false;

		/**
		 * The position goes into the arguments bundle, which Android keeps when it re-creates the
		 * fragment.
		 */
		public static DeviceFragment newInstance(int sectionNumber) {
			DeviceFragment fragment = new DeviceFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public DeviceFragment() {
		}

		public void setUpdated(boolean u) {
			updated = u;
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu,inflater);
			for(int i = 0; i < menu.size() ; i++) {
				if(menu.getItem(i).getTitle().toString().startsWith("启动") ||
						menu.getItem(i).getTitle().toString().startsWith("停止")) {
					menu.getItem(i).setVisible(false);
					menu.getItem(i).setEnabled(false);	
				}
			}
			
			Device device = H5MainActivity.devices.get(position);
			
			if(device != null) {
				// Writes the device name, in parentheses, into the activity's title view.
				TextView titleTV = getActivity().findViewById(R.id.title);
				
				titleTV.setText("( " + device.getDevname()+ " )");
				
				// A device whose type name is 未知 keeps only the items whose title starts with
				// 删除设备.
				if(device.getDeviceTypeName().equals("未知")) {
					for(int i =0;i < menu.size(); i++) {
						if(!menu.getItem(i).getTitle().toString().startsWith("删除设备")) {
							menu.getItem(i).setVisible(false);
							menu.getItem(i).setEnabled(false);
						}
					}
				} else {
					
					// The 设定周期段数 item is shown or hidden depending on supportsSchedule, using the
					// first item with that title.
					if(DeviceUtils.supportsSchedule(device)) {
						Log.d(logTag, "支持周期段数菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定周期段数")) {
								menu.getItem(i).setVisible(true);
								menu.getItem(i).setEnabled(true);
								break;
							}
						}		
					} else {
						Log.d(logTag, "不支持周期段数菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定周期段数")) {
								menu.getItem(i).setVisible(false);
								menu.getItem(i).setEnabled(false);
								break;
							}
						}
					}

					// The 设定模式 item follows supportsCycleMode in the same way.
					if(DeviceUtils.supportsCycleMode(device)) {
						Log.d(logTag, "支持模式菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定模式")) {
								menu.getItem(i).setVisible(true);
								menu.getItem(i).setEnabled(true);
								break;
							}
						}
					} else {
						Log.d(logTag, "不支持模式菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定模式")) {
								menu.getItem(i).setVisible(false);
								menu.getItem(i).setEnabled(false);
								break;
							}
						}
					}

					// The state items need a current status. For each field, "0" shows the start
					// item and "1" the stop item, and any other value leaves both hidden. For
					// example, RS "0" shows 启动设备.
					if(device.getCurrentDeviceStatus() != null) {
						if("0".equals(device.getCurrentDeviceStatus().getRS())) {
							for(int i =0;i < menu.size(); i++) {
								if(menu.getItem(i).getTitle().equals("启动设备")) {
									menu.getItem(i).setVisible(true);
									menu.getItem(i).setEnabled(true);
									break;
								}
							}
						} else if("1".equals(device.getCurrentDeviceStatus().getRS())) {
							// Stop device is offered only where supportsStop holds. Start device needs
							// no such check.
							if(DeviceUtils.supportsStop(device)) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("停止设备")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							}
						}
						if(DeviceUtils.supportsLight(device)) {
							Log.d(logTag, "支持照明输出菜单:");
							if("0".equals(device.getCurrentDeviceStatus().getLO())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("启动照明")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							} else if("1".equals(device.getCurrentDeviceStatus().getLO())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("停止照明")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							}
						}
						if(DeviceUtils.supportsSterilization(device)) {
							Log.d(logTag, "支持灭菌输出菜单:");
							if("0".equals(device.getCurrentDeviceStatus().getSTO())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("启动灭菌")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							} else if("1".equals(device.getCurrentDeviceStatus().getSTO())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("停止灭菌")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							}
						}
						
						// Both the loop and the stir items depend on isLowTempModel, and each
						// reads its own status field.
						if(DeviceUtils.isLowTempModel(device)) {
							Log.d(logTag, "支持循环输出菜单:");
							if("0".equals(device.getCurrentDeviceStatus().getLoop())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("启动循环")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							} else if("1".equals(device.getCurrentDeviceStatus().getLoop())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("停止循环")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							}
						}
						
						if(DeviceUtils.isLowTempModel(device)) {
							Log.d(logTag, "支持搅拌输出菜单:");
							if("0".equals(device.getCurrentDeviceStatus().getStir())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("启动搅拌")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							} else if("1".equals(device.getCurrentDeviceStatus().getStir())) {
								for(int i =0;i < menu.size(); i++) {
									if(menu.getItem(i).getTitle().equals("停止搅拌")) {
										menu.getItem(i).setVisible(true);
										menu.getItem(i).setEnabled(true);
										break;
									}
								}
							}
						}
					}

					// The appointment item depends only on supportsMixingMode, whether or not a
					// status is present.
					if(DeviceUtils.supportsMixingMode(device)) {
						Log.d(logTag, "支持预约时间菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定预约时间")) {
								menu.getItem(i).setVisible(true);
								menu.getItem(i).setEnabled(true);
								break;
							}
						}
					} else {
						Log.d(logTag, "不支持预约时间菜单:");
						for(int i =0;i < menu.size(); i++) {
							if(menu.getItem(i).getTitle().equals("设定预约时间")) {
								menu.getItem(i).setVisible(false);
								menu.getItem(i).setEnabled(false);
								break;
							}
						}
					}
				}

			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_details, container, false);
			
			// The position is read here before any view is filled, and onCreateOptionsMenu uses it
			// later.
			position = getArguments().getInt("section_number");
			// With an empty list the layout is returned unfilled.
			if(H5MainActivity.devices.size() > 0) {
				Device d = H5MainActivity.devices.get(position);
	
				TextView tv = rootView.findViewById(R.id.device_name1);
	
				tv.setText("[ "+d.getDevcode()+" ]");
	
				tv = rootView.findViewById(R.id.device_name2);
	
				tv.setText("[ "+d.getDevid()+" ]");
	
				tv = rootView.findViewById(R.id.device_address1);
				tv.setText("[ "+d.getStationnum() + " ]");
	
				tv = rootView.findViewById(R.id.device_address2);
				// A devstate of "0" is shown in green, and every other value in red.
				if ("0".equals(d.getDevstate())) {
					tv.setText(Html.fromHtml("[ <font color='#00FF00'>"+d.getDevstateText(null) + "</font> ]", Html.FROM_HTML_MODE_LEGACY));
				} else {
					tv.setText(Html.fromHtml("[ <font color='#FF0000'>"+d.getDevstateText(null) + "</font> ]", Html.FROM_HTML_MODE_LEGACY));
				}
				// DeviceUtils fills the remaining fields of the layout from the device.
				DeviceUtils.fillDeviceView(getActivity(), rootView, d);

			}
			// This makes Android call this fragment's onCreateOptionsMenu, which adjusts the items
			// for its device.
			setHasOptionsMenu(true);
			return rootView;
		}
	}
}
