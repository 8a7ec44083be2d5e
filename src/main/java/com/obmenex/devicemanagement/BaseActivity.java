/*
 * Base for screens that talk to devices. onCreate takes the shared DeviceService and UserSession
 * singletons, and sendRequest or sendRequestWithTimeout starts a RequestTask. That task sends in
 * the background and passes success, type, result text and device id to the subclass's
 * onRequestResult on the UI thread. onResume sends the user to the login screen whenever the
 * session is not logged in. showNotification posts a notification that opens the detail screen for
 * a device.
 */
package com.obmenex.devicemanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceService;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.TempSocket;
import com.obmenex.util.ZipUtils;

import org.json.JSONArray;

public abstract class BaseActivity extends AppCompatActivity {
	protected DeviceService api;
	private RequestTask currentTask = null;
	protected UserSession session;
	private String TAG = "BaseActivity";
    public BaseActivity(){
	}
    public Notification showNotification(String title, String message, Device device){
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, H5DetailsActivity.class);
		intent.putExtra("device_id", device.getDevid());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so tapping
		// opens the device from the latest call.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat")
			.setContentTitle(title)
			.setContentText(message)
			.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.fade_red)
			.setLargeIcon(BitmapFactory.decodeResource(getResources() ,R.drawable.fade_red))
			.setAutoCancel(true)
			.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// The fixed id 1 makes each call replace the previous notification instead of adding
		// another.
		manager.notify(1, notification);
		return notification;
	}
	/**
	 * 发送请求
	 */
	protected void sendRequest(String message, String type, String devid){
		// The default timeout of 100 is below the 1000 threshold, so these requests use the shared
		// api connection on the serial executor.
		this.sendRequestWithTimeout(message, type, devid, 100);
	}
	protected void sendRequestWithTimeout(String message, String type, String devid, long timeout){
		// Only the newest task is tracked; an earlier task still running keeps going and still
		// reports its result.
		this.currentTask = new RequestTask(message, type, devid, timeout);
		// Long waits of 1000 or more go on the thread pool, so they do not hold up other
		// AsyncTasks queued on the default serial executor.
		if (timeout >= 1000){
			this.currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			this.currentTask.execute();
		}
	}
	public abstract void onRequestResult(boolean success, String type, String result, String devid);
	/**
	 * 异步发送请求的AsyncTask类
	 */
	public class RequestTask extends AsyncTask<Void, Void, Boolean> {
		private final String request;
		private final String devId;
		private final String type;
		private String result;
		private long timeout;
		RequestTask(String request, String type, String devId, long timeout){
			this.request = request;
			this.devId = devId;
			this.type = type;
			this.result = null;
			this.timeout = timeout;
		}
		@Override
		protected Boolean doInBackground(Void... params){
			// Without a logged-in session or service the task fails with a null result, which
			// reaches onRequestResult unchanged.
			if (session == null || !session.isLoggedIn() || api == null){
				return false;
			}
			String reply;
			// The threshold matches sendRequestWithTimeout: long requests use a fresh TempSocket
			// closed after the reply, short ones use the shared api.
			if (this.timeout >= 1000){
				TempSocket socket = new TempSocket();
				reply = socket.send(this.request, this.type, this.timeout);
				socket.close();
				if (reply == null){
					Log.e(TAG, "临时socket打开失败");
				}
			}else{
				reply = api.send(this.request, this.type, this.timeout);
			}
			Log.d(TAG, "得到:" + reply);
			StringBuilder sb = new StringBuilder();
			JSONArray array = null;
			// extractData fills sb either way; on failure its text becomes the result passed back
			// as the reason.
			if (AppLog.extractData(reply, sb, BaseActivity.this)){
				result = sb.toString();
				// For the zipped get-data type the payload is Base64, compressed, gb2312 text of a
				// JSON array. Each object is applied to the device, and the result text becomes a
				// count message, e.g. 10 objects with 8 parsed gives get_data_count with 10 and 8.
				if (getString(R.string.get_data, getString(R.string.zip_data)).equals(this.type)){
					try{
						result = new String(ZipUtils.decompress(Base64.decode(result, Base64.DEFAULT)), "gb2312");
						Log.d(TAG, "解压2:" + result);
					}catch(Exception e){
						Log.e(TAG, "转换 ZipUtils.unjzlib错误: " + e.getMessage());
					}
					// A failed decompression leaves result as the encoded text; if parsing then
					// fails, array stays null and both counts report 0.
					try{
						array = new JSONArray(result);
					}catch(Exception e){
						Log.e(TAG, "returnCall 转换 JSONArray 错误: " + e.getMessage());
					}
					long count = 0, dataCount = 0;
					if (array != null && array.length() > 0){
						dataCount = array.length();
						Device device = DeviceUtils.findDevice(H5MainActivity.devices, devId);
						for(int i = 0; i < dataCount; ++i){
							try{
								if (DeviceUtils.parseHistoryData(array.getJSONObject(i), device)){
									++count;
								}
							}catch(Exception e){
								Log.e(TAG, "returnCall错误: " + e.getMessage());
							}
						}
					}
					this.result = getString(R.string.get_data_count, dataCount, count);
				}
				return true;
			}
			this.result = sb.toString();
			return false;
        }
		@Override
        protected void onPostExecute(final Boolean success){
			handleResult(success);
		}
		@Override
		protected void onCancelled(){
			// Clearing the reference lets the activity hold no finished or cancelled task.
			currentTask = null;
		}
		protected void handleResult(Boolean success){
			currentTask = null;
			onRequestResult(success, this.type, this.result, this.devId);
		}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.api = DeviceService.getInstance();
		this.session = UserSession.getInstance();
	}
	@Override
	protected void attachBaseContext(Context context){
		// Wrapping the base context with App.language makes every resource lookup in the activity
		// use the chosen language.
		super.attachBaseContext(AppLog.applyLocale(context, App.language));
	}
    @Override
    protected void onResume(){
        super.onResume();
	    // Checked on every resume, so a session cleared while the screen was in the background
	    // forces a fresh login.
	    if (UserSession.getInstance().isLoggedIn() == false){
	        Intent intent = new Intent(this, H5LoginActivity.class);
			startActivity(intent);
			finish();
        }
    }
}
