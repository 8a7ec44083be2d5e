/*
 * Lists the stored readings of one device in a five-column list and lets the user pick a date
 * range. onCreate resolves the device from the devid extra, sets a default window of the last two
 * hours, and calls loadData. loadData turns DeviceUtils query results into row maps in dataList,
 * which backs the SimpleAdapter. When the first query finds nothing, loadData sends an HDataT
 * request to the device. onRequestResult handles the answers, storing parsed rows for one request
 * type, and calls reload, which reruns loadData through the handler. The floating button opens a
 * dialog that replaces startDate and endDate and then reloads.
 */
package com.obmenex.devicemanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.SimpleAdapter;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据明细页面
 */
public class HistoryDataActivity extends BaseActivity {
    private static String TAG = "HistoryDataActivity";
    private SimpleAdapter adapter;
    /**
     * Cleared by the first empty query, so at most one device request is sent per activity
     * instance.
     */
    private boolean firstLoad = true;

    /**
     * Backs the adapter directly. loadData clears and refills this same list and then notifies the
     * adapter, so the field must not be reassigned.
     */
    private List<HashMap<String, Object>> dataList = new ArrayList<>();
    private long deviceId;
    private Device device;
    private String devId;
    /**
     * The query window: set in onCreate to end at the current time, and by the date dialog to
     * whole days.
     */
    private Date startDate, endDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_data_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fabRight = findViewById(R.id.fab_right);
        fabRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });


        MyListView myListView = this.findViewById(R.id.listView);
        Bundle bundle = this.getIntent().getExtras();
        deviceId = bundle.getLong("id");

        endDate = AppLog.now();
        // endDate comes from AppLog.now, and startDate is that time offset by -2 in the
        // hour-of-day field.
        startDate = AppLog.addDate(endDate, -2, Calendar.HOUR_OF_DAY);
        devId = bundle.getString("devid");
        if (devId != null && devId.length() > 0) {
            device = DeviceUtils.findDevice(H5MainActivity.devices, devId);
            if (device != null) {
                setTitle("[" + device.getDevname() + "] " + getString(R.string.data_history));
            }
        }



        // loadData runs before the adapter exists, which is why it checks adapter for null before
        // notifying. The adapter is then built over the already filled dataList.
        loadData();
        // Each row map's disdata keys are bound in order to the five TextViews of the item layout.
        adapter = new SimpleAdapter(this, dataList,// 需要绑定的数据
                R.layout.history_data_item,// 定义一个模板资源文件
                new String[]{"disdata1", "disdata2", "disdata3", "disdata4", "disdata5"},// 设置动态数组与数据适配器的对应关系
                new int[]{R.id.disdata1, R.id.disdata2, R.id.disdata3, R.id.disdata4, R.id.disdata5});
        myListView.setAdapter(adapter);

    }

    /**
     * Created while the activity is constructed, so posted runnables run on the thread's looper
     * that built it.
     */
    private Handler handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return true;
    }


    /**
     * Takes a View in the shape of a click handler, but every caller in this class passes null.
     * loadData is posted with a 100 ms delay instead of running inline, so it runs after the
     * current callback returns.
     */
    public void reload(View view) {
        handler.postDelayed(new Runnable() {
            public void run() {
                loadData();
            }
        }, 100L);
    }


    /**
     * Loads stored rows for startDate..endDate into dataList, but only when a device with a
     * positive id was resolved.
     */
    private void loadData() {
        if (null == device || device.getId() <= 0) {
            return;
        }
        // Both ends are formatted as yyyy-MM-dd HH:mm:ss, the same form sent as begintime and
        // endtime in the device request below.
        String startTime = AppLog.formatDate(startDate, "yyyy-MM-dd HH:mm:ss");
        String endTime = AppLog.formatDate(endDate, "yyyy-MM-dd HH:mm:ss");
        List<DeviceData> datas = DeviceUtils.searchDeviceData(deviceId, startTime, endTime);
        Log.i(TAG, "startTime:" + startTime + " endTime:" + endTime + " 数据: " + datas.size());
        if (datas != null && datas.size() > 0) {
            dataList.clear();

            for (DeviceData data : datas) {
                HashMap<String, Object> map = new HashMap<String, Object>();// 存放一行
                // Column mapping: disdata1 holds TV, disdata2 TSV, disdata3 TL, disdata4 RTS, and
                // disdata5 the UT time formatted by DeviceUtils.dateFormat. The id value is stored
                // but is not bound to any view.
                map.put("id", data.getId());
                map.put("disdata1", data.getTV());
                map.put("disdata2", data.getTSV());
                map.put("disdata3", data.getTL());
                map.put("disdata4", data.getRTS());
                map.put("disdata5", DeviceUtils.dateFormat.format(data.getUT()));
                dataList.add(map);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Only the first empty result sends the HDataT request, with a 1000 ms timeout. Later
            // empty results, including reloads after the answer arrives, only show the placeholder
            // row.
            if (firstLoad) {
                Log.i(TAG, "try to get data from:" + startTime + " to endTime:" + endTime);
                String content = "{\"msgtype\":\"HDataT\",\"devcode\":\"" + this.device.getDevcode() + "\",\"usrid\":\"" + this.session.getUserId()
                        + "\",\"devid\":\"" + this.device.getDevid() + "\",\"begintime\":\"" + startTime + "\",\"endtime\":\"" + endTime + "\"}";
                sendRequestWithTimeout(content, this.getString(R.string.get_data, this.getString(R.string.zip_data)), this.device.getDevid(), 1000L);
                firstLoad = false;
            }
            // A single placeholder row, with id 0 and the no_data text in the second column,
            // replaces any earlier rows.
            dataList.clear();
            HashMap<String, Object> map = new HashMap<String, Object>();// 存放一行
            map.put("id", 0);
            map.put("disdata1", "");
            map.put("disdata2", getString(R.string.no_data));
            map.put("disdata3", "");
            map.put("disdata4", "");
            map.put("disdata5", "");
            dataList.add(map);
            if (adapter != null) adapter.notifyDataSetChanged();

        }


    }

    /**
     * Opens a dialog with two date pickers preset to the days of the current startDate and
     * endDate.
     */
    private void showDatePicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewDialog = inflater.inflate(R.layout.dialog_date, null);
        final DatePicker startPicker = viewDialog.findViewById(R.id.st);
        final DatePicker endPicker = viewDialog.findViewById(R.id.et);

        Calendar cl = Calendar.getInstance();
        cl.setTime(startDate);
        startPicker.updateDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        cl.setTime(endDate);
        endPicker.updateDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_time));// 设置标题
        builder.setView(viewDialog);// 设置显示的View对象
