/*
 * Builds an alert dialog that shows the about layout under a title made of the app name followed
 * by the main activity's version string, with a single confirm button.
 */
package com.obmenex.devicemanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 关于本系统
 * @package com.obmenex.devicemanagement
 */
public class AboutDialog extends AlertDialog {
	public AboutDialog(Context context){
		super(context);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.about, null);
		// With a null listener the button only closes the dialog.
		setButton(context.getString(R.string.action_sure), (DialogInterface.OnClickListener) null);
		setTitle(context.getString(R.string.app_name) + H5MainActivity.versionName);
		setView(view);
	}
}
