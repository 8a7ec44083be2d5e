/*
 * Hosts a full-screen WebView that shows a bundled HTML login page in the current language and
 * exposes this activity to the page's JavaScript as "mylogin". The page calls attemptLogin, which
 * checks the input and starts a LoginTask. The task sends a JSON login message through the shared
 * DeviceService and records the outcome in the UserSession singleton. Back on the UI thread it
 * either saves the remembered credentials and opens H5MainActivity, or passes the error text to
 * the page's callJS function. If a session is already logged in, onCreate skips the page entirely.
 * The activity also requests storage permission, shows a one-time usage agreement and runs an
 * update check through a process-wide DownloadTask.
 */
package com.obmenex.devicemanagement;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceService;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.DownloadTask;
import com.obmenex.util.FormUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class H5LoginActivity extends AppCompatActivity {
    /**
     * Set to true when write-storage permission is already held at startup, or is later granted
     * through request code 1; nothing here sets it back to false.
     */
    public static boolean storageGranted;
    public static String appDirName = "acmesoft";

    // UI references.
    private WebView webView = null; // 内嵌 Web 视图
    private ChromeClient chromeClient = null;
    String cacheName = "cache"; //缓存文件夹名称

    private LoginTask loginTask = null;
    public static String getLoginUrl() {
        return "file:///android_asset/acmesoft/login_" + App.language + ".html";
    }
    /**
     * Filled from the default preferences in onCreate only when the remember flag is set, and
     * handed to the page through getUsername and getPass; otherwise it stays empty.
     */
    private String username = "";
    private String password = "";
    /**
     * Starts from the "remember_pass" preference, then is replaced by the flag the page passes to
     * attemptLogin; onPostExecute reads it to decide whether the credentials are kept or the
     * preferences are cleared.
     */
    private boolean rememberKey = false;
    private String loginMessage = "";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String logTag="H5LoginActivity";

    /**
     * Shared singleton: connected in onCreate, connected again by LoginTask if the link is down,
     * and told about a successful login in onPostExecute.
     */
    private DeviceService deviceService;

    /**
     * Optional "device_id" extra from the launching intent, forwarded unchanged to H5MainActivity
     * on both the already-logged-in path and the fresh-login path.
     */
    String deviceId=null;

    /**
     * WebView may only be touched on the UI thread, so the load is posted there; this makes the
     * method usable from any thread, including JavaScript bridge threads.
     */
    public void loadUrl(final String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through AppLog.applyLanguage with App.language before the
        // activity uses it, the same language value that getLoginUrl uses to pick the page.
        super.attachBaseContext(AppLog.applyLanguage(newBase, App.language));
    }

    @JavascriptInterface
    public String attemptLogin(String account,String password,boolean isRememberKey) {
        String error = "";
        if (loginTask != null) {
            error = getString(R.string.error_waiting);
        }else {
            if (TextUtils.isEmpty(password) || !isValidPassword(password)) {
                error = getString(R.string.error_invalid_password);
            } else {
                if (TextUtils.isEmpty(account)) {
                    error = getString(R.string.error_field_required);
                } else {
                    // 有效, 开始异步登录
                    rememberKey = isRememberKey;

                    // loginTask stays non-null until onPostExecute or onCancelled clears it; that
                    // is what makes a second call above return the waiting error.
                    loginTask = new LoginTask(account, password);
                    loginTask.execute((Void) null);
                }
            }
        }
        return error;
    }
    public void showToast(String text) {

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        Log.d("showToast", text);
        return;
    }
    @JavascriptInterface
    public String getPass()
    {

        // Holds the remembered password with its stored prefix already stripped in onCreate, or an
        // empty string when nothing is remembered.
        return password;
    }
    @JavascriptInterface
    public String getUsername()
    {

        return username;
    }
    @JavascriptInterface
    public boolean isRememberKey()
    {

        return rememberKey;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示 ActionBar（标题）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏

        setContentView(R.layout.activity_h5login);

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        webView = findViewById(R.id.webView);

        // Keeps asset pages inside this WebView, serves certain images from external storage, and
        // hands every other link to outside apps.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Clearing after every history update leaves the WebView with no back entries to
                // earlier pages.
                view.clearHistory();

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any page whose URL contains "video" gets a call to its own videoAutoPlay
                // function, so such pages must define it.
                if(url.contains("video")) {
                    webView.loadUrl("javascript:videoAutoPlay();");
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any request whose URL contains "qcode.jpg" is answered with the JPEG file
                // qcode.jpg from the root of external storage, whatever the rest of the URL is.
                if(request.getUrl().toString().contains("qcode.jpg")){
                    AppLog.log("发现: qcode.jpg url: "+request.getUrl());
                    String sFile = Environment.getExternalStorageDirectory() + File.separator  + "qcode.jpg";
                    try {
                        FileInputStream fis = new FileInputStream(sFile);
                        WebResourceResponse response = new WebResourceResponse(
                                "image/jpeg",
                                "UTF-8",
                                fis
                        );
                        return response;
                    } catch (IOException e) {
                        // If the file can't be opened, execution falls through to the final return
                        // null, so the WebView tries the original URL itself.
                        AppLog.logError(e);
                    }
                }else if(request.getUrl().toString().contains("pic")&&request.getUrl().toString().contains("localhost://")){
                    int index=request.getUrl().toString().indexOf("pic");
                    String path=request.getUrl().toString().substring(index);
                    try {
                        FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory()+File.separator+appDirName+File.separator+path);
                        WebResourceResponse response = new WebResourceResponse(
                                "image/jpeg",
                                "UTF-8",
                                fis
                        );
                        return response;
                    } catch (IOException e) {
                        AppLog.logError(e);
                    }

                }

                // Returning null lets the WebView load the request in its normal way.
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Asset pages are loaded inside this WebView. Any other non-null URL goes to an
                // external app through ACTION_VIEW, and if no app can handle it the error is only
                // logged.
                if (url != null && url.startsWith("file:///android_asset/")) {
                    view.loadUrl(
                            url);
                } else if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        AppLog.logError(e);
                    }
                }

                // Returning true for every URL stops the WebView from loading it on its own; the
                // asset case is loaded only by the explicit call above.
                return true;
            }
        });
        chromeClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setDomStorageEnabled(true);  //启用 DOM 存储 (localStorage)
        String appCacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCacheDir); //设置缓存路径
        webView.getSettings().setAllowFileAccess(true); //设置可以访问文件
        webView.getSettings().setAppCacheEnabled(true); //启用应用缓存
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setBuiltInZoomControls(true); //设置出现缩放工具
        // Scripts in local pages may not make cross-origin or file requests, even though the pages
        // themselves are loaded from file URLs.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);  //不允许本地文件中的js跨域访问
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //默认缓存使用策略

        webView.getSettings().setDatabaseEnabled(true); //允许数据库存储


        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setFocusable(true);
        //将本Activity以名称 mylogin 注入 WebView, 供页面中的js调用
        webView.addJavascriptInterface(this, "mylogin");

        int versionCode = 1000;
        try {
            versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError(e);
        }

        // Android 6.0以上需要动态申请权限
        if (ContextCompat.checkSelfPermission(H5LoginActivity.this , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the code onStoragePermissionResult checks. The answer arrives
            // later through the callback, so storageGranted stays false until then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }else {
            storageGranted = true;
        }

        // 获取设备服务
        deviceService = DeviceService.getInstance();
        // The connection is started here. LoginTask tries once more to connect if the link is
        // still down when the user logs in.
        deviceService.connect();

        Bundle data = getIntent().getExtras();
        if(data!=null){
            deviceId = data.getString("device_id");
        }
        //判断是否已经登陆
        if(UserSession.getInstance().isLoggedIn()){
            // An existing login skips the page. Finishing removes this activity so that going back
            // does not return to the login screen.
            Intent intent = new Intent(H5LoginActivity.this, H5MainActivity.class);
            if(deviceId!=null)
                intent.putExtra("device_id",deviceId);
            startActivity(intent);
            H5LoginActivity.this.finish();
        }else {
            loadUrl(getLoginUrl());

            // Remembered credentials live in the default preferences, kept apart from the "APP"
            // file that holds the agreement flag and the language.
            prefs = PreferenceManager.getDefaultSharedPreferences(H5LoginActivity.this);
            rememberKey = prefs.getBoolean("remember_pass", false);
            //声明应用的使用协议
            SharedPreferences preferences= getSharedPreferences("APP", MODE_PRIVATE);
            // The dialog is shown on every launch until the user accepts it once.
            if(preferences.getBoolean("agreement",false)==false){
                AlertDialog.Builder builder=DialogUtils.buildTwoButtonDialog(this, getString(R.string.agreement),
                    getString(R.string.agreement1),
                    getString(R.string.agreement_button)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Uses the same "APP" file that App reads the language from; apply
                            // writes it in the background.
                            SharedPreferences preferences= getSharedPreferences("APP", MODE_PRIVATE);
                            SharedPreferences.Editor editor=preferences.edit();
                            editor.putBoolean("agreement",true);
                            editor.apply();
                            dialog.dismiss();
                        }

                    } ,
                    getString(R.string.disagree_button)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the activity and records nothing, so the dialog
                            // appears again next time.
                            H5LoginActivity.this.finish();
                        }
                    } );
                Log.e(logTag,"get:"+getString(R.string.agreement1));
                // Made non-cancelable so that Back or an outside tap can't dismiss it without a
                // choice.
                builder.setCancelable(false);
                AlertDialog dlg=builder.create();
                dlg.show();
                ((TextView)dlg.findViewById(android.R.id.message)).setText(Html.fromHtml(getString(R.string.agreement1)));
                ((TextView)dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (rememberKey) {
                // 设置记住账号与密码
                username = prefs.getString("account", "");
                password = prefs.getString("password", "");
                // onPostExecute saves the password with a five-character prefix, so it is cut off
                // here; for example, "china1234" becomes "1234". A stored value of five characters
                // or fewer is used as it is.
                if(password.length()>5)
                    password = password.substring(5);
            }

        }
        // downloader is static, so it outlives this activity. A later onCreate in the same process
        // only attaches the new activity and listener, and the update check runs only when the
        // downloader is first created.
        if(downloader!=null) {
            downloader.attach(this, downloadListener);
        }
        else {
            downloader = new DownloadTask(this, downloadListener);
            downloader.checkUpdate(getVersionCode());
        }
    }

    /**
     * Runs performLogin on a background thread and handles the result on the UI thread; the
     * activity field loginTask marks it as in progress.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> { //异步登录, 返回Boolean

        /**
         * These hide the activity fields of the same names; onPostExecute saves these values, the
         * ones actually sent.
         */
        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        // 开始登录
        private UserSession performLogin() {
            // The session is reset before every attempt, so a success or error from an earlier
            // attempt can't be mistaken for this one.
            UserSession us = UserSession.getInstance();
            us.setLoggedIn(false);
            us.setLoginError(null);

            String message = null;
            if (!deviceService.isConnected()) {
                deviceService.connect();
            }

            if(deviceService.isConnected()) {
                // JSONObject.quote wraps each value as an escaped JSON string; for example, an
                // account of a"b is sent as "a\"b".
                String response = deviceService.request("{\"msgtype\":\"2\",\"usrid\":"+JSONObject.quote(this.username)+",\"pass\":"+JSONObject.quote(this.password)+"}", "login");

                if (response != null) {
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(response);
                    } catch (Exception e) {
                        Log.e(logTag,"login 转换 JSONObject 错误: "+e.getMessage());
                        us.setLoginError(getString(R.string.error)+":"+e.getMessage());
                    }
                    // For a reply that won't parse, return at once with the parse error already
                    // set, skipping the generic message at the end.
                    if(jobj==null)
                        return us;
                    try {
                        // Status "0" means success, and "data" becomes the session token.
                        // org.json's getString throws when a key is missing, which ends in the
                        // catch below with a generic error message.
                        String status = jobj.getString("status");
                        if(status!=null && status.equals("0") ){ //登录成功
                            us.setLoggedIn(true);
                            us.setUserId(username);
                            String sData = jobj.getString("data");
                            if(sData!=null)
                                us.setSessionToken(sData);

                            AppLog.log("login 登录成功 ");
                            return us;
                        }
                        //登录不成功
                        String err = jobj.getString("msg");
                        if (err == null) {
                            return us;
                        }
                        // The server's message goes through FormUtils.translate before it reaches
                        // the session and then the page.
                        us.setLoginError(FormUtils.translate(err));
                        AppLog.log("login 登录失败 "+err);
                        return us;

                    } catch (Exception e) {
                        Log.e(logTag,"login错误: "+e.getMessage());
                        message =  getString(R.string.error)+  ":" + e.getMessage();
                    }
                }else{
                    // A null response is reported as a timeout.
                    message = getString(R.string.error)+":"+getString(R.string.timeout);
                }
            }else{
                // This point is reached only when the service is still not connected after the
                // single retry above.
                message = getString(R.string.server_error);
            }

            us.setLoginError(message);

            return us;
        }

        @Override
        protected Boolean doInBackground(Void... params) { //后台线程登录, 返回 Boolean
           // The Boolean comes from the singleton session that performLogin filled; error text is
           // read from that same singleton in onPostExecute.
           return performLogin().isLoggedIn();
        }

        @Override
        protected void onPostExecute(final Boolean success) { //登录成功与不成功
            // Cleared first, so a new attempt is allowed whatever happens below.
            loginTask = null;

            if (success) {
                // Store values at the time of the login attempt.
                prefsEditor  = prefs.edit();
                if (rememberKey) {
                    prefsEditor.putBoolean("remember_pass", true);
                    prefsEditor.putString("account", username);
                    // Saved with the five-character prefix that onCreate strips off before giving
                    // the password to the page.
                    prefsEditor.putString("password", "china"+password); //保存时加 5 位前缀
                }
                else {
                    // clear removes every key in the default preferences, including
                    // "remember_pass", not only the account and password.
                    prefsEditor.clear();
                }
                prefsEditor.apply();

                // The service is told about the login before H5MainActivity starts; finishing then
                // takes the login screen out of the back stack.
                deviceService.onLoggedIn();
                Intent intent = new Intent(H5LoginActivity.this, H5MainActivity.class);
                if(deviceId!=null)
                    intent.putExtra("device_id",deviceId);
                startActivity(intent);
                H5LoginActivity.this.finish();
            } else {
                // 登录不成功
                UserSession us = UserSession.getInstance();
                // Falls back to the generic incorrect-password text when performLogin recorded no
                // error.
                if (us.getLoginError() != null) {
                    loginMessage = us.getLoginError();
                } else {
                    loginMessage = getString(R.string.error_incorrect_password);
                }
                // The message is passed as a quoted JavaScript string literal to the page's callJS
                // function.
                webView.loadUrl("javascript:callJS("+JSONObject.quote(loginMessage)+")");
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel lets attemptLogin start a new task.
            loginTask = null;
        }
    }

    /**
     * 判断密码是否有效
     */
    private boolean isValidPassword(String password) {
        // At least four characters are required; "abc" is rejected and "abcd" accepted.
        return password.length() > 3;
    }

    /**
     * 更新软件
     */
    private static DownloadTask downloader ;

    private ProgressDialog progressDialog;

    /**
     * Passed to the downloader. On success it installs the update; on failure it may ask for
     * storage permission again, then offers a retry.
     */
    DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
        @Override
        public void onFinished(Boolean isSuccess, CharSequence msg) {
            if(progressDialog!=null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            if(isSuccess){
                downloader.install();
            }else{
                // A failure message containing "Permission denied" asks for storage permission
                // again with code 1, but only when it is not already held.
                if(msg.toString().indexOf("Permission denied")>=0){
                    if (ContextCompat.checkSelfPermission(H5LoginActivity.this , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(H5LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    }

                }
                // The first button calls retryDownload. The second has no listener and only closes
                // the dialog. The raw failure message is also passed to the dialog.
                DialogUtils.showResDialog(H5LoginActivity.this, R.string.error, R.string.dialog_downfailed_msg,
                        R.string.dialog_downfailed_btndown,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloader.retryDownload();
                            }
                        },
                        R.string.dialog_downfailed_btnnext,
                        null,
                        msg.toString()

                );

            }
        }

        @Override
        public void onProgress(int progress) { //下载过程状态
            // Progress is shown only while a progress dialog exists and is showing; otherwise it
            // is dropped.
            if(progressDialog!=null) {
                if (progressDialog.isShowing())
                    progressDialog.setProgress(progress);
            }
        }

        @Override
        public void onStart() {
        }
    };

    @Override
    protected void onDestroy() {
        // Child views are removed and the WebView is destroyed before the base class finishes
        // tearing down the activity.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
        AppLog.log( "H5LoginActivity onDestroy" );
    }

    //获取当前版本号
    private int getVersionCode() {

        try {
            // Falls back to 1000 when the package info can't be read; the update check in onCreate
            // receives that value.
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Not found version: ", e.getMessage());
        }

        return 1000;
    }

    //获得权限回调

    private void onStoragePermissionResult(int requestCode, int[] grantResults) {
        // Both permission requests in this activity use code 1. A grant sets storageGranted and
        // creates the AppLog.dirName folder under external storage if it is missing; a denial
        // shows a long toast.
        if (requestCode == 1) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
                String path = Environment.getExternalStorageDirectory() + File.separator + AppLog.dirName + File.separator;
                File dir = new File(path);
                if (!dir.exists()) { //文件夹不存在就创建
                    dir.mkdirs();
                }

                AppLog.log("成功增加存储权限");
            } else {
                showToast(getString(R.string.storage_error));
            }
        }
    }
    // Android 6.0以上回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class is called first; the storage result is then handled by the shared helper.
        onStoragePermissionResult(requestCode, grantResults);
    }
}
