package com.obdavex.smarttt;

import android.os.AsyncTask;

/**
 * Background export for ActivityTest: doInBackground dumps the stored tests and records their
 * count. onPostExecute then runs on the UI thread, re-enables the export button, and shows the
 * fixed export path and the device count.
 */
class ExportTask extends AsyncTask<String, Void, Integer> {

    final ActivityTest activity;

    ExportTask(ActivityTest act) {
        activity = act;
    }

    @Override
    protected Integer doInBackground(String... params) {

        this.activity.deviceStore.dumpTests();
        // Written on the background thread and read in onPostExecute, which AsyncTask runs only
        // after doInBackground returns.
        this.activity.deviceCount = this.activity.deviceStore.countTests();
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        this.activity.exportButton.setEnabled(true);

        this.activity.stateText.setText("导出完成:" + "/SD/Download/" + "test.txt");
        this.activity.infoTitle.setText("已配置设备数量： " + this.activity.deviceCount);
    }
}
