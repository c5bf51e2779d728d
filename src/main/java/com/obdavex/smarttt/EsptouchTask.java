/*
 * Runs the smart-config exchange on an AsyncTask background thread with the SSID and password
 * passed to execute. On the UI thread it only logs the outcome, and cancelled results are ignored.
 */
package com.obdavex.smarttt;

import android.os.AsyncTask;
import android.util.Log;

import com.c.a.a.ISmartConfigTask;
import com.c.a.a.SmartConfigResult;
import com.c.a.a.SmartConfigTask;

public class EsptouchTask extends AsyncTask<String, Void, SmartConfigResult> {
	private ISmartConfigTask touchTask;
	final ActivityDeviceConfig activity;
	
	public EsptouchTask(ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	protected SmartConfigResult doEsptouch(String... params) {
		// execute must be given at least two strings, SSID first and password second, or the
		// indexing here throws.
		String ssid = params[0];
		String password = params[1];
		touchTask = new SmartConfigTask(ssid, password, activity);

		// The result of touchTask.execute goes straight back as the background result handed to
		// onPostExecute.
		return touchTask.execute();
	}

	protected void showResult(final SmartConfigResult result) {
		if (result.isCancelled()) {
			return;
		}

		if (result.isSuccess()) {
			Log.d("smarttt.ActivityDeviceConfig", "Esptouch success, bssid = "
					+ result.getBssid());
		} else {
			Log.d("smarttt.ActivityDeviceConfig", "Esptouch fail");
		}
	}

	@Override
	protected SmartConfigResult doInBackground(String... params) {
		return doEsptouch(params);
	}

	@Override
	protected void onPostExecute(SmartConfigResult result) {
		showResult(result);
	}

}
