/*
 * Shows one device's live details in a WebView page loaded from the app's assets, and lets the
 * user act on that device. The page calls back into this activity through a JavaScript bridge,
 * both to fetch HTML fragments (menu, buttons, info, parameters, status) and to trigger menu
 * actions. The device is picked from H5MainActivity.devices by the "device_id" extra. Real-time,
 * status and configuration requests go out through sendRequest, both at start-up and from a
 * background loop driven by secondsSinceRefresh. Replies come back in onRequestResult and status
 * broadcasts in StatusReceiver; both update the device objects and then call the page's callJS('')
 * so it re-reads the fragments. The fields device, secondsSinceRefresh and downloadData are shared
 * by the UI thread, the refresh loop and bridge calls.
 */
package com.obmenex.devicemanagement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.devicemanagement.filter.NumberRangeFilter;
import com.obmenex.devicemanagement.service.MsgService;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.FormUtils;
import com.obmenex.util.datepicker.DateRangePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

@SuppressLint("JavascriptInterface")
public class H5DetailsActivity extends BaseActivity {
    /**
     * Tag used for every Log call in this class.
     */
    private static String logTag = "H5DetailsActivity";

    /** 设备 **/
    private Device device = null;

    /**
     * The single page view for this screen. It is created from the layout in onCreate and detached
     * and destroyed in onDestroy.
     */
    private WebView webView = null;
    private ChromeClient chromeClient = null;
    String cacheDir = "cache";

    public static String appId = "obmenex";

    /** 自动刷新 **/
    private static Thread refreshThread = null;
    /**
     * Polled by RefreshTask on its own thread, hence volatile. Setting it false ends the loop at
     * the next check, which comes after the current 5-second sleep finishes.
     */
    private volatile boolean running = true;
    /**
     * Counts seconds in steps of 5, added by the refresh loop. It is reset to 0 after every
     * real-data request, manual refresh or download, and compared against device.getInterval().
     * With an interval of 60, a request goes out on the twelfth tick after a reset.
     */
    private long secondsSinceRefresh = 0;

    /** 日期选择器 **/
    private DateRangePickerDialog dateRangePicker;

    /** 接收状态 **/
    private StatusReceiver statusReceiver;

    /** 是否正在下载 **/
    private boolean downloadData = false;

