/*
 * Form for writing data to one device. onCreate finds the device named by the "devid" extra and
 * registers seven text inputs, their layouts and two spinners in maps keyed by id name. It then
 * lets DeviceUtils.bindInputViews set them up. The confirm button runs submitData, which validates
 * through DeviceUtils.validateInputs, builds a WriteData JSON request and sends it with
 * sendRequest. onRequestResult then shows the outcome in a dialog.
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

public class SetdataActivity extends BaseActivity {
	private String tag = "SetdataActivity";
	private Device device;
	private AutoCompleteTextView input1;
	private EditText input2;
	private EditText input3;
	private EditText input4;
	private EditText input5;
	private EditText input6;
	private EditText input7;
	private Spinner spinner1;
	private Spinner spinner2;
	/**
	 * These three maps are how DeviceUtils reaches the form's views, both for setup and for
	 * validation.
	 */
	private Map<String, EditText> inputs = new HashMap<String, EditText>();
	private Map<String, TextInputLayout> inputLayouts = new HashMap<String, TextInputLayout>();
	private Map<String, Spinner> spinners = new HashMap<String, Spinner>();
	@Override
	public void onRequestResult(boolean success, String type, String result, String devid){
		String title;
		String msg;
		DialogInterface.OnClickListener listener = null;
		// Only a success dialog closes the screen on OK; after a failure the form stays open so
		// the user can retry.
		if (success){
			title = getString(R.string.successfully, type);
			msg = FormUtils.translate(result);
			listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					finish();
				}
			};
		}else{
			title = getString(R.string.send_failed, type);
			msg = getString(R.string.reason, FormUtils.translate(result));
		}
		DialogUtils.showDialog(this, title, msg, "OK", listener);
	}
	private void submitData(){
		input1.setError(null);
		input2.setError(null);
		input3.setError(null);
		input4.setError(null);
		input5.setError(null);
		// validateInputs fills this map; the request below reads its "data" and "size" entries.
		Map<String, String> data = new HashMap<String, String>();
		if (DeviceUtils.validateInputs(this, device, inputs, inputLayouts, data, spinners)){
			// The request is assembled as text: user id from the session, device id as productid,
			// with type fixed at "0". For user 7 and device 12 it starts
			// {"msgtype":"WriteData","type":"0","usrid":"7","productid":"12".
			String request = "{\"msgtype\":\"WriteData\",\"type\":\"0\",\"usrid\":\"" + session.getUserId() + "\",\"productid\":\"" + device.getDevid() + "\",\"data\":\""
					+ data.get("data") + "\",\"datasize\":\"" + data.get("size") + "\"}";
			// The set_data label serves as the request type, so it also appears in the result
			// dialog titles.
			sendRequest(request, getString(R.string.set_data), device.getDevid());
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setdata);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Bundle extras = getIntent().getExtras();
		String devid = extras.getString("devid");
		device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
		// A device missing from the shared list sends the user back to login instead of showing an
		// empty form.
		if (device == null){
			startActivity(new Intent(this, H5LoginActivity.class));
			finish();
			return;
		}
		setTitle("[" + device.getDevname() + "] " + getString(R.string.set_data));
		input1 = findViewById(R.id.setdata1);
		inputs.put("setdata1", input1);
		TextInputLayout inputLayout1 = findViewById(R.id.setdata1Layout);
		inputLayouts.put("setdata1Layout", inputLayout1);
		input2 = findViewById(R.id.setdata2);
		inputs.put("setdata2", input2);
		TextInputLayout inputLayout2 = findViewById(R.id.setdata2Layout);
		inputLayouts.put("setdata2Layout", inputLayout2);
		input3 = findViewById(R.id.setdata3);
		inputs.put("setdata3", input3);
		TextInputLayout inputLayout3 = findViewById(R.id.setdata3Layout);
		inputLayouts.put("setdata3Layout", inputLayout3);
		input4 = findViewById(R.id.setdata4);
		inputs.put("setdata4", input4);
		TextInputLayout inputLayout4 = findViewById(R.id.setdata4Layout);
		inputLayouts.put("setdata4Layout", inputLayout4);
		input5 = findViewById(R.id.setdata5);
		inputs.put("setdata5", input5);
		TextInputLayout inputLayout5 = findViewById(R.id.setdata5Layout);
		inputLayouts.put("setdata5Layout", inputLayout5);
		input6 = findViewById(R.id.setdata6);
		inputs.put("setdata6", input6);
		TextInputLayout inputLayout6 = findViewById(R.id.setdata6Layout);
		inputLayouts.put("setdata6Layout", inputLayout6);
		input7 = findViewById(R.id.setdata7);
		inputs.put("setdata7", input7);
		TextInputLayout inputLayout7 = findViewById(R.id.setdata7Layout);
		inputLayouts.put("setdata7Layout", inputLayout7);
		spinner1 = findViewById(R.id.selectdata1);
		spinners.put("selectdata1", spinner1);
		spinner2 = findViewById(R.id.selectdata2);
		spinners.put("selectdata2", spinner2);
		// This runs after every map is filled, so DeviceUtils sees all views.
		DeviceUtils.bindInputViews(this, device, inputs, inputLayouts, spinners);
        //注册确定按钮事件
        Button sureButton = findViewById(R.id.action_sure_button);
        sureButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				submitData();
			}
		});
		//注册取消按钮事件
        Button closeButton = findViewById(R.id.action_cancel_button);
        closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
    }
}