//设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类里的一个内部接口

        builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar c1 = Calendar.getInstance();
                // The chosen start day begins at 00:00:00 and the end day ends at 23:59:59, so
                // picking the same day twice covers that whole day. One Calendar serves both, and
                // startDate has already taken its own Date before the second set call.
                c1.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(), 0, 0, 0);
                startDate = c1.getTime();

                c1.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth(), 23, 59, 59);
                endDate = c1.getTime();
                reload(null);
            }

        });
//设置取消按钮
        builder.setNegativeButton(getString(R.string.action_cancel), null);

//创建一个AlertDialog对象
        AlertDialog dialog = builder.create();

//  最后别忘记了显示对话框
        dialog.show();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }


    /**
     * Acts only on successful responses longer than one character that are not the text null. The
     * request type string then decides the handling.
     */
    @Override
    public void onRequestResult(boolean success, String requestType, String responseStr, String devid) {
        if (success) {
            Log.d(TAG, requestType + " " + responseStr + " " + devid);
            if (responseStr != null && responseStr.length() > 1 && !"null".equals(responseStr)) {
                // Each JSON object is parsed against the device found by devid. count is the
                // number of objects and sCount the number accepted, so 10 objects with 7 accepted
                // are reported as 10 and 7. An exception on one object is logged and the loop
                // continues, and the list reloads only when sCount is above zero.
                if (this.getString(R.string.get_data, this.getString(R.string.display_data)).equals(requestType)) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(responseStr);
                    } catch (Exception e) {
                        Log.e(TAG, "returnCall 转换 JSONArray 错误: " + e.getMessage());
                    }

                    if (jsonArray == null || jsonArray.length() <= 0) {
                        return;
                    }
                    int len = jsonArray.length();

                    long count = len;
                    long sCount = 0;
                    Device currentDevice = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                    for (int i = 0; i < len; i++) {
                        try {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            if (DeviceUtils.parseHistoryData(obj, currentDevice)) {
                                sCount++;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "returnCall错误: " + e.getMessage());
                        }
                    }
                    if (sCount > 0) {
                        showNotification(this.getString(R.string.successfully, requestType), this.getString(R.string.get_data_count, count, sCount), currentDevice);
                        reload(null);
                    }
                } else if (this.getString(R.string.get_data, this.getString(R.string.zip_data)).equals(requestType)) {
                    // For the zip_data type, which is the type the request in loadData uses, the
                    // response text becomes the notification body when the device is known. The
                    // list reloads either way.
                    Device currentDevice = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                    if (null != currentDevice) {
                        showNotification(this.getString(R.string.successfully, requestType), responseStr, currentDevice);
                    }
                    reload(null);

                }

            }
        } else {
            // On failure, a response containing the empty-data marker text opens a dialog whose
            // confirm button reopens the date picker. Other failures do nothing.
            if (responseStr != null && responseStr.indexOf("数据为空") >= 0) {
                DialogUtils.showTwoButtonDialog(this, getString(R.string.empty_data), getString(R.string.reselect), getString(R.string.action_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showDatePicker();
                    }
                }, getString(R.string.action_cancel), null);

            }
        }

    }
}
