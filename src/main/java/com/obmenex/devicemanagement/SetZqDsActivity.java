/*
 * Edits two text fields and one spinner for a device and sends their values as a WriteData
 * request. onCreate finds the device from the "devid" extra, registers the views in three maps
 * keyed by view id name and passes them to bindZqDsInputViews. The sure button calls
 * submitSettings, which checks the inputs through DeviceUtils before sending. onRequestResult then
 * reports the reply in a dialog.
 */
package com.obmenex.devicemanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;
import com.obmenex.util.FormUtils;

import java.util.HashMap;
import java.util.Map;

public class SetZqDsActivity extends BaseActivity {

	private String TAG = "SetZqDsActivity";
	/**
	 * The two inputs are also kept as fields, besides their map entries, so submitSettings can
	 * clear their errors directly.
	 */
	private AutoCompleteTextView zqInput;
	private EditText dsInput;


	private Spinner modeSpinner;
	private Device device;
	private Map<String, EditText> editTexts=new HashMap<String, EditText>();
	private Map<String, TextInputLayout> inputLayouts=new HashMap<String, TextInputLayout>();
	private Map<String, Spinner> spinners=new HashMap<String, Spinner>();

	/**
	 * 提交设定参数
	 */
	private void submitSettings() {
		// Errors from an earlier attempt are cleared before validateZqDsInputs runs again.
		zqInput.setError(null);
		dsInput.setError(null);

		Map<String, String> params = new HashMap<String, String>();
		// validateZqDsInputs also fills params with the "data" and "size" entries. Nothing is sent
		// unless every input passes.
		boolean isOk = DeviceUtils.validateZqDsInputs(this, device, editTexts, inputLayouts, params, spinners);
		if (isOk) {
			String request = "{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + UserSession.getInstance().getUserId() + "\",\"productid\":\"" + device.getDevid()
					+ "\",\"data\":\"" + params.get("data") + "\",\"datasize\":\""+params.get("size")+"\"}";
			// The type string passed here comes back in onRequestResult and fills the dialog
			// title.
			sendRequest(request, getString(R.string.set_parameter, getString(R.string.set_zqds)), device.getDevid());
		}
	}

	/**
	 * On success, OK on the dialog finishes this screen. On failure no listener is given, so the
	 * filled form stays open for correction and another submit.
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
			title = getString(R.string.failed, type);
			msg = getString(R.string.reason, FormUtils.translate(result));
		}
		DialogUtils.showDialog(this, title, msg, "OK", ocl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setzqds);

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
		setTitle("["+device.getDevname()+"] "+getString(R.string.set_zqds));

		zqInput = findViewById(R.id.setzq);
		// Keys match the view id names. The same maps go to bindZqDsInputViews now and to
		// validateZqDsInputs on submit, so both work on the same views.
		editTexts.put("setzq", zqInput);
		TextInputLayout zqLayout=findViewById(R.id.zqLayout);
		inputLayouts.put("zqLayout", zqLayout);
		dsInput = findViewById(R.id.setds);
		editTexts.put("setds", dsInput);
		TextInputLayout dsLayout=findViewById(R.id.dsLayout);
		inputLayouts.put("dsLayout", dsLayout);
		modeSpinner = findViewById(R.id.selectdata1);
		spinners.put("selectdata1", modeSpinner);
		// Runs only after every map entry is in place, so it sees both inputs, both layouts and
		// the spinner.
		DeviceUtils.bindZqDsInputViews(this, device, editTexts, inputLayouts, spinners);

		// 提交设定命令
		Button sureBut = findViewById(R.id.action_sure_button);
		// Each tap validates again from scratch, and a request is sent only when the inputs pass.
		sureBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitSettings();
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
