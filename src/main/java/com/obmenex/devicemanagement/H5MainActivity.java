/*
 * Shows a bundled HTML device list in a full-screen WebView and exposes this activity to the
 * page's JavaScript under the name "mylist". On creation it sends a message-type-3 request for the
 * logged-in user's devices. The answer reaches onRequestResult, which merges it with the devices
 * stored through DeviceUtils, deletes stored devices the answer no longer lists, and tells the
 * page to redraw. The page pulls its markup from getListContent, which builds it from the static
 * devices list and the stored groups, and reports clicks back through clickButton and clickDevice.
 * A long press on a device image sets selectedDeviceId, which the move-to-group dialog requires
 * and each list rebuild resets to zero; a receiver registered between onStart and onStop updates a
 * device's latest status and can raise a warning dialog.
 */
package com.obmenex.devicemanagement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.Spinner;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceGroup;
import com.obmenex.devicemanagement.bean.DeviceStatus;
import com.obmenex.devicemanagement.service.MsgService;
import com.obmenex.util.ActionHelper;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.FormUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

@SuppressLint("JavascriptInterface")
public class H5MainActivity extends BaseActivity {
    /**
     * The only WebView this activity drives; onDestroy detaches it from its parent and destroys
     * it.
     */
    private WebView webView = null;
    private ChromeClient chromeClient = null;
    String cacheName = "cache";
    private int versionCode;
    public static String vendorCode = "obmenex";
    /**
     * Static and written by loadVersionInfo, so every instance sees the value read by the last
     * onCreate.
     */
    public static String versionName;
    private String logTag = "H5MainActivity";
    /**
     * Static list shared by every instance, rebuilt on each successful list read and read by
     * getListContent, the group dialogs and WarningReceiver; JavaScript-interface methods such as
     * getListContent read it on the WebView's bridge thread.
     */
    public static List<Device> devices = new ArrayList<>();
    /**
     * Device id passed in the launching intent's extras; onCreate uses it once to open the details
     * screen.
     */
    String pendingDeviceId = null;
    private UserSession userSession = null;
    /**
     * Database id of the device whose image was last long-pressed; 0 means no selection, and the
     * b6 dialog only moves a device when it is above 0.
     */
    private long selectedDeviceId = 0;
    private WarningReceiver warningReceiver;

    /**
     * The page file depends on the current language, e.g. App.language "en" gives list_en.html; b7
     * and b8 change that value.
     */
    public static String getListPageUrl() {
        return "file:///android_asset/obmenex/list_"+App.language+".html";
    }