    /**
     * Builds the full-screen WebView and its bridge, resolves the device from the "device_id"
     * extra, and fires the first data requests. It then starts the shared refresh loop if none is
     * running and loads the detail page. If no device matches, it sends the user to the login
     * screen with the id passed along.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls have to stay
        // ahead of the layout inflation below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_h5login);

        //webView
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
        }

        webView = this.findViewById(R.id.webView);

        // Decides where each navigation goes. Bundled asset pages stay inside this WebView; every
        // other URL is handed to the system as an ACTION_VIEW intent.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs accepted by isAppAssetUrl are loaded here. Returning true in both
                // branches means the WebView never follows a non-asset link by itself.
                if (isAppAssetUrl(url)) {
                    view.loadUrl(url);
                    return true;   //应用内页面在当前WebView中打开，否则会跳转第三方浏览器
                }
                try {
                    // Opens the URL in whichever app handles it. If none does, the exception is
                    // logged below and the user sees nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    Log.e(logTag, "open url error: " + ex.getMessage());
                }
                return true;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                // Returning null lets the WebView fetch every resource in its normal way; no
                // response is substituted.
                return null;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any finished page whose URL contains "video" gets its videoAutoPlay() function
                // called. That function has to be defined by the page itself.
                if(url.contains("video")){
                    webView.loadUrl("javascript:videoAutoPlay();");
                }
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Clearing history on every visit keeps the WebView's back list empty, so back
                // navigation is never handled by stepping through earlier pages.
                view.clearHistory();
            }
        });
        chromeClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        // DOM storage, app cache, database and file access are all enabled here. JavaScript must
        // be on for the bridge and for the "javascript:" URLs this class loads.
        webView.getSettings().setDomStorageEnabled(true);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.getSettings().setBuiltInZoomControls(true);

        // File access stays on so asset pages can load. However, scripts from file URLs may not
        // read other file URLs or reach other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setFocusable(true);

        //JavaScript call Java
        webView.addJavascriptInterface(this, "mydetail");


        //接受参数
        Intent it = this.getIntent();
        // Extras can be null when the activity is started without any. In that case found stays
        // false and the login screen is opened.
        Bundle bundle = it.getExtras();

        boolean found = false;
        String devid = null;
        if(null!=bundle){
            devid = bundle.getString("device_id");
            if(devid!=null){
                // Linear search of the shared device list by devid; the first match wins.
                // refreshData runs right away, so its replies can arrive before the page has
                // finished loading.
                for(int i=0;i<H5MainActivity.devices.size();i++){
                    if(devid.equals(H5MainActivity.devices.get(i).getDevid())){
                        device = H5MainActivity.devices.get(i);
                        refreshData();
                        found = true;
                        break;
                    }
                }
            }
        }

        // Reached when there are no extras, no "device_id", or no device with that id in the
        // shared list. The id is forwarded only when one was given.
        if(!found){
            Intent itLogin = new Intent(this, H5LoginActivity.class);
            if(devid!=null)
                itLogin.putExtra("device_id",devid);
            H5DetailsActivity.this.startActivity(itLogin);
            this.finish();
        }

        // refreshThread is static, so at most one loop is started across instances of this screen.
        // A new loop starts only after onDestroy has cleared the field.
        if(null==refreshThread){
            refreshThread = new Thread(new RefreshTask());
            // running is set true before start so a loop started after an earlier instance was
            // destroyed does not exit on its first check.
            running = true;
            refreshThread.start();
        }
        // The picker has to exist before any bridge call reaches case 20 in clickMenu, which uses
        // dateRangePicker.
        initDatePicker();
        // Goes through loadUrl, which posts the load to the UI thread.
        loadUrl("file:///android_asset/obmenex/detail.html");
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy(), so no layout still holds a
        // destroyed view.
        if (null != webView) {

            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();

        // Clearing running lets the loop finish after its current sleep, up to 5 seconds later.
        // Nulling the static field lets the next instance start a fresh loop.
        if(null!=refreshThread){
            running = false;
            refreshThread = null;
        }
        // onStop normally unregisters the receiver first. The null check keeps this from
        // unregistering twice, which Android rejects with an IllegalArgumentException.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        dateRangePicker.release();
    }

    /**
     * Handles a new intent delivered to this instance. If the "device_id" matches a device in the
     * shared list, that device becomes the shown one, the page reloads and fresh data is
     * requested. An unknown id leaves the current device and page untouched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls see the newest intent rather than the one that
        // created the activity.
        this.setIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle!=null){
            String devid = bundle.getString("device_id");
            if(devid!=null) {
                Log.d(logTag,"onNewIntent devid:" + devid);
                for (int i = 0; i < H5MainActivity.devices.size(); i++) {
                    if (devid.equals(H5MainActivity.devices.get(i).getDevid())) {

                        device = H5MainActivity.devices.get(i);
                        loadUrl("file:///android_asset/obmenex/detail.html");
                        refreshData();
                        Log.d(logTag,"onNewIntent found");
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The receiver is registered here and unregistered in onStop. Service broadcasts with this
     * action are therefore handled only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        statusReceiver = new StatusReceiver();
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("com.obmenex.devicemanagement.service.MsgService");
        registerReceiver(statusReceiver, itFilter);
    }

    @Override
    protected void onStop() {
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        super.onStop();
    }

    /**
     * 初始化日期选择器
     */
    private void initDatePicker() {
        // The picker opens on a half-hour window starting now in "yyyy-MM-dd HH:mm" form. For
        // example, a start at 08:45 gives an end at 09:15.
        String beginTime= AppLog.formatNow("yyyy-MM-dd HH:mm");
        String endTime = AppLog.addMinutes(beginTime,"yyyy-MM-dd HH:mm",30,"yyyy-MM-dd HH:mm");

        // When a time is chosen, DeviceUtils.buildTimeSetCommand fills data with the keys "data"
        // and "size". A WriteData request is sent only if it returns true. Its label is
        // set_parameter formatted with appointment_device, which onRequestResult recognises and
        // answers with a send-success dialog.
        dateRangePicker = new DateRangePickerDialog(this, new DateRangePickerDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long time) {
                Map<String,String> data = new HashMap<String,String>();
                if(DeviceUtils.buildTimeSetCommand(device,time,data)){
                    sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                            + "\",\"datasize\":\"" + data.get("size") + "\"}"
                            ,getString(R.string.set_parameter,getString(R.string.appointment_device)),device.getDevid());
                }
            }
        }, beginTime, endTime);
        dateRangePicker.enableStartDate(true);
        dateRangePicker.enableEndDate(true);
        dateRangePicker.enableTime(true);
        dateRangePicker.enableConfirm(true);
    }

    /**
     下载数据
     */
    private void showDownloadDialog(){
        // The same guard is used by the other menu actions. It blocks the action when there is no
        // device or devid, the session is logged out, or the device type name equals the literal
        // checked throughout this class.
        if(null==device || null==device.getDevid() || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
                DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.display_data)),getString(R.string.not_supported), "OK", null);
            return;
        }
        // Only one download at a time. The flag is set when a request goes out and cleared in
        // onRequestResult when a reply carrying the zip or display label arrives.
        if(downloadData){
            DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.download_data)),getString(R.string.downloading), "OK", null);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(H5DetailsActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_date, null);

        final DatePicker dpStartView = dialogView.findViewById(R.id.st);
        final DatePicker dpEndView = dialogView.findViewById(R.id.et);

        // Moves the start picker to the first day of its current month. The end picker keeps its
        // initial date, so the default range runs from the start of the month to today.
        dpStartView.updateDate(dpStartView.getYear(),dpStartView.getMonth(),1);
        AlertDialog.Builder builder = new AlertDialog.Builder(H5DetailsActivity.this);
        builder.setTitle(getString(R.string.select_time));
        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // DatePicker months are zero-based, so 1 is added. Month and day are zero-padded:
                // month index 2 with day 5 becomes "-03-05", and the start gets " 00:00:00".
                int mon = dpStartView.getMonth()+1;
                String startTime = "" + dpStartView.getYear() + "-" + ( mon < 10 ? "0" + mon : mon) + "-" + (dpStartView.getDayOfMonth() < 10 ? "0" + dpStartView.getDayOfMonth() : dpStartView.getDayOfMonth()) + " 00:00:00";

                mon = dpEndView.getMonth()+1;
                // The end string uses 23:59:59 so the whole end day is included in the request.
                String endTime = "" + dpEndView.getYear() + "-" + ( mon < 10 ? "0" + mon : mon) + "-" + (dpEndView.getDayOfMonth() < 10 ? "0" + dpEndView.getDayOfMonth() : dpEndView.getDayOfMonth()) + " 23:59:59";

                // Both calendars sit at midnight of their picked days. They are used only for the
                // order check and the timeout below, not for the strings sent.
                Calendar calendarSt = new GregorianCalendar( dpStartView.getYear(), dpStartView.getMonth(), dpStartView.getDayOfMonth());
                Calendar calendarEt = new GregorianCalendar( dpEndView.getYear(), dpEndView.getMonth(), dpEndView.getDayOfMonth());


                // Extra timeout grows with the range length. Multiplying by 10 before dividing
                // keeps integer precision. A span of 86,400,000 gives 10*86,400,000/24/36 =
                // 1,000,000. A same-day range gives 0, so the total timeout passed below is just
                // 1000.
                long rangeTimeout = 10*AppLog.diffMillis(calendarSt.getTime(),calendarEt.getTime())/24/36;

                // Equal days are accepted. A start later than the end sends nothing and shows the
                // date error dialog instead.
                if(calendarSt.getTimeInMillis()<=calendarEt.getTimeInMillis()){
                    // The label get_data formatted with zip_data is what onRequestResult uses to
                    // show the result, post a notification and clear downloadData.
                    sendRequestWithTimeout("{\"msgtype\":\"HDataT\",\"devcode\":\""+ device.getDevcode() + "\",\"usrid\":\""+ session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\",\"begintime\":\""
                            + startTime + "\",\"endtime\":\"" + endTime + "\"}",getString(R.string.get_data,getString(R.string.zip_data)),device.getDevid(),1000+rangeTimeout);
                    // Resetting the counter keeps the periodic real-data request from firing right
                    // after the download request.
                    secondsSinceRefresh = 0;
                    downloadData = true;
                } else {
                    DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.display_data)),getString(R.string.date_input_error), "OK", null);
                }

            }
        });

        builder.setNegativeButton(getString(R.string.action_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     历史数据
     */
    private void openHistory(){
        // Opens HistoryDataActivity with extras "id", "devid", "startTime" and "endTime". The
        // window starts at the -2 day offset from formatDayOffset and ends now. It uses the same
        // guard as the download dialog.
        if(null==device || null==device.getDevid() || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
            DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.display_data)),getString(R.string.not_supported), "OK", null);
            return;
        }

        String startTime = AppLog.formatDayOffset(null,-2,"yyyy-MM-dd HH:mm:ss");

        String endTime = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

        Intent itShowData = new Intent(H5DetailsActivity.this, HistoryDataActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", device.getId());
        bundle.putString("devid",device.getDevid());
        bundle.putString("startTime", startTime);
        bundle.putString("endTime", endTime);
        itShowData.putExtras(bundle);
        H5DetailsActivity.this.startActivity(itShowData);
    }
    /**
     警告数据
     */
    private void openWarnData(){
        // Same guard, window and extras as openHistory, but opens WarnDataActivity. A refusal
        // shows the display_warndata title instead.
        if(null==device || null==device.getDevid() || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
            DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.display_warndata)),getString(R.string.not_supported), "OK", null);
            return;
        }

        String startTime = AppLog.formatDayOffset(null,-2,"yyyy-MM-dd HH:mm:ss");

        String endTime = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

        Intent itShowData = new Intent(H5DetailsActivity.this, WarnDataActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", device.getId());
        bundle.putString("devid",device.getDevid());
        bundle.putString("startTime", startTime);
        bundle.putString("endTime", endTime);
        itShowData.putExtras(bundle);
        H5DetailsActivity.this.startActivity(itShowData);
    }

    /**
     实时曲线
     */
    private void openRealtime(){
        // Same guard, window and extras as openHistory, but opens RealTimeActivity. A refusal
        // shows the button_realline title.
        if(null==device || null==device.getDevid() || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
            DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.failed,getString(R.string.button_realline)),getString(R.string.not_supported), "OK", null);
            return;
        }

        String startTime = AppLog.formatDayOffset(null,-2,"yyyy-MM-dd HH:mm:ss");

        String endTime = AppLog.formatNow("yyyy-MM-dd HH:mm:ss");

        Intent itShowData = new Intent(H5DetailsActivity.this, RealTimeActivity.class);

        Bundle bundle = new Bundle();
        bundle.putLong("id", device.getId());
        bundle.putString("devid",device.getDevid());
        bundle.putString("startTime", startTime);
        bundle.putString("endTime", endTime);

        itShowData.putExtras(bundle);
        H5DetailsActivity.this.startActivity(itShowData);
    }

    /**
     显示设置刷新时间间输入框
     */
    private void showIntervalDialog(){
        // Unlike the other actions, a failed guard here returns silently without showing a dialog.
        if(null==device || null==device.getDevid() || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        View dialogView = inflater.inflate(R.layout.dialog_time, null);

        final EditText time = dialogView.findViewById(R.id.time);

        // Restricts typed input with a NumberRangeFilter bounded by "0" and "9999".
        time.setFilters(new InputFilter[]{new NumberRangeFilter("0", "9999")});

        // Pre-fills the current interval, or 60 when the stored interval is 0 or negative.
        time.setText(device.getInterval()>0?String.valueOf(device.getInterval()):"60");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.input_refresh_time));
        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty or non-numeric entry leaves interval at 0, which fails the check below,
                // so nothing is saved.
                int interval = 0;
                try {
                    interval = Integer.parseInt(time.getText().toString());
                } catch (Exception ex) {
                    AppLog.logError(ex);
                }

                // Saves only values of 5 or more that differ from the current one. Entering 3 is
                // ignored, and so is entering 60 when the interval is already 60.
                if (interval>4 && interval!= device.getInterval()) {

                    device.setInterval(interval);
                    // The new interval is persisted, and MsgService is started with a "reload"
                    // extra carrying the user id. The refresh loop compares against the new value
                    // from its next tick on.
                    DeviceUtils.saveDevice(device);

                    Intent it = new Intent(H5DetailsActivity.this, MsgService.class);
                    it.putExtra("reload",session.getUserId());
                    startService(it);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.action_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     自动刷新线程
     */
    class RefreshTask implements Runnable{
        public RefreshTask() {
        }

        /**
         * Every 5 seconds the loop adds 5 to the counter, then skips the tick if there is no
         * usable device or session. Once the counter reaches the device interval it sends a
         * real-data request and resets. An interval of 30 sends every sixth tick; an interval of 0
         * sends on every tick. Any exception, including an interrupted sleep, is logged and the
         * loop keeps going while running is true.
         */
        @Override
        public void run() {

            while(running) {
                try {
                    Thread.sleep(5000);
                    secondsSinceRefresh = secondsSinceRefresh + 5;
                    // The counter still grows during skipped ticks. If it has already passed the
                    // interval, the first usable tick sends immediately.
                    if (null == device || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")) {
                        continue;
                    }

                    if (secondsSinceRefresh >= device.getInterval()) {
                        sendRequest("{\"msgtype\":\"" + device.getDevcode() + "R\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",getString(R.string.get_data,getString(R.string.real_data)),device.getDevid());
                        secondsSinceRefresh = 0;
                    }
                }catch (Exception ex){
                    AppLog.logError(ex);
                }
            }
        }
    }


    private static boolean isAppAssetUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme())
                && (uri.getAuthority() == null || uri.getAuthority().isEmpty())
                && path != null && path.startsWith("/android_asset/") && !path.contains("..");
    }

    /**
     加载Url
     * @param url
     */
    public void loadUrl(final String url){
        // Bridge methods and the refresh loop run off the UI thread, while the WebView must be
        // driven from it. The load is therefore always posted through runOnUiThread.
        H5DetailsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * 接收返回数据
     * @param success
     * @param type
     * @param msg
     * @param devid
     */
    @Override
    public void onRequestResult(boolean success,String type,String msg,String devid){
        // The type argument is matched against the same labels this class passes as the second
        // argument of sendRequest. That label decides whether the reply shows a dialog, raises a
        // notification, or is parsed into the device named by devid.
        if(success){
            Log.d(logTag,type + " " + msg + " " + devid);
            // A success with an empty, one-character or "null" message shows nothing. It still
            // reaches the downloadData reset and the page refresh at the end.
            if(msg==null || msg.length()<=1 || "null".equals(msg)){
            }
            else if(type.startsWith(getString(R.string.start)) || type.startsWith(getString(R.string.stop))
                    || getString(R.string.set_parameter,getString(R.string.appointment_device)).equals(type)){
                DialogUtils.showDialog(H5DetailsActivity.this,type,getString(R.string.send_successfully,type), "OK", null);
            } else if(getString(R.string.get_data,getString(R.string.zip_data)).equals(type)){
                DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.successfully, type),msg, "OK",null);
                Device currentDevice = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                if(null!=currentDevice)
                    showNotification(getString(R.string.successfully, type),msg,currentDevice);
            } else {
                // Other replies must be a JSON array. A parse failure leaves array null, which
                // leads to the "is_null" dialog below.
                JSONArray array = null;
                try {
                    array = new JSONArray(msg);
                } catch (Exception ex) {
                    Log.e(logTag, "returnCall 转换 JSONArray 错误: " + ex.getMessage());
                }

                if (array != null && array.length() > 0) {
                    int length =  array.length();
                    // The device is looked up by the reply's devid, so a reply for a device other
                    // than the shown one updates that device.
                    Device currentDevice = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                    if (getString(R.string.get_data,getString(R.string.real_data)).equals(type)){
                        // Each element is parsed in its own try block, so a bad element is logged
                        // and the rest are still applied.
                        for (int i = 0; i < length; i++) {
                            try {
                                DeviceUtils.parseDeviceData(array.getJSONObject(i),currentDevice);
                            } catch (Exception ex) {
                                Log.e(logTag, "returnCall错误: " + ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    } else if (getString(R.string.get_data,getString(R.string.configuration)).equals(type)){
                        for (int i = 0; i < length; i++) {

                            try {
                                DeviceUtils.parseParamData(array.getJSONObject(i),currentDevice);
                            } catch (Exception ex) {
                                Log.e(logTag, "returnCall错误: " + ex.getMessage());
                            }
                        }
                    } else if (getString(R.string.get_data,getString(R.string.display_warndata)).equals(type)){
                        for (int i = 0; i < length; i++) {
                            try {
                                DeviceUtils.parseStatusData(array.getJSONObject(i),currentDevice);
                            } catch (Exception ex) {
                                Log.e(logTag, "returnCall错误: " + ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    } else if (getString(R.string.get_data,getString(R.string.display_data)).equals(type) || getString(R.string.get_data,getString(R.string.zip_data)).equals(type)){
                        for (int i = 0; i < length; i++) {
                            try {
                                DeviceUtils.parseHistoryData(array.getJSONObject(i),currentDevice);
                            } catch (Exception ex) {
                                Log.e(logTag, "returnCall错误: " + ex.getMessage());
                            }
                        }
                    }
                } else {
                    if(getString(R.string.get_data,getString(R.string.zip_data)).equals(type) || getString(R.string.get_data,getString(R.string.display_data)).equals(type)){

                    } else
                        DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.successfully,type),getString(R.string.is_null,type), "OK", null);
                }
            }
        } else {
            // Failures show the label and the message after it has been passed through
            // FormUtils.translate.
            DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.send_failed,type),getString(R.string.reason,FormUtils.translate(msg)), "OK", null);
        }

        // Cleared on success and on failure alike, so a failed download can be retried right away.
        if(getString(R.string.get_data,getString(R.string.zip_data)).equals(type) || getString(R.string.get_data,getString(R.string.display_data)).equals(type)){
            downloadData = false;
        }

        // Tells the page to re-read its fragments from the bridge after every result, including
        // failures.
        webView.loadUrl("javascript:callJS('')");
    }

    @JavascriptInterface
    public boolean clickMenu(final String act) {
        // the page calls in on the bridge's thread; the menu's dialogs and screens open on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            H5DetailsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clickMenu(act);
                }
            });
            return true;
        }
        // Full actions need a device with a devid, a logged-in session and a known type. Otherwise
        // only "Home" and "remove_device" are handled, in the else branch.
        if(null !=device && null!=device.getDevid() && session.isLoggedIn() && !device.getDeviceTypeName().equals("未知")){
            Bundle bundle = new Bundle();
            bundle.putString("devid",device.getDevid());
            String title;
            String msg;
            String btnPos;
            DialogInterface.OnClickListener oblPos;
            int flag = -1;

            // Maps each of the 21 action strings the page can send to a flag. Any other string
            // leaves flag at -1, which matches no case below, so nothing happens.
            switch (act) {
                case "Home":
                    flag = 0;
                    break;
                case "button_realline":
                    flag = 1;
                    break;
                case "download_data":
                    flag = 2;
                    break;
                case "display_data":
                    flag = 3;
                    break;
                case "display_warndata":
                    flag = 4;
                    break;
                case "button_set_time":
                    flag = 5;
                    break;
                case "remove_device":
                    flag = 6;
                    break;
                case "set_data":
                    flag = 7;
                    break;
                case "set_zqds":
                    flag = 8;
                    break;
                case "set_mode":
                    flag = 9;
                    break;
                case "start_device":
                    flag = 10;
                    break;
                case "stop_device":
                    flag = 11;
                    break;
                case "start_light":
                    flag = 12;
                    break;
                case "stop_light":
                    flag = 13;
                    break;
                case "start_kill":
                    flag = 14;
                    break;
                case "stop_kill":
                    flag = 15;
                    break;
                case "start_loop":
                    flag = 16;
                    break;
                case "stop_loop":
                    flag = 17;
                    break;
                case "start_stir":
                    flag = 18;
                    break;
                case "stop_stir":
                    flag = 19;
                    break;
                case "appointment_device":
                    flag = 20;
                    break;
            }
            Intent intent;
            switch (flag) {
                case 0:
                    this.finish();
                    break;
                case 1:
                    // This code already runs on the UI thread, so runOnUiThread executes the call
                    // at once rather than queueing it.
                    H5DetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openRealtime();
                        }
                    });
                    break;
                case 2:
                    H5DetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDownloadDialog();
                        }
                    });
                    break;
                case 3:
                    H5DetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openHistory();
                        }
                    });
                    break;
                case 4:
                    H5DetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openWarnData();
                        }
                    });
                    break;
                case 5:
                    showIntervalDialog();
                    break;
                case 6:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.remove_device),device.getDevname());
                    btnPos = getString(R.string.action_sure);

                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The device list is changed only when deleteDevice reports success.
                            // Then the first entry with the same devid is removed from the shared
                            // list and the screen closes. On failure the dialog just closes.
                            if (DeviceUtils.deleteDevice(device)) {
                                //更新设备列表
                                for (int k = 0; k < H5MainActivity.devices.size(); k++) {
                                    if (H5MainActivity.devices.get(k).getDevid().equals(device.getDevid())) {
                                        H5MainActivity.devices.remove(k);
                                        break;
                                    }
                                }
                                H5DetailsActivity.this.finish();
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos, getString(R.string.action_cancel), null);
                    break;
                case 7:
                    // Cases 7 to 9 open a settings screen with the devid bundle built above; no
                    // confirmation is asked.
                    intent = new Intent(H5DetailsActivity.this, SetdataActivity.class);
                    intent.putExtras(bundle);
                    H5DetailsActivity.this.startActivity(intent);
                    break;
                case 8:
                    intent = new Intent(H5DetailsActivity.this, SetZqDsActivity.class);
                    intent.putExtras(bundle);
                    H5DetailsActivity.this.startActivity(intent);
                    break;
                case 9:
                    intent = new Intent(H5DetailsActivity.this, SetModeActivity.class);
                    intent.putExtras(bundle);
                    H5DetailsActivity.this.startActivity(intent);
                    break;
                // Cases 10 to 19 share one pattern: a confirmation dialog names the action and the
                // device. On OK a DeviceUtils builder fills "data" and "size" and returns true
                // when the command applies to this device, and only then is a WriteData request
                // sent with the action's label.
                case 10:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.start_device),device.getDevname());
                    btnPos = getString(R.string.action_sure);

                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildStartStopCommand(device, true,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.start_device),device.getDevid());} }};
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos, getString(R.string.action_cancel), null);
                    break;
                // Same as case 10, with false passed to buildStartStopCommand for the stop
                // command.
                case 11:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.stop_device),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildStartStopCommand(device, false,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.stop_device),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                // Light on and off (cases 12 and 13) go through buildLightCommand with true and
                // false.
                case 12:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.start_light),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildLightCommand(device, true,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.start_light),device.getDevid());
                            }}};
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                case 13:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.stop_light),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildLightCommand(device, false,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.stop_light),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                // Cases 14 and 15 use buildSterilizeCommand, with true to start and false to stop.
                case 14:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.start_kill),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildSterilizeCommand(device, true,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.start_kill),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                case 15:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.stop_kill),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildSterilizeCommand(device, false,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.stop_kill),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                // Cases 16 and 17 use buildCycleCommand; cases 18 and 19 below use
                // buildStirCommand, each with true to start and false to stop.
                case 16:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.start_loop),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildCycleCommand(device, true,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.start_loop),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                case 17:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.stop_loop),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildCycleCommand(device, false,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.stop_loop),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                case 18:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.start_stir),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildStirCommand(device, true,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.start_stir),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                case 19:
                    title = getString(R.string.alert);
                    msg = getString(R.string.are_you_sure,getString(R.string.stop_stir),device.getDevname());
                    btnPos = getString(R.string.action_sure);
                    oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Map<String,String> data = new HashMap<String,String>();
                            if(DeviceUtils.buildStirCommand(device, false,data)){
                                sendRequest("{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + data.get("data")
                                        + "\",\"datasize\":\"" + data.get("size") + "\"}"
                                        ,getString(R.string.stop_stir),device.getDevid());
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos,getString(R.string.action_cancel), null);
                    break;
                // Resets the picker's default to the current minute. Its confirm callback, set in
                // initDatePicker, sends the time-set command.
                case 20:
                    H5DetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dateRangePicker.setDefaultDate( AppLog.formatNow("yyyy-MM-dd HH:mm"));
                        }
                    });
                    break;
            }
        } else {
            // Removal stays available even when the session is logged out or the type is not
            // recognised.
            switch (act) {
                case "Home":
                    this.finish();
                    break;
                case "remove_device":
                    String title = getString(R.string.alert);
                    String msg = getString(R.string.are_you_sure,getString(R.string.remove_device),device.getDevname());
                    String btnPos = getString(R.string.action_sure);

                    DialogInterface.OnClickListener oblPos = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (DeviceUtils.deleteDevice(device)) {
                                //更新设备列表
                                for (int k = 0; k < H5MainActivity.devices.size(); k++) {
                                    if (H5MainActivity.devices.get(k).getDevid().equals(device.getDevid())) {
                                        H5MainActivity.devices.remove(k);
                                        break;
                                    }
                                }
                                H5DetailsActivity.this.finish();
                            }
                        }
                    };
                    DialogUtils.showTwoButtonDialog(H5DetailsActivity.this, title, msg, btnPos, oblPos, getString(R.string.action_cancel), null);
                    break;
            }
        }
        // Returns true for every action, whether it was acted on, deferred to the UI thread or
        // ignored.
        return true;
    }

    /**
     * Sends up to three requests whose msgtype is the device code plus a suffix. A device code
     * "0258" gives "0258R" for real data and "0258S" for status, plus "0258C" for configuration
     * when hasConfigRequest allows it. Nothing is sent without a usable device and session. The
     * return value is always empty; results reach the page through onRequestResult.
     */
    @JavascriptInterface
    public String refreshData() {
        if(null==device || !session.isLoggedIn() || device.getDeviceTypeName().equals("未知")){
            return "";
        }
        sendRequest("{\"msgtype\":\"" + device.getDevcode() + "R\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",getString(R.string.get_data,getString(R.string.real_data)),device.getDevid());
        sendRequest("{\"msgtype\":\"" + device.getDevcode() + "S\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}",getString(R.string.get_data,getString(R.string.display_warndata)),device.getDevid());

        if(DeviceUtils.hasConfigRequest(device)) {
            sendRequest("{\"msgtype\":\"" + device.getDevcode() + "C\",\"usrid\":\"" + session.getUserId() + "\",\"devid\":\"" + device.getDevid() + "\"}", getString(R.string.get_data, getString(R.string.configuration)), device.getDevid());
        }
        secondsSinceRefresh = 0;

        return "";
    }

    @JavascriptInterface
    public void clickButton(String act) {
    }

    /**
     * Returns the shown device's name, or an empty string when there is none.
     */
    @JavascriptInterface
    public String getDevname() {
        if (null != device)
            return device.getDevname();
        else
            return "";
    }

    /**
     * Builds the menu as list items whose onclick calls clickMenu with the same strings the switch
     * there handles. Remove is listed first and always. Everything else needs a recognised type,
     * and the toggle items also need a current status. Each toggle offers start for "0" and stop
     * for "1"; any other value adds neither.
     */
    @JavascriptInterface
    public String getMenu() {
        if (null != device) {
            StringBuilder menus = new StringBuilder();
            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('remove_device');\"><a >");
            menus.append(getString(R.string.remove_device));
            menus.append("</a></li>");

            if(!device.getDeviceTypeName().equals("未知")){
                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('button_realline');\"><a >");
                menus.append(getString(R.string.button_realline));
                menus.append("</a></li>");

                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('download_data');\"><a >");
                menus.append(getString(R.string.download_data));
                menus.append("</a></li>");

                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('button_set_time');\"><a >");
                menus.append(getString(R.string.button_set_time));
                menus.append("</a></li>");

                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('display_data');\"><a >");
                menus.append(getString(R.string.display_data));
                menus.append("</a></li>");

                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('display_warndata');\"><a >");
                menus.append(getString(R.string.display_warndata));
                menus.append("</a></li>");

                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('set_data');\"><a >");
                menus.append(getString(R.string.set_data));
                menus.append("</a></li>");

                if(DeviceUtils.supportsSchedule(device)) {
                    menus.append("<li class=\"\" onclick=\"javascript:clickMenu('set_zqds');\"><a >");
                    menus.append(getString(R.string.set_zqds));
                    menus.append("</a></li>");
                }

                if(DeviceUtils.supportsCycleMode(device)) {
                    menus.append("<li class=\"\" onclick=\"javascript:clickMenu('set_mode');\"><a >");
                    menus.append(getString(R.string.set_mode));
                    menus.append("</a></li>");
                }

                Log.d(logTag, "currentDevice.getCurrentDeviceStatus(): " + device.getCurrentDeviceStatus());

                if (device.getCurrentDeviceStatus() != null) {

                    // For these two device codes the run state comes from the current DeviceData.
                    // All other codes use the RS of the current DeviceStatus. In both cases stop
                    // is offered only when supportsStop allows it.
                    if("0258".equals(device.getDevcode()) || "0274".equals(device.getDevcode())){
                        //对于0258/0274设备，通过DeviceData 判断设备已开关机
                        DeviceData data = device.getCurrentDeviceData();
                        if(data!=null){
                            if ("0".equals(data.getRS())) {
                                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_device');\"><a >");
                                menus.append(getString(R.string.start_device));
                                menus.append("</a></li>");
                            } else if ("1".equals(data.getRS())) {
                                if(DeviceUtils.supportsStop(device)){
                                    menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_device');\"><a >");
                                    menus.append(getString(R.string.stop_device));
                                    menus.append("</a></li>");
                                }
                            }
                        }
                    } else {
                        if ("0".equals(device.getCurrentDeviceStatus().getRS())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_device');\"><a >");
                            menus.append(getString(R.string.start_device));
                            menus.append("</a></li>");
                        } else if ("1".equals(device.getCurrentDeviceStatus().getRS())) {

                            if(DeviceUtils.supportsStop(device)){
                                menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_device');\"><a >");
                                menus.append(getString(R.string.stop_device));
                                menus.append("</a></li>");
                            }
                        }
                    }

                    if (DeviceUtils.supportsLight(device)) {
                        if ("0".equals(device.getCurrentDeviceStatus().getLO())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_light');\"><a >");
                            menus.append(getString(R.string.start_light));
                            menus.append("</a></li>");
                        } else if ("1".equals(device.getCurrentDeviceStatus().getLO())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_light');\"><a >");
                            menus.append(getString(R.string.stop_light));
                            menus.append("</a></li>");
                        }
                    }

                    if (DeviceUtils.supportsSterilization(device)) {
                        if ("0".equals(device.getCurrentDeviceStatus().getSTO())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_kill');\"><a >");
                            menus.append(getString(R.string.start_kill));
                            menus.append("</a></li>");
                        } else if ("1".equals(device.getCurrentDeviceStatus().getSTO())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_kill');\"><a >");
                            menus.append(getString(R.string.stop_kill));
                            menus.append("</a></li>");
                        }
                    }

                    // Loop and stir toggles are both gated by isLowTempModel. They read the loop
                    // and stir fields of the same status.
                    if (DeviceUtils.isLowTempModel(device)) {
                        if ("0".equals(device.getCurrentDeviceStatus().getLoop())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_loop');\"><a >");
                            menus.append(getString(R.string.start_loop));
                            menus.append("</a></li>");
                        } else if ("1".equals(device.getCurrentDeviceStatus().getLoop())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_loop');\"><a >");
                            menus.append(getString(R.string.stop_loop));
                            menus.append("</a></li>");
                        }
                    }

                    if (DeviceUtils.isLowTempModel(device)) {
                        if ("0".equals(device.getCurrentDeviceStatus().getStir())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('start_stir');\"><a >");
                            menus.append(getString(R.string.start_stir));
                            menus.append("</a></li>");
                        } else if ("1".equals(device.getCurrentDeviceStatus().getStir())) {
                            menus.append("<li class=\"\" onclick=\"javascript:clickMenu('stop_stir');\"><a >");
                            menus.append(getString(R.string.stop_stir));
                            menus.append("</a></li>");
                        }
                    }

                }
                // The appointment item depends only on supportsMixingMode, not on any current
                // status.
                if(DeviceUtils.supportsMixingMode(device)) {
                    menus.append("<li class=\"\" onclick=\"javascript:clickMenu('appointment_device');\"><a >");
                    menus.append(getString(R.string.appointment_device));
                    menus.append("</a></li>");
                }
            }
            return menus.toString();
        } else
            return "";
    }

    /**
     * Builds the start/stop shortcut plus a refresh button that calls the page's refreshM(). For
     * the two listed device codes, any RS other than "1" offers start. Other codes need RS "0" for
     * start and "1" for stop, and add nothing when no status is present.
     */
    @JavascriptInterface
    public String getButtons() {
        StringBuilder buttons = new StringBuilder();
        if(null!= device){
            if ("0258".equals(device.getDevcode()) || "0274".equals(device.getDevcode())) {
                //对于0258/0274设备，通过DeviceData 判断设备已开关机
                DeviceData data = device.getCurrentDeviceData();
                if(data!=null){
                    if ("1".equals(data.getRS())) {

                        if(DeviceUtils.supportsStop(device)){
                            buttons.append("<span class=\"add_block\" onclick=\"javascript:clickMenu('stop_device',1);\"><a><i class=\"mui-icon mui-icon-plus\"></i>");
                            buttons.append(getString(R.string.stop_device));
                            buttons.append("</a></span>");
                        }
                    } else {
                        buttons.append("<span class=\"add_block\" onclick=\"javascript:clickMenu('start_device',1);\"><a><i class=\"mui-icon mui-icon-plus\"></i>");
                        buttons.append(getString(R.string.start_device));
                        buttons.append("</a></span>");
                    }
                }
            } else {
                if (null!=device.getCurrentDeviceStatus()) {
                    if ("0".equals(device.getCurrentDeviceStatus().getRS())) {
                        buttons.append("<span class=\"add_block\" onclick=\"javascript:clickMenu('start_device',1);\"><a><i class=\"mui-icon mui-icon-plus\"></i>");
                        buttons.append(getString(R.string.start_device));
                        buttons.append("</a></span>");
                    } else if("1".equals(device.getCurrentDeviceStatus().getRS())){
                        if(DeviceUtils.supportsStop(device)){
                            buttons.append("<span class=\"add_block\" onclick=\"javascript:clickMenu('stop_device',1);\"><a><i class=\"mui-icon mui-icon-plus\"></i>");
                            buttons.append(getString(R.string.stop_device));
                            buttons.append("</a></span>");
                        }
                    }
                }
            }
            buttons.append("<span class=\"refresh\" onclick=\"javascript:refreshM();\" ><a><i class=\"mui-icon mui-icon-loop\"></i>");
            buttons.append(getString(R.string.refresh));
            buttons.append("</a></span>");
            return  buttons.toString();
        }
        return "";
    }

    /**
     * Three fixed rows: the device code, the middle segment of the devid as returned by
     * extractMiddleSegment, and the station number.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        if (null != device)
            return "<li>" + getString(R.string.device_code) + "：<span>" + device.getDevcode() + "</span></li><li>"
                    + getString(R.string.wifi_code) + "：<span>" + DeviceUtils.extractMiddleSegment(device.getDevid()) + "</span></li><li>"
                    + getString(R.string.device_stationnum) + "：<span>" + device.getStationnum() + "</span></li>";
        else
            return "";
    }

    /**
     * Parameter markup is built entirely by DeviceUtils.buildDeviceInfoHtml.
     */
    @JavascriptInterface
    public String getParamers() {
        if (null != device) {
            return DeviceUtils.buildDeviceInfoHtml(this,device);
        } else
            return "";
    }

    /**
     * The first item shows the device state. Devstate "0" is styled normal unless the current
     * status reports a warning, in which case the warning text is shown with the abnormal class.
     * Any other devstate is styled abnormal with its text.
     */
    @JavascriptInterface
    public String getStatus() {
        if (null != device) {
            StringBuilder advalue = new StringBuilder("");
            if ("0".equals(device.getDevstate())) {

                if(device.getCurrentDeviceStatus() != null && device.getCurrentDeviceStatus().isWarning()){
                    advalue.append("<li class=\"abnormal\">");
                    advalue.append(getString(R.string.is_warn));
                } else {
                    advalue.append("<li class=\"normal\">");
                    advalue.append(device.getDevstateText(this));
                }
            } else {
                advalue.append("<li class=\"abnormal\">");
                advalue.append(device.getDevstateText(this));
            }
            advalue.append("</li> ");

            // For the two listed device codes, an extra item shows run or stop. It is chosen by
            // comparing the data's RS name with the literal below and passed through
            // FormUtils.translate.
            if("0258".equals(device.getDevcode()) || "0274".equals(device.getDevcode())){
                //对于0258/0274设备，通过DeviceData 判断设备已开关机
                DeviceData data = device.getCurrentDeviceData();
                if(data!=null){
                    if("运行".equals(data.getRSName())){
                        advalue.append("<li class=\"normal\">");
                        advalue.append(FormUtils.translate("运行"));
                    }else {
                        advalue.append("<li class=\"abnormal\">");
                        advalue.append(FormUtils.translate("停止"));
                    }
                    advalue.append("</li> ");
                }
            }

            if (device.getCurrentDeviceStatus() != null) {
                // Warnings are split on single spaces, and pieces of length 1 or less are dropped,
                // which removes empty strings left by repeated spaces. Each remaining piece
                // becomes one translated item.
                String[] warns = device.getCurrentDeviceStatus().getAllWarning().split(" ");
                for (String warn : warns) {
                    if (warn.length() > 1) {
                        // indexOf > 0 requires the keyword to appear after the first character. A
                        // piece that starts with the keyword falls through to the later checks
                        // instead of getting the heating class.
                        if (warn.indexOf("开启") > 0 || warn.indexOf("关闭") > 0){
                            advalue.append("<li class=\"heating\">");
                        }else if("运行".equals(warn))
                            advalue.append("<li class=\"normal\">");
                        else
                            advalue.append("<li class=\"abnormal\">");

                        advalue.append(FormUtils.translate(warn));
                        advalue.append("</li> ");
                    }
                }
            }

            return advalue.toString();
        } else
            return "";
    }

    /**
     * Handles service broadcasts naming a device id. It loads that device's latest status and sets
     * it on the matching device from the shared list, then refreshes the page. If a message is
     * present it shows a warning dialog. For a different device than the shown one, pressing OK
     * switches this screen to that device and reloads the page.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String devid = bundle.getString("device_id");

            // Ids of length 0 or 1 are ignored, as are ids not found in the shared list and
            // devices without a stored status.
            if (null != devid && devid.length()>1) {

                final Device currentDevice = DeviceUtils.findDevice(H5MainActivity.devices, devid);

                if (null != currentDevice) {
                    DeviceStatus ds = DeviceUtils.findLatestDeviceStatus(String.valueOf(currentDevice.getId()));

                    if (null != ds ) {
                        currentDevice.setCurrentDeviceStatus(ds);
                        webView.loadUrl("javascript:callJS('')");
                        String msg = bundle.getString("msg");

                        if (null != msg && msg.length()>1) {
                            if(device.getDevid().equals(devid)) {
                                DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.found_warn,currentDevice.getDevname()+"["+currentDevice.getDevcode()+"]"),getString(R.string.found_warn,msg), "OK", null);
                            } else {
                                DialogUtils.showDialog(H5DetailsActivity.this,getString(R.string.found_warn,currentDevice.getDevname()+"["+currentDevice.getDevcode()+"]"),getString(R.string.found_warn,msg), "OK",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        device = currentDevice;
                                        loadUrl("file:///android_asset/obmenex/detail.html");
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }
}
