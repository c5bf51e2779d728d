package com.obdavex.smarttt;

import android.os.AsyncTask;
import android.util.Log;

import com.c.a.a.b_2;
import com.c.a.a.c_2;
import com.c.a.a.d_2;

public class EsptouchTask extends AsyncTask<String, Void, c_2> {
	private d_2 touchTask;
	final ActivityDeviceConfig activity;
	
	public EsptouchTask(ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	protected c_2 doEsptouch(String... params) {
		String ssid = params[0];
		String password = params[1];
		touchTask = new b_2(ssid, password, activity);

		return touchTask.a();
	}

	protected void showResult(final c_2 result) {
		if (result.c()) {
			return;
		}

		if (result.a()) {
			Log.d("smarttt.ActivityDeviceConfig", "Esptouch success, bssid = "
					+ result.b());
		} else {
			Log.d("smarttt.ActivityDeviceConfig", "Esptouch fail");
		}
	}

	@Override
	protected c_2 doInBackground(String... params) {
		return doEsptouch(params);
	}

	@Override
	protected void onPostExecute(c_2 result) {
		showResult(result);
	}

}
