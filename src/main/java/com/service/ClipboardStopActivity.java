/*
 * Started from the service's notification: it stops the clipboard overlay service, shows a centred
 * confirmation toast and finishes at once.
 */
package com.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.jaldaren.R;

public class ClipboardStopActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ClipboardService.stopOverlayService();

		Toast toast = Toast.makeText(this.getApplicationContext(), R.string.stop_dict_service, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();

		this.finish();
	}
}