    // 根据包名获取软件版本码
    private void loadVersionInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The own package should always resolve, but if it does not, fixed values 1.00 and
            // 1001 are used so versionName is still set.
            AppLog.error(e);
            versionName = "1.00";
            versionCode = 1001;
        }
    }

    /**
     * WebView calls must run on the UI thread, while JavaScript-interface callbacks arrive on
     * another thread, so loads from those paths go through here.
     */
    public void loadUrlOnUiThread(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onRequestResult(boolean success, String requestName, String message, String deviceId) {
        String title;
        if (success) {
            if (getString(R.string.read_list).equals(requestName)) {
                // Cleared first so the list holds only this answer; if the answer cannot be parsed
                // the list stays empty, while stored devices are not deleted because deletion
                // happens only for a non-empty array.
                devices.clear();
                List<Device> storedDevices = DeviceUtils.loadDevices();
                // The literal text "null" and answers of one character count as empty; "[]" passes
                // this test but then gives an array of length 0 and lands in the empty-list
                // dialog.
                if (message != null && message.length() > 1 && !"null".equals(message)) {
                    JSONArray jsonArray = null;
                    try {
                        // A parse failure only logs and leaves jsonArray null, which leads to the
                        // empty-list dialog.
                        jsonArray = new JSONArray(message);
                    } catch (Exception e) {
                        Log.e(logTag, "returnCall 转换 JSONArray 错误: " + e.getMessage());
                    }
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int len = jsonArray.length();
                        String devid = null;
                        for (int i = 0; i < len; i++) {
                            try {
                                JSONObject json = jsonArray.getJSONObject(i);
                                if (json.has("devid")) {
                                    devid = json.getString("devid");
                                    // Matching by devid lets a device already stored keep its
                                    // database id and group and pick up its latest status before
                                    // the server fields overwrite the rest.
                                    Device device = DeviceUtils.findDevice(storedDevices, devid);
                                    // noCreate stays true for an already stored device and turns
                                    // false when a new Device is built here.
                                    boolean noCreate = true;
                                    if (device == null) {
                                        device = new Device();
                                        device.setDevid(devid);
                                        noCreate = false;
                                    } else {
                                        device.setCurrentDeviceStatus(DeviceUtils.findLatestDeviceStatus(String.valueOf(device.getId())));
                                    }
                                    if (json.has("devcode")) {
                                        device.setDevcode(json.getString("devcode"));
                                    }
                                    if (json.has("devname")) {
                                        device.setDevname(json.getString("devname"));
                                    }
                                    if (json.has("stationnum")) {
                                        device.setStationnum(json.getString("stationnum"));
                                    }
                                    if (json.has("devstate")) {
                                        device.setDevstate(json.getString("devstate"));
                                    }
                                    // A new device joins devices only when saveDevice reports
                                    // success, while an already stored device joins whatever the
                                    // save returns.
                                    boolean saved = DeviceUtils.saveDevice(device);
                                    if (!noCreate && saved) {
                                        devices.add(device);
                                        Log.d(logTag, "add new device:" + device.getDevname());
                                    } else if (noCreate) {
                                        devices.add(device);
                                    }
                                } else {
                                    // Entries without a devid are skipped and never added.
                                    Log.e(logTag, "returnCall错误, 没有发现devid ");
                                }
                            } catch (Exception e) {
                                // A bad entry is logged and skipped; the remaining entries are
                                // still processed.
                                Log.e(logTag, "returnCall错误: " + e.getMessage());
                            }
                        }
                        // Reconciliation: each stored device whose devid is absent from the
                        // rebuilt list is deleted. Example: stored A, B, C and an answer listing A
                        // and C leaves B deleted.
                        for (Device device:storedDevices) {
                            boolean matched = false;
                            for (Device listed : devices) {
                                if (listed.getDevid().equals(device.getDevid())) {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched) {
                                DeviceUtils.deleteDevice(device);
                            }
                        }
                    } else {
                        // The answer parsed but held no entries, so the user sees a success title
                        // with the empty-list text.
                        title = getString(R.string.successfully,requestName);
                        message = getString(R.string.list_empty);
                        DialogUtils.showDialog(this, title, message, "OK", null);
                    }
                } else {
                    title = getString(R.string.successfully,requestName);
                    message = getString(R.string.list_empty);
                    DialogUtils.showDialog(this, title, message, "OK", null);
                }
            } else {
                // Success for any request other than the list read shows only a generic alert.
                title = getString(R.string.alert);
                message = getString(R.string.successfully, requestName);
                DialogUtils.showDialog(this, title, message, "OK", null);
            }
        } else {
            // The server message is passed through FormUtils.translate before being shown as the
            // reason.
            title = getString(R.string.failed, requestName);
            message = getString(R.string.reason, FormUtils.translate(message));
            DialogUtils.showDialog(this, title, message, "OK", null);
        }
        // Runs after every outcome, including failures, so the page always redraws from the
        // current devices list.
        callJsRefresh();
        // MsgService is started again with the user id under "reload"; onCreate starts it with the
        // same id under "username".
        Intent msgIntent = new Intent(this, MsgService.class);
        msgIntent.putExtra("reload", UserSession.getInstance().getUserId());
        startService(msgIntent);
    }

    // 页面重新加载
    public void callJsRefresh() {
        // Calls the page's callJS function with an empty string; it touches the WebView directly,
        // so callers must already be on the UI thread, as the dialog click handlers are.
        webView.loadUrl("javascript:callJS('')");
    }

    public void requestDeviceList() {
        // Without a logged-in session no request is sent and onRequestResult is never reached. The
        // request name passed here is the string onRequestResult compares against.
        if (UserSession.getInstance().isLoggedIn()) {
            sendRequest("{\"msgtype\":\"3\",\"usrid\":\"" + UserSession.getInstance().getUserId() + "\",\"au\":\"\"}", getString(R.string.read_list), "");
        }
    }

    @JavascriptInterface
    public void clickButton(final String buttonId) {
        Runnable runCode = null;
        if ("b1".equals(buttonId)) {
            ActionHelper.open(this);
            return;
        } else if ("b2".equals(buttonId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AboutDialog aboutDialog = new AboutDialog(H5MainActivity.this);
                    aboutDialog.show();
                }
            });
            return;
        } else if ("b3".equals(buttonId)) {
        // Logout clears the session and opens the login screen; this page then finishes below.
        userSession.clear();
        startActivity(new Intent(this, H5LoginActivity.class));
    } else if ("b6".equals(buttonId)) {
        // The move dialog needs at least one stored group and a long-pressed device; otherwise an
        // info dialog names which of the two is missing.
        runCode = new Runnable() {
            @Override
            public void run() {
                List<DeviceGroup> groups = DeviceUtils.loadDeviceGroups();
                if (groups.size() > 0) {
                    if (selectedDeviceId > 0) {
                        LayoutInflater inflater = LayoutInflater.from(H5MainActivity.this);
                        View dialogView = inflater.inflate(R.layout.dialog_select, null);
                        final Spinner spinner = dialogView.findViewById(R.id.selectgroup);
                        AlertDialog.Builder builder = new AlertDialog.Builder(H5MainActivity.this);
                        GroupAdapter adapter = new GroupAdapter(H5MainActivity.this, groups);
                        spinner.setAdapter(adapter);
                        spinner.setVisibility(View.VISIBLE);
                        builder.setTitle(getString(R.string.select_group_name));
                        builder.setView(dialogView);
                        builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The device is found by database id in the static list, its group
                                // saved with update(id), and the page redrawn; getListContent then
                                // resets selectedDeviceId. If no device matches, nothing changes.
                                DeviceGroup selectValue = (DeviceGroup) spinner.getSelectedItem();
                                for (Device device : devices) {
                                    if (device.getId() == selectedDeviceId) {
                                        device.setGroupId(selectValue.getId());
                                        device.update(device.getId());
                                        callJsRefresh();
                                        break;
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.action_cancel), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        Window window = dialog.getWindow();
                        // Keeps the soft keyboard hidden when the dialog opens.
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    } else {
                        DialogUtils.showDialog(H5MainActivity.this, getString(R.string.move_device_info), getString(R.string.move_device_info1), "OK", null);
                    }
                } else {
                    DialogUtils.showDialog(H5MainActivity.this, getString(R.string.move_device_info), getString(R.string.move_device_info2), "OK", null);
                }
            }
        };
    } else if ("b4".equals(buttonId)) {
        runCode = new Runnable() {
            @Override
            public void run() {
                // After confirmation every stored group is deleted and each device that had a
                // group gets groupId -1, so getListContent places it in the default section, which
                // takes groupId below 1.
                DialogUtils.showTwoButtonDialog(H5MainActivity.this, getString(R.string.alert),
                        getString(R.string.clear_alert), getString(R.string.action_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                for (DeviceGroup deviceGroup : DeviceUtils.loadDeviceGroups()) {
                                    DeviceUtils.deleteDeviceGroup(deviceGroup);
                                }
                                for (Device device : devices) {
                                    if (device.getGroupId() > 0) {
                                        device.setGroupId(-1);
                                        device.update(device.getId());
                                    }
                                }
                                callJsRefresh();
                            }
                        }, getString(R.string.action_cancel), null);
            }
        };
    } else if ("b5".equals(buttonId)) {
        runCode = new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(H5MainActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_name, null);
                final EditText nameInput = dialogView.findViewById(R.id.time);
                AlertDialog.Builder builder = new AlertDialog.Builder(H5MainActivity.this);
                builder.setTitle(getString(R.string.add_group));
                builder.setView(dialogView);
                builder.setPositiveButton(getString(R.string.action_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Empty names are ignored, but a name of only spaces has length above 0
                        // and is saved.
                        if (nameInput.getText() != null && nameInput.getText().toString().length() > 0) {
                            DeviceGroup deviceGroup = new DeviceGroup();
                            deviceGroup.setName(nameInput.getText().toString());
                            DeviceUtils.saveDeviceGroup(deviceGroup);
                            callJsRefresh();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.action_cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        };
    } else if ("b7".equals(buttonId)) {
        // b7 and b8 store the language under "lang" in the "APP" preferences and set App.language
        // at once, so getListPageUrl picks the matching page. The flags start login in a fresh
        // task, and this page finishes below.
        SharedPreferences sharedPreferences = getSharedPreferences("APP", MODE_PRIVATE);
        SharedPreferences.Editor edt = sharedPreferences.edit();
        App.language = "zh";
        edt.putString("lang", App.language);
        edt.apply();
        Intent intent = new Intent(this, H5LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    } else if ("b8".equals(buttonId)) {
        SharedPreferences sharedPreferences = getSharedPreferences("APP", MODE_PRIVATE);
        SharedPreferences.Editor edt = sharedPreferences.edit();
        App.language = "en";
        edt.putString("lang",App.language);
        edt.apply();
        Intent intent = new Intent(this, H5LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    } else if ("b9".equals(buttonId)) {
            // b9 and b10 hand a fixed web page to whatever app handles ACTION_VIEW for it, and
            // return without finishing this page.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("http://old.devicevendor.example/my/xy.htm");
            intent.setData(uri);
            startActivity(intent);
            return;
        } else if ("b10".equals(buttonId)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("http://old.devicevendor.example/my/ys.htm");
            intent.setData(uri);
            startActivity(intent);
            return;
        } else {
            return;
        }
        // dialog buttons run on the UI thread; logout and language switch close this page
        if (runCode != null) {
            runOnUiThread(runCode);
        } else {
            finish();
        }
    }

    // text placed into the list page is HTML-escaped
    private static String escapeHtml(String text) {
        // Null becomes the literal text "null"; other text has its HTML special characters
        // encoded, e.g. "A&B" becomes "A&amp;B".
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    // values placed into a quoted JavaScript string inside an HTML attribute
    private static String escapeJsString(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters and digits pass through; the c < 128 test also sends non-ASCII
            // letters and digits to the escape branch.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public String getListContent() {
        List<DeviceGroup> groups = DeviceUtils.loadDeviceGroups();
        StringBuilder stringBuilder = new StringBuilder();
        // haveFirstCollection turns true once any group section is written, so the default section
        // is marked active only when no group exists.
        boolean haveFirstCollection = false;
        boolean isFirst = true;
        for (DeviceGroup deviceGroup : groups) {
            stringBuilder.append("<li class=\"mui-table-view-cell mui-collapse"); haveFirstCollection=true;
            // Only the first group section gets the active class, e.g. groups X and Y give X open
            // and Y closed.
            if (isFirst) {
                stringBuilder.append(" mui-active"); isFirst=false;
            }
            stringBuilder.append("\"><a class=\"mui-navigate-right\" href=\"#\">");
            stringBuilder.append(escapeHtml(deviceGroup.getName()));
            stringBuilder.append("</a>");

            // Each group's list gets the id child plus the group id; the default section uses
            // child0.
            stringBuilder.append("<div class=\"mui-collapse-content\"><ul flag2=1 class=\"equipment_detail\" id='child");
            stringBuilder.append(deviceGroup.getId());
            stringBuilder.append("'>");
            // Devices are matched by groupId equal to the group's id, so a device whose groupId is
            // 1 or more but names no stored group appears in no section.
            for (Device device: devices) {
                if (device.getGroupId() == deviceGroup.getId()) {
                    stringBuilder.append("<li flag1=1 id='li_");
                    stringBuilder.append(device.getId());
                    stringBuilder.append("' onclick=\"javascript:clickDevice('");
                    stringBuilder.append(escapeJsString(device.getDevid()));
                    stringBuilder.append("');\"><a href='detail.html");
                    stringBuilder.append("?id=");
                    stringBuilder.append(device.getId());
                    stringBuilder.append("'>");

                    // The ?id= suffix carries the database id, which the long-press handler reads
                    // back, e.g. images/a.png?id=42 gives 42.
                    stringBuilder.append("<img src=\"images/");
                    stringBuilder.append(DeviceUtils.getDeviceIconName(device.getDevcode()));
                    stringBuilder.append("?id=");
                    stringBuilder.append(device.getId());
                    stringBuilder.append("\">");
                    stringBuilder.append("<h2>");
                    stringBuilder.append(escapeHtml(device.getDevname()));
                    stringBuilder.append("</h2>");
                    stringBuilder.append("<h3><span>");
                    stringBuilder.append(getString(R.string.device_code));
                    stringBuilder.append("：<i>");
                    stringBuilder.append(escapeHtml(device.getDevcode()));
                    stringBuilder.append("</i></span><span>");
                    stringBuilder.append(getString(R.string.device_stationnum));
                    stringBuilder.append("：<i>");
                    stringBuilder.append(escapeHtml(device.getStationnum()));
                    stringBuilder.append("</i></span></h3>");
                    // Devstate "0" shows the normal state text unless the latest status reports a
                    // warning; any other devstate shows its text with the abnormal class.
                    if ("0".equals(device.getDevstate())) {
                        if (device.getCurrentDeviceStatus() != null && device.getCurrentDeviceStatus().isWarning()) {
                            stringBuilder.append("<strong class=\"abnormal\">");
                            stringBuilder.append(getString(R.string.is_warn));
                        } else {
                            stringBuilder.append("<strong class=\"normal\">");
                            stringBuilder.append(device.getDevstateText(this));
                        }
                    } else {
                        stringBuilder.append("<strong class=\"abnormal\">");
                        stringBuilder.append(device.getDevstateText(this));
                    }
                    stringBuilder.append("</strong>");
                    stringBuilder.append("</a></li>");
                }
            }
            stringBuilder.append("</ul></div></li>");
        }
        // The default section header is opened lazily on the first ungrouped device and closed
        // below only if it was opened.
        boolean haveZeroHeader = false;
        for (Device device: devices) {
            if (device.getGroupId() < 1L) {
                if (!haveZeroHeader) {
                    stringBuilder.append("<li class=\"mui-table-view-cell mui-collapse");
                    if (!haveFirstCollection) {
                        stringBuilder.append(" mui-active"); haveFirstCollection=true;
                    }
                    stringBuilder.append("\"><a class=\"mui-navigate-right\" href=\"#\">");
                    stringBuilder.append(getString(R.string.default_group));
                    stringBuilder.append("</a>");

                    stringBuilder.append("<div class=\"mui-collapse-content\"><ul flag2=1 class=\"equipment_detail\" id='child0'>");
                    haveZeroHeader = true;
                }
                stringBuilder.append("<li flag1=1  id='li_");
                stringBuilder.append(device.getId());
                stringBuilder.append("' onclick=\"javascript:clickDevice('");
                stringBuilder.append(escapeJsString(device.getDevid()));
                stringBuilder.append("');\"><a href='detail.html");
                stringBuilder.append("?id=");
                stringBuilder.append(device.getId());
                stringBuilder.append("'>");

                stringBuilder.append("<img src=\"images/");
                stringBuilder.append(DeviceUtils.getDeviceIconName(device.getDevcode()));
                stringBuilder.append("?id=");
                stringBuilder.append(device.getId());
                stringBuilder.append("\">");
                stringBuilder.append("<h2>");
                stringBuilder.append(escapeHtml(device.getDevname()));
                stringBuilder.append("</h2>");
                stringBuilder.append("<h3><span>");
                stringBuilder.append(getString(R.string.device_code));
                stringBuilder.append("：<i>");
                stringBuilder.append(escapeHtml(device.getDevcode()));
                stringBuilder.append("</i></span><span>");
                stringBuilder.append(getString(R.string.device_stationnum));
                stringBuilder.append("：<i>");
                stringBuilder.append(escapeHtml(device.getStationnum()));
                stringBuilder.append("</i></span></h3>");
                if ("0".equals(device.getDevstate())) {
                    if (device.getCurrentDeviceStatus() != null && device.getCurrentDeviceStatus().isWarning()) {
                        stringBuilder.append("<strong class=\"abnormal\">");
                        stringBuilder.append(getString(R.string.is_warn));
                    } else {
                        stringBuilder.append("<strong class=\"normal\">");
                        stringBuilder.append(device.getDevstateText(this));
                    }
                } else {
                    stringBuilder.append("<strong class=\"abnormal\">");
                    stringBuilder.append(device.getDevstateText(this));
                }
                stringBuilder.append("</strong>");
                stringBuilder.append("</a></li>");
            }
            // Logged for every device, grouped or not.
            Log.d(logTag, "device: " + device.getId() + " " + device.getGroupId() + " " + device.getDevname());
        }
        if (haveZeroHeader) {
            stringBuilder.append("</ul></div></li>");
        }
        selectedDeviceId = 0;
        return stringBuilder.toString();
    }

    @JavascriptInterface
    public String clickDevice(String devId) {
        Intent intent = new Intent(this, H5DetailsActivity.class);
        intent.putExtra("device_id", devId);
        startActivity(intent);
        return "";
    }

    @JavascriptInterface
    public String getUsername() {
        // Returns the session's user id to the page.
        return userSession.getUserId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_h5login);

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // History is cleared after each update, so the WebView keeps no back stack of
                // pages.
                view.clearHistory();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any page whose URL contains "video" gets its videoAutoPlay function called once
                // loading ends.
                if (url.contains("video")) {
                    webView.loadUrl("javascript:videoAutoPlay();");
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load every resource itself.
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView rather than handed to another app.
                view.loadUrl(url);
                return true;
            }
        });

        chromeClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setDomStorageEnabled(true);

        String appCacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCacheDir);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true); // run JavaScript
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(true);
        // Scripts on file pages may neither reach other origins nor read other file URLs.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // database
        webSettings.setDatabaseEnabled(true);
        // hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setFocusable(true);
        // Exposes this activity as window.mylist; only the five @JavascriptInterface methods
        // (clickButton, getListContent, clickDevice, getUsername, refreshData) are callable from
        // the page.
        webView.addJavascriptInterface(this, "mylist");
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits are handled; other long-press targets are consumed without
                // action.
                final WebView webView = (WebView) v;
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult == null) {
                    return false;
                } else if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    return false;
                }
                switch (hitTestResult.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        String extra = hitTestResult.getExtra();
                        if (extra != null) {
                            // The suffix after "?id=" must parse as a long; e.g.
                            // ".../images/a.png?id=42" selects 42 and calls selectJS('42'). A
                            // non-numeric suffix throws, leaving the selection unchanged and the
                            // page uncalled.
                            if (extra.indexOf("?id=") > 0) {
                                String id = extra.substring(extra.indexOf("?id=")+4);
                                try {
                                    selectedDeviceId = Long.parseLong(id);
                                    Log.d(logTag,"点击selectJS" + id);
                                    webView.loadUrl("javascript:selectJS('" + id + "')");
                                } catch (Exception ne) {
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // The session must be set before refreshData, which reads login state, and the database
        // opened before any DeviceUtils access.
        userSession = UserSession.getInstance();
        LitePal.getDatabase();
        refreshData();
        loadVersionInfo();
        Intent msgIntent = new Intent(this, MsgService.class);
        msgIntent.putExtra("username",UserSession.getInstance().getUserId());
        startService(msgIntent);
        // When launched with a "device_id" extra, the details screen opens straight away on top of
        // this one.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pendingDeviceId = bundle.getString("device_id");
            if (pendingDeviceId != null) {
                Intent intent = new Intent(this, DetailsActivity.class);
                intent.putExtra("device_id", pendingDeviceId);
                startActivity(intent);
            }
        }
        // The list page is loaded here and again in onResume, so it also reloads whenever the
        // activity returns to the front.
        loadUrlOnUiThread(getListPageUrl());
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is removed from its parent before destroy.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        // onStop normally unregisters the receiver already; the null check avoids a second
        // unregisterReceiver, which throws for a receiver not registered.
        if (warningReceiver != null) {
            unregisterReceiver(warningReceiver);
            warningReceiver = null;
        }
        super.onDestroy();
        AppLog.debug("H5MainActivity onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the front reloads the list page from assets.
        loadUrlOnUiThread(getListPageUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts from MsgService's action string
        // arrive only while the activity is visible.
        warningReceiver = new WarningReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obmenex.devicemanagement.service.MsgService");
        registerReceiver(warningReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        if (warningReceiver != null) {
            unregisterReceiver(warningReceiver);
            warningReceiver = null;
        }
        super.onStop();
    }

    public class WarningReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects extras with a "device_id" longer than one character that matches a device in
            // the static list by devid. Its latest status is stored on the device; only when a
            // status exists and "msg" is longer than one character does a dialog appear, whose OK
            // opens the details screen. The page is not redrawn here.
            Bundle bundle = intent.getExtras();
            String deviceId = bundle.getString("device_id");
            if (deviceId != null && deviceId.length() > 1) {
                Device device = DeviceUtils.findDevice(devices,deviceId);
                if (device != null) {
                    DeviceStatus status = DeviceUtils.findLatestDeviceStatus(String.valueOf(device.getId()));
                    if (status != null) {
                        device.setCurrentDeviceStatus(status);
                        String msg = bundle.getString("msg");
                        if (msg != null && msg.length() > 1) {
                            DialogUtils.showDialog(H5MainActivity.this, getString(R.string.found_warn, device.getDevname()+"["+device.getDevcode()+"]"), getString(R.string.found_warn,msg), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clickDevice(device.getDevid());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public String refreshData() {
        requestDeviceList();
        return "";
    }
}
