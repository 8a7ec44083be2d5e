/*
 * Sends a mode picked in a spinner to one device as a WriteData request. onCreate finds the device
 * from the "devid" extra, binds the spinner through DeviceUtils and wires the two buttons. The
 * sure button calls sendMode, and the reply arrives in onRequestResult, which reports it in a
 * dialog.
 */
package com.obmenex.devicemanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.FormUtils;

import java.util.HashMap;
import java.util.Map;

public class SetModeActivity extends BaseActivity {

	private String TAG = "SetModeActivity";

	private Spinner modeSpinner;
	private Device	device;
	private Map<String, Spinner> spinners=new HashMap<String, Spinner>();

	private void sendMode() {
		Map<String, String> params = new HashMap<String, String>();
		// The request is built only when buildModeCommand accepts the selection. It fills the
		// "data" and "size" entries used in the request.
		if (DeviceUtils.buildModeCommand(device, spinners, params)) {
			String request = "{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + UserSession.getInstance().getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\"" + params.get("data") + "\",\"datasize\":\""+params.get("size")+"\"}";
			// The type string passed here comes back as the type argument of onRequestResult,
			// which puts it in the dialog title.
			sendRequest(request, getString(R.string.set_mode), device.getDevid());
		}
	}

	/**
	 * Only a success attaches a listener, so OK finishes this screen. After a failure no listener
	 * is passed, so the form stays open for another try.
	 */
	@Override
	public void onRequestResult(boolean success, String type, String result, String devid) {
		String title = "";
		String msg = "";
		DialogInterface.OnClickListener ocl = null;
		if (success) {
			title = getString(R.string.successfully, type);
			msg = FormUtils.translate(result);
			ocl = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
		} else {
			title = getString(R.string.send_failed, type);
			msg = getString(R.string.reason, FormUtils.translate(result));
		}
		DialogUtils.showDialog(this, title, msg, "OK", ocl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setdata);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Bundle bundle = this.getIntent().getExtras();
		String devid = bundle.getString("devid");
		device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
		// A devid that is not in H5MainActivity.devices sends the user to the login screen and
		// ends this screen before any view is bound.
		if (device == null) {
			startActivity(new Intent(this, H5LoginActivity.class));
			finish();
			return;
		}
		setTitle("["+device.getDevname()+"] "+getString(R.string.set_mode));

		modeSpinner = findViewById(R.id.selectdata1);
		// The spinner is keyed by its view id name in the map given to bindSpinners now and to
		// buildModeCommand on submit.
		spinners.put("selectdata1", modeSpinner);
		DeviceUtils.bindSpinners(this, device, spinners);

		// 提交设定命令
		Button sureBut = findViewById(R.id.action_sure_button);
		sureBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMode();
			}
		});

		// 取消
		Button cancelBut = findViewById(R.id.action_cancel_button);
		cancelBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
